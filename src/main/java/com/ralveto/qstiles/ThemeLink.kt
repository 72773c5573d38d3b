/*
 * The theme link as the companion publishes it: one row of its config, read by ThemeLinkReader.
 * Colours are ARGB ints where 0 means unset; a day/night pair falls back to the other mode's
 * colour when one is unset, as EnhancementLink.pick does.
 */
package com.ralveto.qstiles

import android.graphics.Color
import com.ralveto.shared.notificationCoverCrop

data class ThemeLink(
    val version: Long = 0L,
    /** Status bar icon colours over a dark and over a light background. */
    val iconsOnDark: DayNight? = null,
    val iconsOnLight: DayNight? = null,
    /** Media player text colour. */
    val mediaText: DayNight? = null,
    val cardArt: Boolean = false,
    /** 0 … 255. */
    val cardAlpha: Int = 255,
    val tileColours: Boolean = true,
    val enhancements: EnhancementLink = EnhancementLink.NONE,
    val barFlatIcons: Boolean = false,
    val appTileArt: String? = null,
    val appTileRules: String = "",
    val originalStatusArt: Set<String> = emptySet(),
    val nativePanel: Boolean = false,
    val nativeVolume: Boolean = false,
    val nativeLock: Boolean = false,
    val qsVolumePackDesign: Boolean = false,
    val qsVolumeBar: Stops? = null,
    val qsBrightnessBar: Stops? = null,
    val popupBar: Stops? = null,
    val qsTiles: Stops? = null,
    val qsTilesOff: Stops? = null,
    val qsTileRadial: Boolean = false,
    val qsTileOffRadial: Boolean = false,
    val altBrightnessBar: Boolean = false,
    val altBrightnessFullPanel: Boolean = false,
    val altBrightnessUnfilled: DayNight? = null,
    val altBrightnessThicknessDp: Float = 0f,
    val usesGlyphArt: Boolean = false,
    val themesQsDetails: Boolean = false,
    val cardOutline: CardOutlineStyle = CardOutlineStyle(),
    /** Quick panel header colour: date and buttons. */
    val qsHeader: DayNight? = null,
    /** Notification small icon glyph and badge colours. */
    private val notificationGlyphs: DayNight? = null,
    private val notificationBadges: DayNight? = null,
) {
    data class DayNight(val day: Int, val night: Int) {
        fun pick(night: Boolean): Int =
            if (night) this.night.takeIf { it != 0 } ?: day else day.takeIf { it != 0 } ?: this.night
    }

    data class Stops(val day: List<Int>, val night: List<Int>) {
        fun pick(night: Boolean): List<Int> =
            if (night) this.night.ifEmpty { day } else day.ifEmpty { this.night }
    }

    /** The media text colour as Compose's packed colour, or null when the link has none. */
    fun mediaTextColor(night: Boolean): Long? = mediaText?.pick(night)?.let(::composeColor)

    /**
     * The lock-screen status bar tint in place of [current]: a light stock tint means the bar sits
     * on a dark background, so the on-dark colour is taken, else the on-light one.
     */
    fun lockScreenTint(night: Boolean, current: Int): Int? =
        (if (luminance(current) > 0.5f) iconsOnDark else iconsOnLight)?.pick(night)

    fun notificationGlyph(night: Boolean): Int? = notificationGlyphs?.pick(night)

    fun notificationBadge(night: Boolean): Int? = notificationBadges?.pick(night)

    companion object {
        val NONE = ThemeLink()

        /** A pair, or null when neither colour is set. */
        fun dayNight(day: Int, night: Int): DayNight? =
            if (day == 0 && night == 0) null else DayNight(day, night)

        /** Compose's packed sRGB colour: the ARGB int in the high 32 bits. */
        fun composeColor(argb: Int): Long = (argb.toLong() and 0xFFFFFFFFL) shl 32

        /** The centred crop of a [bw]×[bh] bitmap that covers a [w]×[h] target. */
        fun coverCrop(bw: Int, bh: Int, w: Int, h: Int): IntArray = notificationCoverCrop(bw, bh, w, h)

        /** Relative luminance, 0 … 1. */
        fun luminance(argb: Int): Float = Color.luminance(argb)
    }
}
