/*
 * Gathers sibling regions in declaration order, building each from its own RegionBuilder.
 */
package com.dralelia.mbse.core

class RegionsBuilder {
    internal val regions = ArrayList<RegionSpec>()
    fun region(name: String? = null, body: RegionBuilder.() -> Unit) {
        val rb = RegionBuilder(name)
        rb.body()
        regions += rb.build()
    }
}
