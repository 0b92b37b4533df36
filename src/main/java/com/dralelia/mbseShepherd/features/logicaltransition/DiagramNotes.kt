/*
 * Adds a text note to the model and draws it on chosen diagrams, driven by a loosely typed options
 * map. annotate first resolves every id through annotateElement, so an unknown id, a non-diagram
 * or a bad colour fails before the model is touched. It then removes old tagged notes, creates the
 * note and places its shapes inside one session. That session is closed on success and cancelled
 * on any throwable. The result holds the new comment id, the owner id and the names of the
 * diagrams that actually got a shape.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.ModelElementsManager
import com.nomagic.magicdraw.openapi.uml.PresentationElementsManager
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.magicdraw.properties.BooleanProperty
import com.nomagic.magicdraw.properties.ColorProperty
import com.nomagic.magicdraw.properties.PropertyManager
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Comment
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpListenerPause
import java.awt.Color
import java.awt.Rectangle

/**
 * Creates notes (Comments) and shows them on diagrams.
 * [annotate] creates a new [Comment] owned by `owner`, with `body` as its text,
 * annotating each of the `annotated` elements. On each of the `diagrams` one
 * shape of the note is placed, by default below that diagram's content, sized
 * `width` x `height`, optionally filled with the `fill` colour. When a `tag` is
 * given, the owner's existing notes whose body contains it are removed first.
 */
object DiagramNotes {

    fun annotate(options: Map<*, *>): Map<String, Any?> {
        val project = Application.getInstance().project ?: error("no project is open")
        fun el(v: Any?) = annotateElement(project, v)

        val owner = el(options["owner"] ?: throw IllegalArgumentException("annotate requires owner"))
        val body = options["body"]?.toString() ?: throw IllegalArgumentException("annotate requires body")
        @Suppress("UNCHECKED_CAST")
        val annotated = (options["annotated"] as? List<Any?> ?: emptyList()).map(::el)
        @Suppress("UNCHECKED_CAST")
        val diagrams = (options["diagrams"] as? List<Any?> ?: emptyList()).map { id ->
            el(id) as? Diagram ?: throw IllegalArgumentException("not a diagram: $id")
        }
        // Color.decode takes forms such as "#FFCC00" or "0xFFCC00"; an unparsable string throws
        // NumberFormatException before any session opens.
        val fill = options["fill"]?.toString()?.let { Color.decode(it) }
        val tag = options["tag"]?.toString()
        // Only real Number values count; a string such as "200" is ignored and the 330 by 150
        // default applies.
        val width = (options["width"] as? Number)?.toInt() ?: 330
        val height = (options["height"] as? Number)?.toInt() ?: 150

        val (ef, pem, sessions) = Triple(
            project.elementsFactory,
            PresentationElementsManager.getInstance(),
            SessionManager.getInstance()
        )
        val placed = mutableListOf<String>()
        lateinit var comment: Comment

        McpListenerPause.run {
            sessions.createSession(project, "MCP:logical:annotate")
            try {
                // Redraw: drop only the owner's notes carrying the tag, keep the rest.
                tag?.let { t ->
                    owner.ownedComment.filter { it.body?.contains(t) == true }.toList()
                        .forEach { ModelElementsManager.getInstance().removeElement(it) }
                }
                // Old tagged notes are removed before the new one exists, so a new body that
                // itself contains the tag is not deleted.
                comment = ef.createCommentInstance()
                comment.body = body
                owner.ownedComment.add(comment)
                annotated.forEach { comment.annotatedElement.add(it) }
                // A diagram with no presentation element is skipped and left out of the returned
                // names.
                diagrams.forEach { d ->
                    val pd: DiagramPresentationElement = project.getDiagram(d) ?: return@forEach
                    pd.ensureLoaded()
                    // All symbol bounds are merged into one box, with 400 by 300 at the origin for
                    // an empty diagram. For example, boxes (10,20,100,50) and (200,300,50,50)
                    // merge to (10,20,240,330), so the note defaults to x=50, y=390.
                    val content = pd.presentationElements.map { it.bounds }.reduceOrNull { a, b -> a.union(b) }
                        ?: Rectangle(0, 0, 400, 300)
                    // An explicit x or y is used unchanged on every diagram, not offset per
                    // diagram.
                    val x = (options["x"] as? Number)?.toInt() ?: (content.x + 40)
                    val y = (options["y"] as? Number)?.toInt() ?: (content.y + content.height + 40)
                    val shape = pem.createShapeElement(comment, pd)
                    pem.reshapeShapeElement(shape, Rectangle(x, y, width, height))
                    // Both properties go in one set call; without fill the shape keeps its default
                    // appearance.
                    fill?.let {
                        val props = PropertyManager()
                        props.addProperty(ColorProperty("FILL_COLOR", it))
                        props.addProperty(BooleanProperty("USE_FILL_COLOR", true))
                        pem.setPresentationElementProperties(shape, props)
                    }
                    // Falls back to the id when the diagram is unnamed.
                    placed += d.name ?: d.id
                }
                sessions.closeSession(project)
            } catch (t: Throwable) {
                // The cancel is guarded because createSession itself may have thrown; the original
                // throwable is rethrown either way.
                if (sessions.isSessionCreated(project)) sessions.cancelSession(project); throw t
            }
        }
        return linkedMapOf("comment" to comment.id, "owner" to owner.id, "diagrams" to placed)
    }

    /** Resolve an element from an element, a bare id or a map holding an "elementId"; error if missing. */
    private fun annotateElement(project: Project, id: Any?): Element {
        if (id is Element) return id
        // Accepts either a bare id or a map whose "elementId" entry holds it; anything else is
        // converted with toString.
        val key = (id as? Map<*, *>)?.get("elementId") ?: id
        return project.getElementByID(key.toString()) as? Element
            ?: throw IllegalArgumentException("element not found: $id")
    }
}
