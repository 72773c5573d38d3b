/*
 * Holds the numbers and color math for the blurred now-bar surfaces. It converts user percentages
 * into a blur radius or an alpha, rewrites the alpha byte of packed ARGB ints, and runs luminance
 * tests that choose a dark foreground or a contrast shadow. It also builds the sheen and border
 * gradients. Every function is stateless and reads alpha from the top byte. NowBarCapsuleGradient
 * and NowBarSpecularBorderDrawable call the two shader factories while drawing.
 */
package com.ralveto.qstiles.hooks

import android.graphics.LinearGradient
import android.graphics.Shader
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

object NowBarBlurSpec {
    const val CURVE = 0f
    const val DARK_CONTENT_COLOR = 0xEB111318.toInt()
    const val CONTRAST_SHADOW_COLOR = 0x7A000000
    const val MIN_RADIUS_PX = 16
    const val MAX_RADIUS_PX = 100
    const val DEFAULT_BLUR_INTENSITY = 60
    const val DEFAULT_TINT_OPACITY = 60
    const val MIN_TINT_OPACITY = 25
    const val MAX_TINT_OPACITY = 85
    const val SHEEN_TOP_COLOR = 0x1AFFFFFF
    const val SHEEN_BOTTOM_COLOR = 0x00FFFFFF
    const val BORDER_START_COLOR = 0x52FFFFFF
    const val BORDER_MID_COLOR = 0x24FFFFFF
    const val BORDER_END_COLOR = 0x1AFFFFFF

    const val SATURATION = 0.38f
    const val MIN_X = 0f
    const val MAX_X = 255f
    fun minY(isDarkMode: Boolean): Float = if (isDarkMode) 12f else 16f
    fun maxY(isDarkMode: Boolean): Float = if (isDarkMode) 226f else 236f

    /**
     * Maps 0..100 linearly onto MIN_RADIUS_PX..MAX_RADIUS_PX after clamping; for example, the
     * default 60 gives 16 + 84 × 0.6 = 66.4, which rounds to 66.
     */
    fun radiusPxFromPercent(intensityPercent: Int): Int {
        val clamped = intensityPercent.coerceIn(0, 100)
        val ratio = clamped / 100f
        return (MIN_RADIUS_PX + (MAX_RADIUS_PX - MIN_RADIUS_PX) * ratio).roundToInt()
    }

    fun tintAlphaFromPercent(tintOpacityPercent: Int): Int {
        // The percentage is clamped to MIN_TINT_OPACITY..MAX_TINT_OPACITY first, so 10 behaves
        // like 25 (alpha 64), 60 gives alpha 153 and 85 gives 217.
        val clamped = tintOpacityPercent.coerceIn(MIN_TINT_OPACITY, MAX_TINT_OPACITY)
        return ((clamped / 100f) * 255f).roundToInt().coerceIn(0, 255)
    }

    fun applyTintOpacity(rgbOrArgb: Int, tintOpacityPercent: Int): Int {
        val alpha = tintAlphaFromPercent(tintOpacityPercent)
        // The source alpha is thrown away and replaced, not scaled.
        return (alpha shl 24) or (rgbOrArgb and 0x00FFFFFF)
    }

    fun applyOpacityPercent(rgbOrArgb: Int, opacityPercent: Int): Int {
        // The 15 percent floor means the result alpha is never below 38 (0.15 × 255 = 38.25,
        // rounded).
        val clamped = opacityPercent.coerceIn(15, 100)
        val alpha = ((clamped / 100f) * 255f).roundToInt().coerceIn(0, 255)
        return (alpha shl 24) or (rgbOrArgb and 0x00FFFFFF)
    }

    fun scaleAlpha(argb: Int, scale: Float): Int {
        // ushr keeps the alpha in 0..255 even when the top bit is set. scale is clamped to 0..1,
        // so an alpha of 0x52 (82) at scale 0.5 becomes 41.
        val alpha = (((argb ushr 24) and 0xFF) * scale.coerceIn(0f, 1f)).roundToInt().coerceIn(0, 255)
        return (alpha shl 24) or (argb and 0x00FFFFFF)
    }

