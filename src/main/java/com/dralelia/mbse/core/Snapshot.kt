/*
 * Bundles a ModelSet's requirements, models, plugin findings and waivers, with project, scope and
 * export time, into a JSON object. Snapshot.of copies from a ModelSet, toJson encodes through
 * Codec and Json, and parse checks the format and version before decoding through Codec.
 * toModelSet rebuilds a ModelSet, taking runs only from its caller, since the bundle never holds
 * them.
 */
package com.dralelia.mbse.core

/**
 * `snapshot.json` — a portable, plain-data bundle of a [ModelSet] (without runs) plus
 * fixed interchange metadata.
 *
 * Fixed metadata: [format] is always `"mbse-snapshot"`; [version] is always [VERSION] for
 * this build — a snapshot from a newer layout is refused on read, never half-parsed.
 */
data class Snapshot(
  val format: String = "mbse-snapshot",
  val version: Int = VERSION,
  val exportedAt: String = "",
  /** Project name. */
  val project: String = "",
  /** Compliance scope. */
  val scope: String = "",
  val requirements: List<Requirement>? = null,
  val lifecycle: LifecycleModel? = null,
  val functional: FunctionalModel? = null,
  val logical: LogicalModel? = null,
  val pluginFindings: List<PluginFinding>? = null,
  val waivers: List<Waiver> = emptyList(),
  /** The id-scheme in use. */
  val ids: Map<String, String> = emptyMap(),
) {
  /** Rebuild a [ModelSet]. Runs, when given, are passed through verbatim
   *  (the snapshot itself carries none). */
  fun toModelSet(runs: List<ScenarioRun>? = null): ModelSet = ModelSet(
    requirements = requirements, lifecycle = lifecycle,
    functional = functional, logical = logical,
    runs = runs, pluginFindings = pluginFindings, waivers = waivers,
  )

  /** Serialize to a snapshot.json string. */
  fun toJson(): String = Json.write(Codec.encode(this))

  companion object {
    // Written by default into every snapshot and used by parse as the highest version it accepts.
    const val VERSION = 1

    /** Build a snapshot from a loaded [ModelSet]. Its waivers are always carried through. */
    fun of(
      m: ModelSet,
      project: String = "",
      scope: String = "",
      exportedAt: String = "",
    ): Snapshot = Snapshot(
      exportedAt = exportedAt,
      project = project,
      scope = scope,
      requirements = m.requirements,
      lifecycle = m.lifecycle,
      functional = m.functional,
      logical = m.logical,
      pluginFindings = m.pluginFindings,
      waivers = m.waivers,
    )

    /** Parse + validate a snapshot.json. This checks only the shape (object + format +
     *  version) before handing the object to the codec. */
    fun parse(text: String): Snapshot {
      // A top-level array or scalar is refused here, before any field is read.
      val root = Json.parse(text) as? Map<*, *>
        ?: throw IllegalArgumentException("a snapshot is a JSON object")
      // A missing "format" key reads as null, so it fails too, with the message showing "format =
      // null".
      require(root["format"] == "mbse-snapshot") { "not an mbse-snapshot (format = ${root["format"]})" }
      // A missing or non-numeric version becomes 0 and passes the check; toInt truncates, so 1.9
      // reads as 1 and passes, while 2 fails when VERSION is 1.
      val v = (root["version"] as? Number)?.toInt() ?: 0
      require(v <= VERSION) { "snapshot version $v is newer than this reader ($VERSION)" }
      // Older versions reach the codec unchanged, with no migration step.
      return Codec.decode(root, Snapshot::class) as Snapshot
    }
  }
}
