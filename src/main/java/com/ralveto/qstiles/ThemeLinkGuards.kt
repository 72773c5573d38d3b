/*
 * Pure helpers for theme provider links: they derive a package from an authority, parse
 * certificate pins and check them, pick the highest-version link, choose packages to watch, and
 * bound image decoding.
 */
package com.ralveto.qstiles

object ThemeLinkGuards {

    fun providerPackage(authority: String): String = authority.removeSuffix(".module")

    // Keeps only entries that are 64 hex-like characters once separators are stripped.
    fun pins(configured: String): Set<String> =
        configured.split(',')
            .map { it.filter(Char::isLetterOrDigit).lowercase() }
            .filter { it.length == 64 }
            .toSet()

    // With no pins configured, any certificate set is accepted.
    fun certsTrusted(pinned: Set<String>, actual: Set<String>): Boolean =
        if (pinned.isEmpty()) true else actual.any { it in pinned }

    /**
     * Only packages in order that have a link count; maxByOrNull keeps the earliest on equal
     * versions and gives null if none match.
     */
    fun newest(order: List<String>, links: Map<String, ThemeLink>): Pair<String, ThemeLink>? =
        order.mapNotNull { pkg -> links[pkg]?.let { pkg to it } }.maxByOrNull { it.second.version }

    fun toWatch(
        order: List<String>,
        found: Collection<String>,
        watched: Set<String>,
        pinned: Boolean,
    ): List<String> {
        val fresh = order.filter { it in found && it !in watched }
        return when {
            // With pins, every newly found package is watched; without them, only the first, and
            // only while nothing is watched yet.
            pinned -> fresh
            watched.isEmpty() -> fresh.take(1)
            else -> emptyList()
        }
    }

    fun report(hooks: Collection<String>, versionCode: Int): String =
        listOf("v$versionCode").plus(hooks).joinToString(",")

    fun sampleSize(longEdge: Int, max: Int): Int {
        var size = 1
        // Longedge 5000, max 2048 yields 4, since 5000/2 is 2500 but 5000/4 is 1250.
        while (longEdge / size > max) size *= 2
        return size
    }

    /**
     * Multiplying as Long keeps large dimensions from overflowing Int.
     */
    fun boundsAccepted(w: Int, h: Int, maxPixels: Long): Boolean =
        w > 0 && h > 0 && w.toLong() * h <= maxPixels
}
