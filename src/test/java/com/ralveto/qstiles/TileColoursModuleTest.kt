package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.android.systemui.qs.tileimpl.QSIconViewImpl
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TileColoursModuleTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun tileIcon(bitmap: Bitmap): ImageView {
        val icon = ImageView(context)
        QSIconViewImpl(context).addView(icon)
        icon.setImageDrawable(BitmapDrawable(context.resources, bitmap))
        return icon
    }

    private fun bitmap(vararg colours: Int): Bitmap {
        val b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
        for (x in 0 until 24) for (y in 0 until 24) b.setPixel(x, y, colours[(x / 6 + y / 6) % colours.size])
        return b
    }

    @Test
    fun systemUiLoadRecordsTileColourHooksThatTheHostCallReaches() {
        loadPackage("com.android.systemui")
        val setColorFilter = ImageView::class.java.getMethod("setColorFilter", Int::class.javaPrimitiveType)
        assertTrue(XposedBridge.hooksOf(setColorFilter).isNotEmpty())
        assertTrue(XposedBridge.hooksOf(ImageView::class.java.getMethod("setImageDrawable", Drawable::class.java)).isNotEmpty())

        // J5: colour art keeps its colours, a monochrome glyph is still tinted.
        val art = tileIcon(bitmap(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW))
        hostCall(art, "setColorFilter", Color.WHITE, types = arrayOf(Int::class.javaPrimitiveType!!))
        assertNull(art.colorFilter)
        val glyph = tileIcon(bitmap(Color.WHITE, Color.TRANSPARENT))
        hostCall(glyph, "setColorFilter", Color.WHITE, types = arrayOf(Int::class.javaPrimitiveType!!))
        assertNotNull(glyph.colorFilter)
        assertEquals("com.android.systemui", ThemeLinkReader.processPackage)
    }
}
