/*
 * Remembers, for each signal-flow scenario, which model block it simulates, and maps the
 * scenario's system and driver paths onto that block's parts. The choice is kept as the block's
 * MagicDraw id in a properties file under the user's home directory. pick opens a modal Swing
 * chooser that ranks every named block by how many scenario paths it cannot resolve, then by name
 * similarity to the scenario context. Accepting a block goes through choose, which rewrites the
 * file, and chosen later resolves the saved id in the open project. All name comparisons go
 * through normalize, so case, accents and punctuation are ignored.
 */
package com.dralelia.mbseShepherd.features.signalflow.scenario

import com.nomagic.magicdraw.core.Application
import com.nomagic.magicdraw.ui.dialogs.MDDialogParentProvider
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Classifier
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Property
import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdbasicbehaviors.Behavior
import com.nomagic.uml2.ext.magicdraw.mdprofiles.Stereotype

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.io.File
import java.text.Normalizer
import java.util.Properties

import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

/**
 * Choix du bloc simulé par un scénario, mémorisé par scénario dans un fichier de propriétés de l'utilisateur.
 *
 * Les chemins du scénario (systèmes et pilotes) sont traduits vers les parts du bloc choisi.
 */
object ScenarioContext {
    private val memory = File(System.getProperty("user.home"), ".mbseShepherd/scenario-context.properties")

    /**
     * Loaded once, on first access, and shared by chosen and choose, so choices made in this
     * session are seen without rereading the file. A missing or unreadable file leaves it empty
     * because runCatching swallows the error.
     */
    private val savedChoices: Properties by lazy {
        Properties().also { p -> runCatching { memory.inputStream().use(p::load) } }
    }

    /** Clé du choix : chemin absolu du fichier du scénario, à défaut son titre. */
    private fun key(definition: ScenarioDefinition): String = definition.file?.absolutePath ?: definition.title

    /** Bloc mémorisé pour le scénario, id MagicDraw résolu dans le projet ouvert. null si aucun, bloc introuvable ou plus Class. */
    fun chosen(definition: ScenarioDefinition): Class? {
        val id = savedChoices.getProperty(key(definition)) ?: return null
        return Application.getInstance().project?.getElementByID(id) as? Class
    }

    /**
     * Passing null forgets the scenario's choice. The whole property set is rewritten on each
     * call, and write errors are ignored, so a failed save keeps the choice in memory for this
     * session only.
     */
    fun choose(definition: ScenarioDefinition, block: Class?) {
        if (block == null) savedChoices.remove(key(definition)) else savedChoices.setProperty(key(definition), block.id)
        // The parent directory is created first because it may not exist yet on the first save.
        runCatching { memory.parentFile.mkdirs()
                      memory.outputStream().use { savedChoices.store(it, "Bloc simulé choisi par scénario (id MagicDraw)") } }
    }

    /** Forme comparable d'un nom : minuscules, accents retirés, ponctuation → espace. */
    fun normalize(name: String?): String =
        Normalizer.normalize(name ?: "", Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "").lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()

    /** Tous les blocs nommés du projet ouvert (Class, pas de comportements ni stéréotypes). */
    fun blocks(): List<Class> {
        val project = Application.getInstance().project ?: return emptyList()
        // Behavior and Stereotype are subtypes of Class in UML, so the recursive search returns
        // them too; the filter drops them along with blocks that have blank names.
        val found = Finder.byTypeRecursively().find(project.primaryModel, Class::class.java)
        @Suppress("UNCHECKED_CAST")
        return (found as Collection<Class>).filterNot { it is Behavior || it is Stereotype || it.name.isNullOrBlank() }
    }

    /** Bloc d'un nom donné : même nom d'abord, à défaut forme normalisée identique, à défaut l'unique bloc dont le nom normalisé contient le nom cherché ou y est contenu. null si aucun ou ambigu. */
    fun findByName(name: String): Class? {
        val all = blocks()
        all.firstOrNull { it.name == name }?.let { return it }
        // Example: "Électro-Bord" becomes "electro bord": NFD splits off the accent, the mark is
        // removed, the text is lowercased and the hyphen becomes a space.
        val wanted = normalize(name)
        all.firstOrNull { normalize(it.name) == wanted }?.let { return it }
        // Containment is checked in both directions. Searching "Pump" when the model has "Fuel
        // Pump" and "Water Pump" gives two matches, so singleOrNull returns null.
        return all.filter { normalize(it.name).let { n -> n.contains(wanted) || wanted.contains(n) } }.singleOrNull()
    }

