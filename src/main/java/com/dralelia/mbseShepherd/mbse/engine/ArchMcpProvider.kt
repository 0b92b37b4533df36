/*
 * Serves the MCP category "arch" by turning an operation name and an options map into work on the
 * architecture generators held by ArchitectureRegistry. Most operations resolve a generator by
 * `id` and have it describe itself against a CameoModelView of the open project. The description
 * then goes to Validator, to the applier for its layer (lifecycle, functional or logical), or to
 * the read-back path that rebuilds a ModelSet from Reader. `apply` runs in a fixed order:
 * validate, stop on FAIL, optionally remove the old logical element, write, read back, then
 * validate again. The provider keeps no state of its own, so each call fetches the project and
 * describes the generator again.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.ArchitectureScript
import com.dralelia.mbse.core.Codec
import com.dralelia.mbse.core.Layer
import com.dralelia.mbse.core.LogicalModel
import com.dralelia.mbse.core.PluginFinding
import com.dralelia.mbse.core.ReportMarkdown
import com.dralelia.mbse.core.Runs
import com.dralelia.mbse.core.Severity
import com.dralelia.mbse.core.Snapshot
import com.dralelia.mbse.core.ValidationVerdict
import com.dralelia.mbse.core.Validator
import com.dralelia.mbseShepherd.architectures.Architectures
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryRegistry
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils
import java.time.Instant

/**
 * MBSE Shepherd — le moteur de méthode, exposé en MCP OMF
 * (catégorie `arch`) : les générateurs d'architecture
 * ([ArchitectureScript]) enregistrés dans [ArchitectureRegistry] y sont
 * listés, décrits, planifiés, appliqués, relus et validés.
 */
object ArchMcpProvider : McpCategoryProvider {

    /**
     * Runs once, when the object is first used: the generators registered by Architectures come
     * first, then the folder scan.
     */
    init {
        Architectures.registerAll()
        // Un échec du chargement du dossier n'empêche pas l'enregistrement du provider.
        runCatching { ArchitectureRegistry.loadFolder() }
    }

    /**
     * Key of this provider; each name in list() is also a branch of call.
     */
    override val category = "arch"
    /**
     * Help text for clients; nothing checks it against list() or the branches of call, so it must
     * be kept in step by hand.
     */
    override val description = "MBSE Shepherd method engine. " +
        "list(): loaded generators and where they come from. " +
        "load({jar?}): loads the generators of a jar (ServiceLoader of " +
        "com.dralelia.mbse.core.ArchitectureProvider); without jar, the " +
        "architectures folder. " +
        "rules({layer?}): rule catalogue. " +
        "describe({id}): the generator's description as a snapshot. " +
        "plan({id}): validation of the description and what apply would do. " +
        "apply({id}): writes it (logical layer: Logical Transition, cuts, " +
        "ports, delegation, contexts, auto connect), then reads back and " +
        "validates. " +
        "validate({id, profile?, runs?, scope?}): the validator; " +
        "profile layer:<lc|fn|lg|req>, gate:<lc|fn|lg>, delivery, trace, " +
        "rules:<ids>; runs = path of a runs JSON; returns {verdict, " +
        "findings, markdown}. " +
        "export({id, path?}): snapshot JSON for mbse-report. " +
        "read({layer: fn, soi} | {layer: lg, component}): the model read " +
        "back from Cameo. " +
        "save({path}): saves the open project as that .mdzip (save as). " +
        "Nothing else saves the project."

    /**
     * Also quoted in the error for an unknown operation name.
     */
    override fun list() = listOf(
        "list", "load", "rules", "describe", "plan", "apply",
        "validate", "export", "read", "save",
    )

