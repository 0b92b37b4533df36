package com.dralelia.mbse.core

/**
 * La décomposition de la solution : éléments, répartition, signaux, contextes, trade-offs.
 *
 * @param signalTable les décisions explicites autour des signaux
 * @param contexts les contextes de la décomposition
 */
data class LogicalModel(
    val soi: String,
    val components: List<Component> = emptyList(),
    val allocations: List<Allocation> = emptyList(),
    val signalTable: List<SignalDecision> = emptyList(),
    val contexts: List<ContextSpec> = emptyList(),
    val tradeOffs: List<TradeOff> = emptyList(),
)
