/*
 * Robolectric tests for the Settings-app hooks. SettingsScreen is a small page with a card and a
 * divider, and drawnColours records the paint colours a drawable uses so backgrounds can be
 * compared as colour lists. One test styles the page through a link and checks window, card and
 * divider, then turns styling off and checks the rebuilt page keeps its stock colours. The others
 * check icon tinting and the package and activity rules in SettingsAppHooks.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.idleMain
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A Settings page as the hooked app lays it out: a card and a divider line in a list. */
class SettingsScreen : Activity() {
    /**
     * Set in onCreate; the tests read them to see what the hooks did to the card and divider.
     */
    lateinit var card: CardView
    lateinit var divider: View

    // The hooked app's activities report its own package.
    override fun getPackageName() = "com.android.settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card = CardView(this).apply { background = ColorDrawable(STOCK_CARD) }
        divider = View(this).apply {
            // The id is looked up by name in the framework's resources.
            id = resources.getIdentifier("divider", "id", "android")
            background = ColorDrawable(STOCK_LINE)
        }
        list.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120))
        // The divider starts 1 px tall; the styled check expects a height of 3.
        list.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        setContentView(list)
    }

    companion object {
        /**
         * Opaque greys the test compares against once styling is turned off.
         */
        const val STOCK_CARD = 0xFFEEEEEE.toInt()
        const val STOCK_LINE = 0xFFCCCCCC.toInt()
    }
}

/** The colours a drawable paints, in order, as a canvas sees its fills and strokes. */
internal fun drawnColours(d: Drawable): List<Int> {
    val colours = ArrayList<Int>()
    // Only these five calls are overridden; anything else, such as bitmaps or drawColor, reaches
    // the base Canvas and is not recorded.
    val canvas = object : Canvas() {
        override fun drawRect(rect: RectF, paint: Paint) { colours += paint.color }
        override fun drawRect(rect: Rect, paint: Paint) { colours += paint.color }
        override fun drawRect(l: Float, t: Float, r: Float, b: Float, paint: Paint) { colours += paint.color }
        override fun drawPath(path: Path, paint: Paint) { colours += paint.color }
        override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) { colours += paint.color }
    }
    // A fresh drawable from the constant state takes the bounds below without changing the one a
    // view holds; without a constant state the original itself is drawn and its bounds change.
    val copy = d.constantState?.newDrawable() ?: d
    copy.setBounds(0, 0, 200, 120)
    copy.draw(canvas)
    return colours
}

@RunWith(RobolectricTestRunner::class)
class SettingsAppHooksTest {
    /**
     * Distinct opaque colours, so each place a colour lands can be told apart in the drawn lists.
     */
    private val bg = 0xFF102030.toInt()
    private val surface = 0xFF203040.toInt()
    private val accent = 0xFFFF8800.toInt()
    private val wash = 0xFF00C853.toInt()
    private val line = 0xFF3366FF.toInt()

    @Test
    fun settingsScreenTakesTheLinkBackdropCardsAndDividersAndGetsItsStockLookBackWhenStylingIsOff() {
        loadPackage("com.android.settings")
        // App-info button art is swapped in as Settings loads its drawables.
        val loadDrawable = Resources::class.java.getDeclaredMethod("loadDrawable", TypedValue::class.java,
            Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Resources.Theme::class.java)
        assertTrue(XposedBridge.hooksOf(loadDrawable).isNotEmpty())
        val styled = EnhancementLink(
            active = true, companionUnlocked = true,
            bgDay = bg, surfaceDay = surface, accentDay = accent, dividerDay = line,
            settingsBackgroundChoice = "gradient", settingsBgGradientColorsDay = listOf(wash),
            settingsCardStyle = "outlined", settingsDividerTransparency = 30, settingsDividerThicknessDp = 3f,
        )
        setLink(ThemeLink(enhancements = styled))
        val controller = Robolectric.buildActivity(SettingsScreen::class.java).setup()
        val screen = controller.get()
        // Taken before the hooked onResume, as the baseline the rebuilt page must match.
        val stockWindow = drawnColours(screen.window.decorView.background)

        hostCall(screen, "onResume")
        idleMain()

        // The styled window paints the backdrop colour first and then the single gradient colour.
        assertEquals(listOf(bg, wash), drawnColours(screen.window.decorView.background))
        assertEquals(listOf(surface, FrameworkUiHooks.withAlpha(accent, 215)), drawnColours(screen.card.background))
        // A transparency of 30 gives alpha 178, which is 70 % of 255 (178.5) with the fraction
        // dropped.
        assertEquals(FrameworkUiHooks.withAlpha(line, 178), (screen.divider.background as ShapeDrawable).paint.color)
        // 3 dp comes out as a height of 3 here, which holds at a density of 1.
        assertEquals(3, screen.divider.layoutParams.height)

        // Styling turned off: the page is rebuilt and keeps the stock look.
        setLink(ThemeLink(enhancements = styled.copy(active = false)))
        // With the link off, this focus change makes the hooks rebuild the activity, so the
        // controller then holds a new instance.
        hostCall(screen, "onWindowFocusChanged", true)
        idleMain()
        val fresh = controller.get()
        assertNotSame(screen, fresh)
        hostCall(fresh, "onResume")
        idleMain()
        assertEquals(SettingsScreen.STOCK_CARD, (fresh.card.background as ColorDrawable).color)
        assertEquals(SettingsScreen.STOCK_LINE, (fresh.divider.background as ColorDrawable).color)
        assertEquals(stockWindow, drawnColours(fresh.window.decorView.background))
    }

