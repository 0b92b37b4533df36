package com.dralelia.mbse.core

/** Concatenates two optional lists; null only when both are null. */
internal fun <T> mergeLists(a: List<T>?, b: List<T>?): List<T>? =
    if (a == null && b == null) null else (a.orEmpty() + b.orEmpty())
