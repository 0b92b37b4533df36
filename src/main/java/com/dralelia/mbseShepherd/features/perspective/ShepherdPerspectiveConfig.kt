/*
 * Holds the constants that define the Shepherd perspective: its name, the base it is cloned from,
 * a description carrying a base marker, and the command ids to hide per action group. An existing
 * perspective is kept only while its description contains BASE_MARKER, so changing BASE triggers
 * recreation, whereas new ids in hiddenByGroup are only added to the existing perspective.
 */
package com.dralelia.mbseShepherd.features.perspective

/**
 * Configuration de la perspective Shepherd : ids des commandes à masquer,
 * groupe par groupe, dans [hiddenByGroup].
 */
object ShepherdPerspectiveConfig {
    const val NAME = "Shepherd SysML"

    // Perspective de base, clonée pour créer la perspective Shepherd.
    const val BASE = "System Engineer"
    /**
     * With BASE "System Engineer" this is "base:System Engineer"; DESCRIPTION must keep containing
     * it, or every start would recreate the perspective.
     */
    const val BASE_MARKER = "base:$BASE"

    // La description encode la base et la liste des commandes masquées. Le
    // marqueur de base suffit à la détection ; une autre base déclenche la
    // recréation.
    const val DESCRIPTION =
        "SysML uniquement ($BASE_MARKER). L'UML laissé en mode expert par " +
            "System Engineer est masqué. Masque aussi le menu 3DEXPERIENCE, des " +
            "entrées du clic droit d'un symbole et, dans l'arbre, Validation, " +
            "Element Group, Select in Structure Tree, Related Elements, Tools, " +
            "Copy URL, Copy Element Hyperlink, Find, Project Usages, Generate " +
            "Report et [MOF] Collect parameters."

    /**
     * Keys name action groups, which are searched directly and then depth-first; each listed id is
     * added to that group's hidden set, and a key with no matching group is logged and skipped.
     */
    val hiddenByGroup: Map<String, List<String>> = mapOf(
        // Menu 3DEXPERIENCE, masqué dans le menu principal et dans les barres d'outils.
        "ACTIONS_GROUP" to listOf("THREE_D_EXPERIENCE"),
        "MAIN_TOOLBARS_GROUP" to listOf("THREE_D_EXPERIENCE"),
        // Entrées du clic droit (symbole et arbre).
        "OTHER_ACTIONS_GROUP_NAME" to listOf(
            "SHOW_GRID",
            "OPEN_DIAGRAM_INFO_PROPERTIES",
            "SHOW_DIAGRAM_INFO",
            "SHOW_DIAGRAM_FRAME",
            "COMPLETE_DIAGRAM",
            "ELEMENT_GROUP",
            "NEW_RELATION_CATEGORY_ID",
            "SELECT_IN_STRUCTURE_BROWSER_ACTION",
            "RELATED_ELEMENTS_SUBMENU",
            "TOOLS_CATEGORY",
            "TOOLS",
            "VALIDATION_CATEGORY",
            "COPY_URL",
            "COPY_ELEMENT_HYPERLINK_IN_BROWSER",
            "FIND",
            "FIND_IN_SCOPE",
            "MODULES_ACTION_GROUP",
            "GENERATE_REPORT",
            "[MOF] Collect parameters",
            "RESET_LABELS_POSITION",
            "LABELS_DISPLAY_MODE",
            "COMPARTMENT_EDIT",
            "ENABLE_PART_COMPARTMENTS",
        ),
    )
}
