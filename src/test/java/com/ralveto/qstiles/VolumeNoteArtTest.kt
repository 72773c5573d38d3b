/*
 * Checks that, once System UI's volume hooks are loaded and the link carries media text, the note
 * glyph of the volume icon shows album art. The art is scaled so that its opaque content fills the
 * 100 px icon, and the sibling glyphs are hidden. The stock note returns when the art or the media
 * text goes away. Each test builds one icon from the note and its siblings, lays it out at exactly
 * 100 px, and drives QPVolumeIconMotion animations by name through hostCall. The last test calls
 * the content and fit rules directly with worked numbers.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.android.systemui.volume.view.icon.QPVolumeIcon
import com.android.systemui.volume.view.icon.QPVolumeIconMotion
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VolumeNoteArtTest {
    /**
     * NOTE must lead this list, because the note is taken below as views[0] and step passes the
     * views in this order.
     */
    private val names = listOf(VolumeNote.NOTE) + VolumeNote.SIBLINGS
    private val systemUi = SystemUiContext(ids = names)
    private val icon = QPVolumeIcon(systemUi)
    /** The note and its sibling glyphs, as System UI lays them out in a 100 px volume icon. */
    private val views = names.map { name ->
        ImageView(systemUi).apply {
            // Each view takes the id that SystemUiContext was given under its name, so hook
            // lookups by name find it.
            id = systemUi.id(name)
            icon.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }
    private val note = views[0]
    private val mediaText = ThemeLink.DayNight(Color.WHITE, Color.WHITE)

    /** Album art of 40 px whose picture fills only the middle 20 px. */
    private val albumArt = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply {
        // Pixels 10 to 29 on both axes are red and the rest stay transparent, so the content box
        // is 0.25 to 0.75 of each side.
        for (x in 10 until 30) for (y in 10 until 30) setPixel(x, y, Color.RED)
    }

    /**
     * Measures and places the icon at exactly 100 by 100 px so the note's size is known when the
     * fit is computed; every test that checks a matrix calls this before the first step.
     */
    private fun layOut() {
        val exactly = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY)
        icon.measure(exactly, exactly)
        icon.layout(0, 0, 100, 100)
    }

    /**
     * Invokes the named animation method on a fresh QPVolumeIconMotion with every view in list
     * order, note first, followed by the flag that asks for an immediate change.
     */
    private fun step(name: String, immediate: Boolean) = hostCall(QPVolumeIconMotion(), name, *views.toTypedArray(), immediate)

    /**
     * The scale is set first and the translation is added after it, so dx and dy are in view
     * pixels: matrix(5, -50, -50) scales by 5, then shifts 50 px up and left.
     */
    private fun matrix(scale: Float, dx: Float, dy: Float) = Matrix().apply { setScale(scale, scale); postTranslate(dx, dy) }

    @Test
    fun volumeNoteShowsTheAlbumArtFittedInPlaceOfItsGlyphs() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(mediaText = mediaText))
        assertTrue("volume" in ThemeLinkReader.installedHooks)
        note.setImageDrawable(BitmapDrawable(systemUi.resources, albumArt))
        layOut()

        // An immediate max animation applies the takeover at once: the note is widened to fill the
        // icon and switched to a matrix scale.
        step("startMaxAnimation", immediate = true)

        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, note.layoutParams.width)
        assertEquals(ImageView.ScaleType.MATRIX, note.scaleType)
        // The 20 px picture fills the 100 px icon: scale 5, its margin pushed out of view.
        assertEquals(matrix(5f, -50f, -50f), note.imageMatrix)
        // The note stays visible while each sibling glyph is hidden behind the art.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE), views.map { it.visibility })
        assertEquals(1f, note.alpha)
        step("startMuteAnimation", immediate = true)
        // Muting lowers the art's alpha to MUTED_ALPHA.
        assertEquals(VolumeNote.MUTED_ALPHA, note.alpha)
    }

    @Test
    fun aWaitingNoteIsTakenOverOnRefreshAndTheStockNoteComesBack() {
        loadPackage("com.android.systemui")
        note.setImageDrawable(BitmapDrawable(systemUi.resources, albumArt))
        layOut()
        // No link has been set yet, so the non-immediate mid animation leaves the note in its
        // stock FIT_CENTER scale.
        step("startMidAnimation", immediate = false)
        assertEquals(ImageView.ScaleType.FIT_CENTER, note.scaleType)

        setLink(ThemeLink(mediaText = mediaText))
        // refresh applies the rules to a note already on screen, so it takes over without waiting
        // for the next animation.
        VolumeNoteArt.refresh()
        assertEquals(ImageView.ScaleType.MATRIX, note.scaleType)
        assertEquals(View.INVISIBLE, views[1].visibility)
        // New art of its own size is fitted again.
        hostCall(note, "setImageDrawable", BitmapDrawable(systemUi.resources, Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }))
        // 80 px art with no transparent margin fills the 100 px icon at scale 100 / 80 = 1.25 with
        // no offset.
        assertEquals(matrix(1.25f, 0f, 0f), note.imageMatrix)

        // A glyph in place of art gives the stock note back, and so does a link without media text.
        hostCall(note, "setImageDrawable", ColorDrawable(Color.WHITE))
        assertEquals(ImageView.ScaleType.FIT_CENTER, note.scaleType)
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, note.layoutParams.width)
        assertTrue(views.all { it.visibility == View.VISIBLE })
        hostCall(note, "setImageDrawable", BitmapDrawable(systemUi.resources, albumArt))
        // The note is muted before the link loses its media text, so the alpha of 1 checked below
        // shows that the refresh undoes the muted alpha too.
        step("startMuteAnimation", immediate = true)
        setLink(ThemeLink(mediaText = null))
        VolumeNoteArt.refresh()
        assertEquals(ImageView.ScaleType.FIT_CENTER, note.scaleType)
        assertEquals(1f, note.alpha)
        assertTrue(views.all { it.visibility == View.VISIBLE })
    }

    @Test
    fun noteFitAndArtContentRules() {
        // Content is the opaque part of the art as fractions; faint pixels and empty art count as whole.
        assertArrayEquals(floatArrayOf(0.25f, 0.25f, 0.75f, 0.75f), ArtPixels.contentOf(albumArt), 0f)
        val faint = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).apply {
            setPixel(2, 3, Color.argb(ArtFit.MIN_VISIBLE - 1, 255, 0, 0))
            setPixel(6, 7, Color.argb(ArtFit.MIN_VISIBLE, 255, 0, 0))
        }
        // Only the pixel at (6, 7) reaches MIN_VISIBLE, so the box runs 6/10 to 7/10 across and
        // 7/10 to 8/10 down; the pixel one below the threshold is ignored.
        assertArrayEquals(floatArrayOf(0.6f, 0.7f, 0.7f, 0.8f), ArtPixels.contentOf(faint), 1e-6f)
        // A fully transparent bitmap has no content, so the whole frame is returned.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), ArtPixels.contentOf(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)), 0f)
        // The bitmap is found through an InsetDrawable wrapper and is the same object; a
        // ColorDrawable has no bitmap, and a recycled one gives null.
        assertSame(albumArt, ArtPixels.artBitmap(InsetDrawable(BitmapDrawable(systemUi.resources, albumArt), 3)))
        assertNull(ArtPixels.artBitmap(ColorDrawable(Color.RED)))
        assertNull(ArtPixels.artBitmap(BitmapDrawable(systemUi.resources, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { recycle() })))

        // The fit is scale then offsets; a 20 px picture in 100 by 50 is held by the height.
        assertArrayEquals(floatArrayOf(2f, 0f, 0f), VolumeNote.fitMatrix(48, 48, floatArrayOf(0f, 0f, 1f, 1f), 96, 96), 0f)
        // The result is scale, dx, dy. The 20 px content in 100 by 50 takes scale min(100/20,
        // 50/20) = 2.5. The scaled content is 50 px wide, so centring it gives dx = (100 − 50) / 2
        // − 10 × 2.5 = 0, and the top margin gives dy = −10 × 2.5 = −25.
        assertArrayEquals(floatArrayOf(2.5f, 0f, -25f), VolumeNote.fitMatrix(40, 40, floatArrayOf(0.25f, 0.25f, 0.75f, 0.75f), 100, 50), 0f)
        // A zero drawable width or a zero view width gives null, so no matrix is set.
        assertNull(VolumeNote.fitMatrix(0, 40, floatArrayOf(0f, 0f, 1f, 1f), 100, 50))
        assertNull(VolumeNote.fitMatrix(40, 40, floatArrayOf(0f, 0f, 1f, 1f), 0, 50))
        // Widening is needed unless both dimensions are already MATCH_PARENT.
        assertFalse(VolumeNote.needsWidening(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        assertTrue(VolumeNote.needsWidening(ViewGroup.LayoutParams.MATCH_PARENT, 10))
        assertTrue(VolumeNote.needsWidening(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The note takes over only when the link carries media text.
        assertTrue(VolumeNote.takesOver(ThemeLink(mediaText = mediaText)))
        assertFalse(VolumeNote.takesOver(ThemeLink()))
    }
}
