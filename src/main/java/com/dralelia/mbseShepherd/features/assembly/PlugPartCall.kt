/*
 * Creates a part property on the host block, typed by the given block, in one session named after
 * that type.
 */
package com.dralelia.mbseShepherd.features.assembly

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.openapi.uml.SessionManager
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.AggregationKindEnum
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.samares_engineering.omf.omf_core_framework.factory.SysMLFactory

/**
 * Plugs a part typed by [type] into the host block, in one session. Composite
 * aggregation marks it a structural part.
 */
internal class PlugPartCall(
    private val project: Project,
    private val type: Class,
    private val host: Class,
) : () -> Property {
    /**
     * The session title includes the type name, for example "Plug Motor".
     */
    override fun invoke(): Property = SessionManager.getInstance().callInsideSession(
        project, "Plug ${type.name}",
    ) {
        val f = SysMLFactory.getInstance()
        f.createPartProperty(host, type).apply {
            // Setting COMPOSITE means the host owns the part's lifecycle, which is what makes it a
            // structural part.
            setAggregation(AggregationKindEnum.COMPOSITE)
        }
    } as Property
}
