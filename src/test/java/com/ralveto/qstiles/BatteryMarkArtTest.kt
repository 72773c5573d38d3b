package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import com.android.systemui.battery.SamsungBatteryMeterDrawable
import com.ralveto.qstiles.SystemUiHost.colourArt
import com.ralveto.qstiles.SystemUiHost.field
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BatteryMarkArtTest {

    /**
     * install's meter step for [platform]: the platform comes from Samsung's Build.VERSION.SEM_PLATFORM_INT,
     * which this host's framework lacks, so install itself stops before it here.
     */
    private fun installMeter(platform: Int) = BatteryMarkArt::class.java
        .getDeclaredMethod("installMeter", ClassLoader::class.java, Int::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .invoke(BatteryMarkArt, RuntimeEnvironment.getApplication().classLoader, platform) as Boolean

    @Test
    fun chargingMarkWithOriginalArtIsNotCutOutOfTheBattery() {
        loadPackage("com.android.systemui")
        installMeter(170_000) // One UI 8: marks are cut out of the battery
        val resources = SystemUiHost.Resources()
        val charging = resources.drawable("stat_sys_battery_charging", colourArt(16))
        val context = SystemUiHost.context(resources)
        val meter = SamsungBatteryMeterDrawable(context)
        val paint = meter.field("textPaint") as Paint
        setLink(ThemeLink(originalStatusArt = setOf("stat_sys_battery_charging")))

        // The meter's draw, as System UI runs it: fetch the mark, ask where it goes, draw it with the text paint.
        val canvas = Canvas(Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888))
        val fetch = Resources::class.java.getDeclaredMethod("getDrawable", Int::class.javaPrimitiveType, Resources.Theme::class.java)
        val bounds = SamsungBatteryMeterDrawable::class.java.getDeclaredMethod("getChargingIconBounds")
        var drawnWith: BlendMode? = null
        SystemUiHost.hostCallWithin(SamsungBatteryMeterDrawable::class.java.getDeclaredMethod("draw", Canvas::class.java), meter, canvas) {
            val mark = XposedBridge.invokeHooked(fetch, resources, charging, context.theme) as BitmapDrawable
            val where = XposedBridge.invokeHooked(bounds, meter) as Rect
            drawnWith = paint.blendMode
            canvas.drawBitmap(mark.bitmap, null, where, paint)
        }

        assertEquals("the mark is drawn over the battery", BlendMode.SRC_OVER, drawnWith)
        assertEquals("the meter's paint is given back", BlendMode.DST_OUT, paint.blendMode)
    }
}
