/*
 * Bundles the optional inputs of one model analysis, reports which of them are present, combines
 * two sets, and collects every element name they define. has() maps each Input to a presence test.
 * merge() joins the list inputs and lets the other set's single models win. names() walks every
 * model into one flat set of strings.
 */
package com.dralelia.mbse.core

data class ModelSet(
    val requirements: List<Requirement>? = null,
    val lifecycle: LifecycleModel? = null,
    val functional: FunctionalModel? = null,
    val logical: LogicalModel? = null,
    val runs: List<ScenarioRun>? = null,
    val pluginFindings: List<PluginFinding>? = null,
    val waivers: List<Waiver> = emptyList(),   // additive
) {
    /**
     * Inputs differ in how they count as present: for REQ and PLUGIN an empty list still counts,
     * RUNS needs at least one run, and COVERAGE needs a run with coverage entries.
     */
    fun has(input: Input): Boolean = when (input) {
        Input.REQ -> requirements != null
        Input.LC -> lifecycle != null
        Input.FN -> functional != null
        Input.LG -> logical != null
        Input.RUNS -> !runs.isNullOrEmpty()
        Input.PLUGIN -> pluginFindings != null
        Input.COVERAGE -> runs.orEmpty().any { it.coverage.isNotEmpty() }
    }

    /**
     * Lists are concatenated without removing duplicates and stay null only when both sides are
     * null. For the single models, the other set's value wins when it is non-null, so the order of
     * merging decides which lifecycle survives.
     */
    fun merge(other: ModelSet): ModelSet = ModelSet(
        requirements = mergeLists(requirements, other.requirements),
        lifecycle = other.lifecycle ?: lifecycle,
        functional = other.functional ?: functional,
        logical = other.logical ?: logical,
        runs = mergeLists(runs, other.runs),
        pluginFindings = mergeLists(pluginFindings, other.pluginFindings),
        waivers = waivers + other.waivers,
    )

    /** All model element names. */
    fun names(): Set<String> {
        val names = mutableSetOf<String>()
        requirements?.forEach { names.add(it.id) }
        lifecycle?.let { lc ->
            names.add(lc.soi)
            lc.participants.forEach { names.add(it.name) }
            lc.signals.forEach { names.add(it.name) }
            lc.mission?.let { m ->
                m.moes.forEach { names.add(it.id) }
                m.mops.forEach { names.add(it.id) }
                m.objectives.forEach { names.add(it.id) }
            }
            lc.useCases.forEach { uc ->
                names.add(uc.name)
                uc.scenarios.forEach { sc ->
                    names.add(sc.title)
                    // A scenario is stored both by its bare title and qualified by its use case,
                    // for example "Dock::Approach" for use case Dock.
                    names.add("${uc.name}::${sc.title}")
                    sc.steps.filterIsInstance<SelfAction>().forEach { names.add(it.function) }
                }
            }
            lc.exchanges.forEach { ex ->
                names.add("${ex.from} -> ${ex.to}: ${ex.signal}")
                names.add(ex.signal)
            }
        }
        functional?.let { fn ->
            fn.mission.allStates().forEach { names.add(it.name) }
            fn.functions.forEach { names.add(it.name) }
        }
        logical?.let { lg ->
            lg.components.forEach { c ->
                names.add(c.name)
                // Component states are stored only with the component name in front, so the same
                // state name in two components yields two entries.
                c.stm.allStates().forEach { st -> names.add("${c.name}::${st.name}") }
            }
        }
        runs?.forEach { sr ->
            sr.coverage.forEach { c -> c.missing.forEach { names.add(it) } }
        }
        return names
    }
}
