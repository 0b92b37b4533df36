/*
 * Exposes the assembly operations to MCP clients through a single dispatcher. call matches the
 * operation name, turns each positional argument into a model element, block, signal list or
 * coordinate map, and hands it to AssemblyService. Argument positions follow the signatures given
 * in description, and an open project is needed first. Operations that only change a diagram
 * answer null, while addPort and connect answer the new element's id and type.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.magicdraw.activities.mdfundamentalactivities.Activity
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Diagram
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdinternalstructures.Connector
import com.nomagic.uml2.ext.magicdraw.compositestructures.mdports.Port
import com.nomagic.uml2.ext.magicdraw.statemachines.mdbehaviorstatemachines.Vertex
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * Catégorie MCP `assembly` : assembler des blocs comme du Lego (autoConnect, connect, showOnStm…).
 */
object AssemblyMcpProvider : McpCategoryProvider {

    /**
     * AssemblyFeature also uses this key when it unregisters the provider.
     */
    override val category = "assembly"

    /**
     * The argument orders written here must match the indexes read in call. For example, connect
     * reads the context at 0, partA and portA at 1 and 2, and partB and portB at 3 and 4.
     */
    override val description =
        "Assemble blocks like Lego. autoConnect({elementId} of an IBD, block or part | block name) draws " +
            "every connector the ports call for, across the whole tree of blocks, and removes those that " +
            "lead nowhere; returns {added, removed}. read({elementId} | block name) = what the parts of " +
            "that block contain and which connectors are missing or extra (read only). plug(host, type) / " +
            "unplug(host, type): drop a block in another as a part, or take it out ({elementId} or name). " +
            "For model generators: showOnStm(diagram, [states and transitions]), place(diagram, element, " +
            "{x,y,w,h}), route(diagram, element, {from:[x,y], to:[x,y], via?:[[x,y]]}), shapes(diagram), " +
            "transitions(state), showActivity(activity), unshow(diagram, element), addPort(block, name, " +
            "package of its interface, [in signals], [out signals]), connect(context, partA, portA, partB, " +
            "portB), showPart(ibd, part, {x,y,w,h}?), showConnector(ibd, connector): add to an existing " +
            "state machine diagram without a layout of the whole."

    /**
     * call trims and lowercases the name before matching, so "autoConnect" arrives as
     * "autoconnect". A name listed here without a branch in call ends in the unknown-operation
     * exception.
     */
    override fun list(): List<String> = listOf(
        "autoConnect", "read", "plug", "unplug",
        "showOnStm", "place", "route", "shapes", "transitions", "showActivity", "unshow",
        "addPort", "connect", "showPart", "showConnector"
    )