    /**
     * Dispatches one operation; failures surface as exceptions, mostly IllegalArgumentException or
     * IllegalStateException.
     */
    override fun call(name: String, args: Array<out Any?>): Any? {
        // Only the first argument is read; a missing or non-map argument gives empty options, so
        // operations that need `id` then fail in script().
        val opts = args.firstOrNull() as? Map<*, *> ?: emptyMap<Any, Any>()
        // Matching ignores case and surrounding blanks, so " Apply " selects apply.
        return when (name.trim().lowercase()) {
            "list" -> ArchitectureRegistry.all().map {
                linkedMapOf(
                    "id" to it.id, "layer" to it.layer.code,
                    "into" to it.into, "doc" to it.doc,
                    "from" to ArchitectureRegistry.origin(it.id),
                )
            }
            "load" -> opts["jar"]?.let {
                // With `jar`, only that file is loaded; the value is turned into a path with
                // toString(), whatever its type.
                linkedMapOf("loaded" to ArchitectureRegistry.load(java.io.File(it.toString())))
            } ?: linkedMapOf(
                "folder" to ArchitectureRegistry.folder().path,
                "jars" to ArchitectureRegistry.loadFolder(),
            )
            "rules" -> {
                // An unknown layer code makes first() throw NoSuchElementException; without
                // `layer`, null is passed on.
                val layer = opts["layer"]?.toString()
                    ?.let { code -> Layer.values().first { it.code == code } }
                Validator.catalogueTable(layer)
            }
            "describe" -> {
                // describe(s) is called twice here, once for the snapshot and once for the cuts,
                // so the generator describes the model two times.
                val s = script(opts)
                linkedMapOf(
                    "snapshot" to Codec.encode(snapshot(describe(s).models, s)),
                    "cuts" to Codec.encode(describe(s).logical?.cuts ?: emptyList<Any>()),
                )
            }
            "plan" -> plan(script(opts))
            "apply" -> apply(script(opts), opts["rebuild"] == true)
            "validate" -> validate(opts)
            "export" -> export(opts)
            "read" -> read(opts)
            "save" -> {
                // The path is not checked here beyond being present; save() checks the suffix.
                val path = opts["path"]?.toString()
                if (path == null) throw IllegalArgumentException(
                    "save needs {path} of a .mdzip")
                save(path)
            }
            else -> throw IllegalArgumentException(
                "Unknown arch operation: $name " +
                "(available: ${list().joinToString()})")
        }
    }

    /** « Enregistrer sous » : sauvegarde le projet ouvert en [path] (.mdzip)
     *  via `ProjectsManager.saveProject`. */
    private fun save(path: String): Map<String, Any?> {
        // Backslashes become forward slashes, e.g. "out\\a.mdzip" becomes "out/a.mdzip".
        val file = java.io.File(path.replace('\\', '/'))
        // The suffix check is case-sensitive, so "A.MDZIP" is rejected.
        require(file.name.endsWith(".mdzip")) { "save: $path is not a .mdzip" }
        // Parent folders are created first; a bare file name has no parent and nothing is created.
        file.parentFile?.mkdirs()
        val prj = project()
        val descriptor = com.nomagic.magicdraw.core.project.ProjectDescriptorsFactory
            .createLocalProjectDescriptor(prj, file)
        val ok = com.nomagic.magicdraw.core.Application.getInstance()
            .getProjectsManager().saveProject(descriptor, true)
        // `bytes` is the file size read after the save call, whatever `saved` reports.
        return linkedMapOf(
            "saved" to ok, "project" to prj.name,
            "path" to file.absolutePath, "bytes" to file.length(),
        )
    }

    /**
     * Every operation that touches the model goes through here, so with no open project it fails
     * with IllegalStateException.
     */
    private fun project() =
        OMFUtils.getProject() ?: throw IllegalStateException("No project is open")

    private fun script(opts: Map<*, *>): ArchitectureScript {
        val id = opts["id"]?.toString()
            ?: throw IllegalArgumentException("{id} of a generator is required")
        // What happens for an id that is not registered is up to the registry's get operator.
        return ArchitectureRegistry[id]
    }

    private fun describe(s: ArchitectureScript) = s.describe(CameoModelView(project()))

    /**
     * A project with no name gives an empty project name; the timestamp is Instant.now() in
     * ISO-8601 form.
     */
    private fun snapshot(m: com.dralelia.mbse.core.ModelSet, s: ArchitectureScript) =
        Snapshot.of(m, project().name ?: "", s.into, Instant.now().toString())

    /**
     * Only a String value counts as a runs path; the file is read whole as text and parsed.
     */
    private fun runs(opts: Map<*, *>) =
        (opts["runs"] as? String)?.let { Runs.parse(java.io.File(it).readText()) }

    /**
     * The logical applier needs the SOI name from the functional model; requireNotNull throws
     * IllegalArgumentException when it is absent.
     */
    private fun applier(s: ArchitectureScript, d: com.dralelia.mbse.core.Description) =
        LogicalApplier(
            project(), s.into,
            requireNotNull(d.models.functional?.soi) {
                "${s.id}: the description carries no functional model " +
                    "(merge it with toModelSet(ModelSet(functional = …)))"
            },
            d.models.lifecycle,
        )

