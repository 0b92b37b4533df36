/*
 * Registers a perspective cloned from a base one, hides configured commands in it, and turns off
 * the project filter while it is active. At application start, install runs on the Swing event
 * thread. A same-named perspective that still carries the current base marker only gets its
 * missing hidden ids, and is saved and reapplied if anything changed. Otherwise create clones the
 * base from the default perspectives, restricts it through ShepherdSysmlOnly, hides the configured
 * ids, replaces any same-named entry, then saves and applies it. On each project open,
 * disableApplyFilter acts only when this perspective is the active one.
 */
package com.dralelia.mbseShepherd.features.perspective

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.usermodes.UserMode
import com.nomagic.magicdraw.usermodes.UserModeActionGroup
import com.nomagic.magicdraw.usermodes.UserModeManager
import com.nomagic.magicdraw.usermodes.UserModesPersistenceHelper
import com.samares_engineering.omf.omf_core_framework.errormanagement2.logging.OMFLogger
import com.samares_engineering.omf.omf_core_framework.feature.SimpleFeature
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.base.Hook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.magicdraw.AOnMagicDrawStartHook
import com.samares_engineering.omf.omf_core_framework.feature.registrables.hooks.project.AOnProjectOpenedHook
import java.util.LinkedHashSet
import javax.swing.SwingUtilities

/**
 * Enregistre la perspective « Shepherd SysML » (clonée de System Engineer, durcie
 * SysML) et l'active.
 *
 * Principe : cloner la perspective de base, puis masquer le bruit résiduel commande
 * par commande via [ShepherdPerspectiveConfig] (`UserModeActionGroup.getHiddenIDS()`).
 */
class ShepherdPerspectiveFeature : SimpleFeature("Shepherd SysML perspective") {

    override fun initLifeCycleHooks(): List<Hook> {
        return listOf(
            object : AOnMagicDrawStartHook() {
                override fun onMagicDrawStart() {
                    onEdt { install() }
                }
            },
            // À chaque ouverture de projet, on coupe « Apply Filter » tant que la
            // perspective « Shepherd SysML » est active (idempotent).
            object : AOnProjectOpenedHook() {
                override fun onProjectOpened(project: Project) {
                    onEdt { disableApplyFilter(project) }
                }
            },
        )
    }

    private fun install() {
        try {
            val manager = UserModeManager.getInstance()
            // UserModeManager Kotlin mappe getUserModes() en propriété `userModes`.
            val current = manager.userModes?.toList() ?: emptyList<UserMode>()
            // Perspectives pas encore chargées : on n'enregistre rien.
            if (current.isEmpty()) {
                OMFLogger.warnToSystemConsole("[Shepherd SysML] Perspectives pas encore chargées, rien enregistré.")
                return
            }
            // Matches by name only; a same-named perspective lacking the base marker falls through
            // to create, which replaces it.
            val existing = current.firstOrNull { it.name == ShepherdPerspectiveConfig.NAME }
            if (existing != null && existing.usesCurrentBase()) {
                // La base ne change pas : on re-clone pas, on complète le masquage des
                // entrées config seulement. Idempotent, et capture toute entrée ajoutée
                // plus tard à hiddenByGroup sans forcer la re-création.
                val added = hideConfigured(existing)
                // Zero means every configured id was already hidden in bare form with no malformed
                // variant left, so nothing is saved.
                if (added == 0) {
                    OMFLogger.statusToSystemConsole("[Shepherd SysML] Perspective '${ShepherdPerspectiveConfig.NAME}' à jour.")
                    return
                }
                // The whole current list is saved because hideConfigured changed groups of the
                // existing perspective in place.
                manager.saveUserModes(current)
                // Si la perspective est active, on la réapplique pour prendre en
                // compte le nouveau masquage.
                if (manager.activeUserMode?.name == ShepherdPerspectiveConfig.NAME) {
                    manager.applyUserMode(existing)
                    // With no open project this passes null and disableApplyFilter returns at
                    // once.
                    disableApplyFilter(com.nomagic.magicdraw.core.Application.getInstance().project)
                }
                OMFLogger.statusToSystemConsole("[Shepherd SysML] Perspective '${ShepherdPerspectiveConfig.NAME}' : $added id ajouté(s) au masquage.")
                return
            }
            create(manager, current)
        } catch (e: Exception) {
            // Une erreur ici n'interrompt pas le démarrage du plugin.
            OMFLogger.warnToSystemConsole("[Shepherd SysML] Impossible d'enregistrer la perspective : ${e.message}")
        }
    }

    /**
     * A null description counts as a different base and leads to recreation.
     */
    private fun UserMode.usesCurrentBase(): Boolean = description?.contains(ShepherdPerspectiveConfig.BASE_MARKER) == true

