package com.dralelia.mbse.core

/** The layer a rule, a run or a script belongs to; [code] is its short name in profiles and reports. */
enum class Layer(val code: String) { REQ("req"), LC("lc"), FN("fn"), LG("lg"), TRACE("trace") }
