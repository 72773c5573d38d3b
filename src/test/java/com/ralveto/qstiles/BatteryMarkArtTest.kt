/*
 * Checks how BatteryMarkArt and its binding treat the battery meter's charging and status marks
 * when a link asks for their original art. The first test installs the meter step for a cut-out
 * platform and replays the meter's draw through hooked calls. It checks the mark is drawn over the
 * battery, and that the text paint gets its cut-out mode back afterwards. The second test checks
 * which platform values map to which mark contract. It then tests the binding's beginMark and
 * untintMark, each of which returns an undo action or null when it leaves the mark alone. Last, it
 * checks ComposeBatteryMark remembering a tinted mark and handing back its original art.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.BlendMode
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import com.android.systemui.battery.SamsungBatteryMeterDrawable
import com.ralveto.qstiles.SystemUiHost.colourArt
import com.ralveto.qstiles.SystemUiHost.field
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Runs under Robolectric so the meter drawable, paints and bitmaps are real framework objects.
 */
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
        // Must run before the meter is built, so that the hooks the test relies on are in place.
        loadPackage("com.android.systemui")
        // The Boolean result is not checked here. Only the meter hooks it sets up matter for the
        // draw that follows.
        installMeter(170_000) // One UI 8: marks are cut out of the battery
        // The resource id returned by drawable is what the hooked getDrawable is later asked for.
        val resources = SystemUiHost.Resources()
        val charging = resources.drawable("stat_sys_battery_charging", colourArt(16))
        val context = SystemUiHost.context(resources)
        val meter = SamsungBatteryMeterDrawable(context)
        // The meter draws its marks with this paint, so its blend mode is read during the draw and
        // again after it.
        val paint = meter.field("textPaint") as Paint
        // Lists the charging mark as one that keeps its original art, which is the case in which
        // it must not be cut out.
        setLink(ThemeLink(originalStatusArt = setOf("stat_sys_battery_charging")))

        // The meter's draw, as System UI runs it: fetch the mark, ask where it goes, draw it with the text paint.
        val canvas = Canvas(Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888))
        // Looked up by its exact signature so XposedBridge.invokeHooked runs it with the module's
        // hooks around it.
        val fetch = Resources::class.java.getDeclaredMethod("getDrawable", Int::class.javaPrimitiveType, Resources.Theme::class.java)
        val bounds = SamsungBatteryMeterDrawable::class.java.getDeclaredMethod("getChargingIconBounds")
        var drawnWith: BlendMode? = null
        // The block plays the body of draw while draw's own hooks are active. drawnWith therefore
        // records the paint's mode at the moment the mark is painted, not before or after the
        // draw.
        SystemUiHost.hostCallWithin(SamsungBatteryMeterDrawable::class.java.getDeclaredMethod("draw", Canvas::class.java), meter, canvas) {
            val mark = XposedBridge.invokeHooked(fetch, resources, charging, context.theme) as BitmapDrawable
            val where = XposedBridge.invokeHooked(bounds, meter) as Rect
            drawnWith = paint.blendMode
            canvas.drawBitmap(mark.bitmap, null, where, paint)
        }

        assertEquals("the mark is drawn over the battery", BlendMode.SRC_OVER, drawnWith)
        // DST_OUT after the draw shows that the switch to SRC_OVER lasts only for the draw call.
        assertEquals("the meter's paint is given back", BlendMode.DST_OUT, paint.blendMode)
    }

    @Test
    fun markContractByPlatformAndWhenAMarkIsLeftAsItIs() {
        // The test expects 160_000 and 170_500 to give CUT_OUT, 180_000 to give TINTED, and
        // 150_100 and 190_000 to give no contract.
        assertEquals(BatteryMarkArt.MarkContract.CUT_OUT, BatteryMarkArt.contractOf(160_000)) // One UI 7
        assertEquals(BatteryMarkArt.MarkContract.CUT_OUT, BatteryMarkArt.contractOf(170_500)) // One UI 8.5
        assertEquals(BatteryMarkArt.MarkContract.TINTED, BatteryMarkArt.contractOf(180_000)) // One UI 9
        assertNull(BatteryMarkArt.contractOf(150_100))
        assertNull(BatteryMarkArt.contractOf(190_000))

        val app = RuntimeEnvironment.getApplication()
        val meter = SamsungBatteryMeterDrawable(app)
        // The `!!` makes the test fail at once if no binding matches the meter class.
        val binding = BatteryMarkBinding.find(SamsungBatteryMeterDrawable::class.java)!!
        val paint = meter.field("textPaint") as Paint
        // showWarningText is private, so it is set by reflection. A shown warning is one of the
        // cases where beginMark must decline.
        fun warning(shown: Boolean) = meter.javaClass.getDeclaredField("showWarningText").apply { isAccessible = true }.setBoolean(meter, shown)
        // Cut-out marks: only a listed mark with its original art, no warning text, and a cut-out paint.
        assertNull(binding.beginMark(meter, "stat_sys_battery_charging") { false })
        // The lambda answers whether the art is original. This mark is declined even when that
        // answer is yes.
        assertNull(binding.beginMark(meter, "stat_sys_wifi_signal_4") { true })
        // The returned action undoes the change. While it is pending, the paint draws over the
        // battery; calling it restores DST_OUT, as the assert below checks.
        binding.beginMark(meter, "stat_sys_power_saving_mode_percentage_off") { true }!!.also {
            assertEquals(BlendMode.SRC_OVER, paint.blendMode)
            it()
        }
        assertEquals(BlendMode.DST_OUT, paint.blendMode)
        // With the warning shown, even a mark that was accepted above is declined.
        warning(true)
        assertNull(binding.beginMark(meter, "stat_sys_battery_charging") { true })

        // Tinted marks: the tint comes off only for a listed, tinted mark with its original art.
        warning(false)
        // This filter instance is kept so the test can check that the very same one comes back
        // after the undo.
        val tint = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        val mark = BitmapDrawable(app.resources, colourArt(16)).apply { colorFilter = tint }
        // A name ending in percentage_off is declined even with proof. The background_off name
        // below is accepted.
        assertNull(binding.untintMark(meter, mark, "stat_sys_battery_charging_percentage_off", { true }))
        assertNull(binding.untintMark(meter, mark, "stat_sys_battery_charging", { false }))
        // While the undo is pending the mark has no filter. Calling the undo puts the original
        // tint back.
        binding.untintMark(meter, mark, "stat_sys_battery_charging_background_off", { true })!!.also {
            assertNull(mark.colorFilter)
            it()
        }
        assertSame(tint, mark.colorFilter)
        // An untinted mark is declined before any proof is asked, since the lambda would throw if
        // it were called.
        assertNull(binding.untintMark(meter, BitmapDrawable(app.resources, colourArt(16)),
            "stat_sys_battery_charging", { error("an untinted mark needs no proof") }))

        // The One UI 9 Compose battery: a tinted, listed mark is remembered; its original art replaces it when proved.
        val resources = SystemUiHost.Resources()
        val art = colourArt(16)
        val charging = resources.drawable("stat_sys_battery_charging", art)
        val wifi = resources.drawable("stat_sys_wifi_signal_4", colourArt(16))
        // Tints a fresh drawable loaded by id, so each call hands markOf a tinted drawable for
        // that id.
        fun tinted(id: Int) = resources.getDrawable(id, null).apply { colorFilter = tint }
        val stock = ThemeLink()
        // The wifi mark is not one markOf remembers, even when tinted. The untinted charging mark
        // below is not remembered either.
        assertNull(ComposeBatteryMark.markOf(resources, null, wifi, tinted(wifi), art, stock))
        assertNull(ComposeBatteryMark.markOf(resources, null, charging, resources.getDrawable(charging, null), art, stock))
        val composed = ComposeBatteryMark.markOf(resources, null, charging, tinted(charging), art, stock)!!
        // The configuration hash is passed to picture together with the link.
        val config = resources.configuration.hashCode()
        // A stock link gives null, which leaves the mark as it was drawn.
        assertNull("unchanged: the drawn mark stays", ComposeBatteryMark.picture(composed, resources, stock, config))
        // Once the link lists the charging mark, picture returns the very art bitmap given to
        // markOf.
        assertSame(art, ComposeBatteryMark.picture(composed, resources, ThemeLink(originalStatusArt = setOf("stat_sys_battery_charging")), config))
    }
}
