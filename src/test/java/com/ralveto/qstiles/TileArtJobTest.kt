package com.ralveto.qstiles

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.service.quicksettings.Tile
import android.util.TypedValue
import com.android.systemui.qs.external.CustomTile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class TileArtJobTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun png(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    /** A picture in two colours, left half [left], right half [right]. */
    private fun halves(size: Int, left: Int, right: Int): Bitmap =
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until size) for (y in 0 until size) setPixel(x, y, if (x < size / 2) left else right)
        }

    @Test
    fun appTileIconSwapsInThePacksPicture() {
        loadPackage("com.android.systemui")
        val link = ThemeLink(appTileArt = "camera", appTileRules = "camera | com.example.cam* | -")
        setLink(link)
        // The reader hands a trusted link's pictures to AppTileArt.load, served under tiles/<key>.
        val auth = "com.ralveto.themer.module"
        val art = png(halves(96, Color.RED, Color.BLUE))
        shadowOf(context.contentResolver)
            .registerInputStreamSupplier(Uri.parse("content://$auth/tiles/camera")) { ByteArrayInputStream(art) }
        AppTileArt.load(context, auth, link, true)

        val glyph = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val tile = CustomTile(
            context, ComponentName("com.example.camera", "com.example.camera.QuickTile"),
            Tile().apply { icon = Icon.createWithBitmap(glyph) }, "Camera",
        )
        val shown = hostCall(tile, "getTileIconDrawable") as BitmapDrawable
        val bitmap = shown.bitmap
        assertTrue(bitmap !== glyph)
        assertEquals(24, shown.intrinsicWidth)
        assertEquals(Color.RED, bitmap.getPixel(2, 12))
        assertEquals(Color.BLUE, bitmap.getPixel(21, 12))

        // Once the reader clears the link's art, the tile's own glyph shows again.
        AppTileArt.clear()
        assertTrue((hostCall(tile, "getTileIconDrawable") as BitmapDrawable).bitmap.sameAs(glyph))

        // Overlay tile art: a drawable whose resource value is the theme overlay's picture URI is
        // swapped for that picture. The overlay file sits under /data/resource-cache on a device,
        // so the picture is handed through the per-bitmap cache TileArtSwap keeps for it.
        val res = context.resources
        val id = android.R.drawable.star_big_on
        val clean = (res.getDrawable(id, null) as BitmapDrawable).bitmap
        val overlay = halves(clean.width, Color.GREEN, Color.MAGENTA)
        @Suppress("UNCHECKED_CAST")
        val arts = TileArtSwap::class.java.getDeclaredField("arts").apply { isAccessible = true }
            .get(TileArtSwap) as MutableMap<Bitmap, Any>
        synchronized(arts) { arts[clean] = overlay }
        val value = TypedValue().also { res.getValue(id, it, true) }
        // On a device the overlay serves this drawable; here it comes from the resources' drawable cache.
        value.string = "frro:///data/resource-cache/com.android.systemui-RalveTo_tiles.frro?offset=120&size=4000"
        val loaded = hostCall(res, "loadDrawable", value, id, 0, null) as BitmapDrawable
        assertTrue(loaded.bitmap === overlay)
        // A plain resource value keeps the stock drawable.
        res.getValue(id, value, true)
        assertTrue((hostCall(res, "loadDrawable", value, id, 0, null) as BitmapDrawable).bitmap === clean)
        synchronized(arts) { arts.remove(clean) }
    }
}
