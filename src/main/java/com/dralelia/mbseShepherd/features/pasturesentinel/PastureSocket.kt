/*
 * The WebSocket endpoint of PastureWebSocketHub at /pasture: a connected session is registered with
 * the engine's hub and unregistered when it closes, and each text frame is handed to the engine.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import org.eclipse.jetty.websocket.api.Session
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage
import org.eclipse.jetty.websocket.api.annotations.WebSocket

@WebSocket
class PastureSocket {

    @OnWebSocketConnect
    fun onConnect(session: Session) {
        PastureSimulationEngine.webSocketHub.registerSession(session)
    }

    @OnWebSocketClose
    fun onClose(session: Session, statusCode: Int, reason: String?) {
        PastureSimulationEngine.webSocketHub.unregisterSession(session)
    }

    @OnWebSocketMessage
    fun onText(session: Session, text: String) {
        PastureSimulationEngine.onWebSocketText(text)
    }
}
