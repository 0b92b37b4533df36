/*
 * Checks that Sysml2Writer turns a map-shaped architecture spec into SysML v2 text, reporting the
 * package name, roots, signal names and warnings for ends it cannot resolve.
 */
package com.dralelia.mbse.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class Sysml2WriterTest {
    /**
     * Ctl's log sends Logged through no port, Busy → Gone names an unknown state, and ctl.cmd to
     * nobody.cmd names an unknown part.
     */
    private val spec = mapOf(
        "contexts" to listOf(mapOf("name" to "Sys",
            "parts" to listOf(mapOf("name" to "ctl", "type" to "Ctl"), mapOf("name" to "env", "type" to "Env")),
            "connectors" to listOf(listOf("ctl.cmd", "env.cmd"), listOf("ctl.cmd", "nobody.cmd")))),
        "blocks" to listOf(
            mapOf("name" to "Ctl",
                "ports" to listOf(mapOf("name" to "cmd", "out" to listOf("Go"), "in" to listOf("Ack"))),
                "functions" to listOf(mapOf("name" to "start", "steps" to listOf(mapOf("send" to "Go", "port" to "cmd"))),
                    mapOf("name" to "log", "steps" to listOf(mapOf("send" to "Logged")))),
                "stm" to mapOf("initial" to "Idle",
                    "states" to listOf(mapOf("name" to "Idle"), mapOf("name" to "Busy", "do" to "start", "exit" to "log")),
                    "transitions" to listOf(mapOf("from" to "Idle", "to" to "Busy", "on" to "Ack"),
                        mapOf("from" to "Busy", "to" to "Idle", "on" to listOf("Ack", "Stop")),
                        mapOf("from" to "Busy", "to" to "Gone")))),
            mapOf("name" to "Env", "ports" to listOf(mapOf("name" to "cmd", "in" to listOf("Go"), "out" to listOf("Ack"))))),
    )

    @Test
    fun `a spec is written as a SysML v2 package`() {
        val r = Sysml2Writer(spec).write()
        assertEquals("Sys architecture", r.packageName)
        assertEquals(listOf("Sys"), r.roots)
        // Signals gathered from ports, sends and triggers, sorted, with Go listed once although
        // both blocks use it.
        assertEquals(listOf("Ack", "Go", "Logged", "Stop"), r.signals)
        // Both unresolved ends become warnings, and the text is still produced.
        assertEquals(listOf("Ctl: transition Busy -> Gone: unknown state", "Sys: connector end 'nobody.cmd': no part 'nobody'"), r.warnings)
        // Entering Busy on Ack carries Busy's do function start, sending Go via cmd; leaving Busy
        // on Stop carries its exit function log, whose portless send goes to the part Sys.ctl.
        for (line in listOf(
            "package 'Sys architecture' {", "        item def Go;", "    part Sys {", "        part ctl {", "            // Ctl",
            "            port cmd;", "            exhibit state 'Ctl STM' {", "                state Idle;",
            "                transition first start then Idle;",
            "                transition first Idle accept Signals::Ack do action { send new Signals::Go() via cmd; } then Busy;",
            "                transition first Busy accept Signals::Stop do action { send new Signals::Logged() to Sys.ctl; } then Idle;",
            "        connect ctl.cmd to env.cmd;",
        )) assertTrue(r.text.lines().contains(line), "$line\n${r.text}")
    }
}
