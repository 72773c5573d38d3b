/*
 * Tests the launcher hooks. Folder backdrops and badge views are restyled when attached, and the
 * notification dot is redrawn as a path in the badge colour, at a chosen corner and size. App
 * icons come back unwrapped while unclipped. Hooked methods are found by reflection and run with
 * XposedBridge.invokeHooked, and the dot is drawn onto a bitmap canvas whose Robolectric shadow
 * records each path and circle painted. link builds every case from one base EnhancementLink:
 * active, unlocked, blue accents, glass cards and a yellow badge.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.content.res.Resources
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.launcher3.icons.BaseIconFactory
import com.android.launcher3.icons.DotRenderer
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

@RunWith(RobolectricTestRunner::class)
class LauncherHooksTest {
    /** The launcher's folder backdrop and badge views, matched by their class names. */
    class FolderBackgroundView(context: Context) : FrameLayout(context)
    class BadgeView(context: Context) : TextView(context)

    /**
     * Reflective handle on View.onAttachedToWindow, the call in which the hook styles these views.
     */
    private val attached = View::class.java.getDeclaredMethod("onAttachedToWindow")
    /**
     * The dot renderer's draw(Canvas, DrawParams), found by its exact parameter types.
     */
    private val drawDot = DotRenderer::class.java.getDeclaredMethod(
        "draw", Canvas::class.java, DotRenderer.DrawParams::class.java,
    )

    /**
     * Starts from the base link and applies each change in order, so a test names only the fields
     * it alters.
     */
    private fun link(vararg changes: (EnhancementLink) -> EnhancementLink): ThemeLink {
        var e = EnhancementLink(
            active = true, companionUnlocked = true, accentDay = BLUE, accentNight = BLUE,
            settingsCardStyle = "glass", badgeEnabled = true, badgeBgColor = YELLOW,
        )
        for (c in changes) e = c(e)
        return ThemeLink(enhancements = e)
    }

    /** Draws a dot through the hooked renderer and hands back the canvas's record. */
    private fun drawBadge(bounds: Rect, scale: Float): ShadowLegacyCanvas {
        val canvas = Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        // scale is the dot's drawing scale; the tests use 1, 0 and an out-of-range 3.
        val params = DotRenderer.DrawParams().apply { iconBounds = bounds; this.scale = scale }
        XposedBridge.invokeHooked(drawDot, DotRenderer(), canvas, params)
        return Shadow.extract(canvas)
    }

    private fun ShadowLegacyCanvas.pathBounds(): RectF =
        RectF().also { getDrawnPath(0).computeBounds(it, true) }

    @Test
    fun launcherRestylesFolderAndBadge() {
        loadPackage("com.sec.android.app.launcher")
        setLink(link())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val folder = FolderBackgroundView(activity)
        val badge = BadgeView(activity).apply { text = "3" }
        activity.setContentView(FrameLayout(activity).apply { addView(folder); addView(badge) })

        // Both views go through the hooked attach call.
        XposedBridge.invokeHooked(attached, folder)
        XposedBridge.invokeHooked(attached, badge)

        assertTrue(folder.background is HookSurfaceDrawable)
        // A yellow badge gets its fill and dark text.
        assertEquals(ColorStateList.valueOf(YELLOW), (badge.background as GradientDrawable).color)
        // Dark text against the yellow fill.
        assertEquals(0xFF121418.toInt(), badge.currentTextColor)
        // The notification dot is drawn in the badge colour instead of the stock circle.
        val dot = drawBadge(Rect(0, 0, 100, 120), 1f)
        assertEquals(1, dot.pathPaintHistoryCount)
        assertEquals(YELLOW, dot.getDrawnPathPaint(0).color)
        // No circle is drawn, so the stock dot does not appear as well.
        assertEquals(0, dot.circlePaintHistoryCount)
    }

    @Test
    fun badgeSitsInTheChosenCornerAtTheClampedSize() {
        loadPackage("com.sec.android.app.launcher")
        val bounds = Rect(0, 0, 100, 120)
        // r = 14% of the shorter side; the centre sits 1.35 r in from the corner.
        setLink(link())
        // Top right by default. The shorter side of 100 gives r = 14 and an inset of 18.9, so the
        // centre is (81.1, 18.9) and the box runs 67.1 to 95.1 across and 4.9 to 32.9 down.
        assertBounds(RectF(67.1f, 4.9f, 95.1f, 32.9f), drawBadge(bounds, 1f).pathBounds())
        setLink(link({ it.copy(badgePosition = "bottom_left") }))
        // Bottom left: the centre is (18.9, 120 − 18.9 = 101.1).
        assertBounds(RectF(4.9f, 87.1f, 32.9f, 115.1f), drawBadge(bounds, 1f).pathBounds())
        // 200% is clamped to 140%: r = 19.6.
        setLink(link({ it.copy(badgeScalePercent = 200) }))
        // With r = 19.6 the inset is 1.35 × 19.6 = 26.46, so the centre is (73.54, 26.46).
        assertBounds(RectF(53.94f, 6.86f, 93.14f, 46.06f), drawBadge(bounds, 1f).pathBounds())
        // An animation scale out of range leaves the stock dot; scale 0 hides both.
        val wild = drawBadge(bounds, 3f)
        // Scale 3 gets no path and exactly one stock circle.
        assertEquals(0, wild.pathPaintHistoryCount)
        assertEquals(1, wild.circlePaintHistoryCount)
        val hidden = drawBadge(bounds, 0f)
        // Scale 0 draws neither a path nor a circle.
        assertEquals(0, hidden.pathPaintHistoryCount + hidden.circlePaintHistoryCount)
        // Badges off: the stock dot again.
        setLink(link({ it.copy(badgeEnabled = false) }))
        assertEquals(1, drawBadge(bounds, 1f).circlePaintHistoryCount)
    }

    @Test
    fun iconKeepsItsOwnShapeOnlyWhileUnclipped() {
        loadPackage("com.sec.android.app.launcher")
        // Reflective handle on the icon factory's step that wraps an icon into an adaptive one.
        val wrap = BaseIconFactory::class.java.getDeclaredMethod("normalizeAndWrapToAdaptiveIcon", Drawable::class.java)
        val icon = BitmapDrawable(null as Resources?, Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))
        setLink(link())
        // Under the base link the very same drawable comes back, unwrapped.
        assertSame(icon, XposedBridge.invokeHooked(wrap, BaseIconFactory(), icon))
        setLink(link({ it.copy(launcherUnclipped = false) }))
        // With launcherUnclipped off, the stock wrap runs and returns an AdaptiveIconDrawable.
        assertTrue(XposedBridge.invokeHooked(wrap, BaseIconFactory(), icon) is AdaptiveIconDrawable)
    }

    /**
     * Compares each edge within 0.01 px, since the corner maths yields fractions such as 67.1.
     */
    private fun assertBounds(expected: RectF, actual: RectF) {
        assertEquals(expected.left, actual.left, 0.01f)
        assertEquals(expected.top, actual.top, 0.01f)
        assertEquals(expected.right, actual.right, 0.01f)
        assertEquals(expected.bottom, actual.bottom, 0.01f)
    }

    private companion object {
        const val BLUE = 0xFF3366FF.toInt()
        const val YELLOW = 0xFFFFEB3B.toInt()
    }
}
