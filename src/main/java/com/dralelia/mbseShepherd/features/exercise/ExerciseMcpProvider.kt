/*
 * Exposes the seminar exercises as an MCP category. call takes the open Cameo project, picks the
 * exercise by its first argument, and hands the operation to PredatorExchanges, returning its
 * result. An unknown id or operation name throws IllegalArgumentException.
 */
package com.dralelia.mbseShepherd.features.exercise

import com.nomagic.magicdraw.core.Project
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

object ExerciseMcpProvider : McpCategoryProvider {
    override val category: String = "exercise"
    override val description: String =
        "Modelling chores of a seminar, done for the students. " +
            "apply(id) builds them in the open project and returns " +
            "{created, kept, replaced, removed, warnings, exchanges}; " +
            "check(id) says what is there (read only); " +
            "setup(id) prepares the starting model (teacher only). " +
            "Ids: part2-predator (Part 2: ports, interface blocks, flow " +
            "properties and connectors between the drone, the bear and the " +
            "shepherd on the Operational Context)."

    /**
     * These names must match the operation branches in call.
     */
    override fun list(): List<String> = listOf("apply", "check", "setup")

    override fun call(name: String, args: Array<Any>): Any? {
        // Runs before the arguments are read, so with no project open even an unknown id reports
        // the missing project.
        val project: Project = OMFUtils.getProject()
            ?: throw IllegalStateException("No project is open in Cameo")
        // A missing or null first argument falls through to the unknown-exercise error, and
        // whitespace around the id is trimmed.
        val id = args.getOrNull(0)?.toString()?.trim().orEmpty()
        when (id) {
            "part2-predator" -> {
                // Operations match case-insensitively after trimming, so "Check " runs check,
                // while the id is compared case-sensitively.
                val op = name.trim().lowercase()
                return when (op) {
                    "apply" -> PredatorExchanges.apply(project)
                    "check" -> PredatorExchanges.check(project)
                    "setup" -> PredatorExchanges.setup(project)
                    else -> throw IllegalArgumentException(
                        "Unknown exercise operation: $name"
                    )
                }
            }
            else -> throw IllegalArgumentException(
                "Unknown exercise '$id' (known: part2-predator)"
            )
        }
    }
}
