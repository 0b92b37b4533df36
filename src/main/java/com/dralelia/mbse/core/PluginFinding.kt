package com.dralelia.mbse.core

/**
 * Constat produit par un contrôle de plugin.
 *
 * @property code      identifiant de la règle.
 * @property severity  gravité.
 * @property message   formulation du constat.
 * @property element   nœud visé.
 * @property elementId id SysML du nœud fautif ; null si inconnu.
 * @property layer     niveau concerné, "lg" par défaut.
 */
data class PluginFinding(
    val code: String,
    val severity: Severity,
    val message: String,
    val element: String = "",
    val elementId: String? = null,
    val layer: String = "lg",
)