    /**
     * Computes what apply would write without writing it; the verdict is reported but does not
     * stop the plan.
     */
    private fun plan(s: ArchitectureScript): Map<String, Any?> {
        val d = describe(s)
        val report = Validator.validate(d.models, profile = s.applyProfile, scope = s.into)
        // Layers other than LC, FN and LG give an empty plan here, whereas apply throws for them.
        val ops = when (s.layer) {
            Layer.LC -> LifecycleApplier(project(), s.into).plan(
                d.models.lifecycle ?: missing(s, "lifecycle"),
                d.models.requirements ?: emptyList(),
            )
            // The functional applier gets the first entry of `reads`, or null when the generator
            // reads nothing.
            Layer.FN -> FunctionalApplier(project(), s.into, s.reads.firstOrNull()).plan(
                d.models.functional ?: missing(s, "functional"),
            )
            Layer.LG -> applier(s, d).plan(d.logical ?: missing(s, "logical"))
            else -> emptyList()
        }.map { it.toMap() }
        return linkedMapOf(
            "verdict" to report.verdict.name,
            "findings" to Codec.encode(report.findings),
            "skipped" to Codec.encode(report.skipped),
            "plan" to ops,
            "cuts" to Codec.encode(d.logical?.cuts ?: emptyList<Any>()),
            "markdown" to ReportMarkdown.render(report),
        )
    }

    /**
     * Returns Nothing, so it can stand on the right of `?:` in place of a model.
     */
    private fun missing(s: ArchitectureScript, what: String): Nothing =
        throw IllegalArgumentException("${s.id}: the description carries no $what model")

    /**
     * Order matters: gate on the description, write, then gate the model read back from Cameo with
     * the same profile and scope.
     */
    private fun apply(s: ArchitectureScript, rebuild: Boolean = false): Map<String, Any?> {
        var d = describe(s)
        val before = Validator.validate(d.models, profile = s.applyProfile, scope = s.into)
        // Only FAIL blocks the write; any other verdict lets apply go ahead.
        if (before.verdict == ValidationVerdict.FAIL) {
            return linkedMapOf(
                "applied" to false,
                "reason" to "the description fails its layer rules",
                "markdown" to ReportMarkdown.render(before),
            )
        }
        // `rebuild` (couche logique) : supprime l'élément `into` existant
        // avant de réappliquer la description.
        if (rebuild && s.layer == Layer.LG) {
            // If no element exists at the `into` path, nothing is removed and the rebuild just
            // reapplies.
            Reader.byPath(project(), s.into)?.let { cell ->
                com.samares_engineering.omf.omf_core_framework.feature.mcp
                    .McpListenerPause.run {
                        // The removal runs inside a named model session with MCP listeners paused.
                        com.nomagic.magicdraw.openapi.uml.SessionManager.getInstance()
                            .callInsideSession(project(), "MCP:arch:rebuild") {
                                com.nomagic.magicdraw.openapi.uml.ModelElementsManager
                                    .getInstance().removeElement(cell)
                            }
                    }
            }
            // Described again because the generator reads the project through CameoModelView,
            // which no longer holds the removed element.
            d = describe(s)
        }
        // The result map of the applier is merged into the response below.
        val result = when (s.layer) {
            Layer.LC -> LifecycleApplier(project(), s.into).apply(
                d.models.lifecycle ?: missing(s, "lifecycle"),
                d.models.requirements ?: emptyList(),
            )
            Layer.FN -> FunctionalApplier(project(), s.into, s.reads.firstOrNull()).apply(
                d.models.functional ?: missing(s, "functional"),
            )
            Layer.LG -> applier(s, d).apply(d.logical ?: missing(s, "logical"))
            else -> throw IllegalArgumentException(
                "${s.id}: layer ${s.layer} cannot be applied")
        }
        // Uses the description taken after any rebuild, so read-back compares against what was
        // just written.
        val readBack = readBack(s, d)
        val after = Validator.validate(readBack, profile = s.applyProfile, scope = s.into)
        // Map `+` keeps the right-hand value on a key clash, so result keys can override "applied"
        // and the read-back keys override both.
        return linkedMapOf("applied" to true) + result + linkedMapOf(
            "readBack" to after.verdict.name,
            "readBackFindings" to Codec.encode(after.findings),
            "markdown" to ReportMarkdown.render(after),
        )
    }

