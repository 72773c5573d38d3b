/*
 * Checks that once MediaDevicesBar.inflateViews has run through its hooks, the rounded
 * GradientDrawable backgrounds of both BasicButtons carry a stroke. Each stroke must be in the
 * link's card outline colour, with the outline's dp thickness turned into pixels.
 */
package com.ralveto.qstiles

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.android.systemui.qs.bar.MediaDevicesBar
import com.android.systemui.qs.common.BasicButton
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShadePillJobTest {
    @Test
    fun shadePillsGetTheLinksOutline() {
        loadPackage("com.android.systemui")
        val red = 0xFFFF1744.toInt()
        // Day and night share one colour, so the stroke check does not depend on Robolectric's
        // mode.
        setLink(ThemeLink(cardOutline = CardOutlineStyle(thicknessDp = 3, colours = ThemeLink.DayNight(red, red))))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val root = LinearLayout(activity)
        val buttons = List(2) {
            BasicButton(activity).apply { background = GradientDrawable().apply { cornerRadius = 40f } }
        }
        // Each button sits in its own FrameLayout under the root, so the hooks must find them
        // below the root handed to inflateViews.
        buttons.forEach { root.addView(FrameLayout(activity).apply { addView(it) }) }
        activity.setContentView(root)
        hostCall(MediaDevicesBar(buttons[0], buttons[1]), "inflateViews", root)

        val density = activity.resources.displayMetrics.density
        for (button in buttons) {
            val stroke = shadowOf(button.background as GradientDrawable)
            assertEquals(red, stroke.strokeColor)
            // The width is dp times density cut to an int: 3 dp at density 2 gives 6 px.
            assertEquals((3 * density).toInt(), stroke.strokeWidth)
        }
    }
}
