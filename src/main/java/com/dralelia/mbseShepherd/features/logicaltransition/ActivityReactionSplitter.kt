/*
 * Rewrites one signal reaction loop in an activity so that each replacement signal gets its own
 * loop. split first finds the accept of the old signal, the merge feeding it and the entry node
 * outside the loop. It then walks the straight chain from the accept back to the merge. For each
 * replacement it builds a new merge, a flow from the entry, cloned steps and a closing flow.
 * Finally it deletes the old merge, the walked nodes and every flow touching them, in that order.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.CallBehaviorAction
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.ActivityNode
import com.nomagic.uml2.ext.magicdraw.activities.mdintermediateactivities.MergeNode
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.SignalEvent
import com.nomagic.uml2.impl.ElementsFactory
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory

/**
 * Splits ONE signal reaction loop of an activity into one loop per replacement signal.
 *
 * The reaction loop pattern:
 *   entry -> merge -> accept X -> work -> (back to merge)
 * For each replacement signal it builds:
 *   entry -> merge_wait(new) -> accept signal --step-1..n (cloned, sig-swapped)--> merge_wait
 *   and the old accept/merge are removed.
 */
object ActivityReactionSplitter {

    /**
     * @return the names of the replacement signals, one per created loop
     */
    fun split(activity: Activity, old: Signal, replacements: List<Signal>): List<String> {
        // Checked before any model change, so an empty list fails without removing the old loop.
        require(replacements.isNotEmpty()) { "splitReaction needs at least one replacement signal" }
        val ef = SysMLFactory.getInstance().magicDrawFactory

        // Locate the accept of the reacted signal and the merge that loops it back.
        val accept = activity.node.filterIsInstance<AcceptEventAction>().firstOrNull { a ->
            a.trigger.any { (it.event as? SignalEvent)?.signal === old }
        } ?: throw IllegalArgumentException("'${activity.name}' has no accept of '${old.name}'")

        // Only the accept's first incoming flow is examined. If that source is not a MergeNode,
        // the activity is rejected.
        val merge = accept.incoming.firstOrNull()?.source as? MergeNode
            ?: throw IllegalArgumentException("accept '${accept.name}' is not behind a merge node (not a reaction loop)")

        // Entry = predecessor of the merge that is NOT part of this signal's loop.
        val entry = merge.incoming.mapNotNull { it.source }
            .firstOrNull { it !== accept && !isOnBranch(accept, merge, it) }
            ?: throw IllegalArgumentException("no entry node found before the loop '${merge.name}'")

        // The signal's branch: accept -> ... -> the node whose next is the merge.
        val branch = mutableListOf<ActivityNode>()
        // Follows single outgoing flows until the merge. For example, accept -> A -> B -> merge
        // gives branch [accept, A, B], and the merge itself is never added.
        var cur: ActivityNode = accept
        while (true) {
            branch.add(cur)
            // Zero or several outgoing flows (a fork or a dead end) abort the split, so only
            // straight chains are handled.
            val next = cur.outgoing.singleOrNull()?.target
                ?: throw IllegalArgumentException("branch of '${old.name}' is not a single chain")
            if (next === merge) break
            // Stops a cycle that never returns to the merge from looping forever.
            if (branch.contains(next)) throw IllegalArgumentException("branch of '${old.name}' loops on itself")
            cur = next
        }

        val oldName = old.name ?: ""
        branch.firstOrNull { it !is AcceptEventAction && it !is SendSignalAction && it !is CallBehaviorAction }?.let {
            throw IllegalArgumentException(
                "unsupported step '${it.name}' (${it.humanType}) in the branch of '$oldName'")
        }
        val created = mutableListOf<String>()
        for (sig in replacements) {
            // A null name becomes "", which produces the names "wait " and "accept " and puts ""
            // in the result.
            val signalName = sig.name ?: ""
            // 1) a fragment-final merge that is the re-entry point for this signal
            val newMerge = ef.createMergeNodeInstance().apply { setActivity(activity); name = "wait $signalName" }
            // Each replacement adds another flow out of the entry. The entry's flow into the old
            // merge is deleted later with the merge's flows.
            splitFlow(ef, activity, entry, newMerge)

            // 2) the branch steps, cloned onto the replacement signal
            var prev: ActivityNode = newMerge
            for (node in branch) {
                // Any step other than accept, send or call was already rejected before any model
                // change, so the else branch is not reached.
                val cloned: ActivityNode = when (node) {
                    is AcceptEventAction -> ef.createAcceptEventActionInstance().apply {
                        // Every accept in the branch is rebound to the replacement signal, not
                        // only the first one.
                        name = "accept $signalName"
                        // Fresh signal event, owned where the old accept's event is.
                        val ev = ef.createSignalEventInstance().apply {
                            signal = sig
                            // The new event gets the owner of the original accept's first trigger
                            // event.
                            owner = node.trigger.first().event?.owner
                        }
                        trigger.add(ef.createTriggerInstance().apply { event = ev })
                    }
                    is SendSignalAction -> ef.createSendSignalActionInstance().apply {
                        // Only sends of the old signal are retargeted and renamed. Other sends
                        // keep their signal and name.
                        signal = if (node.signal === old) sig else node.signal
                        name = if (node.signal === old) "send $signalName" else node.name
                        onPort = node.onPort
                    }
                    is CallBehaviorAction -> ef.createCallBehaviorActionInstance().apply {
                        // The clone points to the same behavior, so all new loops call one shared
                        // behavior.
                        behavior = node.behavior
                        name = node.name
                    }
                    else -> throw IllegalArgumentException(
                        "unsupported step '${node.name}' (${node.humanType}) in the branch of '$oldName'")
                }
                // Each clone is linked after the previous one, giving newMerge -> clone1 -> … ->
                // cloneN.
                cloned.setActivity(activity)
                splitFlow(ef, activity, prev, cloned)
                prev = cloned
            }
            // 3) close back onto the re-entry point
            splitFlow(ef, activity, prev, newMerge)
            created.add(signalName)
        }

        // Remove the old loop (control flows first, then nodes).
        val doomed = mutableListOf<Element>()
        // Inner flows show up twice, as one node's outgoing and the next node's incoming, so
        // duplicates are skipped.
        for (n in branch + merge) {
            val flows = (n.incoming + n.outgoing)
            flows.forEach { if (!doomed.contains(it)) doomed.add(it) }
        }
        // Flows are queued ahead of nodes, so they are removed first.
        doomed.addAll(branch)
        doomed.add(merge)
        val mgr = ModelElementsManager.getInstance()
        // Each removal is wrapped on its own, so the rest are still removed when one fails. The
        // first failure is then rethrown.
        val failures = doomed.mapNotNull { runCatching { mgr.removeElement(it) }.exceptionOrNull() }
        failures.firstOrNull()?.let { throw it }

        return created
    }

    /** True if [node] sits on the branch between [accept] and the [merge]. */
    private fun isOnBranch(accept: ActivityNode, merge: MergeNode, node: ActivityNode): Boolean {
        // Uses the same single-flow walk as split, from the accept. With accept -> A -> merge, A
        // gives true and an outside entry gives false.
        var n: ActivityNode? = accept
        val seen = HashSet<ActivityNode>()
        // seen stops cycles, and the walk also ends at the merge or where the chain forks.
        while (n != null && n !== merge && seen.add(n)) {
            if (n === node) return true
            n = n.outgoing.singleOrNull()?.target
        }
        return false
    }

    private fun splitFlow(ef: ElementsFactory, activity: Activity, from: ActivityNode, to: ActivityNode) {
        // Creates an unguarded control flow owned by the activity.
        ef.createControlFlowInstance().apply { setActivity(activity); source = from; target = to }
    }
}
