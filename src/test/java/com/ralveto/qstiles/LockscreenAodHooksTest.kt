/*
 * Runs the lockscreen, AOD and biometrics hooks against views carrying the ids they look for. For
 * each package it loads the hooks, sets a ThemeLink, builds an activity's content through HostIds,
 * and calls the attach helper so the hooks restyle the views. It then checks the link's look is
 * applied and that changeTheme to ThemeLink.NONE hands back the very same stock drawables and
 * colours. ThemeLinkReader's static lockIconLocked picture is shared state, set inside the test
 * and cleared after each one. Another test checks that "lockscreen" joins installedHooks only when
 * the bridge accepts the hooks.
 */
package com.ralveto.qstiles

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewOverlay
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.internal.widget.LockPatternView
import com.ralveto.qstiles.hooks.LockscreenAodHooks
import de.robv.android.xposed.XposedBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LockscreenAodHooksTest {
    /**
     * These colours differ from each other and from the views' white stock colours, so each
     * assertion shows which setting reached which view.
     */
    private val clockColour = 0xFFFFB300.toInt()
    private val digitColour = 0xFF80DEEA.toInt()
    private val dotColour = 0xFFE040FB.toInt()
    private val look = ThemeLink(enhancements = EnhancementLink(
        active = true, accentDay = 0xFF1E88E5.toInt(), accentNight = 0xFF1E88E5.toInt(),
        lockClockColor = clockColour, lockClockStyle = "tinted",
        pinButtonStyle = "outlined", pinDigitColor = digitColour, patternDotColor = dotColour,
    ))

    /** The reader's lock icon picture, as loaded from the companion. */
    private fun lockIconPicture(bitmap: Bitmap?) {
        // The field is static, so it is set with a null receiver. Passing null removes the
        // picture.
        ThemeLinkReader::class.java.getDeclaredField("lockIconLocked").apply { isAccessible = true }.set(null, bitmap)
    }

    /**
     * Clears the picture so no later test inherits it.
     */
    @After
    fun noPicture() = lockIconPicture(null)

    /**
     * The activity exists before build runs, so the HostIds built on it can serve as the views'
     * context. The returned root becomes the content view.
     */
    private fun screen(build: (HostIds) -> View): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return build(HostIds(activity)).also { activity.setContentView(it) }
    }

    @Test
    fun lockScreenIsReportedOnlyWhenItsHooksTook() {
        // Entries from earlier loads are cleared so only this load can add "lockscreen".
        ThemeLinkReader.installedHooks.clear()
        // While this flag is set the bridge refuses hooks. The finally block resets it even if the
        // load throws, so the next load hooks normally.
        XposedBridge.refusesHooks = true
        try {
            loadPackage("com.android.systemui")
        } finally {
            XposedBridge.refusesHooks = false
        }
        assertFalse("lockscreen" in ThemeLinkReader.installedHooks)
        loadPackage("com.android.systemui")
        // The same package loaded with hooks accepted is reported.
        assertTrue("lockscreen" in ThemeLinkReader.installedHooks)
    }

    @Test
    fun lockScreenTakesTheLinksLookAndGivesItBackAodClockIsOledSafeAndFingerprintBurstPlays() {
        loadPackage("com.android.systemui")
        setLink(look)
        val lockArt = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        // With a lock picture in the reader, the lock icon shows this bitmap in place of its stock
        // drawable.
        lockIconPicture(lockArt)
        lateinit var clock: TextView
        lateinit var key: FrameLayout
        lateinit var digit: TextView
        lateinit var lock: ImageView
        val stockKey = ColorDrawable(Color.GRAY)
        val stockLock = ColorDrawable(Color.WHITE)
        screen { host ->
            clock = TextView(host).apply { id = host.id("keyguard_clock_time"); setTextColor(Color.WHITE) }
            digit = TextView(host).apply { id = host.id("digit_text"); setTextColor(Color.WHITE) }
            key = FrameLayout(host).apply { id = host.id("key5"); background = stockKey; addView(digit) }
            lock = ImageView(host).apply { id = host.id("lock_icon"); setImageDrawable(stockLock) }
            FrameLayout(host).apply {
                id = host.id("keyguard_bottom_area")
                addView(clock); addView(key); addView(lock)
            }
        }
        // Each styled view is attached so the hooks run on it.
        listOf(clock, key, lock).forEach(::attach)
        assertEquals(clockColour, clock.currentTextColor)
        // The key gets a new background, and the digit inside it takes the digit colour, not the
        // clock's.
        assertNotSame(stockKey, key.background)
        assertEquals(digitColour, digit.currentTextColor)
        assertSame(lockArt, (lock.drawable as BitmapDrawable).bitmap)
        // When the stock code sets its drawable again through the hooked setter, the picture is
        // put back.
        hostCall(lock, "setImageDrawable", stockLock)
        assertSame(lockArt, (lock.drawable as BitmapDrawable).bitmap)

        // The pattern's dots are drawn in the link's dot colour, and the view keeps its own after the draw.
        val pattern = LockPatternView(clock.context).apply { layout(0, 0, 300, 300) }
        // mDotColor is private and read by reflection to show the hook restores it after drawing.
        val stockDots = LockPatternView::class.java.getDeclaredField("mDotColor").apply { isAccessible = true }
        val stockDot = stockDots.getInt(pattern)
        val canvas = Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888))
        XposedBridge.invokeHooked(LockPatternView::class.java.getDeclaredMethod("onDraw", Canvas::class.java), pattern, canvas)
        // Only the RGB bits are compared, since the alpha of the drawn circle may differ from the
        // link colour's.
        assertEquals(dotColour and 0xFFFFFF, shadowOf(canvas).getDrawnCircle(0).paint.color and 0xFFFFFF)
        assertEquals(stockDot, stockDots.getInt(pattern))

        // Dropping the link must give back the exact stock instances, not copies, and the stock
        // text colours.
        changeTheme(ThemeLink.NONE)
        assertEquals(Color.WHITE, clock.currentTextColor)
        assertSame(stockKey, key.background)
        assertEquals(Color.WHITE, digit.currentTextColor)
        assertSame(stockLock, lock.drawable)

        // AOD: the clock takes an OLED-safe form of the link's colour.
        loadPackage("com.samsung.android.app.aodservice")
        // The link is set again for the AOD process just loaded.
        setLink(look)
        lateinit var aodClock: TextView
        screen { host -> TextView(host).apply { id = host.id("aod_clock_time"); aodClock = this } }
        attach(aodClock)
        // The expected value comes from the same oledSafeColor function the hook uses.
        assertEquals(LockscreenAodHooks.oledSafeColor(clockColour), aodClock.currentTextColor)

        // Biometrics: a touch on the fingerprint icon plays the burst over the screen, which then ends.
        loadPackage("com.samsung.android.biometrics.app.setting")
        setLink(look)
        lateinit var fingerprint: ImageView
        // rootView is kept because the burst is added to the root's overlay.
        val root = screen { host -> FrameLayout(host).apply { addView(ImageView(host).apply { id = host.id("fingerprint_icon"); fingerprint = this }) } }.rootView
        attach(fingerprint)
        // ViewOverlay.isEmpty is hidden, so it is reached by reflection.
        val empty = ViewOverlay::class.java.getDeclaredMethod("isEmpty").apply { isAccessible = true }
        assertTrue(empty.invoke(root.overlay) as Boolean)
        val now = SystemClock.uptimeMillis()
        // A down event at (4, 4) inside the icon is dispatched through the hooked method.
        hostCall(fingerprint, "dispatchTouchEvent", MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        assertFalse(empty.invoke(root.overlay) as Boolean)
        // Advancing the main looper by two seconds lets the burst run out and remove itself from
        // the overlay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(empty.invoke(root.overlay) as Boolean)
    }
}