    /** Correspondances « nom d'élément → type attendu » du scénario : dernier segment d'un chemin → type déclaré, premier segment d'un chemin composé → CUT du scénario. */
    private fun typeAliases(definition: ScenarioDefinition): Map<String, String> {
        // The insertion-ordered map and putIfAbsent make the first system that mentions a segment
        // win. Example: path "car.engine" with type "Motor" adds "engine"→"Motor" and, unless cut
        // is "?", "car"→cut.
        val aliases = linkedMapOf<String, String>()
        (definition.systems + definition.drivers).forEach { system ->
            val parts = system.path.split('.')
            system.type?.let { aliases.putIfAbsent(parts.last(), it) }
            if (parts.size > 1 && definition.cut != "?") aliases.putIfAbsent(parts.first(), definition.cut)
        }
        return aliases
    }

    /** Re-résout un chemin de réplique du scénario dans le bloc choisi. Chaque segment est cherché par nom de part, puis par nom de type, puis par le type attendu du scénario. Renvoie null si un segment n'existe pas dans le bloc. */
    fun runtimePath(definition: ScenarioDefinition, block: Class, path: String): String? {
        // The root marker and the empty path are returned unchanged; both denote the block itself.
        if (path == "<root>" || path.isEmpty()) return path
        val aliases = typeAliases(definition)
        var owner: Classifier? = block
        val segments = mutableListOf<String>()
        for (piece in path.split('.')) {
            // When a part's type is not a Classifier, owner becomes null, the next segment finds
            // no parts and the whole path resolves to null.
            val parts = owner?.attribute?.filterIsInstance<Property>() ?: emptyList()
            // normalize(null) gives "", so a segment without an alias skips the third lookup
            // through the isNotEmpty check.
            val expected = normalize(aliases[piece])
            // Example: for "car.engine", if the block has no part named "car" but has a part
            // "vehicle" typed Car, the type-name match picks it and gives "vehicle". The search
            // then continues inside Car for "engine".
            val part = parts.firstOrNull { it.name == piece }
                ?: parts.firstOrNull { normalize(it.type?.name) == normalize(piece) }
                ?: parts.firstOrNull { expected.isNotEmpty() && normalize(it.type?.name) == expected }
                ?: return null
            // An unnamed part falls back to its type's name; when both are missing, the path
            // cannot be resolved.
            segments.add(part.name?.takeIf(String::isNotBlank) ?: (part.type?.name ?: return null))
            owner = part.type as? Classifier
        }
        // The result uses the block's own part names, not the scenario's segment names.
        return segments.joinToString(".")
    }

    /** Chemins distincts du scénario (systèmes et pilotes) qu'un bloc ne contient pas. Vide = tous les chemins se résolvent dans le bloc. */
    fun unresolved(definition: ScenarioDefinition, block: Class): List<String> =
        (definition.systems + definition.drivers).map { it.path }.distinct()
            .filter { runtimePath(definition, block, it) == null }

    /** Chemins distincts du scénario (systèmes et pilotes). */
    private fun paths(definition: ScenarioDefinition): List<String> =
        (definition.systems + definition.drivers).map { it.path }.distinct()

    /** Un bloc proposé au choix, scoré pour le trier. */
    private class Candidate(val block: Class, val missing: List<String>, val total: Int, val score: Int) {
        // This label is shown in the list and is also the text that pick's filter searches. The
        // owner chain is walked up to the root and reversed, so it reads from the root down.
        override fun toString(): String {                 // libellé de la liste : chemin du bloc dans le modèle
            val path = generateSequence(block.owner) { it.owner }
                .filterIsInstance<NamedElement>().mapNotNull { it.name?.takeIf(String::isNotBlank) }
                .toList().asReversed().joinToString(" / ")
            // Example: total 5 with 2 missing displays "chemins 3/5" with no check mark.
            val found = total - missing.size
            return "${block.name}  —  chemins $found/$total" + (if (missing.isEmpty()) " ✓" else "") + "   ($path)"
        }
    }

    private fun candidates(definition: ScenarioDefinition): List<Candidate> {
        // Example score: context "Fuel Pump Ctrl" gives wanted "fuel pump ctrl" and tokens {fuel,
        // pump, ctrl}. Block "Fuel Pump" is contained in wanted (60), plus 2 shared words (10), so
        // it scores 70.
        val wanted = normalize(definition.context)
        val tokens = wanted.split(' ').filter { it.isNotEmpty() }.toSet()
        val total = paths(definition).size
        // Sorted by fewest missing paths first, then by highest score, then by name. unresolved
        // runs once per block, so the cost grows with blocks times paths.
        return blocks().map { b ->
            val name = normalize(b.name)
            // nom identique 100, inclusion 60, plus 5 par mot commun avec le contexte
            val score = (if (name == wanted) 100 else if (wanted.isNotEmpty() && (name.contains(wanted) || wanted.contains(name))) 60 else 0) +
                        tokens.count { it in name.split(' ') } * 5
            Candidate(b, unresolved(definition, b), total, score)
        }.sortedWith(compareBy<Candidate> { it.missing.size }.thenByDescending { it.score }.thenBy { it.block.name })
    }

