/*
 * Decides which layer a package belongs to and which per-layer stereotype families apply there.
 * Each family pairs a stereotype name per layer with a predicate over elements, and familiesFor
 * keeps those with an entry for a given layer. layerOf resolves a package's layer from its applied
 * stereotypes and optionally its name, and layerOfOrAncestor repeats that up the owner chain.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.Action
import com.nomagic.uml2.ext.magicdraw.actions.mdbasicactions.SendSignalAction
import com.nomagic.uml2.ext.magicdraw.actions.mdcompleteactions.AcceptEventAction
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.State
import com.samares_engineering.omf.omf_core_framework.utils.profile.Profile

object LayerStereotypesConfig {

    /**
     * The Function Usage predicate reads this on every call, so toggling it takes effect at once;
     * when false, send-signal and accept-event actions are excluded.
     */
    var includeSignalActions: Boolean = false

    val families: List<StereotypeFamily> = listOf(
        StereotypeFamily(
            label = "Function",
            stereotypeByLayer = mapOf(
                LayerKind.FUNCTIONAL to "Functional Function",
                LayerKind.LOGICAL to "Logical Function",
            ),
            matches = { it is Activity },
        ),
        StereotypeFamily(
            label = "Function Usage",
            stereotypeByLayer = mapOf(
                LayerKind.FUNCTIONAL to "Functional Function Usage",
                LayerKind.LOGICAL to "Logical Function Usage",
            ),
            matches = { element ->
                element is Action && (
                    includeSignalActions ||
                        (element !is SendSignalAction && element !is AcceptEventAction)
                )
            },
        ),
        StereotypeFamily(
            label = "State-Mode",
            stereotypeByLayer = mapOf(
                LayerKind.FUNCTIONAL to "Functional State-Mode",
                LayerKind.LOGICAL to "Logical Mode",
            ),
            matches = { it is State },
        ),
        StereotypeFamily(
            label = "Component",
            stereotypeByLayer = mapOf(
                LayerKind.LOGICAL to "Logical Component",
            ),
            matches = { element ->
                element is Class &&
                    StereotypesHelper.hasStereotypeOrDerived(element, Profile._getSysml().block().stereotype) &&
                    !StereotypesHelper.hasStereotypeOrDerived(element, Profile._getSysml().interfaceBlock().stereotype)
            },
        ),
        StereotypeFamily(
            label = "Component Usage",
            stereotypeByLayer = mapOf(
                LayerKind.LOGICAL to "Logical Component Usage",
            ),
            matches = { element ->
                element is Property &&
                    element !is Port &&
                    element.type is Class
            },
        ),
    )

    /**
     * Keeps declaration order; for example FUNCTIONAL yields Function, Function Usage and
     * State-Mode, while both Component families are skipped because they only have a LOGICAL
     * entry.
     */
    fun familiesFor(layer: LayerKind): List<StereotypeFamily> =
        families.filter { layer in it.stereotypeByLayer }

    fun layerOf(pkg: Package, allowNameFallback: Boolean): LayerKind? {
        val appliedNames = pkg.appliedStereotype.mapNotNull { it.name }

        // Checked before explicit layer stereotypes, so an architecture-candidate package is
        // LOGICAL even if it also carries another layer's stereotype.
        if (isArchitectureCandidate(pkg)) return LayerKind.LOGICAL

        // The first LayerKind in enum order whose stereotype name matches an applied one, ignoring
        // case, wins.
        LayerKind.entries.firstOrNull { kind ->
            appliedNames.any { it.equals(kind.layerStereotypeName, ignoreCase = true) }
        }?.let { return it }

        if (!allowNameFallback) return null

        // Fall back to matching the layer's display name inside the package name
        val lowerName = (pkg.name ?: "").lowercase()
            .replace('-', ' ')
            .replace('_', ' ')

        // This is a substring test on the normalized name, so "Foo_Bar-Baz" is tested as "foo bar
        // baz", and a null name is treated as empty.
        return LayerKind.entries.firstOrNull { kind ->
            lowerName.contains(kind.displayName.lowercase())
        }
    }

    /**
     * Normalizing case, hyphens and underscores lets both "Architecture_Candidate" and
     * "architecture-candidate" match, and the substring test also accepts longer names containing
     * the phrase.
     */
    fun isArchitectureCandidate(pkg: Package): Boolean =
        pkg.appliedStereotype.any { stereotype ->
            val normalized = (stereotype.name ?: "")
                .lowercase()
                .replace('-', ' ')
                .replace('_', ' ')
                .trim()
            normalized.contains("architecture candidate")
        }

    /**
     * Walks from the package itself up through its owners with name fallback on. It returns the
     * nearest layer found, or null once past the root.
     */
    fun layerOfOrAncestor(pkg: Package): LayerKind? {
        var current: Element? = pkg
        while (current != null) {
            if (current is Package) {
                layerOf(current, allowNameFallback = true)?.let { return it }
            }
            current = current.owner
        }
        return null
    }
}