    @Test
    fun colourArtIconsKeepTheirColoursWhileEnabledAndDimWhenDisabled() {
        loadPackage("com.android.settings")
        setLink(ThemeLink(enhancements = EnhancementLink(active = true, companionUnlocked = true)))
        // Four colours make colour art; white on transparent makes a single-colour glyph.
        val art = icon(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
        val glyph = icon(Color.WHITE, Color.TRANSPARENT)
        // Selects the int overload of setColorFilter, since ImageView also has one taking a
        // ColorFilter.
        val tint = arrayOf<Class<*>>(Int::class.javaPrimitiveType!!)

        hostCall(art, "setColorFilter", Color.WHITE, types = tint)
        hostCall(glyph, "setColorFilter", Color.WHITE, types = tint)
        // The white tint is refused for the colour art and kept for the glyph.
        assertNull(art.colorFilter)
        assertNotNull(glyph.colorFilter)

        hostCall(art, "setEnabled", false)
        // Disabled art is dimmed to alpha 0.42 with a colour filter; enabling again restores alpha
        // 1 and clears the filter.
        assertEquals(0.42f, art.alpha, 0.001f)
        assertNotNull(art.colorFilter)
        hostCall(art, "setEnabled", true)
        assertEquals(1f, art.alpha, 0f)
        assertNull(art.colorFilter)
    }

    @Test
    fun stylingNeedsAnActiveLinkAndInSettingsItsDashboardSwitch() {
        val on = EnhancementLink(active = true, companionUnlocked = true)
        assertTrue(SettingsAppHooks.allowsStyling(on, "com.android.settings"))
        // Outside Settings the dashboard switch is ignored and only the active flag counts.
        assertFalse(SettingsAppHooks.allowsStyling(on.copy(active = false), "com.samsung.android.lool"))
        assertFalse(SettingsAppHooks.allowsStyling(on.copy(settingsDashboardEnabled = false), "com.android.settings"))
        assertTrue(SettingsAppHooks.allowsStyling(on.copy(settingsDashboardEnabled = false), "com.samsung.android.lool"))
    }

    @Test
    fun packageRulesPickSettingsLikeAppsAndOnlyTheSettingsScreensOfCameraAndWeather() {
        assertTrue(SettingsAppHooks.isHideSurfacesPkg("com.android.settings"))
        assertTrue(SettingsAppHooks.isHideSurfacesPkg("com.android.settings.intelligence"))
        assertTrue(SettingsAppHooks.isHideSurfacesPkg("com.osp.app.signin"))
        assertTrue(SettingsAppHooks.isHideSurfacesPkg("com.samsung.android.lool"))
        assertFalse(SettingsAppHooks.isHideSurfacesPkg("com.android.systemui"))
        assertFalse(SettingsAppHooks.isHideSurfacesPkg("com.samsung.android.honeyboard"))
        assertFalse(SettingsAppHooks.isHideSurfacesPkg("com.google.android.permissioncontroller"))
        assertFalse(SettingsAppHooks.isHideSurfacesPkg("com.google.android.gm"))

        // Camera and weather are styled only on their settings screens, Settings on any activity.
        assertTrue(SettingsAppHooks.shouldStyleActivity("com.sec.android.app.camera", "com.sec.android.app.camera.CameraSettingActivity"))
        assertFalse(SettingsAppHooks.shouldStyleActivity("com.sec.android.app.camera", "com.sec.android.app.camera.Camera"))
        assertTrue(SettingsAppHooks.shouldStyleActivity("com.sec.android.daemonapp", "com.sec.android.daemonapp.app.AboutActivity"))
        assertFalse(SettingsAppHooks.shouldStyleActivity("com.sec.android.daemonapp", "com.sec.android.daemonapp.app.MainActivity"))
        assertTrue(SettingsAppHooks.shouldStyleActivity("com.android.settings", "com.android.settings.Settings"))
    }

    private fun icon(vararg colours: Int): ImageView {
        val context = RuntimeEnvironment.getApplication()
        val b = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
        // Colours repeat in 6 px blocks along diagonals: pixel (7, 13) is block 1 + 2 = 3, which
        // with four colours is yellow, and with two colours the blocks alternate like a
        // checkerboard.
        for (x in 0 until 24) for (y in 0 until 24) b.setPixel(x, y, colours[(x / 6 + y / 6) % colours.size])
        return ImageView(context).apply { setImageDrawable(BitmapDrawable(context.resources, b)) }
    }
}
