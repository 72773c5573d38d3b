/*
 * Extends a weather app's process through Xposed method hooks. It adds settings cards to the app's
 * settings and widget-editor screens, lays an animated frog scene over the main screen, repaints
 * home-screen widget backgrounds and keeps a periodic refresh running. install hooks every
 * Activity's onResume and onWindowFocusChanged, plus AppWidgetManager.updateAppWidget. The
 * activity hooks lead into scheduleWeatherApply, which classifies the screen and injects or syncs
 * views, while the widget hook rewrites outgoing RemoteViews before they are sent. All choices
 * live in one private SharedPreferences file and fall back to theme values from ThemeLinkReader;
 * every entry point rechecks isCompanionActive and tears down schedules and injected views when it
 * is false. Scheduling state is guarded by refreshLock, image loads run on one background thread
 * and report back on the main thread, and hook bodies are wrapped in runCatching so failures stay
 * out of the host app.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.TextView
import com.ralveto.qstiles.R
import com.ralveto.qstiles.ThemeLinkReader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.cos
import kotlin.math.sin

/** Samsung Weather enhancements: provider/widget settings, periodic refresh, Google Weather frog artwork. */
object SamsungWeatherHooks {
    /**
     * Tags let later passes find injected views with findViewWithTag, which makes injection
     * idempotent and removal possible; removeInjectedUi walks exactly these three tags.
     */
    private const val TAG_SETTINGS = "ralveto_weather_settings_card"
    private const val TAG_WIDGET_SETTINGS = "ralveto_weather_widget_card"
    private const val TAG_FROG_HERO = "ralveto_google_weather_frog_hero"
    /**
     * Name of the SharedPreferences file that holds every setting and the last-refresh timestamp;
     * all readers and writers open it with MODE_PRIVATE.
     */
    private const val PREFS = "ralveto_weather_hook"
    private const val KEY_PROVIDER = "weather_provider" // "samsung" | "google"
    private const val KEY_WIDGET_STYLE = "weather_widget_style" // samsung | pixel_pill | pixel_card | pixel_frog | pixel_forecast
    private const val KEY_FROG_ANIMATION_WIDGETS = "weather_frog_animation_widgets"
    private const val KEY_REFRESH_MINUTES = "weather_refresh_minutes"
    /**
     * Wall-clock millis of the last dispatched refresh. dispatchLegacyAndWidgetRefresh writes it
     * and ensurePeriodicRefreshScheduled reads it to compute the first delay; 0 means nothing has
     * been recorded yet.
     */
    private const val KEY_LAST_REFRESH_MS = "weather_last_refresh_ms"
    /**
     * Serves both as the alarm's payload and as the app's own manual refresh action; every send
     * and PendingIntent sets the package, so only this app receives it.
     */
    private const val ACTION_SAMSUNG_MANUAL_REFRESH = "com.samsung.android.weather.intent.action.MANUAL_REFRESH"
    private const val ACTION_LEGACY_MANUAL_REFRESH = "com.sec.android.widgetapp.ap.hero.accuweather.action.ACTION_MANUAL_REFRESH"
    /**
     * Used whenever a stored interval is missing or is not one of REFRESH_INTERVAL_OPTIONS.
     */
    const val DEFAULT_REFRESH_MINUTES = 30
    /**
     * Byte limit (4 MiB) for a downloaded or cached image; decodeAsset rejects anything larger.
     */
    private const val MAX_ASSET_BYTES = 4 * 1024 * 1024
    /**
     * Limit on decoded pixels (2,097,152); assetSampleSize picks an inSampleSize that keeps a
     * decode under it.
     */
    private const val MAX_BITMAP_PIXELS = 2 * 1024 * 1024
    /**
     * Minutes paired with radio labels; the list order is the order shown in the settings card,
     * and its minutes drive validation.
     */
    internal val REFRESH_INTERVAL_OPTIONS = listOf(
        15 to "Every 15m",
        30 to "Every 30m (Default)",
        45 to "Every 45m",
        60 to "Every 1H",
        90 to "Every 1.5H",
        120 to "Every 2H",
    )

    /**
     * Derived from the options, so adding an option automatically makes it valid in
     * normalizeRefreshMinutes.
     */
    private val VALID_REFRESH_MINUTES = REFRESH_INTERVAL_OPTIONS.map { it.first }.toSet()

    // Widget style id to label.
    private val widgetPreviews = listOf(
        "samsung" to "Samsung Default",
        "pixel_frog" to "Google Weather Frog",
        "pixel_pill" to "Pixel At-a-Glance Pill",
        "pixel_card" to "Pixel Weather Card",
        "pixel_forecast" to "Pixel 5-Day Forecast",
    )
    /**
     * Any style outside this set collapses to "samsung" in widgetPreviewStyle, so the list serves
     * both as the radio list and as the whitelist.
     */
    private val validWidgetStyles = widgetPreviews.map { it.first }.toSet()

    /**
     * One daemon thread runs downloads and disk reads strictly one at a time, and it never keeps
     * the process alive.
     */
    private val io = Executors.newSingleThreadExecutor { r -> Thread(r, "RalveToWeather").apply { isDaemon = true } }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Weakly keyed set of activities seen by the hooks; finished activities drop out once
     * collected, so the set never pins an Activity.
     */
    private val activeActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    /**
     * Guards install so the theme change listener is added once, even if install runs more than
     * once.
     */
    private val changeListenerRegistered = AtomicBoolean(false)

    /** True when Hex Next enhancements are active and the Companion is unlocked. */
    private fun isCompanionActive(): Boolean {
        // Read on every call rather than cached, so a theme change takes effect at the next check
        // without restarting the app.
        val q = ThemeLinkReader.link.enhancements
        return q.active && q.companionUnlocked
    }

    /** Drop all injected Weather UI so an inactive config reads as plain Samsung. */
    private fun removeInjectedUi(activity: Activity) {
        // Only the window's decor tree is searched, so views under other windows are left alone.
        val decor = activity.window?.decorView as? ViewGroup ?: return
        for (tag in listOf(TAG_SETTINGS, TAG_WIDGET_SETTINGS, TAG_FROG_HERO)) {
            decor.findViewWithTag<View?>(tag)?.let { existing ->
                (existing.parent as? ViewGroup)?.removeView(existing)
            }
        }
        // Falls back to the decor when the content frame is absent, and brings back views that
        // hideStockAnimationsIn made invisible.
        restoreStockAnimations(activity.findViewById(android.R.id.content) ?: decor)
    }

    /**
     * Called from the ThemeLinkReader change listener, possibly off the main thread, so all view
     * work is posted through runOnUiThread.
     */
    private fun refreshActiveActivities() {
        val active = isCompanionActive()
        // Copies the set under its monitor so iteration does not race with hook threads adding
        // activities.
        val snapshot = synchronized(activeActivities) { ArrayList(activeActivities) }
        for (act in snapshot) {
            if (act.isFinishing || act.isDestroyed) continue
            if (!active) {
                // The schedule is process-wide, so the first inactive activity already stops it;
                // later calls in the loop find nothing left to cancel.
                cancelPeriodicRefresh(act.applicationContext ?: act)
                // State is checked again inside the posted block because the activity may finish
                // between posting and running.
                act.runOnUiThread { if (!act.isFinishing && !act.isDestroyed) runCatching { removeInjectedUi(act) } }
                continue
            }
            act.runOnUiThread {
                if (!act.isFinishing && !act.isDestroyed) {
                    // Re-running scheduleWeatherApply reapplies the injected UI and the refresh
                    // schedule after a theme change.
                    runCatching { scheduleWeatherApply(act) }
                }
            }
        }
    }

    /**
     * Fixed request code: schedulePersistentRefreshAlarm and cancelPeriodicRefresh build the same
     * action, package and code, so both address the same PendingIntent.
     */
    private const val PERIODIC_ALARM_REQUEST_CODE = 0x48575246 // "HWRF"
    /**
     * Volatile because the receiver, the handler runner and settings clicks all write it, and it
     * acts as a shared 60-second debounce across those paths.
     */
    @Volatile
    private var lastDispatchedRefreshMs: Long = 0L
    /**
     * Monitor for the four fields below; every read-modify-write of the schedule happens inside
     * synchronized(refreshLock).
     */
    private val refreshLock = Any()
    /**
     * Set only when the handler fallback is in use; it holds the self-rescheduling runnable so
     * that runnable can be removed.
     */
    private var scheduledRefreshRunnable: Runnable? = null
    /**
     * Interval the current schedule was built for; 0 means nothing is scheduled, which makes the
     * next ensurePeriodicRefreshScheduled build a new one.
     */
    private var scheduledIntervalMinutes: Int = 0
    private var scheduledWithAlarm: Boolean = false
    /**
     * Touched only under refreshLock, so the receiver is registered at most once per process.
     */
    private var refreshReceiverRegistered: Boolean = false

    /**
     * Undoes both scheduling paths: it removes any posted handler runnable and cancels any
     * matching alarm PendingIntent, including one set by an earlier process. The broadcast
     * receiver stays registered.
     */
    private fun cancelPeriodicRefresh(context: Context) {
        val appCtx = context.applicationContext ?: context
        synchronized(refreshLock) {
            scheduledRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
            scheduledRefreshRunnable = null
            scheduledIntervalMinutes = 0
            runCatching {
                (appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager)?.let { am ->
                    val intent = Intent(ACTION_SAMSUNG_MANUAL_REFRESH).setPackage(appCtx.packageName)
                    // FLAG_NO_CREATE returns the existing PendingIntent or null, so cancelling
                    // never creates one as a side effect.
                    val pending = PendingIntent.getBroadcast(
                        appCtx,
                        PERIODIC_ALARM_REQUEST_CODE,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
                    )
                    if (pending != null) {
                        // Cancelling the alarm stops future fires; cancelling the
                        // PendingIntent also invalidates the token itself.
                        am.cancel(pending)
                        pending.cancel()
                    }
                }
            }
            // Cleared even when the cancel threw inside runCatching, so the next schedule call
            // starts from a clean state.
            scheduledWithAlarm = false
        }
    }

    /**
     * Example: 45 stays 45, while 20 or a stored 0 becomes 30.
     */
    internal fun normalizeRefreshMinutes(minutes: Int): Int {
        return if (minutes in VALID_REFRESH_MINUTES) minutes else DEFAULT_REFRESH_MINUTES
    }

