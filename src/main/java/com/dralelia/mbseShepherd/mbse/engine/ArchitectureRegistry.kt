/*
 * Keeps an in-memory table of architecture generators keyed by id, filled either directly by the
 * plugin or from provider jars found through ServiceLoader. A parallel origin map records where
 * each id came from. Both maps are written together on every register or load, so the last
 * registration of an id wins. loadFolder runs load over a directory so that one bad jar does not
 * stop the rest.
 */
package com.dralelia.mbseShepherd.mbse.engine

import com.dralelia.mbse.core.ArchitectureProvider
import com.dralelia.mbse.core.ArchitectureScript
import java.io.File
import java.net.URLClassLoader
import java.util.LinkedHashMap
import java.util.ServiceLoader

/**
 * Architecture generators: registered by the plugin ([register]) or loaded at runtime from jars
 * ([load]).
 *
 * A generator jar declares one or more `com.dralelia.mbse.core.ArchitectureProvider` in
 * `META-INF/services`. [load] puts the jar on a `URLClassLoader` parented to this class's loader,
 * so the generator reaches the framework API.
 */
object ArchitectureRegistry {

    /**
     * Insertion-ordered, so all() lists generators in first-registration order. Re-registering an
     * existing id replaces the script but keeps its position.
     */
    private val scripts = LinkedHashMap<String, ArchitectureScript>()
    private val origin = HashMap<String, String>() // id → jar path, or "plugin"
    fun register(vararg s: ArchitectureScript) = s.forEach {
        scripts[it.id] = it; origin[it.id] = "plugin"
    }

    /** Every registered generator. */
    fun all(): List<ArchitectureScript> = scripts.values.toList()

    /** Where generator [id] came from: a jar path, `"plugin"`, or `"?"` if unknown. */
    fun origin(id: String) = origin[id] ?: "?"
    /**
     * An unknown id fails with the list of loaded ids, which helps pick a valid one.
     */
    operator fun get(id: String): ArchitectureScript =
        scripts[id] ?: throw IllegalArgumentException(
            "no generator '$id' (loaded: ${scripts.keys.joinToString()}); load a jar with arch/load {jar}"
        )

    /**
     * Read the [ArchitectureProvider]s from [jar] and register what they declare. A later jar wins
     * on a shared id. Returns the ids declared by this jar.
     */
    fun load(jar: File): List<String> {
        require(jar.isFile) { "no jar at ${jar.path}" }
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), ArchitectureRegistry::class.java.classLoader)
        // Providers are instantiated and their scripts collected eagerly. A jar whose providers
        // declare no scripts fails the check below and registers nothing.
        // A failure here, the check included, closes the loader.
        val providers = try {
            ServiceLoader.load(ArchitectureProvider::class.java, loader)
                .flatMap { it.scripts() }
                .also {
                    require(it.isNotEmpty()) {
                        "${jar.name}: no generator (META-INF/services/${com.dralelia.mbse.core.ArchitectureProvider::class.java.name})"
                    }
                }
        } catch (e: Throwable) {
            loader.close(); throw e
        }
        providers.forEach { scripts[it.id] = it; origin[it.id] = jar.path }
        return providers.map { it.id }
    }

    /**
     * Register every `.jar` under [dir] (default [folder]), in name order — the folder form of
     * [load]. Maps each jar name to its ids; a jar that fails is reported as `"failed: …"` instead
     * of stopping the others.
     */
    fun loadFolder(dir: File = folder()): Map<String, Any> =
        (dir.listFiles { f -> f.name.endsWith(".jar") }?.sortedBy { it.name } ?: emptyList()).associate { jar ->
            jar.name to runCatching { load(jar) }.getOrElse { "failed: ${it.message}" }
        }

    /**
     * Folder scanned by [loadFolder]: `mbse.architectures` if set, else `~/.mbse/architectures`.
     */
    fun folder(): File = File(
        System.getProperty("mbse.architectures")
            ?: File(System.getProperty("user.home"), ".mbse/architectures").path
    )
}
