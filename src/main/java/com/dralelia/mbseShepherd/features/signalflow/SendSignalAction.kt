/*
 * Sends a signal during a running session and returns the result of the send call. It prefers
 * sending a signal instance created through the session hook and records that choice in the shared
 * `mode` reference. Otherwise it falls back to sending by name.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

import kotlin.jvm.internal.Ref

/**
 * Sends a signal in the session.
 *
 * When a signal element and a session alh are available, a signal instance is
 * created with createSignal and that instance is sent to the target with
 * sendSignal. If no instance can be created, the signal is sent by name instead.
 */
private class SendSignalAction(
    private val current: Any?,
    private val element: Signal?,
    private val target: Any?,
    private val mode: Ref.ObjectRef<String>,
    private val signal: String,
) : () -> Any? {
    override operator fun invoke(): Any? {
        // The hook may be null, which forces the by-name path below.
        val hook = current?.let { SimTestMcpProvider.sessionAlh(it) }
        // A failing createSignal call is turned into null, so it falls back to sending by name.
        val instance = if (element != null && hook != null) runCatching {
            SimTestMcpProvider.alhCallOn(hook, "createSignal", element)
        }.getOrNull() else null
        return if (instance != null) {
            // `hook!!` cannot fail here because `instance` is only non-null when `hook` was
            // non-null.
            val sent = SimTestMcpProvider.alhCallOn(hook!!, "sendSignal", instance, target)
            // `mode` is written only on this path, so callers keep their own value after a by-name
            // send.
            mode.element = "signal instance"
            sent
        } else {
            SimTestMcpProvider.alhCall("sendSignal", signal, target)
        }
    }
}
