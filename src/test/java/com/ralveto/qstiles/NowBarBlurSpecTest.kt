/*
 * Checks NowBarBlurSpec's colour arithmetic: percent-to-radius and percent-to-alpha mapping with
 * clamps, replacing or scaling a colour's alpha while its RGB stays, per-channel midpoints, and
 * the luminance tests that choose a dark foreground or a contrast shadow.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.hooks.NowBarBlurSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NowBarBlurSpecTest {

    @Test
    fun percentagesMapOntoRadiusAndAlphaWithinTheirClamps() {
        // 60% gives a 66 px radius. Values below 0 clamp to 16 and values above 100 clamp to 100.
        assertEquals(66, NowBarBlurSpec.radiusPxFromPercent(60))
        assertEquals(16, NowBarBlurSpec.radiusPxFromPercent(-5))
        assertEquals(100, NowBarBlurSpec.radiusPxFromPercent(150))
        // 60% gives 0.6 × 255 = 153. 10% and 100% land on 64 and 217, about 25% and 85% of 255, so
        // the percent is held in that band.
        assertEquals(64, NowBarBlurSpec.tintAlphaFromPercent(10))
        assertEquals(153, NowBarBlurSpec.tintAlphaFromPercent(60))
        assertEquals(217, NowBarBlurSpec.tintAlphaFromPercent(100))
        // The tint's alpha is replaced by 60%, which is 0x99 = 153, and its RGB is kept.
        assertEquals(0x99123456.toInt(), NowBarBlurSpec.applyTintOpacity(0x11123456, 60))
        // 5% yields 0x26 = 38, about 15% of 255, so low percents are raised. 100% gives full alpha
        // even from a zero alpha.
        assertEquals(0x26123456, NowBarBlurSpec.applyOpacityPercent(0xFF123456.toInt(), 5))
        assertEquals(0xFF123456.toInt(), NowBarBlurSpec.applyOpacityPercent(0x00123456, 100))
    }

    @Test
    fun alphaScalingAndMidpointKeepTheColourBytes() {
        // A factor of 0.5 halves the alpha of BORDER_START_COLOR and keeps its white RGB.
        assertEquals(0x29FFFFFF, NowBarBlurSpec.scaleAlpha(NowBarBlurSpec.BORDER_START_COLOR, 0.5f))
        // Factors are held to 0..1: −1 gives alpha 0 and 3 keeps the full alpha.
        assertEquals(0x00ABCDEF, NowBarBlurSpec.scaleAlpha(0xFFABCDEF.toInt(), -1f))
        assertEquals(0xFFABCDEF.toInt(), NowBarBlurSpec.scaleAlpha(0xFFABCDEF.toInt(), 3f))
        // Each channel is averaged, so (0 + 255) / 2 = 0x7F, and the result is always opaque
        // whatever the inputs' alpha.
        assertEquals(0xFF7F7F7F.toInt(), NowBarBlurSpec.midpointRgb(0x00000000, 0x00FFFFFF))
        assertEquals(0xFF804020.toInt(), NowBarBlurSpec.midpointRgb(0xFF804020.toInt(), 0x10804020))
    }

    @Test
    fun foregroundFollowsTheDarkerEndAndTheShadowNeverJoinsDarkText() {
        // The same white counts for less when half-transparent over the blur, 0.67. A fully
        // transparent white off the blur still reads 0.14.
        assertEquals(0.67f, NowBarBlurSpec.effectiveLuminance(0x80FFFFFF.toInt(), true), 0.01f)
        assertEquals(0.14f, NowBarBlurSpec.effectiveLuminance(0x00FFFFFF, false), 0.001f)
        val white = 0xFFFFFFFF.toInt()
        val black = 0xFF000000.toInt()
        // Two white ends ask for dark text. With a black end they do not, and a shadow is used
        // instead.
        assertTrue(NowBarBlurSpec.needsDarkForeground(white, white, false))
        assertFalse(NowBarBlurSpec.needsDarkForeground(white, black, false))
        // A shadow is never added when the text is dark, and not over two black ends.
        assertFalse(NowBarBlurSpec.needsContrastShadow(white, white, false))
        assertTrue(NowBarBlurSpec.needsContrastShadow(white, black, false))
        assertFalse(NowBarBlurSpec.needsContrastShadow(black, black, false))
        // A half-transparent light tint over the blur backdrop is bright enough to want a shadow.
        assertTrue(NowBarBlurSpec.needsContrastShadow(0x80FFFFFF.toInt(), 0x80FFFFFF.toInt(), true))
        // The bright translucent tint wants a shadow but not dark text, so the two tests stay
        // exclusive here too.
        assertFalse(NowBarBlurSpec.needsDarkForeground(0x80FFFFFF.toInt(), 0x80FFFFFF.toInt(), true))
    }
}