    private fun create(
        manager: UserModeManager,
        current: List<UserMode>,
    ) {
        val clone = cloneBase()
        // cloneBase has already logged why the base is missing, so nothing is registered and
        // nothing else is logged.
        if (clone == null) {
            return
        }
        clone.name = ShepherdPerspectiveConfig.NAME
        // Description = marqueur de base + liste des commandes masquées.
        clone.description = ShepherdPerspectiveConfig.DESCRIPTION
        // Durcissement SysML (UML masqué, SysML sorti du mode expert).
        val flags = ShepherdSysmlOnly.apply(clone)
        // Masquage des commandes de la config via UserModeActionGroup.getHiddenIDS().
        val added = hideConfigured(clone)
        // Dropping any same-named entry before appending the clone keeps exactly one perspective
        // with this name in the saved list.
        val others = current.filterNot { it.name == ShepherdPerspectiveConfig.NAME } + clone
        manager.setUserModes(others)
        manager.saveUserModes(others)
        // Applying comes last, so the perspective made active is the one already in the manager's
        // list and saved.
        manager.applyUserMode(clone)
        // Idem au tout premier enregistrement : on coupe Apply Filter dans la foulée
        // pour la perspective active.
        disableApplyFilter(com.nomagic.magicdraw.core.Application.getInstance().project)
        OMFLogger.statusToSystemConsole(
            "[Shepherd SysML] Perspective '${ShepherdPerspectiveConfig.NAME}' créée depuis ${ShepherdPerspectiveConfig.BASE} " +
                "(UML masqué : ${flags.umlHidden}, SysML sorti du mode expert : ${flags.sysmlPromoted}, " +
                "autres id : $added).",
        )
    }

    private fun cloneBase(): UserMode? {
        // The base comes from loadDefaultUserModes, not from the manager's current list; a null
        // list and a list with no entry named BASE both give null.
        val base = UserModesPersistenceHelper()
            .loadDefaultUserModes()
            ?.firstOrNull { it.name == ShepherdPerspectiveConfig.BASE }
        if (base == null) {
            OMFLogger.warnToSystemConsole("[Shepherd SysML] Perspective de base '${ShepherdPerspectiveConfig.BASE}' introuvable.")
            return null
        }
        return base.clone()
    }

    // --- Masquage par commande via UserModeActionGroup.getHiddenIDS() ---

    /** Masque [ShepherdPerspectiveConfig.hiddenByGroup], retourne le nombre d'id ajoutés. */
    private fun hideConfigured(mode: UserMode): Int =
        ShepherdPerspectiveConfig.hiddenByGroup.entries.sumOf { (groupName, ids) ->
            val group = findGroup(mode, groupName)
            // A missing group adds 0 to the sum and the other groups are still processed;
            // per-group counts of 2, 1 and 0 give 3.
            if (group == null) {
                OMFLogger.warnToSystemConsole("[Shepherd SysML] Groupe de perspective '$groupName' introuvable.")
                0
            } else {
                addHidden(group, ids)
            }
        }

    /**
     * Ajoute [ids] aux `HiddenIDS` du groupe et ne persiste que si l'ensemble change
     * (idempotent). Robuste à la forme des ids : nettoie la variante `A_ID_SEPARATOR_A`
     * au profit de l'id nu, sinon des entrées malformées coexistent.
     */
    private fun addHidden(group: UserModeActionGroup, ids: List<String>): Int {
        // LinkedHashSet ignores duplicates and keeps the existing order, appending new ids at the
        // end.
        val hidden = LinkedHashSet<String>()
        group.getHiddenIDS()?.let { hidden.addAll(it) }
        var added = 0
        for (id in ids) {
            // For FIND the malformed form is FIND_ID_SEPARATOR_FIND: a set holding only that form
            // counts 2 (removed, then the bare id added), while a set already holding just FIND
            // counts 0.
            if (hidden.remove("${id}_ID_SEPARATOR_$id")) added++ // retire l'entrée malformée
            if (hidden.add(id)) added++ // ajoute l'id nu si absent
        }
        // Writing back only on change makes a zero return mean the group was left untouched.
        if (added > 0) group.setHiddenIDS(hidden)
        return added
    }

    /**
     * Trouve un groupe par nom : recherche directe, puis parcours en profondeur de
     * l'arbre des groupes.
     */
    private fun findGroup(mode: UserMode, name: String): UserModeActionGroup? =
        mode.getUserModeActionGroup(name) ?: mode.getUserModeActionGroups()?.walk(name)

    /**
     * Pre-order depth-first: a group is tested before its children and the first match in list
     * order wins; a null children list ends that branch.
     */
    private fun List<UserModeActionGroup>.walk(name: String): UserModeActionGroup? {
        for (g in this) {
            if (g.groupName == name) return g
            g.children?.walk(name)?.let { return it }
        }
        return null
    }

    /**
     * Coupe « Apply Filter » du projet (`ProjectOptions.setFilterEnabled(boolean)`),
     * UNIQUEMENT quand la perspective « Shepherd SysML » est active.
     * Idempotent ; sans effet hors de la perspective Shepherd.
     */
    private fun disableApplyFilter(project: Project?) {
        if (project == null) return
        if (UserModeManager.getInstance().activeUserMode?.name != ShepherdPerspectiveConfig.NAME) return
        try {
            // Any failure is logged instead of thrown, so opening the project or installing the
            // perspective goes on.
            project.options.setFilterEnabled(false)
        } catch (e: Exception) {
            OMFLogger.warnToSystemConsole("[Shepherd SysML] Apply Filter non coupé : ${e.message}")
        }
    }

    /** Swing : s'assure d'être sur l'Event Dispatch Thread avant de toucher à l'UI. */
    private fun onEdt(block: () -> Unit) {
        // Off the event thread the block is only queued, so its effects are not yet visible when
        // onEdt returns.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeLater(block)
    }
}