    /** Relit le `into` : le modèle relu remplace la description pour les
     *  gates. Les findings de l'analyse plugin (cf. [pluginFindings]) des
     *  blocs relus vont dans [ModelSet.pluginFindings]. */
    private fun readBack(
        s: ArchitectureScript,
        d: com.dralelia.mbse.core.Description,
    ): com.dralelia.mbse.core.ModelSet {
        // Returns the described models unchanged whenever the element to read cannot be found.
        val prj = project()
        // `home` may be null; the FN branch then gives up, while the logical branch falls back to
        // project-wide searches.
        val home = Reader.byPath(prj, s.into)
        if (s.layer == Layer.FN) {
            // Ce qui a été écrit (bloc SOI) est relu ; l'analyse plugin
            // va sur le bloc de simulation.
            val fn = d.models.functional ?: return d.models
            home ?: return d.models
            val soi = Reader.blockNamed(prj, fn.soi, home) ?: return d.models
            // The simulation block is found by name, e.g. SOI "Pump" gives "Pump Simulation".
            val simBlock = Reader.blockNamed(prj, "${fn.soi} Simulation", home)
            val read = Reader.functional(soi, home)
            // Le sens (kind) des signaux vit dans la description, pas dans
            // le modèle : il se rajoute ici aux signaux relus.
            val kinds = fn.signals.associate { it.signal to it.kind }
            // Read signals with no match in the description keep the kind they were read with.
            val signals = read.signals.map { sig ->
                kinds[sig.signal]?.let { sig.copy(kind = it) } ?: sig
            }
            // `satisfies` is not read from the model; the described value is carried over.
            val readFn = read.copy(signals = signals, satisfies = fn.satisfies)
            return d.models.copy(
                functional = readFn,
                // Findings plugin du bloc de simulation, marqués "fn" ;
                // à défaut, ceux de la description.
                pluginFindings = simBlock?.let { pluginFindings(it) }
                    ?.map { it.copy(layer = "fn") }
                    ?: d.models.pluginFindings,
            )
        }
        // Without a logical description, the described models are returned as they are.
        val logical = d.logical?.model ?: return d.models
        // Les blocs des composants sont cherchés dans le `into`, avec
        // repli sur tout le projet.
        val components = logical.components.map { c ->
            val element = home?.let { Reader.blockNamed(prj, c.name, it) }
                ?: Reader.blockNamed(prj, c.name)
            element?.let { Reader.component(it).copy(ownLogic = c.ownLogic) } ?: c
        }
        val contextBlocks = logical.contexts.mapNotNull { ctx ->
            Reader.blockNamed(prj, ctx.name)
        }
        // Findings plugin des blocs de contexte (recherche dans tout le projet).
        val pluginFindings = contextBlocks.flatMap { pluginFindings(it) }
        // A context with no block becomes the described one emptied of parts and connectors, so
        // validation sees it as empty rather than as described.
        val contexts = logical.contexts.map { ctx ->
            (home?.let { Reader.blockNamed(prj, ctx.name, it) }
                ?: Reader.blockNamed(prj, ctx.name))
                ?.let { Reader.context(it) }
                ?: ctx.copy(parts = emptyList(), connectors = emptyList())
        }
        // SOI, allocations, signal table and trade-offs come from the description; plugin findings
        // always replace the described ones, even with an empty list.
        return d.models.copy(
            logical = LogicalModel(
                logical.soi, components, logical.allocations,
                logical.signalTable, contexts, logical.tradeOffs,
            ),
            pluginFindings = pluginFindings,
        )
    }

