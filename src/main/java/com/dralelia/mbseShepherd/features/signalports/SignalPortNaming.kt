/*
 * Turns signal names into short snake_case port names and derives interface block names from them,
 * holding no state between calls. A single name goes through normalize, then has filler words
 * dropped, then is swapped through PORT_ALIASES. Several signals are merged by
 * suggestedPortNameFromSignals into one sorted, joined name, or into a shorter count form when the
 * joined name runs long.
 */
package com.dralelia.mbseShepherd.features.signalports

import com.nomagic.uml2.ext.magicdraw.commonbehaviors.mdcommunications.Signal

/**
 * Harmonized part port and interface block names from signal names.
 */
object SignalPortNaming {
  private val STOP_TOKENS = setOf("for", "the", "a", "an", "of")

  private val PORT_ALIASES = mapOf(
    "tracking_orders" to "track_orders",
    "animal_signature" to "sig_animal",
    "bear_signature" to "sig_bear",
    "sheep_signature" to "sig_sheep",
    "start_soi" to "start_soi",
    "start_patrolling" to "start_patrol",
    "start_sheep_guard_mission" to "start_sheep_guard",
    "ready_for_mission" to "ready_mission",
    "next_pathing" to "next_path",
    "predator_tracking_status" to "predator_track",
    "flightplan_check_failed" to "flight_plan_fail",
    "flightplan" to "flight_plan",
    "light_burst" to "light_burst",
    "sound_burst" to "sound_burst",
    "wifi_navdata" to "wifi_nav",
  )

  fun portNameForSignal(signal: Signal): String {
    return harmonizePortName(signal.name)
  }

  fun suggestedPortNameFromSignals(signals: Collection<Signal>): String {
    // Dedupe by id, so a signal listed twice counts once and a single repeated signal takes the
    // one-signal path.
    val uniqueSignals = signals.distinctBy { it.id }
    if (uniqueSignals.isEmpty()) {
      return "signal"
    }
    if (uniqueSignals.size == 1) {
      return portNameForSignal(uniqueSignals.single())
    }
    val joined = uniqueSignals
      .map { portNameForSignal(it) }
      .sorted()
      .joinToString("_")
    // Example: "flight_plan" and "sig_bear" join to "flight_plan_sig_bear", 20 characters, so that
    // joined name is returned.
    if (joined.length <= 36) {
      return joined
    }
    // Too long to join: name after the alphabetically first signal plus a count of the rest
    val primary = uniqueSignals.minBy { (it.name ?: it.humanName).orEmpty() }
    return portNameForSignal(primary) + "_plus" + (uniqueSignals.size - 1)
  }

  fun interfaceBlockNameForPort(portName: String): String {
    // A blank port name falls back to "port", giving "IF_port".
    val base = portName.trim().ifBlank { "port" }
    return "IF_$base"
  }

  /**
   * Example: "Ready for Mission" normalizes to "ready_for_mission", loses "for" to give key
   * "ready_mission", and has no alias, so the key is returned. "The Flightplan" reduces to
   * "flightplan" and maps to "flight_plan".
   */
  fun harmonizePortName(raw: String?): String {
    val normalized = normalize(raw) ?: return "signal"
    val tokens = normalized
      .split("_")
      .filter { it.isNotEmpty() && it !in STOP_TOKENS }
    val key = tokens.joinToString("_")
    return PORT_ALIASES[key] ?: key.ifEmpty { "signal" }
  }

  fun legacyInterfaceBlockName(portName: String): String {
    val base = portName.trim().ifBlank { "port" }
    return base + "Interface"
  }

  private fun normalize(raw: String?): String? {
    if (raw.isNullOrBlank()) {
      return null
    }
    // Runs of spaces or hyphens become one underscore, then edge underscores are stripped. For
    // example, " Wifi-NavData " becomes "wifi_navdata".
    val trimmed = raw.trim().removePrefix(":")
    return trimmed
      .lowercase()
      .replace(Regex("[\\s\\-]+"), "_")
      .replace(Regex("_+"), "_")
      .trim('_')
  }
}
