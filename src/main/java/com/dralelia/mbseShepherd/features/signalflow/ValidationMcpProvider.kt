/*
 * Exposes the platform's validation engine as three named operations: reading the current
 * validation results, listing the validation suites, and running one suite. The engine's classes
 * are loaded by name and their methods are found by name and parameter shape, then invoked
 * reflectively. Every operation goes through call, which resolves the open project and an optional
 * scope element first. Raw results from either source are flattened into a plain list by flatten.
 * They are then filtered and reshaped into ordered maps by results, which also describes the
 * diagram symbol a result points at.
 */
package com.dralelia.mbseShepherd.features.signalflow

import com.nomagic.magicdraw.core.Project
import com.nomagic.magicdraw.uml.Finder
import com.nomagic.magicdraw.uml.symbols.DiagramPresentationElement
import com.nomagic.magicdraw.uml.symbols.PresentationElement
import com.nomagic.magicdraw.uml.symbols.paths.PathElement
import com.nomagic.uml2.ext.jmi.helpers.StereotypesHelper
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Element
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.EnumerationLiteral
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.NamedElement
import com.nomagic.uml2.ext.magicdraw.classes.mdkernel.Package
import com.samares_engineering.omf.omf_core_framework.feature.mcp.McpCategoryProvider
import com.samares_engineering.omf.omf_core_framework.utils.OMFUtils

/**
 * `validation` — MagicDraw validation runs and the results of the active validation suites
 * (e.g. "Shape Ownership"). The validation API under `com.nomagic.magicdraw.validation.*` is reached by reflection.
 *
 * Operations:
 *  - `active({scope?:{elementId}})`  → active validation results (flattened) as
 *    `[{severity, rule, abbreviation, message, element:{id,name,type}, symbol}]`. `scope` keeps only results
 *    whose element owner-chain includes `scope`.
 *  - `suites()`  → `[name]` of the validation suites.
 *  - `run({suite:name, scope?:{elementId}, minSeverity?:'debug'|'info'|'warning'|'error'|'fatal'})` →
 *    `{suite, results:[...]}` (same result shape), after running that suite.
 */
object ValidationMcpProvider : McpCategoryProvider {

    override val category = "validation"

    override val description =
        "MagicDraw validation results. active({scope?:{elementId}}) = active validation results (e.g. " +
            "Shape Ownership); suites() = validation suite names; run({suite:name, scope?:{elementId}, " +
            "minSeverity?:'debug'|'info'|'warning'|'error'|'fatal'}) runs a suite. Each result: " +
            "{severity, rule, abbreviation, message, element:{id,name,type}}."

    /**
     * The names returned here are the operations that call dispatches on; the match there is
     * case-insensitive.
     */
    override fun list(): List<String> = listOf("active", "suites", "run")

    private val PKG = "com.nomagic.magicdraw.validation"

    /**
     * Fails if no project is open. The options come from the first argument only when it is a map,
     * and are empty otherwise. The scope is resolved before dispatch, even for suites, which
     * ignores it. The operation name is trimmed and lowercased, so " Run " selects run.
     */
    override fun call(name: String, args: Array<Any?>): Any? = with(OMFUtils.getProject() ?: error("No project is open")) {
        val opts = (args.firstOrNull() as? Map<*, *>).orEmpty()
        val scope = scopeOf(opts["scope"], this)
        when (name.trim().lowercase()) {
            "active" -> results(activeResults(this), scope)
            "suites" -> suites(this).map { it.name }
            "run" -> run(this, opts, scope)
            else -> throw IllegalArgumentException("Unknown validation operation: $name")
        }
    }

    // ---- results --------------------------------------------------------------------------------

    /** The active validation results of the project's result provider, flattened. */
    private fun activeResults(project: Project): Collection<*> {
        // The provider comes from the first static one-argument method, getInstance and then
        // getOrCreateInstance, whose parameter accepts this project. If that method is missing or
        // its call throws, the next name is tried.
        val cls = Class.forName("$PKG.ValidationResultProvider")
        val provider = listOf("getInstance", "getOrCreateInstance").firstNotNullOfOrNull { m ->
            cls.methods.firstOrNull { it.name == m && it.parameterCount == 1 && it.parameterTypes[0].isAssignableFrom(project.javaClass) }
                ?.let { runCatching { it.invoke(null, project) }.getOrNull() }
        } ?: error("ValidationResultProvider not available for this project")
        // Results from both getter names are gathered whenever each exists and returns non-null.
        // Because one result can come back from both, distinct drops the repeats.
        return buildList {
            for (m in listOf("getActiveValidationResults", "getValidationResults")) {
                cls.methods.firstOrNull { it.name == m && it.parameterCount == 0 }?.let {
                    val v = runCatching { it.invoke(provider) }.getOrNull()
                    if (v != null) addAll(flatten(v))
                }
            }
        }.distinct()
    }

