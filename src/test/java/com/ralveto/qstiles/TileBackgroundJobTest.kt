/*
 * Runs the SystemUI tile background hooks under Robolectric, with SystemUIApplication as the
 * application, and checks that a link's gradient replaces the tile colour. After loadPackage and
 * setLink, the Compose BoxWithOutline function is invoked by reflection with a hand-built argument
 * array, which invokeKeeping leaves readable afterwards. A View tile is then driven through
 * handleStateChanged. setLink is called again to switch to a radial link before the second Compose
 * call.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.widget.ImageView
import androidx.compose.foundation.BackgroundElement
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.RadialGradient
import com.android.systemui.SystemUIApplication
import com.android.systemui.plugins.qs.QSTile
import com.android.systemui.qs.tileimpl.SecQSTileBaseView
import com.android.systemui.samsung.quicksetting.ui.common.uielement.BoxWithOutlineKt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = SystemUIApplication::class)
class TileBackgroundJobTest {
    /**
     * Three opaque stops for the link; only b and c show up in the results, because the first stop
     * is replaced by the tile's own colour.
     */
    private val a = 0xFFFF5722.toInt()
    private val b = 0xFF00BCD4.toInt()
    private val c = 0xFF8BC34A.toInt()

    @Test
    fun tileBackgroundsTakeTheLinksGradient() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(qsTiles = ThemeLink.Stops(listOf(a, b, c), emptyList())))

        // Compose tiles: the on tile's BoxWithOutline draws the gradient brush instead of its flat colour.
        val box = BoxWithOutlineKt::class.java.declaredMethods.single { it.name == "BoxWithOutline" }
        val on = ThemeLink.composeColor(SystemUIApplication.ON)
        val content: (Composer?, Int) -> Unit = { _, _ -> }
        // Slot 4 is the tile colour and slot 0 the modifier, the two slots the hook is expected to
        // rewrite in the array.
        val args = arrayOf<Any?>(
            Modifier.Companion, false, 0f, 0L, on, RoundedCornerShapeKt.getCircleShape(), content, null, 0x7fff, 0,
        )
        invokeKeeping(box, args)
        // The flat colour is swapped for transparent, so only the brush paints.
        assertEquals(QsTileBackground.TRANSPARENT, args[4])
        // The modifier is replaced by a background element that carries the gradient.
        val brush = (args[0] as BackgroundElement).brush as LinearGradient
        assertEquals(
            listOf(on, ThemeLink.composeColor(b), ThemeLink.composeColor(c)),
            brush.colors.map { it.value },
        )

        // A circular link: the tile's brush is radial, through the same colours.
        setLink(ThemeLink(qsTiles = ThemeLink.Stops(listOf(a, b, c), emptyList()), qsTileRadial = true))
        // A fresh array is needed, since the first one was rewritten.
        val circular = arrayOf<Any?>(
            Modifier.Companion, false, 0f, 0L, on, RoundedCornerShapeKt.getCircleShape(), content, null, 0x7fff, 0,
        )
        invokeKeeping(box, circular)
        val radial = (circular[0] as BackgroundElement).brush as RadialGradient
        assertEquals(brush.colors.map { it.value }, radial.colors.map { it.value })

        // View tiles: the active tile's circle becomes the gradient and keeps no tint over it.
        val circle = ImageView(RuntimeEnvironment.getApplication()).apply {
            setImageDrawable(GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.GRAY) })
        }
        val own = 0xFF2962FF.toInt()
        // own is the tile's active colour, which becomes the first stop.
        val tile = SecQSTileBaseView(circle, own)
        hostCall(tile, "handleStateChanged", QSTile.State().apply { state = 2 })
        // The oval now holds own, b and c, its first stop again replaced by the tile's colour.
        assertArrayEquals(intArrayOf(own, b, c), (circle.drawable as GradientDrawable).colors)
        assertNull(circle.imageTintList)
        // A tint set afterwards is refused, so it cannot cover the gradient.
        hostCall(circle, "setImageTintList", ColorStateList.valueOf(own))
        assertNull(circle.imageTintList)
    }
}
