/*
 * Checks plug-in startup and shutdown in the host. Two tests run main in a separate JVM with a
 * temporary home. There the OMF_KEEP_LOCALE and OMF_DEBUG variables decide whether the locale file
 * is written and whether Copy ID is registered. The other tests work in process: they check the
 * option group, the empty action list after quit, and the fUML decision option set when a project
 * opens.
 */
package com.dralelia.mbseShepherd

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.simulation.utils.SimulationMDOptionManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files

class PluginStartTest : HostSession() {

    @Test
    fun `main loads the plug-in, forces English and closes the features on quit`() {
        val home = Files.createTempDirectory("home").toFile()
        // The input lists the actions, quits and asks again; with OMF_KEEP_LOCALE=0 the locale
        // file is written as en, and with OMF_DEBUG=0 Copy ID stays out.
        val out = runMain(home, "actions\nquit\nactions\n", mapOf("OMF_KEEP_LOCALE" to "0", "OMF_DEBUG" to "0"))
        assertEquals("en", File(home, ".magicdraw-standin/mdlocale").readText())
        assertTrue("[OMF] Feature registered: Cascade Delete" in out, out)
        assertFalse("Copy ID" in out, out)
        assertTrue("browser: MBSE Shepherd / Cascade Delete" in out, out)
        assertTrue(out.trimEnd().endsWith("closed"), out)
    }

    @Test
    fun `OMF_KEEP_LOCALE=1 keeps the locale file and OMF_DEBUG=1 adds FeatureCopyID`() {
        val home = Files.createTempDirectory("home").toFile()
        val out = runMain(home, "actions\nquit\nactions\n", mapOf("OMF_KEEP_LOCALE" to "1", "OMF_DEBUG" to "1"))
        assertFalse(File(home, ".magicdraw-standin/mdlocale").exists())
        assertTrue("[OMF] Feature registered: Copy ID" in out, out)
    }

    @Test
    fun `init registers the option group and close unregisters the actions`() {
        assertNotNull(Application.getInstance().environmentOptions.getGroup("mbse.shepherd.plugin"))
        assertTrue("Show Port Type Only" in cmd("actions"))
        cmd("quit")
        assertEquals("", cmd("actions"))
        // quit closed the host that closeHost quits after each test, so a fresh one is started
        // here.
        host = com.nomagic.magicdraw.host.StandInHost.start(File("."))
    }

    @Test
    fun `opening a project turns fUML decision semantics on`() {
        // The console is captured while the project opens, because the option change is announced
        // there with the project name.
        val out = console { Application.getInstance().newProject("Second") }
        val project = Application.getInstance().project
        assertTrue(SimulationMDOptionManager.getInstance().getBooleanProjectOptionValue(project, "USE_FUML_DECISION_SEMANTICS"))
        assertTrue("[Simulation Options] Use fUML Decision semantics = true (Second)." in out, out)
    }
}
