/*
 * Checks how NowBarLink and NowBarCategoryLink read their JSON, how their day and night colours
 * fall back on each other, and how NowBarHooks.classifyCategory sorts a card into a category.
 * Parsing is tested straight from a JSONObject and once through EnhancementLink, so the nowBar
 * block has to reach the same parser. The classification test runs every case through one local
 * helper whose defaults describe a plain ongoing card, so each case changes only the input it is
 * about.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.hooks.NowBarHooks
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies a working org.json, which a plain JVM unit test does not have.
 */
@RunWith(RobolectricTestRunner::class)
class NowBarLinkTest {

    @Test
    fun parseNormalisesStyleAndModeAndClampsTheNumbers() {
        // A null block must give the shared NONE instance itself, not an equal copy, and that
        // instance is switched off.
        assertSame(NowBarLink.NONE, NowBarLink.parse(null))
        assertFalse(NowBarLink.NONE.enabled)

        // Style is trimmed and lowercased (" Solid " becomes "solid") and colorMode is lowercased;
        // a solid style means no blur.
        val solid = NowBarLink.parse(JSONObject("""{"enabled":true,"style":" Solid ","colorMode":"GRADIENT",
            "opacity":5,"blurIntensity":150,"tintOpacity":90}"""))
        assertTrue(solid.enabled)
        assertEquals("solid", solid.style)
        assertFalse(solid.useBlur)
        assertEquals("gradient", solid.colorMode)
        // Out-of-range numbers are pulled in: opacity 5 rises to 15, blurIntensity 150 falls to
        // 100, tintOpacity 90 falls to 85.
        assertEquals(15, solid.opacity)
        assertEquals(100, solid.blurIntensity)
        assertEquals(85, solid.tintOpacity)

        // The other ends of the same ranges: opacity 120 becomes 100, blurIntensity -3 becomes 0,
        // tintOpacity 10 becomes 25. An unknown style ("glass") falls back to "blur" with blur on,
        // and an unknown colorMode ("rainbow") falls back to "theme".
        val other = NowBarLink.parse(JSONObject("""{"style":"glass","colorMode":"rainbow","opacity":120,"blurIntensity":-3,"tintOpacity":10}"""))
        assertEquals("blur", other.style)
        assertTrue(other.useBlur)
        assertEquals("theme", other.colorMode)
        assertEquals(100, other.opacity)
        assertEquals(0, other.blurIntensity)
        assertEquals(25, other.tintOpacity)
        // An empty object must equal the constructor defaults, so the parser's defaults and the
        // data class's defaults have to stay in step.
        assertEquals(NowBarLink(), NowBarLink.parse(JSONObject("{}")))

        // The block reaches the link through the enhancements.
        assertEquals("custom", EnhancementLink.parse("""{"nowBar":{"colorMode":"custom"}}""").nowBar.colorMode)
    }

    @Test
    fun categoriesParseWithTheirOwnDefaultsAndUnknownOnesFallBack() {
        // One category sets every field, one only opacity, one nothing, one an explicit null
        // opacity, and "brief" is a string instead of an object.
        val link = NowBarLink.parse(JSONObject("""{"categories":{
            "media":{"enabled":false,"colorMode":" Gradient ","colorDay":1,"colorNight":2,"color2Day":3,"color2Night":4,"opacity":5},
            "call":{"opacity":120},
            "battery":{},
            "modes":{"opacity":null},
            "brief":"off"}}"""))
        // A category's colorMode is trimmed and lowercased like the top level's, and its opacity
        // of 5 is raised to 15 by the same floor.
        val media = link.category("media")
        assertFalse(media.enabled)
        assertEquals("gradient", media.colorMode)
        assertEquals(listOf(1, 2, 3, 4), listOf(media.colorDay, media.colorNight, media.color2Day, media.color2Night))
        assertEquals(15, media.opacity)
        assertEquals(100, link.category("call").opacity)
        // Categories have defaults of their own: an empty object is enabled, has an empty
        // colorMode rather than "theme", and leaves opacity null so it can be told apart from a
        // set value.
        val battery = link.category("battery")
        assertTrue(battery.enabled)
        assertEquals("", battery.colorMode)
        assertNull(battery.opacity)
        // A JSON null opacity stays null instead of turning into 0.
        assertNull(link.category("modes").opacity)
        // A non-object entry and a key that is absent both give the same DEFAULT_CATEGORY
        // instance.
        assertSame(NowBarLink.DEFAULT_CATEGORY, link.category("brief"))
        assertSame(NowBarLink.DEFAULT_CATEGORY, link.category("timer_clock"))
    }

