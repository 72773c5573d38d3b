/*
 * Checks the framework-wide UI hooks in scoped apps. Dialogs and popups take a card drawn in the
 * link's surface and accent, while toasts, sliders and switches take the link's colours. The tests
 * load a package, set a ThemeLink, then call the hooked show or attach methods through hostCall,
 * idling the main looper after a dialog is shown. The last test calls the colour maths,
 * contrastRatio and blend, directly.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Switch
import android.widget.Toast
import android.view.WindowManager
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.idleMain
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameworkUiHooksTest {
    private val surface = 0xFF1E2633.toInt()
    private val accent = 0xFF00B8D4.toInt()
    /**
     * This surface and accent give the two colours the outlined card draws: the surface fill and
     * the accent at alpha 215.
     */
    private val styled = EnhancementLink(
        active = true, companionUnlocked = true,
        surfaceDay = surface, accentDay = accent, popupDialogStyle = "outlined",
    )

    @Test
    fun dialogInAScopedAppLosesItsBlurAndTakesTheCardStyleUntilStylingIsOff() {
        loadPackage("com.android.settings")
        setLink(ThemeLink(enhancements = styled))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = Dialog(activity)
        dialog.setContentView(TextView(activity).apply { text = "Rename device" })
        val win = dialog.window!!
        win.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        // The blur flag and a 40 px radius are set first so the test can see the hook clear both.
        win.attributes = win.attributes.apply { blurBehindRadius = 40 }
        // The stock decor background is kept so that assertSame can prove it is the one put back.
        val stock = win.decorView.background

        hostCall(dialog, "show")
        idleMain()

        assertEquals(0, win.attributes.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        assertEquals(0, win.attributes.blurBehindRadius)
        // drawnColours lists the card's colours in order: surface first, then the accent at alpha
        // 215.
        assertEquals(listOf(surface, FrameworkUiHooks.withAlpha(accent, 215)), drawnColours(win.decorView.background))

        setLink(ThemeLink(enhancements = styled.copy(active = false)))
        hostCall(dialog, "dismiss")
        // With styling inactive, the dialog is dismissed and shown again, so the hooked show runs
        // anew and restores the stock background.
        hostCall(dialog, "show")
        idleMain()
        assertSame(stock, win.decorView.background)
    }

    @Test
    fun popupsToastsSlidersAndSwitchesTakeTheLinkColours() {
        loadPackage("com.sec.android.app.launcher")
        val primary = 0xFFE91E63.toInt()
        val ink = 0xFFF5F5F5.toInt()
        // The launcher is styled too; settingsMultiColorSliders is turned on for the slider check
        // at the end.
        setLink(ThemeLink(enhancements = styled.copy(primaryDay = primary, textPrimaryDay = ink, settingsMultiColorSliders = true)))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val slider = SeekBar(activity)
        val switch = Switch(activity)
        activity.setContentView(LinearLayout(activity).apply { addView(slider); addView(switch) })

        val popup = PopupWindow(TextView(activity).apply { text = "Sort by" }, 300, 200)
        // The types pick the View overload of showAtLocation for the reflective call.
        hostCall(popup, "showAtLocation", activity.window.decorView, Gravity.CENTER, 0, 0,
            types = arrayOf(View::class.java, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!))
        assertEquals(listOf(surface, FrameworkUiHooks.withAlpha(accent, 215)), drawnColours(popup.background))

        val label = TextView(activity).apply { setText("Copied") }
        // The label becomes the toast's own view, which the hook then styles.
        val toast = Toast(activity).apply { @Suppress("DEPRECATION") view = label }
        hostCall(toast, "show")
        assertTrue(label.background is HookSurfaceDrawable)
        assertEquals(ink, label.currentTextColor)

        // Attachment is where the slider and switch are tinted: primary goes to the slider's
        // progress, and the accent to the switch's checked track.
        hostCall(slider, "onAttachedToWindow")
        hostCall(switch, "onAttachedToWindow")
        assertEquals(primary, slider.progressTintList?.defaultColor)
        assertEquals(accent, switch.trackTintList?.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
    }

    @Test
    fun contrastRatioAndBlendFollowTheirColourRules() {
        // The ratio is the same either way round: 21 for white against black.
        assertEquals(21.0, FrameworkUiHooks.contrastRatio(Color.WHITE, Color.BLACK), 0.01)
        assertEquals(21.0, FrameworkUiHooks.contrastRatio(Color.BLACK, Color.WHITE), 0.01)
        // sRGB grey 0x77 is linearised before the ratio is taken.
        assertEquals(4.48, FrameworkUiHooks.contrastRatio(0xFF777777.toInt(), Color.WHITE), 0.01)
        // Equal colours give the minimum ratio, 1.
        assertEquals(1.0, FrameworkUiHooks.contrastRatio(accent, accent), 1e-9)

        // A quarter of the way from 0 to 255 is 63.75, kept as 63 (0x3F) in each colour channel.
        assertEquals(0xFF3F3F3F.toInt(), FrameworkUiHooks.blend(Color.BLACK, Color.WHITE, 0.25f))
        // Alpha is blended too: transparent to opaque red at 0.5 gives 127 alpha and 127 red.
        assertEquals(0x7F7F0000, FrameworkUiHooks.blend(Color.TRANSPARENT, Color.RED, 0.5f))
        // Fractions outside 0 to 1 are clamped: 2 gives the end colour and −1 the start.
        assertEquals(Color.WHITE, FrameworkUiHooks.blend(Color.BLACK, Color.WHITE, 2f))
        assertEquals(Color.BLACK, FrameworkUiHooks.blend(Color.BLACK, Color.WHITE, -1f))
    }
}
