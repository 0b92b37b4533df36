/*
 * Connects model elements with stereotyped abstractions and stores per-element key/value marks in
 * the documentation comment. `requirement` scans every element from Reader for a stereotyped class
 * by name. `link` adds an Abstraction from client to supplier unless one with that stereotype
 * already exists. `suppliers` reads those links back as names. `mark` and `marked` share the
 * comment text, one line per key.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbseShepherd.features.logicaltransition.LogicalTransitionService
import com.nomagic.magicdraw.core.Project
import com.nomagic.uml2.ext.jmi.helpers.ModelHelper
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Abstraction
import com.nomagic.uml2.ext.magicdraw.classes.mddependencies.Dependency
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

/**
 * Lookups and link creation plus the `mark`/`marked` primitive. Marks are recorded as `key=value`
 * lines in the element documentation.
 */
internal object Links {

    /** The class named [id] that carries the `Requirement` stereotype, if any. */
    fun requirement(project: Project, id: String): Class? = Reader.all(project).filterIsInstance<Class>()
        .firstOrNull { it.name == id && StereotypesHelper.getStereotypes(it).any { s -> s.name == "Requirement" } }

    fun link(
        project: Project, stereotypeName: String, client: NamedElement,
        supplier: NamedElement, owner: Package, warnings: MutableList<String>
    ) {
        // A link counts as existing only when the same supplier is joined by a dependency carrying
        // the same stereotype name, which makes repeated calls add nothing.
        val exists = client.clientDependency.any {
            (it.supplier.contains(supplier)) && StereotypesHelper.getStereotypes(it).any { s -> s.name == stereotypeName }
        }
        if (exists) return
        val d: Abstraction = project.elementsFactory.createAbstractionInstance()
        d.owner = owner
        d.getClient().add(client)
        d.getSupplier().add(supplier)
        // When the stereotype cannot be found, the abstraction stays in the model without a
        // stereotype and the caller learns of it only through `warnings`.
        val stereotype = LogicalTransitionService.findStereotypeByName(stereotypeName)
        if (stereotype != null) StereotypesHelper.addStereotype(d, stereotype)
        else warnings.add("stereotype '$stereotypeName' not found")
    }

    /** Names of the suppliers of [client]'s dependencies that carry the given stereotype. */
    fun suppliers(client: NamedElement, stereotypeName: String): List<String> =
        client.clientDependency
            .filter { d -> StereotypesHelper.getStereotypes(d).any { it.name == stereotypeName } }
            .flatMap { it.supplier }.filterIsInstance<NamedElement>().mapNotNull { it.name }

    /** Stores `key=value` in the element documentation, replacing an earlier value for [key]. */
    fun mark(e: Element, key: String, value: String) {
        // With comment "a=1\n\nb=2", calling mark(e, "a", "3") drops "a=1", appends "a=3" and
        // removes the blank line, giving "b=2\na=3".
        val doc = (ModelHelper.getComment(e) ?: "").lines().filterNot { it.startsWith("$key=") }
        ModelHelper.setComment(e, (doc + "$key=$value").filter { it.isNotBlank() }.joinToString("\n"))
    }

    /**
     * The value is everything after the first "=", so "k=x=y" yields "x=y". The result is null
     * when no line starts with the key.
     */
    fun marked(e: Element, key: String): String? =
        (ModelHelper.getComment(e) ?: "").lines().firstOrNull { it.startsWith("$key=") }?.substringAfter("=")
}
