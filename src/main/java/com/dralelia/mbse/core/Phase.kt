/*
 * Defines the seven numbered lifecycle phases, builds each phase's numbered package label, and
 * maps a free-form activity package name back to a phase by matching keywords regardless of case.
 */
package com.dralelia.mbse.core

/**
 * Phase du cycle de vie, numérotée de 1 à 7.
 * Un package nommé commence par son NUMÉRO ("1. ...", "2. ...").
 */
enum class Phase(val number: Int, val label: String) {
    PLAN(1, "Plan"),
    PREPARE(2, "Prepare"),
    DEPLOY(3, "Deploy"),
    EXECUTE(4, "Execute"),
    UNDEPLOY(5, "Undeploy"),
    SUSTAIN(6, "Sustain"),
    ASSESS(7, "Assess"),
    ;

    /** Préfixe de nomenclature numérotée, p.ex. "4. Execute". */
    val packageName: String get() = "$number. $label"

    companion object {
        /**
         * Reconnaît la phase depuis le NOM d'un PACKAGE d'activités, par mots-clés.
         * Les mots-clés de retrait/retour sont testés AVANT "deploy", car "undeploy" et
         * "redeploy" contiennent "deploy". null = le package n'est pas une phase reconnue.
         */
        fun fromPackageName(name: String): Phase? {
            // Lowercasing makes every keyword test case-insensitive, e.g. "Mission Planning"
            // becomes "mission planning" and matches "plan".
            val s = name.lowercase()
            // The first matching branch wins, so branch order decides overlaps: "Plan Deployment"
            // yields PLAN before "deploy" is tested, and "Support Operations" yields EXECUTE
            // before "support" is tested.
            return when {
                "undeploy" in s || "redeploy" in s || "recovery" in s || "return" in s -> UNDEPLOY
                "plan" in s -> PLAN
                "prepar" in s -> PREPARE
                "deploy" in s -> DEPLOY
                "operation" in s || "execut" in s || "employ" in s -> EXECUTE
                "support" in s || "sustain" in s || "maintenance" in s -> SUSTAIN
                "assess" in s || "analysis" in s || "debrief" in s -> ASSESS
                else -> null
            }
        }
    }
}
