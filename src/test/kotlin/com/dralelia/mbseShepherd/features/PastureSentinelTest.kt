/*
 * Tests the Pasture Sentinel simulation through the host's mcp pasture operations and a WebSocket
 * hub on the local machine. openPasture starts a run of the SOI block built by soiModel.
 * playPasture sends one signal with a caller id and answers whether it was accepted and the
 * resulting step. resetPasture returns to Off, and closePasture makes the status idle. A play is
 * checked against the allowed-signal list loaded by PastureAllowedSignals, against the current
 * state, and against ids already used.
 */
package com.dralelia.mbseShepherd.features

import com.dralelia.mbseShepherd.HostSession
import com.dralelia.mbseShepherd.features.pasturesentinel.PastureAllowedSignals
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

class PastureSentinelTest : HostSession() {

    /**
     * Each argument is JSON-quoted and joined into a JSON array, which single quotes keep as one
     * host argument.
     */
    private fun pasture(operation: String, vararg args: String): JSONObject =
        JSONObject(cmd("mcp pasture $operation '${args.joinToString(",", "[", "]") { JSONObject.quote(it) }}'"))

    /**
     * A missing accepted key reads as true, so only an explicit false counts as a refusal; the
     * pair gives it with its reason.
     */
    private fun refusal(answer: JSONObject) = answer.optBoolean("accepted", true) to answer.optString("reason")

    @Test
    fun `open, play, reset and close the Pasture Sentinel simulation`() {
        soiModel()
        val open = pasture("openPasture")
        assertEquals(listOf("running", "Off", "ws://127.0.0.1:9852/pasture"), listOf("status", "step", "eventsUrl").map(open::get))
        assertEquals(setOf("status", "step", "eventsUrl"), open.keySet())
        val play = pasture("playPasture", "Start SOI", "p1")
        assertEquals(listOf(true, "Unconfigured", "p1"), listOf("accepted", "step", "id").map(play::get))
        assertEquals("Ready for Mission", pasture("playPasture", "FlightPlan", "p2")["step"])
        // After the reset the step is Off again and id p1 is accepted anew, so the reset also
        // clears the used ids.
        assertEquals("Off", pasture("resetPasture")["step"])
        assertEquals(true, pasture("playPasture", "Start SOI", "p1")["accepted"])
        assertEquals("idle", pasture("closePasture")["status"])
    }

    @Test
    fun `plays are refused without the SOI block, off the allowed list, out of step or with a used id`() {
        assertEquals(false to "no-machine", refusal(pasture("playPasture", "Start SOI", "p1")))
        soiModel()
        pasture("openPasture")
        assertEquals(false to "filtered-signal", refusal(pasture("playPasture", "Howl", "p1")))
        // FlightPlan has no transition out of Off, so it is refused. The refused p1 is not counted
        // as used: it is accepted next for Start SOI.
        assertEquals(false to "refused", refusal(pasture("playPasture", "FlightPlan", "p1")))
        assertEquals(true, pasture("playPasture", "Start SOI", "p1")["accepted"])
        // Reusing p1 is refused even for a signal valid in Unconfigured, and the step does not
        // move.
        val again = pasture("playPasture", "FlightPlan", "p1")
        assertEquals(listOf(false, "refused", "Unconfigured"), listOf("accepted", "reason", "step").map(again::get))

        // A list named as a classpath resource is read instead of the bundled one.
        PastureAllowedSignals.load("pasture-other-allowed-signals.json")
        assertEquals(setOf("Howl"), PastureAllowedSignals.allowedSignals())
        PastureAllowedSignals.load("")
    }

    @Test
    fun `a WebSocket client on the local hub plays signals and receives the state and signal frames`() {
        soiModel()
        val frames = LinkedBlockingQueue<String>()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:9852/pasture"), object : WebSocket.Listener {
                override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    frames.add(data.toString())
                    webSocket.request(1)
                    return null
                }
            }).get(10, SECONDS)
        val info = { status: String, step: String -> """{"type":"info","status":"$status","step":"$step"}""" }
        // Waits up to ten seconds for the next frame and rewrites generated ids of the form
        // md-…-number as md-id, so frames from the model's own signals compare equal.
        val next = { frames.poll(10, SECONDS)!!.replace(Regex("md-[0-9a-z]+-[0-9]+"), "md-id") }
        pasture("openPasture")
        socket.sendText("""{"signal":"Start SOI","id":"ws-1"}""", true)
        // A message typed info is not played: the expected frames show no FlightPlan until the
        // untyped message that follows.
        socket.sendText("""{"type":"info","signal":"FlightPlan","id":"ws-2"}""", true)
        socket.sendText("""{"signal":"FlightPlan","id":"ws-2"}""", true)
        // A first state of the JVM's engine is published as idle before the run starts.
        val got = generateSequence(next) { if ("ws-2" in it) null else next() }.filter { it != info("idle", "Off") }.toList()
        pasture("closePasture")
        // Configured's entry sends "Ready for mission": the model's own signal goes out under a new id.
        assertEquals(listOf(info("running", "Off"), info("running", "Unconfigured"), """{"signal":"Start SOI","id":"ws-1"}""",
            info("running", "Configured"), """{"signal":"Ready for mission","id":"md-id"}""", info("running", "Ready for Mission"),
            """{"signal":"FlightPlan","id":"ws-2"}""", info("idle", "Off")), got + next())
        socket.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, SECONDS)
    }
}
