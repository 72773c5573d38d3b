package com.ralveto.qstiles

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Art names are matched exactly by emptyPlayerTint, artFor and callers, so renaming one changes
 * which drawable gets tinted.
 */
object PlayerLook {
    const val PLAY_ART = "sec_media_player"
    const val PAUSE_ART = "sec_media_pause"

    /** Animation that swaps the play and pause art. */
    const val PLAY_PAUSE_ANIMATION = "media_play_pause_play"

    const val PLAY_GREEN = 0xFF00C853.toInt()
    const val PAUSE_RED = 0xFFFF1744.toInt()

    /**
     * Null leaves the art untinted, which covers PAUSE_ART; next and previous take the accent with
     * alpha forced to full.
     */
    fun emptyPlayerTint(name: String?, accent: Int): Int? =
        when (name) {
            PLAY_ART -> PLAY_GREEN
            NEXT_ART, PREVIOUS_ART -> 0xFF000000.toInt() or accent
            else -> null
        }

    const val PREVIOUS_ANIMATION = "media_prev"
    const val NEXT_ANIMATION = "media_next"

    const val PREVIOUS_ART = "sec_media_preview"
    const val NEXT_ART = "sec_media_next"

    /** The art names each animation drives. */
    fun artFor(animation: String?): List<String> =
        when (animation) {
            // Play-pause drives two pieces of art; any unknown or null animation drives none.
            PLAY_PAUSE_ANIMATION -> listOf(PLAY_ART, PAUSE_ART)
            NEXT_ANIMATION -> listOf(NEXT_ART)
            PREVIOUS_ANIMATION -> listOf(PREVIOUS_ART)
            else -> emptyList()
        }

    /** Alpha range of the stock translucent white circle. */
    private val STOCK_CIRCLE_ALPHA = 10..42

    fun isStockCircle(color: Long): Boolean {
        // The upper word is the ARGB int, so its top byte is the alpha checked below.
        if (color and 0xFFFFFFFFL != 0L) return false  // low word holds the colour space, sRGB is 0
        val red = (color ushr 32).toInt()
        if (red and 0xFFFFFF != 0xFFFFFF) return false  // the colour must be white
        val alpha = red ushr 24
        // An alpha of 10 to 42 out of 255 counts as stock; opaque white is rejected here.
        return alpha in STOCK_CIRCLE_ALPHA
    }

    const val INK_WHITE = 0xFFFFFFFF.toInt()
    const val INK_BLACK = 0xFF000000.toInt()
    /**
     * Equals 0xFFFFFFFF_00000000: opaque white in the upper word, sRGB colour space in the lower.
     */
    private const val WHITE_PACKED = -4294967296L
    const val MIN_INK_CONTRAST = 3.0

    fun inkOn(circle: Int): Int {
        // Black is preferred; for example, a pure white circle gives black a ratio of 21, far
        // above 3.
        val background = circle or 0xFF000000.toInt()  // judged as fully opaque
        return if (contrast(INK_BLACK, background) >= MIN_INK_CONTRAST) INK_BLACK else INK_WHITE
    }

    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // Order of a and b does not matter; the ratio runs from 1 to 21.
        return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
    }

    /** Relative luminance as WCAG defines it, from linearised sRGB channels. */
    fun luminance(argb: Int): Double {
        fun channel(shift: Int): Double {
            // Alpha is never read; only the red, green and blue bytes count.
            val c = ((argb ushr shift) and 0xFF) / 255.0
            return if (c <= 0.04045) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
        }
        return 0.2126 * channel(16) + 0.7152 * channel(8) + 0.0722 * channel(0)
    }

    const val SYMBOL_SHARE = 0.75f

    /**
     * For example, alpha 200 at the 0.75 share gives 150; out-of-range inputs are clamped first.
     */
    fun shareOf(alpha: Int, share: Float): Int =
        Math.round(alpha.coerceIn(0, 255) * share.coerceIn(0f, 1f))

    /** Centred square for the symbol, [SYMBOL_SHARE] of the short side. */
    fun symbolBox(width: Int, height: Int): IntArray? {
        if (width <= 0 || height <= 0) return null
        // For example, 100 by 60 gives side 45 and box 27, 7, 72, 52 as left, top, right, bottom;
        // an odd remainder goes right or down.
        val side = Math.round(minOf(width, height) * SYMBOL_SHARE).coerceAtLeast(1)
        val x = (width - side) / 2
        val y = (height - side) / 2
        return intArrayOf(x, y, x + side, y + side)
    }

    /** Zero at the ends, one mid-transition, smoothstepped in between. */
    fun pauseShare(p: Float): Float {
        if (p.isNaN()) return 0f
        // For example, p of 0.25 gives deviation 0.5 and share 0.5; p of 0.5 gives 1.
        val deviation = (1f - abs(1f - p.coerceIn(0f, 1f) * 2f)).coerceIn(0f, 1f)
        return deviation * deviation * (3f - 2f * deviation)
    }

    const val PULSE_DEPTH = 0.2f

    /** One sine arch — full scale at rest (both states full), down to 1 - depth mid-swap. */
    fun pulseScale(p: Float): Float {
        if (p.isNaN()) return 1f
        // p of 0.5 gives 0.8; NaN and the ends give 1.
        return 1f - PULSE_DEPTH * sin(p.coerceIn(0f, 1f) * PI).toFloat()
    }

    const val ACTION_PAUSE = 2L

    const val ACTION_PLAY = 4L

    /**
     * The result is always opaque; without play-pause, or for other actions, the accent is used.
     */
    fun circleColour(playPause: Boolean, playbackAction: Long, accent: Int): Int = when {
        !playPause -> accent
        playbackAction == ACTION_PLAY -> PLAY_GREEN
        playbackAction == ACTION_PAUSE -> PAUSE_RED
        else -> accent
    }.let { 0xFF000000.toInt() or it }

    /**
     * Only exact opaque sRGB white matches.
     */
    fun isWhite(color: Long): Boolean = color == WHITE_PACKED
}
