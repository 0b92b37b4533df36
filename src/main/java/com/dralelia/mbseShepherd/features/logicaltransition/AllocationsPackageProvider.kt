/*
 * Usable as a plain () -> Package function; each call asks the context factory for a package named
 * Allocations owned by the context root.
 */
package com.dralelia.mbseShepherd.features.logicaltransition

import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package

/**
 * Provider that creates the "Allocations" package under the context's root.
 */
internal class AllocationsPackageProvider(
    private val ctx: LogicalArchitectureBuilder.Ctx
) : () -> Package {
    override fun invoke(): Package = ctx.factory.createPackage(
        "Allocations", ctx.root
    )
}
