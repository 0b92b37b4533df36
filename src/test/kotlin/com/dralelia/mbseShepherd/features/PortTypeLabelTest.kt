/*
 * Tests the Show Port Type Only action. ibd makes a Vehicle block with ports p1 and p2 and a
 * diagram of the given type. It shows only p1 and returns the ids of the diagram, p1 and p2. The
 * action hides the name of the selected port symbols and keeps their type. It warns when a
 * selected port has no symbol, and it is not offered off an IBD or without a port selected.
 */
package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PortTypeLabelTest : HostSession() {

    private fun ibd(type: String = "SysML Internal Block Diagram"): List<String> {
        val pkg = cmd("create Package Model Structure")
        val block = cmd("create Class $pkg Vehicle", )
        cmd("apply $block Block")
        val port = cmd("create Port $block p1")
        val hidden = cmd("create Port $block p2")
        val diagram = cmd("diagram $block \"$type\" IBD")
        cmd("show $port $diagram")
        return listOf(diagram, port, hidden)
    }

    @Test
    fun `shown ports on the active IBD keep only their type`() {
        val (diagram, port) = ibd()
        val out = console { assertEquals("done", cmd("action \"Show Port Type Only\" $diagram $port")) }
        assertTrue("[Port Type] 1 port symbol(s): name hidden, type kept." in out, out)
        assertTrue("PortView of Port p1 showName=false showType=true" in cmd("symbols $diagram"))
    }

    @Test
    fun `a port without symbol only warns, and other diagrams or elements are refused`() {
        val (diagram, port, hidden) = ibd()
        val out = console { cmd("action \"Show Port Type Only\" $diagram $hidden") }
        assertTrue("WARN [Port Type] Selected port(s) have no symbol on the active IBD." in out, out)
        // With the block, given by its qualified name, selected instead of a port, the action is
        // not offered.
        assertEquals("not available", cmd("action \"Show Port Type Only\" $diagram Structure::Vehicle"))
        val (bdd, other) = ibd("SysML Block Definition Diagram")
        // A block definition diagram is refused even with a port on it selected.
        assertEquals("not available", cmd("action \"Show Port Type Only\" $bdd $other"))
    }
}
