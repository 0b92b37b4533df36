/*
 * Tests the actions that put a scaled overview of a part's state machine diagram inside that
 * part's symbol on an IBD, and take it out again. model() gives Ctx an open IBD showing part a: A,
 * which has no state machine, and b: B, which has diagram smd. partView finds a part's symbol and
 * overviews lists the diagram shapes nested in it. The actions take symbol ids, and they need the
 * IBD open.
 */
package com.dralelia.mbseShepherd.features.stmoverview

import com.dralelia.mbseShepherd.HostSession
import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.uml.symbols.shapes.DiagramShape
import com.nomagic.magicdraw.uml.symbols.shapes.PartView
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StmOverviewTest : HostSession() {

    /** Ctx's IBD shows parts a: A (no state machine) and b: B, whose state machine has diagram "smd". */
    private fun model(): Map<String, String> {
        val pkg = cmd("create Package Model P")
        // Blocks are keyed by name. Part ids use lowercase keys, so part.uppercase() finds each
        // part's type.
        val ids = listOf("A", "B", "Ctx").associateWith { cmd("create Class $pkg $it").also { id -> cmd("apply $id Block") } }
            .toMutableMap()
        val machine = cmd("create StateMachine ${ids["B"]} BehaviourB")
        cmd("create State ${cmd("create Region $machine")} Idle")
        // Only B's state machine gets a diagram, so part a has nothing to show.
        ids["smd"] = cmd("diagram $machine \"SysML State Machine Diagram\" smd")
        ids["ibd"] = cmd("diagram ${ids["Ctx"]} \"SysML Internal Block Diagram\" ibd")
        for (part in listOf("a", "b")) {
            ids[part] = cmd("create Property ${ids["Ctx"]} $part")
            cmd("set ${ids[part]} type ${ids[part.uppercase()]}", "set ${ids[part]} aggregation composite")
            // aView and bView are the symbol ids the actions are run on.
            ids["${part}View"] = cmd("show ${ids[part]} ${ids["ibd"]}")
        }
        cmd("open ${ids["ibd"]}")
        return ids
    }

    private fun element(id: String) = Application.getInstance().project.getElementByID(id) as Element

    /**
     * project.getDiagram turns the Diagram element into its presentation, where the PartView of
     * the part is looked up.
     */
    private fun partView(ids: Map<String, String>, part: String) = Application.getInstance().project
        .getDiagram(element(ids["ibd"]!!) as Diagram).findPresentationElement(element(ids[part]!!), PartView::class.java)

    /**
     * The embedded overviews are the DiagramShape children of the part symbol.
     */
    private fun overviews(ids: Map<String, String>, part: String) =
        partView(ids, part).presentationElements.filterIsInstance<DiagramShape>()

    @Test
    fun `show embeds one scaled overview per state machine diagram and grows the part, hide removes it`() {
        val ids = model()
        // Both symbols are passed. b gets an overview, and a is skipped and named in the summary.
        val shown = console { assertEquals("done", cmd("action \"Show STM Overview in Parts\" ${ids["aView"]} ${ids["bView"]}")) }
        assertTrue("[STM Overview] 1 STM overview(s) embedded, 0 already shown, 0 removed, no STM diagram for: a (A)." in shown, shown)
        assertTrue("No STM diagram found for part 'a (A)': skipped." in shown, shown)
        val overview = overviews(ids, "b").single()
        // The shape shows smd's content, auto-scaled, and the part symbol has grown to hold the
        // shape within its bounds.
        assertEquals(element(ids["smd"]!!), overview.element)
        assertTrue(overview.isShowDiagramOverviewContent && overview.isAutoScaleDiagramOverviewContent)
        assertTrue(partView(ids, "b").bounds.contains(overview.bounds), "${partView(ids, "b").bounds} ${overview.bounds}")
        assertTrue(overviews(ids, "a").isEmpty())

        // A second show counts b as already shown and adds no second shape.
        val again = console { cmd("action \"Show STM Overview in Parts\" ${ids["bView"]}") }
        assertTrue("0 STM overview(s) embedded, 1 already shown" in again, again)
        assertEquals(1, overviews(ids, "b").size)

        val hidden = console { cmd("action \"Hide STM Overview in Parts\" ${ids["bView"]}") }
        assertTrue("0 STM overview(s) embedded, 0 already shown, 1 removed." in hidden, hidden)
        assertTrue(overviews(ids, "b").isEmpty())
    }

    @Test
    fun `parts need their internal block diagram open`() {
        val ids = model()
        cmd("open ${ids["smd"]}")
        // With the state machine diagram open instead of the IBD, the action only prints a hint
        // and embeds nothing.
        val out = console { cmd("action \"Show STM Overview in Parts\" ${ids["b"]}") }
        assertTrue("Open the Logical IBD displaying the selected part(s) first." in out, out)
        assertTrue(overviews(ids, "b").isEmpty())
    }
}
