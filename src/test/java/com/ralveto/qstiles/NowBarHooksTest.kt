/*
 * Checks that the Now Bar hooks colour an ongoing card by its category and clear a media card's
 * foreground while the link is active, and restore both stock drawables when the theme is dropped.
 * It also checks that NowBarCapsuleGradient draws a sheen only when configured to, and that the
 * sheen follows the bounds. NowBarHooks keeps per-process state in its loader set and two
 * once-only flags. freshNowBarProcess resets these so the hooks install again in each test.
 */
package com.ralveto.qstiles

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import com.android.systemui.plugins.keyguardstatusview.NowBarItem
import com.ralveto.qstiles.hooks.NowBarBlurSpec
import com.ralveto.qstiles.hooks.NowBarCapsuleGradient
import com.ralveto.qstiles.hooks.NowBarHooks
import com.samsung.android.app.facewidget.presentation.NowBarMediaCardView
import com.samsung.android.app.facewidget.presentation.NowBarOngoingCardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class NowBarHooksTest {
    private val global = 0xFF3949AB.toInt()
    private val timer = 0xFFEF6C00.toInt()

    /** A fresh process: NowBarHooks has hooked no loader yet. */
    private fun freshNowBarProcess() {
        // NowBarHooks is an object, so its fields are read from the instance by reflection.
        fun field(name: String) = NowBarHooks::class.java.getDeclaredField(name).apply { isAccessible = true }.get(NowBarHooks)
        (field("hookedClassLoaders") as MutableSet<*>).clear()
        (field("loadClassHooked") as AtomicBoolean).set(false)
        (field("semBlurHooked") as AtomicBoolean).set(false)
    }

    @Test
    fun cardTakesItsCategoryColourAndTheStockBackgroundComesBackOnThemeChange() {
        // Without this reset the once-only flags left by an earlier load would stop the hooks from
        // installing.
        freshNowBarProcess()
        loadPackage("com.android.systemui")
        // The global colour is set too, so the check below shows the category's colour and opacity
        // override it for a timer card.
        setLink(ThemeLink(enhancements = EnhancementLink(active = true, nowBar = NowBarLink(
            enabled = true, style = "solid", colorDay = global, colorNight = global,
            categories = mapOf("timer_clock" to NowBarCategoryLink(colorMode = "solid", colorDay = timer, opacity = 80)),
        ))))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The test expects a card for this package to fall under the timer_clock category.
        val card = NowBarOngoingCardView(activity, NowBarItem("com.sec.android.app.clockpackage"))
        val stock = ColorDrawable(Color.DKGRAY)
        card.background = stock
        // A media card's foreground is cleared while it is styled.
        val media = NowBarMediaCardView(activity)
        val ripple = ColorDrawable(Color.GRAY)
        media.foreground = ripple
        activity.setContentView(LinearLayout(activity).apply { addView(card); addView(media) })

        // Styling is triggered by the hooked attach call, and the main looper is then idled so any
        // posted work runs.
        hostCall(card, "onAttachedToWindow")
        hostCall(media, "onAttachedToWindow")
        idleMain()
        // The expected colour comes from the same function, 80% opacity applied to the timer
        // colour.
        assertEquals(NowBarBlurSpec.applyOpacityPercent(timer, 80), (card.background as GradientDrawable).color!!.defaultColor)
        assertNull(media.foreground)

        // Dropping the link restores the exact stock background and the ripple foreground.
        changeTheme(ThemeLink.NONE)
        assertSame(stock, card.background)
        assertSame(ripple, media.foreground)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun capsuleSheenFollowsEachConfigureAndMove() {
        val capsule = NowBarCapsuleGradient()
        val bitmap = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888)
        fun sheenAt(y: Int): Int {
            bitmap.eraseColor(Color.TRANSPARENT)
            capsule.draw(Canvas(bitmap))
            return Color.alpha(bitmap.getPixel(100, y))
        }
        capsule.setBounds(0, 0, 200, 60)
        // With the fourth argument false, no sheen is drawn 6 px below the top. With it true, a
        // sheen is drawn there.
        capsule.configure(0, 0, 10f, false, true, 2f, 1f)
        assertEquals(0, sheenAt(6))
        capsule.configure(0, 0, 10f, true, true, 2f, 1f)
        assertTrue(sheenAt(6) > 0)
        // Moved down by its own height, the sheen starts at the new top.
        capsule.setBounds(0, 60, 200, 120)
        assertTrue(sheenAt(66) > 0)
    }
}
