/*
 * Tests the Logical Organizer action, which moves elements of a package marked Logical Layer into
 * sub-packages by kind: components, their functions, interfaces and signals. layer() builds
 * component Radar, whose state Track calls function Follow through its do activity, so Follow is
 * tied to Radar only through behaviour. path() then reports where each element ended up, with the
 * stereotypes of each owner. The tests cover a whole layer, a repeated run, a plain UML interface,
 * a selection with an element outside the layer, and a function shared by two components.
 */
package com.dralelia.mbseShepherd.features.logicalorganizer

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LogicalOrganizerTest : HostSession() {

    private fun element(id: String) = Application.getInstance().project.getElementByID(id) as Element

    /** The owners of an element up to the layer, with their stereotypes: "Logical Components/Radar«logical component package»". */
    private fun path(id: String): String {
        // Walks up the owners and stops at the package named Logical, so the path is relative to
        // the layer and leaves the layer out.
        val owners = generateSequence(element(id).owner) { it.owner }.takeWhile { (it as NamedElement).name != "Logical" }
        // Owners are collected innermost first, so the list is reversed to read from the layer
        // down, e.g. Logical Components/Radar«logical component package».
        return owners.toList().reversed().joinToString("/") { owner ->
            (owner as NamedElement).name + owner.appliedStereotype.joinToString("") { "«${it.name}»" }
        }
    }

    /**
     * Layer "Logical" («Logical Layer») holds component Radar, whose state Track's do activity calls
     * the logical function Follow, the interface block IF_radar and the signal Ping.
     */
    private fun layer(): Map<String, String> {
        val layer = cmd("create Package Model Logical")
        cmd("apply $layer \"Logical Layer\"")
        val ids = mutableMapOf("layer" to layer)
        ids["Radar"] = cmd("create Class $layer Radar")
        cmd("apply ${ids["Radar"]} Block", "apply ${ids["Radar"]} \"Logical Component\"")
        val region = cmd("create Region ${cmd("create StateMachine ${ids["Radar"]} sm")}")
        val track = cmd("create State $region Track")
        val doActivity = cmd("create Activity $layer \"Track do\"")
        cmd("set $track doActivity $doActivity")
        ids["Follow"] = cmd("create Activity $layer Follow")
        cmd("apply ${ids["Follow"]} \"Logical Function\"")
        // The call action in Track's do activity is the model's only link between Radar and
        // Follow, and that link is what files Follow under Radar.
        cmd("set ${cmd("create CallBehaviorAction $doActivity call")} behavior ${ids["Follow"]}")
        ids["IF_radar"] = cmd("create Class $layer IF_radar")
        cmd("apply ${ids["IF_radar"]} InterfaceBlock")
        ids["Ping"] = cmd("create Signal $layer Ping")
        return ids
    }

    @Test
    fun `organizing a logical layer files components, their functions, interfaces and signals`() {
        val ids = layer()
        val out = console { assertEquals("done", cmd("action \"Logical Organizer\" ${ids["layer"]}")) }
        // Radar ends up in a package of its own name under Logical Components, and that package
        // carries «logical component package».
        assertEquals("Logical Components/Radar«logical component package»", path(ids["Radar"]!!), out)
        // Follow goes into a Logical Functions package inside Radar's package, not beside it.
        assertEquals("Logical Components/Radar«logical component package»/Logical Functions«logical function package»",
            path(ids["Follow"]!!))
        assertEquals("Logical Interfaces«logical interface package»", path(ids["IF_radar"]!!))
        // The Logical Signals package is expected with no stereotype.
        assertEquals("Logical Signals", path(ids["Ping"]!!))
        // The counts are one each: Radar, Follow, IF_radar and Ping.
        assertTrue("[Logical Organizer] Logical: moved 1 component(s), 1 function(s), 1 interface(s), 1 signal(s)." in out, out)
        val again = console { cmd("action \"Logical Organizer\" ${ids["layer"]}") }
        // The second run moves nothing and counts the same 4 elements as already in place.
        assertTrue("[Logical Organizer] Logical: already organized (4 element(s) in place)." in again, again)
    }

    @Test
    fun `organizing a logical layer files a plain UML interface too`() {
        val ids = layer()
        // IRadar is a plain UML Interface without InterfaceBlock, yet it is filed with the
        // interface blocks.
        val iface = cmd("create Interface ${ids["layer"]} IRadar")
        cmd("action \"Logical Organizer\" ${ids["layer"]}")
        assertEquals("Logical Interfaces«logical interface package»", path(iface))
    }

    @Test
    fun `a selection is filed element by element and what lies outside the layer is skipped`() {
        val ids = layer()
        val stray = cmd("create Signal Model Stray")
        // Three elements are selected: Ping and Follow from the layer, and Stray, which lies in
        // Model outside it.
        val out = console { cmd("action \"Logical Organizer\" ${ids["Ping"]} ${ids["Follow"]} $stray") }
        assertEquals("Logical Signals", path(ids["Ping"]!!), out)
        assertEquals("Logical Components/Radar«logical component package»/Logical Functions«logical function package»",
            path(ids["Follow"]!!))
        assertEquals("Model", (element(stray).owner as NamedElement).name)
        // Stray is the one skipped element. One component is counted although Radar was not
        // selected, matching Follow ending in Radar's package. The interface was not selected, so
        // its count is 0.
        assertTrue("Skipped 1 element(s)" in out && "moved 1 component(s), 1 function(s), 0 interface(s), 1 signal(s)" in out, out)
        // A selection that lies wholly outside any layer makes the action unavailable.
        assertEquals("not available", cmd("action \"Logical Organizer\" $stray"))
    }

    @Test
    fun `a function used by two components is filed under one of them with a warning`() {
        val ids = layer()
        val sonar = cmd("create Class ${ids["layer"]} Sonar")
        cmd("apply $sonar Block", "apply $sonar \"Logical Component\"")
        val state = cmd("create State ${cmd("create Region ${cmd("create StateMachine $sonar sm")}")} Scan")
        val doActivity = cmd("create Activity ${ids["layer"]} \"Scan do\"")
        cmd("set $state doActivity $doActivity")
        cmd("set ${cmd("create CallBehaviorAction $doActivity call")} behavior ${ids["Follow"]}")
        val out = console { cmd("action \"Logical Organizer\" ${ids["layer"]}") }
        // The message lists the users Sonar first and Radar second, and Follow is filed under the
        // first one named.
        assertTrue("'Follow' is used by 'Sonar', 'Radar'; filed under 'Sonar'." in out, out)
        assertTrue(path(ids["Follow"]!!).startsWith("Logical Components/Sonar"))
    }
}
