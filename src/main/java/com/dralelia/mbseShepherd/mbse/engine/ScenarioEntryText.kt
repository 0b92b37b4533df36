/*
 * Renders a scenario map entry as the key's string form, a colon, then its value.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.ScenarioKind

private object ScenarioEntryText : (Map.Entry<ScenarioKind, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<ScenarioKind, String>): CharSequence = "${entry.key}: ${entry.value}"
}
