/*
 * Checks that, with tileColours on in the link, multi-coloured tile and volume art keeps its
 * colours while monochrome glyphs keep their tint, and that the TileArt helpers judging colour
 * hold at their thresholds. The View checks put an ImageView under QSIconViewImpl or QPVolumeIcon
 * and drive setImageDrawable, setColorFilter and setImageTintList through hostCall so the hooks
 * run. The Compose checks call applyColorFilter on DrawablePainter and BitmapPainter. Call order
 * matters: a glyph set after colour art is expected to get back the filter and tint it had before.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import com.android.compose.ui.graphics.painter.DrawablePainter
import com.android.systemui.qs.tileimpl.QSIconViewImpl
import com.android.systemui.qs.tileimpl.QSTileImpl
import com.android.systemui.volume.view.icon.QPVolumeIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TileColoursModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A 24 px four-colour pattern in 6 px blocks, which TileArt is expected to judge coloured.
     */
    private val colourArt = bitmap(24, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
    /**
     * White and transparent blocks, a monochrome glyph.
     */
    private val glyph = bitmap(24, Color.WHITE, Color.TRANSPARENT)
    private val white = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

    private fun bitmap(size: Int, vararg colours: Int): Bitmap {
        val b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        // Each 6 × 6 block takes the colour at index (x / 6 + y / 6) modulo the count, so colours
        // run in diagonal bands.
        for (x in 0 until size) for (y in 0 until size) b.setPixel(x, y, colours[(x / 6 + y / 6) % colours.size])
        return b
    }

    /**
     * Pins the Int overload, since setColorFilter also takes a ColorFilter.
     */
    private fun setColorFilter(icon: ImageView, colour: Int) =
        hostCall(icon, "setColorFilter", colour, types = arrayOf(Int::class.javaPrimitiveType!!))

    @Test
    fun colourArtTileAndVolumeIconsKeepTheirColoursWhileGlyphsAreTinted() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(tileColours = true))

        // A single-row tile: its glyph takes the tint, colour art sheds it, the glyph gets it back.
        val tile = ImageView(context).also { QSIconViewImpl(context).addView(it) }
        hostCall(tile, "setImageDrawable", BitmapDrawable(context.resources, glyph))
        setColorFilter(tile, Color.WHITE)
        // Kept to check later that the very same filter object comes back.
        val tint = tile.colorFilter
        assertNotNull(tint)
        hostCall(tile, "setImageDrawable", BitmapDrawable(context.resources, colourArt))
        // Colour art sheds the filter the glyph had.
        assertNull(tile.colorFilter)
        hostCall(tile, "setImageTintList", ColorStateList.valueOf(Color.CYAN))
        // A tint set while colour art shows is held back, not applied.
        assertNull(tile.imageTintList)
        hostCall(tile, "setImageDrawable", BitmapDrawable(context.resources, glyph))
        // Putting the glyph back restores both the earlier filter and the held-back cyan tint.
        assertSame(tint, tile.colorFilter)
        assertEquals(Color.CYAN, tile.imageTintList!!.defaultColor)

        // A volume icon showing colour art is not tinted.
        val volume = ImageView(context).also { QPVolumeIcon(context).addView(it) }
        hostCall(volume, "setImageDrawable", BitmapDrawable(context.resources, colourArt))
        // The filter arrives after the art here and is still refused.
        setColorFilter(volume, Color.WHITE)
        assertNull(volume.colorFilter)

        // A Compose tile paints colour art unfiltered and its glyph filtered.
        val art = InsetDrawable(BitmapDrawable(context.resources, colourArt), 2)
        // The painter reports the filter as handled, yet none lands on the drawable.
        assertEquals(true, hostCall(DrawablePainter(art), "applyColorFilter", white))
        assertNull(art.colorFilter)
        val mono = BitmapDrawable(context.resources, glyph)
        hostCall(DrawablePainter(mono), "applyColorFilter", white)
        // A glyph takes the same filter object.
        assertSame(white, mono.colorFilter)
    }

    @Test
    fun tintIsKeptWhereTheLinkTurnsTileColoursOffOrTheArtIsNoIcon() {
        loadPackage("com.android.systemui")
        // With tileColours off, colour art is tinted like any glyph.
        setLink(ThemeLink(tileColours = false))
        val tile = ImageView(context).also { QSIconViewImpl(context).addView(it) }
        hostCall(tile, "setImageDrawable", BitmapDrawable(context.resources, colourArt))
        setColorFilter(tile, Color.WHITE)
        assertNotNull(tile.colorFilter)
        val art = BitmapDrawable(context.resources, colourArt)
        hostCall(DrawablePainter(art), "applyColorFilter", white)
        assertSame(white, art.colorFilter)

        // With tile colours on, a Compose bitmap keeps its colours only while it is icon-sized.
        setLink(ThemeLink(tileColours = true))
        // This 24 px bitmap is within MAX_ICON_PX, so it keeps its colours.
        val icon = BitmapPainter(AndroidImageBitmap(colourArt))
        hostCall(icon, "applyColorFilter", white)
        assertNull(icon.colorFilter)
        // One pixel over MAX_ICON_PX counts as a picture and is filtered.
        val picture = BitmapPainter(AndroidImageBitmap(bitmap(TileArt.MAX_ICON_PX + 1, Color.RED, Color.BLUE)))
        hostCall(picture, "applyColorFilter", white)
        assertSame(white, picture.colorFilter)
        // An ImageView outside the Quick panel is never touched.
        val other = ImageView(context)
        hostCall(other, "setImageDrawable", BitmapDrawable(context.resources, colourArt))
        setColorFilter(other, Color.WHITE)
        assertNotNull(other.colorFilter)
    }

    @Test
    fun toggleShowsItsStillWhereTheStillIsABitmap() {
        loadPackage("com.android.systemui")
        // ic_qs_still resolves to the colour bitmap, while ic_qs_vector is a resource that is not
        // a bitmap.
        val systemUi = SystemUiContext(mapOf("ic_qs_still" to colourArt), listOf("ic_qs_vector"))
        val animation = ColorDrawable(Color.RED)
        // The icon's id names the still, and the animation is the fallback.
        val still = hostCall(QSTileImpl.AnimationIcon(systemUi.id("ic_qs_still"), animation), "getDrawable", systemUi)
        assertSame(colourArt, (still as BitmapDrawable).bitmap)
        // A still that is no bitmap, or no resource at all, leaves the animation.
        assertSame(animation, hostCall(QSTileImpl.AnimationIcon(systemUi.id("ic_qs_vector"), animation), "getDrawable", systemUi))
        assertSame(animation, hostCall(QSTileImpl.AnimationIcon(0, animation), "getDrawable", systemUi))
    }

    @Test
    fun tileArtJudgesColourFromOpaqueChromaticPixels() {
        // Spread is the largest channel minus the smallest: 0xC8 − 0xAA = 200 − 170 = 30, and for
        // the colour 200 − 100 = 100.
        val grey = 0xFFC8B4AA.toInt() // spread 30
        val colour = 0xFFC87864.toInt() // spread 100
        // 8 % of the visible pixels must be coloured.
        assertTrue(TileArt.hasColour(IntArray(100) { if (it < 8) colour else grey }))
        // 7 of 100 falls short.
        assertFalse(TileArt.hasColour(IntArray(100) { if (it < 7) colour else grey }))
        // Fewer than 16 visible pixels are never judged; pixels under half alpha are not visible.
        assertTrue(TileArt.hasColour(IntArray(16) { colour }))
        assertFalse(TileArt.hasColour(IntArray(15) { colour }))
        // Alpha 0x80 counts as visible, while 0x7F does not.
        assertTrue(TileArt.hasColour(IntArray(16) { colour and 0x80FFFFFF.toInt() }))
        assertFalse(TileArt.hasColour(IntArray(16) { colour and 0x7FFFFFFF }))
        // Sixteen hidden colour pixels and sixteen visible grey ones: none of the visible pixels
        // is coloured.
        assertFalse(TileArt.hasColour(IntArray(32) { if (it < 16) colour and 0x7FFFFFFF else grey }))
        // A spread of 40 is colour, 39 is grey.
        assertTrue(TileArt.hasColour(IntArray(16) { 0xFF285050.toInt() }))
        // Channels 0x29, 0x50, 0x50 give 80 − 41 = 39.
        assertFalse(TileArt.hasColour(IntArray(16) { 0xFF295050.toInt() }))

        // Samples stay inside the bitmap, distinct, on at most a 48 by 48 grid.
        val wide = TileArt.samplePoints(100, 3)
        assertEquals(48 * 3, wide.size)
        assertEquals(wide.size, wide.toSet().size)
        assertTrue(wide.all { (x, y) -> x in 0 until 100 && y in 0 until 3 })
        // A 2 × 1 bitmap yields each pixel, in x order.
        assertEquals(listOf(0 to 0, 1 to 0), TileArt.samplePoints(2, 1))
        // A zero width gives no points.
        assertTrue(TileArt.samplePoints(0, 5).isEmpty())

        // The limit itself counts as icon-sized; a zero edge does not.
        assertTrue(TileArt.isIconSized(TileArt.MAX_ICON_PX, 1))
        assertFalse(TileArt.isIconSized(TileArt.MAX_ICON_PX + 1, 1))
        assertFalse(TileArt.isIconSized(0, 1))
        // Only the exact QPVolumeIcon class name counts.
        assertTrue(TileArt.isVolumeIconView("com.android.systemui.volume.view.icon.QPVolumeIcon"))
        assertFalse(TileArt.isVolumeIconView("com.android.systemui.volume.VolumeIconView"))
        assertFalse(TileArt.isVolumeIconView("com.example.VolumeIcon"))
        // Unwrapping stops at the end, at a wrapper of itself, and after the depth.
        assertEquals(0, TileArt.innermost(3) { if (it > 0) it - 1 else null })
        // A value that unwraps to itself stops at once.
        assertEquals(3, TileArt.innermost(3) { it })
        // maxDepth 2 allows two steps, from 10 to 8.
        assertEquals(8, TileArt.innermost(10, maxDepth = 2) { it - 1 })
        // Tint is skipped only when both flags are true and the art check answers true; a null
        // answer counts as no.
        assertFalse(TileArt.skipsTint(true, true) { null })
        assertFalse(TileArt.skipsTint(false, true) { true })
        assertTrue(TileArt.skipsTint(true, true) { true })
    }
}
