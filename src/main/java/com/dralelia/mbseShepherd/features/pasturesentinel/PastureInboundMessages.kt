/*
 * Turns an inbound text payload into a PastureInboundSignal when it is a flat JSON object with
 * non-blank signal and id strings. parse hands tokenizing to parseFlatObject, a hand-written
 * scanner that walks the object body with a shared index through the local skipWs and readString
 * helpers. parse then drops info frames and incomplete requests. Any structural problem yields
 * null rather than an exception, so callers only test for null. checkSamples runs parse over fixed
 * payloads that cover spacing, missing fields, control frames and escapes.
 */
package com.dralelia.mbseShepherd.features.pasturesentinel

/**
 * Parses inbound signal messages.
 *
 * Wire shape:
 * `{ "signal": "<uml-signal-name>", "id": "<source-element-id>" }`
 *
 * Frames with `type` = `info` are control frames, not signal requests.
 *
 * This parser does not dedupe.
 */
internal object PastureInboundMessages {

    /**
     * Returns a dispatch target only for signal request frames.
     * `type=info` frames, missing fields, empty strings, or non-object payloads return null.
     */
    fun parse(payload: String): PastureInboundSignal? {
        val fields = parseFlatObject(payload) ?: return null
        // Only the exact value info marks a control frame. Any other type, or no type at all,
        // falls through and is treated as a possible signal request.
        when (fields["type"]) {
            "info" -> return null
        }
        // Values are trimmed, so a whitespace-only signal or id counts as missing.
        val signal = fields["signal"]?.trim().orEmpty()
        val id = fields["id"]?.trim().orEmpty()
        if (signal.isEmpty() || id.isEmpty()) {
            return null
        }
        return PastureInboundSignal(signal = signal, id = id)
    }

    /** Self-check of [parse] on sample payloads; returns the failures. */
    internal fun checkSamples(): List<String> {
        val failures = mutableListOf<String>()

        fun check(payload: String, expectSignal: String?, expectId: String?) {
            val parsed = parse(payload)
            // A null expectSignal means the payload must be rejected; otherwise both the signal
            // and the id must match.
            val ok = if (expectSignal == null) {
                parsed == null
            } else {
                parsed != null && parsed.signal == expectSignal && parsed.id == expectId
            }
            if (!ok) {
                failures += "payload=$payload parsed=$parsed expected=$expectSignal/$expectId"
            }
        }

        check("""{"signal":"Start SOI","id":"sig-1"}""", "Start SOI", "sig-1")
        check("""{ "signal" : "FlightPlan", "id" : "md-2" }""", "FlightPlan", "md-2")
        check("""{"type":"info","status":"running","step":"Off"}""", null, null)
        check("""{"signal":"Start SOI"}""", null, null)
        check("""{"id":"sig-1"}""", null, null)
        check("""{"signal":"","id":"sig-1"}""", null, null)
        check("not-json", null, null)
        // Checks that escaped quotes and backslashes are decoded: the signal becomes Say "go" and
        // the id becomes a\b with a single backslash.
        check("""{"signal":"Say \"go\"","id":"a\\b"}""", "Say \"go\"", "a\\b")

        return failures
    }

    /**
     * Minimal parser for a flat JSON object whose values are all strings.
     * Supports the backslash escapes `\"`, `\\`, `\/`, `\n`, `\r`, `\t`; any other escaped
     * character is kept as is. Returns null on anything it cannot read.
     */
    private fun parseFlatObject(payload: String): Map<String, String>? {
        val trimmed = payload.trim()
        // Only the outer braces are checked here; the body between them is scanned character by
        // character. Every value must be a string, so a number, boolean, nested object or array
        // fails readString and the whole payload becomes null.
        if (trimmed.length < 2 || trimmed.first() != '{' || trimmed.last() != '}') {
            return null
        }
        val body = trimmed.substring(1, trimmed.length - 1)
        val fields = LinkedHashMap<String, String>()
        var index = 0

        // index is shared by these helpers and the loop below, and each helper advances it past
        // what it consumed.
        fun skipWs() {
            while (index < body.length && body[index].isWhitespace()) {
                index++
            }
        }

        fun readString(): String? {
            skipWs()
            if (index >= body.length || body[index] != '"') {
                return null
            }
            index++
            val value = StringBuilder()
            while (index < body.length) {
                val current = body[index++]
                when (current) {
                    '\\' -> {
                        // A backslash at the very end of the body has nothing after it to
                        // unescape, so the string is treated as unterminated.
                        if (index >= body.length) {
                            return null
                        }
                        when (val escaped = body[index++]) {
                            '"', '\\', '/' -> value.append(escaped)
                            'n' -> value.append('\n')
                            'r' -> value.append('\r')
                            't' -> value.append('\t')
                            else -> value.append(escaped)
                        }
                    }
                    '"' -> return value.toString()
                    else -> value.append(current)
                }
            }
            // Reaching the end of the body without a closing quote means the string is
            // unterminated.
            return null
        }

        skipWs()
        // {} or braces holding only whitespace give an empty map, which parse then rejects for
        // missing fields.
        if (index >= body.length) {
            return fields
        }
        while (index < body.length) {
            val key = readString() ?: return null
            skipWs()
            if (index >= body.length || body[index] != ':') {
                return null
            }
            index++
            val value = readString() ?: return null
            // A repeated key overwrites the earlier value, so the last occurrence wins.
            fields[key] = value
            skipWs()
            // Reaching the end right after a value ends the object. A trailing comma followed only
            // by whitespace also leaves the loop with the fields read so far.
            if (index >= body.length) {
                break
            }
            // Anything other than a comma after a value, such as a second key with no separator,
            // rejects the whole payload.
            if (body[index] != ',') {
                return null
            }
            index++
            skipWs()
        }
        return fields
    }
}
