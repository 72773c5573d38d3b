/*
 * Checks the lockscreen hooks' pure rules: which view ids count as PIN keys or lock icons, when a
 * lock icon's resource name and description mean unlocked, how a PIN digit colour is chosen, and
 * how PinKeyPolygon traces its shapes. The last test runs the systemui hooks for real. It plants a
 * bitmap in ThemeLinkReader's private lockPatternDot field, sets a link, and calls the hooked
 * LockPatternView.onDraw through XposedBridge. A recording canvas notes where that bitmap lands,
 * and the finally block clears the field so later tests see no dot picture.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.android.internal.widget.LockPatternView
import com.ralveto.qstiles.hooks.LockscreenAodHooks
import com.ralveto.shared.PinKeyPolygon
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LockPinPatternRulesTest {

    @Test
    fun pinKeysMatchButTheirChildrenDoNot() {
        // Accepted ids include a capitalised one, enter and delete keys, and vendor-prefixed keys,
        // so the rule ignores case and accepts more than a bare "key" prefix.
        for (id in listOf("key0", "Key5", "key_enter", "delete_button", "key_del", "keyguard_num_pad_key7", "sec_pin_btn_2", "pin_pad_key_9")) {
            assertTrue(id, LockscreenAodHooks.isPinButtonId(id))
        }
        // Children of a key such as its digit text, and ids that merely start with "key" such as
        // keyboard and key10, must be rejected. A plain prefix test would wrongly accept them.
        for (id in listOf("digit_text", "klondike_text", "Digit_Image", "keyboard", "key10", "pin_text")) {
            assertFalse(id, LockscreenAodHooks.isPinButtonId(id))
        }
    }

    @Test
    fun lockIconIdsAndUnlockSignals() {
        // Both plain and vendor-prefixed lock icon ids are accepted.
        for (id in listOf("lock_icon", "keyguard_lock_icon", "sec_lock_image", "bouncer_lock", "bouncer_lottie_icon", "unlock_icon_view", "lock_image")) {
            assertTrue(id, LockscreenAodHooks.isLockIconId(id))
        }
        // Rejecting lock_icon_view while unlock_icon_view is accepted shows the rule is not a
        // substring test. Backgrounds and containers of the icon are rejected too.
        for (id in listOf("lock_icon_bg", "lock_icon_container", "lock_icon_view", "padlock", "keyguard_clock")) {
            assertFalse(id, LockscreenAodHooks.isLockIconId(id))
        }
        // isUnlockedSignal takes a resource name and a description. An unlock name counts even
        // with an empty description, and also when the description says "Locked".
        assertTrue(LockscreenAodHooks.isUnlockedSignal("ic_unlock", ""))
        assertTrue(LockscreenAodHooks.isUnlockedSignal("lock_to_unlock_anim", ""))
        assertTrue(LockscreenAodHooks.isUnlockedSignal("lock_mtrl_15", "Locked"))
        // A name that animates back to the lock, or a numbered frame such as lock_mtrl_00, is not
        // unlocked even when the description says "Unlocked".
        assertFalse(LockscreenAodHooks.isUnlockedSignal("unlock_to_lock_anim", "Unlocked"))
        assertFalse(LockscreenAodHooks.isUnlockedSignal("lock_mtrl_00", "Unlocked"))
        assertTrue(LockscreenAodHooks.isUnlockedSignal("ic_lock", "Device Unlocked"))
        assertFalse(LockscreenAodHooks.isUnlockedSignal("ic_lock", "Locked"))
        // Empty name and description never signal unlocked.
        assertFalse(LockscreenAodHooks.isUnlockedSignal("", ""))
    }

    @Test
    fun pinDigitColourFollowsOverrideStyleAndFill() {
        val white = 0xFFFFFFFF.toInt()
        val dark = 0xFF14161C.toInt()
        // explicit feeds pinDigitColor, with 0 meaning unset. The fill is the key colour, the
        // border the accent, and art marks a key drawn with a picture.
        fun digit(style: String, fill: Int = 0xFF1A1F2B.toInt(), border: Int = 0xFF1E88E5.toInt(), art: Boolean = false, explicit: Int = 0) =
            LockscreenAodHooks.resolvePinDigitColor(EnhancementLink(pinDigitColor = explicit), style, fill, border, art)
        // A set override wins over any style.
        assertEquals(0xFF00FF00.toInt(), digit("neon", explicit = 0xFF00FF00.toInt()))
        // Neon takes a bright border colour, but a near-black border falls back to white.
        assertEquals(0xFFFFEB3B.toInt(), digit("neon", border = 0xFFFFEB3B.toInt()))
        assertEquals(white, digit("neon", border = 0xFF101010.toInt()))
        // Sculpted keys with art get white digits even over a white fill. Without art, a light
        // fill gives the dark digit colour.
        assertEquals(white, digit("sculpted", fill = 0xFFFFFFFF.toInt(), art = true))
        assertEquals(dark, digit("sculpted", fill = 0xFFF5F5F5.toInt()))
        // Gradient over a dark fill gives white, and outlined gives white even over a light fill.
        assertEquals(white, digit("gradient", fill = 0xFF202020.toInt()))
        assertEquals(white, digit("outlined", fill = 0xFFF5F5F5.toInt()))
    }

    @Test
    fun keyPolygonsTraceInsideTheirRectAndKeysMatchExactly() {
        // Keys match exactly and are case-sensitive. An unknown key gives null.
        assertEquals(PinKeyPolygon.HEXAGON, PinKeyPolygon.fromKey("hexagon"))
        assertEquals(PinKeyPolygon.DIAMOND, PinKeyPolygon.fromKey("diamond"))
        assertNull(PinKeyPolygon.fromKey("Hexagon"))
        assertNull(PinKeyPolygon.fromKey("circle"))

        val path = Path()
        val bounds = RectF()
        // The arguments are left, top, width and height. Here the box is 10..50 across and 20..50
        // down, which is the bounds checked below.
        PinKeyPolygon.HEXAGON.trace(path, 10f, 20f, 40f, 30f)
        path.computeBounds(bounds, true)
        assertEquals(RectF(10f, 20f, 50f, 50f), bounds)
        // The hexagon's flat top spans the middle half; its corners sit on the side midpoints.
        assertEquals(listOf(20f to 20f, 40f to 20f, 50f to 35f, 40f to 50f, 20f to 50f, 10f to 35f), corners(path))
        // The same path is reused. Only the diamond's four corners come back, so trace replaces
        // what the path held before.
        PinKeyPolygon.DIAMOND.trace(path, 0f, 0f, 40f, 40f)
        assertEquals(listOf(20f to 0f, 40f to 20f, 20f to 40f, 0f to 20f), corners(path))
        // A zero-width box leaves the path empty rather than tracing a degenerate shape.
        PinKeyPolygon.DIAMOND.trace(path, 0f, 0f, 0f, 40f)
        assertTrue(path.isEmpty)
    }

    @Test
    fun patternDotArtCoversTheGridAtItsClampedScaleUnlessStealthy() {
        loadPackage("com.android.systemui")
        val dot = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // The field is static, so it is set with a null receiver.
        val picture = ThemeLinkReader::class.java.getDeclaredField("lockPatternDot").apply { isAccessible = true }
        picture.set(null, dot)
        try {
            val pattern = LockPatternView(org.robolectric.RuntimeEnvironment.getApplication()).apply {
                // 50 px of top and bottom padding on a 300 × 400 view leaves a 300 × 300 grid.
                setPadding(0, 50, 0, 50)
                layout(0, 0, 300, 400)
            }
            fun drawnDots(scale: Int): List<RectF> {
                // The link is set anew on each call so the new scale is seen by the hooked draw.
                setLink(ThemeLink(enhancements = EnhancementLink(active = true, accentNight = 0xFF1E88E5.toInt(), patternDotScale = scale)))
                val canvas = DotCanvas(dot)
                // invokeHooked runs the installed hooks around onDraw, so the dot art is drawn as
                // on a device.
                XposedBridge.invokeHooked(LockPatternView::class.java.getDeclaredMethod("onDraw", Canvas::class.java), pattern, canvas)
                return canvas.dots
            }
            // A 300 x 300 grid under the padding: cells of 100, dots of 0.16 cell at scale 100.
            val dots = drawnDots(100)
            // There is one dot per cell of the 3 × 3 grid.
            assertEquals(9, dots.size)
            // The first cell's centre is (50, 50 + 50) = (50, 100), and a 32 px dot spans 34..66
            // by 84..116.
            assertEquals(RectF(34f, 84f, 66f, 116f), dots.first())
            assertEquals(RectF(234f, 284f, 266f, 316f), dots.last())
            // 400% gives 51.2 = 32 × 1.6, so the scale is held at 160%.
            assertEquals(51.2f, drawnDots(400).first().width(), 0.01f)
            // 10% gives 22.4 = 32 × 0.7, so the scale is held at 70% from below.
            assertEquals(22.4f, drawnDots(10).first().width(), 0.01f)
            // In stealth mode no dot art is drawn.
            pattern.isInStealthMode = true
            assertTrue(drawnDots(100).isEmpty())
        } finally {
            picture.set(null, null)
        }
    }

    /** A canvas that notes where the dot art is drawn. */
    private class DotCanvas(private val dot: Bitmap) : Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)) {
        /**
         * Holds the destination of each draw of the planted bitmap, in draw order.
         */
        val dots = ArrayList<RectF>()
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            // Only the planted dot bitmap is recorded. dst is copied so the record cannot change
            // if the caller reuses its RectF.
            if (bitmap === dot) dots += RectF(dst)
            // The drawing still goes ahead, so the canvas behaves as normal.
            super.drawBitmap(bitmap, src, dst, paint)
        }
    }

    /** The distinct corners the path passes through, in order. */
    private fun corners(path: Path): List<Pair<Float, Float>> {
        // approximate returns (fraction, x, y) triples with segments no more than 0.5 px off the
        // curve.
        val points = path.approximate(0.5f)
        // Each triple's x and y is kept. distinct drops the repeated points where one straight
        // segment ends and the next begins.
        return (0 until points.size / 3).map { points[it * 3 + 1] to points[it * 3 + 2] }.distinct()
    }
}
