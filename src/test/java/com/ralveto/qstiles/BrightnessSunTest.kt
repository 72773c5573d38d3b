/*
 * Checks that the brightness slider's Lottie sun is replaced by one of three bitmaps chosen by
 * animation progress. shown loads an asset through the hooked fromAssetSync and wraps its
 * composition in a drawable. frame sets the root layer's progress and draws it into a DrawLog. The
 * companion's three solid bitmaps are compared by identity to tell which level was drawn. Where no
 * art applies, the test expects Lottie's own magenta fill in the log. A last test checks SunArt's
 * level thresholds, art box, asset name matching and link rule directly.
 */
package com.ralveto.qstiles

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.android.systemui.samsung.quicksetting.ui.common.util.BrightnessLottieCompositionHolder
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrightnessSunTest {
    /**
     * A non-null mediaText is what SunArt.drawsArt requires, as sunArtRules shows.
     */
    private val mediaText = ThemeLink.DayNight(Color.WHITE, Color.WHITE)

    /** System UI loads [asset] and shows it in a Lottie drawable. */
    private fun shown(asset: String): LottieDrawable {
        // fromAssetSync is static, so it is invoked through the hooks with a null receiver.
        val load = LottieCompositionFactory::class.java.getMethod("fromAssetSync", Context::class.java, String::class.java)
        val result = XposedBridge.invokeHooked(load, null, systemUi, asset)!!
        // The composition is read from the result's private value field by reflection.
        val composition = result.javaClass.getDeclaredField("value").apply { isAccessible = true }.get(result)
        return LottieDrawable().apply { setComposition(composition as LottieComposition) }
    }

    /** Draws the root layer at [progress] as Lottie's frame would. */
    private fun frame(sun: LottieDrawable, progress: Float, alpha: Int = 255) = DrawLog().also {
        sun.compositionLayer.setProgress(progress)
        // Calls drawLayer directly so the hooked layer draw runs without a full drawable draw
        // pass.
        hostCall(sun.compositionLayer, "drawLayer", it, Matrix(), alpha)
    }

    @Test
    fun brightnessSunIsDrawnFromThePacksBitmapForItsLevel() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(mediaText = mediaText, tileColours = true))
        // Confirms the sun hook was installed for this link before anything is drawn.
        assertTrue("sun" in ThemeLinkReader.installedHooks)
        val sun = shown("qs/brightness_icon.json")

        // 0.1 falls at or below the low threshold, 0.5 lies in the middle band, and 0.9 is at or
        // above the full threshold.
        for ((progress, art) in listOf(0.1f to low, 0.5f to medium, 0.9f to full)) {
            // The layer alpha of 200 must reach the bitmap's paint. A save count of 1 shows every
            // save was restored.
            val canvas = frame(sun, progress, alpha = 200)
            assertEquals(listOf(art), canvas.bitmaps.map { it.bitmap })
            assertEquals(200, canvas.bitmaps.single().alpha)
            assertTrue(canvas.fills.isEmpty())
            assertEquals(1, canvas.saveCount)
        }
    }

    @Test
    fun theHoldersSunIsArtTooAndLottieDrawsTheRest() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(mediaText = mediaText, tileColours = true))
        // A composition taken from the holder gets the same treatment as one loaded by asset name.
        val held = hostCall(BrightnessLottieCompositionHolder(), "getComposition", systemUi) as LottieComposition
        assertEquals(listOf(full), frame(LottieDrawable().apply { setComposition(held) }, 1f).bitmaps.map { it.bitmap })

        // An asset that is no sun, or a link that asks for no art, leaves the frame to Lottie.
        assertEquals(listOf(Color.MAGENTA), frame(shown("qs/wifi_icon.json"), 0.5f).fills)
        // This name has no qs/ prefix; a name like this still matches isSunAsset in sunArtRules.
        val sun = shown("brightness_icon_night.json")
        // No mediaText leaves the frame to Lottie, and so does tileColours being off below.
        setLink(ThemeLink(mediaText = null, tileColours = true))
        assertEquals(listOf(Color.MAGENTA), frame(sun, 0.5f).fills)
        setLink(ThemeLink(mediaText = mediaText, tileColours = false))
        assertEquals(listOf(Color.MAGENTA), frame(sun, 0.5f).fills)
    }

    // One System UI per process: the sun keeps the context of its first load.
    private companion object {
        /**
         * Each level's bitmap is a solid colour, so the three are distinct objects.
         */
        fun solid(colour: Int) = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        val low = solid(Color.RED)
        val medium = solid(Color.GREEN)
        val full = solid(Color.BLUE)
        /**
         * A single context is shared, because the sun keeps the context of its first load.
         */
        val systemUi = SystemUiContext(mapOf("ic_brightness_low" to low, "ic_brightness_medium" to medium, "ic_brightness_full" to full))
    }

    @Test
    fun sunArtRules() {
        // At or below 0.2 gives LOW, from 0.21 to 0.79 gives MEDIUM, and 0.8 or more gives FULL.
        // Negative values and NaN fall back to LOW.
        assertEquals(listOf(SunArt.LOW, SunArt.LOW, SunArt.MEDIUM, SunArt.MEDIUM, SunArt.FULL, SunArt.FULL, SunArt.LOW, SunArt.LOW),
            listOf(0f, 0.2f, 0.21f, 0.79f, 0.8f, 1.5f, -1f, Float.NaN).map(SunArt::levelFor))
        // A square of the shorter side is centred. For 100 by 60, the left edge is (100-60)/2 =
        // 20, giving 20,0,80,60.
        assertArrayEquals(intArrayOf(20, 0, 80, 60), SunArt.artBox(100, 60))
        assertArrayEquals(intArrayOf(0, 20, 60, 80), SunArt.artBox(60, 100))
        // A zero side yields no box.
        assertNull(SunArt.artBox(0, 60))
        assertTrue(SunArt.isSunAsset("brightness_icon.json"))
        assertTrue(SunArt.isSunAsset("qs/brightness_icon_dark.json"))
        // Only names starting brightness_icon match, so a name with an auto_ prefix does not.
        assertFalse(SunArt.isSunAsset("qs/auto_brightness_icon.json"))
        assertFalse(SunArt.isSunAsset(null))
        assertTrue(SunArt.drawsArt(ThemeLink(mediaText = mediaText)))
        assertFalse(SunArt.drawsArt(ThemeLink()))
    }
}
