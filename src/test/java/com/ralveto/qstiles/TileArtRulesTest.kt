/*
 * Checks, without a device, the plain helpers that app tile and overlay tile art rely on.
 * AppTileRules turns pipe-separated rule text into rules and picks a rule for a tile. TileArtChunk
 * accepts an overlay picture reference and pulls an embedded PNG out of a chunk, ArtFit places art
 * by its visible bounds, and TileCoverage decides whether tiles count as covered. The private
 * chunk and png helpers build minimal PNG byte streams with correct CRCs, so the chunk reader can
 * be fed both intact and damaged input.
 */
package com.ralveto.qstiles

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32

/** The rules the app tile and overlay tile art rest on: rule text, picture chunks, fitting and coverage. */
class TileArtRulesTest {

    @Test
    fun ruleTextKeepsWellFormedRulesAndMatchesInItsOrder() {
        // Each line reads art | packages | keywords; a dash means none, and keywords come out
        // lower-cased, as the expected rules show.
        val rules = AppTileRules.parse(
            """
            # comment
            cam | com.x.* | Camera, Photo
            wild | com.y* | -
            Bad | com.z | z
            bad | 1com | z
            none | - | -
            lens | - | lens
            """.trimIndent()
        )
        // The comment line and the lines Bad, bad and none are expected to be left out.
        assertEquals(
            listOf(
                AppTileRules.Rule("cam", listOf("com.x.*"), listOf("camera", "photo")),
                AppTileRules.Rule("wild", listOf("com.y*"), emptyList()),
                AppTileRules.Rule("lens", emptyList(), listOf("lens")),
            ),
            rules,
        )
        // A trailing star is a raw prefix; a rule's packages must fit before anything else is tried.
        assertTrue(AppTileRules.forPackage(rules[1], "com.yes.app"))
        // com.xy fails com.x.* because the dot before the star is part of the prefix.
        assertFalse(AppTileRules.forPackage(rules[0], "com.xy"))
        // Neither of the first two rules lists org.other, so even a camera entry name and label
        // find no match.
        assertNull(AppTileRules.match(rules.take(2), "org.other", "org.other.Tile", "camera", "Camera"))

        // Every rule here names the same package, so each assertion below shows which tile field
        // the match came from.
        val order = AppTileRules.parse(
            """
            label | com.a | torch
            pkg | com.a | -
            entry | com.a | flash
            comp | com.a | main
            ic_exact | com.a | -
            """.trimIndent()
        )
        // The drawn entry name itself, then keywords in the component, then keywords in the entry
        // name, then a package-only rule, and the shown label last.
        assertEquals("ic_exact", AppTileRules.match(order, "com.a", "com.a.Main", "ic_exact", "Torch"))
        // With no rule named after the entry ic_flash, the component keyword main, found in
        // com.a.Main despite the case, wins over the entry keyword flash.
        assertEquals("comp", AppTileRules.match(order, "com.a", "com.a.Main", "ic_flash", "Torch"))
        // com.a.Tile holds no keyword, so flash in ic_flash picks entry.
        assertEquals("entry", AppTileRules.match(order, "com.a", "com.a.Tile", "ic_flash", "Torch"))
        // With no entry name, the package-only rule pkg is chosen ahead of the label's torch.
        assertEquals("pkg", AppTileRules.match(order, "com.a", "com.a.Tile", null, "Torch"))
        // Without pkg and ic_exact, the label Torch finally matches the keyword torch.
        assertEquals("label", AppTileRules.match(order.filter { it.art != "pkg" && it.art != "ic_exact" }, "com.a", "com.a.Tile", null, "Torch"))
    }