    /**
     * Findings de l'analyse plugin (catégorie MCP `analysis`, opération
     * `signalFlowCheck`) sur [context] : liste vide si la catégorie est
     * absente, si l'appel échoue ou si la réponse n'a pas la forme attendue.
     * Sa forme `findings` (ou `issues`) : `[{code, severity, message, part?,
     * signal?, elements}]` est normalisée en [PluginFinding] ; les findings
     * `info` sont écartés. L'emplacement est `part::signal`, à défaut le nom
     * du premier élément.
     */
    fun pluginFindings(context: com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Class): List<PluginFinding> {
        // No "analysis" provider means no findings, not an error.
        val analysis = McpCategoryRegistry.get("analysis") ?: return emptyList()
        // Any exception from the analysis call is swallowed and yields an empty list.
        val result = runCatching { analysis.call("signalFlowCheck", arrayOf(context)) }
            .getOrNull() as? Map<*, *> ?: return emptyList()
        // `findings` is used when present; `issues` only otherwise.
        val items = (result["findings"] ?: result["issues"]) as? List<*> ?: return emptyList()
        // Items that are not maps are dropped.
        return items.filterIsInstance<Map<*, *>>().map { f ->
            val firstElement = (f["elements"] as? List<*>)?.filterIsInstance<Map<*, *>>()?.firstOrNull()
            val code = f["code"]?.toString() ?: "?"
            // Severity is matched case-insensitively; anything other than error or warning becomes
            // INFO and is filtered out below.
            val severity = when (f["severity"]?.toString()?.lowercase()) {
                "error" -> Severity.ERROR; "warning" -> Severity.WARNING; else -> Severity.INFO
            }
            // Example: part "pump" and signal "flow" give "pump::flow"; only a signal gives
            // "flow"; neither gives the first element's name, or an empty string.
            val element = listOfNotNull(f["part"], f["signal"])
                .joinToString("::").ifBlank { firstElement?.get("name")?.toString() ?: "" }
            PluginFinding(code, severity, f["message"]?.toString() ?: "",
                element, firstElement?.get("id")?.toString())
        }.filter { it.severity != Severity.INFO }
    }

    /**
     * The default profile is built from the layer code, e.g. a layer with code "fn" gives
     * "gate:fn"; scope defaults to `into`.
     */
    private fun validate(opts: Map<*, *>) =
        run {
            val s = script(opts)
            val d = describe(s)
            // `readBack` : évalue ce qui est relu du modèle, pas la
            // description. `runs` : chemin d'un JSON de runs, injecté dans
            // ModelSet.runs s'il est donné.
            var m = if (opts["readBack"] == true) readBack(s, d) else d.models
            // Given runs replace any runs already in the model set.
            runs(opts)?.let { m = m.copy(runs = it) }
            val report = Validator.validate(
                m,
                profile = opts["profile"]?.toString() ?: "gate:${s.layer.code}",
                scope = opts["scope"]?.toString() ?: s.into,
            )
            // Each waived entry pairs the finding's rule and location with who waived it and why.
            linkedMapOf(
                "verdict" to report.verdict.name,
                "counts" to report.counts,
                "findings" to Codec.encode(report.findings),
                "waived" to report.waived.map { (f, w) ->
                    linkedMapOf("rule" to f.rule, "where" to f.where,
                        "because" to w.because, "by" to w.by)
                },
                "skipped" to Codec.encode(report.skipped),
                "requirements" to Codec.encode(report.requirements),
                "measures" to Codec.encode(report.measures),
                "markdown" to ReportMarkdown.render(report),
            )
        }

    /**
     * Reads back by default, but only when a logical description exists; `readBack: false` exports
     * the description as it is.
     */
    private fun export(opts: Map<*, *>): Any? {
        val s = script(opts)
        val d = describe(s)
        val m = (if (d.logical != null && opts["readBack"] != false) readBack(s, d) else d.models)
        // The JSON text is produced only for the file branch.
        val json = snapshot(m, s).toJson()
        opts["path"]?.toString()?.let { path ->
            val f = java.io.File(path)
            f.parentFile?.mkdirs()
            f.writeText(json)
            // `bytes` here is the string's length in characters.
            return linkedMapOf("written" to path, "bytes" to json.length)
        }
        // Without `path`, a second snapshot is built, with its own timestamp, and returned
        // encoded.
        return Codec.encode(snapshot(m, s))
    }

    /** Relit depuis Cameo le modèle fonctionnel d'un bloc SOI ou un composant logique. */
    private fun read(opts: Map<*, *>): Any? {
        // Blocks are searched across the whole project, with no `into` scope.
        val prj = project()
        // Only the exact codes "fn" and "lg" are accepted; any other value, or none, throws.
        return when (opts["layer"]?.toString()) {
            "fn" -> opts["soi"]?.toString()?.let {
                Codec.encode(Reader.functional(
                    Reader.blockNamed(prj, it)
                        ?: throw IllegalArgumentException("no block '${opts["soi"]}'")))
            } ?: throw IllegalArgumentException("read fn requires {soi}")
            "lg" -> opts["component"]?.toString()?.let {
                Codec.encode(Reader.component(
                    Reader.blockNamed(prj, it)
                        ?: throw IllegalArgumentException("no block '${opts["component"]}'")))
            } ?: throw IllegalArgumentException("read lg requires {component}")
            else -> throw IllegalArgumentException(
                "read requires {layer: fn, soi} or {layer: lg, component} (lc: CORE-05)")
        }
    }
}
