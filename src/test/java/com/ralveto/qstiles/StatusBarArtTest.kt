/*
 * Tests that a status bar icon whose drawable name appears in the link's originalStatusArt is
 * drawn in the art's own colours rather than the bar's tint. Each test sets a Wi-Fi icon on a
 * StatusBarIconView inside the shade header's statusIcons group. It draws the icon once under the
 * stock link and again after setLink names that drawable. ImageView.onDraw and the drawable's draw
 * are both played through their hooks.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Icon
import android.os.UserHandle
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.internal.statusbar.StatusBarIcon
import com.android.systemui.statusbar.StatusBarIconView
import com.ralveto.qstiles.SystemUiHost.colourArt
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class StatusBarArtTest {

    /** Draws [view] as ImageView.onDraw does, its drawable's draw reached through the hooks as well. */
    private fun hostDraw(view: ImageView, into: Bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)): Canvas {
        val canvas = Canvas(into)
        val onDraw = ImageView::class.java.getDeclaredMethod("onDraw", Canvas::class.java)
        val draw = BitmapDrawable::class.java.getDeclaredMethod("draw", Canvas::class.java)
        // onDraw's own body is replaced by the inner BitmapDrawable.draw, so the view's hooks and
        // the drawable's hooks see the same canvas in the host's order.
        SystemUiHost.hostCallWithin(onDraw, view, canvas) { XposedBridge.invokeHooked(draw, view.drawable, canvas) }
        return canvas
    }

    /** A Wi-Fi icon set on a status icon view in System UI's shade header, after the module's start. */
    private fun wifiIconView(): StatusBarIconView {
        loadPackage("com.android.systemui")
        val resources = SystemUiHost.Resources()
        val wifi = resources.drawable("stat_sys_wifi_signal_4", colourArt())
        val context = SystemUiHost.context(resources)
        // The shade header holds the status icons group, as System UI lays it out.
        val header = FrameLayout(context).apply { id = resources.id("split_shade_status_bar") }
        val icons = FrameLayout(context).apply { id = resources.id("statusIcons") }
        header.addView(icons)
        val view = StatusBarIconView(context)
        icons.addView(view)
        val icon = StatusBarIcon(UserHandle.SYSTEM, SystemUiHost.PACKAGE, Icon.createWithResource(SystemUiHost.PACKAGE, wifi), 0, 0, "Wi-Fi",
            StatusBarIcon.Type.SystemIcon)

        // The icon reaches the view through set and its hooks, as System UI's own code would hand
        // it over.
        hostCall(view, "set", icon)
        return view
    }

    @Test
    fun statusIconNamedInTheLinkIsDrawnInItsOwnColours() {
        val view = wifiIconView()
        view.setColorFilter(Color.WHITE)
        // With the stock link, the bar's white tint shows up as a ColorFilter in the shadow
        // canvas's record of what was drawn.
        assertTrue("stock: the bar's tint", shadowOf(hostDraw(view)).description.contains("ColorFilter"))

        setLink(ThemeLink(originalStatusArt = setOf("stat_sys_wifi_signal_4")))
        val drawn = shadowOf(hostDraw(view)).description
        // Twenty-four by twenty-four is colourArt's default size, so the art itself is drawn, with
        // no filter applied.
        assertTrue(drawn, drawn.contains("Bitmap (24 x 24)"))
        assertFalse("named art keeps its colours: $drawn", drawn.contains("ColorFilter"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun iconTintedAndDrawnBeforeTheLinkKeepsItsColoursUnderIt() {
        val view = wifiIconView()
        view.imageTintList = ColorStateList.valueOf(Color.WHITE)
        // The bounds make the art cover pixel (1,1), which both draws below read.
        view.drawable.setBounds(0, 0, 24, 24)
        val stock = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        hostDraw(view, stock)
        assertEquals("stock: the bar's tint", Color.WHITE, stock.getPixel(1, 1))

        setLink(ThemeLink(originalStatusArt = setOf("stat_sys_wifi_signal_4")))
        val linked = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        hostDraw(view, linked)
        // colourArt at size 24 gives pixel (1,1) colours[(1*4/24 + 1*4/24) % 4], which is
        // colours[0], the red; the stock draw had tinted it white.
        assertEquals("the art's own red", 0xFFFF0000.toInt(), linked.getPixel(1, 1))
    }
}
