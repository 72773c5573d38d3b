/*
 * Recolors another app's settings screens, its dashboard and its home-screen widgets with colors
 * read from ThemeLinkReader, by hooking Activity resume and focus events and AppWidgetManager
 * update calls. install registers the hooks and a theme-change listener. Each activity hook goes
 * through scheduleDeviceCareApply, which injects a card of toggles on widget-settings-like screens
 * and restyles dashboard views through enhanceDashboardScreen. Original view state is kept in
 * savedDashboardViews so that restoreDashboardTree can put it back. Widget updates pass through a
 * before-hook that scans every RemoteViews size variant, picks a brush icon and background
 * targets, and queues new image actions for them. The PREFS toggles and the companion flags gate
 * every path.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.Icon
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RemoteViews
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView

import com.ralveto.qstiles.ThemeLinkReader
import com.ralveto.qstiles.hooks.FrameworkUiHooks.attachSettingsCard
import com.ralveto.qstiles.hooks.FrameworkUiHooks.blend
import com.ralveto.qstiles.hooks.FrameworkUiHooks.contrastRatio
import com.ralveto.qstiles.hooks.FrameworkUiHooks.dp
import com.ralveto.qstiles.hooks.FrameworkUiHooks.dpInt
import com.ralveto.qstiles.hooks.FrameworkUiHooks.isNight
import com.ralveto.qstiles.hooks.FrameworkUiHooks.makeCardDrawable
import com.ralveto.qstiles.hooks.FrameworkUiHooks.withAlpha

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

object DeviceCareHooks {
    /**
     * SharedPreferences file shared by the injected toggles, the widget before-hook and the
     * dashboard pass. A toggle write is therefore seen by the next widget update or dashboard pass
     * that reads the file through the same process.
     */
    private const val PREFS = "ralveto_device_care_widget"
    private const val KEY_USE_ACCENT = "use_accent"
    private const val KEY_USE_GRADIENT = "use_gradient"
    /**
     * Unlike the two widget keys, this key gates dashboard restyling. It is combined with the link
     * flag in isPageOptimizationEnabled, so the pass runs only when both are true.
     */
    const val KEY_OPTIMIZE_PAGE = "optimize_page"
    /**
     * Tag set on the injected card. It lets the card be found again for removal, prevents a second
     * injection, and stops both tree walks from descending into it.
     */
    private const val INJECTED_TAG = "ralveto_dc_widget_controls"
    /**
     * Key for the per-view tag that holds a style signature string. A view whose stored signature
     * already equals the new one is skipped, and restoreDashboardTree clears the tag so that the
     * next pass styles the view again.
     */
    private const val DASHBOARD_TAG = 1846188048
    /**
     * Holds each view's pre-styling state. Writers use putIfAbsent, so the first capture survives
     * later passes that would otherwise record already-themed values. Weak keys let views of
     * discarded screens drop out.
     */
    private val savedDashboardViews = Collections.synchronizedMap(WeakHashMap<View, SavedDashboardView>())
    /**
     * Activities that have resumed, iterated when the theme changes. Entries are added in
     * scheduleDeviceCareApply and leave the set only when the weak key is cleared.
     */
    private val activeActivities = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Activity, Boolean>()))
    /**
     * compareAndSet lets the first install call alone register the listener, so repeated installs
     * do not stack duplicate refreshes.
     */
    private val changeListenerRegistered = AtomicBoolean(false)

    /**
     * Exact class names checked first when classifying a screen. The name, title and anchor
     * heuristics in scheduleDeviceCareApply cover other screens.
     */
    private val WIDGET_SETTINGS_ACTIVITIES = setOf(
        "com.samsung.android.sm.widgetapp.settings.GlanceMonotoneSettingsActivity",
        "com.samsung.android.sm.widgetapp.settings.GlanceWidgetProgressSettingsActivity",
        "com.samsung.android.sm.widgetapp.settings.SMComplexWidgetSettingsActivity",
        "com.samsung.android.sm.widgetapp.settings.SMOneButtonWidgetSettingsActivity"
    )

    /**
     * Returns the total number of methods hooked, with SettingsAppHooks' count added first. Each
     * hookAllMethods call has its own try block, so one failing hook does not prevent the others.
     * Only SettingsAppHooks receives the classLoader; the framework hooks below target Activity
     * and AppWidgetManager directly.
     */
    fun install(classLoader: ClassLoader? = null): Int {
        if (changeListenerRegistered.compareAndSet(false, true)) {
            // On every theme change the listener restyles, or restores, the dashboards of the
            // activities that are still alive.
            ThemeLinkReader.addChangeListener { refreshActiveActivities() }
        }
        // Package name handed to SettingsAppHooks. The Activity and AppWidgetManager hooks below
        // are not filtered by it.
        val pkg = "com.samsung.android.lool"
        var count = 0
        count += SettingsAppHooks.install(pkg, classLoader)
        try {
            // Hooks onResume of the base Activity, so every activity in the hooked process reaches
            // scheduleDeviceCareApply. Classification happens later, inside the posted runnable.
            count += XposedBridge.hookAllMethods(Activity::class.java, "onResume", DeviceCareActivityHook).size
        } catch (_: Throwable) {}
        try {
            // Reapplies styling when a window regains focus, for example after a dialog on top of
            // it closes. Losing focus is ignored in the hook.
            count += XposedBridge.hookAllMethods(Activity::class.java, "onWindowFocusChanged", DeviceCareFocusHook).size
        } catch (_: Throwable) {}
        try {
            // Both the full and the partial update paths share the same before-hook. The
            // RemoteViews argument is therefore edited before the framework sends it on.
            count += XposedBridge.hookAllMethods(AppWidgetManager::class.java, "updateAppWidget", DeviceCareWidgetHook).size
        } catch (_: Throwable) {}
        try {
            count += XposedBridge.hookAllMethods(AppWidgetManager::class.java, "partiallyUpdateAppWidget", DeviceCareWidgetHook).size
        } catch (_: Throwable) {}
        return count
    }

    /**
     * Both flags are required. The widget hook and enhanceDashboardScreen repeat the same two-flag
     * test inline.
     */
    private fun isCompanionActive(): Boolean {
        val theme = ThemeLinkReader.link
        val enhancements = theme.enhancements
        return enhancements.active && enhancements.companionUnlocked
    }

    /**
     * The card is searched from the decor view, so it is found whether it sits in a content layout
     * or was attached by attachSettingsCard. Every step is null-safe, so the call does nothing
     * when no card exists.
     */
    private fun removeInjectedControls(activity: Activity) {
        val decor = activity.window?.decorView as? ViewGroup
        val injected = decor?.findViewWithTag<View>(INJECTED_TAG)
        (injected?.parent as? ViewGroup)?.removeView(injected)
    }

    /**
     * May be called off the UI thread by the theme listener. The companion state is read once. The
     * synchronized set is copied under its own lock, so iteration cannot race with add in
     * scheduleDeviceCareApply. Each activity is checked again inside runOnUiThread because it may
     * finish between posting and running.
     */
    private fun refreshActiveActivities() {
        val companionActive = isCompanionActive()
        synchronized(activeActivities) { ArrayList(activeActivities) }.forEach { act ->
            if (!act.isFinishing && !act.isDestroyed) {
                act.runOnUiThread {
                    if (act.isFinishing || act.isDestroyed) return@runOnUiThread
                    val decor = act.window?.decorView ?: return@runOnUiThread
                    // Falls back to the decor view when the standard content frame is absent.
                    val contentRoot = act.findViewById<ViewGroup>(android.R.id.content) ?: (decor as? ViewGroup) ?: return@runOnUiThread
                    // Only removal happens here. When the companion is active the card is not
                    // injected again; enhanceDashboardScreen itself chooses between restyling and
                    // restoring.
                    if (!companionActive) {
                        runCatching { removeInjectedControls(act) }
                    }
                    runCatching { enhanceDashboardScreen(act, contentRoot) }
                }
            }
        }
    }

    private val DeviceCareActivityHook = object : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // Inside the inline runCatching, return leaves afterHookedMethod, so a
                // non-Activity receiver is simply ignored.
                val act = param.thisObject as? Activity ?: return
                scheduleDeviceCareApply(act)
            }
        }
    }

    private val DeviceCareFocusHook = object : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // The single argument of onWindowFocusChanged is hasFocus. Anything other than a
                // Boolean true ends the hook.
                val hasFocus = param.args.firstOrNull() as? Boolean ?: return
                if (!hasFocus) return
                val act = param.thisObject as? Activity ?: return
                scheduleDeviceCareApply(act)
            }
        }
    }

    // Recolors Device Care widget RemoteViews before AppWidgetManager sends them out.
    private val DeviceCareWidgetHook = object : XC_MethodHook() {
        // Runs before the framework method, so the RemoteViews held in param.args is edited before
        // it is sent. Any exception is swallowed by runCatching and the original update proceeds.
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val manager = param.thisObject as? AppWidgetManager ?: return
                // AppWidgetManager keeps its Context in a private field, read here through
                // reflection. Without that Context there are no preferences or resources, so the
                // hook returns and leaves the update untouched.
                val context = runCatching {
                    val field = AppWidgetManager::class.java.getDeclaredField("mContext")
                    field.isAccessible = true
                    field.get(manager) as? Context
                }.getOrNull() ?: return
                // The reader is started here too, because widget updates can arrive before any
                // activity of the process has resumed.
                ThemeLinkReader.start(context.applicationContext ?: context)
                val enhancements = ThemeLinkReader.link.enhancements
                if (!enhancements.active || !enhancements.companionUnlocked) return
                val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Defaults to true when the user has never toggled it. The injected switch instead
                // defaults to the link's active flag.
                if (!prefs.getBoolean(KEY_USE_ACCENT, true)) return
                // Takes the first RemoteViews among the arguments, since the overloads place the
                // target (an int id, an int array or a ComponentName) before it.
                val views = param.args.firstOrNull { it is RemoteViews } as? RemoteViews ?: return
                val night = isNight(context)
                // An accent of 0 means unset and is replaced by a fixed fallback color. The same
                // rule is used in enhanceDashboardScreen and injectWidgetColorControls.
                val accent = enhancements.deviceCareAccent(night).takeIf { it != 0 } ?: 0xff4d8bff.toInt()
                // gradientEndColor returns an opaque color that differs from the accent, whether
                // or not a secondary color is set.
                val secondary = gradientEndColor(accent, enhancements.secondary(night))
                val useGradient = prefs.getBoolean(KEY_USE_GRADIENT, enhancements.deviceCareWidgetGradient)
                // With an int or int array target the size comes from the widget's options. A
                // ComponentName target yields the 320×140 dp default.
                val (widthDp, heightDp) = resolveTargetWidgetDp(context, manager, param.args.firstOrNull())
                applyAdaptiveWidgetTheme(context, views, accent, secondary, night, useGradient, widthDp, heightDp)
            }
        }
    }

    /**
     * Records the activity for later theme refreshes, then posts one runnable three times: at
     * once, after 300 ms and after 900 ms. Later runs catch views that are inflated or filled in
     * after onResume. Repeating is harmless because injection stops on the existing tag and
     * dashboard styling checks signatures and uses putIfAbsent.
     */
    private fun scheduleDeviceCareApply(act: Activity) {
        activeActivities.add(act)
        ThemeLinkReader.start(act.applicationContext ?: act)
        val decor = act.window?.decorView ?: return
        val apply = Runnable {
            // The delayed posts can run after the activity has started finishing.
            if (act.isFinishing || act.isDestroyed) return@Runnable
            val actName = act.javaClass.name
            val actTitle = act.title?.toString().orEmpty()
            val contentRoot = act.findViewById<ViewGroup>(android.R.id.content) ?: (decor as? ViewGroup) ?: return@Runnable
            val companionActive = isCompanionActive()
            // Classified at run time rather than at resume, so titles and anchor views that appear
            // late count on the 300 ms and 900 ms runs. hasWidgetSettingsAnchor walks the whole
            // tree and comes last, so the short-circuiting or skips it when a name or title
            // already matched.
            val isWidgetSettings = actName in WIDGET_SETTINGS_ACTIVITIES ||
                actName.contains("Widget", ignoreCase = true) ||
                actName.contains("Glance", ignoreCase = true) ||
                actName.contains("Configure", ignoreCase = true) ||
                actTitle.contains("Widget settings", ignoreCase = true) ||
                hasWidgetSettingsAnchor(act, contentRoot)
            // Any other screen whose class name or title mentions settings or preferences gets the
            // same card handling as a widget settings screen.
            val isOtherSettings = !isWidgetSettings &&
                (actName.contains("Setting", ignoreCase = true) ||
                    actName.contains("Preference", ignoreCase = true) ||
                    actTitle.contains("Settings", ignoreCase = true))
            if (isWidgetSettings || isOtherSettings) {
                if (companionActive) {
                    runCatching { injectWidgetColorControls(act) }
                } else {
                    runCatching { removeInjectedControls(act) }
                }
            }
            // The dashboard pass runs for every resumed activity, whatever its classification. Its
            // own id and text filters decide which views change.
            runCatching { enhanceDashboardScreen(act, contentRoot) }
        }
        // Each post reruns the full runnable. The injection tag and the dashboard signatures keep
        // the three runs from doubling any work that is visible.
        decor.post(apply)
        decor.postDelayed(apply, 300L)
        decor.postDelayed(apply, 900L)
    }

    /**
     * An activity counts as widget settings if the background-color layout id exists in its
     * package and is present on screen. getIdentifier returns 0 when the name is unknown.
     * Otherwise the tree is walked for two kinds of lowercase English labels: one mentioning
     * opacity or transparency, and one that is a color label. Both must be found.
     */
    private fun hasWidgetSettingsAnchor(activity: Activity, root: ViewGroup): Boolean {
        val id = activity.resources.getIdentifier("glance_widget_settings_bg_color_layout", "id", activity.packageName)
        if (id != 0 && activity.findViewById<View>(id) != null) return true
        var hasOpacity = false
        var hasBackgroundColors = false
        fun walk(view: View) {
            // Stops descending once both labels are found. Sibling calls still return at once.
            if (hasOpacity && hasBackgroundColors) return
            if (view is TextView) {
                val text = view.text?.toString()?.lowercase().orEmpty()
                if (text.contains("opacity") || text.contains("transparency")) hasOpacity = true
                // Plain "colors" or "color" must match the whole text, while "background color"
                // may appear anywhere in a longer label.
                if (text.contains("background color") || text == "colors" || text == "color") hasBackgroundColors = true
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
        return hasOpacity && hasBackgroundColors
    }

    /**
     * Picks the widget's current size in dp from its options. An int array uses only its first id,
     * and an id of 0 means the size is unknown. AppWidgetManager reports portrait size as min
     * width by max height and landscape size as max width by min height, and the matching pair is
     * chosen with the other value as fallback. For example, in portrait with minWidth 250,
     * maxWidth 330, minHeight 110 and maxHeight 180, the result is 250×180.
     */
    private fun resolveTargetWidgetDp(
        context: Context,
        mgr: AppWidgetManager,
        targetArg: Any?
    ): Pair<Float, Float> {
        val widgetId = when (targetArg) {
            is Int -> targetArg
            is IntArray -> targetArg.firstOrNull() ?: 0
            else -> 0
        }
        // getAppWidgetOptions can throw for an id the caller does not own. The exception is caught
        // and the default size is used.
        val options = if (widgetId != 0) runCatching { mgr.getAppWidgetOptions(widgetId) }.getOrNull() else null
        if (options != null) {
            val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
            val maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0)
            val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0)
            val widthDp = when {
                isLandscape -> maxWidth.takeIf { it > 0 } ?: minWidth
                else -> minWidth.takeIf { it > 0 } ?: maxWidth
            }
            val heightDp = when {
                isLandscape -> minHeight.takeIf { it > 0 } ?: maxHeight
                else -> maxHeight.takeIf { it > 0 } ?: minHeight
            }
            // Both sides must be positive. The result is clamped to 80–800 dp wide and 48–800 dp
            // high, so one bad option cannot produce a huge or tiny bitmap.
            if (widthDp > 0 && heightDp > 0) {
                return widthDp.toFloat().coerceIn(80f, 800f) to heightDp.toFloat().coerceIn(48f, 800f)
            }
        }
        return 320f to 140f
    }

    /**
     * Renders the rounded, semi-transparent diagonal gradient placed behind widget backgrounds.
     * The dp size is first converted to pixels with minimums, then scaled down so that the longer
     * side is at most 512 px. At density 3, for example, 320×140 dp becomes 960×420 px. The scale
     * is then 0.533, giving a 512×224 bitmap with a corner radius of 72 × 0.533 ≈ 38.4 px.
     */
    internal fun buildWidgetGradientBackgroundBitmap(
        context: Context,
        startColor: Int,
        endColor: Int,
        widthDp: Float = 320f,
        heightDp: Float = 140f
    ): Bitmap {
        val w = dp(context, widthDp).coerceAtLeast(64f)
        val h = dp(context, heightDp).coerceAtLeast(48f)
        val maxDim = 512f
        // The scale never exceeds 1, so small widgets are never upscaled.
        val scale = minOf(1f, maxDim / maxOf(w, h))
        val width = (w * scale).toInt().coerceAtLeast(64)
        val height = (h * scale).toInt().coerceAtLeast(48)
        // The radius is capped at half the shorter side, so the shape at most becomes a pill and
        // never distorts.
        val radius = (dp(context, 24f) * scale).coerceAtMost(minOf(width, height) * 0.5f)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val start = startColor
        val end = endColor
        // The midpoint is a plain blend. All three stops get alpha 232, and the middle stop sits
        // at 0.52 of the diagonal.
        val mid = blend(start, end, 0.5f)
        val alpha = 232
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        paint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            intArrayOf(withAlpha(start, alpha), withAlpha(mid, alpha), withAlpha(end, alpha)),
            floatArrayOf(0f, 0.52f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, paint)
        return bitmap
    }

    /**
     * Builds a two-layer progress drawable: a rounded track, and a left-to-right gradient fill
     * wrapped in a ClipDrawable. ProgressBar finds the layers by the background and progress ids
     * and sets the clip level from the progress, so the fill is revealed from the start edge. Both
     * fill colors are forced opaque. The 99 dp radius rounds the ends fully on thin bars.
     */
    private fun makeGradientProgressDrawable(
        ctx: Context,
        startColor: Int,
        endColor: Int,
        trackColor: Int
    ): Drawable {
        val radius = dp(ctx, 99f)
        val track = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
            setColor(trackColor)
        }
        val fill = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startColor or 0xff000000.toInt(), endColor or 0xff000000.toInt())
        ).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius
        }
        val clip = ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf(track, clip)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    /**
     * Walks the whole tree and undoes the styling of every view that has a saved entry. The entry
     * is removed and the signature tag cleared, so a later enhance pass captures fresh originals
     * and styles the view again. The branch order matters: Button is a TextView and gets its
     * background back in that branch, SeekBar falls under ProgressBar, and card ViewGroups reach
     * the else branch.
     */
    private fun restoreDashboardTree(root: View) {
        fun walk(view: View) {
            val saved = savedDashboardViews.remove(view)
            if (saved != null) {
                view.setTag(DASHBOARD_TAG, null)
                when (view) {
                    is ProgressBar -> {
                        view.progressDrawable = saved.progressDrawable
                        view.progressTintList = saved.progressTint
                        view.progressBackgroundTintList = saved.progressBgTint
                    }
                    is TextView -> {
                        // The saved shader may be null, which removes the gradient text fill.
                        view.paint.shader = saved.shader
                        // A null saved color list leaves the current text color as it is.
                        saved.textColors?.let { view.setTextColor(it) }
                        if (view is Button) view.background = saved.background
                        view.invalidate()
                    }
                    is ImageView -> {
                        view.imageTintList = saved.imageTint
                    }
                    else -> {
                        view.background = saved.background
                    }
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
        }
        walk(root)
    }

    /**
     * Restyles the dashboard when the link is active, the companion is unlocked and page
     * optimization is on in both the preference and the link. Otherwise it restores every saved
     * view, which is how turning the toggle off reverts the page. The palette has three stops: the
     * accent, its gradient end, and a third color derived from that end. The walk styles
     * horizontal bars, action buttons, large score text and card containers.
     */
    private fun enhanceDashboardScreen(activity: Activity, root: ViewGroup) {
        val theme = ThemeLinkReader.link
        val enhancements = theme.enhancements
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val optimizePage = isPageOptimizationEnabled(
            prefs.getBoolean(KEY_OPTIMIZE_PAGE, true),
            enhancements.deviceCarePageOptimize
        )
        if (!enhancements.active || !enhancements.companionUnlocked || !optimizePage) {
            restoreDashboardTree(root)
            return
        }
        val night = isNight(activity)
        val accent = enhancements.deviceCareAccent(night).takeIf { it != 0 } ?: 0xff4d8bff.toInt()
        val secondary = enhancements.secondary(night)
        val gradientEnd = gradientEndColor(accent, secondary)
        // Passing 0 as the secondary forces the 42° hue rotation. For example, an accent at hue
        // 220 with no secondary gives an end at 262 and a third color at 304.
        val gradientThird = gradientEndColor(gradientEnd, 0)
        val gradientPairs = arrayOf(
            accent to gradientEnd,
            gradientEnd to gradientThird,
            gradientThird to accent
        )
        // The index is shared across the whole walk, so bars in tree order get accent→end,
        // end→third, third→accent, then wrap. It advances even when a bar is skipped, which keeps
        // each bar's colors the same on every pass.
        var gradientIndex = 0
        val bg = enhancements.bg(night)
        // A surface of 0 falls back to a fixed dark or light default depending on night mode.
        val surfaceRaw = enhancements.surface(night).takeIf { it != 0 } ?: if (night) 0xff1a1e28.toInt() else 0xffffffff.toInt()
        // The surface counts as not distinct when a background is set and its RGB matches the
        // surface's RGB, alpha ignored. In that case no outline is drawn.
        val surfaceDistinct = !(bg != 0 && (surfaceRaw and 0xffffff) == (bg and 0xffffff))
        val settingsHideSurfaces = enhancements.settingsHideSurfaces
        val settingsSurfaceStyle = enhancements.effectiveCompanionSurfaceStyle().ifEmpty { "gradient" }
        val settingsCardTransparent = settingsHideSurfaces
        // An outline needs visible surfaces, a distinct surface, outlines enabled, and an outline
        // transparency below 100.
        val cardOutlined = !settingsHideSurfaces && surfaceDistinct &&
            enhancements.settingsCardOutlineEnabled && enhancements.settingsCardOutlineTransparency < 100
        // The width defaults to 1.5 dp when the link gives none or a non-positive value, and is 0
        // when there is no outline.
        val cardStrokeWidthDp = if (cardOutlined) enhancements.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f else 0f
        val cardOutlineAlpha = if (cardOutlined) enhancements.cardOutlineAlphaByte() else null
        // Link outline colors are used only when there are at least two. Otherwise the three
        // palette stops form the outline.
        val cardOutlineColors = enhancements.cardOutlineColors(night)?.takeIf { it.size >= 2 } ?: intArrayOf(accent, gradientEnd, gradientThird)

        // Within one view the first matching branch wins. A card branch walks its own children
        // with inCard set and returns, so nested card-like containers keep their own backgrounds.
        fun walk(view: View, inCard: Boolean) {
            val tag = view.tag
            if (tag == INJECTED_TAG) return
            // The lowercase resource entry name of the view id, or empty when the id has no
            // resource entry and the lookup throws.
            val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull().orEmpty().lowercase() else ""
            when {
                // Only determinate, non-seek bars qualify. Unmeasured bars (height 0) are
                // accepted; measured ones must be at least twice as wide as tall. A 600×12 bar
                // qualifies, a 200×200 ring does not.
                view is ProgressBar && view !is SeekBar && !view.isIndeterminate && (view.height <= 0 || view.width >= view.height * 2) -> {
                    val pair = gradientPairs[gradientIndex % gradientPairs.size]
                    gradientIndex++
                    val key = "bar:${pair.first}:${pair.second}:$night"
                    if (view.getTag(DASHBOARD_TAG) != key) {
                        savedDashboardViews.putIfAbsent(
                            view,
                            SavedDashboardView(
                                progressDrawable = view.progressDrawable,
                                progressTint = view.progressTintList,
                                progressBgTint = view.progressBackgroundTintList
                            )
                        )
                        view.setTag(DASHBOARD_TAG, key)
                        // The track is the start color at alpha 52 at night and 40 by day.
                        val track = withAlpha(pair.first, if (night) 52 else 40)
                        runCatching {
                            // Both tints are cleared first, because a tint list would recolor the
                            // gradient layers of the new drawable.
                            view.progressTintList = null
                            view.progressBackgroundTintList = null
                            view.progressDrawable = makeGradientProgressDrawable(activity, pair.first, pair.second, track)
                        }
                    }
                }
                // Action buttons match by id keywords or by "Optimize" in their text. They are
                // restyled on every pass, with no signature check, while putIfAbsent keeps the
                // first original.
                view is Button && (id.contains("optimize") || id.contains("clean") || id.contains("fix") ||
                    view.text?.toString()?.contains("Optimize", ignoreCase = true) == true) -> {
                    savedDashboardViews.putIfAbsent(
                        view,
                        SavedDashboardView(background = view.background, textColors = view.textColors)
                    )
                    view.background = GradientDrawable(
                        GradientDrawable.Orientation.LEFT_RIGHT,
                        intArrayOf(accent, gradientEnd, gradientThird)
                    ).apply {
                        shape = GradientDrawable.RECTANGLE
                        cornerRadius = dp(activity, 99f)
                        setStroke(dpInt(activity, 1f), withAlpha(Color.WHITE, if (night) 90 else 130))
                    }
                    val buttonMid = blend(accent, gradientEnd, 0.5f)
                    // Chooses dark or white text, whichever contrasts more with the midpoint of
                    // the gradient's first two stops.
                    val textColor = if (contrastRatio(0xff121418.toInt(), buttonMid) > contrastRatio(Color.WHITE, buttonMid)) {
                        0xff121418.toInt()
                    } else {
                        Color.WHITE
                    }
                    view.setTextColor(textColor)
                }
                // Score text matches by id, or by text of at least 20 dp whose trimmed, lowercased
                // content is one of the status words or "100". Buttons never reach this branch
                // because the branch above catches them first.
                view is TextView && (id.contains("score_status") || id.contains("status_text") || id.contains("vi_score") ||
                    (view.textSize >= dp(activity, 20f) && view.text?.toString()?.trim()?.lowercase() in setOf("great", "good", "fair", "poor", "excellent", "100"))) -> {
                    savedDashboardViews.putIfAbsent(
                        view,
                        SavedDashboardView(
                            textColors = view.textColors,
                            shader = view.paint.shader
                        )
                    )
                    // An unmeasured view uses a 140 dp width. The gradient runs horizontally only,
                    // and CLAMP paints any text beyond that width in the last stop.
                    val width = view.width.takeIf { it > 0 }?.toFloat() ?: dp(activity, 140f)
                    view.paint.shader = LinearGradient(
                        0f,
                        0f,
                        width,
                        0f,
                        intArrayOf(accent, gradientEnd, gradientThird),
                        null,
                        Shader.TileMode.CLAMP
                    )
                    // The shader supplies the glyph colors, while the text color still supplies
                    // the paint's alpha.
                    view.setTextColor(accent)
                    view.invalidate()
                }
                !inCard && view is ViewGroup && (
                    id.contains("card") || id.contains("battery") || id.contains("storage") ||
                        id.contains("memory") || id.contains("security") || id.contains("score") ||
                        id.contains("status") || id.contains("dashboard_item")
                ) -> {
                    val cardBackground = view.background
                    // With hidden surfaces the card loses its background entirely. The "hidden"
                    // tag never equals a styled card key, so the card is styled again once
                    // surfaces are shown.
                    if (settingsCardTransparent) {
                        // A background that is already a HookSurfaceDrawable is not recorded as an
                        // original.
                        if (cardBackground !is HookSurfaceDrawable) {
                            savedDashboardViews.putIfAbsent(
                                view,
                                SavedDashboardView(background = cardBackground)
                            )
                        }
                        view.setTag(DASHBOARD_TAG, "hidden:$night")
                        view.background = null
                    } else {
                        // The signature covers every input of makeCardDrawable. The outline array
                        // goes in through contentHashCode, because arrays do not compare by
                        // content.
                        val cardKey = "$settingsSurfaceStyle:$surfaceRaw:$accent:$gradientEnd:$gradientThird:${cardOutlineColors.contentHashCode()}:$cardStrokeWidthDp:$cardOutlineAlpha:$night"
                        if (view.getTag(DASHBOARD_TAG) != cardKey) {
                            if (cardBackground !is HookSurfaceDrawable) {
                                savedDashboardViews.putIfAbsent(
                                    view,
                                    SavedDashboardView(background = cardBackground)
                                )
                            }
                            view.setTag(DASHBOARD_TAG, cardKey)
                            view.background = makeCardDrawable(
                                activity,
                                surfaceRaw,
                                accent,
                                gradientEnd,
                                settingsSurfaceStyle,
                                cardStrokeWidthDp,
                                radiusDp = 20f,
                                night = night,
                                outlineColors = cardOutlineColors,
                                outlineAlphaByte = cardOutlineAlpha
                            )
                        }
                    }
                    // Children are walked here with inCard true, and the return skips the generic
                    // recursion below so they are not visited twice.
                    for (i in 0 until view.childCount) walk(view.getChildAt(i), true)
                    return
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) walk(view.getChildAt(i), inCard)
            }
        }
        walk(root, false)
    }

    /**
     * Uses the secondary color, made opaque, when it is nonzero and differs from the opaque
     * accent. Otherwise it rotates the accent's hue by 42°, raises saturation to at least 0.45 and
     * keeps value within 0.45–0.96. For example, HSV(200, 0.3, 1.0) becomes HSV(242, 0.45, 0.96).
     * Alpha is forced before comparing, so a secondary that differs only in alpha counts as equal.
     */
    internal fun gradientEndColor(accent: Int, secondary: Int): Int {
        val start = accent or 0xff000000.toInt()
        val explicit = if (secondary != 0) secondary or 0xff000000.toInt() else 0
        if (explicit != 0 && explicit != start) return explicit
        val hsv = FloatArray(3)
        Color.colorToHSV(start, hsv)
        hsv[0] = (hsv[0] + 42f) % 360f
        hsv[1] = hsv[1].coerceAtLeast(0.45f)
        hsv[2] = hsv[2].coerceIn(0.45f, 0.96f)
        return Color.HSVToColor(0xff, hsv)
    }

    /**
     * Blends two colors in HSV along the shorter hue arc. For a start at hue 350 and an end at 20,
     * the delta of −330 wraps to +30, giving hue (350 + 15 + 360) % 360 = 5. Saturation is
     * averaged with a floor of 0.48. Value is averaged plus 0.08, with a floor of 0.52, so the
     * middle stop stays bright.
     */
    internal fun gradientMidColor(startColor: Int, endColor: Int): Int {
        val start = FloatArray(3)
        val end = FloatArray(3)
        Color.colorToHSV(startColor or 0xff000000.toInt(), start)
        Color.colorToHSV(endColor or 0xff000000.toInt(), end)
        var delta = end[0] - start[0]
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        val hue = (start[0] + delta * 0.5f + 360f) % 360f
        val hsv = floatArrayOf(
            hue,
            ((start[1] + end[1]) * 0.5f).coerceIn(0.48f, 1f),
            ((start[2] + end[2]) * 0.5f + 0.08f).coerceIn(0.52f, 1f)
        )
        return Color.HSVToColor(0xff, hsv)
    }

    /**
     * Adds a card with three switches to the settings screen, unless one is already present. The
     * card goes right after the background-color layout when it exists. Otherwise it goes into a
     * vertical LinearLayout inside a scroll view, then into the first vertical LinearLayout with
     * two or more children, and as a last resort to attachSettingsCard. If attachSettingsCard
     * reports failure the card is dropped and no preview is styled.
     */
    internal fun injectWidgetColorControls(activity: Activity) {
        val root = activity.window?.decorView as? ViewGroup ?: return
        if (root.findViewWithTag<View>(INJECTED_TAG) != null) return
        val contentRoot = activity.findViewById<ViewGroup>(android.R.id.content) ?: root
        val theme = ThemeLinkReader.link
        val night = isNight(activity)
        val accent = theme.enhancements.deviceCareAccent(night).takeIf { it != 0 } ?: 0xff4d8bff.toInt()
        // The secondary falls back to the accent. gradientEndColor then sees two equal colors and
        // returns the hue-rotated end instead.
        val secondary = theme.enhancements.secondary(night).takeIf { it != 0 } ?: accent
        val surface = theme.enhancements.surface(night).takeIf { it != 0 } ?: if (night) 0xff1a1e28.toInt() else 0xffffffff.toInt()
        val textPrimary = theme.enhancements.textPrimary(night).takeIf { it != 0 } ?: if (night) 0xffffffff.toInt() else 0xff14161a.toInt()
        val textSecondary = theme.enhancements.textSecondary(night).takeIf { it != 0 } ?: if (night) 0xffb0b6c4.toInt() else 0xff555b66.toInt()
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // These defaults follow the link's flags, while the widget hook defaults the accent toggle
        // to true.
        var useAccent = prefs.getBoolean(KEY_USE_ACCENT, theme.enhancements.active)
        var useGradient = prefs.getBoolean(KEY_USE_GRADIENT, theme.enhancements.deviceCareWidgetGradient)
        var optimizePage = prefs.getBoolean(KEY_OPTIMIZE_PAGE, theme.enhancements.deviceCarePageOptimize)

        val insertBeforeId = activity.resources.getIdentifier(
            "glance_widget_settings_bg_color_layout", "id", activity.packageName
        )
        val insertBeforeView = if (insertBeforeId != 0) activity.findViewById<View>(insertBeforeId) else null
        val target = insertBeforeView?.parent as? ViewGroup
            ?: findScrollLinearLayout(contentRoot)
            ?: findFirstLinearLayout(contentRoot)

        val cardOutlineColors = theme.enhancements.cardOutlineColors(night)
        val cardStrokeWidthDp = theme.enhancements.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f
        val companionSurfaceStyle = theme.enhancements.effectiveCompanionSurfaceStyle()

        val container = LinearLayout(activity).apply {
            tag = INJECTED_TAG
            orientation = LinearLayout.VERTICAL
            val padding = dpInt(activity, 14f)
            setPadding(padding, padding, padding, padding)
            // An empty link style resolves to gradient or outlined, following the gradient toggle
            // as it stood when the card was built.
            background = makeCardDrawable(
                activity,
                surface,
                cardOutlineColors?.firstOrNull() ?: accent,
                secondary,
                companionSurfaceStyle.ifEmpty { if (useGradient) "gradient" else "outlined" },
                cardStrokeWidthDp,
                radiusDp = 20f,
                night = night,
                outlineColors = cardOutlineColors
            )
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                val margin = dpInt(activity, 12f)
                setMargins(margin, margin, margin, margin)
            }
        }
        val title = TextView(activity).apply {
            text = "Theme Colors (Accent & Gradient)"
            textSize = 15f
            setTextColor(textPrimary)
            setTypeface(typeface, Typeface.BOLD)
        }
        val note = TextView(activity).apply {
            text = "Color Device Care widgets and dashboard gradients with your theme."
            textSize = 12f
            setTextColor(textSecondary)
            setPadding(0, dpInt(activity, 2f), 0, dpInt(activity, 10f))
        }
        container.addView(title)
        container.addView(note)

        // Per-session records of preview changes. Each entry pairs the view's prior drawable with
        // the one applied, and updatePreview undoes them before restyling.
        val savedPreviews = WeakHashMap<View, Pair<Drawable?, Drawable?>>()
        val savedBrushIcons = WeakHashMap<ImageView, SavedBrushIcon>()
        val gradientEndAccent = gradientEndColor(accent, secondary)
        // Reverts the previous preview styling, then rebuilds the card background and, if the
        // accent toggle is on, styles the preview again. Views and icons are reverted only while
        // they still show the drawable set here, so any later change made by the app is kept. With
        // the accent toggle off, previews are simply left restored.
        fun updatePreview() {
            savedPreviews.forEach { (view, saved) ->
                val (original, applied) = saved
                if (view.background == applied) view.background = original
            }
            savedPreviews.clear()
            savedBrushIcons.forEach { (icon, saved) ->
                if (icon.drawable === saved.themed) {
                    icon.setImageDrawable(saved.original)
                    icon.imageTintList = saved.originalTint
                    icon.colorFilter = saved.originalColorFilter
                }
            }
            savedBrushIcons.clear()
            container.background = makeCardDrawable(
                activity,
                surface,
                cardOutlineColors?.firstOrNull() ?: accent,
                gradientEndAccent,
                companionSurfaceStyle.ifEmpty { if (useGradient && useAccent) "gradient" else "outlined" },
                cardStrokeWidthDp,
                radiusDp = 20f,
                night = night,
                outlineColors = cardOutlineColors
            )
            if (useAccent) {
                styleWidgetPreviewInActivity(
                    root,
                    accent,
                    gradientEndAccent,
                    useGradient,
                    night,
                    savedPreviews,
                    savedBrushIcons
                )
            }
        }

        // Each row pairs a weighted label with a switch. isChecked is set before the listener is
        // attached, so building the row never triggers onChange or a preference write.
        fun addToggle(label: String, initial: Boolean, onChange: (Boolean) -> Unit) {
            val row = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dpInt(activity, 6f), 0, dpInt(activity, 6f))
            }
            val text = TextView(activity).apply {
                this.text = label
                textSize = 14f
                setTextColor(textPrimary)
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val sw = Switch(activity).apply {
                isChecked = initial
                setOnCheckedChangeListener { _, checked -> onChange(checked) }
            }
            row.addView(text)
            row.addView(sw)
            container.addView(row)
        }

        addToggle("Use Theme Accent Color", useAccent) {
            useAccent = it
            // apply() updates the in-memory preferences at once, so readers in the same process
            // see the new value immediately.
            prefs.edit().putBoolean(KEY_USE_ACCENT, it).apply()
            updatePreview()
        }
        addToggle("Use Theme Gradient Fill", useGradient) {
            useGradient = it
            prefs.edit().putBoolean(KEY_USE_GRADIENT, it).apply()
            updatePreview()
        }
        addToggle("Color optimize Device Care page", optimizePage) {
            optimizePage = it
            prefs.edit().putBoolean(KEY_OPTIMIZE_PAGE, it).apply()
            // enhanceDashboardScreen reads the preference rather than this local variable. Writing
            // first therefore lets the pass restyle or restore according to the new state.
            runCatching { enhanceDashboardScreen(activity, contentRoot) }
        }

        if (target != null) {
            // Inserts right after the anchor layout, capped at the child count. Without an anchor
            // the card is appended at the end.
            val idx = insertBeforeView?.let { (target.indexOfChild(it) + 1).coerceAtMost(target.childCount) } ?: target.childCount
            target.addView(container, idx)
        } else if (!attachSettingsCard(activity, container, true)) {
            return
        }
        // The first preview pass runs only after the card is attached, so that it reflects the
        // stored toggles.
        updatePreview()
    }

    /**
     * Depth-first search for a view whose id name mentions a widget or glance preview or a preview
     * container. The first such view on each branch is styled, and its subtree is not searched for
     * further previews. The preview gets a 22 dp rounded background, a diagonal gradient or a
     * solid accent, plus a thin white stroke. The old and new backgrounds are recorded before the
     * brush icons inside it are styled.
     */
    private fun styleWidgetPreviewInActivity(
        root: View,
        accent: Int,
        secondary: Int,
        useGradient: Boolean,
        night: Boolean,
        previews: MutableMap<View, Pair<Drawable?, Drawable?>>,
        brushIcons: MutableMap<ImageView, SavedBrushIcon>
    ) {
        val name = if (root.id != View.NO_ID) {
            runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull().orEmpty().lowercase()
        } else ""
        val isPreview = name.contains("widget_preview") ||
            name.contains("glance_preview") ||
            name.contains("preview_container")
        if (!isPreview) {
            if (root is ViewGroup) {
                for (i in 0 until root.childCount) {
                    styleWidgetPreviewInActivity(
                        root.getChildAt(i), accent, secondary, useGradient, night, previews, brushIcons
                    )
                }
            }
            return
        }
        val applied = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(root.context, 22f)
            if (useGradient) {
                orientation = GradientDrawable.Orientation.TL_BR
                colors = intArrayOf(accent, secondary)
            } else {
                setColor(accent)
            }
            setStroke(
                dpInt(root.context, 1.25f),
                withAlpha(Color.WHITE, if (night) 70 else 110)
            )
        }
        previews[root] = root.background to applied
        root.background = applied
        // Colors dark at night are lifted by resolveBrushGradientColors so the icon stays visible
        // on a dark preview.
        val brush = resolveBrushGradientColors(accent, secondary, night)
        styleBrushIconsInPreview(root, brush.first, brush.second, brushIcons)
    }

    /**
     * Substring hints, matched against lowercase ids, resource names and content descriptions. The
     * entry with a space can only match description text.
     */
    private val BRUSH_KEYWORDS = listOf(
        "optimize", "brush", "broom", "clean", "sweep", "boost",
        "one_button", "onebutton", "ic_opt", "btn_icon", "free_up", "free up"
    )

    /**
     * Any hit rules a target out as a brush. Because matching is by substring, short entries also
     * hit longer names that contain them.
     */
    private val BACKGROUND_KEYWORDS = listOf(
        "background", "back_ground", "_bg", "bg_", "shape", "round", "corner",
        "rect", "pill", "card", "container", "surface", "frame", "panel",
        "plate", "stroke", "border", "outline", "shadow", "scrim", "dim", "mask",
        "blur", "ripple", "divider", "track", "progress", "storage", "memory",
        "ram", "battery", "wallpaper", "selector"
    )

    /**
     * Empty text never matches. Otherwise the text is lowercased before each keyword test.
     */
    private fun matchesAnyKeyword(text: String, keywords: List<String>): Boolean {
        if (text.isEmpty()) return false
        val lower = text.lowercase()
        return keywords.any { lower.contains(it) }
    }

    /**
     * These drawable types are treated as backgrounds whatever they show. Bitmap and vector icons
     * fall through to false.
     */
    private fun isBackgroundShapeDrawable(drawable: Drawable): Boolean = when (drawable) {
        is GradientDrawable -> true
        is ShapeDrawable -> true
        is android.graphics.drawable.ColorDrawable -> true
        is android.graphics.drawable.NinePatchDrawable -> true
        is android.graphics.drawable.RippleDrawable -> true
        else -> false
    }

    /**
     * Draws a mutated copy at 24×24 and counts pixels whose alpha exceeds 128. The drawable is a
     * plate if all four corners are opaque or if more than 78% of the pixels are. A glyph covering
     * 300 of 576 pixels (0.52) with clear corners is not a plate, while a filled rectangle is.
     * Returns false if the bitmap cannot be created, and always recycles the bitmap.
     */
    private fun isFilledBackgroundPlate(drawable: Drawable): Boolean {
        val size = 24
        val bmp = runCatching { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888) }.getOrNull()
            ?: return false
        try {
            val c = Canvas(bmp)
            val copy = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
            copy.setBounds(0, 0, size, size)
            // The color filter is removed on the copy, so the coverage test sees the drawable's
            // own alpha.
            copy.colorFilter = null
            copy.draw(c)
            val pixels = IntArray(size * size)
            bmp.getPixels(pixels, 0, size, 0, 0, size, size)
            var opaque = 0
            pixels.forEach { if (Color.alpha(it) > 128) opaque++ }
            val ratio = opaque.toFloat() / pixels.size
            val corners = Color.alpha(pixels[0]) > 128 &&
                Color.alpha(pixels[size - 1]) > 128 &&
                Color.alpha(pixels[pixels.size - size]) > 128 &&
                Color.alpha(pixels[pixels.size - 1]) > 128
            return corners || ratio > 0.78f
        } finally {
            bmp.recycle()
        }
    }

    /**
     * Used when a variant shows no text or progress and no target carries a brush hint. A target
     * is rejected if it is hidden, transparent, hinted as a background, lacks an image source or
     * cannot be loaded. It is also rejected if it is a shape-type drawable, has an aspect ratio
     * outside 0.55–1.8 (96×40, at 2.4, fails) or is a filled plate. Drawables with no intrinsic
     * size skip the aspect test.
     */
    private fun isPlausibleCompactBrushIcon(ctx: Context, target: RemoteImageTarget): Boolean {
        if (target.isHidden || target.isAlphaZero || target.hasBackgroundHint) return false
        if (target.resId == 0 && target.icon == null && target.bitmap == null) return false
        val drawable = loadTargetDrawable(ctx, target) ?: return false
        if (isBackgroundShapeDrawable(drawable)) return false
        val w = drawable.intrinsicWidth
        val h = drawable.intrinsicHeight
        if (w > 0 && h > 0) {
            val ratio = w.toFloat() / h.toFloat()
            if (ratio < 0.55f || ratio > 1.8f) return false
        }
        return !isFilledBackgroundPlate(drawable)
    }

    /**
     * Queued actions that would recolor or replace the image after the new bitmap is set.
     */
    private val TINT_AND_IMAGE_METHODS = setOf(
        "setImageTintList",
        "setImageTintMode",
        "setColorFilter",
        "setImageResource",
        "setImageIcon",
        "setImageBitmap"
    )

    /**
     * Edits the RemoteViews' private action list in place through reflection. It removes image,
     * tint and color-filter actions aimed at the target view, so that on apply nothing replaces or
     * re-tints the gradient bitmap added afterwards. A SetDrawableTint aimed at the view's
     * background is kept.
     */
    private fun stripConflictingImageActions(rv: RemoteViews, targetViewId: Int) {
        val actions = getFieldValue(rv, "mActions") as? MutableList<Any?> ?: return
        val iterator = actions.iterator()
        while (iterator.hasNext()) {
            val action = iterator.next() ?: continue
            // Actions without a readable view id get −1 and never match.
            val viewId = getFieldValue(action, "mViewId", "viewId") as? Int ?: -1
            if (viewId != targetViewId) continue
            if (action.javaClass.simpleName == "SetDrawableTint") {
                val targetBackground = getFieldValue(action, "mTargetBackground", "targetBackground") as? Boolean
                if (targetBackground != true) iterator.remove()
                continue
            }
            val methodName = getFieldValue(action, "mMethodName", "methodName") as? String ?: continue
            if (methodName in TINT_AND_IMAGE_METHODS) iterator.remove()
        }
    }

    /**
     * Renders a gradient version of the target's own drawable, or the generic brush bitmap when it
     * cannot be loaded. It then strips conflicting actions, neutralizes the filter and the tint,
     * and sets the bitmap. Returns false if stripping or setting the bitmap throws. Failures of
     * the inner filter and tint calls do not change the result.
     */
    private fun applyGradientToRemoteBrushTarget(
        ctx: Context,
        target: RemoteImageTarget,
        brushStart: Int,
        brushEnd: Int
    ): Boolean {
        val drawable = loadTargetDrawable(ctx, target)
        // 48 dp clamped to 96–160 px; at density 2.625 this gives 126 px.
        val size = dpInt(ctx, 48f).coerceIn(96, 160)
        val bitmap = drawable?.let { renderGradientIconBitmap(it, brushStart, brushEnd, size, size) }
            ?: buildWidgetBrushGradientBitmap(ctx, brushStart, brushEnd)
        return runCatching {
            stripConflictingImageActions(target.ownerRv, target.viewId)
            runCatching { target.ownerRv.setInt(target.viewId, "setColorFilter", 0) }
            runCatching { target.ownerRv.setColorStateList(target.viewId, "setImageTintList", null) }
            target.ownerRv.setImageViewBitmap(target.viewId, bitmap)
        }.isSuccess
    }

    /**
     * Drawable names in the widget's own package, tried in order as the source shape for the
     * fallback brush bitmap.
     */
    private val BRUSH_DRAWABLE_NAMES = listOf(
        "ic_optimize", "ic_widget_optimize", "sm_ic_optimize", "ic_clean",
        "ic_brush", "ic_broom", "widget_ic_optimize", "glance_ic_optimize",
        "ic_dc_optimize", "dc_ic_optimize", "ic_device_care_optimize", "tw_ic_optimize"
    )
    /**
     * View ids on the root RemoteViews tried as a last resort when no scanned target was themed.
     */
    private val BRUSH_VIEW_IDS = listOf(
        "widget_optimize_icon", "optimize_icon", "btn_optimize", "widget_btn_optimize",
        "clean_icon", "brush_icon", "broom_icon", "one_button_icon",
        "widget_clean_icon", "widget_one_button_icon", "iv_optimize", "optimize_btn_icon",
        "glance_optimize_icon", "sm_widget_optimize_icon"
    )
    /**
     * Widget background view ids that get the gradient bitmap or a tint in variants that show text
     * or progress.
     */
    private val BG_CANDIDATE_IDS = listOf(
        "widget_background", "glance_widget_background", "widget_bg", "background_image", "sm_widget_bg"
    )

    /**
     * Any of these methods marks the view as a progress view when a variant is classified.
     */
    private val PROGRESS_METHODS = setOf(
        "setProgress", "setMax", "setIndeterminate",
        "setProgressTintList", "setProgressDrawable"
    )

    /**
     * Gathers everything scanned for one view in one RemoteViews. The image source fields, the
     * name hints and the hidden or transparent flags are filled in as actions are read. order
     * holds the position of the latest image action, so among fallbacks the most recent one wins.
     */
    private data class RemoteImageTarget(
        val ownerRv: RemoteViews,
        val viewId: Int,
        var order: Int = 0,
        var resId: Int = 0,
        var icon: Icon? = null,
        var bitmap: Bitmap? = null,
        var idName: String = "",
        var resName: String = "",
        var contentDesc: String = "",
        var isHidden: Boolean = false,
        var isAlphaZero: Boolean = false,
        var hasTint: Boolean = false
    ) {
        // Uses only id and resource names. A content description alone never marks a background.
        val hasBackgroundHint: Boolean
            get() = matchesAnyKeyword(idName, BACKGROUND_KEYWORDS) ||
                matchesAnyKeyword(resName, BACKGROUND_KEYWORDS)

        val hasBrushHint: Boolean
            get() = matchesAnyKeyword(idName, BRUSH_KEYWORDS) ||
                matchesAnyKeyword(resName, BRUSH_KEYWORDS) ||
                matchesAnyKeyword(contentDesc, BRUSH_KEYWORDS)
    }

    /**
     * Returns an empty string for 0, for NO_ID, and for ids that cannot be resolved in this
     * Context's resources.
     */
    private fun safeResourceName(ctx: Context, resId: Int): String =
        if (resId != 0 && resId != View.NO_ID) {
            runCatching { ctx.resources.getResourceEntryName(resId).lowercase() }.getOrDefault("")
        } else ""

    /**
     * Tries each name in turn, searching the class and then its superclasses. The first declared
     * field found ends the search, and if reading it fails the result is null without trying the
     * remaining names.
     */
    private fun getFieldValue(target: Any, vararg fieldNames: String): Any? {
        for (name in fieldNames) {
            var clazz: Class<*>? = target.javaClass
            while (clazz != null) {
                val field = runCatching { clazz.getDeclaredField(name) }.getOrNull()
                if (field != null) {
                    return runCatching {
                        field.isAccessible = true
                        field.get(target)
                    }.getOrNull()
                }
                clazz = clazz.superclass
            }
        }
        return null
    }

    /**
     * Flattens a RemoteViews into leaf layouts by following its sized map or list and its
     * landscape and portrait variants. A RemoteViews that has children is replaced by them in the
     * output. The identity map prevents cycles and duplicates. For example, a root with landscape
     * L and portrait P yields [L, P].
     */
    private fun collectSizeVariants(rootRv: RemoteViews): List<RemoteViews> {
        val out = ArrayList<RemoteViews>()
        val seen = IdentityHashMap<RemoteViews, Boolean>()

        fun expand(rv: RemoteViews) {
            if (seen.put(rv, true) != null) return
            val children = ArrayList<RemoteViews>()
            when (val sized = getFieldValue(rv, "mSizedRemoteViews")) {
                is Iterable<*> -> sized.filterIsInstance<RemoteViews>().forEach { children.add(it) }
                is Map<*, *> -> sized.values.filterIsInstance<RemoteViews>().forEach { children.add(it) }
                else -> {}
            }
            (getFieldValue(rv, "mLandscape") as? RemoteViews)?.let { children.add(it) }
            (getFieldValue(rv, "mPortrait") as? RemoteViews)?.let { children.add(it) }
            if (children.isEmpty()) out.add(rv) else children.forEach { expand(it) }
        }

        expand(rootRv)
        return out
    }

    /**
     * Some bitmap actions store an index into the RemoteViews' bitmap cache instead of the bitmap
     * itself. A null, negative or out-of-range index yields null.
     */
    private fun resolveBitmapFromCache(rv: RemoteViews, bitmapId: Int?): Bitmap? {
        if (bitmapId == null || bitmapId < 0) return null
        val cache = getFieldValue(rv, "mBitmapCache") ?: return null
        val bitmaps = getFieldValue(cache, "mBitmaps") as? List<*> ?: return null
        return bitmaps.getOrNull(bitmapId) as? Bitmap
    }

    /**
     * Results of scanning one variant. Keys pair the owning RemoteViews' identity hash with a view
     * id, so equal ids in nested RemoteViews stay apart. The id-only sets cover the whole variant
     * and are used for background ids set on the variant itself. actionOrder increases across all
     * nested RemoteViews.
     */
    private class VariantScan {
        var actionOrder = 0
        val referencedViewIds = mutableSetOf<Int>()
        val hiddenOrZeroAlphaViewIds = mutableSetOf<Int>()
        val hiddenOrZeroAlphaKeys = mutableSetOf<Pair<Int, Int>>()
        val textViewKeys = mutableSetOf<Pair<Int, Int>>()
        val progressViewKeys = mutableSetOf<Pair<Int, Int>>()
        val targets = linkedMapOf<Pair<Int, Int>, RemoteImageTarget>()
    }

    /**
     * Reads every action of the variant and of its nested added RemoteViews. It records text,
     * progress, visibility, alpha and image actions. Visibility and alpha actions update targets
     * that already exist, and also hiddenOrZeroAlphaKeys, which later filtering checks for targets
     * created afterwards. A later VISIBLE removes the key but leaves the id in the id-only hidden
     * set.
     */
    private fun scanVariantTree(ctx: Context, variantRv: RemoteViews, night: Boolean): VariantScan {
        val scan = VariantScan()
        val seen = IdentityHashMap<RemoteViews, Boolean>()

        fun scanRv(rv: RemoteViews) {
            if (seen.put(rv, true) != null) return
            val rvId = System.identityHashCode(rv)
            val actions = getFieldValue(rv, "mActions") as? List<*> ?: return

            // Creates a target when its key is first referenced and gives it the next order
            // number.
            fun ensureTarget(key: Pair<Int, Int>, owner: RemoteViews, viewId: Int): RemoteImageTarget =
                scan.targets.getOrPut(key) {
                    RemoteImageTarget(
                        ownerRv = owner,
                        viewId = viewId,
                        order = scan.actionOrder++,
                        idName = safeResourceName(ctx, viewId)
                    )
                }

            for (action in actions) {
                if (action == null) continue
                val className = action.javaClass.simpleName
                val viewId = getFieldValue(action, "mViewId", "viewId") as? Int ?: -1
                // Ids of 0 and −1 are not recorded as referenced.
                if (viewId != -1 && viewId != 0) scan.referencedViewIds.add(viewId)
                val key = rvId to viewId

                if (className == "ViewGroupActionAdd") {
                    val nested = getFieldValue(action, "mNestedViews", "nestedViews") as? RemoteViews
                    if (nested != null) scanRv(nested)
                    continue
                }

                // A SetDrawableTint on the image itself marks the view as tinted, which makes it
                // more icon-like when fallbacks are chosen.
                if (className == "SetDrawableTint") {
                    val targetBackground = getFieldValue(action, "mTargetBackground", "targetBackground") as? Boolean
                    if (targetBackground == true) continue
                    if (viewId == -1) continue
                    val target = ensureTarget(key, rv, viewId)
                    target.hasTint = true
                    continue
                }

                val method = getFieldValue(action, "mMethodName", "methodName") as? String ?: continue
                // Reflection actions keep their argument under one of two field names. Day/night
                // actions hold two values instead; the one matching night mode is preferred, with
                // the other as fallback.
                val value = getFieldValue(action, "mValue", "value")
                    ?: if (night) getFieldValue(action, "mDarkValue") ?: getFieldValue(action, "mLightValue")
                    else getFieldValue(action, "mLightValue") ?: getFieldValue(action, "mDarkValue")

                when {
                    method == "setText" -> {
                        val text = value as? CharSequence
                        // Blank text does not count as visible text.
                        if (!text.isNullOrBlank()) scan.textViewKeys.add(key)
                    }
                    method in PROGRESS_METHODS -> scan.progressViewKeys.add(key)
                    method == "setVisibility" -> {
                        when (value as? Int) {
                            View.GONE, View.INVISIBLE -> {
                                scan.hiddenOrZeroAlphaViewIds.add(viewId)
                                scan.hiddenOrZeroAlphaKeys.add(key)
                                scan.targets[key]?.isHidden = true
                            }
                            View.VISIBLE -> {
                                scan.hiddenOrZeroAlphaKeys.remove(key)
                                scan.targets[key]?.isHidden = false
                            }
                            else -> {}
                        }
                    }
                    method == "setImageAlpha" -> {
                        // A value that is not an Int skips the rest of this action.
                        val alpha = value as? Int ?: continue
                        if (alpha == 0) {
                            scan.hiddenOrZeroAlphaViewIds.add(viewId)
                            scan.hiddenOrZeroAlphaKeys.add(key)
                            scan.targets[key]?.isAlphaZero = true
                        } else if (alpha > 0) {
                            scan.hiddenOrZeroAlphaKeys.remove(key)
                            scan.targets[key]?.isAlphaZero = false
                        }
                    }
                    method == "setAlpha" -> {
                        val alpha = value as? Float ?: continue
                        // An alpha of 0.02 or less counts as invisible; 0.01 hides a view, while
                        // 0.5 makes it visible again.
                        if (alpha <= 0.02f) {
                            scan.hiddenOrZeroAlphaViewIds.add(viewId)
                            scan.hiddenOrZeroAlphaKeys.add(key)
                            scan.targets[key]?.isAlphaZero = true
                        } else if (alpha > 0.02f) {
                            scan.hiddenOrZeroAlphaKeys.remove(key)
                            scan.targets[key]?.isAlphaZero = false
                        }
                    }
                    method == "setContentDescription" -> {
                        val desc = (value as? CharSequence)?.toString()?.trim().orEmpty()
                        if (desc.isNotEmpty() && viewId != -1) {
                            ensureTarget(key, rv, viewId).contentDesc = desc.lowercase()
                        }
                    }
                    method == "setImageTintList" || method == "setColorFilter" -> {
                        if (viewId != -1) ensureTarget(key, rv, viewId).hasTint = true
                    }
                    method == "setImageResource" -> {
                        // The resource id comes from the action's value or from a dedicated field,
                        // whichever is present.
                        val resId = value as? Int ?: (getFieldValue(action, "mResId", "resId") as? Int ?: 0)
                        if (resId != 0 && viewId != -1) {
                            val target = ensureTarget(key, rv, viewId)
                            target.resId = resId
                            target.resName = safeResourceName(ctx, resId)
                            // The order is refreshed so that the latest image action decides which
                            // target is most recent.
                            target.order = scan.actionOrder++
                        }
                    }
                    method == "setImageIcon" -> {
                        val icon = value as? Icon
                        if (icon != null && viewId != -1) {
                            // Reading the type or resId can throw for some icons, so any failure
                            // counts as no resource.
                            val iconResId = runCatching {
                                if (icon.type == Icon.TYPE_RESOURCE) icon.resId else 0
                            }.getOrDefault(0)
                            val target = ensureTarget(key, rv, viewId)
                            target.icon = icon
                            if (iconResId != 0) {
                                target.resId = iconResId
                                target.resName = safeResourceName(ctx, iconResId)
                            }
                            target.order = scan.actionOrder++
                        }
                    }
                    method == "setImageBitmap" -> {
                        // Looks for the bitmap in the action's own field, then in its value, then
                        // in the bitmap cache by index.
                        val bitmap = getFieldValue(action, "mBitmap", "bitmap") as? Bitmap
                            ?: value as? Bitmap
                            ?: resolveBitmapFromCache(rv, getFieldValue(action, "mBitmapId", "bitmapId") as? Int)
                        if (bitmap != null && viewId != -1) {
                            val target = ensureTarget(key, rv, viewId)
                            target.bitmap = bitmap
                            target.order = scan.actionOrder++
                        }
                    }
                }
            }
        }

        scanRv(variantRv)
        return scan
    }

    /**
     * Tries the resource id, then the Icon, then the bitmap. Resource ids are resolved against
     * this Context's resources.
     */
    private fun loadTargetDrawable(ctx: Context, target: RemoteImageTarget): Drawable? {
        if (target.resId != 0) {
            val d = runCatching { ctx.resources.getDrawable(target.resId, ctx.theme) }.getOrNull()
            if (d != null) return d
        }
        target.icon?.let { icon ->
            runCatching { icon.loadDrawable(ctx) }.getOrNull()?.let { return it }
        }
        target.bitmap?.let { return BitmapDrawable(ctx.resources, it) }
        return null
    }

    /**
     * The end color comes from gradientEndColor. At night, both colors are brightened if they are
     * too dark to see.
     */
    internal fun resolveBrushGradientColors(accent: Int, secondary: Int, night: Boolean): Pair<Int, Int> {
        val start = accent or 0xff000000.toInt()
        val end = gradientEndColor(start, secondary)
        if (!night) return start to end
        return liftIfTooDark(start) to liftIfTooDark(end)
    }

    /**
     * Colors with relative luminance of 0.14 or more are returned unchanged. Darker ones get a
     * value of at least 0.66 and a saturation of at least 0.45. For example, HSV(240, 1, 0.3), far
     * below 0.14, becomes HSV(240, 1, 0.66).
     */
    private fun liftIfTooDark(color: Int): Int {
        if (Color.luminance(color) >= 0.14f) return color
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[2] = hsv[2].coerceAtLeast(0.66f)
        hsv[1] = hsv[1].coerceAtLeast(0.45f)
        return Color.HSVToColor(0xff, hsv)
    }

    /**
     * Recolors a drawable's shape with a three-stop diagonal gradient, keeping its alpha. The size
     * comes from the intrinsic dimensions, or the fallback, clamped to 1–256 px. It is then scaled
     * up so the longer side reaches minSizePx. A 24×24 icon with a minimum of 126 scales by 5.25
     * to 126×126, while a 300×100 icon is clamped to 256×100 and needs no scaling.
     */
    internal fun renderGradientIconBitmap(
        drawable: Drawable,
        startColor: Int,
        endColor: Int,
        fallbackSizePx: Int = 96,
        minSizePx: Int = 0
    ): Bitmap {
        var w = drawable.intrinsicWidth.takeIf { it > 0 } ?: fallbackSizePx
        var h = drawable.intrinsicHeight.takeIf { it > 0 } ?: fallbackSizePx
        w = w.coerceIn(1, 256)
        h = h.coerceIn(1, 256)
        if (minSizePx > 0) {
            val maxSide = maxOf(w, h)
            if (maxSide < minSizePx) {
                val scale = minSizePx.toFloat() / maxSide.toFloat()
                w = (w * scale).toInt().coerceIn(1, 256)
                h = (h * scale).toInt().coerceIn(1, 256)
            }
        }
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A mutated copy is drawn, so clearing the filter and the tint never touches the drawable
        // the caller still shows.
        val icon = drawable.constantState?.newDrawable()?.mutate() ?: drawable.mutate()
        icon.setBounds(0, 0, w, h)
        icon.colorFilter = null
        runCatching { icon.setTintList(null) }
        // The offscreen layer limits the SRC_IN fill to the icon's own pixels.
        val saveCount = canvas.saveLayer(0f, 0f, w.toFloat(), h.toFloat(), null)
        icon.draw(canvas)
        val c0 = startColor or 0xff000000.toInt()
        val c1 = endColor or 0xff000000.toInt()
        val c2 = gradientMidColor(c0, c1)
        // SRC_IN keeps the icon's alpha mask and replaces its colors with the gradient.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            shader = LinearGradient(
                0f, 0f, w.toFloat(), h.toFloat(),
                intArrayOf(c0, c2, c1),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
        canvas.restoreToCount(saveCount)
        return bitmap
    }

    /**
     * Prefers a known brush drawable from the package, rendered through renderGradientIconBitmap
     * at 48 dp clamped to 96–160 px. When none of the names resolves, it draws a built-in brush
     * shape filled with the gradient.
     */
    private fun buildWidgetBrushGradientBitmap(ctx: Context, startColor: Int, endColor: Int): Bitmap {
        val size = dpInt(ctx, 48f).coerceIn(96, 160)
        for (name in BRUSH_DRAWABLE_NAMES) {
            val id = ctx.resources.getIdentifier(name, "drawable", ctx.packageName)
            if (id == 0) continue
            val drawable = runCatching { ctx.resources.getDrawable(id, ctx.theme) }.getOrNull() ?: continue
            return renderGradientIconBitmap(drawable, startColor, endColor, size, size)
        }
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val c0 = startColor or 0xff000000.toInt()
        val c1 = endColor or 0xff000000.toInt()
        val c2 = gradientMidColor(c0, c1)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            shader = LinearGradient(
                0f, 0f, size.toFloat(), size.toFloat(),
                intArrayOf(c0, c2, c1),
                floatArrayOf(0f, 0.5f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        // Brush glyph drawn on a 24-unit grid: handle, ferrule, then bristles.
        val s = size / 24f
        // At a size of 126, s is 5.25, so the handle spans x 55.65–73.5 px and y 16.8–55.65 px.
        canvas.drawRoundRect(
            RectF(10.6f * s, 3.2f * s, 14f * s, 10.6f * s),
            1.5f * s,
            1.5f * s,
            paint
        )
        val top = Path().apply {
            moveTo(7.4f * s, 11.4f * s)
            lineTo(17.2f * s, 11.4f * s)
            lineTo(17.2f * s, 10f * s)
            quadTo(17.2f * s, 8.6f * s, 15.8f * s, 8.6f * s)
            lineTo(8.8f * s, 8.6f * s)
            quadTo(7.4f * s, 8.6f * s, 7.4f * s, 10f * s)
            close()
        }
        canvas.drawPath(top, paint)
        val bristles = Path().apply {
            moveTo(7.2f * s, 12.8f * s)
            lineTo(17.4f * s, 12.8f * s)
            quadTo(17.4f * s, 17.6f * s, 15.6f * s, 19.6f * s)
            quadTo(15f * s, 20.2f * s, 13.8f * s, 20.2f * s)
            lineTo(12.8f * s, 20.2f * s)
            lineTo(13.6f * s, 17.4f * s)
            lineTo(12.2f * s, 17.4f * s)
            lineTo(11.4f * s, 20.2f * s)
            lineTo(9.8f * s, 20.2f * s)
            lineTo(10.6f * s, 17.4f * s)
            lineTo(9.2f * s, 17.4f * s)
            lineTo(8.4f * s, 20.2f * s)
            lineTo(6.6f * s, 20.2f * s)
            quadTo(5.2f * s, 20.2f * s, 5.4f * s, 18.8f * s)
            quadTo(6.8f * s, 16.4f * s, 7.2f * s, 12.8f * s)
            close()
        }
        canvas.drawPath(bristles, paint)
        return bitmap
    }

    /**
     * themed is compared by identity in updatePreview, so an icon is restored only while it still
     * shows this drawable.
     */
    private data class SavedBrushIcon(
        val original: Drawable?,
        val originalTint: ColorStateList?,
        val originalColorFilter: ColorFilter?,
        val themed: Drawable
    )

    /**
     * Collects visible ImageViews with drawables inside the preview and notes whether any progress
     * bars or text exist. Icons matching brush hints are used first. Failing that, if the preview
     * shows progress or text (or has no fallback icons), only the first fallback icon that is its
     * parent's sole child and not a filled plate is used. If the preview shows neither and has
     * fallback icons, the last fallback icon is used. Each chosen icon is replaced by a 96 px
     * gradient bitmap after its originals are recorded.
     */
    private fun styleBrushIconsInPreview(
        root: View,
        accent: Int,
        secondary: Int,
        brushIcons: MutableMap<ImageView, SavedBrushIcon>
    ) {
        val explicitBrushIcons = mutableListOf<ImageView>()
        val fallbackIcons = mutableListOf<ImageView>()
        var hasProgressBars = false
        var hasPreviewText = false

        fun collect(view: View) {
            // Invisible views and the injected card end the walk for their whole subtree.
            if (view.tag == INJECTED_TAG || view.visibility != View.VISIBLE) return
            when (view) {
                is ProgressBar -> hasProgressBars = true
                is TextView -> if (!view.text.isNullOrBlank()) hasPreviewText = true
                is ImageView -> {
                    val idName = when {
                        view.id == View.NO_ID -> ""
                        else -> runCatching { view.resources.getResourceEntryName(view.id) }
                            .getOrNull().orEmpty().lowercase()
                    }
                    val contentDesc = view.contentDescription?.toString()?.lowercase().orEmpty()
                    // The parent's content description is also checked for brush keywords.
                    val siblingDesc = (view.parent as? View)?.contentDescription?.toString()?.lowercase().orEmpty()
                    val matchesBrush = matchesAnyKeyword(idName, BRUSH_KEYWORDS) ||
                        matchesAnyKeyword(contentDesc, BRUSH_KEYWORDS) ||
                        matchesAnyKeyword(siblingDesc, BRUSH_KEYWORDS)
                    val drawable = view.drawable
                    if (drawable != null) {
                        when {
                            matchesBrush -> explicitBrushIcons.add(view)
                            // Views whose id hints at a background are dropped from both lists.
                            matchesAnyKeyword(idName, BACKGROUND_KEYWORDS) -> {}
                            isBackgroundShapeDrawable(drawable) -> {}
                            else -> fallbackIcons.add(view)
                        }
                    }
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) collect(view.getChildAt(i))
            }
        }
        collect(root)

        val targets = when {
            explicitBrushIcons.isNotEmpty() -> explicitBrushIcons
            hasProgressBars || hasPreviewText || fallbackIcons.isEmpty() -> {
                val soleChildIcon = fallbackIcons.firstOrNull { icon ->
                    val parent = icon.parent as? ViewGroup
                    parent != null &&
                        parent.childCount == 1 &&
                        icon.drawable?.let { !isFilledBackgroundPlate(it) } == true
                }
                listOfNotNull(soleChildIcon)
            }
            else -> listOf(fallbackIcons.last())
        }

        targets.forEach { imageView ->
            val source = imageView.drawable ?: return@forEach
            val sizePx = 96
            val bitmap = renderGradientIconBitmap(source, accent, secondary, sizePx)
            val gradientDrawable: Drawable = BitmapDrawable(imageView.resources, bitmap)
            brushIcons[imageView] = SavedBrushIcon(
                original = source,
                originalTint = imageView.imageTintList,
                originalColorFilter = imageView.colorFilter,
                themed = gradientDrawable
            )
            // The tint and the filter are cleared so the gradient bitmap is shown in its own
            // colors.
            imageView.imageTintList = null
            imageView.colorFilter = null
            imageView.setImageDrawable(gradientDrawable)
        }
    }

    /**
     * For each size variant, scans its actions, then gives the chosen brush targets gradient
     * bitmaps. In variants that show text or progress, it also replaces or tints the listed
     * background views. Returns the number of brush targets themed. When none were, the first
     * listed brush view id that exists on the root receives a generic brush bitmap, which counts
     * as one.
     */
    internal fun applyAdaptiveWidgetTheme(
        ctx: Context,
        rootRv: RemoteViews,
        accent: Int,
        secondary: Int,
        night: Boolean,
        useGradientBg: Boolean,
        widgetWDp: Float = 320f,
        widgetHDp: Float = 140f
    ): Int {
        val (brushStart, brushEnd) = resolveBrushGradientColors(accent, secondary, night)
        var appliedCount = 0

        for (variant in collectSizeVariants(rootRv)) {
            val scan = scanVariantTree(ctx, variant, night)
            // Text or progress on views whose keys are hidden or transparent does not count. A
            // variant whose only setText targets a hidden view, and which has no progress, is
            // icon-only.
            val noVisibleText = scan.textViewKeys.minus(scan.hiddenOrZeroAlphaKeys).isEmpty()
            val noVisibleProgress = scan.progressViewKeys.minus(scan.hiddenOrZeroAlphaKeys).isEmpty()
            // Variants with no visible text or progress views only carry the icon.
            val iconOnly = noVisibleText && noVisibleProgress

            val targets = scan.targets.entries
                .filter { (key, target) ->
                    !target.isHidden && !target.isAlphaZero && key !in scan.hiddenOrZeroAlphaKeys
                }
                .map { it.value }

            val candidates = linkedSetOf<RemoteImageTarget>()
            // A brush hint qualifies only without a background hint and with some image source.
            targets.filter { !it.hasBackgroundHint && it.hasBrushHint &&
                    (it.resId != 0 || it.icon != null || it.bitmap != null) }
                .forEach { candidates.add(it) }
            if (iconOnly && candidates.isEmpty()) {
                val plausible = targets.filter { isPlausibleCompactBrushIcon(ctx, it) }
                when {
                    plausible.size == 1 -> candidates.add(plausible.first())
                    plausible.size > 1 -> {
                        // Among several plausible icons, tinted ones are preferred, and within the
                        // chosen group the latest image action wins.
                        val iconLike = plausible.filter { it.hasTint }
                        val fallback = iconLike.maxByOrNull { it.order }
                            ?: plausible.maxByOrNull { it.order }
                        fallback?.let { candidates.add(it) }
                    }
                }
            }

            for (target in candidates) {
                if (applyGradientToRemoteBrushTarget(ctx, target, brushStart, brushEnd)) {
                    appliedCount++
                }
            }

            if (!iconOnly) {
                // Lazy, so the bitmap is built at most once per variant and only if a background
                // id qualifies.
                val gradientBgLazy = lazy {
                    if (useGradientBg) {
                        buildWidgetGradientBackgroundBitmap(ctx, accent, secondary, widgetWDp, widgetHDp)
                    } else null
                }
                for (name in BG_CANDIDATE_IDS) {
                    val bgId = ctx.resources.getIdentifier(name, "id", ctx.packageName)
                    // The id must exist in the package, be referenced by this variant's actions,
                    // and never be hidden or transparent anywhere in it.
                    if (bgId == 0 || bgId !in scan.referencedViewIds || bgId in scan.hiddenOrZeroAlphaViewIds) continue
                    val bitmap = gradientBgLazy.value
                    if (bitmap != null) {
                        // Clears any filter, then sets the gradient bitmap. If either call throws,
                        // the fallback is a color filter using a 35% blend toward the secondary at
                        // alpha 232.
                        val applied = runCatching {
                            variant.setInt(bgId, "setColorFilter", 0)
                            variant.setImageViewBitmap(bgId, bitmap)
                        }.isSuccess
                        if (!applied) {
                            runCatching {
                                variant.setInt(
                                    bgId, "setColorFilter",
                                    withAlpha(blend(accent, secondary, 0.35f), 232)
                                )
                            }
                        }
                    } else {
                        // With the gradient off, the background is tinted with the accent at alpha
                        // 232.
                        runCatching { variant.setInt(bgId, "setColorFilter", withAlpha(accent, 232)) }
                    }
                }
            }
        }

        if (appliedCount > 0) return appliedCount

        // Nothing matched in the scanned variants: try the well-known brush view ids on the root.
        val fallbackBitmapLazy = lazy {
            buildWidgetBrushGradientBitmap(ctx, brushStart, brushEnd)
        }
        // RemoteViews only queues these actions, so the first id that exists as a resource in the
        // package is used, whether or not that view is in the layout. The fallback bitmap is built
        // at most once.
        for (name in BRUSH_VIEW_IDS) {
            val viewId = ctx.resources.getIdentifier(name, "id", ctx.packageName)
            if (viewId == 0) continue
            val applied = runCatching {
                rootRv.setInt(viewId, "setColorFilter", 0)
                runCatching { rootRv.setColorStateList(viewId, "setImageTintList", null) }
                rootRv.setImageViewBitmap(viewId, fallbackBitmapLazy.value)
            }.isSuccess
            if (applied) return appliedCount + 1
        }
        return appliedCount
    }

    /**
     * Pre-order search for a ScrollView, or a class whose name contains NestedScrollView, whose
     * first child is a vertical LinearLayout.
     */
    private fun findScrollLinearLayout(v: View): LinearLayout? {
        if (v is ScrollView || v.javaClass.simpleName.contains("NestedScrollView", ignoreCase = true)) {
            val child = (v as? ViewGroup)?.getChildAt(0)
            if (child is LinearLayout && child.orientation == LinearLayout.VERTICAL) {
                return child
            }
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val r = findScrollLinearLayout(v.getChildAt(i))
                if (r != null) return r
            }
        }
        return null
    }

    private fun findFirstLinearLayout(v: View): LinearLayout? {
        // Pre-order search, so the root itself can match. Two or more children are required.
        if (v is LinearLayout && v.orientation == LinearLayout.VERTICAL && v.childCount >= 2) return v
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val r = findFirstLinearLayout(v.getChildAt(i))
                if (r != null) return r
            }
        }
        return null
    }

    /**
     * The page is optimized only when both the stored preference and the link flag allow it.
     */
    internal fun isPageOptimizationEnabled(prefEnabled: Boolean, linkEnabled: Boolean): Boolean =
        prefEnabled && linkEnabled

    /**
     * Only the fields relevant to a view's type are filled when it is saved. The rest stay null
     * and are not used when that type is restored.
     */
    private data class SavedDashboardView(
        val background: Drawable? = null,
        val progressDrawable: Drawable? = null,
        val progressTint: ColorStateList? = null,
        val progressBgTint: ColorStateList? = null,
        val textColors: ColorStateList? = null,
        val shader: Shader? = null,
        val imageTint: ColorStateList? = null
    )
}