    @Test
    fun picturesAreKeyedLoadedAndSizedForTheTile() {
        // Keys are trimmed and lower-cased, duplicates after that are dropped, and a key with a
        // path step is rejected.
        assertEquals(listOf("cam", "cam_night"), AppTileRules.keys(" cam, Cam, cam, ../x, cam_night"))
        // Night variants load after all plain keys.
        assertEquals(listOf("a", "b", "a_night"), AppTileRules.loadOrder(listOf("a_night", "a", "b")))
        // At night, a _night variant is preferred when one exists.
        assertEquals("a_night", AppTileRules.pick("a", true, setOf("a", "a_night")))
        // Without a night variant, the plain key is used.
        assertEquals("a", AppTileRules.pick("a", true, setOf("a")))
        assertEquals("a", AppTileRules.pick("a", false, setOf("a", "a_night")))
        // A key that merely starts with the night name never matches.
        assertNull(AppTileRules.pick("a", true, setOf("a_night_x")))

        // The arguments are width, height, a largest edge and a density: 2048 × 1024 is halved to
        // fit 1024, and the density is halved with it, from 480 to 240.
        assertEquals(Triple(1024, 512, 240), AppTileRules.sizing(2048, 1024, 1024, 480))
        // A 96 × 48 picture already within 192 keeps its size and density.
        assertEquals(Triple(96, 48, 480), AppTileRules.sizing(96, 48, 192, 480))
        // Unknown size: a 24 dp glyph at the density.
        assertEquals(Triple(72, 72, 480), AppTileRules.sizing(-1, -1, 192, 480))
        // A zero edge gives null.
        assertNull(AppTileRules.sizing(96, 0, 192, 480))
    }

    /**
     * Builds one PNG chunk: length, type, data, then a CRC-32 over type and data, so 12 bytes of
     * framing around the data.
     */
    private fun chunk(type: String, data: ByteArray): ByteArray {
        val name = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32().apply { update(name); update(data) }.value.toInt()
        return ByteBuffer.allocate(12 + data.size).putInt(data.size).put(name).put(data).putInt(crc).array()
    }

