/*
 * Runs one shared simulation of the model and relays its signals and current step to clients over
 * a WebSocket hub and a relay bridge. Callers open, reset or close the pasture, or play a signal.
 * playPasture checks the request under the lock, starts an execution if none is running, and sends
 * the signal inside a session. It then waits on a latch until a state activation or a termination
 * settles the request. Simulation callbacks update the shared status, step and accepted ids under
 * one lock, and a (status, step) pair is published only when it changes.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.bridge.RelayBridge
import com.samares_engineering.omf.omf_core_framework.feature.mcp.pasture.PastureSimulationGateway
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Orchestre l'instance partagée Pasture Sentinel pour REST, WebSocket et relai distant. */
object PastureSimulationEngine :
    PastureSimulationGateway {
    /**
     * The hub both receives state and signal publications and supplies the eventsUrl given in
     * running responses.
     */
    val webSocketHub = PastureWebSocketHub(PastureWebSocketHub.DEFAULT_PORT)

    /**
     * Every publication goes to the WebSocket hub and to RelayPublisher, in list order.
     */
    private val publisher: SignalPublisher =
        CompositePublisher(listOf(webSocketHub, RelayPublisher))

    /**
     * One in-flight play. accepted is written under the lock before the latch is counted down, and
     * it is read only after the wait returns.
     */
    private data class PendingPlay(
        val signal: String,
        val id: String,
        val latch: CountDownLatch,
        var accepted: Boolean = false
    )

    /**
     * Guards status, step, execution handle, state names, accepted ids, pendingPlay, playBusy and
     * lastPublishedState; it is reentrant, so startFreshExecution can be called with it held.
     */
    internal val lock = Any()

    /**
     * Volatile so statusForClients and stepForClients can read it without the lock; the values set
     * here are "idle" and "running".
     */
    @Volatile
    internal var status = "idle"

    @Volatile
    internal var publishedStep = "Off"

    /**
     * The current execution handle, or null. A "running" status with a null handle is treated as
     * needing a fresh start.
     */
    internal var simulationResult: Any? = null

    /**
     * Holds only names found in publishedStepPriority, and the published step is derived from this
     * set. Names are never removed one by one; the set is only cleared when an execution starts,
     * stops or is closed.
     */
    private val activeStateNames = linkedSetOf<String>()

    /**
     * A play whose id is already here is refused, so replaying the same id has no effect. The set
     * is kept in insertion order so that the oldest id is evicted first.
     */
    private val acceptedIds = linkedSetOf<String>()
    private val modelIdCounter = AtomicLong(1)

    /**
     * Built once per load, so ids for model-triggered signals look like "md-<base-36 millis>-1",
     * "md-<base-36 millis>-2", and so on.
     */
    private val modelIdPrefix =
        "md-${System.currentTimeMillis().toString(36)}-"
    private var lastPublishedState: Pair<String, String>? = null
    /**
     * A single daemon thread handles inbound signals one at a time, in arrival order, off the
     * caller's thread.
     */
    private val inboundExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "pasture-ws-inbound").apply { isDaemon = true }
    }

    /**
     * Set from a successful check until the play settles; any play arriving in that window gets
     * "busy".
     */
    @Volatile
    private var playBusy = false
    private var pendingPlay: PendingPlay? = null

    /**
     * If no state activation or termination comes within this time, the play is refused with
     * "no-execution".
     */
    private const val PLAY_TIMEOUT_SECONDS = 60L
    private const val MAX_REMEMBERED_IDS = 1000

    fun statusForClients(): String = status

    fun stepForClients(): String = publishedStep

    /**
     * Inbound relay text is routed through onWebSocketText, and the relay reads status and step
     * together under the lock so it never sees a mixed pair.
     */
    fun startInfrastructure() {
        webSocketHub.start()
        PastureSimulationBridge.registerIfAvailable()
        RelayBridge.setInboundSignalHandler(::onWebSocketText)
        RelayBridge.setStateSource { synchronized(lock) { status to publishedStep } }
    }

    fun stopInfrastructure() {
        // The relay handlers are detached first, so no relay signal or state read comes in while
        // the execution is torn down.
        RelayBridge.setInboundSignalHandler(null)
        RelayBridge.setStateSource(null)
        synchronized(lock) {
            terminateCurrentExecution()
            status = "idle"
            publishedStep = "Off"
            activeStateNames.clear()
            acceptedIds.clear()
            publishStateIfChanged()
        }
        PastureSimulationBridge.unregisterIfRegistered()
        webSocketHub.stop()
    }

    /**
     * When an execution is already running, this returns the current state without restarting it.
     */
    override fun openPasture(): Map<String, Any?> = synchronized(lock) {
        if (status == "running" && simulationResult != null) return runningResponse()
        startFreshExecution()
        runningResponse()
    }

    fun onWebSocketText(payload: String) {
        // A payload that parse returns null for is dropped without a log entry.
        val inbound = PastureInboundMessages.parse(payload) ?: return
        inboundExecutor.execute {
            // An early duplicate check; playPasture checks the id again under the lock, because
            // the id may be accepted in between.
            if (synchronized(lock) { inbound.id in acceptedIds }) return@execute
            try {
                playPasture(inbound.signal, inbound.id)
            } catch (error: Exception) {
                OMFLogger.warn("Pasture inbound signal failed: ${error.message}")
            }
        }
    }

    /**
     * Returns {accepted, step, id} on success, or adds a reason on refusal. The check, start, send
     * and wait steps each take the lock separately, so simulation callbacks can run between them.
     */
    override fun playPasture(signal: String, id: String): Map<String, Any?> {
        val needsStart = synchronized(lock) {
            if (playBusy) return refusedResponse(id, "busy")
            if (id in acceptedIds) return refusedResponse(id, "refused")
            if (!PastureAllowedSignals.isAllowed(signal)) return refusedResponse(id, "filtered-signal")
            if (!PastureSentinelCatalog.isKnownSignal(signal)) return refusedResponse(id, "unknown-signal")
            playBusy = true
            // True when the pasture is not running or has no execution handle.
            status != "running" || simulationResult == null
        }
        if (needsStart) {
            try {
                runWithSession { startFreshExecution() }
            } catch (error: Exception) {
                synchronized(lock) { playBusy = false }
                // For example, a start that fails with IllegalStateException("no-project") is
                // refused with reason "no-project".
                return refusedResponse(id, pastureFailureReason(error))
            }
        }
        val play = synchronized(lock) {
            val stepBefore = publishedStep
            // The catalog must allow the signal from the current step, and a "Crashed" step
            // refuses every signal.
            if (publishedStep == "Crashed" ||
                !PastureSentinelCatalog.allows(signal, stepBefore)
            ) {
                playBusy = false
                return refusedResponse(id, "refused")
            }
            // pendingPlay is set before the signal is sent, so an activation fired during
            // sendSignal already finds it.
            PendingPlay(signal, id, CountDownLatch(1)).also { pendingPlay = it }
        }
        try {
            runWithSession {
                val project = PastureSimulationReflection.requireOpenProject()
                PastureSimulationReflection.findSignalByName(project, signal)
                val execution = synchronized(lock) { simulationResult }
                    ?: error("no-execution")
                val runtime = PastureSimulationReflection.resolveRuntimeTarget(execution)
                PastureSimulationReflection.sendSignal(signal, runtime)
            }
        } catch (error: Exception) {
            synchronized(lock) {
                pendingPlay = null
                playBusy = false
            }
            return refusedResponse(id, pastureFailureReason(error))
        }

        // The wait happens outside the lock so the callbacks can take it and count down. A
        // termination releases the latch with accepted false, giving "refused"; a timeout gives
        // "no-execution".
        val settled = play.latch.await(PLAY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        synchronized(lock) {
            pendingPlay = null
            playBusy = false
            return if (settled && play.accepted) {
                // Only accepted plays are remembered and published, under the caller's id.
                rememberAccepted(id)
                publisher.publishSignal(signal, id, System.currentTimeMillis())
                mapOf("accepted" to true, "step" to publishedStep, "id" to id)
            } else {
                refusedResponse(id, if (!settled) "no-execution" else "refused")
            }
        }
    }

    /**
     * Clearing the ids lets earlier ids be played again. startFreshExecution then finds no
     * previous execution to end.
     */
    override fun resetPasture(): Map<String, Any?> = synchronized(lock) {
        terminateCurrentExecution()
        acceptedIds.clear()
        startFreshExecution()
        runningResponse()
    }

    /**
     * Publishes ("idle", "Off") only if that pair was not already the last one published.
     */
    override fun closePasture(): Map<String, Any?> = synchronized(lock) {
        terminateCurrentExecution()
        activeStateNames.clear()
        acceptedIds.clear()
        publishedStep = "Off"
        status = "idle"
        publishStateIfChanged()
        mapOf("status" to "idle")
    }

    /**
     * Resets the step but leaves status as it is.
     */
    fun onExecutionStarted() {
        synchronized(lock) {
            activeStateNames.clear()
            publishedStep = "Off"
            publishStateIfChanged()
        }
    }

    fun onExecutionTerminated() {
        synchronized(lock) {
            simulationResult = null
            status = "idle"
            activeStateNames.clear()
            publishedStep = "Off"
            // Releases a waiting play with accepted still false, so playPasture reports "refused".
            pendingPlay?.latch?.countDown()
            pendingPlay = null
            publishStateIfChanged()
        }
    }

    fun onObjectStateActivated(contextTypes: List<Element>, newState: State) {
        val name = newState.name ?: return
        // Activations of states outside publishedStepPriority are ignored. Any listed activation
        // accepts the pending play, whichever signal it carried.
        if (name !in PastureSentinelCatalog.publishedStepPriority) return
        synchronized(lock) {
            activeStateNames += name
            publishedStep = PastureSentinelCatalog.publishStep(activeStateNames)
            completePendingPlay(accepted = true)
            publishStateIfChanged()
        }
    }

    fun onEventTriggered(signalName: String) {
        if (signalName.isEmpty()) return
        if (!PastureAllowedSignals.isAllowed(signalName)) return
        synchronized(lock) {
            val play = pendingPlay
            // playPasture publishes this signal itself under the caller's id once it is accepted,
            // so no second id is made here.
            if (play != null && play.signal == signalName) return
            // Signals raised by the model are sent to clients under a new id and remembered, so an
            // echoed play of that id is refused.
            val id = modelIdPrefix + modelIdCounter.getAndIncrement()
            rememberAccepted(id)
            publisher.publishSignal(signalName, id, System.currentTimeMillis())
        }
    }

    private fun rememberAccepted(id: String) {
        acceptedIds += id

        // With 1000 ids stored, adding the 1001st removes the oldest one, leaving 1000.
        if (acceptedIds.size > MAX_REMEMBERED_IDS) {
            val iterator = acceptedIds.iterator()
            iterator.next()
            iterator.remove()
        }
    }

    private fun publishStateIfChanged() {
        val current = status to publishedStep
        // Skips duplicates: for example, closing when already idle at "Off" publishes nothing.
        if (current == lastPublishedState) return
        lastPublishedState = current
        publisher.publishState(current.first, current.second)
    }

    private fun completePendingPlay(accepted: Boolean) {
        val play = pendingPlay ?: return
        play.accepted = accepted
        play.latch.countDown()
    }

    /**
     * Ends any previous execution before starting a new one. Shared state changes only after
     * startExecution returns, so a failed start leaves the old status as it was.
     */
    internal fun startFreshExecution() {
        val previousExecution = synchronized(lock) { simulationResult }
        PastureSimulationReflection.terminateExecution(previousExecution)

        val project = PastureSimulationReflection.requireOpenProject()
        val setup = PastureSimulationReflection.findSoiClassifier(project)
        val execution = PastureSimulationReflection.startExecution(setup)
        synchronized(lock) {
            simulationResult = execution
            status = "running"
            activeStateNames.clear()
            publishedStep = "Off"
            publishStateIfChanged()
        }
    }

    /** Raison de refus : message de la première IllegalStateException de la chaîne, sinon "no-execution". */
    private fun pastureFailureReason(error: Exception): String {
        // Walks the cause chain. For example, a wrapper around IllegalStateException("no-project")
        // gives "no-project", and a chain without one gives "no-execution".
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is IllegalStateException) {
                return cause.message ?: "no-execution"
            }
            cause = cause.cause
        }
        return "no-execution"
    }

    private fun runWithSession(block: () -> Unit) {
        // error here throws IllegalStateException, which pastureFailureReason turns into reason
        // "no-project".
        val project = Application.getInstance().project ?: error("no-project")
        val sessionManager = SessionManager.getInstance()
        // If a session is already open, the block joins it; otherwise the block runs inside a new
        // session named "Pasture:signal".
        if (sessionManager.isSessionCreated(project)) {
            block()
            return
        }
        sessionManager.callInsideSession(
            project,
            "Pasture:signal",
            Callable {
                block()
                null
            }
        )
    }

    /**
     * Callers hold the lock, since this clears the shared handle.
     */
    private fun terminateCurrentExecution() {
        PastureSimulationReflection.terminateExecution(simulationResult)
        simulationResult = null
    }

    /**
     * The linked map keeps key order stable. relayUrl and pairingCode are added only when the
     * relay bridge returns them.
     */
    private fun runningResponse(): Map<String, Any?> = linkedMapOf(
        "status" to "running",
        "step" to publishedStep,
        "eventsUrl" to webSocketHub.eventsUrl()
    ).apply {
        RelayBridge.roomUrl()?.let { put("relayUrl", it) }
        RelayBridge.pairingCode?.let { put("pairingCode", it) }
    }

    /**
     * Reports the current step along with the reason, so clients can resync after a refusal.
     */
    private fun refusedResponse(id: String, reason: String): Map<String, Any?> = mapOf(
        "accepted" to false,
        "step" to publishedStep,
        "id" to id,
        "reason" to reason
    )
}
