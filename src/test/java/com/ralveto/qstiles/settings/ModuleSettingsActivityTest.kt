/*
 * Drives the settings screen under Robolectric. It stores a width first, builds the activity and
 * walks its view tree to find the slider, the width label and the sample view after the slider. It
 * then checks that taps and Reset each store a width and redraw the label and the sample's stroke
 * together. Slider positions are half-dp steps, so 2.5 dp sits at position 5.
 */
package com.ralveto.qstiles.settings

import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.ralveto.qstiles.idleMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleSettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Walks parent before children, so the first TextView found is the topmost one. A view that
     * matches the type and is also a group is both kept and searched.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), type) } } ?: emptyList())

    /** A finger put down and lifted at [x] on the slider, as the touch framework delivers it. */
    private fun tap(seek: SeekBar, x: Float) {
        // Both events share one timestamp, so the slider sees an instant press and release at the
        // same x, halfway down its height.
        val t = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(t, t, action, x, seek.height / 2f, 0)
            seek.dispatchTouchEvent(event)
            event.recycle()
        }
        // Lets the main looper run what the touch posted before the test reads storage or views.
        idleMain()
    }

    @Test
    fun launcherScreenShowsTheStoredWidthAndStoresSliderMovesAndReset() {
        // Stored before the activity is built, so the screen must start from this non-stock width
        // rather than a default.
        ModuleSettings.setOutlineWidth(context, 2.5f)
        val screen = Robolectric.buildActivity(ModuleSettingsActivity::class.java).setup().visible().get()
        idleMain()
        val root = screen.window.decorView
        val seek = all(root, SeekBar::class.java).single()
        val texts = all(root, TextView::class.java)
        // Kept as one reference: the same view later reads "No outline", which no longer ends in
        // "dp".
        val label = texts.single { it !is Button && it.text.endsWith("dp") }
        // The sample is whichever view follows the slider in its parent, so the test depends on
        // that child order.
        val sample = (seek.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(seek) + 1) }
        val density = screen.resources.displayMetrics.density
        // Stroke in pixels is the width in dp times density, rounded: 2.5 dp at density 2 gives 5.
        fun stroke() = shadowOf(sample.background as GradientDrawable).strokeWidth

        assertEquals("Module settings", texts.first().text)
        assertEquals(5, seek.progress)
        assertEquals("2.5 dp", label.text)
        assertEquals(Math.round(2.5f * density), stroke())

        // The user taps the far end of the slider: the widest outline is stored and shown.
        tap(seek, seek.width - 1f)
        // The last pixel of the track lands on the top position, 8, which is 4 dp.
        assertEquals(4f, ModuleSettings.outlineWidth(context))
        assertEquals("4 dp", label.text)
        assertEquals(Math.round(4f * density), stroke())

        // The near end means no outline.
        tap(seek, 0f)
        assertEquals(0f, ModuleSettings.outlineWidth(context))
        assertEquals("No outline", label.text)
        assertEquals(0, stroke())

        // Reset stores STOCK_OUTLINE_DP, 1 dp, which sits at position 2 and gets the "(stock)"
        // label.
        texts.filterIsInstance<Button>().single { it.text == "Reset" }.performClick()
        assertEquals(ModuleSettings.STOCK_OUTLINE_DP, ModuleSettings.outlineWidth(context))
        assertEquals(2, seek.progress)
        assertEquals("1 dp (stock)", label.text)
        assertEquals(Math.round(density), stroke())
    }
}
