/*
 * Holds a card's outline settings and rebuilds them from integer values looked up by key. read
 * pulls each field through the supplied lookup and returns the all-default style as soon as a
 * required value is missing or out of range, so a partial group never mixes with defaults. colours
 * then gives the day or night colour followed by that mode's blend stops, all sharing the colour's
 * alpha.
 */
package com.ralveto.qstiles

data class CardOutlineStyle(
    val edges: CardOutlineEdges = CardOutlineEdges.FULL,
    /** Whole dp. */
    val thicknessDp: Int = 2,
    /** 0 … 100. */
    val transparency: Int = 0,
    private val colours: ThemeLink.DayNight? = null,
    private val blend: ThemeLink.Stops = ThemeLink.Stops(emptyList(), emptyList()),
) {
    fun colour(night: Boolean): Int? = colours?.pick(night)

    /**
     * The picked colour for day or night, followed by the blend stops for the
     * same mode at that colour's alpha. Null when no colours are set.
     */
    fun colours(night: Boolean): List<Int>? = colour(night)?.let { solid ->
        val alpha = solid and ALPHA
        // Infix calls run left to right, so each stop becomes (stop and RGB) or alpha: solid
        // 0x80FF0000 with stop 0xFF00FF00 gives 0x8000FF00.
        listOf(solid) + blend.pick(night).map { it and RGB or alpha }
    }

    companion object {
        private const val ALPHA = 0xFF000000.toInt()
        private const val RGB = 0x00FFFFFF

        val BLEND_DAY = listOf("card_outline_day_1", "card_outline_day_2")
        val BLEND_NIGHT = listOf("card_outline_night_1", "card_outline_night_2")

        fun read(value: (String) -> Int?): CardOutlineStyle {
            // Odd raw values fall back to the whole default group.
            value("card_outline_source")?.takeIf { it in 1..3 } ?: return CardOutlineStyle()
            val edges =
                when (value("card_outline_edges")) {
                    0 -> CardOutlineEdges.FULL
                    1 -> CardOutlineEdges.TOP
                    2 -> CardOutlineEdges.BOTTOM
                    3 -> CardOutlineEdges.TOP_BOTTOM
                    4 -> CardOutlineEdges.SIDES
                    else -> return CardOutlineStyle()
                }
            val thicknessDp = value("card_outline_dp") ?: return CardOutlineStyle()
            // Only 1..12 dp is accepted; 0 or 13 returns the defaults rather than clamping.
            if (thicknessDp !in 1..12) return CardOutlineStyle()
            val transparency =
                value("card_outline_transparency")?.takeIf { it in 0..100 }
                    ?: return CardOutlineStyle()
            val day = value("card_outline_day") ?: return CardOutlineStyle()
            val night = value("card_outline_night") ?: return CardOutlineStyle()
            return CardOutlineStyle(edges, thicknessDp, transparency,
                ThemeLink.DayNight(day, night),
                ThemeLink.Stops(readBlend(value, BLEND_DAY), readBlend(value, BLEND_NIGHT)))
        }

        /**
         * Zero or absent stops are dropped, so the list shrinks instead of holding gaps, and an
         * empty list adds nothing to colours.
         */
        private fun readBlend(value: (String) -> Int?, fields: List<String>): List<Int> =
            fields.mapNotNull { field -> value(field)?.takeIf { it != 0 } }
    }
}
