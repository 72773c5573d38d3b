/*
 * Robolectric tests for the camera hooks. Each test loads the camera package, sets a link with
 * enhancements active, builds an activity, then calls its hooked onResume and idles the main
 * looper so the hooks can add their views. The labs card opens a dialog whose switches and radio
 * buttons write to the "ralveto_camera_labs" preferences, and the hooked Feature.getBoolean then
 * reports those choices. The framing overlay is drawn on a recording canvas and compared with
 * numbers derived from the viewfinder area.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.idleMain
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import com.sec.android.app.camera.Camera
import com.sec.android.app.camera.feature.Feature
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class SamsungCameraHooksTest {
    /** The camera's settings screen, known to the hooks by its class name. */
    class CameraSettingActivity : Activity() {
        override fun onCreate(savedInstanceState: android.os.Bundle?) {
            super.onCreate(savedInstanceState)
            // The page is a scroll view over a vertical list with one text row; the card is looked
            // up anywhere under the decor view, so where the hooks put it in this tree does not
            // matter.
            setContentView(ScrollView(this).apply {
                addView(LinearLayout(this@CameraSettingActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = "Storage location" })
                })
            })
        }
    }

    /**
     * cameraLabsEnabled keeps its default here; the framing test copies this link with that field
     * false to show the overlay then goes away.
     */
    private val labsOn = ThemeLink(enhancements = EnhancementLink(active = true, companionUnlocked = true, accentDay = 0xFF3366FF.toInt()))

    /**
     * Feature.getBoolean is called through the installed hooks with a null receiver, as for a
     * static method, so the result is whatever the hooks force.
     */
    private fun flag(name: String): Any? =
        XposedBridge.invokeHooked(Feature::class.java.getDeclaredMethod("getBoolean", String::class.java), null, name)

    @Test
    fun cameraLabsCardOpensDialogWhoseChoicesForceTheFlag() {
        loadPackage("com.sec.android.app.camera")
        setLink(labsOn)
        val settings = Robolectric.buildActivity(CameraSettingActivity::class.java).setup().get()
        // setup has already resumed the activity; the hooked onResume is what lets the hooks act,
        // and idleMain runs the work they post so the card exists before the lookup.
        hostCall(settings, "onResume")
        idleMain()

        val card = settings.window.decorView.findViewWithTag<View>("ralveto_camera_labs_entry")
        assertNotNull(card)
        card.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val content = dialog.window!!.decorView
        // Switches are picked by their order in the dialog, so reordering them changes which flag
        // this test toggles.
        content.tree().filterIsInstance<Switch>()[1].performClick() // Histogram
        content.tree().filterIsInstance<RadioButton>().first { it.text.startsWith("Rule of Thirds") }.performClick()

        val prefs = settings.getSharedPreferences("ralveto_camera_labs", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("histogram", false))
        assertEquals("thirds", prefs.getString("framing_guide", null))
        // The clicked switch forces HISTOGRAM on, while the untouched FOCUS_PEAKING reads false.
        assertEquals(true, flag("HISTOGRAM"))
        assertEquals(false, flag("FOCUS_PEAKING"))
    }

    /** The guide drawn on a [w]×[h] viewfinder: its lines and shaded rects, as numbers. */
    private fun drawnGuide(overlay: View, w: Int, h: Int): Pair<List<List<Float>>, List<List<Float>>> {
        // Layout gives the overlay the size the guide is computed from; the legacy canvas shadow
        // then keeps each drawn line and rect in drawing order.
        overlay.layout(0, 0, w, h)
        val canvas = Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888))
        overlay.draw(canvas)
        val record = Shadow.extract<ShadowLegacyCanvas>(canvas)
        val lines = (0 until record.linePaintHistoryCount).map {
            record.getDrawnLine(it).run { listOf(startX, startY, stopX, stopY) }
        }
        val rects = (0 until record.rectPaintHistoryCount).map {
            record.getDrawnRect(it).run { listOf(left, top, right, bottom) }
        }
        return lines to rects
    }

    private fun assertNumbers(expected: List<List<Float>>, actual: List<List<Float>>) {
        assertEquals(expected.size, actual.size)
        // Only the outer sizes are compared, since zip stops at the shorter inner list; each
        // coordinate may differ by 0.05.
        expected.zip(actual).forEach { (e, a) -> e.zip(a).forEach { (x, y) -> assertEquals(x, y, 0.05f) } }
    }

    @Test
    fun framingGuideFollowsStoredChoiceWithinTheViewfinderArea() {
        loadPackage("com.sec.android.app.camera")
        setLink(labsOn)
        val controller = Robolectric.buildActivity(Camera::class.java).setup()
        val camera = controller.get()
        val prefs = camera.getSharedPreferences("ralveto_camera_labs", Context.MODE_PRIVATE)
        val content = camera.findViewById<ViewGroup>(android.R.id.content)
        // Re-runs the hooked onResume and idles, then returns the overlay by its tag, or null once
        // the hooks have taken it away.
        fun resumed(): View? {
            hostCall(camera, "onResume")
            idleMain()
            return content!!.findViewWithTag("ralveto_camera_framing_guide")
        }

        prefs.edit().putString("framing_guide", "thirds").commit()
        val overlay = resumed()!!
        // Portrait: the area is the full width and 12 % … 78 % of the height.
        assertNumbers(
            listOf(
                listOf(360f, 230.4f, 360f, 1497.6f), listOf(720f, 230.4f, 720f, 1497.6f),
                listOf(0f, 652.8f, 1080f, 652.8f), listOf(0f, 1075.2f, 1080f, 1075.2f),
            ),
            drawnGuide(overlay, 1080, 1920).first,
        )
        // Landscape: 12 % … 78 % of the width and the full height.
        assertNumbers(
            listOf(
                listOf(652.8f, 0f, 652.8f, 1080f), listOf(1075.2f, 0f, 1075.2f, 1080f),
                listOf(230.4f, 360f, 1497.6f, 360f), listOf(230.4f, 720f, 1497.6f, 720f),
            ),
            drawnGuide(overlay, 1920, 1080).first,
        )

        // Cinema scope: a 2.39:1 band centred in the area, shaded above and below; the same overlay.
        prefs.edit().putString("framing_guide", "cinema").commit()
        assertSame(overlay, resumed())
        val (lines, rects) = drawnGuide(overlay, 1080, 1920)
        // Worked: the area runs from 230.4 to 1497.6, centre 864; a 2.39:1 band across 1080 is
        // 451.88 tall, so it spans 638.06 to 1089.94, and the two rects shade the area above and
        // below it.
        assertNumbers(listOf(listOf(0f, 230.4f, 1080f, 638.06f), listOf(0f, 1089.94f, 1080f, 1497.6f)), rects)
        assertNumbers(listOf(listOf(0f, 638.06f, 1080f, 638.06f), listOf(0f, 1089.94f, 1080f, 1089.94f)), lines)

        // An unknown stored guide and labs turned off both take the overlay away.
        prefs.edit().putString("framing_guide", "spiral").commit()
        assertNull(resumed())
        // Restoring a valid guide first makes the last check depend only on the labs switch.
        prefs.edit().putString("framing_guide", "thirds").commit()
        assertNotNull(resumed())
        setLink(labsOn.copy(enhancements = labsOn.enhancements.copy(cameraLabsEnabled = false)))
        assertNull(resumed())
    }

    @Test
    fun resetPutsEveryLabChoiceBackToStock() {
        loadPackage("com.sec.android.app.camera")
        setLink(labsOn)
        val settings = Robolectric.buildActivity(CameraSettingActivity::class.java).setup().get()
        val prefs = settings.getSharedPreferences("ralveto_camera_labs", Context.MODE_PRIVATE)
        // Choices are stored before the dialog opens, so the checks below show the dialog reads
        // them.
        prefs.edit().putBoolean("zebra_pattern", true).putString("framing_guide", "golden").commit()
        hostCall(settings, "onResume")
        idleMain()
        settings.window.decorView.findViewWithTag<View>("ralveto_camera_labs_entry").performClick()
        val content = ShadowDialog.getLatestDialog().window!!.decorView
        // The dialog opens on the stored choices.
        assertTrue(content.tree().filterIsInstance<Switch>()[2].isChecked)
        assertTrue(content.tree().filterIsInstance<RadioButton>().first { it.text.startsWith("Golden") }.isChecked)

        content.tree().filterIsInstance<android.widget.Button>().first { it.text.startsWith("Reset") }.performClick()
        idleMain()
        // Reading with a default of true shows reset stores false rather than removing the key;
        // the guide likewise is stored as "none".
        assertEquals(false, prefs.getBoolean("zebra_pattern", true))
        assertEquals("none", prefs.getString("framing_guide", null))
        // The open dialog's radio buttons follow the reset without being reopened.
        assertTrue(content.tree().filterIsInstance<RadioButton>().first { it.text.startsWith("Off") }.isChecked)
        assertEquals(false, flag("ZEBRA_PATTERN"))
    }
}
