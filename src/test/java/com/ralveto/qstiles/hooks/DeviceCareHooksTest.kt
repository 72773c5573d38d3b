/*
 * Drives Device Care's hooked settings screens and its one-button home-screen widget through a
 * link with enhancements active and the companion unlocked. The screen tests build the settings
 * activity, lay out their own views under a ScrollView, run onResume through hostCall, idle the
 * main looper, then find the control card the hook adds by its tag. The widget tests push
 * RemoteViews through the hooked updateAppWidget and read back the icon view the shadow manager
 * inflates. The card's toggles are kept in the ralveto_device_care_widget preferences, which later
 * widget updates follow, and the last test checks the colour choices directly.
 */
package com.ralveto.qstiles.hooks

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.widget.Button
import android.widget.ProgressBar
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.idleMain
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import com.samsung.android.sm.widgetapp.settings.SMOneButtonWidgetSettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceCareHooksTest {
    /** Device Care's widget provider; its layout is a background image and a label. */
    class OneButtonWidget : AppWidgetProvider()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both active and companionUnlocked are set because the widget stays stock when the companion
     * is locked, as the third test shows; accentDay supplies the tint checked there.
     */
    private val active = ThemeLink(enhancements = EnhancementLink(active = true, companionUnlocked = true, accentDay = 0xFF3366FF.toInt()))

    /** The widget placed on a home screen, and the views it shows once [update] has gone through the hooked call. */
    private fun widgetAfter(update: RemoteViews): ImageView {
        /**
         * The host context maps the widget_background id name onto android.R.id.icon, so the
         * hook's lookup by name finds the icon view of the stock list item layout.
         */
        val manager = widgetManager(HostAppContext(app, mapOf("widget_background" to android.R.id.icon)))
        val id = shadowOf(manager).createWidget(OneButtonWidget::class.java, android.R.layout.activity_list_item)
        /**
         * Parameter types are given because AppWidgetManager overloads updateAppWidget for an id
         * array and a component name as well as a single id.
         */
        hostCall(manager, "updateAppWidget", id, update, types = arrayOf(Int::class.javaPrimitiveType!!, RemoteViews::class.java))
        /**
         * getViewFor returns the view the shadow built from the updated RemoteViews; its icon
         * holds whatever background the hook chose.
         */
        return shadowOf(manager).getViewFor(id).findViewById<ImageView>(android.R.id.icon)!!
    }

    /**
     * A widget in stock form: a gallery icon in the background slot and an optimise label.
     */
    private fun stockWidget() = RemoteViews(app.packageName, android.R.layout.activity_list_item).apply {
        setImageViewResource(android.R.id.icon, android.R.drawable.ic_menu_gallery)
        setTextViewText(android.R.id.text1, "Optimise now")
    }

    @Test
    fun deviceCareShowsToggleCardAndRecoloursWidget() {
        loadPackage("com.samsung.android.lool")
        setLink(active)
        val screen = Robolectric.buildActivity(SMOneButtonWidgetSettingsActivity::class.java).setup().get()
        val list = LinearLayout(screen).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(screen).apply { text = "Background color" })
            addView(TextView(screen).apply { text = "Transparency" })
        }
        // The hook is expected to place its card inside this list, as the parent check below
        // proves.
        screen.setContentView(ScrollView(screen).apply { addView(list) })
        hostCall(screen, "onResume")
        idleMain()

        val card = screen.window.decorView.findViewWithTag<LinearLayout>("ralveto_dc_widget_controls")
        assertSame(list, card.parent)
        // The card carries three switches; the third, clicked in the next test, turns colouring of
        // the optimise page off.
        assertEquals(3, card.tree().filterIsInstance<Switch>().size)

        // The widget's background now shows the 320 × 140 dp theme gradient.
        val background = widgetAfter(stockWidget()).drawable as BitmapDrawable
        // The width of 320 is also the marker the stockShown check later uses to tell the gradient
        // from the stock image.
        assertEquals(320, background.bitmap.width)
        assertEquals(140, background.bitmap.height)
    }

    @Test
    fun dashboardTakesThemeGradientsAndGetsStockBackWhenTheCardTurnsOptimisingOff() {
        loadPackage("com.samsung.android.lool")
        setLink(active)
        val screen = Robolectric.buildActivity(SMOneButtonWidgetSettingsActivity::class.java).setup().get()
        val bar = ProgressBar(screen, null, android.R.attr.progressBarStyleHorizontal).apply { progress = 40 }
        val optimise = Button(screen).apply { text = "Optimize now" }
        val score = TextView(screen).apply { text = "Good"; textSize = 24f }
        // The stock drawables are kept before onResume so that assertSame below can prove the very
        // same objects are put back.
        val stockBar = bar.progressDrawable
        val stockButton = optimise.background
        screen.setContentView(ScrollView(screen).apply {
            addView(LinearLayout(screen).apply {
                orientation = LinearLayout.VERTICAL
                addView(bar); addView(optimise); addView(score)
            })
        })
        hostCall(screen, "onResume")
        idleMain()

        // Layer 1 of the themed progress drawable is a ClipDrawable.
        assertTrue((bar.progressDrawable as LayerDrawable).getDrawable(1) is ClipDrawable)
        assertTrue(optimise.background is GradientDrawable)
        assertTrue(score.paint.shader is LinearGradient)

        val card = screen.window.decorView.findViewWithTag<LinearLayout>("ralveto_dc_widget_controls")
        card.tree().filterIsInstance<Switch>()[2].performClick() // Color optimize Device Care page
        // The click both stores optimize_page as false and restores the stock drawables at once,
        // without another onResume.
        assertFalse(screen.getSharedPreferences("ralveto_device_care_widget", 0).getBoolean("optimize_page", true))
        assertSame(stockBar, bar.progressDrawable)
        assertSame(stockButton, optimise.background)
        assertNull(score.paint.shader)
    }

    @Test
    fun widgetFollowsItsTogglesSizeAndKind() {
        loadPackage("com.samsung.android.lool")
        setLink(active)
        val prefs = app.getSharedPreferences("ralveto_device_care_widget", 0)
        // The gradient bitmap is 320 px wide here, so any other width, or no bitmap at all, counts
        // as the stock background.
        fun stockShown(icon: ImageView) = (icon.drawable as? BitmapDrawable)?.bitmap?.width != 320

        // Gradient fill off: the stock background is tinted with the accent at alpha 232.
        prefs.edit().putBoolean("use_gradient", false).commit()
        val tinted = widgetAfter(stockWidget())
        assertTrue(stockShown(tinted))
        // 0xE8 is 232: the accent's colour at alpha 232, drawn SRC_ATOP so that only the icon's
        // own pixels are tinted.
        assertEquals(PorterDuffColorFilter(0xE83366FF.toInt(), PorterDuff.Mode.SRC_ATOP), tinted.colorFilter)
        // Theme accent off, or the companion locked: the widget stays stock.
        prefs.edit().putBoolean("use_gradient", true).putBoolean("use_accent", false).commit()
        // use_gradient is back on, so only the accent toggle explains the stock result.
        assertNull(widgetAfter(stockWidget()).colorFilter)
        prefs.edit().putBoolean("use_accent", true).commit()
        setLink(ThemeLink(enhancements = active.enhancements.copy(companionUnlocked = false)))
        // With both toggles on, the companion lock alone also leaves the widget stock.
        assertNull(widgetAfter(stockWidget()).colorFilter)
        // The active link is restored for the size check.
        setLink(active)

        // The gradient is sized from the widget's options: portrait takes min width × max height.
        val manager = widgetManager(HostAppContext(app, mapOf("widget_background" to android.R.id.icon)))
        val id = shadowOf(manager).createWidget(OneButtonWidget::class.java, android.R.layout.activity_list_item)
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 330)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180)
        })
        hostCall(manager, "updateAppWidget", id, stockWidget(), types = arrayOf(Int::class.javaPrimitiveType!!, RemoteViews::class.java))
        val sized = (shadowOf(manager).getViewFor(id).findViewById<ImageView>(android.R.id.icon)!!.drawable as BitmapDrawable).bitmap
        // In portrait the gradient takes the minimum width 250 and the maximum height 180; the
        // maximum width 330 and the minimum height 110 go unused.
        assertEquals(250 to 180, sized.width to sized.height)

        // An icon-only widget: its one plausible icon, the brush, is redrawn in the gradient.
        val brush = widgetAfter(RemoteViews(app.packageName, android.R.layout.activity_list_item).apply {
            setImageViewResource(android.R.id.icon, android.R.drawable.ic_menu_delete)
            setContentDescription(android.R.id.icon, "Optimise")
        })
        // The redrawn brush bitmap is 96 px wide, not the 320 of the background gradient.
        assertEquals(96, (brush.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun widgetColourPicks() {
        val hsv = FloatArray(3)
        // Colours are compared in HSV: hue within 0.6°, saturation and value within 0.01, and the
        // alpha must be fully opaque.
        fun assertHsv(h: Float, s: Float, v: Float, colour: Int) {
            Color.colorToHSV(colour, hsv)
            assertEquals(h, hsv[0], 0.6f); assertEquals(s, hsv[1], 0.01f); assertEquals(v, hsv[2], 0.01f)
            assertEquals(0xFF, Color.alpha(colour))
        }
        val accent = Color.HSVToColor(floatArrayOf(200f, 0.3f, 1f))
        // No secondary, or one that differs only in alpha: the accent's hue turned by 42°.
        assertHsv(242f, 0.45f, 0.96f, DeviceCareHooks.gradientEndColor(accent, 0))
        // A secondary with the accent's colour at half alpha counts as no secondary.
        assertHsv(242f, 0.45f, 0.96f, DeviceCareHooks.gradientEndColor(accent, accent and 0x80FFFFFF.toInt()))
        // A secondary of a different colour is used as it is, but made fully opaque: 0x80FF0000
        // gives opaque red.
        assertEquals(0xFFFF0000.toInt(), DeviceCareHooks.gradientEndColor(accent, 0x80FF0000.toInt()))
        // The turn wraps past 360°.
        assertHsv(22f, 0.9f, 0.9f, DeviceCareHooks.gradientEndColor(Color.HSVToColor(floatArrayOf(340f, 0.9f, 0.9f)), 0))

        // At night a dark brush is lifted to value 0.66; by day it is kept.
        val navy = Color.HSVToColor(floatArrayOf(240f, 1f, 0.3f))
        // navy has value 0.3; when the flag is true it is lifted to 0.66 with hue and saturation
        // kept.
        assertHsv(240f, 1f, 0.66f, DeviceCareHooks.resolveBrushGradientColors(navy, Color.RED, true).first)
        assertEquals(navy, DeviceCareHooks.resolveBrushGradientColors(navy, Color.RED, false).first)

        // The widget accent: the day/night pair, then the single widget accent, then the theme accent.
        val e = EnhancementLink(accentDay = 1, deviceCareWidgetAccent = 2, deviceCareWidgetAccentNight = 3)
        // With all three set, deviceCareAccent(false) gives 3, the night value. With that cleared
        // to zero, the single widget accent 2 is used, and with both cleared the result falls back
        // to accentDay 1, so zero counts as unset.
        assertEquals(3, e.deviceCareAccent(false))
        assertEquals(2, e.copy(deviceCareWidgetAccentNight = 0).deviceCareAccent(true))
        assertEquals(1, e.copy(deviceCareWidgetAccentNight = 0, deviceCareWidgetAccent = 0).deviceCareAccent(true))
    }
}
