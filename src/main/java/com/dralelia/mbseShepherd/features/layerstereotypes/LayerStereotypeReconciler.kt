/*
 * Reconciles context stereotypes across the subtree of a package. It resolves the root's layer,
 * loads that layer's stereotype families, and resolves each family's desired and conflicting
 * stereotypes from the profile before touching any element. It then walks every descendant
 * depth-first. For each element matched by a family, it removes the conflicting stereotypes and
 * adds the desired one. The counts gathered during the walk go into a Result that is logged to the
 * UI console and returned.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger

/**
 * Places the correct context stereotype on every element under a layer package, and removes
 * stereotypes of the other layers of the same family.
 *
 * ### Layer detection
 *
 * The layer of the root is taken from the root itself or its nearest layer ancestor (its "… Layer"
 * profile stereotype, else bare layer name); the stereotype rules of that layer are used for the
 * subtree, except under nested packages of another layer, which are left as they are.
 */
object LayerStereotypeReconciler {

    /** A report of what changed, shown to the user. */
    data class Result(
        val layer: LayerKind,
        val visited: Int,
        val applied: Map<String, Int>,
        val removedConflicts: Int,
        val alreadyOk: Int,
    ) {
        /**
         * Builds the one-line report, for example "'Pkg' (Logical Layer): 3 stereotype(s) applied
         * (A x2, B x1), 0 conflicting removed, 5 already OK, 9 element(s) visited." The
         * parenthesised breakdown is left out when nothing was applied.
         */
        fun summary(root: Package): String {
            return buildString {
                append("'${root.name}' (${layer.displayName} Layer): ")
                append("${applied.values.sum()} stereotype(s) applied")
                if (applied.isNotEmpty()) {
                    append(" (").append(applied.entries.joinToString { "${it.key} x${it.value}" }).append(")")
                }
                append(", $removedConflicts conflicting removed, $alreadyOk already OK, $visited element(s) visited.")
            }
        }
    }

