/*
 * Extends the camera app from inside its own process: boolean feature lookups can be forced to
 * true, a themed Camera Labs card is added to the camera settings screen, and a drawn framing
 * guide can be laid over the viewfinder. install hooks the Application and Activity lifecycle
 * methods plus matching getters on the feature classes, and each lifecycle hook records the
 * application context that the flag hook later needs to read the labs preferences. Resumed
 * activities go into a weak set. Each resume and every ThemeLinkReader change then run
 * syncActivity, which adds or removes the card or the overlay according to the labs master
 * switches. The dialog writes choices to one SharedPreferences file, which the flag hook reads on
 * each lookup and the overlay reads on its next sync.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.ralveto.qstiles.ThemeLinkReader

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Camera Labs hooks for Samsung Camera: feature flag overrides, a settings
 * entry that opens the labs dialog, and a viewfinder framing guide overlay.
 */
object SamsungCameraHooks {

    /**
     * One preferences file name is shared by the dialog (writer), FeatureOverrideHook and
     * syncFramingGuideOverlay (readers), so all three must use this same constant to see each
     * other's values.
     */
    private const val PREFS = "ralveto_camera_labs"
    /**
     * Marker tag for the settings card; injectDeveloperMenuEntry and syncActivity look it up under
     * the decor view to avoid duplicates and to remove a stale card.
     */
    private const val INJECTED_TAG = "ralveto_camera_labs_entry"
    /**
     * Marker tag used to find and reuse, or remove, the single overlay view inside the activity's
     * content root.
     */
    private const val GUIDE_OVERLAY_TAG = "ralveto_camera_framing_guide"
    private const val KEY_FRAMING_GUIDE = "framing_guide"

    /**
     * key is the boolean preference written by the dialog switch; flagName is compared with the
     * argument of a hooked feature getter, either a String or an enum constant's name.
     */
    data class LabOption(val key: String, val title: String, val summary: String, val flagName: String)

    /**
     * The order here is the order of switch rows in the dialog, and the whole list is also the
     * search space for flag overrides.
     */
    internal val OPTIONS = listOf(
        LabOption("focus_peaking", "Focus peaking", "Highlight in-focus edges in the viewfinder.", "FOCUS_PEAKING"),
        LabOption("histogram", "Histogram", "Show a brightness histogram in the viewfinder.", "HISTOGRAM"),
        LabOption("zebra_pattern", "Exposure zebra stripes", "Highlight overexposed areas in Pro viewfinder modes.", "ZEBRA_PATTERN"),
    )

    /**
     * Pairs of stored preference value to radio label; the first element is what gets persisted
     * and what onDraw switches on.
     */
    internal val FRAMING_GUIDES: List<Pair<String, String>> = listOf(
        "none" to "Off (Default)",
        "thirds" to "Rule of Thirds (3×3)",
        "golden" to "Golden Ratio (Phi Grid)",
        "cinema" to "2.39:1 Cinema Scope Crop",
        "square" to "1:1 Square Frame Guide",
    )

    /**
     * Derived once from FRAMING_GUIDES so that adding a guide there automatically makes its key
     * valid.
     */
    private val VALID_FRAMING_GUIDES = FRAMING_GUIDES.map { it.first }.toSet()
    /**
     * Any stored value not in the list falls back to "none": null gives "none", an unknown
     * "spiral" gives "none", and "thirds" stays "thirds".
     */
    internal fun normalizeFramingGuide(value: String?): String =
        value?.takeIf { it in VALID_FRAMING_GUIDES } ?: "none"

