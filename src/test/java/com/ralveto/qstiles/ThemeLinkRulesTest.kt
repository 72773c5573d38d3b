/*
 * Checks, under Robolectric, the plain rules behind reading a theme link: which source module
 * wins, which signers are trusted, which sources are watched, picture size limits, bar track
 * hashes and the parsing of enhancement JSON. Each test feeds hand-built inputs to static helpers
 * on ThemeLinkGuards, BarTrackArt, BarTrackRefs and EnhancementLink and asserts the result. The
 * tests share only the fixed source order, a then b then c, which ties are broken by and which the
 * watch list follows.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ThemeLinkRulesTest {
    /**
     * The ranking of sources that newest and toWatch are given; a source outside it, such as
     * x.module, is expected to be ignored.
     */
    private val order = listOf("a.module", "b.module", "c.module")

    @Test
    fun newestSourceWinsAndATieGoesToTheEarlierSource() {
        // With versions 2 and 5, the higher version wins wherever it stands in the order.
        assertEquals("c.module", ThemeLinkGuards.newest(order,
            mapOf("a.module" to ThemeLink(version = 2), "c.module" to ThemeLink(version = 5)))?.first)
        // Both are at version 3, so b, listed earlier in order, is expected, even though c comes
        // first in the map.
        assertEquals("b.module", ThemeLinkGuards.newest(order,
            mapOf("c.module" to ThemeLink(version = 3), "b.module" to ThemeLink(version = 3)))?.first)
        // A source absent from order gives null, even with the highest version.
        assertNull(ThemeLinkGuards.newest(order, mapOf("x.module" to ThemeLink(version = 9))))
    }

    @Test
    fun trustNeedsTheAuthoritysOwnPackageAndAPinnedSigner() {
        // Thirty-two colon-separated upper-case byte pairs; pins is expected to drop the colons
        // and lower-case them into 64 hex digits.
        val pin = "AB:".repeat(31) + "AB"
        // The middle entry, 1234, is too short to be a whole digest and is dropped, while the
        // spaces after the commas are trimmed away.
        val pins = ThemeLinkGuards.pins("$pin, 1234, ${"c".repeat(64)}")
        assertEquals(setOf("ab".repeat(32), "c".repeat(64)), pins)
        // One pinned digest among the signer digests is enough; an unpinned one beside it does not
        // spoil the match.
        assertTrue(ThemeLinkGuards.certsTrusted(pins, setOf("0".repeat(64), "ab".repeat(32))))
        assertFalse(ThemeLinkGuards.certsTrusted(pins, setOf("0".repeat(64))))
        // An empty signer set is never trusted.
        assertFalse(ThemeLinkGuards.certsTrusted(pins, emptySet()))
        // The package is the authority with its last dot segment removed.
        assertEquals("com.ralveto.themer.beta", ThemeLinkGuards.providerPackage("com.ralveto.themer.beta.module"))
    }

    @Test
    fun pinnedReaderWatchesEveryNewSourceAndAnUnpinnedOneOnlyTheFirst() {
        // When pinned, every unwatched source is returned, sorted by order rather than by the
        // order in which it was offered.
        assertEquals(listOf("a.module", "c.module"),
            ThemeLinkGuards.toWatch(order, listOf("c.module", "a.module"), emptySet(), pinned = true))
        // A source already in the watched set is left out.
        assertEquals(listOf("c.module"),
            ThemeLinkGuards.toWatch(order, listOf("c.module", "a.module"), setOf("a.module"), pinned = true))
        // When unpinned, only the first candidate by order is returned, b before c.
        assertEquals(listOf("b.module"),
            ThemeLinkGuards.toWatch(order, listOf("c.module", "b.module"), emptySet(), pinned = false))
        // Unpinned and already watching b, nothing new is returned, even though c is offered.
        assertEquals(emptyList<String>(),
            ThemeLinkGuards.toWatch(order, listOf("c.module"), setOf("b.module"), pinned = false))
    }

    @Test
    fun picturesStayWithinTheirSizeLimits() {
        // A zero or negative edge is rejected outright.
        assertFalse(ThemeLinkGuards.boundsAccepted(0, 10, 100))
        assertFalse(ThemeLinkGuards.boundsAccepted(-1, -1, 100))
        // The arguments are width, height and a pixel limit: 11 × 10 = 110 is over 100, while 10 ×
        // 10 = 100 is accepted, so the limit is inclusive.
        assertFalse(ThemeLinkGuards.boundsAccepted(11, 10, 100))
        assertTrue(ThemeLinkGuards.boundsAccepted(10, 10, 100))
        // 65 536 × 65 536 is 0 as an Int; the product is taken as a Long.
        assertFalse(ThemeLinkGuards.boundsAccepted(65_536, 65_536, 16_000_000L))
        // sampleSize stays 1 while the larger edge is within 2048.
        assertEquals(1, ThemeLinkGuards.sampleSize(2048, 2048))
        // 4096 against 2048 needs a factor of 2.
        assertEquals(2, ThemeLinkGuards.sampleSize(4096, 2048))
        // 4098 is just over 2 × 2048, so the factor steps from 2 to 4.
        assertEquals(4, ThemeLinkGuards.sampleSize(4098, 2048))
    }

    @Test
    @Config(shadows = [PngTypeBitmapFactory::class])
    fun barTrackIsTakenOnlyWhenItsBytesHashToItsRef() {
        // Encodes a blank width × 4 ARGB bitmap in the given format, so the hash checks run on
        // real encoded bytes.
        fun bytes(format: Bitmap.CompressFormat, width: Int = 8) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, 4, Bitmap.Config.ARGB_8888).compress(format, 100, it)
        }.toByteArray()
        // Lower-case hex SHA-256 of the bytes, the form a bar track ref is expected to take.
        fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        val png = bytes(Bitmap.CompressFormat.PNG)

        // The ref matches the stream's hash, so the picture is decoded at its own width of 8.
        val track = BarTrackArt.decode(sha(png), png.inputStream())
        assertNotNull(track)
        assertEquals(8, track!!.width)
        // A reversed hash has the same characters in the wrong order and is rejected.
        assertNull(BarTrackArt.decode(sha(png).reversed(), png.inputStream()))
        // Upper-case hex is rejected too, so the ref comparison is case sensitive.
        assertNull(BarTrackArt.decode(sha(png).uppercase(), png.inputStream()))
        val jpeg = bytes(Bitmap.CompressFormat.JPEG)
        // A JPEG is rejected even though its hash matches, so only PNG bytes are accepted.
        assertNull(BarTrackArt.decode(sha(jpeg), jpeg.inputStream()))
        val wide = bytes(Bitmap.CompressFormat.PNG, width = BarTrackArt.MAX_EDGE + 1)
        // A matching PNG one pixel wider than MAX_EDGE is rejected by its size.
        assertNull(BarTrackArt.decode(sha(wide), wide.inputStream()))
    }

    @Test
    fun barTrackRefsKeepOnlyWholeLowercaseHashes() {
        // Sixty-four lower-case hex digits, a whole SHA-256 in the accepted form.
        val good = "0123456789abcdef".repeat(4)
        // The reader gets a key lookup, here a map's get, and reads one key for each bar kind and
        // for day and for night.
        val refs = BarTrackRefs.read(mapOf(
            "bar_track_brightness_day" to good,
            "bar_track_brightness_night" to good.uppercase(),
            "bar_track_volume_day" to " $good",
            "bar_track_volume_night" to good + "0",
        )::get)
        // Only the day brightness entry survives; the boolean picks night.
        assertEquals(good, refs.ref(QsBars.Kind.BRIGHTNESS, false))
        // Upper case, a leading space and a 65th digit are each rejected rather than normalised.
        assertNull(refs.ref(QsBars.Kind.BRIGHTNESS, true))
        assertNull(refs.ref(QsBars.Kind.VOLUME, false))
        assertNull(refs.ref(QsBars.Kind.VOLUME, true))
    }

    @Test
    fun enhancementsThatAreNotAJsonObjectGiveNone() {
        // Null, blank, malformed text, an array and a bare string all fall back to the same NONE
        // instance.
        for (raw in listOf(null, "", "  ", "{not json", "[1,2]", "\"text\"")) {
            // assertSame takes raw as its message, so a failure names the input.
            assertSame(raw, EnhancementLink.NONE, EnhancementLink.parse(raw))
        }
    }

    @Test
    fun enhancementsKeepTheirValuesInRange() {
        // Each key probes a limit: out-of-range transparencies and spread, a colour list holding a
        // non-number, and a font list holding blanks.
        val e = EnhancementLink.parse("""{
            "accentNight": 4278255360,
            "settingsCardOutlineTransparency": 150,
            "settingsBgGradientTransparency": 95,
            "settingsBgGradientSpread": 10,
            "settingsDividerTransparency": -5,
            "settingsCardOutlineColorsDay": [0, 16711680, "x"],
            "availableFonts": ["a.ttf", " ", "", "b.ttf"]
        }""")
        // 4278255360 is above Int.MAX_VALUE and is expected back as the same 32-bit pattern, not
        // clamped.
        assertEquals(0xFF00FF00.toInt(), e.accent(false))
        // 150 is clamped down to 100.
        assertEquals(100, e.settingsCardOutlineTransparency)
        // 95 is capped at 90, a lower ceiling than the outline transparency's 100.
        assertEquals(90, e.settingsBgGradientTransparency)
        // 10 is raised to a minimum spread of 50.
        assertEquals(50, e.settingsBgGradientSpread)
        // -5 is raised to 0.
        assertEquals(0, e.settingsDividerTransparency)
        // The zero and the string entry are both dropped.
        assertEquals(listOf(16711680), e.settingsCardOutlineColorsDay)
        // Blank and empty font names are dropped, and the order is kept.
        assertEquals(listOf("a.ttf", "b.ttf"), e.availableFonts)
        // Keys left out keep the defaults, gates included.
        assertFalse(e.active)
        // companionUnlocked defaults to true, while active defaults to false.
        assertTrue(e.companionUnlocked)
        assertSame(NowBarLink.NONE, e.nowBar)
    }
}
