/* OMF replacement: flat JSON objects of text values, keys in the order given. */
package com.samares_engineering.omf.omf_core_framework.feature.bridge

import org.json.JSONObject

object JsonText {
    fun stringObject(vararg fields: Pair<String, String>): String =
        fields.joinToString(",", "{", "}") { (key, value) -> JSONObject.quote(key) + ":" + JSONObject.quote(value) }
}
