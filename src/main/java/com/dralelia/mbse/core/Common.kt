/*
 * Suggests close matches for a misspelled name, ranking known names by case-insensitive edit
 * distance and keeping those within at least 3 or half the name's length.
 */
package com.dralelia.mbse.core

/** Names from [known] within a small edit distance of [name], nearest first. */
fun closest(name: String, known: Collection<String>, max: Int = 3): List<String> =
    known
        .map { it to levenshtein(name.lowercase(), it.lowercase()) }
        .filter { it.second <= maxOf(3, name.length / 2) }
        .sortedBy { it.second }
        .take(max)
        .map { it.first }

fun levenshtein(a: String, b: String): Int {
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        // Only one row is kept, and prev holds the previous row's diagonal cell before that cell
        // is overwritten.
        var prev = dp[0]; dp[0] = i
        for (j in 1..b.length) {
            val tmp = dp[j]
            dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
            prev = tmp
        }
    }
    return dp[b.length]
}
