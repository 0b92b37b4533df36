/*
 * Converts JSON text to plain Kotlin values and back through org.json: parse unwraps objects,
 * arrays and JSONObject.NULL recursively, while write rebuilds them from maps, collections and
 * null, turning each map key into a string.
 */
package com.dralelia.mbse.core

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** JSON text to and from plain maps, lists, strings, numbers, booleans and null, through org.json. */
object Json {
    fun parse(text: String): Any? = plain(JSONTokener(text).nextValue())

    /**
     * A bare string is escaped and quoted by JSONObject.quote, since toString alone would leave it
     * unquoted.
     */
    fun write(value: Any?): String = json(value).let { if (it is String) JSONObject.quote(it) else it.toString() }

    private fun plain(v: Any?): Any? = when (v) {
        is JSONObject -> v.keySet().associateWith { plain(v.opt(it)) }
        is JSONArray -> v.map { plain(it) }
        JSONObject.NULL -> null
        else -> v
    }

    private fun json(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), json(x)) } }
        is Collection<*> -> JSONArray(v.map { json(it) })
        else -> v
    }
}
