/*
 * Reports each signal name that appears more than once among the lifecycle's signals.
 */
package com.dralelia.mbse.core

/** A signal is declared once: a name shared by several signals is reported. */
internal object LifecycleSignalNames : (LifecycleModel, ModelSet, RuleScope) -> Unit {
    override fun invoke(lc: LifecycleModel, models: ModelSet, r: RuleScope) {
        lc.signals.groupBy { it.name }.filter { it.value.size > 1 }.keys.forEach { name ->
            val n = lc.signals.count { it.name == name }
            r.report("signals::$name", "signal '$name' declared $n times")
        }
    }
}
