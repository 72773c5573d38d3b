package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.hostCall
import com.ralveto.qstiles.idleMain
import com.ralveto.qstiles.loadPackage
import com.ralveto.qstiles.setLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Random
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SamsungWeatherHooksTest {
    /** Weather screens, known to the hooks by their class names; each shows a list. */
    open class ListScreen : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(ScrollView(this).apply {
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(TextView(context).apply { text = "Units" })
                })
            })
        }
    }
    class WeatherSettingsActivity : ListScreen()
    class WidgetEditorActivity : ListScreen()
    class WeatherWidget : AppWidgetProvider()

    private val app = RuntimeEnvironment.getApplication()
    private val active = ThemeLink(enhancements = EnhancementLink(active = true, companionUnlocked = true, accentDay = 0xFF3366FF.toInt()))

    private fun resumed(screen: Class<out Activity>): Activity =
        Robolectric.buildActivity(screen).setup().get().also {
            hostCall(it, "onResume")
            idleMain()
        }

    private fun widgetAfter(update: RemoteViews, minWidthDp: Int = 0, minHeightDp: Int = 0): ImageView {
        val manager = widgetManager(HostAppContext(app, mapOf("widget_background" to android.R.id.icon)))
        val id = shadowOf(manager).createWidget(WeatherWidget::class.java, android.R.layout.activity_list_item)
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeightDp)
        })
        hostCall(manager, "updateAppWidget", id, update, types = arrayOf(Int::class.javaPrimitiveType!!, RemoteViews::class.java))
        return shadowOf(manager).getViewFor(id).findViewById<ImageView>(android.R.id.icon)!!
    }

    private fun assertNumbers(expected: List<List<Float>>, actual: List<List<Float>>) {
        assertEquals(expected.size, actual.size)
        expected.zip(actual).forEach { (e, a) -> e.zip(a).forEach { (x, y) -> assertEquals(x, y, 0.05f) } }
    }

    private fun stockWidget() = RemoteViews(app.packageName, android.R.layout.activity_list_item).apply {
        setImageViewResource(android.R.id.icon, android.R.drawable.ic_menu_gallery)
        setTextViewText(android.R.id.text1, "18°")
    }

    /**
     * A fresh weather process: the host loads the package, and a resume under the stock link drops
     * the refresh schedule an earlier test left in this JVM's statics.
     */
    private fun startWeather() {
        loadPackage("com.sec.android.daemonapp")
        resumed(ListScreen::class.java)
    }

    @Test
    fun weatherShowsCardsSchedulesRefreshAndRepaintsWidget() {
        startWeather()
        setLink(active)
        val editor = resumed(WidgetEditorActivity::class.java)
        assertNotNull(editor.window.decorView.findViewWithTag<View>("ralveto_weather_widget_card"))
        val settings = resumed(WeatherSettingsActivity::class.java)
        val card = settings.window.decorView.findViewWithTag<View>("ralveto_weather_settings_card")
        // The refresh runs every 30 minutes, the default.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(listOf(30 * 60_000L), alarms.map { it.intervalMs })

        card.tree().filterIsInstance<RadioButton>().first { it.text == "Pixel Weather Card" }.performClick()
        assertEquals(
            "pixel_card",
            app.getSharedPreferences("ralveto_weather_hook", Context.MODE_PRIVATE).getString("weather_widget_style", null),
        )
        // The widget's background shows the card backdrop, 280 × 120 dp for a widget of unknown size.
        val background = widgetAfter(stockWidget()).drawable as BitmapDrawable
        assertEquals(280 to 120, background.bitmap.width to background.bitmap.height)
    }

    @Test
    fun refreshFollowsTheChosenIntervalAndStopsWhenInactive() {
        assertEquals(90 * 60_000L, SamsungWeatherHooks.refreshIntervalMs(90))
        // An interval off the list counts as the 30-minute default.
        assertEquals(30 * 60_000L, SamsungWeatherHooks.refreshIntervalMs(7))
        assertTrue(SamsungWeatherHooks.shouldTriggerRefresh(2_800_000L, 1_000_000L, 30))
        assertFalse(SamsungWeatherHooks.shouldTriggerRefresh(2_799_999L, 1_000_000L, 30))
        assertTrue(SamsungWeatherHooks.shouldTriggerRefresh(5L, 0L, 30))

        startWeather()
        setLink(active)
        val settings = resumed(WeatherSettingsActivity::class.java)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        settings.window.decorView.findViewWithTag<View>("ralveto_weather_settings_card").tree()
            .filterIsInstance<RadioButton>().first { it.text == "Every 1H" }.performClick()
        // One alarm, now hourly, first firing a full hour after the refresh just recorded.
        val hourly = alarms.scheduledAlarms.single()
        assertEquals(60 * 60_000L, hourly.intervalMs)
        assertTrue(hourly.triggerAtMs - SystemClock.elapsedRealtime() > 59 * 60_000L)

        setLink(ThemeLink.NONE)
        hostCall(settings, "onResume")
        idleMain()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(settings.window.decorView.findViewWithTag<View>("ralveto_weather_settings_card"))

        // The same refresh alarm, set by an earlier process, is cancelled as well.
        val refresh = Intent("com.samsung.android.weather.intent.action.MANUAL_REFRESH").setPackage(app.packageName)
        app.getSystemService(AlarmManager::class.java)!!.setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60_000L, 30 * 60_000L,
            PendingIntent.getBroadcast(app, 0x48575246, refresh, PendingIntent.FLAG_IMMUTABLE),
        )
        hostCall(settings, "onResume")
        idleMain()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun widgetBackdropFollowsStyleAndSize() {
        assertEquals(242, SamsungWeatherHooks.adaptiveWidgetTintAlpha("pixel_card", 250, 70))
        assertEquals(230, SamsungWeatherHooks.adaptiveWidgetTintAlpha("pixel_card", 250, 110))
        // An unknown size is not small; an unknown style has no backdrop.
        assertEquals(225, SamsungWeatherHooks.adaptiveWidgetTintAlpha("pixel_pill", 0, 0))
        assertEquals(0, SamsungWeatherHooks.adaptiveWidgetTintAlpha("samsung", 100, 40))
        // A saved style wins; without one the theme's style shows only with frog artwork on.
        assertEquals("pixel_pill", SamsungWeatherHooks.widgetPreviewStyle(" ", "pixel_pill", true))
        assertEquals("samsung", SamsungWeatherHooks.widgetPreviewStyle(null, "pixel_pill", false))
        assertEquals("samsung", SamsungWeatherHooks.widgetPreviewStyle("bogus", "pixel_pill", true))

        startWeather()
        // Google chosen in the theme: frog artwork on, so the theme's frog style repaints the widget,
        // its backdrop sized from the widget and clamped to 110…420 × 40…260 dp.
        setLink(ThemeLink(enhancements = active.enhancements.copy(weatherProvider = "google")))
        val big = (widgetAfter(stockWidget(), 500, 300).drawable as BitmapDrawable).bitmap
        assertEquals(420 to 260, big.width to big.height)
        // A small widget: 110 × 40 dp, raised to the 160 × 64 px floor.
        val small = (widgetAfter(stockWidget(), 50, 20).drawable as BitmapDrawable).bitmap
        assertEquals(160 to 64, small.width to small.height)
        // Frog widgets turned off in the app's own setting: the widget keeps its stock look.
        app.getSharedPreferences("ralveto_weather_hook", Context.MODE_PRIVATE).edit()
            .putBoolean("weather_frog_animation_widgets", false).commit()
        assertEquals(stock(), (widgetAfter(stockWidget()).drawable as BitmapDrawable).bitmap.width)
    }

    /** The width of the widget's own background picture. */
    private fun stock(): Int =
        (app.getDrawable(android.R.drawable.ic_menu_gallery) as BitmapDrawable).bitmap.width

    /** The weather's main screen: a header with the stock animation and the condition. */
    class LottieAnimationView(context: Context) : View(context)
    class MainScreen : Activity() {
        lateinit var header: FrameLayout
        lateinit var stockAnimation: View
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            stockAnimation = LottieAnimationView(this)
            header = FrameLayout(this).apply {
                addView(stockAnimation)
                addView(TextView(context).apply { text = "Sunny" })
            }
            setContentView(header)
        }
    }

    /** A widget editor whose preview the hero fills. */
    class WidgetConfigActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }
    }

    /** A small noisy picture, as the image hosts would serve it. */
    private fun picture(seed: Long): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val random = Random(seed)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, random.nextInt())
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** The weather process with Google chosen, and the pictures for a sunny scene, day and night, in the loader's disk cache. */
    private fun startGoogleWeather() {
        startWeather()
        setLink(ThemeLink(enhancements = active.enhancements.copy(weatherProvider = "google")))
        val cache = File(app.cacheDir, "ralveto_gweather_v2").apply { mkdirs() }
        listOf("frog_01-sunny-beach-reading_d", "frog_05-clear-creek-stars_n", "icon_sunny_d", "icon_sunny_n")
            .forEachIndexed { i, key -> File(cache, "$key.png").writeBytes(picture(i.toLong())) }
    }

    @Test
    fun frogSceneShowsPicturesFromTheCacheOverSilencedStockAnimation() {
        startGoogleWeather()
        val main = resumed(MainScreen::class.java) as MainScreen
        val hero = main.header.getChildAt(0)
        assertEquals("ralveto_google_weather_frog_hero", hero.tag)
        assertEquals(View.INVISIBLE, main.stockAnimation.visibility)
        // Once loaded, the frog covers the 400 × 260 scene (64 × 48 scaled by 260 / 48 × 1.018, centred)
        // and the condition icon sits 14 px in from the top-right corner, 22 % of the short side.
        hero.layout(0, 0, 400, 260)
        var pictures = emptyList<List<Float>>()
        for (i in 0 until 500) {
            val canvas = Canvas(Bitmap.createBitmap(400, 260, Bitmap.Config.ARGB_8888))
            hero.draw(canvas)
            pictures = DRAWN_BITMAP.findAll(Shadow.extract<ShadowLegacyCanvas>(canvas).description)
                .map { m -> m.groupValues.drop(1).map { it.toFloat() } }.toList()
            if (pictures.size == 2) break
            Thread.sleep(10)
            idleMain()
        }
        // Each as left, top, height, width.
        assertNumbers(listOf(listOf(-3.6f, -22.7f, 305.4f, 407.2f), listOf(328.8f, 14f, 57.2f, 57.2f)), pictures)

        // Frog artwork turned off: the scene goes and the stock animation is back.
        setLink(active)
        hostCall(main, "onResume")
        idleMain()
        assertNull(main.header.findViewWithTag<View>("ralveto_google_weather_frog_hero"))
        assertEquals(View.VISIBLE, main.stockAnimation.visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun sceneSkyStaysOpaqueFromFrameToFrame() {
        startGoogleWeather()
        app.getSharedPreferences("ralveto_weather_hook", Context.MODE_PRIVATE).edit().putString("weather_widget_style", "pixel_card").commit()
        // The main screen's frog scene, and a widget editor's card preview with its gradient sky.
        for (screen in listOf(MainScreen::class.java, WidgetConfigActivity::class.java)) {
            val shown = Robolectric.buildActivity(screen).setup().get()
            hostCall(shown, "onResume")
            // Only the scene's first sync runs, so the frog picture has not arrived and the fallback sky shows.
            shadowOf(Looper.getMainLooper()).runOneTask()
            val hero = shown.window.decorView.findViewWithTag<View>("ralveto_google_weather_frog_hero").apply { layout(0, 0, 400, 260) }
            for (frame in 1..2) {
                val scene = Bitmap.createBitmap(400, 260, Bitmap.Config.ARGB_8888)
                hero.draw(Canvas(scene))
                assertEquals("${screen.simpleName}, frame $frame", 255, Color.alpha(scene.getPixel(390, 100)))
            }
        }
    }

    private companion object {
        /** How the legacy canvas records a drawn picture: where, and at what size. */
        val DRAWN_BITMAP = Regex("""Bitmap for \d+ bytes at \(([-\d.]+),([-\d.]+)\) with height=([\d.]+) and width=([\d.]+)""")
    }
}
