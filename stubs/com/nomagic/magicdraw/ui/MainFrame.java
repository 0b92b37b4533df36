/* Host stand-in: the modeller's main window (never shown); its browser is the containment tree. */
package com.nomagic.magicdraw.ui;

import com.nomagic.magicdraw.ui.browser.Browser;

import javax.swing.JFrame;

public class MainFrame extends JFrame {
    private final Browser browser = new Browser();

    public Browser getBrowser() {
        return browser;
    }
}