    private fun suites(project: Project): List<Package> {
        // The suite helper is obtained per project. Whatever getValidationSuites returns is
        // flattened, and only Package instances are kept as suites.
        val helperCls = Class.forName("$PKG.ValidationSuiteHelper")
        val helper = helperCls
            .methods.firstOrNull { it.name == "getInstance" && it.parameterCount == 1 }
            ?.invoke(null, project) ?: error("ValidationSuiteHelper not available")
        return flatten(helperCls.methods.firstOrNull { it.name == "getValidationSuites" && it.parameterCount == 0 }?.invoke(helper))
            .filterIsInstance<Package>()
    }

    /** Run one named suite over the model/scope, then return its results. */
    private fun run(project: Project, opts: Map<*, *>, scope: Element?): Any {
        // The suite name is required and is matched case-insensitively against the packages
        // returned by suites.
        val suiteName = opts["suite"]?.toString() ?: throw IllegalArgumentException("run requires {suite: name} (see suites)")
        val suite = suites(project).firstOrNull { it.name.equals(suiteName, ignoreCase = true) }
            ?: throw IllegalArgumentException("Unknown validation suite '$suiteName'. Known: ${suites(project).joinToString { it.name }}")
        // When minSeverity is absent it defaults to "info". The lookup lowercases the name, so
        // "Warning" resolves like "warning".
        val minSeverity = severityLiteral(project, opts["minSeverity"]?.toString() ?: "info")
        // Validation covers a single root, which is the scope element or, without a scope, the
        // project's primary model.
        val elements: Collection<Element> = listOf(scope ?: project.primaryModel)

        val runDataCls = Class.forName("$PKG.ValidationRunData")
        // The constructor is chosen by shape: four parameters, the first accepting a Package, the
        // second a primitive boolean and the third a Collection. The fourth parameter is not
        // checked and receives the severity literal.
        val ctor = runDataCls.constructors.firstOrNull { c ->
            c.parameterCount == 4 && Package::class.java.isAssignableFrom(c.parameterTypes[0]) &&
                c.parameterTypes[1] == Boolean::class.javaPrimitiveType &&
                java.util.Collection::class.java.isAssignableFrom(c.parameterTypes[2])
        } ?: error("ValidationRunData(Package, boolean, Collection, severity) not found: ${runDataCls.constructors.joinToString { c -> c.parameterTypes.joinToString(prefix = "(", postfix = ")") { it.simpleName } }}")
        val runData = ctor.newInstance(suite, false, elements, minSeverity)

        val helper = Class.forName("$PKG.ValidationHelper")
        // The validate method is static, takes three parameters, and its first parameter must be
        // exactly the run-data class. It is called with a fixed label and no progress status.
        val validate = helper.methods.firstOrNull { it.name == "validate" && it.parameterCount == 3 && it.parameterTypes[0] == runDataCls }
            ?: error("ValidationHelper.validate(ValidationRunData, String, ProgressStatus) not found")
        val res = validate.invoke(null, runData, "MCP validation", null)
        // The results of the run are filtered against the same scope as the run, so only results
        // whose element lies under the scope remain.
        return linkedMapOf("suite" to suite.name, "results" to results(flatten(res), scope))
    }

    /**
     * Every enumeration literal in the project with that name is found, and the one belonging to
     * an enumeration called SeverityKind is kept. If none matches, the result is null.
     */
    private fun severityLiteral(project: Project, name: String): EnumerationLiteral? =
        Finder.byNameAllRecursively().find(project, arrayOf(EnumerationLiteral::class.java), name.lowercase())
            .filterIsInstance<EnumerationLiteral>()
            .firstOrNull { it.enumeration?.name == "SeverityKind" }

    // ---- shaping --------------------------------------------------------------------------------

