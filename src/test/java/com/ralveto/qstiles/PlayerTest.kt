/*
 * Runs the System UI media-player hooks under Robolectric. It loads the System UI package and a
 * ThemeLink, then calls the host methods through XposedBridge.invokeHooked so the installed hooks
 * run around them. The tests check that the Compose buttons recolour their circle and glyph, that
 * Lottie glyph animations are redrawn from the pack's bitmaps, and that the view player and the
 * empty player's text take the accent. The last test covers the pure rules in PlayerLook,
 * PlayerButtons, PlayMusicText and PlayerSymbols. The companion holds a single SystemUiContext
 * that every test shares.
 */
package com.ralveto.qstiles

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.compose.foundation.BackgroundKt
import androidx.compose.ui.graphics.ColorFilter
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.android.compose.ui.graphics.painter.DrawablePainterKt
import com.android.systemui.media.SecMediaControlPanel
import com.android.systemui.media.controls.shared.model.MediaAction
import com.android.systemui.media.controls.shared.model.MediaButton
import com.android.systemui.media.controls.shared.model.MediaData
import com.android.systemui.samsung.quicksetting.ui.tiles.SimplePlayLastSongHelper
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Opaque accent that the link gives as its day media-text colour.
     */
    private val accent = 0xFF2196F3.toInt()
    private val link = ThemeLink(mediaText = ThemeLink.DayNight(accent, 0), tileColours = true, usesGlyphArt = true)
    /**
     * The stock buttons pass this translucent white as their circle colour, in Compose's packed
     * Long form.
     */
    private val stockCircle = ThemeLink.composeColor(0x1FFFFFFF)
    private val white = ThemeLink.composeColor(Color.WHITE)

    /**
     * CircleShape is a top-level property, so it is read as a static field through reflection.
     */
    private val circleShape = Class.forName("androidx.compose.foundation.shape.RoundedCornerShapeKt")
        .getDeclaredField("CircleShape").apply { isAccessible = true }.get(null)
    /**
     * Picks the single background overload whose return type is a primitive long; the test reads
     * that result back as the packed circle colour.
     */
    private val background = BackgroundKt::class.java.declaredMethods.single { it.name == "background" && it.returnType == java.lang.Long.TYPE }
    /**
     * tint takes a packed colour and a blend-mode int.
     */
    private val tint = ColorFilter.Companion::class.java.getMethod("tint", Long::class.javaPrimitiveType, Int::class.javaPrimitiveType)

    /**
     * Matches by prefix because compiled composable names carry a suffix after their source name.
     */
    private fun composable(owner: String, name: String) =
        Class.forName("com.android.systemui.samsung.quicksetting.ui.media.components.$owner").declaredMethods.single { it.name.startsWith(name) }

    /**
     * An sRGB Compose colour keeps its ARGB int in the upper 32 bits of the packed Long.
     */
    private fun argb(packed: Any?) = ((packed as Long) ushr 32).toInt()

    /** A composable drawing a circle with the stock colour and a white glyph; gives both colours. */
    private fun circleAndGlyph(button: String, action: Long, lottie: LottieDrawable): List<Int> {
        // Inside the composable's content, the test draws the stock circle and then a white tint,
        // collecting what the hooks return. The list therefore holds the circle colour first and
        // the glyph ink second.
        val drawn = mutableListOf<Int>()
        XposedBridge.invokeHooked(composable("OneUI90MediaActionButtonsKt", button), null, MediaAction(null, "", action), lottie, {
            drawn += argb(XposedBridge.invokeHooked(background, null, null, stockCircle, circleShape))
            drawn += argb(XposedBridge.invokeHooked(tint, ColorFilter.Companion, white, 5))
        })
        return drawn
    }

    /** System UI loads the Lottie animation [name] and shows it. */
    private fun shown(name: String): LottieDrawable {
        // The raw-resource load goes through the hook, which is what lets the pack's art be
        // attached to the composition.
        val load = LottieCompositionFactory::class.java.getMethod("fromRawResSync", Context::class.java, Int::class.javaPrimitiveType)
        val result = XposedBridge.invokeHooked(load, null, systemUi, systemUi.id(name))!!
        // The load result keeps its composition in a private value field.
        val composition = result.javaClass.getDeclaredField("value").apply { isAccessible = true }.get(result)
        return LottieDrawable().apply { setComposition(composition as LottieComposition) }
    }

    /**
     * Sets the progress and draws the composition layer into a DrawLog, which records bitmaps,
     * fills, layer filters and the save count.
     */
    private fun frame(lottie: LottieDrawable, progress: Float) = DrawLog().also {
        lottie.compositionLayer.setProgress(progress)
        hostCall(lottie.compositionLayer, "drawLayer", it, Matrix(), 255)
    }

    @Test
    fun mediaPlayerButtonsTakeTheLinksAccentAndShowThePacksArt() {
        loadPackage("com.android.systemui")
        setLink(link)
        // Loading System UI must install both the player hook and the player-art hook.
        assertTrue(ThemeLinkReader.installedHooks.containsAll(listOf("player", "playerart")))

        // Play-pause is green to play and red to pause, the other buttons take the accent; the
        // white glyph becomes the ink that reads on its circle.
        val playPause = LottieDrawable()
        // The same drawable goes through both calls: play gives a green circle and pause a red
        // one, each with black ink.
        assertEquals(listOf(PlayerLook.PLAY_GREEN, Color.BLACK), circleAndGlyph("OneUI90SemanticActionPlayPauseButton", PlayerLook.ACTION_PLAY, playPause))
        assertEquals(listOf(PlayerLook.PAUSE_RED, Color.BLACK), circleAndGlyph("OneUI90SemanticActionPlayPauseButton", PlayerLook.ACTION_PAUSE, playPause))
        // Any other action takes the accent circle. inkFor then returns the ink last recorded for
        // that drawable.
        assertEquals(listOf(accent, Color.BLACK), circleAndGlyph("OneUI90SemanticActionButton", 0L, LottieDrawable()))
        assertEquals(Color.BLACK, PlayerButtons.inkFor(playPause))
        // Outside the buttons the circle keeps its colour.
        assertEquals(0x1FFFFFFF, argb(XposedBridge.invokeHooked(background, null, null, stockCircle, circleShape)))

        // The glyph animations are drawn from the pack's bitmaps; play-pause fades from play to pause.
        assertEquals(listOf(next to 255), frame(shown("media_next"), 0.5f).bitmaps.map { it.bitmap to it.alpha })
        // At 0.25 the pause share is 0.5, so both bitmaps draw at 255 × 0.5, rounded to 128.
        val swap = shown("media_play_pause_play")
        assertEquals(listOf(play to 255), frame(swap, 0f).bitmaps.map { it.bitmap to it.alpha })
        assertEquals(listOf(play to 128, pause to 128), frame(swap, 0.25f).bitmaps.map { it.bitmap to it.alpha })
        assertEquals(listOf(pause to 255), frame(swap, 0.5f).bitmaps.map { it.bitmap to it.alpha })
    }

    @Test
    fun withoutArtTheGlyphIsDrawnInItsButtonsInk() {
        loadPackage("com.android.systemui")
        // With tile colours off there is no pack art. The animation keeps its own fill and is
        // recoloured in one saved layer by a SRC_IN filter using the black ink.
        setLink(link.copy(tileColours = false))
        val lottie = shown("media_next")
        // The button is drawn first so the ink for this drawable is known before the frame is
        // drawn.
        circleAndGlyph("OneUI90SemanticActionButton", 0L, lottie)
        val canvas = frame(lottie, 0.5f)
        assertEquals(listOf(Color.MAGENTA), canvas.fills)
        assertEquals(listOf(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)), canvas.layerFilters)
        assertEquals(1, canvas.saveCount)
        // An animation without art of its own is left to Lottie.
        setLink(link)
        val other = frame(shown("media_other"), 0.5f)
        assertTrue(other.bitmaps.isEmpty() && other.layerFilters.isEmpty())
    }

    @Test
    fun playerSymbolsAndTheEmptyPlayersTextTakeTheAccent() {
        loadPackage("com.android.systemui")
        setLink(link)
        // The view player: play-pause by the playing state, the rest by the accent, pack art untinted.
        val pausing = ImageButton(context).apply { contentDescription = "Pause" }
        val skip = ImageButton(context).apply { contentDescription = "Next" }
        val art = ImageButton(context).apply {
            setImageDrawable(BitmapDrawable(context.resources, play))
            imageTintList = ColorStateList.valueOf(Color.WHITE)
        }
        val row = LinearLayout(context).apply { listOf(pausing, skip, art).forEach(::addView) }
        val playing = MediaData(true, MediaButton(MediaAction(null, "Pause", PlayerLook.ACTION_PAUSE)))
        // bind goes through hostCall so the hook sees the playing state.
        hostCall(SecMediaControlPanel(SecMediaControlPanel.ViewHolder(row)), "bind", playing, "key")
        assertEquals(listOf(PlayerLook.PAUSE_RED, accent, Color.WHITE), listOf(pausing, skip, art).map { it.imageTintList!!.defaultColor })

        // The Compose player tints each icon the same way.
        val pauseIcon = ColorDrawable(Color.WHITE)
        val buttons = MediaButton(MediaAction(pauseIcon, "Pause", PlayerLook.ACTION_PAUSE))
        val remember = DrawablePainterKt::class.java.declaredMethods.single { it.name == "rememberDrawablePainter" }
        val tints = mutableListOf<Any?>()
        // The data is not playing, so the play-pause icon is tinted green. A plain drawable takes
        // the accent, and the pack bitmap gets a null tint, meaning it is drawn untinted.
        XposedBridge.invokeHooked(composable("MediaActionButtonsKt", "MediaActionButtons"), null, MediaData(false, buttons), {
            XposedBridge.invokeHooked(composable("MediaActionButtonsKt", "SemanticActionButtons"), null, buttons, {
                for (icon in listOf<Drawable>(pauseIcon, ColorDrawable(Color.GRAY), BitmapDrawable(context.resources, next))) {
                    XposedBridge.invokeHooked(remember, null, icon, null, 0)
                    tints += XposedBridge.invokeHooked(tint, ColorFilter.Companion, white, 5)
                }
            })
        })
        assertEquals(listOf(PlayerLook.PLAY_GREEN, accent), tints.take(2).map(::argb))
        assertNull(tints[2])

        // The empty player's "play music" text is drawn in the media text colour.
        val text = Class.forName("com.android.systemui.samsung.quicksetting.ui.tiles.OneUI90EmptyMediaPlayerKt\$\$ExternalSyntheticLambda1")
        // The lambda is built with white, yet invoking it returns the media-text accent.
        val lambda = XposedBridge.invokeHooked(text.declaredConstructors.single(), null, SimplePlayLastSongHelper(), white)
        assertEquals(accent, argb(hostCall(lambda!!, "invoke", null, 0)))
    }

    @Test
    fun playerLookRules() {
        // The stock circle is translucent white in sRGB, alpha 10 to 42.
        assertTrue(PlayerLook.isStockCircle(ThemeLink.composeColor(0x0AFFFFFF)))
        assertTrue(PlayerLook.isStockCircle(ThemeLink.composeColor(0x2AFFFFFF)))
        assertFalse(PlayerLook.isStockCircle(ThemeLink.composeColor(0x2BFFFFFF)))
        assertFalse(PlayerLook.isStockCircle(ThemeLink.composeColor(0x1AFFFFFE)))
        assertFalse(PlayerLook.isStockCircle(ThemeLink.composeColor(0x1AFFFFFF) or 1L))
        // Black ink where it reaches a contrast of 3, else white; the circle counts as opaque.
        assertEquals(Color.BLACK, PlayerLook.inkOn(0xFF5A5A5A.toInt()))
        assertEquals(Color.WHITE, PlayerLook.inkOn(0xFF595959.toInt()))
        // Alpha is ignored, so fully transparent white still takes black ink.
        assertEquals(Color.BLACK, PlayerLook.inkOn(0x00FFFFFF))
        // White on black is (1 + 0.05) / (0 + 0.05) = 21, and pure green's luminance is its green
        // weight, 0.7152.
        assertEquals(21.0, PlayerLook.contrast(Color.WHITE, Color.BLACK), 1e-9)
        assertEquals(0.7152, PlayerLook.luminance(Color.GREEN), 1e-9)
        // The returned circle colour is always opaque, even when given an accent with zero alpha.
        assertEquals(0xFF123456.toInt(), PlayerLook.circleColour(false, PlayerLook.ACTION_PLAY, 0x00123456))
        assertEquals(0xFF123456.toInt(), PlayerLook.circleColour(true, 6L, 0x00123456))
        // Only fully opaque white counts; alpha 0xFE does not.
        assertTrue(PlayerLook.isWhite(white))
        assertFalse(PlayerLook.isWhite(ThemeLink.composeColor(0xFEFFFFFF.toInt())))
        // The play-pause art fades through the swap, the other glyphs pulse.
        assertEquals(listOf(0f, 0.5f, 1f, 0.5f, 0f, 0f), listOf(0f, 0.25f, 0.5f, 0.75f, 1f, Float.NaN).map(PlayerLook::pauseShare))
        assertEquals(listOf(1f, 0.8f, 1f, 1f), listOf(0f, 0.5f, 1f, Float.NaN).map(PlayerLook::pulseScale))
        // shareOf scales and clamps to 0..255: 200 × 0.75 = 150, 300 × 2 caps at 255, and -5
        // floors at 0.
        assertEquals(listOf(150, 255, 0), listOf(PlayerLook.shareOf(200, 0.75f), PlayerLook.shareOf(300, 2f), PlayerLook.shareOf(-5, 0.5f)))
        // For 100 × 60 the box is a centred 45-pixel square, three quarters of the short side:
        // (100 − 45) / 2 = 27.5 becomes 27, and (60 − 45) / 2 = 7.5 becomes 7. A 1 × 1 area still
        // gets a 1-pixel box, and a zero side gives null.
        assertArrayEquals(intArrayOf(27, 7, 72, 52), PlayerLook.symbolBox(100, 60))
        assertArrayEquals(intArrayOf(0, 0, 1, 1), PlayerLook.symbolBox(1, 1))
        assertNull(PlayerLook.symbolBox(0, 10))
        // The empty player tints play art green, leaves pause art and a null name untinted, and
        // gives next and previous the opaque accent.
        assertEquals(listOf(PlayerLook.PLAY_GREEN, null, 0xFF123456.toInt(), 0xFF123456.toInt(), null),
            listOf(PlayerLook.PLAY_ART, PlayerLook.PAUSE_ART, PlayerLook.NEXT_ART, PlayerLook.PREVIOUS_ART, null).map { PlayerLook.emptyPlayerTint(it, 0x00123456) })
        // Names: composables carry a hyphenated suffix; the icon row and the text lambda have one long.
        assertTrue(PlayerButtons.isComposable("OneUI90SemanticActionButton-x1", "OneUI90SemanticActionButton"))
        assertFalse(PlayerButtons.isComposable("OneUI90SemanticActionButton-x\$1", "OneUI90SemanticActionButton"))
        assertFalse(PlayerButtons.isComposable("OneUI90SemanticActionButton", "OneUI90SemanticActionButton"))
        assertFalse(PlayerButtons.isIconRow(listOf("java.util.List", "long", "long")))
        // slotOf returns the index of the long that follows the helper parameter, and null when
        // the helper is absent.
        assertEquals(1, PlayMusicText.slotOf(listOf("x.SimplePlayLastSongHelper", "long")))
        assertNull(PlayMusicText.slotOf(listOf("long", "long")))
        // Symbols: play-pause is red only while surely playing; descriptions match by text, never empty.
        assertEquals(PlayerLook.PLAY_GREEN, PlayerSymbols.symbolTint(true, null, accent))
        assertEquals(0xFF123456.toInt(), PlayerSymbols.symbolTint(false, true, 0x00123456))
        // Descriptions are compared by their characters, so a String matches a StringBuilder, but
        // an empty description never matches.
        assertTrue(PlayerSymbols.isPlayPause("Pause", StringBuilder("Pause")))
        assertFalse(PlayerSymbols.isPlayPause("", ""))
    }

    // One System UI per process: the player art keeps the context of its first load.
    private companion object {
        /**
         * Solid 48-pixel bitmaps make each glyph's art easy to tell apart in the draw log.
         */
        fun solid(colour: Int) = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
        val play = solid(Color.GREEN)
        val pause = solid(Color.RED)
        val next = solid(Color.BLUE)
        /**
         * Play, pause, next and previous art are supplied, plus one animation, media_other, that
         * has no art.
         */
        val systemUi = SystemUiContext(
            mapOf(PlayerLook.PLAY_ART to play, PlayerLook.PAUSE_ART to pause, PlayerLook.NEXT_ART to next, PlayerLook.PREVIOUS_ART to solid(Color.YELLOW)),
            listOf(PlayerLook.PLAY_PAUSE_ANIMATION, PlayerLook.NEXT_ANIMATION, PlayerLook.PREVIOUS_ANIMATION, "media_other"),
        )
    }
}