    /**
     * Reconcile [root] and its subtree. Returns null (with a console warning) when [root] is not
     * inside a layer subtree, its layer has no rule yet, or a desired stereotype can't be resolved.
     */
    fun reconcile(root: Package): Result? {
        // The layer is found from the root itself or its nearest layer ancestor. That layer drives
        // every family lookup below.
        val layer = LayerStereotypesConfig.layerOfOrAncestor(root) ?: run {
            OMFLogger.warnToUIConsole(
                "[Layer Stereotypes] '${root.name}' is not under a layer package " +
                    "(no '… Layer' stereotype of MBSE-Shepherd-Profile, no layer name). Nothing to do."
            )
            return null
        }

        // An empty family list means this layer has no rules, so the method stops before any
        // lookup or change.
        val families = LayerStereotypesConfig.familiesFor(layer)
        if (families.isEmpty()) {
            OMFLogger.warnToUIConsole(
                "[Layer Stereotypes] No stereotype rule configured yet for the ${layer.displayName} Layer " +
                    "(only Functional and Logical are for now). Nothing to do."
            )
            return null
        }

        // Resolve each family's desired stereotype + its conflicts from the applied profile. A failed
        // resolution aborts the whole operation (no partial changes).
        val resolved = ArrayList<ResolvedFamily>()
        // All unresolved desired names are collected before aborting, so a single warning lists
        // every missing stereotype.
        val missing = ArrayList<String>()
        families.forEach { family ->
            val desiredName = family.stereotypeByLayer.getValue(layer)
            // A null here makes the family count as missing rather than being skipped, which later
            // aborts the whole run.
            val desired = LogicalTransitionService.findStereotypeByName(desiredName)
            if (desired == null) {
                missing.add(desiredName)
                return@forEach
            }
            // Conflicts are the family's stereotypes for every other layer. Names are lowercased
            // so the later name match ignores case, and unresolved conflict names are dropped
            // silently by mapNotNull.
            val conflictNames = family.stereotypeByLayer.filterKeys { it != layer }.values
                .map { it.lowercase() }.toSet()
            val conflicts = family.stereotypeByLayer.filterKeys { it != layer }.values
                .mapNotNull { LogicalTransitionService.findStereotypeByName(it) }
            resolved.add(ResolvedFamily(family, desired, conflicts, conflictNames))
        }
        if (missing.isNotEmpty()) {
            OMFLogger.warnToUIConsole(
                "[Layer Stereotypes] Stereotype(s) not found: ${missing.joinToString()} " +
                    "(is profile 'MBSE-Shepherd-Profile' applied to the project?). Nothing applied."
            )
            return null
        }

        // Walk the subtree depth-first. A package found while descending overrides the layer passed
        // down to its children (its own layer first, else the inherited one).
        var visited = 0
        var removedConflicts = 0
        var alreadyOk = 0
        val perRule = LinkedHashMap<String, Int>() // stereotype name → applied count

        // The stack holds each element with the layer inherited from its parent. Popping from the
        // end gives a depth-first walk.
        val stack = ArrayDeque<Pair<Element, LayerKind>>()
        stack.addLast(root to layer)
        while (stack.isNotEmpty()) {
            val (element, inherited) = stack.removeLast()
            val effective = if (element is Package && element !== root) {
                LayerStereotypesConfig.layerOf(element, false) ?: inherited
            } else {
                inherited
            }

            // The root is never counted or stereotyped; only its descendants are.
            if (element !== root) {
                visited++
                val rule = if (effective == layer) resolved.firstOrNull { it.family.matches(element) } else null
                if (rule != null) {
                    var changed = false
                    // 1) remove conflicting-layer stereotypes (name-matched or resolved instance).
                    for (st in element.appliedStereotype.filter { it.name?.lowercase() in rule.conflictNames }) {
                        StereotypesHelper.removeStereotype(element, st); removedConflicts++; changed = true
                    }
                    // This second pass removes conflicts found through the resolved stereotype
                    // instances, using hasStereotypeOrDerived, which can catch some that the name
                    // match above missed.
                    for (st in rule.conflicts.filter { StereotypesHelper.hasStereotypeOrDerived(element, it) }) {
                        StereotypesHelper.removeStereotype(element, st); removedConflicts++; changed = true
                    }
                    // 2) ensure this rule's desired stereotype.
                    if (StereotypesHelper.hasStereotypeOrDerived(element, rule.desired)) {
                        // An element counts as already OK only if it had the desired stereotype
                        // and nothing was removed. If a conflict was removed, it is counted in
                        // removedConflicts instead.
                        if (!changed) alreadyOk++
                    } else {
                        StereotypesHelper.addStereotype(element, rule.desired)
                        // Counts are keyed by the stereotype's name, falling back to the family
                        // label when the name is null. Repeated adds for the same key accumulate,
                        // for example 1 then 2.
                        val key = rule.desired.name ?: rule.family.label
                        perRule[key] = (perRule[key] ?: 0) + 1
                    }
                }
            }
            // Every owned child is pushed with this element's effective layer, so a nested layer
            // package passes its own layer down to its children.
            for (child in element.ownedElement) stack.addLast(child to effective)
        }

        // perRule is a LinkedHashMap, so the breakdown in the summary keeps the order in which
        // stereotypes were first applied.
        val result = Result(layer, visited, perRule, removedConflicts, alreadyOk)
        OMFLogger.infoToUIConsole("[Layer Stereotypes] ${result.summary(root)}")
        return result
    }

    /**
     * A family with its desired stereotype already resolved, plus the conflicting stereotypes
     * precomputed (by name and by resolved instance) so the per-element walk is cheap.
     */
    private class ResolvedFamily(
        val family: StereotypeFamily,
        val desired: Stereotype,
        val conflicts: List<Stereotype>,
        val conflictNames: Set<String>,
    )
}
