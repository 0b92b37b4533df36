/*
 * Holds the set of allowed signal names and replaces it as a whole from a JSON config found on
 * disk or on the classpath. load reads the text through readConfigText and parses it with
 * parseAllowedSignals, and only then swaps the set, so a failed read or parse keeps the previous
 * set. isAllowed and allowedSignals read the current set without locking. checkSamples runs the
 * parser on fixed inputs.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Allowed signal names, loaded from a JSON config such as:
 * ```json
 * { "allowedSignals": ["Start SOI", "Crashed Detected"] }
 * ```
 * A plain array or a `signals` key is accepted as well.
 */
internal object PastureAllowedSignals {

    /**
     * Volatile, so a set assigned by load on one thread is seen by readers on other threads. The
     * field starts empty, so every signal is refused until a load succeeds.
     */
    @Volatile
    private var allowed: Set<String> = emptySet()

    fun allowedSignals(): Set<String> = allowed

    /**
     * Matching is exact and case-sensitive. Names are trimmed when parsed, but the queried signal
     * is not.
     */
    fun isAllowed(signal: String): Boolean = signal in allowed

    fun load(configPath: String) {
        // The path is trimmed first, so a blank path counts as empty and only the default resource
        // is tried.
        val text = readConfigText(configPath.trim())
        allowed = parseAllowedSignals(text)
    }

    /**
     * Parses a JSON array of allowed signal names, or an object holding it under `allowedSignals`
     * or `signals`; throws on malformed input, so [load] keeps the previous set.
     */
    internal fun parseAllowedSignals(jsonText: String): Set<String> {
        val trimmed = jsonText.trim()
        // Empty or blank text gives an empty set rather than a parse error, so an empty config
        // file loads fine and allows nothing.
        if (trimmed.isEmpty()) {
            return emptySet()
        }

        // The LinkedHashSet drops duplicate names and keeps the order in which they were first
        // seen; entries that trim to empty are skipped.
        val names = LinkedHashSet<String>()
        when {
            trimmed.startsWith("[") -> {
                val array = JSONArray(trimmed)
                for (i in 0 until array.length()) {
                    val name = array.optString(i, "").trim()
                    if (name.isNotEmpty()) {
                        names.add(name)
                    }
                }
            }
            trimmed.startsWith("{") -> {
                val root = JSONObject(trimmed)
                val array = when {
                    // allowedSignals wins when both keys are present. An object with neither key
                    // gives an empty set, while a key holding a non-array makes getJSONArray
                    // throw.
                    root.has("allowedSignals") -> root.getJSONArray("allowedSignals")
                    root.has("signals") -> root.getJSONArray("signals")
                    else -> JSONArray()
                }
                for (i in 0 until array.length()) {
                    val name = array.optString(i, "").trim()
                    if (name.isNotEmpty()) {
                        names.add(name)
                    }
                }
            }
            else -> throw IllegalArgumentException("expected JSON array or object")
        }
        return names
    }

    /**
     * Reads the given file path first, then the classpath resource
     * `pasture/pasture-sentinel-allowed-signals.json` or the path given as a resource hint.
     */
    private fun readConfigText(configPath: String): String {
        // A path that names an existing file on disk is read directly and takes precedence over
        // any classpath resource.
        if (configPath.isNotEmpty()) {
            val file = File(configPath)
            if (file.isFile) {
                return file.readText(Charsets.UTF_8)
            }
        }

        // Candidates are tried in insertion order, so the hint is tried before the default
        // resource. The set removes the repeat when the hint equals the default.
        val classpathCandidates = LinkedHashSet<String>()
        if (configPath.isNotEmpty()) {
            when {
                // A leading slash is stripped, because ClassLoader resource names have no leading
                // slash. A bare name with no separator is also tried, but a relative path with
                // separators that is not a file is not.
                configPath.startsWith("/") -> classpathCandidates.add(configPath.removePrefix("/"))
                !configPath.contains(File.separator) -> classpathCandidates.add(configPath)
            }
        }
        classpathCandidates.add("pasture/pasture-sentinel-allowed-signals.json")

        // The first resource that opens is returned, and use closes the reader even on that early
        // return.
        for (resourcePath in classpathCandidates) {
            PastureAllowedSignals::class.java.classLoader
                .getResourceAsStream(resourcePath)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { return it.readText() }
        }

        throw IllegalStateException(
            "pasture allowed-signals config not found: $configPath"
        )
    }

    private fun describeSource(configPath: String): String =
        if (configPath.isNotEmpty() && File(configPath).isFile) configPath
        else "classpath:${resourcePathForLog(configPath)}"

    private fun resourcePathForLog(configPath: String): String =
        when {
            configPath.isEmpty() -> "pasture/pasture-sentinel-allowed-signals.json"
            configPath.startsWith("/") -> configPath.removePrefix("/")
            File(configPath).isFile -> configPath
            else -> configPath
        }

    /** Self-check of the parser on sample configs; returns the failures. */
    internal fun checkSamples(): List<String> {
        val failures = mutableListOf<String>()

        val objectSample = "{\n  \"allowedSignals\": [\"Start SOI\", \"Crashed Detected\"]\n}"
        val parsed = parseAllowedSignals(objectSample)
        if (parsed != setOf("Start SOI", "Crashed Detected")) {
            failures += "object form parsed=$parsed"
        }

        val arrayForm = parseAllowedSignals("""["FlightPlan"]""")
        if (arrayForm != setOf("FlightPlan")) {
            failures += "array form parsed=$arrayForm"
        }

        return failures
    }
}
