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

    /** Runs the host's main in a new JVM with its own home folder and environment. */
    private fun runMain(env: Map<String, String>, home: File): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-Djava.awt.headless=true", "-Duser.home=$home", "-cp",
            System.getProperty("java.class.path"), "com.nomagic.magicdraw.host.StandInHost")
            .redirectErrorStream(true).apply { environment().putAll(env) }.start()
        process.outputStream.bufferedWriter().use { it.write("actions\nquit\nactions\n") }
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    @Test
    fun `main loads the plug-in, forces English and closes the features on quit`() {
        val home = Files.createTempDirectory("home").toFile()
        val out = runMain(mapOf("OMF_KEEP_LOCALE" to "0", "OMF_DEBUG" to "0"), home)
        assertEquals("en", File(home, ".magicdraw-standin/mdlocale").readText())
        assertTrue("[OMF] Feature registered: Cascade Delete" in out, out)
        assertFalse("Copy ID" in out, out)
        assertTrue("browser: MBSE Shepherd / Cascade Delete" in out, out)
        assertTrue(out.trimEnd().endsWith("closed"), out)
    }

    @Test
    fun `OMF_KEEP_LOCALE=1 keeps the locale file and OMF_DEBUG=1 adds FeatureCopyID`() {
        val home = Files.createTempDirectory("home").toFile()
        val out = runMain(mapOf("OMF_KEEP_LOCALE" to "1", "OMF_DEBUG" to "1"), home)
        assertFalse(File(home, ".magicdraw-standin/mdlocale").exists())
        assertTrue("[OMF] Feature registered: Copy ID" in out, out)
    }

    @Test
    fun `init registers the option group and close unregisters the actions`() {
        assertNotNull(Application.getInstance().environmentOptions.getGroup("mbse.shepherd.plugin"))
        assertTrue("Show Port Type Only" in cmd("actions"))
        cmd("quit")
        assertEquals("", cmd("actions"))
        host = com.nomagic.magicdraw.host.StandInHost.start(File("."))
    }

    @Test
    fun `opening a project turns fUML decision semantics on`() {
        val out = console { Application.getInstance().newProject("Second") }
        val project = Application.getInstance().project
        assertTrue(SimulationMDOptionManager.getInstance().getBooleanProjectOptionValue(project, "USE_FUML_DECISION_SEMANTICS"))
        assertTrue("[Simulation Options] Use fUML Decision semantics = true (Second)." in out, out)
    }
}
