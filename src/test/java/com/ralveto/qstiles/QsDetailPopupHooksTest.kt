/*
 * Checks that the quick settings detail hooks tint a switch track and a button label with the
 * link's accent once the view finishes inflating. It also checks that a theme change to the stock
 * link restores the very colour objects those widgets held before.
 */
package com.ralveto.qstiles

import android.app.Activity
import android.widget.Button
import android.widget.Switch
import com.android.systemui.qs.QSDetail
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QsDetailPopupHooksTest {
    private val accent = 0xFF2E7D32.toInt()

    @Test
    fun detailSwitchAndButtonTakeTheAccentAndTheStockLookComesBackOnThemeChange() {
        loadPackage("com.android.systemui")
        // Day and night take the same accent, so the checks hold in whichever mode Robolectric
        // runs.
        setLink(ThemeLink(themesQsDetails = true, enhancements = EnhancementLink(active = true, accentDay = accent, accentNight = accent)))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val detail = QSDetail(activity)
        val switch = Switch(activity)
        val done = Button(activity)
        detail.addView(switch)
        detail.addView(done)
        activity.setContentView(detail)
        // These are kept before any hook runs, because assertSame below demands these very objects
        // back, not equal copies.
        val stockTrack = switch.trackTintList
        val stockLabel = done.textColors

        // The detail view is built in code, not inflated, so onFinishInflate is played through its
        // hooks by hand.
        hostCall(detail, "onFinishInflate")
        assertEquals(accent, switch.trackTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0))
        assertEquals(accent, done.currentTextColor)

        changeTheme(ThemeLink.NONE)
        assertSame(stockTrack, switch.trackTintList)
        assertSame(stockLabel, done.textColors)
    }
}
