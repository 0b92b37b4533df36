package com.dralelia.mbseShepherd.features.signalflow.scenario

/**
 * Une phase du scénario : une étape composée de taches (steps). [reached] associe à des éléments du modèle
 * les états qu'ils doivent atteindre ; peut être vide.
 * [setup] = true pour une phase de préparation : elle est regroupée dans le chip « Préalables » du bandeau.
 */
class PhaseDefinition(
    val name: String, val goal: String, val steps: List<StepDefinition>,
    val reached: Map<String, List<String>>, val setup: Boolean = false,
)
