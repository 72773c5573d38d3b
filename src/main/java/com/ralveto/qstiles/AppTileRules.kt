/*
 * Parses a line-based rule text in which each rule ties an art key to package patterns and
 * keywords, then chooses which art key fits an app component. `parse` builds the `Rule` list.
 * `match` keeps only the rules whose packages fit, then tries several lookups in a fixed order.
 * `keys`, `loadOrder` and `pick` choose among the available keys and prefer night variants.
 * `sizing` scales the bitmap dimensions and dpi down to a maximum edge.
 */
package com.ralveto.qstiles

object AppTileRules {
    const val NIGHT = "_night"
    const val MAX_RULES = 512
    const val MAX_LINE = 1024
    const val MAX_TEXT = 64 * 1024
    const val MAX_KEY = 64
    private const val GLYPH_DP = 24
    private val KEY = Regex("[a-z0-9_]{1,64}")
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)*(\\.?\\*)?")

    data class Rule(val art: String, val packages: List<String>, val keywords: List<String>)

    fun validKey(key: String): Boolean = key.matches(KEY)

    fun normalize(s: String): String =
        s.filter { it.isLetterOrDigit() }.map { it.lowercaseChar() }.joinToString("")

    /**
     * Each kept line reads "key | packages | keywords", so "cam | com.x.* | Camera, Photo" gives
     * Rule("cam", ["com.x.*"], ["camera", "photo"]). A line is dropped silently if it is too long,
     * does not have three fields, has a bad key or package, or has neither packages nor keywords.
     * Reading stops once MAX_RULES rules are kept.
     */
    fun parse(text: String): List<Rule> = buildList {
        for (line in text.lineSequence()) {
            if (size >= MAX_RULES) break
            val trimmed = line.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue
            if (trimmed.length > MAX_LINE) continue
            val f = trimmed.split('|').map { it.trim() }
            if (f.size != 3 || !validKey(f[0])) continue
            val packages = list(f[1])
            // Keywords are normalized the same way as component names so the substring checks in
            // match line up; a keyword that normalizes to empty is discarded.
            val keywords = list(f[2]).map { normalize(it) }.filter { it.isNotEmpty() }
            if (packages.any { !PACKAGE.matches(it) }) continue
            if (packages.isEmpty() && keywords.isEmpty()) continue
            add(Rule(f[0], packages, keywords))
        }
    }

    /**
     * A field that is exactly "-" counts as empty.
     */
    private fun list(field: String): List<String> = when (field) {
        "-" -> emptyList()
        else -> field.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * A rule with no packages applies to every package. A trailing "*" is a raw prefix test, so
     * "com.x*" matches both "com.xy" and "com.x.app".
     */
    fun forPackage(rule: Rule, packageName: String): Boolean =
        rule.packages.isEmpty() || rule.packages.any { p ->
            if (p.endsWith("*")) packageName.startsWith(p.dropLast(1)) else p == packageName
        }

    fun match(
        rules: List<Rule>,
        packageName: String,
        className: String,
        entry: String?,
        label: CharSequence?,
    ): String? {
        // Within each stage below, the first rule in list order wins.
        val scoped = rules.filter { forPackage(it, packageName) }
        if (scoped.isEmpty()) return null
        if (!entry.isNullOrEmpty()) scoped.firstOrNull { it.art == entry }?.let { return it.art }
        // For example, "com.foo" with class "com.foo.Main" normalizes to "comfoocomfoomain", which
        // the keyword "main" matches.
        val component = normalize("$packageName/$className")
        scoped.firstOrNull { r -> r.keywords.any { it in component } }?.let { return it.art }
        val labelText = entry?.let { normalize(it) }.orEmpty()
        if (labelText.isNotEmpty()) {
            scoped.firstOrNull { r -> r.keywords.any { it in labelText } }?.let { return it.art }
        }
        // Package-only rules with no keywords serve as a fallback before the shown label is tried.
        scoped.firstOrNull { it.keywords.isEmpty() && it.packages.isNotEmpty() }?.let { return it.art }
        val shown = label?.let { normalize(it.toString()) }.orEmpty()
        if (shown.isEmpty()) return null
        return scoped.firstOrNull { r -> r.keywords.any { it in shown } }?.art
    }

    fun mayShowOverlayArt(entry: String?, art: String): Boolean = entry == art

    fun keys(raw: String?): List<String> =
        (raw ?: "").split(',').map { it.trim() }.filter { validKey(it) }.distinct()

    // Night variants come after all other keys.
    fun loadOrder(keys: List<String>): List<String> {
        // `partition` keeps the relative order within each group.
        val (night, items) = keys.partition { it.endsWith(NIGHT) }
        return items + night
    }

    /**
     * The night variant is used only when `night` is set and that key is available; otherwise the
     * base key is used, or null if it is also absent.
     */
    fun pick(art: String, night: Boolean, available: Set<String>): String? = when {
        night && available.contains(art + NIGHT) -> art + NIGHT
        available.contains(art) -> art
        else -> null
    }

    /**
     * Scales so the longer edge is at most maxEdge. For example, 2048x1024 at dpi 480 with maxEdge
     * 1024 uses factor 0.5 and gives (1024, 512, 240). If exactly one dimension is positive the
     * result is null.
     */
    fun sizing(width: Int, height: Int, maxEdge: Int, dpi: Int): Triple<Int, Int, Int>? {
        if (maxEdge <= 0 || dpi <= 0) return null
        if (width > 0 && height > 0) {
            val edge = maxOf(width, height)
            if (edge <= maxEdge) return Triple(width, height, dpi)
            val factor = maxEdge.toDouble() / edge
            return Triple(
                Math.round(width * factor).toInt().coerceAtLeast(1),
                Math.round(height * factor).toInt().coerceAtLeast(1),
                Math.round(dpi * factor).toInt().coerceAtLeast(1),
            )
        }
        if (width > 0 || height > 0) return null
        // Unknown size falls back to a square 24dp glyph; at dpi 480 that is 11600/160 = 72 px.
        val glyph = glyphPx(dpi)
        return sizing(glyph, glyph, maxEdge, dpi)
    }

    /**
     * Adding 80, half of 160, before the integer division rounds to the nearest pixel.
     */
    private fun glyphPx(dpi: Int): Int = ((dpi * GLYPH_DP + 80) / 160).coerceAtLeast(1)
}
