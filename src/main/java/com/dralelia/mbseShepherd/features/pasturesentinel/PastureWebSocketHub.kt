/*
 * Runs an embedded Jetty WebSocket server bound to the loopback address on the given port and
 * pushes JSON text messages to every connected session. start() creates the server and an
 * OutboundQueue whose consumer broadcasts each payload. sendInfo and sendSignal build flat JSON
 * objects and hand them to that queue, so messages sent before start or after stop are dropped.
 * start and stop are serialized on the instance monitor.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.bridge.JsonText
import com.samares_engineering.omf.omf_core_framework.feature.bridge.OutboundQueue
import java.util.concurrent.CopyOnWriteArraySet
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.server.WebSocketHandler
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory

/**
 * Jetty WebSocket sur [port] — endpoint /pasture.
 * Messages sortants JSON.
 */
class PastureWebSocketHub(private val port: Int) : SignalPublisher {

    /**
     * Non-null only while started, which turns a second start() into a no-op.
     */
    private var server: Server? = null
    private var writer: OutboundQueue? = null
    /**
     * A copy-on-write set lets broadcasts iterate while sessions are registered or removed
     * concurrently, without locking.
     */
    private val sessions = CopyOnWriteArraySet<Session>()

    fun start() {
        synchronized(this) {
            if (server != null) {
                return
            }
            val jetty = Server()
            jetty.addConnector(ServerConnector(jetty).apply {
                host = LOOPBACK
                port = this@PastureWebSocketHub.port
            })
            jetty.handler = object : WebSocketHandler() {
                override fun configure(factory: WebSocketServletFactory) {
                    factory.register(PastureSocket::class.java)
                }
            }
            jetty.start()
            server = jetty
            // Created only after jetty.start() succeeds, so a failed start leaves both server and
            // writer null.
            writer = OutboundQueue("pasture-ws-writer") { payload ->
                broadcastNow(payload)
                true
            }.also { it.start(); it.setReady(true) }
        }
    }

    /**
     * Shuts down in a fixed order: writer first, then each session (close errors are ignored),
     * then Jetty. Calling it when not started only clears an empty set.
     */
    fun stop() {
        synchronized(this) {
            writer?.close()
            writer = null
            sessions.forEach { session ->
                try {
                    session.close()
                } catch (_: Exception) {
                }
            }
            sessions.clear()
            server?.stop()
            server = null
        }
    }

    /**
     * The host is the same loopback address the connector binds, so only local clients can
     * connect.
     */
    fun eventsUrl(): String = "ws://$LOOPBACK:$port/pasture"

    fun sendInfo(status: String, step: String) {
        val json = JsonText.stringObject(
            "type" to "info",
            "status" to status,
            "step" to step
        )
        enqueue(json)
    }

    fun sendSignal(signal: String, id: String) {
        val json = JsonText.stringObject(
            "signal" to signal,
            "id" to id
        )
        enqueue(json)
    }

    /**
     * The timestamp is ignored; only the signal and id are sent.
     */
    override fun publishSignal(signal: String, id: String, timeMillis: Long) {
        sendSignal(signal, id)
    }

    override fun publishState(status: String, step: String) {
        sendInfo(status, step)
    }

    /**
     * A null writer means the hub is not running, and the payload is discarded.
     */
    private fun enqueue(payload: String) {
        writer?.offerControl(payload)
    }

    /**
     * Called by the OutboundQueue consumer. Closed sessions are skipped, and a send failure on one
     * session is logged without stopping delivery to the others.
     */
    private fun broadcastNow(payload: String) {
        sessions.forEach { session ->
            if (session.isOpen) {
                try {
                    session.remote.sendString(payload)
                } catch (ex: Exception) {
                    OMFLogger.warn(ex)
                }
            }
        }
    }

    internal fun registerSession(session: Session) {
        sessions.add(session)
    }

    internal fun unregisterSession(session: Session) {
        sessions.remove(session)
    }

    companion object {
        const val DEFAULT_PORT: Int = 9852
        private const val LOOPBACK: String = "127.0.0.1"
    }
}
