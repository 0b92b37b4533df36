/*
 * Tests the Apply Layer Stereotypes action, which finds a package's layer and sets the stereotypes
 * that layer's rules give to the elements below it. layer() builds one element of each kind the
 * rules look at and returns their ids by short key. Each test marks a layer by stereotype or by
 * package name, runs the action through cmd, and then checks the applied stereotype names and the
 * printed report. The report counts applied, conflicting removed and already OK stereotypes, so a
 * second run shows whether the action is repeatable.
 */
package com.dralelia.mbseShepherd.features.layerstereotypes

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LayerStereotypesTest : HostSession() {

    /**
     * Reads the stereotypes directly from the project as a set of names, so their order does not
     * matter in comparisons.
     */
    private fun stereotypes(id: String) =
        (Application.getInstance().project.getElementByID(id) as Element).appliedStereotype.map { it.name }.toSet()

    /** A package [layer] holding function F (with an action), block C with part p and a state machine state S. */
    private fun layer(name: String): Map<String, String> {
        val pkg = cmd("create Package Model \"$name\"")
        val ids = mutableMapOf("pkg" to pkg)
        ids["F"] = cmd("create Activity $pkg F")
        ids["act"] = cmd("create OpaqueAction ${ids["F"]} act")
        // The send signal action is the case expected to get no stereotype, unlike the opaque
        // action beside it.
        ids["send"] = cmd("create SendSignalAction ${ids["F"]} send")
        // also applies Block to C but keeps C's id as the map value.
        ids["C"] = cmd("create Class $pkg C").also { cmd("apply $it Block") }
        ids["D"] = cmd("create Class $pkg D")
        ids["p"] = cmd("create Property ${ids["C"]} p")
        cmd("set ${ids["p"]} type ${ids["D"]}")
        // Nested calls create state machine sm in C, a region in it and state S in the region;
        // only S's id is kept.
        ids["S"] = cmd("create State ${cmd("create Region ${cmd("create StateMachine ${ids["C"]} sm")}")} S")
        return ids
    }

    @Test
    fun `apply layer stereotypes sets the logical ones and removes the functional ones`() {
        val ids = layer("System")
        cmd("apply ${ids["pkg"]} \"Logical Layer\"", "apply ${ids["F"]} \"Functional Function\"")
        // console captures the printed report, while the inner assertion checks the action's own
        // answer.
        val out = console { assertEquals("done", cmd("action \"Apply Layer Stereotypes\" ${ids["pkg"]}")) }
        assertEquals(setOf("Logical Function"), stereotypes(ids["F"]!!), out)
        assertEquals(setOf("Logical Function Usage"), stereotypes(ids["act"]!!))
        assertEquals(emptySet<String>(), stereotypes(ids["send"]!!))
        assertEquals(setOf("Block", "Logical Component"), stereotypes(ids["C"]!!))
        assertEquals(setOf("Logical Component Usage"), stereotypes(ids["p"]!!))
        assertEquals(setOf("Logical Mode"), stereotypes(ids["S"]!!))
        // Five are applied: F, act, C, p and S. The one conflicting stereotype removed is
        // Functional Function on F.
        assertTrue("'System' (Logical Layer): 5 stereotype(s) applied" in out && "1 conflicting removed, 0 already OK" in out, out)
        val again = console { cmd("action \"Apply Layer Stereotypes\" ${ids["pkg"]}") }
        // On the second run the same five are counted as already OK, and nothing is added or
        // removed.
        assertTrue("0 stereotype(s) applied, 0 conflicting removed, 5 already OK" in again, again)
    }

    @Test
    fun `a nested package of another layer keeps its own stereotypes`() {
        val ids = layer("System")
        val nested = cmd("create Package ${ids["pkg"]} Inner")
        val f = cmd("create Activity $nested G")
        cmd("apply ${ids["pkg"]} \"Logical Layer\"", "apply $nested \"Functional Layer\"", "apply $f \"Functional Function\"")
        cmd("action \"Apply Layer Stereotypes\" ${ids["pkg"]}")
        // Inner carries Functional Layer, so G keeps Functional Function even though the outer
        // package is logical.
        assertEquals(setOf("Functional Function"), stereotypes(f))
    }

    @Test
    fun `a functional layer found by name gets the functional stereotypes`() {
        // No layer stereotype is applied here; the package name alone has to select the functional
        // rules.
        val ids = layer("Functional Analysis")
        cmd("action \"Apply Layer Stereotypes\" ${ids["pkg"]}")
        assertEquals(setOf("Functional Function"), stereotypes(ids["F"]!!))
        assertEquals(setOf("Functional State-Mode"), stereotypes(ids["S"]!!))
        // C keeps only Block, so the functional rules give blocks nothing.
        assertEquals(setOf("Block"), stereotypes(ids["C"]!!))
    }

    @Test
    fun `layers without rules, packages outside layers and projects without the profile change nothing`() {
        val operational = layer("Operational")
        val out = console { cmd("action \"Apply Layer Stereotypes\" ${operational["pkg"]}") }
        assertTrue("No stereotype rule configured yet for the Operational Layer" in out, out)
        // A package with no layer stereotype and no layer name is not offered the action.
        assertEquals("not available", cmd("action \"Apply Layer Stereotypes\" ${cmd("create Package Model Misc")}"))
        val ids = layer("Logical")
        // Taking the profile out of the project roots means the rules' stereotypes can no longer
        // be found.
        Application.getInstance().project.roots.removeIf { it.name == "MBSE-Shepherd-Profile" }
        val missing = console { cmd("action \"Apply Layer Stereotypes\" ${ids["pkg"]}") }
        // Every missing stereotype is listed and nothing is applied, which the bare F confirms.
        assertTrue("Stereotype(s) not found: Logical Function, Logical Function Usage, Logical Mode, Logical Component, " +
            "Logical Component Usage (is profile 'MBSE-Shepherd-Profile' applied to the project?). Nothing applied." in missing, missing)
        assertEquals(emptySet<String>(), stereotypes(ids["F"]!!))
    }
}