    /**
     * The stored value is normalized on read, so a bad preference never produces an unlisted
     * interval.
     */
    internal fun selectedRefreshIntervalMinutes(context: Context): Int {
        return normalizeRefreshMinutes(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_REFRESH_MINUTES, DEFAULT_REFRESH_MINUTES),
        )
    }

    /**
     * Example: 90 gives 5,400,000 ms; an invalid 7 first becomes 30 and gives 1,800,000 ms.
     */
    internal fun refreshIntervalMs(minutes: Int): Long {
        return normalizeRefreshMinutes(minutes).toLong() * 60_000L
    }

    /**
     * Pure decision helper: true when no refresh has been recorded, or when a full interval has
     * passed since the last one.
     */
    internal fun shouldTriggerRefresh(
        nowMs: Long,
        lastRefreshMs: Long,
        intervalMinutes: Int,
    ): Boolean {
        // Example: interval 30 (1,800,000 ms), last refresh at 1,000,000 and now 2,800,000 differ
        // by exactly 1,800,000, so it fires; at 2,799,999 it does not.
        return lastRefreshMs <= 0L || nowMs - lastRefreshMs >= refreshIntervalMs(intervalMinutes)
    }

    /**
     * The caller holds refreshLock, which makes the check-then-set on refreshReceiverRegistered
     * atomic.
     */
    private fun ensureRefreshAlarmReceiverRegistered(appCtx: Context) {
        if (refreshReceiverRegistered) return
        // Alarm broadcasts: Samsung Weather handles the manual-refresh action itself; add the legacy/widget path.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The filter already limits the action; this check still keeps any other intent
                // from triggering a refresh.
                if (intent.action != ACTION_SAMSUNG_MANUAL_REFRESH) return
                val ctx = context.applicationContext ?: context
                if (!isCompanionActive()) {
                    // An alarm that fires after the companion went inactive tears down the
                    // schedule instead of refreshing.
                    cancelPeriodicRefresh(ctx)
                    return
                }
                val now = System.currentTimeMillis()
                // Skip broadcasts this process just sent itself.
                if (now - lastDispatchedRefreshMs < 60_000L) return
                // Stamped before dispatch, so a second alarm within 60 s is skipped even if this
                // dispatch fails. triggerWeatherRefresh stamps the same field before sending this
                // action, which is why its own broadcast falls inside the window here.
                lastDispatchedRefreshMs = now
                runCatching { dispatchLegacyAndWidgetRefresh(ctx, now) }
            }
        }
        // Registered on the application context so it outlives individual activities.
        val filter = IntentFilter(ACTION_SAMSUNG_MANUAL_REFRESH)
        runCatching {
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The registered flag is
            // set only after registration succeeds, so a failure is retried on the next call.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            appCtx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            refreshReceiverRegistered = true
        }
    }

    /**
     * Entry point for every scheduling change. It cancels when inactive; otherwise it sets an
     * alarm, or a handler fallback, for the selected interval unless an equivalent schedule
     * already exists. Settings clicks pass forceReschedule so a new provider or interval takes
     * effect at once.
     */
    internal fun ensurePeriodicRefreshScheduled(context: Context, forceReschedule: Boolean = false) {
        val appCtx = context.applicationContext ?: context
        if (!isCompanionActive()) {
            cancelPeriodicRefresh(appCtx)
            return
        }
        // Preferences are read outside the lock because these reads touch none of the guarded
        // fields.
        val minutes = selectedRefreshIntervalMinutes(appCtx)
        val delayMs = refreshIntervalMs(minutes)
        synchronized(refreshLock) {
            ensureRefreshAlarmReceiverRegistered(appCtx)
            // Skips rework when the same interval is already scheduled by either path, so repeated
            // onResume and focus calls stay cheap.
            if (!forceReschedule &&
                scheduledIntervalMinutes == minutes &&
                (scheduledWithAlarm || scheduledRefreshRunnable != null)
            ) {
                return
            }
            // Clears any posted handler runner before choosing a path, so at most one runner is
            // ever pending.
            scheduledRefreshRunnable?.let { mainHandler.removeCallbacks(it) }
            scheduledRefreshRunnable = null
            scheduledIntervalMinutes = minutes

            val prefs = appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val lastRefreshMs = prefs.getLong(KEY_LAST_REFRESH_MS, 0L)
            // First delay: a full interval when a refresh is overdue, since an immediate refresh
            // is posted below instead; otherwise the rest of the current interval. Example: a
            // 30-minute interval with the last refresh 10 minutes ago gives 20 minutes; 29 m 59 s
            // ago gives 1 s, which coerceIn raises to 5 s.
            val initialDelayMs = if (shouldTriggerRefresh(now, lastRefreshMs, minutes)) {
                delayMs
            } else {
                (delayMs - (now - lastRefreshMs)).coerceIn(5_000L, delayMs)
            }
            // The alarm path is preferred because alarms survive process death; false means there
            // was no AlarmManager or the call threw.
            scheduledWithAlarm = schedulePersistentRefreshAlarm(appCtx, delayMs, initialDelayMs)
            if (!scheduledWithAlarm) {
                // Handler fallback when no alarm could be set.
                val runner = object : Runnable {
                    override fun run() {
                        runCatching { triggerWeatherRefresh(appCtx) }
                        if (!isCompanionActive()) {
                            cancelPeriodicRefresh(appCtx)
                            return
                        }
                        val nextMinutes = selectedRefreshIntervalMinutes(appCtx)
                        val nextDelayMs = refreshIntervalMs(nextMinutes)
                        // Rescheduling under the lock keeps scheduledRefreshRunnable in step with
                        // what is posted, so cancelPeriodicRefresh can always remove it.
                        synchronized(refreshLock) {
                            scheduledIntervalMinutes = nextMinutes
                            scheduledRefreshRunnable = this
                            mainHandler.postDelayed(this, nextDelayMs)
                        }
                    }
                }
                scheduledRefreshRunnable = runner
                mainHandler.postDelayed(runner, initialDelayMs)
            }
            // Overdue: refresh now on the main thread. Never recorded: store now as the baseline,
            // so the first automatic refresh is one interval away rather than immediate.
            if (lastRefreshMs > 0L && shouldTriggerRefresh(now, lastRefreshMs, minutes)) {
                mainHandler.post { runCatching { triggerWeatherRefresh(appCtx) } }
            } else if (lastRefreshMs <= 0L) {
                prefs.edit().putLong(KEY_LAST_REFRESH_MS, now).apply()
            }
        }
    }

    /**
     * Returns true only when a repeating alarm was set.
     */
    private fun schedulePersistentRefreshAlarm(
        appCtx: Context,
        periodMs: Long,
        initialDelayMs: Long,
    ): Boolean {
        return runCatching {
            val alarmManager = appCtx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                ?: return@runCatching false
            val intent = Intent(ACTION_SAMSUNG_MANUAL_REFRESH).setPackage(appCtx.packageName)
            // FLAG_UPDATE_CURRENT reuses the PendingIntent for this code, and AlarmManager
            // replaces any alarm set with a matching PendingIntent, so rescheduling never stacks
            // alarms.
            val pending = PendingIntent.getBroadcast(
                appCtx,
                PERIODIC_ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Inexact ELAPSED_REALTIME alarms may be batched by the system and do not wake the
            // device. The first fire is at least 60 s out, so the 5 s minimum computed by the
            // caller becomes 60 s here.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + initialDelayMs.coerceAtLeast(60_000L),
                periodMs,
                pending,
            )
            true
        }.getOrDefault(false)
    }

    /** Legacy manual-refresh broadcast + forced update broadcasts for the app's own widgets. */
    private fun dispatchLegacyAndWidgetRefresh(appCtx: Context, now: Long) {
        // The timestamp is written first, so scheduling math sees this refresh even if the
        // broadcasts below fail.
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_LAST_REFRESH_MS, now)
            .apply()
        runCatching {
            // Each broadcast group has its own runCatching, so a failure in one does not skip the
            // other.
            appCtx.sendBroadcast(Intent(ACTION_LEGACY_MANUAL_REFRESH).setPackage(appCtx.packageName))
        }
        runCatching {
            val appWidgetManager = AppWidgetManager.getInstance(appCtx) ?: return@runCatching
            // Sends an explicit APPWIDGET_UPDATE to each of this package's widget providers that
            // has placed instances; providers without ids are skipped, so no empty updates go out.
            for (info in appWidgetManager.installedProviders) {
                val provider = info.provider ?: continue
                if (provider.packageName != appCtx.packageName) continue
                val ids = appWidgetManager.getAppWidgetIds(provider)
                if (ids.isEmpty()) continue
                // The explicit component limits the update to that one provider, and the ids extra
                // names the instances to update.
                val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).apply {
                    component = provider
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                }
                appCtx.sendBroadcast(update)
            }
        }
    }

    /**
     * Sends the primary action plus the legacy and widget broadcasts; force bypasses the 60-second
     * debounce for user-initiated changes. Because lastDispatchedRefreshMs is stamped before
     * sending, this app's own receiver skips the echo, so the legacy and widget broadcasts go out
     * only once.
     */
    private fun triggerWeatherRefresh(appCtx: Context, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastDispatchedRefreshMs < 60_000L) return
        lastDispatchedRefreshMs = now
        runCatching {
            appCtx.sendBroadcast(Intent(ACTION_SAMSUNG_MANUAL_REFRESH).setPackage(appCtx.packageName))
        }
        dispatchLegacyAndWidgetRefresh(appCtx, now)
    }

    /**
     * Maps free-text condition to a fixed icon name by the first matching keyword group, so order
     * matters: "heavy rain showers" hits the heavy-rain branch before the general rain one. Only
     * the thunder, partly-cloudy and clear branches differ at night.
     */
    internal fun googleWeatherIconUrl(condition: String, night: Boolean): String {
        val c = condition.lowercase()
        val dn = if (night) "night_dark_color" else "light_color"
        // Example: "Mostly Clear" at night is lowercased, matches "mostly clear" and yields the
        // partly-cloudy night icon name.
        val iconId = when {
            c.contains("thunder") || c.contains("storm") ->
                if (night) "isolated_scattered_tstorms_night_dark_color_96dp" else "strong_tstorms_light_color_96dp"
            c.contains("snow") || c.contains("sleet") || c.contains("blizzard") ->
                "snow_showers_snow_light_color_96dp"
            c.contains("heavy rain") || c.contains("downpour") ->
                "heavy_rain_light_color_96dp"
            c.contains("rain") || c.contains("shower") || c.contains("drizzle") ->
                "showers_rain_light_color_96dp"
            c.contains("fog") || c.contains("mist") || c.contains("haze") ->
                "haze_fog_dust_smoke_light_color_96dp"
            c.contains("wind") || c.contains("breez") ->
                "windy_breezy_light_color_96dp"
            c.contains("partly") || c.contains("mostly sunny") || c.contains("mostly clear") ->
                "partly_cloudy_${dn}_96dp"
            c.contains("cloud") || c.contains("overcast") ->
                "cloudy_light_color_96dp"
            else -> "${if (night) "clear_night_dark" else "sunny_light"}_color_96dp"
        }
        return "https://ssl.gstatic.com/images/icons/material/apps/weather/2x/$iconId.png"
    }

    /**
     * Uses the same keyword order as googleWeatherIconUrl, but each branch lists one or more scene
     * paths; only the partly-cloudy and clear or sunny branches change at night.
     */
    internal fun googleWeatherFrogUrl(condition: String, night: Boolean, location: String = ""): String {
        val c = condition.lowercase()
        val options = when {
            c.contains("thunder") || c.contains("storm") -> listOf(
                "22-iso-thunderstorms/22-iso-thunderstorms-busstop-newspaper",
            )
            c.contains("snow") || c.contains("sleet") || c.contains("blizzard") -> listOf(
                "15-snow-showers-snow/15-snow-showers-snow-citypark-snowman",
            )
            c.contains("heavy rain") || c.contains("downpour") -> listOf(
                "12-heavy-rain/12-heavy-rain-busstop-umbrella",
            )
            c.contains("rain") || c.contains("shower") || c.contains("drizzle") -> listOf(
                "11-rain/11-rain-creek-leaf",
                "11-rain/11-rain-home-inside",
            )
            c.contains("fog") || c.contains("mist") || c.contains("haze") ->
                listOf("26-haze-fog-dust-smoke/26-haze-fog-dust-smoke-bridge")
            c.contains("wind") || c.contains("breez") -> listOf(
                "25-breezy-windy/25-breezy-windy-creek-pinwheel",
            )
            c.contains("partly") || c.contains("mostly sunny") || c.contains("mostly clear") ->
                if (night) listOf("07-partly-cloudy-night/07-partly-cloudy-night-creek-fireflies")
                else listOf(
                    "03-partly-cloudy-day/03-partly-cloudy-day-beach-shells",
                    "03-partly-cloudy-day/03-partly-cloudy-day-hills-painting",
                )
            c.contains("cloud") || c.contains("overcast") -> listOf(
                "09-cloudy/09-cloudy-hills-coffee",
                "09-cloudy/09-cloudy-orchard-watching",
            )
            else -> if (night) listOf(
                "05-clear/05-clear-creek-stars",
                "05-clear/05-clear-hills-camping",
                "05-clear/05-clear-orchard-fireflies",
            ) else listOf(
                "01-sunny/01-sunny-beach-reading",
                "01-sunny/01-sunny-citypark-sunbathing",
                "01-sunny/01-sunny-hills-sunbathing",
                "01-sunny/01-sunny-rooftop-pinacolada",
            )
        }
        // Stable, location-aware pick so the same place keeps the same scene.
        val loc = location.trim().lowercase()
        // A single option or an empty location always takes the first scene. Otherwise location
        // hints prefer a matching scene, falling back to the first, and unmatched places use the
        // location's hash with the sign bit cleared, so the index is never negative and stays
        // stable for each place. Example: sunny with "Miami Beach" takes the beach-reading scene;
        // a rain condition has no beach scene and takes the first option.
        val picked = when {
            options.size == 1 || loc.isEmpty() -> options.first()
            COASTAL_HINTS.any { loc.contains(it) } ->
                options.firstOrNull { it.contains("beach") } ?: options.first()
            CITY_HINTS.any { loc.contains(it) } ->
                options.firstOrNull {
                    it.contains("citypark") || it.contains("rooftop") || it.contains("home")
                } ?: options.first()
            HILL_HINTS.any { loc.contains(it) } ->
                options.firstOrNull { it.contains("hills") || it.contains("orchard") } ?: options.first()
            else -> options[(loc.hashCode() and 0x7fffffff) % options.size]
        }
        return "https://frog-art.example/google-weather-icons/main/froggie/v1/v1/landscape/$picked.png"
    }

    /**
     * Hints are substrings of the trimmed, lowercased location. Coastal hints are checked first,
     * so a name that matches several lists, such as "Santa Monica Heights", counts as coastal.
     */
    private val COASTAL_HINTS = listOf(
        "beach", "miami", "honolulu", "san diego", "malibu", "santa", "bay",
        "island", "coast", "harbor", "ocean",
    )
    private val CITY_HINTS = listOf(
        "new york", "tokyo", "london", "chicago", "paris", "seoul",
        "los angeles", "san francisco", "toronto", "boston", "seattle",
        "downtown", "city",
    )
    private val HILL_HINTS = listOf(
        "denver", "boulder", "aspen", "hill", "mountain", "valley",
        "ridge", "heights", "alps", "salt lake", "portland",
    )

    /**
     * Installs all hooks and returns how many methods were hooked, summing each hookAllMethods
     * result. Each hook is attempted on its own, so one failure leaves the others in place. The
     * Activity hooks cover every Activity class in the process, and scheduleWeatherApply later
     * decides what to do per screen.
     */
    fun install(classLoader: ClassLoader? = null): Int {
        if (changeListenerRegistered.compareAndSet(false, true)) {
            ThemeLinkReader.addChangeListener { refreshActiveActivities() }
        }
        var installed = SettingsAppHooks.install("com.sec.android.daemonapp", classLoader)
        runCatching {
            installed += XposedBridge.hookAllMethods(Activity::class.java, "onResume", WeatherActivityHook).size
        }
        runCatching {
            installed += XposedBridge.hookAllMethods(Activity::class.java, "onWindowFocusChanged", WeatherFocusHook).size
        }
        runCatching {
            installed += XposedBridge.hookAllMethods(AppWidgetManager::class.java, "updateAppWidget", WeatherWidgetHook).size
        }
        return installed
    }

    /**
     * A non-blank saved provider overrides the theme's weatherProvider; any value other than
     * "google" counts as not selected.
     */
    internal fun isGoogleWeatherSelected(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enh = ThemeLinkReader.link.enhancements
        val provider = prefs.getString(KEY_PROVIDER, null)?.takeIf { it.isNotBlank() } ?: enh.weatherProvider
        return provider == "google"
    }

    /**
     * An explicit saved flag wins even when it is false; with no flag saved, frog mode follows the
     * provider choice.
     */
    internal fun isFrogAnimationAndWidgetsEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_FROG_ANIMATION_WIDGETS)) {
            return prefs.getBoolean(KEY_FROG_ANIMATION_WIDGETS, false)
        }
        return isGoogleWeatherSelected(context)
    }

    /** Saved style wins; otherwise the theme style when frog artwork is on, else Samsung's. */
    internal fun widgetPreviewStyle(saved: String?, themeStyle: String, frogArtwork: Boolean): String {
        // Blank saved strings count as unset. Example: saved null, frog on and theme "pixel_card"
        // give "pixel_card"; a saved "bogus" or an unknown theme style gives "samsung".
        val style = saved?.takeIf { it.isNotBlank() } ?: if (frogArtwork) themeStyle else "samsung"
        return if (style in validWidgetStyles) style else "samsung"
    }

    /**
     * Combines the saved style, the theme style and the frog flag; the widget hook, the hero and
     * both cards all call this, so they agree.
     */
    private fun selectedWidgetPreview(context: Context): String {
        return widgetPreviewStyle(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_WIDGET_STYLE, null),
            ThemeLinkReader.link.enhancements.weatherWidgetStyle,
            isFrogAnimationAndWidgetsEnabled(context),
        )
    }

    /** Power-of-two sample size keeping the decoded pixel count within MAX_BITMAP_PIXELS. */
    internal fun assetSampleSize(width: Int, height: Int): Int? {
        // Non-positive bounds mean the bounds decode failed, so null tells decodeAsset to reject
        // the data. Edges are rounded up so the pixel estimate never undercounts. Example:
        // 4000×3000 is 12,000,000 pixels; sample 2 gives 3,000,000, and sample 4 gives 1000×750 =
        // 750,000, which is within the limit, so 4 is returned.
        if (width <= 0 || height <= 0) return null
        var sample = 1
        fun sampledEdge(edge: Int): Long = (edge.toLong() + sample - 1L) / sample
        while (sampledEdge(width) * sampledEdge(height) > MAX_BITMAP_PIXELS) {
            sample *= 2
        }
        return sample
    }

    /** Decoded-bitmap LRU cache, sized by byte count. */
    private val memCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Cached asynchronous asset load: memory cache, then disk cache, then network.
     *  The callback always runs on the main thread, with null on failure. */
    fun fetchCachedAsset(
        context: Context,
        url: String,
        cacheKey: String,
        onReady: (Bitmap?) -> Unit,
    ) {
        // A recycled cached bitmap is ignored and reloaded rather than handed out. A valid hit is
        // still posted, so callers get the same main-thread callback either way.
        memCache.get(cacheKey)?.let { hit ->
            if (!hit.isRecycled) {
                mainHandler.post { onReady(hit) }
                return
            }
        }
        val appCtx = context.applicationContext ?: context
        io.execute {
            val result = runCatching {
                // The cacheKey becomes the file name, so callers must pass file-safe keys, as
                // syncGoogleFrogHero does.
                val dir = File(appCtx.cacheDir, "ralveto_gweather_v2").apply { mkdirs() }
                val file = File(dir, "$cacheKey.png")
                // Files of 256 bytes or less, or over the cap, are skipped and fetched again.
                // Reading cap+1 bytes lets decodeAsset see an oversized stream and reject it,
                // instead of decoding a truncated one.
                val cached = if (file.isFile && file.length() in 257L..MAX_ASSET_BYTES.toLong()) {
                    FileInputStream(file).use { decodeAsset(it.readNBytes(MAX_ASSET_BYTES + 1)) }
                } else null
                cached ?: run {
                    // Reached when there is no usable disk copy or the copy failed to decode.
                    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000
                        readTimeout = 6000
                        instanceFollowRedirects = true
                        setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 16) AppleWebKit/537.36")
                    }
                    try {
                        // A declared length over the cap is rejected up front; an unknown length
                        // (-1) passes and is bounded by the read below.
                        if (conn.responseCode != HttpURLConnection.HTTP_OK ||
                            conn.contentLengthLong > MAX_ASSET_BYTES
                        ) {
                            null
                        } else {
                            val bytes = conn.inputStream.use { it.readNBytes(MAX_ASSET_BYTES + 1) }
                            // Only data that decoded is written to disk, so a bad response never
                            // gets into the cache.
                            decodeAsset(bytes)?.also {
                                // Write through a temp file so a partial write never lands in the cache.
                                val tmp = File.createTempFile("weather-", ".tmp", dir)
                                try {
                                    tmp.writeBytes(bytes)
                                    // If the rename succeeds the temp file no longer exists and
                                    // delete does nothing; if the rename fails, delete removes the
                                    // leftover temp file.
                                    tmp.renameTo(file)
                                } finally {
                                    tmp.delete()
                                }
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                }
            }.getOrNull()
            // Failures are not cached, so the next request tries the network again.
            if (result != null) memCache.put(cacheKey, result)
            // Always posted, with null on any failure, so callers can rely on exactly one
            // main-thread callback.
            mainHandler.post { onReady(result) }
        }
    }

    // Bounded decode: rejects tiny or oversized payloads and downsamples large images.
    private fun decodeAsset(bytes: ByteArray): Bitmap? {
        // Uses the same 257-byte-to-cap window as the disk check. A first pass with
        // inJustDecodeBounds reads only the dimensions, which then set the sample size for the
        // real decode.
        if (bytes.size !in 257..MAX_ASSET_BYTES) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // An undecodable header leaves outWidth and outHeight non-positive, so assetSampleSize
        // returns null and the data is rejected.
        val sample = assetSampleSize(bounds.outWidth, bounds.outHeight) ?: return null
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = false
            inSampleSize = sample
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    /**
     * Main entry from both activity hooks: it registers the activity, starts ThemeLinkReader,
     * updates the refresh schedule, then posts the screen-specific work.
     */
    private fun scheduleWeatherApply(act: Activity) {
        synchronized(activeActivities) { activeActivities.add(act) }
        val appCtx = act.applicationContext ?: act
        ThemeLinkReader.start(appCtx)
        if (!isCompanionActive()) {
            // Inactive config = no automatic refresh and no injected UI.
            cancelPeriodicRefresh(appCtx)
        } else {
            ensurePeriodicRefreshScheduled(appCtx)
        }

        // Without a window there is nothing to inject into, though the schedule above has already
        // been updated.
        val decor = act.window?.decorView ?: return
        // Rechecks finishing and active state because it runs later. The three posts below rely on
        // each step being idempotent, through the tag checks and hero reuse.
        val applyRunnable = Runnable {
            if (act.isFinishing || act.isDestroyed) return@Runnable
            if (!isCompanionActive()) {
                cancelPeriodicRefresh(appCtx)
                runCatching { removeInjectedUi(act) }
                return@Runnable
            }
            val actName = act.javaClass.name
            val title = act.title?.toString().orEmpty()
            // The screen type is guessed from the class name and title. Because the widget-editor
            // case is checked first in the when below, an editor whose class name also contains
            // "Setting" is treated as an editor.
            val isWeatherSettings = actName.contains("Setting", ignoreCase = true) || title.contains("Weather settings", ignoreCase = true)
            val isWidgetEditor = actName.contains("Widget", ignoreCase = true) && (
                actName.contains("Editor", ignoreCase = true) || actName.contains("Setting", ignoreCase = true) || actName.contains("Config", ignoreCase = true)
            )
            // Editors get the style card and a preview hero, and settings screens get the provider
            // card. Any other screen gets the main-screen hero, which removes itself when frog
            // mode is off.
            when {
                isWidgetEditor -> {
                    runCatching { injectWidgetStyleSettings(act) }
                    runCatching { syncGoogleFrogHero(act, previewContext = true) }
                }
                isWeatherSettings -> runCatching { injectProviderSettings(act) }
                else -> runCatching { syncGoogleFrogHero(act, previewContext = false) }
            }
        }
        // Applied at once and again after 350 ms and 1200 ms, so views inflated after resume are
        // still found.
        decor.post(applyRunnable)
        decor.postDelayed(applyRunnable, 350)
        decor.postDelayed(applyRunnable, 1200)
    }

    /**
     * Paint a styled gradient bitmap into the widget's background image view, recursing
     * into sized and orientation-specific child RemoteViews (up to depth 3).
     * Returns true if any backdrop id was painted.
     */
    private fun applyBackdropToRemoteViews(
        ctx: Context,
        rv: RemoteViews,
        styledBmp: Bitmap,
        depth: Int = 0,
    ): Boolean {
        // The depth cap stops recursion through nested RemoteViews. Children are read from private
        // framework fields by reflection; a missing field just leaves the list unchanged.
        if (depth > 3) return false
        val sizedChildren = ArrayList<RemoteViews>()
        runCatching {
            val f = RemoteViews::class.java.getDeclaredField("mSizedRemoteViews")
            f.isAccessible = true
            when (val v = f.get(rv)) {
                is List<*> -> v.filterIsInstance<RemoteViews>().forEach { sizedChildren.add(it) }
                is Map<*, *> -> v.values.filterIsInstance<RemoteViews>().forEach { sizedChildren.add(it) }
            }
        }
        for (name in arrayOf("mLandscape", "mPortrait")) {
            runCatching {
                val f = RemoteViews::class.java.getDeclaredField(name)
                f.isAccessible = true
                (f.get(rv) as? RemoteViews)?.let { sizedChildren.add(it) }
            }
        }
        // When sized or orientation children exist, only they are painted and the parent's own
        // layout is left alone. The method returns true if any child was painted.
        if (sizedChildren.isNotEmpty()) {
            var any = false
            for (child in sizedChildren) {
                if (applyBackdropToRemoteViews(ctx, child, styledBmp, depth + 1)) any = true
            }
            return any
        }
        // Tries ids in WIDGET_BG_IDS order, resolved in the context's package, where 0 means the
        // id does not exist; the first id that accepts both calls wins and ends the loop.
        for (idName in WIDGET_BG_IDS) {
            val id = ctx.resources.getIdentifier(idName, "id", ctx.packageName)
            if (id == 0) continue
            val ok = runCatching {
                // A transparent colour filter clears any tint set on the image view before the
                // bitmap goes in.
                rv.setInt(id, "setColorFilter", Color.TRANSPARENT)
                rv.setImageViewBitmap(id, styledBmp)
                true
            }.getOrDefault(false)
            if (ok) return true
        }
        return false
    }

    /**
     * Candidate resource id names for the widget's background image view, in priority order.
     */
    private val WIDGET_BG_IDS = listOf(
        "widget_background", "widget_bg", "weather_widget_bg",
        "glance_widget_background", "widget_background_dim",
    )

    /** Backdrop alpha per style; small widgets (≤1 row or narrow) get a slightly more opaque backdrop. */
    internal fun adaptiveWidgetTintAlpha(style: String, minWidthDp: Int, minHeightDp: Int): Int {
        // Unknown styles return 0 before the size check, and a 0 dimension counts as unknown
        // rather than small. Example: "pixel_card" at 250×70 dp has a height in 1..94, so it gets
        // 230+12 = 242; at 250×110 dp it stays 230. The result is capped at 248.
        val base = when (style) {
            "pixel_pill" -> 225
            "pixel_card" -> 230
            "pixel_forecast" -> 235
            "pixel_frog" -> 215
            else -> 0
        }
        if (base == 0) return 0
        val smallish = (minHeightDp in 1..94) || (minWidthDp in 1..180)
        return (if (smallish) base + 12 else base).coerceIn(0, 248)
    }

    /**
     * Render a Pixel-style gradient backdrop sized to the widget's metrics
     * (min dp → capped px). Rounded corners are part of the bitmap.
     */
    private fun buildStyledWidgetBackdropBitmap(
        ctx: Context,
        style: String,
        accent: Int,
        secondary: Int,
        alpha: Int,
        minWidthDp: Int,
        minHeightDp: Int,
    ): Bitmap? {
        // Unknown (0) sizes fall back to 280×120 dp. Known sizes are clamped to 110..420 × 40..260
        // dp and then to 160..640 × 64..420 px, which bounds bitmap memory. Example: a 500×300 dp
        // widget becomes 420×260 dp before conversion.
        return runCatching {
            val wDp = if (minWidthDp > 0) minWidthDp.coerceIn(110, 420) else 280
            val hDp = if (minHeightDp > 0) minHeightDp.coerceIn(40, 260) else 120
            val wPx = FrameworkUiHooks.dpInt(ctx, wDp.toFloat()).coerceIn(160, 640)
            val hPx = FrameworkUiHooks.dpInt(ctx, hDp.toFloat()).coerceIn(64, 420)
            val bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val w = wPx.toFloat()
            val h = hPx.toFloat()
            // Single rounded gradient covers the whole widget surface.
            val r = RectF(0f, 0f, w, h)
            // Pill corners are half the height, giving fully round ends. Other styles use 24 dp,
            // capped at 45% of the height so the top and bottom arcs never meet.
            val cornerPx = if (style == "pixel_pill") h * 0.5f else FrameworkUiHooks.dp(ctx, 24f).coerceAtMost(h * 0.45f)
            // Each style blends fixed base colours with the theme accent and secondary colour,
            // then applies alpha to both gradient stops.
            val colors = when (style) {
                "pixel_card" -> intArrayOf(
                    FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(0xFF1F3B6D.toInt(), accent, 0.35f), alpha),
                    FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(0xFF10203D.toInt(), secondary, 0.25f), alpha),
                )
                "pixel_pill" -> intArrayOf(
                    FrameworkUiHooks.withAlpha(accent, alpha),
                    FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(accent, secondary, 0.55f), alpha),
                )
                "pixel_forecast" -> intArrayOf(
                    FrameworkUiHooks.withAlpha(0xFF162742.toInt(), alpha),
                    FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(0xFF0E1B30.toInt(), accent, 0.2f), alpha),
                )
                else -> intArrayOf(
                    FrameworkUiHooks.withAlpha(0xFF2B6CB0.toInt(), alpha),
                    FrameworkUiHooks.withAlpha(0xFF4299E1.toInt(), alpha),
                )
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The pill gradient runs corner to corner; the others run straight down because
                // their x end is 0.
                shader = LinearGradient(0f, 0f, if (style == "pixel_pill") w else 0f, h,
                    colors, null, Shader.TileMode.CLAMP)
            }
            canvas.drawRoundRect(r, cornerPx, cornerPx, paint)
            // The divider is drawn only when the bitmap is at least 96 px tall, at 56% of the
            // height across the middle 84% of the width.
            if (style == "pixel_forecast" && hPx >= 96) {
                val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = FrameworkUiHooks.withAlpha(0xFFFFFFFF.toInt(), 42)
                    strokeWidth = FrameworkUiHooks.dp(ctx, 1f).coerceAtLeast(1f)
                }
                val yLine = h * 0.56f
                canvas.drawLine(w * 0.08f, yLine, w * 0.92f, yLine, dividerPaint)
            }
            // Edge highlight.
            val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.style = Paint.Style.STROKE
                strokeWidth = FrameworkUiHooks.dp(ctx, 1.25f)
                color = FrameworkUiHooks.withAlpha(0xFFFFFFFF.toInt(), if (style == "pixel_pill") 92 else 56)
            }
            // Inset by half the stroke width, so the whole stroke stays inside the bitmap instead
            // of being clipped at the edges.
            val bw = border.strokeWidth * 0.5f
            canvas.drawRoundRect(RectF(bw, bw, w - bw, h - bw), cornerPx, cornerPx, border)
            bmp
        }.getOrNull()
    }

    /**
     * Add or refresh the Google Weather frog hero over Samsung Weather's animation area
     * (or the widget preview), muting the stock animations beneath it; removes it when disabled.
     */
    private fun syncGoogleFrogHero(activity: Activity, previewContext: Boolean) {
        // The search starts at the content frame, with the decor as a fallback.
        val decor = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: (activity.window?.decorView as? ViewGroup) ?: return
        val context = activity
        val selectedStyle = selectedWidgetPreview(context)
        // An inactive config always removes the hero. In a preview any style other than "samsung"
        // shows it; on the main screen only the frog flag decides.
        val showFrog = isCompanionActive() && (if (previewContext) {
            selectedStyle != "samsung"
        } else {
            isFrogAnimationAndWidgetsEnabled(context)
        })
        val existing = decor.findViewWithTag<View?>(TAG_FROG_HERO)
        if (!showFrog) {
            existing?.let { (it.parent as? ViewGroup)?.removeView(it) }
            restoreStockAnimations(decor)
            return
        }

        // Condition and location are read from the visible text, and the hour decides night.
        // Example: 19:59 is day, and 20:00 through 05:59 is night.
        val condition = detectVisibleCondition(decor)
        val location = detectVisibleLocation(decor)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val night = hour < 6 || hour >= 20
        // An existing hero is reused and its host silenced again, because stock animations may
        // have been shown again. Otherwise a host is found, or the method gives up, and a new hero
        // is inserted at index 0.
        val host = (existing as? GoogleFrogHeroView)?.also { hero ->
            (hero.parent as? ViewGroup)?.let(::hideStockAnimationsIn)
        } ?: run {
            val foundHost = findHeroAnimationHost(decor, previewContext) ?: return
            hideStockAnimationsIn(foundHost)
            GoogleFrogHeroView(context).apply {
                tag = TAG_FROG_HERO
                // FrameLayout params pin the hero to the top. The fixed 260 or 240 dp height
                // applies only outside previews; in previews the hero fills its host.
                layoutParams = if (foundHost is FrameLayout) {
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        if (previewContext) ViewGroup.LayoutParams.MATCH_PARENT else FrameworkUiHooks.dpInt(context, 260f),
                        Gravity.TOP,
                    )
                } else {
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        if (previewContext) ViewGroup.LayoutParams.MATCH_PARENT else FrameworkUiHooks.dpInt(context, 240f),
                    )
                }
                // Index 0 makes the hero its host's first child, so in a FrameLayout the later
                // siblings, such as text, draw on top of it.
                foundHost.addView(this, 0)
            }
        }

        // Widget editor uses the saved style; the main screen always shows the frog.
        val style = if (previewContext) selectedStyle else "pixel_frog"
        val frogUrl = googleWeatherFrogUrl(condition, night, location)
        val iconUrl = googleWeatherIconUrl(condition, night)
        host.updateScene(condition, night, style, previewContext, frogUrl, iconUrl)
        // Cache keys replace characters outside the allowed sets with underscores, so they work as
        // file names. Example: "Partly cloudy" at night gives "icon_partly_cloudy_n".
        val assetKey = "frog_" + Regex("[^a-z0-9_-]").replace(
            frogUrl.substringAfterLast('/').substringBeforeLast('.'), "_",
        ) + "_" + if (night) "n" else "d"
        val iconKey = "icon_" + Regex("[^a-z0-9]+").replace(condition.lowercase(), "_") +
            "_" + if (night) "n" else "d"
        // Only the frog style draws the artwork, so other styles skip its download. Callbacks drop
        // results once the hero is detached, and the setters ignore bitmaps for a URL that is no
        // longer expected.
        if (style == "pixel_frog") {
            fetchCachedAsset(context, frogUrl, assetKey) { bitmap ->
                if (bitmap != null && host.isAttachedToWindow) host.setFrogBitmapIfExpected(frogUrl, bitmap)
            }
        }
        fetchCachedAsset(context, iconUrl, iconKey) { bitmap ->
            if (bitmap != null && host.isAttachedToWindow) host.setConditionIconIfExpected(iconUrl, bitmap)
        }
    }

    /**
     * ScrollView accepts only one child and AdapterView rejects addView, so inserting the hero
     * into either would throw; nested-scroll and recycler containers are matched by class name.
     */
    private fun isSafeHeroHost(v: ViewGroup): Boolean {
        val cls = v.javaClass.name
        if (v is ScrollView) return false
        if (v is AdapterView<*>) return false
        if (cls.contains("NestedScrollView") || cls.contains("RecyclerView")) return false
        return true
    }

    /**
     * Pre-order depth-first search that stops at the first hit. A hit is a safe ViewGroup whose id
     * entry name or simple class name contains a marker, or the safe parent of a Lottie or
     * illustration view. Markers are substrings, so "anim" also matches names like
     * "animation_layer". If nothing matches, the root's first child is used when it is a safe
     * ViewGroup; otherwise the result is null.
     */
    private fun findHeroAnimationHost(root: ViewGroup, previewContext: Boolean): ViewGroup? {
        val markerNames = if (previewContext) {
            listOf("preview_container", "widget_preview", "preview_area", "preview_bg", "preview_layout", "glance_preview")
        } else {
            listOf(
                "detail_hero", "illust", "weather_bg", "lottie", "anim", "collapsing",
                "header_bg", "major_container", "app_bar", "toolbar_layout", "detail_main",
            )
        }
        var found: ViewGroup? = null
        fun walk(v: View) {
            if (found != null) return
            // Views with no id, or whose name lookup throws, match on class name alone.
            val name = runCatching {
                if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id).lowercase() else ""
            }.getOrDefault("")
            val cls = v.javaClass.simpleName.lowercase()
            if (v is ViewGroup && isSafeHeroHost(v) && markerNames.any { marker -> name.contains(marker) || cls.contains(marker) }) {
                found = v
                return
            }
            if (cls.contains("lottie") || name.contains("illust") || name.contains("weather_anim")) {
                (v.parent as? ViewGroup)?.let { parent ->
                    if (isSafeHeroHost(parent)) {
                        found = parent
                        return
                    }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found ?: (root.getChildAt(0) as? ViewGroup)?.takeIf(::isSafeHeroHost)
    }

    /** Silence stock Lottie/image layers under the frog host without destroying the view tree. */
    private fun hideStockAnimationsIn(host: ViewGroup) {
        // Recursion stops at an animation view, which is hidden as a whole; only non-animation
        // groups are searched further, and the hero itself is skipped. Only views that were
        // VISIBLE are hidden and marked, so restoreStockAnimations never reveals views the app hid
        // itself.
        for (i in 0 until host.childCount) {
            val v = host.getChildAt(i)
            if (v.tag == TAG_FROG_HERO) continue
            val cls = v.javaClass.simpleName.lowercase()
            val name = runCatching {
                if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id).lowercase() else ""
            }.getOrDefault("")
            val isAnim = cls.contains("lottie") || name.contains("illust") || name.contains("anim") ||
                name.contains("particle") || name.contains("weather_icon_anim")
            if (isAnim) {
                if (v.visibility == View.VISIBLE) {
                    v.visibility = View.INVISIBLE
                    v.setTag(R.id.ralveto_weather_stock_silenced, true)
                }
            } else if (v is ViewGroup) {
                hideStockAnimationsIn(v)
            }
        }
    }

    /**
     * Walks the whole tree and undoes only marked views. A marked view the app has since set to
     * GONE stays GONE, but its mark is still cleared.
     */
    private fun restoreStockAnimations(root: ViewGroup) {
        for (i in 0 until root.childCount) {
            val v = root.getChildAt(i)
            if (v.getTag(R.id.ralveto_weather_stock_silenced) == true) {
                if (v.visibility == View.INVISIBLE) v.visibility = View.VISIBLE
                v.setTag(R.id.ralveto_weather_stock_silenced, null)
            }
            if (v is ViewGroup) restoreStockAnimations(v)
        }
    }

    /**
     * Walks TextViews in pre-order; the first text of 3 to 36 characters that contains any term
     * wins, and the term, not the full text, is returned. Specific phrases come first, such as
     * "thunderstorm" before "storm" and "partly cloudy" before "cloudy". Example: "Mostly cloudy,
     * 18°" returns "mostly cloudy"; no match returns "Partly cloudy".
     */
    internal fun detectVisibleCondition(root: View): String {
        val order = listOf(
            "thunderstorm", "thunder", "storm",
            "heavy rain", "rain", "shower", "drizzle",
            "snow", "blizzard", "sleet",
            "fog", "mist", "haze",
            "windy", "breezy",
            "partly cloudy", "mostly cloudy", "mostly sunny", "mostly clear",
            "cloudy", "overcast", "sunny", "clear",
        )
        var found: String? = null
        fun walk(v: View) {
            if (found != null) return
            if (v is TextView) {
                val t = v.text?.toString()?.trim()?.lowercase().orEmpty()
                if (t.length in 3..36) {
                    order.firstOrNull { t.contains(it) }?.let {
                        found = it
                        return
                    }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found ?: "Partly cloudy"
    }

    /**
     * Only TextViews whose id entry name suggests a place are considered, and their trimmed text
     * must be 2 to 40 characters with at least one letter. With no match it returns an empty
     * string, which googleWeatherFrogUrl treats as no location.
     */
    internal fun detectVisibleLocation(root: View): String {
        var found: String? = null
        fun walk(v: View) {
            if (found != null) return
            if (v is TextView) {
                val id = runCatching {
                    if (v.id != View.NO_ID) v.resources.getResourceEntryName(v.id).lowercase() else ""
                }.getOrDefault("")
                val looksLocation = id.contains("city") || id.contains("location") ||
                    id.contains("area_name") || id.contains("place")
                if (looksLocation) {
                    val t = v.text?.toString()?.trim().orEmpty()
                    if (t.length in 2..40 && t.any { it.isLetter() }) {
                        found = t
                        return
                    }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found.orEmpty()
    }

    /** Blink amount (0..1) for the fallback frog: one blink per 4.2 s loop. */
    internal fun blinkAmount(elapsedMs: Long): Float {
        // Half-sine bump that rises from 0 to 1 and back over dur milliseconds from start, and is
        // 0 outside that window.
        fun pulse(t: Long, start: Long, dur: Long): Float {
            if (t < start || t >= start + dur) return 0f
            val p = (t - start).toFloat() / dur
            return sin(Math.PI * p).toFloat().coerceIn(0f, 1f)
        }
        val period = 4200L
        // The double modulo keeps t in 0..4199 even for negative input. Example: elapsedMs 3690
        // gives p = 90/180 = 0.5, a full blink of 1. At 3940 (loop 0, which is divisible by 3),
        // the second window gives p = 80/160 and also 1.
        val t = ((elapsedMs % period) + period) % period
        val cycle = (elapsedMs / period).toInt()
        val main = pulse(t, start = 3600L, dur = 180L)
        // Secondary blink every third loop.
        val second = if (cycle % 3 == 0) pulse(t, start = 3860L, dur = 160L) else 0f
        return maxOf(main, second)
    }

    /**
     * Builds the card with provider, frog mode, widget style and interval choices, at most once
     * per decor thanks to the tag check. Theme colours are used where set, with fixed fallbacks
     * where the theme returns 0; FrameworkUiHooks.attachSettingsCard places the card.
     */
    internal fun injectProviderSettings(activity: Activity) {
        val decor = activity.window?.decorView as? ViewGroup ?: return
        if (decor.findViewWithTag<View?>(TAG_SETTINGS) != null) return

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enh = ThemeLinkReader.link.enhancements
        val context = activity
        val isNight = FrameworkUiHooks.isNight(context)
        // A theme value of 0 counts as unset, so fully transparent black can never be chosen as a
        // colour.
        val accent = enh.accent(isNight).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        val bg = enh.surface(isNight).takeIf { it != 0 } ?: if (isNight) 0xFF1A1E28.toInt() else Color.WHITE
        val textPrimary = enh.textPrimary(isNight).takeIf { it != 0 } ?: if (isNight) Color.WHITE else 0xFF14161A.toInt()
        val textSecondary = enh.textSecondary(isNight).takeIf { it != 0 } ?: if (isNight) 0xFFB0B6C4.toInt() else 0xFF555B66.toInt()
        val cardOutline = enh.cardOutlineColors(isNight)
        val cardOutlineWidthDp = enh.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f

        val card = LinearLayout(context).apply {
            tag = TAG_SETTINGS
            orientation = LinearLayout.VERTICAL
            val pad = FrameworkUiHooks.dpInt(context, 14f)
            setPadding(pad, pad, pad, pad)
            background = FrameworkUiHooks.makeCardDrawable(
                context,
                bg,
                cardOutline?.firstOrNull() ?: accent,
                enh.secondary(isNight).takeIf { it != 0 } ?: accent,
                enh.effectiveCompanionSurfaceStyle().ifEmpty { "outlined" },
                cardOutlineWidthDp,
                20f,
                isNight,
                cardOutline,
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                val margin = FrameworkUiHooks.dpInt(context, 12f)
                setMargins(margin, margin, margin, margin)
            }
        }

        val title = TextView(context).apply {
            text = "Weather Source & Artwork (Hex Next)"
            textSize = 15f
            setTextColor(textPrimary)
            setTypeface(typeface, Typeface.BOLD)
        }
        card.addView(title)

        val hint = TextView(context).apply {
            text =
                "Choose Samsung Weather or Google Weather (Weather Frog) artwork and extra Pixel/Froggy widget styles."
            textSize = 12f
            setTextColor(textSecondary)
            setPadding(0, FrameworkUiHooks.dpInt(context, 2f), 0, FrameworkUiHooks.dpInt(context, 8f))
        }
        card.addView(hint)

        // Same resolution as isGoogleWeatherSelected, so the checked button matches what the rest
        // of the code uses.
        val current = prefs.getString(KEY_PROVIDER, null)?.takeIf { it.isNotBlank() } ?: enh.weatherProvider
        val group = RadioGroup(context)
        listOf("samsung" to "Samsung Weather (Default)", "google" to "Google Weather").forEach { (id, label) ->
            val rb = RadioButton(context).apply {
                // Each RadioButton gets a unique generated id, which RadioGroup uses to keep only
                // one button checked.
                this.id = View.generateViewId()
                text = label
                textSize = 14f
                setTextColor(textPrimary)
                isChecked = current == id
                FrameworkUiHooks.tintCompoundButton(this, accent, isNight)
                setOnClickListener {
                    prefs.edit().putString(KEY_PROVIDER, id).apply()
                    // A provider change forces a reschedule even at the same interval, replacing
                    // the existing alarm.
                    ensurePeriodicRefreshScheduled(activity, forceReschedule = true)
                }
            }
            group.addView(rb)
        }
        card.addView(group)

        val motionTitle = TextView(context).apply {
            text = "Weather Animation & Widgets"
            textSize = 13.5f
            setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, FrameworkUiHooks.dpInt(context, 10f), 0, FrameworkUiHooks.dpInt(context, 4f))
        }
        card.addView(motionTitle)
        val currentFrogMotion = isFrogAnimationAndWidgetsEnabled(context)
        val motionGroup = RadioGroup(context)
        val widgetGroup = RadioGroup(context)
        // Filled later, when the widget buttons are built; frog-mode clicks can only happen after
        // the card is complete, so the map is full by then.
        val widgetButtonIds = LinkedHashMap<String, Int>()
        listOf(
            false to "Default Weather animation & widgets",
            true to "Google Weather Frog animation & widgets",
        ).forEach { (useFrog, label) ->
            val rb = RadioButton(context).apply {
                id = View.generateViewId()
                text = label
                textSize = 13.5f
                setTextColor(textPrimary)
                isChecked = currentFrogMotion == useFrog
                FrameworkUiHooks.tintCompoundButton(this, accent, isNight)
                setOnClickListener {
                    val editor = prefs.edit().putBoolean(KEY_FROG_ANIMATION_WIDGETS, useFrog)
                    // Keeps mode and style consistent. Enabling frog while the style is "samsung"
                    // or unset switches to "pixel_frog", disabling forces "samsung", and enabling
                    // with a pixel style already chosen keeps it. The visible widget radio is
                    // moved to match.
                    val normalizedStyle = when {
                        useFrog && prefs.getString(KEY_WIDGET_STYLE, "samsung") == "samsung" -> "pixel_frog"
                        !useFrog -> "samsung"
                        else -> null
                    }
                    if (normalizedStyle != null) {
                        editor.putString(KEY_WIDGET_STYLE, normalizedStyle)
                        widgetButtonIds[normalizedStyle]?.let { widgetGroup.check(it) }
                    }
                    editor.apply()
                    // Refresh so widgets pick up the new style.
                    runCatching { triggerWeatherRefresh(activity.applicationContext ?: activity, force = true) }
                }
            }
            motionGroup.addView(rb)
        }
        card.addView(motionGroup)

        val widgetTitle = TextView(context).apply {
            text = "Weather Widget Style"
            textSize = 13.5f
            setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, FrameworkUiHooks.dpInt(context, 10f), 0, FrameworkUiHooks.dpInt(context, 4f))
        }
        card.addView(widgetTitle)
        val selectedStyle = selectedWidgetPreview(context)
        widgetPreviews.forEach { (styleId, label) ->
            val rb = RadioButton(context).apply {
                this.id = View.generateViewId()
                // Records each style's button id so the frog-mode buttons above can check the
                // matching widget button.
                widgetButtonIds[styleId] = this.id
                text = label
                textSize = 13.5f
                setTextColor(textPrimary)
                isChecked = selectedStyle == styleId
                FrameworkUiHooks.tintCompoundButton(this, accent, isNight)
                setOnClickListener {
                    // force bypasses the debounce, so widgets redraw with the new style at once.
                    prefs.edit().putString(KEY_WIDGET_STYLE, styleId).apply()
                    runCatching { triggerWeatherRefresh(activity.applicationContext ?: activity, force = true) }
                }
            }
            widgetGroup.addView(rb)
        }
        card.addView(widgetGroup)

        val refreshTitle = TextView(context).apply {
            text = "Update Interval"
            textSize = 13.5f
            setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, FrameworkUiHooks.dpInt(context, 10f), 0, FrameworkUiHooks.dpInt(context, 2f))
        }
        card.addView(refreshTitle)

        val refreshHint = TextView(context).apply {
            text = "Automatic refresh schedule for both Samsung Weather and Google Weather."
            textSize = 12f
            setTextColor(textSecondary)
            setPadding(0, 0, 0, FrameworkUiHooks.dpInt(context, 4f))
        }
        card.addView(refreshHint)

        // The value is normalized, so an invalid stored interval still checks the 30-minute
        // button.
        val selectedMinutes = selectedRefreshIntervalMinutes(context)
        val refreshGroup = RadioGroup(context)
        REFRESH_INTERVAL_OPTIONS.forEach { (minutes, label) ->
            val rb = RadioButton(context).apply {
                this.id = View.generateViewId()
                text = label
                textSize = 13.5f
                setTextColor(textPrimary)
                isChecked = selectedMinutes == minutes
                FrameworkUiHooks.tintCompoundButton(this, accent, isNight)
                setOnClickListener {
                    prefs.edit().putInt(KEY_REFRESH_MINUTES, minutes).apply()
                    // Forces a new schedule, so the new period applies without waiting for the old
                    // alarm.
                    ensurePeriodicRefreshScheduled(activity, forceReschedule = true)
                }
            }
            refreshGroup.addView(rb)
        }
        card.addView(refreshGroup)

        FrameworkUiHooks.attachSettingsCard(activity, card, false)
    }

    /**
     * Same colour resolution as the provider card, but it offers only the style radios, and
     * attachSettingsCard is called with true.
     */
    internal fun injectWidgetStyleSettings(activity: Activity) {
        val decor = activity.window?.decorView as? ViewGroup ?: return
        if (decor.findViewWithTag<View?>(TAG_WIDGET_SETTINGS) != null) return

        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enh = ThemeLinkReader.link.enhancements
        val context = activity
        val isNight = FrameworkUiHooks.isNight(context)
        val accent = enh.accent(isNight).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        val bg = enh.surface(isNight).takeIf { it != 0 } ?: if (isNight) 0xFF1A1E28.toInt() else Color.WHITE
        val textPrimary = enh.textPrimary(isNight).takeIf { it != 0 } ?: if (isNight) Color.WHITE else 0xFF14161A.toInt()
        val textSecondary = enh.textSecondary(isNight).takeIf { it != 0 } ?: if (isNight) 0xFFB0B6C4.toInt() else 0xFF555B66.toInt()
        val cardOutline = enh.cardOutlineColors(isNight)
        val cardOutlineWidthDp = enh.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f

        val card = LinearLayout(context).apply {
            // Uses its own tag, separate from the provider card's, so each card's duplicate check
            // only sees its own kind.
            tag = TAG_WIDGET_SETTINGS
            orientation = LinearLayout.VERTICAL
            val pad = FrameworkUiHooks.dpInt(context, 14f)
            setPadding(pad, pad, pad, pad)
            background = FrameworkUiHooks.makeCardDrawable(
                context,
                bg,
                cardOutline?.firstOrNull() ?: accent,
                enh.secondary(isNight).takeIf { it != 0 } ?: accent,
                enh.effectiveCompanionSurfaceStyle().ifEmpty { "outlined" },
                cardOutlineWidthDp,
                20f,
                isNight,
                cardOutline,
            )
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }

        val title = TextView(context).apply {
            text = "Weather Widget Style (Hex Next)"
            textSize = 15f
            setTextColor(textPrimary)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, FrameworkUiHooks.dpInt(context, 2f))
        }
        card.addView(title)

        val hint = TextView(context).apply {
            text = "Adaptive widget styles automatically resize to fit any home-screen grid size (2\u00d71 through 5\u00d74)."
            textSize = 12f
            setTextColor(textSecondary)
            setPadding(0, 0, 0, FrameworkUiHooks.dpInt(context, 6f))
        }
        card.addView(hint)

        val selectedStyle = selectedWidgetPreview(context)
        val widgetGroup = RadioGroup(context)
        widgetPreviews.forEach { (styleId, label) ->
            val rb = RadioButton(context).apply {
                this.id = View.generateViewId()
                text = label
                textSize = 13.5f
                setTextColor(textPrimary)
                isChecked = selectedStyle == styleId
                FrameworkUiHooks.tintCompoundButton(this, accent, isNight)
                setOnClickListener {
                    prefs.edit().putString(KEY_WIDGET_STYLE, styleId).apply()
                    // Updates the preview hero before refreshing, so the editor shows the chosen
                    // style at once; choosing "samsung" removes the hero.
                    runCatching { syncGoogleFrogHero(activity, previewContext = true) }
                    runCatching { triggerWeatherRefresh(activity.applicationContext ?: activity, force = true) }
                }
            }
            widgetGroup.addView(rb)
        }
        card.addView(widgetGroup)

        FrameworkUiHooks.attachSettingsCard(activity, card, true)
    }

    /**
     * Animated Google Weather scene: frog artwork (or a procedural fallback / Pixel gradient),
     * condition-driven ambient motion (rain, snow, lightning flash, fog, wind, stars, sun bloom)
     * and the condition icon in a corner. Animates only while visible.
     */
    private class GoogleFrogHeroView(context: Context) : View(context) {
        /**
         * FILTER_BITMAP_FLAG smooths the scaled artwork and icons.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private var frogBitmap: Bitmap? = null
        private var iconBitmap: Bitmap? = null
        private var condition = "Partly cloudy"
        private var isNight = false
        private var widgetStyle = "pixel_frog"
        private var previewMode = false
        /**
         * URLs of the current scene. Late bitmaps for any other URL are ignored, while an empty
         * value accepts any bitmap.
         */
        private var expectedFrogUrl = ""
        private var expectedIconUrl = ""
        /**
         * Animation clock in radians, wrapped at 40π (twenty 2π cycles), which drives drift,
         * particles and twinkle; every rate used below completes whole turns at the wrap. Each
         * tick adds 0.012, so one 2π cycle takes about 524 ticks, roughly 17.3 s at 33 ms per
         * tick.
         */
        private var phase = 0f
        /**
         * Unwrapped milliseconds, used for the blink and lightning timing.
         */
        private var elapsedMs = 0L
        private val fxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val scrimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val previewClipPath = Path()

        /**
         * About 30 frames per second. The loop ends itself when the view is detached, its window
         * is hidden or it is not shown, and syncTicker restarts it later.
         */
        private val tick = object : Runnable {
            override fun run() {
                // Stop ticking while off-screen.
                if (!isAttachedToWindow || windowVisibility != View.VISIBLE || !isShown) return
                elapsedMs += 33L
                phase = (phase + 0.012f) % (Math.PI * 40).toFloat()
                invalidate()
                postDelayed(this, 33L)
            }
        }

        /**
         * Removing first guarantees a single running loop, even when several visibility callbacks
         * arrive together.
         */
        private fun syncTicker() {
            removeCallbacks(tick)
            if (isAttachedToWindow && windowVisibility == View.VISIBLE && isShown) post(tick)
        }

        /**
         * Sets the scene but clears a bitmap only when its URL changes, so repeated syncs with the
         * same scene keep the loaded art instead of flashing the fallback.
         */
        fun updateScene(
            cond: String,
            night: Boolean,
            style: String = "pixel_frog",
            isPreview: Boolean = false,
            frogUrl: String = "",
            iconUrl: String = "",
        ) {
            condition = cond
            isNight = night
            widgetStyle = style
            previewMode = isPreview
            if (frogUrl.isNotEmpty() && frogUrl != expectedFrogUrl) {
                expectedFrogUrl = frogUrl
                frogBitmap = null
            }
            if (iconUrl.isNotEmpty() && iconUrl != expectedIconUrl) {
                expectedIconUrl = iconUrl
                iconBitmap = null
            }
            invalidate()
        }

        /**
         * Bitmaps for a stale URL are dropped, so an older, slower download cannot overwrite the
         * current scene.
         */
        fun setFrogBitmapIfExpected(url: String, bmp: Bitmap) {
            if (expectedFrogUrl.isNotEmpty() && url != expectedFrogUrl) return
            frogBitmap = bmp
            invalidate()
        }

        fun setConditionIconIfExpected(url: String, bmp: Bitmap) {
            if (expectedIconUrl.isNotEmpty() && url != expectedIconUrl) return
            iconBitmap = bmp
            invalidate()
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            syncTicker()
        }

        override fun onDetachedFromWindow() {
            // Removed before super, so no tick survives detachment.
            removeCallbacks(tick)
            super.onDetachedFromWindow()
        }

        override fun onWindowVisibilityChanged(visibility: Int) {
            super.onWindowVisibilityChanged(visibility)
            syncTicker()
        }

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, visibility)
            syncTicker()
        }

        /**
         * Draw order is an optional rounded clip in previews, then the base layer (frog art,
         * gradient or fallback landscape), ambient motion, the condition icon and finally the
         * bottom scrim. save and restore are both keyed on previewMode, so they always pair.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0f || h <= 0f) return

            if (previewMode) {
                // Clip widget previews to rounded corners.
                val r = when {
                    // The pill corner is 46% of the height only for wide pills (aspect above 2.4);
                    // otherwise it is 14% of the shorter side, clamped to 14..28 dp. Example: a
                    // 300×100 px pill gets a 46 px corner.
                    widgetStyle == "pixel_pill" && w / h > 2.4f -> h * 0.46f
                    else -> (minOf(w, h) * 0.14f).coerceIn(FrameworkUiHooks.dp(context, 14f), FrameworkUiHooks.dp(context, 28f))
                }
                previewClipPath.reset()
                previewClipPath.addRoundRect(RectF(0f, 0f, w, h), r, r, Path.Direction.CW)
                canvas.save()
                canvas.clipPath(previewClipPath)
            }

            val bmp = frogBitmap
            // The frog style without a usable bitmap falls back to the procedural landscape; other
            // styles draw a diagonal gradient and never use the frog art.
            val frogFills = widgetStyle == "pixel_frog"
            if (frogFills && bmp != null && !bmp.isRecycled) {
                // Immersive zoom: fill + overscan, very gentle breathing pan.
                val base = maxOf(w / bmp.width, h / bmp.height) * 1.018f
                val dw = bmp.width * base
                val dh = bmp.height * base
                val drift = sin(phase) * minOf((dw - w) * 0.25f, FrameworkUiHooks.dp(context, 3.5f))
                val dx = (w - dw) * 0.5f + drift
                val dy = (h - dh) * 0.5f
                val src = Rect(0, 0, bmp.width, bmp.height)
                val dst = RectF(dx, dy, dx + dw, dy + dh)
                canvas.drawBitmap(bmp, src, dst, paint)
            } else if (!frogFills) {
                val top = when {
                    widgetStyle == "pixel_pill" -> if (isNight) 0xFF1F2D46.toInt() else 0xFF2B6CB0.toInt()
                    widgetStyle == "pixel_forecast" -> 0xFF162742.toInt()
                    isNight -> 0xFF1B2B4A.toInt()
                    else -> 0xFF3976C6.toInt()
                }
                val bottom = if (isNight) 0xFF0E1626.toInt() else 0xFF63A4E8.toInt()
                fxPaint.shader = LinearGradient(0f, 0f, w, h, top, bottom, Shader.TileMode.CLAMP)
                canvas.drawRect(0f, 0f, w, h, fxPaint)
                fxPaint.shader = null
            } else {
                drawFallbackFrogLandscape(canvas, w, h)
            }

            drawAmbientWeatherMotion(canvas, w, h)
            val icon = iconBitmap
            if (icon != null && !icon.isRecycled) {
                // Short previews under 92 dp show a larger icon centred vertically at the right;
                // otherwise a smaller icon sits in the top-right corner. Either way the size is
                // clamped to 20..60 dp.
                val shortPreview = if (previewMode && h < FrameworkUiHooks.dp(context, 92f)) 1 else 0
                val s = minOf(w, h) * if (shortPreview == 1) 0.42f else 0.22f
                val size = s.coerceIn(FrameworkUiHooks.dp(context, 20f), FrameworkUiHooks.dp(context, 60f))
                val pad = FrameworkUiHooks.dp(context, if (shortPreview == 1) 8f else 14f)
                val iconY = if (shortPreview == 1) (h - size) * 0.5f else pad
                val src = Rect(0, 0, icon.width, icon.height)
                val dst = RectF(w - pad - size, iconY, w - pad, iconY + size)
                canvas.drawBitmap(icon, src, dst, paint)
            }

            // Bottom scrim.
            scrimPaint.shader = LinearGradient(
                0f,
                h * 0.54f,
                0f,
                h,
                intArrayOf(Color.TRANSPARENT, Color.argb(110, 10, 14, 24)),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            // The scrim covers the lower 46%, fading from transparent to a dark tint at alpha 110.
            // Its shader is rebuilt each frame because it depends on the height.
            canvas.drawRect(0f, h * 0.54f, w, h, scrimPaint)
            if (previewMode) canvas.restore()
        }

        /**
         * Procedural frog landscape drawn while the frog artwork is missing:
         * gradient sky, a hill and a minimal blinking frog.
         */
        private fun drawFallbackFrogLandscape(canvas: Canvas, w: Float, h: Float) {
            // The fallback scene draws a sky gradient, then a green hill whose right edge sits at
            // 68% of the height, then a frog at 76% of the width resting on that line.
            val skyTop = if (isNight) 0xFF101D38.toInt() else 0xFF42A5F5.toInt()
            val skyBot = if (isNight) 0xFF223C66.toInt() else 0xFF90CAF9.toInt()
            fxPaint.style = Paint.Style.FILL
            fxPaint.shader = LinearGradient(0f, 0f, 0f, h, skyTop, skyBot, Shader.TileMode.CLAMP)
            canvas.drawRect(0f, 0f, w, h, fxPaint)
            fxPaint.shader = null

            fxPaint.color = if (isNight) 0xFF1B4332.toInt() else 0xFF43A047.toInt()
            val hillY = h * 0.68f
            val hPath = Path().apply {
                moveTo(0f, h)
                lineTo(0f, h * 0.66f)
                quadTo(w * 0.45f, h * 0.48f, w, hillY)
                lineTo(w, h)
                close()
            }
            canvas.drawPath(hPath, fxPaint)
            // The bob is ±0.7% of the height, and the frog radius is 13% of the shorter side.
            val bob = sin(phase * 1.5).toFloat() * h * 0.007f
            val blink = SamsungWeatherHooks.blinkAmount(elapsedMs)
            val cx = w * 0.76f
            val cy = hillY + bob
            val r = minOf(w, h) * 0.13f
            // Body
            fxPaint.color = 0xFF66BB6A.toInt()
            canvas.drawOval(RectF(cx - r * 1.15f, cy - r * 0.85f, cx + r * 1.15f, cy + r * 0.92f), fxPaint)
            // Eye bumps
            val leftEyeX = cx - r * 0.52f
            val rightEyeX = cx + r * 0.52f
            val eyeY = cy - r * 0.78f
            canvas.drawCircle(leftEyeX, eyeY, r * 0.42f, fxPaint)
            canvas.drawCircle(rightEyeX, eyeY, r * 0.42f, fxPaint)
            val eyeR = r * 0.24f
            // openK falls from 1 (open) to a floor of 0.08. At or below 0.12, which means a blink
            // of 0.88 or more, the eyes are drawn as closed lines; otherwise pupils sit slightly
            // right of centre.
            val openK = (1f - blink).coerceIn(0.08f, 1f)
            if (openK > 0.12f) {
                // Open eyes: whites then pupils, squashed by the blink.
                fxPaint.color = Color.WHITE
                val eyeH = eyeR * openK
                canvas.drawOval(RectF(leftEyeX - eyeR, eyeY - eyeH, leftEyeX + eyeR, eyeY + eyeH), fxPaint)
                canvas.drawOval(RectF(rightEyeX - eyeR, eyeY - eyeH, rightEyeX + eyeR, eyeY + eyeH), fxPaint)
                fxPaint.color = 0xFF1B2B1E.toInt()
                val pupil = r * 0.11f
                val pupilH = pupil * openK
                canvas.drawOval(RectF(leftEyeX - pupil * 0.8f, eyeY - pupilH, leftEyeX + pupil * 1.2f, eyeY + pupilH), fxPaint)
                canvas.drawOval(RectF(rightEyeX - pupil * 0.8f, eyeY - pupilH, rightEyeX + pupil * 1.2f, eyeY + pupilH), fxPaint)
                return
            }
            // Closed eyes: short lines.
            fxPaint.color = 0xFF2E6B34.toInt()
            fxPaint.style = Paint.Style.STROKE
            // Style goes back to FILL at the end because fxPaint is shared by every drawing
            // helper.
            fxPaint.strokeWidth = (r * 0.09f).coerceAtLeast(1.5f)
            fxPaint.strokeCap = Paint.Cap.ROUND
            val half = eyeR * 0.85f
            canvas.drawLine(leftEyeX - half, eyeY, leftEyeX + half, eyeY, fxPaint)
            canvas.drawLine(rightEyeX - half, eyeY, rightEyeX + half, eyeY, fxPaint)
            fxPaint.style = Paint.Style.FILL
        }

        /**
         * Branches are checked in order, so thunder wins over rain and rain over snow; the night
         * effects appear only when no weather effect matched. fxPaint is reset at the start and
         * end because every helper shares it; the end also gives back full alpha, so the next
         * frame's sky and backdrop fills stay opaque.
         */
        private fun drawAmbientWeatherMotion(canvas: Canvas, w: Float, h: Float) {
            val c = condition.lowercase()
            fxPaint.shader = null
            fxPaint.style = Paint.Style.FILL

            when {
                c.contains("thunder") || c.contains("storm") -> {
                    // Periodic soft lightning flash.
                    val cycle = elapsedMs % 7500L
                    if (cycle in 6800L..7080L) {
                        val p = (cycle - 6800L) / 280f
                        val flash = sin(Math.PI * p).toFloat()
                        fxPaint.color = Color.argb((48 * flash).toInt(), 220, 235, 255)
                        canvas.drawRect(0f, 0f, w, h * 0.55f, fxPaint)
                    }
                    drawDelicateRain(canvas, w, h, 18, 95)
                }
                c.contains("rain") || c.contains("shower") || c.contains("drizzle") -> {
                    drawDelicateRain(canvas, w, h, 14, 82)
                }
                c.contains("snow") || c.contains("blizzard") || c.contains("sleet") -> {
                    // 16 flakes sit 61 px apart, wrap at the width and sway ±10 px. Each falls
                    // with the phase fraction, offset by 0.13 of the height per flake, and wraps
                    // at the bottom; every third flake is larger and brighter.
                    repeat(16) { i ->
                        val x = (61f * i + 18f) % w + sin(phase * 1.2f + i) * 10f
                        val y = ((phase / (Math.PI * 2)).toFloat() * 0.85f + 0.13f * i) % 1f * h
                        val large = i % 3 == 0
                        val dot = FrameworkUiHooks.dp(context, if (large) 2.2f else 1.4f)
                        fxPaint.color = Color.argb(if (large) 150 else 105, 255, 255, 255)
                        canvas.drawCircle(x, y, dot, fxPaint)
                    }
                }
                c.contains("fog") || c.contains("mist") || c.contains("haze") -> {
                    // Three translucent bands at 28%, 46% and 64% of the height, each sliding
                    // sideways by up to 8% of the width.
                    repeat(3) { i ->
                        val haze = sin(phase * 0.7f + i * 2.1f) * w * 0.08f
                        val y = h * (0.28f + i * 0.18f)
                        fxPaint.color = Color.argb(26, 235, 242, 248)
                        canvas.drawOval(RectF(-w * 0.1f + haze, y, w * 0.85f + haze, y + h * 0.14f), fxPaint)
                    }
                }
                c.contains("wind") || c.contains("breez") -> {
                    fxPaint.style = Paint.Style.STROKE
                    fxPaint.strokeCap = Paint.Cap.ROUND
                    fxPaint.strokeWidth = FrameworkUiHooks.dp(context, 1.3f)
                    // Four streaks sweep from 20% left of the view across 130% of its width,
                    // fading in and out with sin(prog·π) and peaking at alpha 56.
                    repeat(4) { row ->
                        val flow = (phase / (Math.PI * 2)).toFloat() * 1.4f + row * 0.25f
                        val prog = flow % 1f
                        val x0 = w * -0.2f + prog * (w * 1.3f)
                        val y = h * (0.18f + row * 0.16f)
                        val a = (56 * sin(prog * Math.PI).toFloat()).toInt().coerceIn(0, 64)
                        fxPaint.color = Color.argb(a, 240, 248, 255)
                        val streak = Path().apply {
                            moveTo(x0, y)
                            quadTo(x0 + w * 0.1f, y - h * 0.03f, x0 + w * 0.2f, y)
                        }
                        canvas.drawPath(streak, fxPaint)
                    }
                    fxPaint.style = Paint.Style.FILL
                }
                isNight -> {
                    // Star sparkle and fireflies at night.
                    fxPaint.style = Paint.Style.STROKE
                    fxPaint.strokeCap = Paint.Cap.ROUND
                    // Eleven twinkling cross-shaped stars fill the top 38%, every third one
                    // larger; then four pulsing fireflies float in the lower part.
                    repeat(11) { i ->
                        val twinkle = (sin(phase * 2.2f + i * 1.45f) + 1f) * 0.5f * 0.8f + 0.2f
                        val alpha = (165 * twinkle).toInt()
                        val x = (w * 0.04f + (i * 89f + 22f) % (w * 0.92f))
                        val y = (h * 0.04f + (i * 37f + 16f) % (h * 0.38f))
                        val s = FrameworkUiHooks.dp(context, if (i % 3 == 0) 3.4f else 2.2f) * (0.65f + twinkle * 0.35f)
                        fxPaint.color = Color.argb(alpha, 255, 252, 224)
                        fxPaint.strokeWidth = FrameworkUiHooks.dp(context, 1f)
                        canvas.drawLine(x - s, y, x + s, y, fxPaint)
                        canvas.drawLine(x, y - s, x, y + s, fxPaint)
                    }
                    fxPaint.style = Paint.Style.FILL
                    repeat(4) { i ->
                        val drift = phase * 1.6f
                        val bob = (sin(drift + i * 1.9f) + 1f) * 0.5f
                        val x = w * (0.16f + 0.22f * i) + cos(phase + i) * 10f
                        val y = h * (0.62f + 0.1f * (i % 2)) + sin(phase * 1.4f + i) * 6f
                        val a = (120 * (0.25f + 0.75f * bob)).toInt()
                        fxPaint.color = Color.argb(a, 245, 255, 160)
                        canvas.drawCircle(x, y, FrameworkUiHooks.dp(context, 1.8f), fxPaint)
                    }
                }
                else -> {
                    // Clear or cloudy day: sun bloom and drifting cloud wisps.
                    if (c.contains("cloud") || c.contains("overcast") || c.contains("partly")) {
                        // Partly cloudy adds a softer sun at strength 0.65 under the drifting
                        // wisps.
                        if (c.contains("partly") || c.contains("mostly sunny")) {
                            drawSubtleSunshine(canvas, w, h, strength = 0.65f)
                        }
                        // Three faint ovals near the top, drifting sideways by up to 5% of the
                        // width.
                        repeat(3) { i ->
                            val cx = w * (0.14f + 0.28f * i) + cos(phase * 0.6f + i * 1.8f) * w * 0.05f
                            val y = h * (0.11f + (i % 2) * 0.08f)
                            val halfW = w * 0.14f
                            fxPaint.color = Color.argb(30, 255, 255, 255)
                            canvas.drawOval(RectF(cx - halfW, y, cx + halfW, y + h * 0.11f), fxPaint)
                        }
                    } else {
                        // A full-strength sun when no cloud word matched, such as "sunny" or
                        // "clear".
                        drawSubtleSunshine(canvas, w, h, strength = 1f)
                    }
                }
            }
            fxPaint.shader = null
            fxPaint.style = Paint.Style.FILL
            fxPaint.alpha = 255
        }

        /** Thin slanted rain streaks. */
        private fun drawDelicateRain(canvas: Canvas, w: Float, h: Float, streaks: Int, alpha: Int) {
            fxPaint.style = Paint.Style.STROKE
            fxPaint.color = Color.argb(alpha, 205, 234, 255)
            fxPaint.strokeWidth = FrameworkUiHooks.dp(context, 1.25f)
            fxPaint.strokeCap = Paint.Cap.ROUND
            // speed 3.2 means each streak crosses the height 3.2 times per phase cycle, about
            // every 5.4 s. Streaks are staggered by 0.17 and spaced 73 px apart, and each shifts
            // up to 20 px left as it falls.
            repeat(streaks) { i ->
                val speed = 3.2f
                val cycle = ((phase / (Math.PI * 2)).toFloat() * speed + i * 0.17f) % 1f
                val x = (i * 73f + 12f) % w - cycle * 20f
                val y = cycle * h
                canvas.drawLine(x, y, x - 4.5f, y + 17f, fxPaint)
            }
            fxPaint.style = Paint.Style.FILL
        }

        /** Soft sun bloom with a few faint light rays. */
        private fun drawSubtleSunshine(canvas: Canvas, w: Float, h: Float, strength: Float) {
            // The bloom breathes between 86% and 100% of a radius that is 42% of the shorter side,
            // centred near the top left. Its alpha scales with both strength and bloom size.
            val bloomScale = 0.86f + 0.14f * ((sin(phase) + 1f) * 0.5f)
            val sx = w * 0.16f
            val sy = h * 0.14f
            val bloomR = minOf(w, h) * 0.42f * bloomScale
            fxPaint.shader = RadialGradient(
                sx, sy, bloomR.coerceAtLeast(1f),
                intArrayOf(
                    Color.argb((62 * strength * bloomScale).toInt(), 255, 244, 196),
                    Color.argb((24 * strength * bloomScale).toInt(), 255, 232, 160),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP,
            )
            canvas.drawCircle(sx, sy, bloomR, fxPaint)
            fxPaint.shader = null

            // Three faint diagonal rays.
            fxPaint.style = Paint.Style.STROKE
            fxPaint.strokeCap = Paint.Cap.ROUND
            fxPaint.strokeWidth = FrameworkUiHooks.dp(context, 10f)
            // Rays fan out from the sun centre, each pulsing with its own phase offset; alpha is
            // at most 18 times strength.
            repeat(3) { i ->
                val t = phase + i * 1.4f
                val tw = (sin(t) + 1f) * 0.5f
                val x2 = sx + w * (0.20f + i * 0.13f)
                val y2 = sy + h * (0.58f - i * 0.08f)
                fxPaint.color = Color.argb((18 * strength * tw).toInt(), 255, 246, 205)
                canvas.drawLine(sx, sy, x2, y2, fxPaint)
            }
            fxPaint.style = Paint.Style.FILL
        }
    }

    /**
     * Runs after every Activity.onResume in the process and passes the activity to
     * scheduleWeatherApply.
     */
    private object WeatherActivityHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val act = param.thisObject as? Activity ?: return
                scheduleWeatherApply(act)
            }
        }
    }

    /**
     * Only gaining focus triggers a pass, which gives another chance to apply after dialogs or
     * overlays close.
     */
    private object WeatherFocusHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val hasFocus = param.args.firstOrNull() as? Boolean ?: return
                if (!hasFocus) return
                val act = param.thisObject as? Activity ?: return
                scheduleWeatherApply(act)
            }
        }
    }

    private object WeatherWidgetHook : XC_MethodHook() {
        /**
         * Runs before updateAppWidget, so the modified RemoteViews are what the original method
         * sends.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val awm = param.thisObject as? AppWidgetManager ?: return
                // Grab context from the AppWidgetManager via reflection (mContext)
                val ctx = runCatching {
                    // Reads the manager's private context field by reflection; without it the hook
                    // does nothing.
                    val f = AppWidgetManager::class.java.getDeclaredField("mContext")
                    f.isAccessible = true
                    f.get(awm) as? Context
                }.getOrNull() ?: return
                ThemeLinkReader.start(ctx.applicationContext ?: ctx)
                val enh = ThemeLinkReader.link.enhancements
                // Inactive → stop the refresh schedule and leave Samsung widgets untouched.
                if (!enh.active || !enh.companionUnlocked) {
                    cancelPeriodicRefresh(ctx)
                    return
                }
                // Every widget update also keeps the refresh schedule alive, even if no activity
                // has been opened.
                ensurePeriodicRefreshScheduled(ctx)
                val style = selectedWidgetPreview(ctx)
                // "samsung" means widgets keep their stock look.
                if (style == "samsung") return
                val views = param.args.firstOrNull { it is RemoteViews } as? RemoteViews ?: return

                val isNight = FrameworkUiHooks.isNight(ctx)
                val accent = enh.accent(isNight).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()

                // The first argument is an id or an id array, depending on the overload. Other
                // overloads give 0, which skips the options lookup and falls back to the default
                // sizes.
                val appWidgetId = (param.args.firstOrNull() as? Int)
                    ?: (param.args.firstOrNull() as? IntArray)?.firstOrNull()
                    ?: 0
                val options = runCatching {
                    if (appWidgetId != 0) awm.getAppWidgetOptions(appWidgetId) else null
                }.getOrNull()
                val minWidthDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0) ?: 0
                val minHeightDp = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0) ?: 0
                // Both the alpha and the bitmap size follow the widget's minimum size, so one
                // style adapts to small and large grid cells.
                val alpha = adaptiveWidgetTintAlpha(style, minWidthDp, minHeightDp)
                val secondary = enh.secondary(isNight).takeIf { it != 0 } ?: accent
                val backdrop = buildStyledWidgetBackdropBitmap(
                    ctx, style, accent, secondary, alpha, minWidthDp, minHeightDp,
                )
                if (backdrop != null) applyBackdropToRemoteViews(ctx, views, backdrop)
            }
        }
    }
}
