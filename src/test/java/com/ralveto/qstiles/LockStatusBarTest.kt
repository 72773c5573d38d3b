/*
 * Loads the systemui hooks and checks that when the lock-screen status bar helper updates its
 * colours from a dark wallpaper, its text colour ends on the link's on-dark icon colour and its
 * listener is told twice.
 */
package com.ralveto.qstiles

import android.graphics.Color
import com.android.systemui.statusbar.phone.KeyguardStatusBarWallpaperHelper
import com.ralveto.qstiles.SystemUiHost.field
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockStatusBarTest {

    @Test
    fun lockScreenStatusBarTakesTheLinksTint() {
        loadPackage("com.android.systemui")
        val onDark = 0xFFFFB000.toInt()
        // The on-light colour differs from the on-dark one, so the assertion shows which of the
        // two the hook picked.
        setLink(ThemeLink(iconsOnDark = ThemeLink.DayNight(onDark, 0), iconsOnLight = ThemeLink.DayNight(Color.BLUE, 0)))
        var told = 0
        // A dark wallpaper: the helper picks white text.
        val helper = KeyguardStatusBarWallpaperHelper(Color.WHITE) { told++ }

        // The helper's own method runs with the hooks around it, as the host would call it.
        hostCall(helper, "updateIconsAndTextColors")

        assertEquals(onDark, helper.field("fontColorFromWallPaper"))
        assertEquals("the bar hears once of the stock colour and once of ours", 2, told)
    }
}
