package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import com.android.systemui.volume.view.SecRoundedCornerSeekBarDrawable
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The rules the bars and tile backgrounds rest on: stop picking, track textures, the low-volume cap. */
@RunWith(RobolectricTestRunner::class)
class BarRulesTest {
    private val a = 0xFFFF5722.toInt()
    private val b = 0xFF00BCD4.toInt()
    private val c = 0xFF8BC34A.toInt()

    /** Records each rect drawn as "colour/shader". */
    private class Recording : Canvas(Bitmap.createBitmap(300, 40, Bitmap.Config.ARGB_8888)) {
        val rects = ArrayList<String>()
        val rounds = ArrayList<String>()
        val alphas = ArrayList<Int>()
        override fun drawRect(rect: RectF, paint: Paint) {
            rects += "${Integer.toHexString(paint.color)}/${paint.shader?.javaClass?.simpleName}"
            alphas += paint.alpha
        }
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
            rounds += "$rx/${paint.alpha}/${paint.shader?.javaClass?.simpleName}"
        }
    }

    @Test
    fun barsAndTilesPickTheirStops() {
        val styled = EnhancementLink(active = true, barStyle = "gradient", qsTileStyle = "gradient", accentDay = a, secondaryDay = b, surfaceDay = c)
        // Bars: explicit stops (night falls back to day), a native panel stays stock, else the bar style.
        val bars = ThemeLink(qsVolumeBar = ThemeLink.Stops(listOf(a, b, c), emptyList()))
        assertEquals(listOf(a, b, c), QsBars.stopsFor(bars, QsBars.Kind.VOLUME, true))
        assertNull(QsBars.stopsFor(bars.copy(nativePanel = true), QsBars.Kind.VOLUME, false))
        assertEquals(listOf(a, b), QsBars.stopsFor(ThemeLink(enhancements = styled), QsBars.Kind.BRIGHTNESS, false))
        assertNull(QsBars.stopsFor(ThemeLink(enhancements = styled.copy(accentDay = 0)), QsBars.Kind.BRIGHTNESS, false))
        assertNull(QsBars.stopsFor(ThemeLink(enhancements = styled.copy(active = false)), QsBars.Kind.BRIGHTNESS, false))
        assertArrayEquals(intArrayOf(a, b), BrightnessSliderStops.stopsOf(ThemeLink(qsBrightnessBar = ThemeLink.Stops(listOf(a, b), listOf(c))), false))

        // Tiles: a single explicit stop falls through to the style; off tiles build on the surface.
        val single = ThemeLink(qsTiles = ThemeLink.Stops(listOf(c), emptyList()), enhancements = styled)
        assertEquals(listOf(a, b), QsTileBackground.stopsFor(single, false))
        assertFalse(QsTileBackground.hasExplicitStops(single, true, false))
        assertEquals(listOf(c, a), QsTileBackground.offStopsFor(single, false))
        assertEquals(listOf(a, a), QsTileBackground.styleStops("gradient", a and 0xFFFFFF, 0, false))
        assertNull(QsTileBackground.styleStops("unknown", a, b, false))
        // View tiles guess the state from the circle colour where none is given.
        assertEquals(2, QsTileViewBackground.stateOf(null, a, a, b, c))
        assertEquals(1, QsTileViewBackground.stateOf(null, b, a, b, c))
        assertEquals(0, QsTileViewBackground.stateOf(null, a, a, a, c))
        assertEquals(1, QsTileViewBackground.stateOf(1, a, a, b, c))

        // Volume popup: a native volume panel is left alone, linked stops win, else the stock colours.
        var asked = false
        val stock = { asked = true; intArrayOf(c, c) }
        assertNull(VolumeBarStops.selected(ThemeLink(popupBar = ThemeLink.Stops(listOf(a), emptyList()), nativeVolume = true), false, stock))
        assertFalse(asked)
        assertArrayEquals(intArrayOf(a, a), VolumeBarStops.selected(ThemeLink(popupBar = ThemeLink.Stops(listOf(a), emptyList())), false, stock))
        assertArrayEquals(intArrayOf(a, b, c), VolumeBarStops.linked(listOf(a, b, c, 0xFF000000.toInt())))
        assertArrayEquals(intArrayOf(c, c), VolumeBarStops.selected(ThemeLink(), false, stock))
        assertNull(VolumeBarStops.stops(b, 0x80FF0000.toInt()))
        assertArrayEquals(intArrayOf(a, 0xFF123456.toInt()), VolumeBarStops.stops(0x00123456, a, 0xFF123456.toInt()))
        assertArrayEquals(intArrayOf(a, c, b), VolumeBarStops.stops(b, a, c))
        // Quick panel volume slider without a picture: the first stop of a pack design only.
        val pack = ThemeLink(qsVolumeBar = ThemeLink.Stops(listOf(b, c), emptyList()), qsVolumePackDesign = true)
        assertEquals(b, BrightnessSliderStops.volumeFallback(pack, false))
        assertNull(BrightnessSliderStops.volumeFallback(pack.copy(nativePanel = true), false))
        assertNull(BrightnessSliderStops.volumeFallback(pack.copy(qsVolumePackDesign = false), false))
    }

    private fun track(progress: Drawable = GradientDrawable().apply { setColor(Color.RED) }): LayerDrawable =
        LayerDrawable(arrayOf(GradientDrawable().apply { setColor(Color.GRAY) }, progress)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
            setBounds(0, 0, 300, 40)
        }

    @Test
    fun trackTexturesAreSwappedInForOneDrawAndGivenBack() {
        val picture = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)
        val layer = track()
        val canvas = Recording()

        // A picture: the progress shape draws it, the background under it a composite of both.
        val frame = BrightnessSliderStops.beginTrack(layer, picture)!!
        layer.draw(canvas)
        assertEquals(listOf("ffffffff/BitmapShader", "ffffffff/BitmapShader"), canvas.rects)
        frame.restore()
        canvas.rects.clear()
        layer.draw(canvas)
        assertEquals(listOf("ff888888/null", "ffff0000/null"), canvas.rects)

        // No picture: a flat colour fills the progress only; with neither there is no frame.
        canvas.rects.clear()
        BrightnessSliderStops.beginTrack(layer, null, Color.BLUE)!!.also { layer.draw(canvas) }.restore()
        assertEquals(listOf("ff888888/null", "ff0000ff/null"), canvas.rects)
        assertNull(BrightnessSliderStops.beginTrack(layer, null))
        assertNull(BrightnessSliderStops.beginTrack(ColorDrawable(Color.RED), picture))
        // Only rectangle shapes take a texture.
        assertNull(BrightnessSliderStops.beginTrack(track(GradientDrawable().apply { shape = GradientDrawable.OVAL }), null, Color.BLUE))

        // The volume popup's background is overdrawn once, translucent, and keeps its own paint.
        canvas.rects.clear()
        val background = layer.getDrawable(0) as GradientDrawable
        assertTrue(ViewProgressTexture.overdraw(canvas, listOf(background), picture, null))
        background.draw(canvas)
        assertEquals(listOf("40ffffff/BitmapShader", "ff888888/null"), canvas.rects)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun lowVolumeCapIsCoveredWhileItsColoursAreCleared() {
        assertNull(LowVolumeTrack.bind(GradientDrawable::class.java))
        val low = LowVolumeTrack.bind(SecRoundedCornerSeekBarDrawable::class.java)!!
        val bar = SecRoundedCornerSeekBarDrawable(ColorDrawable(), 0x11, 0x22, 0x33).apply {
            buttonColor = 0x44
            setBounds(0, 0, 400, 100)
        }
        // The cap is the fill no longer than one height: 100 * 10000 / 400.
        bar.level = 2500
        assertTrue(low.isCap(bar))
        bar.level = 2501
        assertFalse(low.isCap(bar))

        val picture = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888))
        bar.level = 1000
        val frame = low.begin(bar, canvas, picture)!!
        // The cover is clipped to the cap square at the bar's start.
        assertEquals(Rect(0, 0, 100, 100), canvas.clipBounds)
        assertEquals(listOf(-1, 0x22, -1, Color.TRANSPARENT), listOf(bar.startColor, bar.gradientColor, bar.endColor, bar.buttonColor))
        frame.finish(true)
        assertEquals(listOf(0x11, 0x22, 0x33, 0x44), listOf(bar.startColor, bar.gradientColor, bar.endColor, bar.buttonColor))
        assertEquals(1, canvas.saveCount)
        bar.level = 0
        assertNull(low.begin(bar, canvas, picture))
    }

    private fun corners(shader: Shader): List<Float> {
        val m = Matrix().also { shader.getLocalMatrix(it) }
        // The picture's origin, its far end along its width, and its far side.
        return floatArrayOf(0f, 0f, 100f, 0f, 0f, 10f).also(m::mapPoints).map { Math.round(it * 10) / 10f }
    }

    @Test
    fun trackPictureRunsAlongTheBarInItsDirection() {
        val picture = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)
        val fitter = BarTrackShader()
        assertEquals(listOf(0f, 0f, 300f, 0f, 0f, 40f), corners(fitter.fit(picture, 0f, 0f, 300f, 40f)!!))
        assertEquals(listOf(300f, 0f, 0f, 0f, 300f, 40f), corners(fitter.fit(picture, 0f, 0f, 300f, 40f, reversed = true)!!))
        assertEquals(listOf(40f, 0f, 40f, 300f, 0f, 0f), corners(fitter.fit(picture, 0f, 0f, 40f, 300f, vertical = true)!!))
        assertEquals(listOf(0f, 300f, 0f, 0f, 40f, 300f), corners(fitter.fit(picture, 0f, 0f, 40f, 300f, true, true)!!))
        assertNull(fitter.fit(picture, 0f, 0f, 0f, 40f))
        assertNull(fitter.fit(picture, Float.NaN, 0f, 300f, 40f))

        // Only a gradient fill is replaced, and the gradient is handed back.
        val gradient = LinearGradient(0f, 0f, 1f, 0f, Color.RED, Color.BLUE, Shader.TileMode.CLAMP)
        val paint = Paint().apply { shader = gradient }
        assertSame(gradient, fitter.replaceGradient(paint, picture, 0f, 0f, 300f, 40f, false, false))
        assertTrue(paint.shader is BitmapShader)
        assertNull(fitter.replaceGradient(Paint(), picture, 0f, 0f, 300f, 40f, false, false))

        // The dim lies at a quarter opacity, rounded where the track is.
        val canvas = Recording()
        val dim = BarTrackDim()
        val art = RectF(0f, 0f, 300f, 40f)
        assertTrue(dim.draw(canvas, picture, art, 0f, 0f, art, false, false))
        assertTrue(dim.draw(canvas, picture, art, 20f, 20f, art, false, false))
        assertFalse(dim.draw(canvas, picture, art, 20f, 20f, RectF(0f, 0f, 0f, 40f), false, false))
        assertEquals(listOf(BarTrackDim.ALPHA), canvas.alphas)
        assertEquals(listOf("20.0/64/BitmapShader"), canvas.rounds)

        // A fill hugging the far end runs reversed; a full or centred one takes the bar's default.
        assertFalse(QsBars.anchoredAtEnd(300f, 0f, 200f, true))
        assertTrue(QsBars.anchoredAtEnd(300f, 100f, 300f, false))
        assertTrue(QsBars.anchoredAtEnd(300f, 50f, 250f, true))
        assertTrue(QsBars.coversTrack(300f, 40f, 0.2f, 0f, 299.7f, 40f))
        assertFalse(QsBars.coversTrack(300f, 40f, 0f, 0f, 150f, 40f))
    }
}
