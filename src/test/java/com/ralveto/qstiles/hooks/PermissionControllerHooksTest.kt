/*
 * Checks that the permission controller hook swaps named colour resources for the link's colours.
 * The first test looks up a framework colour id and reads its stock value directly. It then reads
 * the same id through the hooked Resources.getColor(int, Theme), with the link active and then
 * inactive. The second test calls mapColor with a colour name, the link and a mode flag; a null
 * result means the stock colour stays.
 */
package com.ralveto.qstiles.hooks

import android.content.res.Resources
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionControllerHooksTest {
    private val bgDay = 0xFFF3EFE6.toInt()
    private val bgNight = 0xFF14110C.toInt()
    private val surfaceDay = 0xFFFFFBF2.toInt()
    private val accentDay = 0xFFB5651D.toInt()
    private val accentNight = 0xFFE0A060.toInt()
    private val secondaryText = 0xFF6D5D4B.toInt()
    /**
     * Colours left out of this link stay unset, which the list_divider_color case below relies on.
     */
    private val link = EnhancementLink(
        active = true, companionUnlocked = true,
        bgDay = bgDay, bgNight = bgNight, surfaceDay = surfaceDay,
        accentDay = accentDay, accentNight = accentNight, textSecondaryDay = secondaryText,
    )

    @Test
    fun permissionScreenPageColourIsSwappedForTheLinkOne() {
        loadPackage("com.google.android.permissioncontroller")
        setLink(ThemeLink(enhancements = link))
        val res = RuntimeEnvironment.getApplication().resources
        val page = res.getIdentifier("background_material_light", "color", "android")
        // The stock value is read by a direct call, before going through the hook.
        val stock = res.getColor(page, null)

        // The types pick getColor(int, Theme) among the Resources overloads; a null theme is
        // passed.
        assertEquals(bgDay, hostCall(res, "getColor", page, null, types = arrayOf(Int::class.javaPrimitiveType!!, Resources.Theme::class.java)))

        setLink(ThemeLink(enhancements = link.copy(active = false)))
        // With the link inactive, the stock colour comes back.
        assertEquals(stock, hostCall(res, "getColor", page, null, types = arrayOf(Int::class.javaPrimitiveType!!, Resources.Theme::class.java)))
    }

    @Test
    fun colourMappingFollowsTheScreenPartTheModeAndTheUnsetColours() {
        // Each screen part takes its link colour; the name's suffix beats the configuration's mode.
        assertEquals(bgDay, PermissionControllerHooks.mapColor("list_bg_color", link, false))
        // The _dark suffix gives bgNight even though the mode flag says day.
        assertEquals(bgNight, PermissionControllerHooks.mapColor("background_material_dark", link, false))
        assertEquals(accentDay, PermissionControllerHooks.mapColor("accent_material_light", link, true))
        // The grant dialog maps to the surface colour; with the flag on it gives surfaceDay, the
        // only surface this link sets.
        assertEquals(surfaceDay, PermissionControllerHooks.mapColor("grant_dialog_background_color", link, true))
        // The switch's on state falls back to the accent; disabled text is the secondary text, translucent.
        assertEquals(accentNight, PermissionControllerHooks.mapColor("sesl_switch_thumb_on_stroke_outline_color", link, true))
        // Disabled sub-text is the secondary text at alpha 120.
        assertEquals(FrameworkUiHooks.withAlpha(secondaryText, 120), PermissionControllerHooks.mapColor("list_sub_text_disabled_color", link, false))
        // Unset colours, unknown names and an inactive link keep the stock colour.
        assertNull(PermissionControllerHooks.mapColor("list_divider_color", link, false))
        assertNull(PermissionControllerHooks.mapColor("colorPrimary", link, false))
        // An inactive link maps nothing, even for a known name.
        assertNull(PermissionControllerHooks.mapColor("list_bg_color", link.copy(active = false), false))
    }
}
