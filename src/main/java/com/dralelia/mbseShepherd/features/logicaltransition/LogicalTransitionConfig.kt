/*
 * Holds mutable, process-wide settings for the logical transition code: role stereotype names and
 * generated container names. Every role check goes through matches. A null or blank name there
 * means no constraint. Otherwise the stereotype is looked up by name on each call, and the check
 * fails when it cannot be found. Because this is a singleton with public vars, a change made
 * anywhere affects every later check.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element

/**
 * Configuration for building logical transitions: the stereotype names that
 * mark each role and the names of the generated containers.
 *
 * Every "which stereotype marks X" question goes through here instead of a
 * hard-coded stereotype name.
 */
object LogicalTransitionConfig {

    /** Stereotype that marks a logical state. */
    var logicalComponentStereotypeName: String? = "Logical Component"

    /** Optional stereotype constraining the allocation SOURCE STATE. null = no constraint. */
    var sourceStateStereotypeName: String? = null

    /** Optional stereotype constraining the allocated FUNCTION. null = no constraint. */
    var functionStereotypeName: String? = null

    /** Optional stereotype constraining the TARGET BLOCK. null = no constraint. */
    var targetBlockStereotypeName: String? = null

    /** Name of the container package that hosts the generated logical functions. */
    var logicalFunctionsPackageName: String = "Logical Functions"

    /** Name of the container package that hosts the allocations. */
    var allocationsPackageName: String = "Allocations"

    /**
     * Name of the placeholder State, meant to be renamed by the user
     * (hence the "-TO RENAME" suffix).
     */
    var offPlaceholderStateName: String = "off-TO RENAME"

    /**
     * True when [element] satisfies the optional role stereotype. A null/blank
     * [stereotypeName] is NO CONSTRAINT (returns true). An unresolvable name
     * matches no element.
     */
    fun matches(element: Element, stereotypeName: String?): Boolean {
        // For example, with functionStereotypeName left null, matchesFunction returns true for any
        // element, even one with no stereotype at all.
        if (stereotypeName.isNullOrBlank()) return true
        val st = LogicalTransitionService.findStereotypeByName(stereotypeName) ?: return false
        // Matches the stereotype itself or any stereotype derived from it.
        return StereotypesHelper.hasStereotypeOrDerived(element, st)
    }

    /** Shorthands per role, delegating to [matches] with the configured name. */
    fun matchesSourceState(element: Element): Boolean = matches(element, sourceStateStereotypeName)
    /**
     * Each role reads its var at call time, so a changed name applies to the very next check.
     */
    fun matchesFunction(element: Element): Boolean = matches(element, functionStereotypeName)
    fun matchesTargetBlock(element: Element): Boolean = matches(element, targetBlockStereotypeName)
}
