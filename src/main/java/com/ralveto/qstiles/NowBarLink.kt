/*
 * Holds the Live Updates ("Now Bar") color settings and builds them from a JSON object. parse
 * normalizes the style and color-mode strings, clamps the numeric settings into fixed ranges and
 * reads an optional per-category map. Callers then use color and color2 to pick the day or night
 * accent, falling back to the other shade when one is unset, and category to look up a
 * per-category entry, falling back to a shared default.
 */
package com.ralveto.qstiles

import org.json.JSONObject

/**
 * Per-Live-Updates ("Now Bar") color linkage.
 *
 *  - [colorDay] / [colorNight]: the app accent in the light / dark palette.
 *  - [color2Day] / [color2Night]: a second accent shade; 0 when there is none.
 *  - per-[NowBarCategoryLink] own colors + its own [NowBarCategoryLink.enabled].
 *
 * [style] is "blur" (default) or "solid"; [colorMode] is "theme" (default), "gradient" or "custom".
 */
data class NowBarLink(
    val enabled: Boolean = false,
    val style: String = "blur",
    val colorMode: String = "theme",
    val colorDay: Int = 0,
    val colorNight: Int = 0,
    val color2Day: Int = 0,
    val color2Night: Int = 0,
    val opacity: Int = 92,
    /** Live-Update blur intensity, 0..100. */
    val blurIntensity: Int = 60,
    /** Live-Update blur tint opacity, 25..85. */
    val tintOpacity: Int = 60,
    /** Hide the background on AOD. */
    val hideBgOnAod: Boolean = false,
    val categories: Map<String, NowBarCategoryLink> = emptyMap(),
) {
    /** True unless [style] is "solid". */
    val useBlur: Boolean get() = style != "solid"

    /**
     * A value of 0 means unset. The chosen palette's color is used first, then the other one. For
     * example, with colorDay=0xFF112233 and colorNight=0, color(true) returns 0xFF112233. When
     * both are 0 the result is 0.
     */
    fun color(night: Boolean): Int =
        if (night) (if (colorNight != 0) colorNight else colorDay)
        else (if (colorDay != 0) colorDay else colorNight)

    /** The second accent, with the same day↔night cross-fallback as [color] so a lone day/night value still reads. */
    fun color2(night: Boolean): Int =
        if (night) (if (color2Night != 0) color2Night else color2Day)
        else (if (color2Day != 0) color2Day else color2Night)

    /** Per-category link; an absent entry falls back to [DEFAULT_CATEGORY]. */
    fun category(id: String): NowBarCategoryLink = categories[id] ?: DEFAULT_CATEGORY

    companion object {
        /** Used for a category with no link entry. */
        val DEFAULT_CATEGORY = NowBarCategoryLink()

        /** OFF default, returned when there is no link block. */
        val NONE = NowBarLink()

        /** Parse the built JSON; an absent block → [NONE]. */
        fun parse(obj: JSONObject?): NowBarLink {
            // A missing block yields the shared NONE instance, whose enabled is false.
            if (obj == null) return NONE
            // A missing or non-numeric key gives 0, which color and color2 treat as unset.
            fun JSONObject.colorOf(k: String) = optInt(k, 0)
            val cats = mutableMapOf<String, NowBarCategoryLink>()
            // Optional per-category block: ON/OFF, color mode, colors and an optional 15-100 opacity
            // (an absent or null key gives a null opacity).
            val categoriesJson = obj.optJSONObject("categories")
            if (categoriesJson != null)
                for (k in categoriesJson.keys()) {
                    // Entries whose value is not a JSON object are skipped, so they fall back to
                    // DEFAULT_CATEGORY through category.
                    val o = categoriesJson.optJSONObject(k) ?: continue
                    // A present value is clamped, so 5 becomes 15 and 120 becomes 100. A
                    // non-numeric value reads as 92.
                    val op = if (o.has("opacity") && !o.isNull("opacity")) o.optInt("opacity", 92).coerceIn(15, 100) else null
                    // A category's enabled defaults to true, unlike the top-level default of
                    // false. Its colorMode is only trimmed and lowercased, not checked against
                    // known modes, and is empty when absent.
                    cats[k] = NowBarCategoryLink(
                        enabled = o.optBoolean("enabled", true),
                        colorMode = o.optString("colorMode", "").trim().lowercase(),
                        colorDay = o.colorOf("colorDay"),
                        colorNight = o.colorOf("colorNight"),
                        color2Day = o.colorOf("color2Day"),
                        color2Night = o.colorOf("color2Night"),
                        opacity = op,
                    )
                }
            // Any style other than "solid" becomes "blur", and any colorMode other than "gradient"
            // or "custom" becomes "theme". For example, " Solid " becomes "solid". Numeric values
            // are clamped, so a tintOpacity of 90 becomes 85.
            return NowBarLink(
                enabled = obj.optBoolean("enabled", false),
                style = obj.optString("style", "blur").trim().lowercase().let { if (it == "solid") it else "blur" },
                colorMode = obj.optString("colorMode", "theme").trim().lowercase().let { if (it == "gradient" || it == "custom") it else "theme" },
                colorDay = obj.colorOf("colorDay"),
                colorNight = obj.colorOf("colorNight"),
                color2Day = obj.colorOf("color2Day"),
                color2Night = obj.colorOf("color2Night"),
                opacity = obj.optInt("opacity", 92).coerceIn(15, 100),
                blurIntensity = obj.optInt("blurIntensity", 60).coerceIn(0, 100),
                tintOpacity = obj.optInt("tintOpacity", 60).coerceIn(25, 85),
                hideBgOnAod = obj.optBoolean("hideBgOnAod", false),
                categories = cats,
            )
        }
    }
}