    /**
     * Set backed by a WeakHashMap so that holding an activity here never keeps it alive after it
     * is destroyed; it is wrapped synchronized because hooks and the change listener may touch it
     * from different threads.
     */
    private val activeActivities = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    )

    /**
     * Guards the ThemeLinkReader listener so that repeated install calls register it at most once.
     */
    private val changeListenerRegistered = AtomicBoolean(false)

    /**
     * Returns how many hooks were installed. Each group sits in its own runCatching, so a failure
     * in one group does not stop the others and its hooks simply are not counted.
     */
    fun install(classLoader: ClassLoader): Int {
        var count = 0
        count += SettingsAppHooks.install("com.sec.android.app.camera", classLoader)
        // compareAndSet flips the flag and registers in one atomic step, so two concurrent
        // installs cannot both add a listener.
        if (changeListenerRegistered.compareAndSet(false, true)) {
            ThemeLinkReader.addChangeListener {
                refreshActiveActivities()
            }
        }
        // hookAllMethods returns the set of hooked members, and its size is added to the total.
        runCatching { count += XposedBridge.hookAllMethods(Application::class.java, "onCreate", AppCreateHook).size }
        runCatching {
            // The Activity onCreate and onResume hooks share one runCatching, so if the first
            // throws, the second is not attempted.
            count += XposedBridge.hookAllMethods(Activity::class.java, "onCreate", ActivityCreateHook).size
            count += XposedBridge.hookAllMethods(Activity::class.java, "onResume", SettingsInjectHook).size
        }
        // Several candidate class names are tried; on a given build the absent ones throw
        // ClassNotFoundException, which is swallowed, and only the classes that exist contribute
        // hooks.
        listOf(
            "com.samsung.android.camera.feature.Feature",
            "com.sec.android.app.camera.feature.Feature",
            "com.samsung.android.camera.core2.util.Feature",
        ).forEach { name ->
            runCatching {
                // Passing false for initialize loads the class without running its static
                // initializers; only methods passing isBooleanFeatureGetter are hooked, and each
                // success adds one to the count.
                Class.forName(name, false, classLoader).declaredMethods
                    .filter { isBooleanFeatureGetter(it) }
                    .forEach { m -> if (runCatching { XposedBridge.hookMethod(m, FeatureOverrideHook) }.isSuccess) count++ }
            }
        }
        return count
    }

    /**
     * Matches a single-argument getter named get, getBoolean or isSupported that takes a String or
     * enum and returns a primitive or boxed boolean. For example, getBoolean(String): boolean
     * matches, while get(String, boolean) is rejected by the parameter count.
     */
    internal fun isBooleanFeatureGetter(method: Method): Boolean =
        method.name in setOf("get", "getBoolean", "isSupported") &&
            method.parameterCount == 1 &&
            (method.parameterTypes[0] == String::class.java || method.parameterTypes[0].isEnum) &&
            (method.returnType == Boolean::class.javaPrimitiveType || method.returnType == Boolean::class.javaObjectType)

    private object FeatureOverrideHook : XC_MethodHook() {
        // Runs before the original getter. Setting param.result skips the original and returns
        // true; if any check fails it returns without touching result, so the original method
        // decides as usual.
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                // A String argument is used as is and an enum argument by its name; any other
                // argument type returns from beforeHookedMethod immediately.
                val flag = when (val first = param.args?.firstOrNull()) {
                    is String -> first
                    is Enum<*> -> first.name
                    else -> return
                }
                // Flags not listed in OPTIONS are never overridden.
                val opt = OPTIONS.firstOrNull { it.flagName == flag } ?: return
                val link = ThemeLinkReader.link.enhancements
                if (!link.active || !link.cameraLabsEnabled) return
                // Without an application context the preferences cannot be read, so the lookup
                // keeps its original value.
                val ctx = resolveAppContext() ?: return
                // Only a true preference forces the flag on; a false or missing one never forces
                // it off.
                if (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(opt.key, false)) {
                    param.result = true
                }
            }
        }
    }

    private object AppCreateHook : XC_MethodHook() {
        /**
         * Runs after Application.onCreate so the context handed to captureAppContext belongs to a
         * fully created application.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val app = param.thisObject as? Context ?: return@runCatching
                captureAppContext(app)
            }
        }
    }

    private object ActivityCreateHook : XC_MethodHook() {
        /**
         * Captures the context before each Activity.onCreate, covering processes where the
         * Application hook did not take effect.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val activity = param.thisObject as? Activity ?: return@runCatching
                captureAppContext(activity.applicationContext)
            }
        }
    }

    private object SettingsInjectHook : XC_MethodHook() {
        /**
         * Runs after onResume: it records the activity for later theme refreshes and schedules a
         * sync.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // This return leaves afterHookedMethod itself, skipping the sync for non-activity
                // receivers.
                val activity = param.thisObject as? Activity ?: return
                captureAppContext(activity.applicationContext)
                synchronized(activeActivities) { activeActivities.add(activity) }
                // The posted runnable holds only a weak reference, so an activity destroyed before
                // the runnable runs can still be collected, and the runnable then does nothing.
                val activityRef = WeakReference(activity)
                // Posting defers the sync to a later pass of the view's message queue, after
                // onResume has returned.
                activity.window?.decorView?.post {
                    val currentContext = activityRef.get() ?: return@post
                    syncActivity(currentContext)
                }
            }
        }
    }

    private fun refreshActiveActivities() {
        // The set is copied under its lock, and the copy is iterated without the lock, so posting
        // work never happens while the set is locked.
        val snapshot = synchronized(activeActivities) { activeActivities.toList() }
        snapshot.forEach { activity ->
            if (activity.isFinishing || activity.isDestroyed) return@forEach
            // Each sync is posted to the activity's own decor view so the view changes run on that
            // view's thread, whatever thread called the listener.
            activity.window?.decorView?.post {
                runCatching { syncActivity(activity) }
            }
        }
    }

    /**
     * Chooses one of two paths by class name: settings screens get the card added or removed, and
     * activities whose name ends in ".Camera" or contains "CameraActivity" get the overlay synced.
     * Any other activity is left untouched.
     */
    private fun syncActivity(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) return
        val className = activity.javaClass.name
        val isSettingsActivity = isSettingsActivityClassName(className)
        // The settings check comes first, so a class whose name matches both patterns is treated
        // only as a settings screen.
        val isViewfinderCandidate = !isSettingsActivity && (
            className.endsWith(".Camera") || className.contains("CameraActivity", ignoreCase = true)
        )
        val enhancements = ThemeLinkReader.link.enhancements
        // The settings entry and the framing guide both follow the same
        // master switches; when either is off, whatever is on-screen is removed.
        val labsActive = enhancements.active && enhancements.cameraLabsEnabled

        if (isSettingsActivity) {
            if (labsActive) {
                runCatching { injectDeveloperMenuEntry(activity) }
            } else {
                runCatching {
                    // Removing by tag keeps settings screens from showing the card after the
                    // master switches are turned off while the screen is open.
                    val decor = activity.window?.decorView as? ViewGroup ?: return
                    decor.findViewWithTag<View>(INJECTED_TAG)?.let { stale ->
                        (stale.parent as? ViewGroup)?.removeView(stale)
                    }
                }
            }
            return
        }
        if (isViewfinderCandidate) {
            // The helper itself tears down the overlay when labsActive is
            // false, so no need to duplicate that check here.
            runCatching { syncFramingGuideOverlay(activity, labsActive) }
        }
    }

    /**
     * Substring test: any fully qualified name containing either fragment, including subclasses
     * with longer names, counts as a settings screen.
     */
    internal fun isSettingsActivityClassName(cls: String): Boolean {
        return cls.contains("CameraSettingActivity") || cls.contains("FeaturesSettingActivity")
    }

    /**
     * Adds the Camera Labs entry card to the camera settings screen, once per
     * window.
     */
    internal fun injectDeveloperMenuEntry(activity: Activity) {
        // The tag check looks under the decor view, so it prevents duplicates only while
        // attachSettingsCard leaves the card somewhere under that view.
        val decor = activity.window?.decorView as? ViewGroup ?: return
        if (decor.findViewWithTag<View>(INJECTED_TAG) != null) return

        val ctx = activity
        val link = ThemeLinkReader.link.enhancements
        val night = FrameworkUiHooks.isNight(ctx)
        // Theme colors of 0 are treated as unset, and each one is replaced by a fixed fallback
        // chosen by day or night mode.
        val accent = link.accent(night).takeIf { it != 0 } ?: 0xFFFFB300.toInt()
        val surface = link.surface(night).takeIf { it != 0 }
            ?: if (night) 0xFF1A1E28.toInt() else 0xFFFFFFFF.toInt()
        val textPri = link.textPrimary(night).takeIf { it != 0 }
            ?: if (night) 0xFFFFFFFF.toInt() else 0xFF14161A.toInt()
        val textSec = link.textSecondary(night).takeIf { it != 0 }
            ?: if (night) 0xFFB0B6C4.toInt() else 0xFF555B66.toInt()
        val outlineColors = link.cardOutlineColors(night)
        // A width of zero or less from the theme falls back to 1.5 dp.
        val outlineWidth = link.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f

        val card = LinearLayout(ctx).apply {
            tag = INJECTED_TAG
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = FrameworkUiHooks.dpInt(ctx, 14f)
            setPadding(pad, pad, pad, pad)
            background = FrameworkUiHooks.makeCardDrawable(
                ctx,
                surface = surface,
                accent = outlineColors?.firstOrNull() ?: accent,
                secondary = link.secondary(night).takeIf { it != 0 } ?: accent,
                style = link.effectiveCompanionSurfaceStyle().ifEmpty { "outlined" },
                strokeDp = outlineWidth,
                radiusDp = 20f,
                night = night,
                outlineColors = outlineColors,
            )
            // The colors resolved here are passed to the dialog, so the dialog matches the card's
            // theme at the moment the card was built.
            setOnClickListener { showCameraLabsDialog(activity, accent, surface, textPri, textSec, night) }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        val textColumn = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the text column take all remaining space, which pushes
            // the OPEN label to the right edge.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        textColumn.addView(TextView(ctx).apply {
            text = "Camera Labs · Viewfinder aids"
            textSize = 15f
            setTextColor(textPri)
            setTypeface(typeface, Typeface.BOLD)
        })
        textColumn.addView(TextView(ctx).apply {
            text = "Focus peaking, histogram, zebra stripes, and framing guides."
            textSize = 12f
            setTextColor(textSec)
        })
        card.addView(textColumn)
        card.addView(TextView(ctx).apply {
            text = "OPEN"
            textSize = 12f
            setTextColor(accent)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(FrameworkUiHooks.dpInt(ctx, 10f), 0, 0, 0)
        })
        // Mounted through the shared settings card injector.
        FrameworkUiHooks.attachSettingsCard(activity, card)
    }

    /**
     * Builds the Camera Labs dialog: one native [Switch] per lab option,
     * tinted via [FrameworkUiHooks.tintCompoundButton], a framing guide
     * picker and a reset button.
     */
    private fun showCameraLabsDialog(
        activity: Activity, accent: Int, surface: Int,
        textPri: Int, textSec: Int, night: Boolean,
    ) {
        // The preferences are read from the activity, which shares the app's private preferences
        // file, so the values match those read through the application context by the flag hook.
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val ctx = activity
        val scroll = ScrollView(ctx)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = FrameworkUiHooks.dpInt(ctx, 18f)
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(surface)
        }
        // Keeps each switch with its preference key so that Reset can clear both the stored value
        // and the visible toggle.
        val switches = mutableListOf<Pair<String, Switch>>()
        for (opt in OPTIONS) {
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, FrameworkUiHooks.dpInt(ctx, 8f), 0, FrameworkUiHooks.dpInt(ctx, 8f))
            }
            val labelColumn = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }
            labelColumn.addView(TextView(ctx).apply {
                text = opt.title
                textSize = 14.5f
                setTextColor(textPri)
                setTypeface(typeface, Typeface.BOLD)
            })
            labelColumn.addView(TextView(ctx).apply {
                text = opt.summary
                textSize = 12f
                setTextColor(textSec)
            })
            val sw = Switch(ctx).apply {
                // The initial state comes from the stored preference, and each toggle is written
                // back at once with apply(), with no need to press Done.
                isChecked = prefs.getBoolean(opt.key, false)
                FrameworkUiHooks.tintCompoundButton(this, accent, night)
                setOnCheckedChangeListener { _, checked ->
                    prefs.edit().putBoolean(opt.key, checked).apply()
                }
            }
            switches += opt.key to sw
            row.addView(labelColumn)
            row.addView(sw)
            root.addView(row)
        }

        // Framing Guide Chooser section
        val headerColor = if (FrameworkUiHooks.contrastRatio(accent, surface) >= 3.0) accent else textPri
        root.addView(TextView(ctx).apply {
            text = "Viewfinder Framing Guide"
            textSize = 13.5f
            setTextColor(headerColor)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, FrameworkUiHooks.dpInt(ctx, 10f), 0, FrameworkUiHooks.dpInt(ctx, 4f))
        })
        // The stored guide is normalized, so an unknown value checks the Off radio.
        val activeGuide = normalizeFramingGuide(prefs.getString(KEY_FRAMING_GUIDE, "none"))
        val radioGroup = RadioGroup(ctx)
        // -1 means the Off radio was not found; generateViewId only produces positive ids, so it
        // cannot collide.
        var offRadioId = -1
        FRAMING_GUIDES.forEach { (key, label) ->
            val radio = RadioButton(ctx).apply {
                id = View.generateViewId()
                // Remember the Off radio's id so the Reset button can
                // flip it without re-walking the group.
                if (key == "none") offRadioId = id
                text = label
                textSize = 13.5f
                setTextColor(textPri)
                isChecked = activeGuide == key
                FrameworkUiHooks.tintCompoundButton(this, accent, night)
                // The choice is persisted from the click listener rather than from the group, so
                // checking a radio from code does not write anything.
                setOnClickListener { prefs.edit().putString(KEY_FRAMING_GUIDE, key).apply() }
            }
            radioGroup.addView(radio)
        }
        root.addView(radioGroup)

        // Reset All — turns every OPTIONS toggle back to false and sets the
        // Framing Guide to "none", updating both the Switches and the
        // RadioGroup so the dialog doesn't show stale state.
        root.addView(Button(ctx).apply {
            text = "Reset all overrides to stock"
            setTextColor(headerColor)
            // All changes go through one editor committed by a single apply(). Because
            // RadioGroup.check does not fire the radio click listeners, the guide value "none"
            // must be written here explicitly.
            setOnClickListener {
                val editor = prefs.edit()
                for ((key, sw) in switches) {
                    editor.putBoolean(key, false)
                    // Clearing a switch also fires its change listener, which writes false on its
                    // own editor; the batch editor writes the same value.
                    sw.isChecked = false
                }
                editor.putString(KEY_FRAMING_GUIDE, "none")
                if (offRadioId != -1) radioGroup.check(offRadioId)
                editor.apply()
                Toast.makeText(activity, "Camera Labs reset to stock", Toast.LENGTH_SHORT).show()
            }
        })

        scroll.addView(root)
        // The Done button has no listener and just dismisses; there is nothing to commit, since
        // every control has already saved.
        AlertDialog.Builder(ctx)
            .setTitle("Camera Labs · Viewfinder aids")
            .setView(scroll)
            .setPositiveButton("Done", null)
            .show()
    }

    // ---------- Viewfinder Framing Guide overlay ----------

    /**
     * Paints / removes a translucent guide overlay on top of the Samsung
     * Camera's content root. Reuses the existing overlay view across resumes
     * and updates it with the current guide. When the labs are off or the
     * guide is "none", the overlay is removed from the tree.
     */
    private fun syncFramingGuideOverlay(activity: Activity, labsActive: Boolean = true) {
        // Works on the android.R.id.content root and returns quietly when the activity has none.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A false labsActive forces "none", so turning off the master switches removes the overlay
        // whatever guide is stored.
        val guide = if (!labsActive) "none" else normalizeFramingGuide(prefs.getString(KEY_FRAMING_GUIDE, "none"))

        val existing = content.findViewWithTag<View>(GUIDE_OVERLAY_TAG)
        if (guide == "none") {
            (existing?.parent as? ViewGroup)?.removeView(existing)
            return
        }

        val link = ThemeLinkReader.link.enhancements
        // The night variant of the theme accent is always requested here, regardless of system
        // mode; 0 falls back to a fixed color.
        val accent = link.accent(true).takeIf { it != 0 } ?: 0xFFFFD54F.toInt()
        // An existing overlay is reused, so repeated resumes never stack overlays; a new one fills
        // the content root and is added only once.
        val overlay = (existing as? ViewfinderGuideOverlayView) ?: ViewfinderGuideOverlayView(activity).apply {
            tag = GUIDE_OVERLAY_TAG
            // Not clickable and not focusable, so touches and focus go to the camera views
            // underneath; it is also hidden from accessibility services.
            isClickable = false
            isFocusable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            content.addView(this)
        }
        // Applies the guide and accent to the overlay, whether it is new or reused.
        overlay.updateGuide(guide, accent)
    }

    /**
     * Draws the chosen guide inside a guide area that spans the whole view in one direction and
     * 12% to 78% of it in the other.
     */
    private class ViewfinderGuideOverlayView(context: Context) : View(context) {
        /**
         * Thin translucent white lines used by the thirds and golden grids.
         */
        private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = FrameworkUiHooks.dp(context, 1f)
            color = Color.argb(135, 255, 255, 255)
        }
        /**
         * Translucent black fill that darkens the bars outside the cinema crop.
         */
        private val cropShadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(72, 0, 0, 0)
        }
        /**
         * Outline used for the cinema crop edges and the square frame; updateGuide replaces its
         * color with the accent.
         */
        private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = FrameworkUiHooks.dp(context, 1.35f)
            color = Color.argb(180, 255, 213, 79)
        }
        private var guide: String = "none"

        /**
         * Sets the mode and the frame color, with the accent at alpha 185, then invalidates so the
         * next frame repaints.
         */
        fun updateGuide(mode: String, accentColor: Int) {
            guide = mode
            framePaint.color = FrameworkUiHooks.withAlpha(accentColor, 185)
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val full = width.toFloat()
            val fullH = height.toFloat()
            // Nothing is drawn before layout gives a size, or when the guide is "none".
            if (full <= 0f || fullH <= 0f || guide == "none") return
            // On a 1920×1080 landscape view the area is left 230.4, right 1497.6, top 0, bottom
            // 1080; on a 1080×1920 portrait view it is left 0, right 1080, top 230.4, bottom
            // 1497.6.
            val left = if (full > fullH) full * 0.12f else 0f
            val top = if (full > fullH) 0f else fullH * 0.12f
            val right = if (full > fullH) full * 0.78f else full
            val bottom = if (full > fullH) fullH else fullH * 0.78f
            // These locals shadow the View width and height, and from here on refer to the guide
            // area.
            val width = right - left
            val height = bottom - top

            when (guide) {
                "thirds" -> {
                    // Portrait 1080×1920: lines at x 360 and 720, and at y 652.8 and 1075.2 (area
                    // height 1267.2 split into thirds from top 230.4).
                    val x1 = left + width / 3f
                    val x2 = left + 2f * width / 3f
                    val y1 = top + height / 3f
                    val y2 = top + 2f * height / 3f
                    canvas.drawLine(x1, top, x1, bottom, linePaint)
                    canvas.drawLine(x2, top, x2, bottom, linePaint)
                    canvas.drawLine(left, y1, right, y1, linePaint)
                    canvas.drawLine(left, y2, right, y2, linePaint)
                }
                "golden" -> {
                    // Lines fall at 38.2% and 61.8% of the area; on a 1080-wide area they are at x
                    // 412.56 and 667.44.
                    val phi = 0.382f
                    val x1 = left + width * phi
                    val x2 = left + width * (1f - phi)
                    val y1 = top + height * phi
                    val y2 = top + height * (1f - phi)
                    canvas.drawLine(x1, top, x1, bottom, linePaint)
                    canvas.drawLine(x2, top, x2, bottom, linePaint)
                    canvas.drawLine(left, y1, right, y1, linePaint)
                    canvas.drawLine(left, y2, right, y2, linePaint)
                }
                "cinema" -> {
                    // The crop band is centered vertically in the area and capped at the area
                    // height. Portrait example: 1080 / 2.39 ≈ 451.9 high, centered on 864, giving
                    // edges at about 638.1 and 1089.9 with shaded bars above and below.
                    val cropHeight = (width / 2.39f).coerceAtMost(height)
                    val cropTop = (top + bottom) * 0.5f - cropHeight * 0.5f
                    val cropBottom = (top + bottom) * 0.5f + cropHeight * 0.5f
                    canvas.drawRect(left, top, right, cropTop, cropShadePaint)
                    canvas.drawRect(left, cropBottom, right, bottom, cropShadePaint)
                    canvas.drawLine(left, cropTop, right, cropTop, framePaint)
                    canvas.drawLine(left, cropBottom, right, cropBottom, framePaint)
                }
                "square" -> {
                    // The square's side is the shorter area dimension, centered in the area.
                    // Portrait example: side 1080, left 0, top (230.4 + 1497.6 − 1080) / 2 = 324.
                    val side = minOf(width, height)
                    val sLeft = (left + right - side) * 0.5f
                    val sTop = (top + bottom - side) * 0.5f
                    canvas.drawRect(sLeft, sTop, sLeft + side, sTop + side, framePaint)
                }
            }
        }
    }

    /**
     * Always stores the application context, never an activity, behind a weak reference, and
     * starts ThemeLinkReader with it; a null input does nothing.
     */
    private fun captureAppContext(context: Context?) {
        context?.applicationContext?.let {
            appContextRef = WeakReference(it)
            ThemeLinkReader.start(it)
        }
    }

    /**
     * Prefers the cached context. Otherwise it calls ActivityThread.currentApplication by
     * reflection and caches the result, and any reflection failure yields null.
     */
    private fun resolveAppContext(): Context? {
        appContextRef?.get()?.let { return it }
        return runCatching {
            val app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as? Context
            app?.applicationContext?.also { appContextRef = WeakReference(it) }
        }.getOrNull()
    }
    /**
     * Volatile because it is written by lifecycle hooks and read by feature-getter calls that may
     * run on other threads.
     */
    @Volatile private var appContextRef: WeakReference<Context>? = null

    /**
     * Returns true when an enabled lab option maps to [flagName], otherwise
     * null (no override).
     */
    internal fun evaluateFlagOverride(flagName: String, enabledKeys: Set<String>): Boolean? {
        // Example: flagName "HISTOGRAM" with enabledKeys {"histogram"} gives true, while
        // {"focus_peaking"} gives null. The result is never false, so a caller can only turn a
        // flag on, matching FeatureOverrideHook.
        return if (OPTIONS.any { it.key in enabledKeys && it.flagName == flagName }) true else null
    }
}
