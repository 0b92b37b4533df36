/*
 * Tests the Shepherd SysML perspective, a user mode. A first main run in a fresh home creates it
 * from System Engineer and saves it as the active mode, and a second run finds it up to date. In
 * process, the active mode hides the configured action ids, and a new project has its filter
 * turned off.
 */
package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.usermodes.UserModeManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import javax.swing.SwingUtilities

class PerspectiveTest : HostSession() {

    @Test
    fun `the first start creates the Shepherd perspective, the next one finds it up to date`() {
        val home = Files.createTempDirectory("home").toFile()
        val first = runMain(home, "quit\n")
        assertTrue("[Shepherd SysML] Perspective 'Shepherd SysML' créée depuis System Engineer (UML masqué : 4, " +
            "SysML sorti du mode expert : 3, autres id : 25)." in first, first)
        val saved = File(home, ".magicdraw-standin/usermodes.json").readText()
        assertTrue("\"active\": \"Shepherd SysML\"" in saved, saved)
        assertTrue("[Shepherd SysML] Perspective 'Shepherd SysML' à jour." in runMain(home, "quit\n"))
    }

    @Test
    fun `the perspective hides the configured ids and turns the project filter off`() {
        // The empty invokeAndWait lets pending Swing events finish before the active mode is read.
        SwingUtilities.invokeAndWait {}
        val manager = UserModeManager.getInstance()
        val mode = manager.activeUserMode!!
        assertEquals("Shepherd SysML", mode.name)
        assertTrue("THREE_D_EXPERIENCE" in mode.getUserModeActionGroup("ACTIONS_GROUP")!!.hiddenIDS)
        val classes = mode.userModeActionGroups.flatMap { it.children }.first { "Class Diagram" in it.groupName }
        // In the Class Diagram group no expert ids remain and NEW_Class is hidden.
        assertTrue(classes.expertIDS.isEmpty() && "NEW_Class" in classes.hiddenIDS)
        val project = Application.getInstance().newProject("Filtered")
        // The Swing queue is flushed again so the project options are read after the new project
        // has been handled.
        SwingUtilities.invokeAndWait {}
        assertFalse(project.options.isFilterEnabled)
    }
}
