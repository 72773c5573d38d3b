/*
 * Drives NotificationColorPicker's updateHeader on a header holding a small CachingIconView for a
 * message notification, after loading the systemui hooks and setting glyph and badge colours. It
 * then checks that the icon's drawable and background each carry a SRC_IN filter in their colour.
 */
package com.ralveto.qstiles

import android.app.Notification
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.FrameLayout
import com.android.internal.widget.CachingIconView
import com.android.systemui.statusbar.notification.collection.NotificationEntry
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow
import com.ralveto.qstiles.SystemUiHost.colourArt
import noticolorpicker.NotificationColorPicker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationSmallIconsTest {

    @Test
    fun notificationSmallIconTakesTheGlyphAndBadgeColours() {
        loadPackage("com.android.systemui")
        val glyph = 0xFF20C0A0.toInt()
        val badge = 0xFF402080.toInt()
        // Only the day values are set, and the assertions expect those, so the day side is the one
        // in use here.
        setLink(ThemeLink(notificationGlyphs = ThemeLink.DayNight(glyph, 0), notificationBadges = ThemeLink.DayNight(badge, 0)))
        val resources = SystemUiHost.Resources()
        // This id, from the host's resources, is the tag key the picker reads to tell the app icon
        // from the small icon.
        val useAppIcon = resources.id("use_app_icon")
        val context = SystemUiHost.context(resources)
        val header = FrameLayout(context)
        val icon = CachingIconView(context).apply {
            id = android.R.id.icon
            setImageDrawable(BitmapDrawable(resources, colourArt()))
            background = ColorDrawable(Color.GRAY)
            setTag(useAppIcon, false) // the small icon, not the app icon
        }
        header.addView(icon)
        val notification = Notification.Builder(context, "chat").setCategory(Notification.CATEGORY_MESSAGE).build()
        // A minimal StatusBarNotification for another app's package, wrapped in a
        // NotificationEntry and then a row, the form updateHeader takes.
        val sbn = StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 10001, 0, notification,
            Process.myUserHandle(), null, 0L)
        val row = ExpandableNotificationRow(NotificationEntry(sbn))

        // The types are given so the call resolves to the overload taking a View, a row and a
        // primitive boolean.
        hostCall(NotificationColorPicker(), "updateHeader", header, row, false,
            types = arrayOf(View::class.java, ExpandableNotificationRow::class.java, Boolean::class.javaPrimitiveType!!))

        // The glyph colour filters the icon's drawable and the badge colour filters its
        // background, both with SRC_IN so the shapes keep their alpha.
        assertEquals(PorterDuffColorFilter(glyph, PorterDuff.Mode.SRC_IN), icon.drawable.colorFilter)
        assertEquals(PorterDuffColorFilter(badge, PorterDuff.Mode.SRC_IN), icon.background.colorFilter)
    }
}
