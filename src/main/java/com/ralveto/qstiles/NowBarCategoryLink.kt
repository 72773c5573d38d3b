/*
 * Holds one category's enabled flag, color mode, opacity and two colors, each with a day and a
 * night value.
 */
package com.ralveto.qstiles

// An unset color (0) falls back to the value for the other time of day.
data class NowBarCategoryLink(
    val enabled: Boolean = true,
    val colorMode: String = "",
    val colorDay: Int = 0,
    val colorNight: Int = 0,
    val color2Day: Int = 0,
    val color2Night: Int = 0,
    val opacity: Int? = null,
) {
    /**
     * Example: with colorDay 5 and colorNight 0, both night and day give 5; when both are 0, the
     * result is 0.
     */
    fun color(night: Boolean) =
        if (night) colorNight.takeIf { it != 0 } ?: colorDay
        else colorDay.takeIf { it != 0 } ?: colorNight

    fun color2(night: Boolean) =
        if (night) color2Night.takeIf { it != 0 } ?: color2Day
        else color2Day.takeIf { it != 0 } ?: color2Night
}