    @Test
    fun coloursFallBackAcrossDayAndNight() {
        // The argument is true for night: with only colorDay = 7 set, both day and night give 7.
        // With only color2Night = 9 set, the day lookup falls back to 9. Zero counts as unset.
        val dayOnly = NowBarLink(colorDay = 7, color2Night = 9)
        assertEquals(7, dayOnly.color(true))
        assertEquals(7, dayOnly.color(false))
        assertEquals(9, dayOnly.color2(false))
        // With nothing set, the result is 0.
        assertEquals(0, NowBarLink().color(true))
        // When both sides are set, each side keeps its own value: night gives 8 and the second day
        // colour gives 5.
        val both = NowBarLink(colorDay = 7, colorNight = 8, color2Day = 5, color2Night = 6)
        assertEquals(8, both.color(true))
        assertEquals(5, both.color2(false))

        // Category links fall back the same way in both directions: night 5 serves day, and day 6
        // serves night for the second colour.
        val category = NowBarCategoryLink(colorNight = 5, color2Day = 6)
        assertEquals(5, category.color(false))
        assertEquals(5, category.color(true))
        assertEquals(6, category.color2(true))
        assertEquals(0, NowBarCategoryLink().color2(false))
        // With both set, day (false) keeps its own 3 instead of taking the night value 4.
        assertEquals(3, NowBarCategoryLink(colorDay = 3, colorNight = 4).color(false))
    }

    @Test
    fun cardsAreClassifiedByClassItemAndTextInOrder() {
        // Package prefix shared by the card view class names the classifier looks at.
        val p = "com.samsung.android.app.facewidget.presentation."
        // Defaults describe an ongoing card with viewStyle -1, no media data (the fixed false), no
        // call and empty metadata, so each assertion below varies a single input.
        fun classify(cls: String = "${p}NowBarOngoingCardView", viewStyle: Int = -1, isCall: Boolean = false,
                     pkg: String = "", notiPkg: String = "", notiNumId: String = "", notiTag: String = "",
                     actualPkg: String = "", nowBarKey: String = "", nbPrimary: String = "", allMeta: String = "") =
            NowBarHooks.classifyCategory(cls, viewStyle, false, isCall, pkg, notiPkg, notiNumId, notiTag, actualPkg, nowBarKey, nbPrimary, allMeta)

        assertEquals(NowBarHooks.CAT_MEDIA, classify("${p}NowBarMediaCardView"))
        // Media data alone turns an ongoing card into media; the named argument relies on
        // classifyCategory having defaults for the rest.
        assertEquals(NowBarHooks.CAT_MEDIA, NowBarHooks.classifyCategory("${p}NowBarOngoingCardView", hasMediaData = true))
        // viewStyle 6 on its own is enough for battery.
        assertEquals(NowBarHooks.CAT_BATTERY, classify(viewStyle = 6))
        // Brief is recognised either by the app-search card class or by "now brief" in the
        // metadata text.
        assertEquals(NowBarHooks.CAT_BRIEF, classify("${p}NowBarAppSearchCardView"))
        assertEquals(NowBarHooks.CAT_BRIEF, classify(allMeta = "now brief timer"))
        assertEquals(NowBarHooks.CAT_CALL, classify(isCall = true))
        // The in-call UI notification package counts as a call even when isCall is false.
        assertEquals(NowBarHooks.CAT_CALL, classify(notiPkg = "com.samsung.android.incallui"))
        assertEquals(NowBarHooks.CAT_MODES, classify(allMeta = "routines running"))
        // The same notification id gives flashlight only when the package is com.android.systemui;
        // from any other package it is another ongoing card.
        assertEquals(NowBarHooks.CAT_FLASHLIGHT, classify(notiPkg = "com.android.systemui", notiNumId = "4660"))
        assertEquals(NowBarHooks.CAT_OTHER_ONGOING, classify(notiPkg = "com.example", notiNumId = "4660"))
        // The recorder is recognised from the actual package, and sports, maps and health from a
        // primary value of "commute".
        assertEquals(NowBarHooks.CAT_RECORDER, classify(actualPkg = "com.sec.android.app.voicenote"))
        assertEquals(NowBarHooks.CAT_SPORTS_MAPS_HEALTH, classify(nbPrimary = "commute"))
        // Timer and clock come either from the clock package or from "stopwatch" in the text.
        assertEquals(NowBarHooks.CAT_TIMER_CLOCK, classify(pkg = "com.sec.android.app.clockpackage"))
        assertEquals(NowBarHooks.CAT_TIMER_CLOCK, classify(allMeta = "stopwatch 00:12"))
        // Text that no rule matches ends in CAT_OTHER_ONGOING.
        assertEquals(NowBarHooks.CAT_OTHER_ONGOING, classify(allMeta = "parcel arriving"))
    }
}