    /**
     * Writes the PNG signature, a 13-byte IHDR with the given size at 8-bit RGBA, the extra
     * chunks, then IEND.
     */
    private fun png(width: Int, height: Int, vararg chunks: ByteArray): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        write(chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(6).array()))
        chunks.forEach { write(it) }
        write(chunk("IEND", ByteArray(0)))
    }.toByteArray()

    @Test
    fun overlayPictureIsTakenOnlyFromAnIntactChunkInsideTheOverlay() {
        // OVERLAY_DIR begins with a slash, which the triple slash of the URI already supplies,
        // hence drop(1).
        val dir = TileArtChunk.OVERLAY_DIR
        // The path, offset and size come out of a well-formed reference.
        assertEquals(
            TileArtChunk.Picture("${dir}app-RalveTo_tiles.frro", 640, 2048),
            TileArtChunk.ralveToPicture("frro:///${dir.drop(1)}app-RalveTo_tiles.frro?offset=640&size=2048"),
        )
        // Rejected in turn: another directory, a name without the RalveTo_tiles suffix, a
        // parent-directory step, an oversized size, and the query keys in the other order.
        for (bad in listOf(
            "frro:///data/other/app-RalveTo_tiles.frro?offset=0&size=10",
            "frro:///${dir.drop(1)}app-tiles.frro?offset=0&size=10",
            "frro:///${dir.drop(1)}../x-RalveTo_tiles.frro?offset=0&size=10",
            "frro:///${dir.drop(1)}app-RalveTo_tiles.frro?offset=0&size=3000000",
            "frro:///${dir.drop(1)}app-RalveTo_tiles.frro?size=10&offset=0",
        )) assertNull(bad, TileArtChunk.ralveToPicture(bad))

        // The embedded picture has the same 4 × 4 size as the picture that carries it.
        val inner = png(4, 4)
        // A tEXt chunk comes first, so extract has to skip unrelated chunks to reach
        // TileArtChunk.TYPE.
        val outer = png(4, 4, chunk("tEXt", "k\u0000v".toByteArray()), chunk(TileArtChunk.TYPE, inner))
        assertArrayEquals(inner, TileArtChunk.extract(outer))
        // A damaged chunk, a picture of another size, or none before IEND give nothing.
        val damaged = outer.copyOf().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() }
        assertNull(TileArtChunk.extract(damaged))
        // An 8 × 8 picture inside a 4 × 4 carrier is refused.
        assertNull(TileArtChunk.extract(png(4, 4, chunk(TileArtChunk.TYPE, png(8, 8)))))
        assertNull(TileArtChunk.extract(png(4, 4)))

        // The first two arguments are weighed together against the third: 10 + 20 = 30 is over 25,
        // while 5 + 20 = 25 just fits.
        assertFalse(TileArtChunk.fits(10, 20, 25))
        assertTrue(TileArtChunk.fits(5, 20, 25))
        // A huge first argument must not wrap round into a fit.
        assertFalse(TileArtChunk.fits(Long.MAX_VALUE, 20, 25))
        // 100:50 and 201:100 are close enough to count as one aspect, while 2:1 and 1:1 are not.
        assertTrue(TileArtChunk.sameAspect(100, 50, 201, 100))
        assertFalse(TileArtChunk.sameAspect(192, 96, 96, 96))
    }

    @Test
    fun artIsFittedByItsVisiblePart() {
        // A half-transparent pixel (alpha 0x80) counts; one below the threshold does not.
        val pixels = IntArray(100).also { it[5 * 10 + 3] = 0x80FFFFFF.toInt(); it[9 * 10 + 9] = 0x0FFFFFFF }
        // Bounds are left, top, right, bottom, with right and bottom exclusive, so the single
        // pixel at (3, 5) gives 3, 5, 4, 6.
        assertArrayEquals(intArrayOf(3, 5, 4, 6), ArtFit.opaqueBounds(pixels, 10, 10))
        // All-transparent pixels give null, as does an array shorter than width × height.
        assertNull(ArtFit.opaqueBounds(IntArray(100), 10, 10))
        assertNull(ArtFit.opaqueBounds(IntArray(10), 10, 10))

        // Content in the picture's right half is centred in the box, the empty half hanging out.
        val content = ArtFit.fractions(intArrayOf(50, 0, 100, 100), 100, 100)
        // The half is 50 × 100; fitting its height of 50 scales by 0.5 and makes it 25 wide,
        // centred at 12.5 to 37.5, so the whole picture runs from -12.5 to 37.5.
        assertArrayEquals(floatArrayOf(-12.5f, 0f, 37.5f, 50f), ArtFit.place(0f, 0f, 50f, 50f, 100, 100, content), 0.001f)
        // With no content given, the whole 200 × 200 picture fits 50 tall and is centred at 25 to
        // 75 in the 100-wide box.
        assertArrayEquals(floatArrayOf(25f, 0f, 75f, 50f), ArtFit.place(0f, 0f, 100f, 50f, 200, 200), 0.001f)
        // A NaN box edge gives null.
        assertNull(ArtFit.place(0f, 0f, Float.NaN, 50f, 200, 200))
        // An empty list unions to the full unit rectangle.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), ArtFit.union(emptyList()), 0f)

        // Doubling 0..10 about its centre 5 gives -5..15.
        assertArrayEquals(intArrayOf(-5, -5, 15, 15), ArtFit.scaleAboutCentre(intArrayOf(0, 0, 10, 10), 2f))
        // A NaN factor leaves the box as it was.
        assertArrayEquals(intArrayOf(0, 0, 10, 10), ArtFit.scaleAboutCentre(intArrayOf(0, 0, 10, 10), Float.NaN))
    }

    @Test
    fun composeTilesCountAsCoveredOnlyWithAPainterHook() {
        // A positive first count always reports tiles, while a positive second count reports them
        // only when the flag is false.
        assertFalse(TileCoverage.reportsTiles(0, 3, true))
        assertTrue(TileCoverage.reportsTiles(0, 3, false))
        assertTrue(TileCoverage.reportsTiles(1, 0, true))
        assertFalse(TileCoverage.reportsTiles(0, 0, false))
    }
}
