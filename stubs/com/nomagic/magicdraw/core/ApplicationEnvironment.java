/* Host stand-in: the application's data directory, a folder under the user's home. */
package com.nomagic.magicdraw.core;

import java.nio.file.Paths;

public final class ApplicationEnvironment {
    private ApplicationEnvironment() {
    }

    public static String getDataDirectory() {
        return Paths.get(System.getProperty("user.home"), ".magicdraw-standin").toString();
    }
}
