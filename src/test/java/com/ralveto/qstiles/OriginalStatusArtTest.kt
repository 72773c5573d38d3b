/*
 * Tests the gate that lets status-bar pictures named by a theme link be shown as the pack's
 * original art. names parses the comma list a link carries, and ownsPicture decides from a
 * resource path whether a picture comes from the module's System UI overlay. bitmap accepts a
 * drawable only if it is named, has more than one colour, matches what the resource loads and
 * comes from that overlay, and it reports refusals through the static rejected callback. copied
 * lets a scaled copy inherit the proof of the picture it came from.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import com.ralveto.qstiles.SystemUiHost.colourArt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OriginalStatusArtTest {

    @After
    fun noListener() {
        // rejected is static, so it is cleared after each test; otherwise a later test would keep
        // adding to this one's list.
        OriginalStatusArt.rejected = null
    }

    @Test
    fun namesOfTheThemesStatusArt() {
        // The comma list must give exactly the named set.
        assertEquals(setOf("stat_sys_wifi_signal_4", "sec_stat_sys_data_5g"), OriginalStatusArt.names("stat_sys_wifi_signal_4,sec_stat_sys_data_5g"))
        // One bad piece refuses the whole list.
        for (bad in listOf("", "stat_a,,stat_b", "stat_a,", "Stat_a", "stat a", "a".repeat(122), List(1025) { "s$it" }.joinToString(",")))
            // A single bad piece empties the whole result: an empty list, an empty item, a
            // trailing comma, an uppercase letter, a space, a name of 122 characters, or 1025
            // names. take(20) keeps the failure message short.
            assertEquals(bad.take(20), emptySet<String>(), OriginalStatusArt.names(bad))
        // 1024 names are still accepted, so 1025 is the first count refused.
        assertEquals(1024, OriginalStatusArt.names(List(1024) { "s$it" }.joinToString(",")).size)

        // Which System UI pictures are status art at all: never a battery picture.
        assertTrue(StatusBarArt.statusIndicatorArt("com.android.systemui", "drawable", "stat_sys_wifi_signal_4"))
        // Call-strength Wi-Fi pictures count as status art. Battery pictures, quick-settings
        // icons, mipmaps and other packages do not.
        assertTrue(StatusBarArt.statusIndicatorArt("com.android.systemui", "drawable", "ic_wifi_call_strength_2"))
        assertFalse(StatusBarArt.statusIndicatorArt("com.android.systemui", "drawable", "stat_sys_battery_charging"))
        assertFalse(StatusBarArt.statusIndicatorArt("com.android.systemui", "drawable", "ic_qs_wifi"))
        assertFalse(StatusBarArt.statusIndicatorArt("com.android.systemui", "mipmap", "stat_sys_wifi_signal_4"))
        assertFalse(StatusBarArt.statusIndicatorArt("com.example", "drawable", "stat_sys_wifi_signal_4"))
    }

    @Test
    fun onlyARalveToSystemUiOverlayOwnsAPicture() {
        // The overlay value itself is accepted, and so is a frro path directly in the resource
        // cache, whose file names the module's overlay for System UI and has a non-zero size.
        assertTrue(OriginalStatusArt.ownsPicture(SystemUiHost.OVERLAY_VALUE))
        assertTrue(OriginalStatusArt.ownsPicture("frro:///data/resource-cache/com.android.shell-RalveTo_com_android_systemui-x.frro?offset=8&size=10"))
        // Each case breaks one of those conditions: null, a plain APK path, the overlay for
        // Settings, another owner's overlay, a subfolder, another directory, or size 0.
        for (other in listOf(
            null,
            "res/drawable/stat_sys_wifi_signal_4.png",
            "frro:///data/resource-cache/android-RalveTo_com_android_settings-1.frro?offset=0&size=64",
            "frro:///data/resource-cache/android-Other_com_android_systemui-1.frro?offset=0&size=64",
            "frro:///data/resource-cache/sub/android-RalveTo_com_android_systemui-1.frro?offset=0&size=64",
            "frro:///data/local/android-RalveTo_com_android_systemui-1.frro?offset=0&size=64",
            "frro:///data/resource-cache/android-RalveTo_com_android_systemui-1.frro?offset=0&size=0",
        )) assertFalse(other, OriginalStatusArt.ownsPicture(other))
    }

    @Test
    fun aNamedPictureIsProvedOrRefusedWithItsReason() {
        // Collects each refusal as "name: reason", in call order.
        val refused = mutableListOf<String>()
        OriginalStatusArt.rejected = { name, why -> refused += "$name: $why" }
        // drawable(name, bitmap) returns the resource id under which these resources load the
        // given picture.
        val resources = SystemUiHost.Resources()
        val art = colourArt()
        val wifi = resources.drawable("stat_sys_wifi_signal_4", art)
        val plain = resources.drawable("stat_sys_data_4g", Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) })
        val other = resources.drawable("stat_sys_location", colourArt())
        val link = ThemeLink(originalStatusArt = setOf("stat_sys_wifi_signal_4", "stat_sys_data_4g", "stat_sys_location"))
        fun bitmap(id: Int, picture: Bitmap, link: ThemeLink, res: SystemUiHost.Resources = resources) =
            OriginalStatusArt.bitmap(res, id, BitmapDrawable(res, picture), link)

        // A picture that passes comes back as the same bitmap object, not a copy.
        assertSame(art, bitmap(wifi, art, link))
        // A picture the link does not name is refused without a reason, as the final list shows.
        assertNull("not named", bitmap(wifi, art, ThemeLink(originalStatusArt = setOf("stat_sys_alarm"))))
        // A single-colour picture is refused as "one color", even though it is exactly what the
        // resource loads.
        assertNull("one colour", bitmap(plain, (resources.getDrawable(plain, null) as BitmapDrawable).bitmap, link))
        // One changed pixel is enough to count as a different picture from the one the resource
        // loads.
        assertNull("not what the resource loads", bitmap(other, colourArt().apply { setPixel(0, 0, Color.BLACK) }, link))
        // These resources report a plain APK path as the picture's source, so the same art is
        // refused for not coming from the overlay.
        val elsewhere = SystemUiHost.Resources().apply { overlay = "res/drawable/stat_sys_wifi_signal_4.png" }
        val foreign = elsewhere.drawable("stat_sys_wifi_signal_4", art)
        assertNull("not from the overlay", bitmap(foreign, art, link, elsewhere))
        // A subclass of BitmapDrawable is refused silently, so it adds no reason to the list.
        assertNull("a drawable other than a plain BitmapDrawable", OriginalStatusArt.bitmap(resources, wifi,
            object : BitmapDrawable(resources, art) {}, link))
        // Only three of the five refusals give a reason; the unnamed picture and the subclass
        // leave none.
        assertEquals(listOf(
            "stat_sys_data_4g: one color",
            "stat_sys_location: a different picture",
            "stat_sys_wifi_signal_4: not from the Hex overlay",
        ), refused)

        // A downscaled copy is proved against the picture it was made from.
        val scaled = Bitmap.createScaledBitmap(art, 12, 12, false)
        // copied records the 12-pixel copy against its 24-pixel source, so the copy passes
        // although it no longer matches what the resource loads.
        OriginalStatusArt.copied(BitmapDrawable(resources, art), BitmapDrawable(resources, scaled), link)
        assertSame(scaled, bitmap(wifi, scaled, link))
        val stray = Bitmap.createScaledBitmap(colourArt(), 12, 12, false)
        // A copy made from a source one pixel off from the loaded picture is refused, with its own
        // reason.
        OriginalStatusArt.copied(BitmapDrawable(resources, colourArt().apply { setPixel(0, 0, Color.BLACK) }),
            BitmapDrawable(resources, stray), link)
        assertNull(bitmap(wifi, stray, link))
        assertEquals("stat_sys_wifi_signal_4: a copy of a different picture", refused.last())
    }
}