    fun midpointRgb(startArgb: Int, endArgb: Int): Int {
        val sr = (startArgb shr 16) and 0xFF
        val sg = (startArgb shr 8) and 0xFF
        val sb = startArgb and 0xFF
        val er = (endArgb shr 16) and 0xFF
        val eg = (endArgb shr 8) and 0xFF
        val eb = endArgb and 0xFF
        // Each channel is averaged with integer division, and the result is always fully opaque,
        // so callers that need the averaged alpha must splice it back in, as needsContrastShadow
        // does.
        return (0xFF shl 24) or (((sr + er) / 2) shl 16) or (((sg + eg) / 2) shl 8) or ((sb + eb) / 2)
    }

    fun relativeLuminance(rgb: Int): Float {
        fun channel(value: Int): Float {
            val c = value / 255f
            // Undoes the sRGB transfer curve for each channel before the luminance weights are
            // applied; the alpha bits are ignored.
            return if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
        }
        val r = channel((rgb shr 16) and 0xFF)
        val g = channel((rgb shr 8) and 0xFF)
        val b = channel(rgb and 0xFF)
        return 0.2126f * r + 0.7152f * g + 0.0722f * b
    }

    fun effectiveLuminance(argb: Int, isBlurGradient: Boolean): Float {
        val alpha = ((argb ushr 24) and 0xFF) / 255f
        // Blends the color's luminance over an assumed backdrop luminance, which is lighter for
        // the blur gradient; for example, luminance 1.0 at alpha 0.5 over the blur backdrop gives
        // 0.5 + 0.17 = 0.67.
        val backdrop = if (isBlurGradient) 0.34f else 0.14f
        val composite = alpha * relativeLuminance(argb) + (1f - alpha) * backdrop
        return composite
    }

    fun needsDarkForeground(startArgb: Int, endArgb: Int, isBlurGradient: Boolean): Boolean {
        val luminance = minOf(
            effectiveLuminance(startArgb, isBlurGradient),
            effectiveLuminance(endArgb, isBlurGradient),
        )
        // Uses the darker of the two ends, so both ends must reach 0.68 before a dark foreground
        // is chosen.
        return luminance >= 0.68f
    }

    fun needsContrastShadow(startArgb: Int, endArgb: Int, isBlurGradient: Boolean): Boolean {
        // Returns false whenever a dark foreground is chosen, so the two results are never both
        // true.
        if (needsDarkForeground(startArgb, endArgb, isBlurGradient)) {
            return false
        }
        val mid = midpointRgb(startArgb, endArgb)
        // The alphas are averaged separately because midpointRgb always returns 0xFF alpha.
        val midAlpha = ((((startArgb ushr 24) and 0xFF) + ((endArgb ushr 24) and 0xFF)) / 2)
        val midArgb = (midAlpha shl 24) or (mid and 0x00FFFFFF)
        val effectiveMax = maxOf(
            effectiveLuminance(startArgb, isBlurGradient),
            effectiveLuminance(endArgb, isBlurGradient),
            effectiveLuminance(midArgb, isBlurGradient),
        )
        // Takes the brightest of start, end and midpoint, so one stop at or above 0.44 is enough
        // to ask for the shadow.
        return effectiveMax >= 0.44f
    }

    fun createTopSheenShader(
        top: Float,
        height: Float,
        visibility: Float,
    ): LinearGradient {
        // Visibility only scales the top color's alpha; SHEEN_BOTTOM_COLOR already has zero alpha,
        // so it is left as is.
        val vis = visibility.coerceIn(0f, 1f)
        // The sheen fades out over the top 55% of the height, and at least 1 px, so the two
        // gradient endpoints never coincide.
        val sheenBottom = max(1f, height * 0.55f)
        val y1 = top + sheenBottom
        return LinearGradient(
            0f,
            top,
            0f,
            y1,
            scaleAlpha(SHEEN_TOP_COLOR, vis),
            SHEEN_BOTTOM_COLOR,
            Shader.TileMode.CLAMP,
        )
    }

    fun createSpecularBorderShader(
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        visibility: Float,
    ): LinearGradient {
        val vis = visibility.coerceIn(0f, 1f)
        val colors = intArrayOf(
            scaleAlpha(BORDER_START_COLOR, vis),
            scaleAlpha(BORDER_MID_COLOR, vis),
            scaleAlpha(BORDER_END_COLOR, vis),
        )
        // The middle stop sits 45% of the way along the diagonal from (left, top) to (right,
        // bottom).
        val positions = floatArrayOf(0f, 0.45f, 1f)
        return LinearGradient(
            left,
            top,
            right,
            bottom,
            colors,
            positions,
            Shader.TileMode.CLAMP,
        )
    }
}