    private fun results(raw: Collection<*>, scope: Element?): List<Map<String, Any?>> = raw.mapNotNull { v ->
        val el = v ?: return@mapNotNull null
        val element = el.invoke("getElement") as? Element
        // With a scope set, a result that has no element, or whose element lies outside the
        // scope's owner chain, is dropped.
        if (scope != null && (element == null || !isInside(element, scope))) return@mapNotNull null
        val rule = el.invoke("getRule") as? Element
        // Severity is taken from the rule's stereotype tag when present, and otherwise from the
        // result's getSeverity. The message falls back from getErrorMessage to getText. The final
        // sort compares severity names as text, so "error" comes before "info", which comes before
        // "warning", and a null severity sorts first as "".
        linkedMapOf(
            "severity" to (rule?.tag("severity") ?: el.invoke("getSeverity")?.let { (it as? NamedElement)?.name ?: it.toString() }),
            "rule" to (rule as? NamedElement)?.name,
            "abbreviation" to rule?.tag("abbreviation"),
            "message" to (el.invoke("getErrorMessage") ?: el.invoke("getText"))?.toString(),
            "element" to element?.let { SignalFlowReportFormat.element(it) },
            // The diagram symbol the result is anchored on, when the result's element is a symbol.
            "symbol" to (el.invoke("getElement") as? PresentationElement)?.let { symbol(it) },
        )
    }.sortedBy { it["severity"]?.toString() ?: "" }

    // ---- symbol path ------------------------------------------------------------------------------

    /** Labels of the symbols from below the diagram down to [p], joined outermost first. */
    private fun symbolNamed(p: PresentationElement?): String? =
        p?.let { generateSequence(it) { pe -> pe.parent } }?.takeWhile { it !is DiagramPresentationElement }
            ?.mapNotNull { pe -> pe.element?.let { (it as? NamedElement)?.let { n -> "${n.humanType}:${n.name}" } ?: it.humanType } }
            ?.toList()?.asReversed()?.joinToString(" / ")

    /**
     * The diagram is found by walking parents up to the first diagram symbol. Client and supplier
     * are filled only for path symbols and stay null for shapes.
     */
    private fun symbol(pe: PresentationElement): Map<String, Any?> {
        val path = pe as? PathElement
        return linkedMapOf<String, Any?>(
            "diagram" to generateSequence(pe) { it.parent }.filterIsInstance<DiagramPresentationElement>().firstOrNull()?.diagram?.name,
            "kind" to pe.javaClass.simpleName,
            "element" to pe.element?.let { SignalFlowReportFormat.element(it) },
            "client" to symbolNamed(path?.client),
            "supplier" to symbolNamed(path?.supplier),
        )
    }

    // ---- reflection + tree helpers --------------------------------------------------------------

    private fun Element.tag(name: String): String? {
        // Each applied stereotype is asked in turn for the named property, and the first non-null
        // value wins. Stereotypes that do not define the property throw, and are skipped.
        val v = StereotypesHelper.getStereotypes(this).firstNotNullOfOrNull { runCatching {
            StereotypesHelper.getStereotypePropertyFirst(this, it, name)
        }.getOrNull() }
        // A value that is a named element, such as an enumeration literal, is reported by its name
        // rather than by toString.
        return (v as? NamedElement)?.name ?: v?.toString()
    }
    /**
     * The first public zero-argument method with this name is called. A missing method or a thrown
     * exception both yield null, so callers cannot tell the two apart.
     */
    private fun Any.invoke(m: String): Any? =
        javaClass.methods.firstOrNull { it.name == m && it.parameterCount == 0 }?.runCatching { invoke(this@invoke) }?.getOrNull()

    /**
     * Maps contribute their values, and nested iterables are expanded recursively. For example,
     * {a:[r1,r2], b:r3} becomes [r1,r2,r3], and null becomes an empty list.
     */
    private fun flatten(v: Any?): List<Any?> = when (v) {
        null -> emptyList()
        is Map<*, *> -> v.values.flatMap { flatten(it) }
        is Iterable<*> -> v.flatMap { if (it is Iterable<*> || it is Map<*, *>) flatten(it) else listOf(it) }
        is Array<*> -> v.flatMap { flatten(listOf(it)) }
        else -> listOf(v)
    }

    /**
     * The scope may be an Element, a map holding elementId, or a bare id string. Any other type,
     * or an id that matches no element, gives null, which means no filtering.
     */
    private fun scopeOf(v: Any?, project: Project): Element? = when (v) {
        is Element -> v
        is Map<*, *> -> (v["elementId"] as? String)?.let { project.getElementByID(it) as? Element }
        is String -> project.getElementByID(v) as? Element
        else -> null
    }

    /**
     * The check starts at the element itself, so an element counts as inside itself. It then
     * climbs owners until it reaches the root or runs out of owners.
     */
    private fun isInside(el: Element, root: Element): Boolean {
        var o: Element? = el; while (o != null) { if (o == root) return true; o = o.owner }; return false
    }
}
