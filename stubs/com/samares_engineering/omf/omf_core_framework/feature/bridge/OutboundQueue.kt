/*
 * OMF replacement: a queue of outgoing texts that one named daemon thread hands to [consumer] in order,
 * while the queue is ready. A text the consumer refuses (false) is offered again.
 */
package com.samares_engineering.omf.omf_core_framework.feature.bridge

import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit

class OutboundQueue(private val threadName: String, private val consumer: (String) -> Boolean) {
    private val queue = LinkedBlockingDeque<String>()
    @Volatile
    private var ready = false
    @Volatile
    private var thread: Thread? = null

    fun start() {
        val worker = Thread({ run() }, threadName).apply { isDaemon = true }
        thread = worker
        worker.start()
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun offerControl(text: String) {
        queue.offer(text)
    }

    fun close() {
        thread?.interrupt()
        thread = null
        queue.clear()
    }

    private fun run() {
        try {
            while (thread === Thread.currentThread()) {
                if (!ready) {
                    Thread.sleep(20)
                    continue
                }
                val text = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                if (!consumer(text)) {
                    queue.offerFirst(text)
                    Thread.sleep(20)
                }
            }
        } catch (_: InterruptedException) {
        }
    }
}
