/*
 * Rewrites a MagicDraw user mode's action groups in place. UML entries leave each group's expert
 * set and join its hidden set, while SysML entries simply leave the expert set so they show as
 * common entries. apply flattens the group tree with allGroups, then sorts each group's expert ids
 * with isUml and isSysml. It writes the hidden and expert sets back and tallies the moves into
 * Result. Sorting relies on fixed id sets, a diagram-name list and substring tests on both the
 * group name and the id.
 */
package com.dralelia.mbseShepherd.features.perspective

import com.nomagic.magicdraw.usermodes.UserMode
import com.nomagic.magicdraw.usermodes.UserModeActionGroup

/**
 * Strips UML detail from a user mode's action groups.
 *
 * For every action group (walked recursively), expert ids classified as UML are
 * moved to the group's hidden ids, and expert ids classified as SysML are
 * promoted out of the expert set so they show as common entries.
 */
object ShepherdSysmlOnly {

    /**
     * Totals summed over every group in one apply call: ids added to hidden sets and ids dropped
     * from expert sets as SysML.
     */
    data class Result(val umlHidden: Int, val sysmlPromoted: Int)

    // Element ids treated as UML-only (hidden).
    private val UML_ELEMENT_IDS = setOf(
        "NEW_Artifact", "NEW_DataType", "NEW_PrimitiveType", "NEW_Interface", "NEW_Profile",
        "NEW_Stereotype", "NEW_Interaction", "NEW_InteractionUse", "NEW_InteractionOperand",
        "NEW_InteractionConstraint", "NEW_Lifeline", "NEW_Message",
        "NEW_MessageOccurrenceSpecification", "NEW_StateInvariant", "NEW_SEQUENCE_DGR"
    )

    // Element ids treated as SysML (promoted out of expert).
    private val SYSML_ELEMENT_IDS = setOf(
        "NEW_Actor", "NEW_State", "NEW_FinalState", "NEW_Pseudostate", "NEW_Reception",
        "NEW_StateMachine", "NEW_StructuredActivityNode", "NEW_ElementValue",
        "NEW_InstanceValue", "NEW_Expression", "NEW_OpaqueExpression"
    )

    // UML diagram names as they appear in DIAGRAM_MODELING_TOOLBARS_GROUP_<name>.
    private val UML_DIAGRAMS = listOf(
        "Class Diagram", "Use Case Diagram", "Sequence Diagram", "Activity Diagram",
        "State Machine Diagram", "Component Diagram", "Object Diagram", "Package Diagram",
        "Deployment Diagram", "Communication Diagram", "Protocol State Machine Diagram",
        "Composite Structure Diagram", "Interaction Overview Diagram", "Profile Diagram",
        "Networking Diagram", "Content Diagram", "Free Form Diagram",
        "User Interface Modeling Diagram", "Robustness Diagram", "Relation Map Diagram",
        "Dependency Matrix", "UML Diagrams", "Analysis Diagrams"
    )

    /**
     * Because moved ids no longer sit in any expert set, a second call on the same mode does not
     * count them again.
     */
    fun apply(mode: UserMode): Result {
        var hidden = 0
        var promoted = 0
        for (group in allGroups(mode)) { // DFS: each node carries its own hidden/expert
            val expert = LinkedHashSet<String?>()
            group.getExpertIDS()?.let { expert.addAll(it) }
            // Groups whose expert list is null or empty are never written back.
            if (expert.isEmpty()) continue
            val toHide = LinkedHashSet<String>()
            val toPromote = LinkedHashSet<String>()
            for (id in expert) {
                // UML wins over SysML for any id matching both, since isSysml itself rejects
                // anything isUml accepts.
                if (isUml(group.getGroupName(), id!!)) toHide.add(id)
                else if (isSysml(group.getGroupName(), id)) toPromote.add(id)
            }
            if (toHide.isEmpty() && toPromote.isEmpty()) continue
            if (toHide.isNotEmpty()) {
                val h = LinkedHashSet<String>()
                // Existing hidden ids are kept ahead of the new ones, and the LinkedHashSet drops
                // duplicates while keeping order.
                group.getHiddenIDS()?.let { h.addAll(it) }
                h.addAll(toHide)
                group.setHiddenIDS(h)
            }
            // Promoted ids are not added anywhere else; leaving the expert set is what turns them
            // into common entries.
            expert.removeAll(toHide)
            expert.removeAll(toPromote)
            group.setExpertIDS(expert)
            hidden += toHide.size
            promoted += toPromote.size
        }
        return Result(hidden, promoted)
    }

    /**
     * For example, "DIAGRAM_MODELING_TOOLBARS_GROUP_Class Diagram" gives "Class Diagram", which is
     * listed, so true. A name without the prefix gives "" and false.
     */
    private fun isUmlGroup(groupName: String): Boolean {
        if (groupName.contains("SysML") || groupName.contains("Requirement")) return false
        val d = groupName.substringAfter("DIAGRAM_MODELING_TOOLBARS_GROUP_", "")
        if (d.isEmpty()) return false
        return d == "Static Diagram" || isUmlDiagramName(d)
    }

    /**
     * Inside a UML diagram group every id is hidden whatever its own name. Elsewhere, an id
     * containing "SysML" is never treated as UML.
     */
    private fun isUml(groupName: String, id: String): Boolean {
        if (isUmlGroup(groupName)) return true
        if (id.contains("SysML")) return false
        if (id in UML_ELEMENT_IDS ||
            id.contains("PackageMerge") || id.contains("ProfileApplication")
        ) return true
        if (id.startsWith("Static Diagram")) return true
        // Both a prefix match and an embedded "NEW_Diagram_<name>" count, so "Class Diagram 2" and
        // "NEW_Diagram_Class Diagram" are both hidden.
        return isUmlDiagramName(id) || UML_DIAGRAMS.any { id.startsWith(it) || id.contains("NEW_Diagram_$it") }
    }

    private fun isUmlDiagramName(s: String): Boolean = UML_DIAGRAMS.any { it == s }

    /**
     * Inside a group whose name mentions SysML, Requirement, Decomposition or Instance Map, every
     * id that is not UML is promoted.
     */
    private fun isSysml(groupName: String, id: String): Boolean {
        if (isUml(groupName, id)) return false
        if (groupName.contains("SysML") || groupName.contains("Requirement") ||
            groupName.contains("Decomposition") || groupName.contains("Instance Map")
        ) return true
        return id.contains("SysML") || id.contains("Requirement") || id.contains("ICD") ||
                id.contains("Instance Map") || id.contains("Hazards") ||
                id.contains("Operational Conditions") || id.contains("Decomposition") ||
                id.contains("Interface Block") ||
                id in SYSML_ELEMENT_IDS || id.contains("mdusecases.Include") ||
                id.contains("InformationFlow") || id.contains("InterfaceRealization") ||
                id.contains("PackageImport") || id.startsWith("NEW_Error") ||
                id.startsWith("NEW_Failure") || id.startsWith("NEW_Fault") ||
                id.startsWith("NEW_Literal")
    }

    /**
     * Collects groups in pre-order, so each parent comes before its children. A null child list
     * ends that branch.
     */
    private fun allGroups(mode: UserMode): List<UserModeActionGroup> {
        val out = mutableListOf<UserModeActionGroup>()
        fun walk(list: List<UserModeActionGroup>?) {
            if (list == null) return
            for (g in list) {
                out.add(g)
                walk(g.children)
            }
        }
        walk(mode.userModeActionGroups)
        return out
    }
}