    /**
     * The unchecked cast covers the Map<String, Any?> reads for place, route and showPart, whose
     * key and value types cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override fun call(name: String, args: Array<Any>): Any? {
        // error throws IllegalStateException, so no operation runs without an open project, even
        // when every argument is already an element.
        val project = OMFUtils.getProject() ?: error("No project is open")
        // Each argument position goes through callElement: an Element passes through as is, a
        // String is resolved with AssemblyService.findBlock, and anything else, such as a number
        // or a missing position, throws IllegalArgumentException naming the operation and the
        // 1-based position.
        return when (name.trim().lowercase()) {
            "autoconnect" -> AssemblyService.autoConnect(project, callElement(args, project, name, 0))
            "plug" -> AssemblyService.plug(project, callBlock(args, project, name, 0),
                                           callBlock(args, project, name, 1))
            "unplug" -> AssemblyService.unplug(project, callBlock(args, project, name, 0),
                                               callBlock(args, project, name, 1))
            "read" -> AssemblyService.read(callBlock(args, project, name, 0))

            "showonstm" -> {
                // A missing second argument, or any list entry that is not an Element, is dropped
                // silently, which can leave an empty list.
                val elements = (args.getOrNull(1) as? List<*>)?.filterIsInstance<Element>() ?: emptyList()
                // The cast throws before showOnStm runs if the resolved element is not a Diagram.
                AssemblyService.showOnStm(project, callElement(args, project, name, 0) as Diagram, elements)
                null
            }
            "place" -> AssemblyService.place(project, callElement(args, project, name, 0) as Diagram,
                                             callElement(args, project, name, 1),
                                             args.getOrNull(2) as? Map<String, Any?>
                                                 ?: throw IllegalArgumentException("place requires {x,y,w,h}"))
            "route" -> {
                // Unlike place, whose result is returned, route's result is dropped and the call
                // answers null. The map must hold from and to, and via is optional.
                AssemblyService.route(project, callElement(args, project, name, 0) as Diagram,
                                      callElement(args, project, name, 1),
                                      args.getOrNull(2) as? Map<String, Any?>
                                          ?: throw IllegalArgumentException("route requires {from, to, via?}"))
                null
            }
            "shapes" -> AssemblyService.shapes(project, callElement(args, project, name, 0) as Diagram)
            "transitions" -> AssemblyService.transitionsOf(callElement(args, project, name, 0) as Vertex)
            "showactivity" -> AssemblyService.showActivity(project, callElement(args, project, name, 0) as Activity)
            "unshow" -> {
                // The diagram comes at position 0 and the element to take off it at 1. A name at 1
                // is resolved as a block.
                AssemblyService.unshow(project, callElement(args, project, name, 0) as Diagram,
                                       callElement(args, project, name, 1))
                null
            }
            "addport" -> callInfo(
                AssemblyService.addPort(
                    project, callBlock(args, project, name, 0), args[1].toString(),
                    callElement(args, project, name, 2) as Package,
                    callSignals(args, 3), callSignals(args, 4)
                )
            )
            "connect" -> callInfo(
                AssemblyService.connect(
                    project, callBlock(args, project, name, 0),
                    callElement(args, project, name, 1) as Property, callElement(args, project, name, 2) as Port,
                    callElement(args, project, name, 3) as Property, callElement(args, project, name, 4) as Port
                )
            )
            "showpart" -> {
                // The bounds map at position 2 is optional here. A missing or non-map value passes
                // null instead of throwing, unlike place and route.
                AssemblyService.showPart(project, callElement(args, project, name, 0) as Diagram,
                                         callElement(args, project, name, 1) as Property,
                                         args.getOrNull(2) as? Map<String, Any?>)
                null
            }
            "showconnector" -> {
                // Both arguments are cast, so the first must be a Diagram and the second a
                // Connector, and the call answers null.
                AssemblyService.showConnector(project, callElement(args, project, name, 0) as Diagram,
                                              callElement(args, project, name, 1) as Connector)
                null
            }
            else -> throw IllegalArgumentException("Unknown assembly operation: $name")
        }
    }

    /** Un paramètre typé Element, reçu comme {elementId} ou comme un nom de bloc. */
    private fun callElement(args: Array<Any>, project: Project, name: String, i: Int): Element =
        when (val v = args.getOrNull(i)) {
            is Element -> v
            is String -> AssemblyService.findBlock(project, v)
            else -> throw IllegalArgumentException("$name: argument ${i + 1} must be {elementId} or a block name")
        }

    /** Un bloc en paramètre, résolu à partir de l'élément reçu. */
    private fun callBlock(args: Array<Any>, project: Project, name: String, i: Int): Class =
        AssemblyService.blockOf(callElement(args, project, name, i))

    /** Une liste de signaux (in/out) ; absente, elle est vide. */
    private fun callSignals(args: Array<Any>, i: Int): List<Signal> =
        (args.getOrNull(i) as? List<*>)?.filterIsInstance<Signal>() ?: emptyList()

    /**
     * Reduces a created element to an ordered map of its id and humanType. addPort and connect
     * return this map to the client instead of the element itself.
     */
    private fun callInfo(created: Element) =
        linkedMapOf("id" to created.id, "type" to created.humanType)
}
