package com.dralelia.mbse.core

/**
 * Un composant individualisé par son contexte : un contrat (ports)
 * plus un état interne (STM) et/ou des tasks de traitement, ou un
 * leaf niveau fonctions.
 */
data class Component(
    val name: String,
    val ports: List<PortSpec> = emptyList(),
    val stm: StateMachineSpec = StateMachineSpec(emptyList()),
    val functions: List<FunctionSpec> = emptyList(),
    val ownLogic: Boolean = false,
    val satisfies: List<String> = emptyList()
)
