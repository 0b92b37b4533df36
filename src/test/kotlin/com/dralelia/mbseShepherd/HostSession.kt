package com.dralelia.mbseShepherd

import com.nomagic.magicdraw.host.StandInHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Starts the plug-in in the stand-in host, as its main does, and closes it after each test. */
abstract class HostSession {
    lateinit var host: StandInHost

    @BeforeEach
    fun startHost() {
        host = StandInHost.start(File("."))
    }

    @AfterEach
    fun closeHost() {
        host.execute("quit")
    }

    /** Runs host commands; gives the answer of the last one. */
    fun cmd(vararg lines: String): String = lines.map { host.execute(it) }.last()

    /** Runs the host's main in a new JVM with its own home folder and environment, [input] on its standard input. */
    fun runMain(home: File, input: String, env: Map<String, String> = emptyMap(), headless: Boolean = true): String {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, "-Djava.awt.headless=$headless", "-Duser.home=$home", "-cp",
            System.getProperty("java.class.path"), "com.nomagic.magicdraw.host.StandInHost")
            .redirectErrorStream(true).apply { environment().putAll(env) }.start()
        process.outputStream.bufferedWriter().use { it.write(input) }
        return process.inputStream.bufferedReader().readText().also { process.waitFor() }
    }

    /** What [block] prints on the console. */
    fun console(block: () -> Unit): String {
        val old = System.out
        val out = ByteArrayOutputStream()
        System.setOut(PrintStream(out, true))
        try {
            block()
        } finally {
            System.setOut(old)
        }
        return out.toString()
    }
}
