package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.compose.ui.graphics.AndroidCanvas
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import com.airbnb.lottie.LottieComposition
import com.android.systemui.qs.bar.VolumeToggleSeekBar
import com.android.systemui.samsung.quicksetting.ui.tiles.BidirectionalBarKt
import com.android.systemui.samsung.quicksetting.ui.tiles.`IconProgressBarKt$$ExternalSyntheticLambda0`
import com.android.systemui.settings.brightness.ToggleSeekBar
import com.android.systemui.volume.view.SecRoundedCornerSeekBarDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A volume bar's value callback, as the Compose bar captures it. */
private class VolumeBarValue : () -> Unit {
    override fun invoke() {}
}

@RunWith(RobolectricTestRunner::class)
class BarsJobTest {
    private val context = RuntimeEnvironment.getApplication()
    private val a = 0xFFFF5722.toInt()
    private val b = 0xFF00BCD4.toInt()
    private val c = 0xFF8BC34A.toInt()

    /** A progress drawable as the sliders carry it: a background layer and a progress layer. */
    private fun track(): LayerDrawable =
        LayerDrawable(arrayOf<Drawable>(GradientDrawable(), GradientDrawable().apply { setColor(0xFF808080.toInt()) })).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }

    @Test
    fun barsTakeTheLinksStops() {
        loadPackage("com.android.systemui")
        val stops = ThemeLink.Stops(listOf(a, b, c), emptyList())
        setLink(ThemeLink(qsBrightnessBar = stops, qsVolumeBar = stops, popupBar = stops, qsVolumePackDesign = true))

        // Quick panel brightness slider: its progress shape is spread with the stops.
        val brightness = ToggleSeekBar(context).apply { progressDrawable = track() }
        val canvas = Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888))
        hostCall(brightness, "onDraw", canvas)
        val fill = (brightness.progressDrawable as LayerDrawable).findDrawableByLayerId(android.R.id.progress) as GradientDrawable
        assertArrayEquals(intArrayOf(a, b, c), fill.colors)

        // Quick panel volume slider with a pack design and no track picture: its fill draws in the first stop.
        val volume = VolumeToggleSeekBar(context).apply { progressDrawable = track(); layout(0, 0, 300, 40) }
        val fills = ArrayList<Int>()
        val recording = object : Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(rect: RectF, paint: Paint) {
                fills += paint.color
                super.drawRect(rect, paint)
            }
        }
        hostCall(volume, "onDraw", recording)
        assertEquals(listOf(a), fills)

        // Volume popup bar: its start, middle and end colours become the stops.
        val popup = SecRoundedCornerSeekBarDrawable(track(), 1, 2, 3)
        hostCall(popup, "setContext", context)
        assertEquals(listOf(a, b, c), listOf(popup.startColor, popup.gradientColor, popup.endColor))

        // Compose bars: the volume bar's fill draw is handed the first and last stop, and its brush all three.
        val onValue = VolumeBarValue()
        val content = `IconProgressBarKt$$ExternalSyntheticLambda0`(LottieComposition(), onValue)
        hostCall(content, "invoke", null, null, null)
        // The platform canvas under the bar notes each round rect's alpha and shader; the scope notes each brush.
        val rounds = ArrayList<String>()
        val platform = object : Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) =
                drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, rx, ry, paint)
            override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
                rounds += "${paint.alpha}/${paint.shader?.javaClass?.simpleName}"
            }
        }
        val brushes = ArrayList<Brush>()
        val scope = object : CanvasDrawScope(AndroidCanvas(platform), 300f.toRawBits().toLong() shl 32 or 40f.toRawBits().toLong()) {
            override fun `drawRoundRect-ZuiqVtQ`(brush: Brush, topLeft: Long, size: Long, cornerRadius: Long) {
                brushes += brush
                super.`drawRoundRect-ZuiqVtQ`(brush, topLeft, size, cornerRadius)
            }
        }
        val draw = BidirectionalBarKt::class.java.declaredMethods.single { it.name.startsWith("draw") }
        val args = arrayOf<Any?>(scope, onValue, 0.5f, null, 1L, 2L, null)
        invokeKeeping(draw, args)
        assertEquals(ThemeLink.composeColor(a), args[4])
        assertEquals(ThemeLink.composeColor(c), args[5])
        assertEquals(listOf(a, b, c).map(ThemeLink::composeColor), (brushes.single() as LinearGradient).colors.map { it.value })

        // With the link's track picture, the Compose bar's track is dimmed in it and its fill drawn in it.
        val sha = "0".repeat(64)
        setBarTracks(BarTrackRefs(volumeDay = sha), mapOf(sha to Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)))
        invokeKeeping(draw, arrayOf(scope, onValue, 0.5f, null, 1L, 2L, null))
        assertEquals(listOf("255/LinearGradient", "64/BitmapShader", "255/BitmapShader"), rounds)
    }
}