    /**
     * Demande le bloc simulé, mémorise le choix et le renvoie. [reason], s'il est donné, s'affiche en tête du sélecteur.
     *
     * La liste trie les blocs par nombre de chemins manquants, puis par score. Le filtre (taper une partie du nom) ne garde que les blocs dont le libellé contient le texte saisi.
     */
    fun pick(definition: ScenarioDefinition, reason: String? = null): Class? {
        val all = candidates(definition)
        // Set only by accept, or reset by the button that clears the choice. Cancel or closing the
        // window leaves it null.
        var result: Class? = null

        val listModel = DefaultListModel<Candidate>()
        val list = JList(listModel).apply { selectionMode = ListSelectionModel.SINGLE_SELECTION }
        val filter = JTextField()
        // Matching uses the normalized label, so the owner path and the counts can be filtered on
        // too. The first row is selected so that "Utiliser ce bloc" works without a click.
        fun refill() {
            val text = normalize(filter.text)
            listModel.clear()
            all.filter { text.isEmpty() || normalize(it.toString()).contains(text) }.forEach(listModel::addElement)
            if (!listModel.isEmpty) list.selectedIndex = 0
        }
        filter.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = refill()
            override fun removeUpdate(e: DocumentEvent) = refill()
            override fun changedUpdate(e: DocumentEvent) = refill()
        })
        // The initial fill shows every candidate before anything is typed.
        refill()

        val dialog = JDialog(MDDialogParentProvider.getProvider().dialogParent,
                             "Contexte de simulation — ${definition.title}", true)

        // A null selection does nothing. If paths are missing and the user declines the warning,
        // the dialog stays open and nothing is saved.
        fun accept(block: Class?) {
            block ?: return
            val missing = unresolved(definition, block)
            if (missing.isNotEmpty()) {
                val go = JOptionPane.showConfirmDialog(dialog,
                    "Ce bloc n'a pas de part pour : ${missing.joinToString()}.\nL'utiliser quand même ?",
                    "Chemins introuvables", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)
                if (go != JOptionPane.YES_OPTION) return
            }
            choose(definition, block)
            result = block
            dialog.dispose()
        }

        val fromTree = JButton("Utiliser la sélection de l'arbre").apply {
            addActionListener {
                // Reads the node selected in the active browser tree. Any failure along the chain,
                // or a node that is not an Element, ends in the "Aucun bloc" message.
                val picked = (runCatching { Application.getInstance().mainFrame.browser?.activeTree?.selectedNode?.userObject }
                    .getOrNull() as? Element)
                val block = picked as? Class
                if (block == null) JOptionPane.showMessageDialog(dialog, "Sélectionnez un bloc dans le Containment Tree.",
                                                                 "Aucun bloc", JOptionPane.INFORMATION_MESSAGE)
                else accept(block)
            }
        }
        val unchoose = JButton("Retour au nom du scénario").apply {
            // Clears the saved choice and closes the dialog. It returns null like cancel does, but
            // it also removes the entry from the file.
            addActionListener { choose(definition, null); result = null; dialog.dispose() }
        }
        val validate = JButton("Utiliser ce bloc").apply {
            addActionListener { accept(list.selectedValue?.block) }
        }
        val cancel = JButton("Annuler").apply { addActionListener { dialog.dispose() } }
        list.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                if (e.clickCount == 2) accept(list.selectedValue?.block)
            }
        })

        dialog.contentPane = JPanel(BorderLayout(0, 8)).apply {
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
            add(JPanel(BorderLayout(0, 6)).apply {
                // The label renders HTML, so the reason and the context are escaped before they
                // are inserted.
                add(JLabel("<html>${if (reason != null) "<b>${ScenarioSystemsView.esc(reason)}</b><br>" else ""}" +
                           "Scénario : contexte « ${ScenarioSystemsView.esc(definition.simulationContext)} ». Choisissez le bloc à simuler ; « chemins x/n » = parts du scénario retrouvées dans ce bloc.</html>"), BorderLayout.NORTH)
                add(filter, BorderLayout.SOUTH)
            }, BorderLayout.NORTH)
            add(JScrollPane(list), BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply {
                add(fromTree); add(unchoose); add(validate); add(cancel)
            }, BorderLayout.SOUTH)
        }
        dialog.preferredSize = Dimension(900, 520)
        dialog.pack()
        dialog.setLocationRelativeTo(dialog.owner)
        // The dialog is modal, so this call blocks until an action disposes it; only then is
        // result returned.
        dialog.isVisible = true
        return result
    }
}
