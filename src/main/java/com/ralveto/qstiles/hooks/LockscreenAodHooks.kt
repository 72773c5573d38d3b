/*
 * Styles the lockscreen and AOD by hooking generic View, ImageView and TextView methods plus a few
 * keyguard classes, then choosing which views to touch by resource entry name, class name and
 * ancestry. Styling only runs while ThemeLinkReader.link has enhancements active and companion
 * unlocked, and native lock is off. Each styled view's original look is saved in a weak map, and
 * the guard hooks re-apply the theme look when the system resets it. A thread-local applying flag
 * is set during our own writes so the guards ignore them. On a theme change the listener restores
 * every saved original, clears those maps, then restyles the attached views.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.ThemeLinkReader
import com.ralveto.qstiles.TileColoursModule
import com.ralveto.shared.PinKeyPolygon
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Lockscreen / AOD styling hooks: clock, shortcuts, PIN keys, lock icon, fingerprint icon and pattern view.
 *
 * Every theme change fires [ThemeLinkReader.addChangeListener], which restores the captured original
 * appearance of every view we styled and then re-runs `applyTo` on the still attached views, so only
 * what is active in the new theme gets applied again.
 */
internal object LockscreenAodHooks {

    /**
     * Reflected Paint fields and primitive int color fields of one pattern view class, resolved
     * once and cached by PatternDrawHook.
     */
    private class PatternFields(
        val paintFields: List<Field>,
        val colorFields: List<Field>,
    )

    /**
     * Resolves the lockscreen clock typeface:
     * - "custom:<name>" loads the theme's own font file via [ThemeLinkReader.loadFont] (needs [context]).
     * - "default" / empty falls back to [fallbackCustomFont] when one is set (needs [context]).
     * - built-in presets ("serif", "mono", etc.); anything else returns null.
     */
    internal fun resolveClockTypeface(fontId: String, context: Context? = null, fallbackCustomFont: String = ""): Typeface? {
        /**
         * Custom font files can only be loaded with a context, so without one only the built-in
         * presets below can match.
         */
        if (context != null) {
            if (fontId.startsWith("custom:")) {
                val file = fontId.removePrefix("custom:")
                // When the font file fails to load this does not return, and the preset lookup
                // below has no "custom:" case, so the result is null.
                ThemeLinkReader.loadFont(context, file)?.let { return it }
            } else if ((fontId.isEmpty() || fontId == "default") && fallbackCustomFont.isNotEmpty()) {
                // Example: fontId "default" with fallbackCustomFont "a.ttf" loads a.ttf; if that
                // fails, "default" matches no preset and null is returned.
                ThemeLinkReader.loadFont(context, fallbackCustomFont)?.let { return it }
            }
        }
        /**
         * A null result leaves the TextView's current typeface as it is, because styleClockText
         * only assigns a non-null typeface.
         */
        return when (fontId) {
            "mono"        -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            "serif"       -> Typeface.create(Typeface.SERIF, Typeface.NORMAL)
            "rounded"     -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            "modern_sans" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "condensed"   -> Typeface.create("sans-serif-condensed", Typeface.BOLD)
            "script"      -> Typeface.create(Typeface.SERIF, Typeface.ITALIC)
            "pixel"       -> Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
            else          -> null
        }
    }

    /** PIN key ids that get the button look. */
    private val PIN_BUTTON_IDS = setOf(
        "key0", "key1", "key2", "key3", "key4", "key5", "key6", "key7", "key8", "key9",
        "key_enter", "key_enter_text", "delete_button", "key_del",
    )

    /** children of a PIN key; only recolored while walking their key, never styled as a key themselves. */
    private val PIN_CHILD_ONLY_IDS = setOf("digit_text", "klondike_text", "digit_image")

    /** set once a fingerprint view has been seen; gates the touch and tint hooks. */
    @Volatile private var hasTrackedFpViews = false

    /** set once a lock icon view has been styled; gates the tint guard. */
    @Volatile private var hasTrackedLockIcons = false

    /** fingerprint icon views seen on the keyguard. */
    private val trackedFpViews: MutableMap<View, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /** PIN keys whose background we replaced (for the background guard). */
    private val trackedPinButtons: MutableMap<View, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /** PIN key labels we recolored (for the digit color guard). */
    private val trackedPinTexts: MutableMap<TextView, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /** lock icon views that show our custom art. WeakHashMap self-cleans on view GC. */
    private val trackedLockIcons: MutableMap<ImageView, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * Last state per lock icon as decided by applyCustomLockBitmap (true means unlocked). The
     * Lottie and setImageDrawable hooks fall back to it when the new call gives no state signal.
     */
    private val lockIconUnlockedState: MutableMap<ImageView, Boolean> =
        Collections.synchronizedMap(WeakHashMap())

    /** original appearance of OEM views we modified, restored on theme change. */
    private val origPinBackgrounds: MutableMap<View, Drawable?> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Digit text colors and icon tints of PIN key children as they were before the first recolor;
     * a null tint is stored as a real entry so it can be restored.
     */
    private val origPinDigitColors: MutableMap<TextView, ColorStateList?> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Key tints recorded here are cleared and reassigned by the theme change listener in
     * KeyguardViewHook.
     */
    private val origPinImageTints: MutableMap<ImageView, ColorStateList?> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * Full image state of lock and fingerprint icons before our bitmap first replaced it, recorded
     * by captureOriginalImageIfNeeded.
     */
    private val origImageAppearances: MutableMap<ImageView, ImageAppearance> =
        Collections.synchronizedMap(WeakHashMap())

    // reentry flags: set while we apply our own styling so the guards ignore those calls
    private val applyingPin = ThreadLocal<Boolean>()
    /**
     * ThreadLocal.get returns null when unset, which is why every writer saves the outer value and
     * calls remove() rather than storing false.
     */
    private val applyingLockIcon = ThreadLocal<Boolean>()
    /**
     * Installs every hook group and returns how many methods were hooked. Each group sits in its
     * own runCatching, so a missing class or method drops only that group and the rest still
     * install.
     */
    fun install(classLoader: ClassLoader, isAodProcess: Boolean, isBiometricsProcess: Boolean = false): Int {
        var count = 0

        // A single KeyguardViewHook instance is created per install call, and its init registers
        // one theme change listener.
        runCatching {
            val cls = View::class.java
            val hook = KeyguardViewHook(isAodProcess, isBiometricsProcess)
            // onAttachedToWindow is hooked on the base View class, so it fires for every view
            // attached in the process; the hook filters by id and context.
            count += XposedBridge.hookAllMethods(cls, "onAttachedToWindow", hook).size
        }

        // lock / fingerprint icon: guard tint + color filter, re-apply our art when the image changes
        runCatching {
            // Both tint entry points share one guard, which runs before the call and can cancel
            // it.
            count += XposedBridge.hookAllMethods(ImageView::class.java, "setImageTintList", LockIconTintGuard).size
            count += XposedBridge.hookAllMethods(ImageView::class.java, "setColorFilter", LockIconTintGuard).size
            // Runs after the system swaps the drawable, so our state bitmap replaces whatever was
            // just set unless it is already ours.
            count += XposedBridge.hookAllMethods(ImageView::class.java, "setImageDrawable", LockIconImageHook).size
            // Resource based updates are classified by resource entry name rather than by drawable
            // class.
            count += XposedBridge.hookAllMethods(ImageView::class.java, "setImageResource", LockIconResourceHook).size
        }

        // Lottie lock icon animations
        if (!isAodProcess) {
            runCatching {
                // Loaded through the target class loader with initialize=false. If the class is
                // absent, forName throws and only the Lottie hooks are skipped.
                val lottie = Class.forName("com.airbnb.lottie.LottieAnimationView", false, classLoader)
                // setAnimation covers both the raw resource and the asset name overloads;
                // LockLottieHook tells them apart by argument type.
                count += XposedBridge.hookAllMethods(lottie, "setAnimation", LockLottieHook).size
                count += XposedBridge.hookAllMethods(lottie, "playAnimation", LockLottieHook).size
            }
        }

        // ── pin keys ────────────────────────────────────────────────────────────────────────────
        // guards re-apply our look when the system resets digit colors or key backgrounds, and the
        // keypad classes' own style refresh methods are hooked to restyle after them.
        if (!isAodProcess && !isBiometricsProcess) {
            runCatching {
                // Only the ColorStateList overload of setTextColor is hooked, resolved by exact
                // signature.
                XposedBridge.hookMethod(
                    TextView::class.java.getDeclaredMethod("setTextColor", ColorStateList::class.java),
                    PinDigitColorGuard
                )
                // hookMethod hooks a single method, so the count grows by one.
                count++
            }
            runCatching {
                // Every View's setBackgroundDrawable is hooked; PinBackgroundGuard returns at once
                // until a PIN key has been tracked.
                count += XposedBridge.hookAllMethods(View::class.java, "setBackgroundDrawable", PinBackgroundGuard).size
            }
            // Either keypad class may be missing from a given system; each is tried on its own.
            for (className in listOf(
                "com.android.keyguard.SecNumPadKey",
                "com.android.keyguard.NumPadKey",
            )) {
                runCatching {
                    val cls = Class.forName(className, false, classLoader)
                    // Each refresh method is hooked in its own runCatching, so one that fails to
                    // hook does not stop the others.
                    for (method in listOf("updateViewStyle", "reloadColors", "onFinishInflate", "onConfigurationChanged")) {
                        runCatching {
                            count += XposedBridge.hookAllMethods(cls, method, SecNumPadRefreshHook).size
                        }
                    }
                }
            }
        }

        // ── fingerprint touch animation ─────────────────────────────────────────────────────────
        // dispatchTouchEvent fires for every view on every touch, so the hook bails early unless the
        // view is a tracked fingerprint view.
        runCatching {
            // Installed in every process type, including AOD and biometrics, unlike the PIN and
            // pattern hooks.
            count += XposedBridge.hookAllMethods(View::class.java, "dispatchTouchEvent", FingerprintTouchAnimHook).size
        }

        // ── pattern lockscreen: recolor the path paints + cell colors, draw custom dot art ──────
        if (!isAodProcess && !isBiometricsProcess) {
            runCatching {
                // LockPatternView is a framework class, still looked up through the given class
                // loader.
                val cls = Class.forName("com.android.internal.widget.LockPatternView", false, classLoader)
                count += XposedBridge.hookAllMethods(cls, "onDraw", PatternDrawHook).size
            }
        }

        // The count only grows, so hooks that failed are simply not counted.
        return count
    }

    // ── clock ─────────────────────────────────────────────────────────────────────────────────
    // appearance of a system clock TextView before our styling, so a theme change can restore it.
    private class ClockAppearance(tv: TextView) {
        /**
         * Captured at construction, which applyTo does before the first styleClockText call, so
         * these are the system's own values.
         */
        private val colors = tv.textColors
        private val face = tv.typeface
        private val shader = tv.paint.shader
        private val shadowRadius = tv.shadowRadius
        private val shadowX = tv.shadowDx
        private val shadowY = tv.shadowDy
        private val shadowColor = tv.shadowColor
        private val background = tv.background

        /**
         * Called on a theme change before applyTo runs again, so a new theme starts from the
         * system look instead of stacking on the old one.
         */
        fun restore(tv: TextView) {
            tv.typeface = face
            tv.paint.shader = shader
            tv.setTextColor(colors)
            // If the original shadow radius was 0, setShadowLayer with radius 0 removes the shadow
            // we added.
            tv.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor)
            tv.background = background
            tv.invalidate()
        }
    }

    // appearance of a system ImageView before our art replaced it, so a theme change can restore it.
    private class ImageAppearance(iv: ImageView) {
        /**
         * Values are read once at construction; later changes to the view are not reflected.
         */
        private val drawable = iv.drawable
        private val tint = iv.imageTintList
        private val colorFilter = iv.colorFilter
        private val scaleType = iv.scaleType

        fun restore(iv: ImageView) {
            // The applying flag keeps LockIconImageHook from putting our art straight back when
            // the original drawable is reinstalled, and keeps LockIconTintGuard from dropping the
            // original tint or filter.
            val outer = applyingLockIcon.get()
            applyingLockIcon.set(true)
            try {
                iv.setImageDrawable(drawable)
                iv.imageTintList = tint
                iv.colorFilter = colorFilter
                iv.scaleType = scaleType
            } finally {
                // The outer value is restored so a nested call does not clear a flag an outer
                // caller still relies on.
                if (outer == null) applyingLockIcon.remove() else applyingLockIcon.set(outer)
            }
        }
    }

    /**
     * Attach hook that sorts views into roles, remembers them with their originals, and applies
     * the current theme. isAod and isBiometrics describe the process this instance was installed
     * in.
     */
    private class KeyguardViewHook(
        private val isAod: Boolean,
        private val isBiometrics: Boolean,
    ) : XC_MethodHook() {
        /**
         * Guards views, clocks and shortcutBackgrounds, which are plain WeakHashMaps, against
         * attach callbacks racing the theme change listener.
         */
        private val stateLock = Any()

        // views we styled plus their originals, so a theme change can restore the live screen
        // without waiting for the system to recreate them.
        private val views = WeakHashMap<View, Role>()
        /**
         * One saved appearance per clock view; it is cleared on a theme change so the next applyTo
         * captures it again after the restore.
         */
        private val clocks = WeakHashMap<TextView, ClockAppearance>()
        /**
         * containsKey is used for this map because a null original background is a valid value
         * that must still be restored.
         */
        private val shortcutBackgrounds = WeakHashMap<View, Drawable?>()

        /**
         * Listener order: snapshot and clear the saved originals, restore each on its view's
         * thread, then re-run applyTo. The restores are queued before the re-applies, so each view
         * is reset before it is restyled.
         */
        init {
            ThemeLinkReader.addChangeListener {
                val liveClocks: List<Pair<TextView, ClockAppearance>>
                val liveShortcuts: List<Pair<View, Drawable?>>
                val liveViews: List<Pair<View, Role>>
                // Snapshots are taken inside the lock and the views are touched outside it, so no
                // UI work happens while stateLock is held.
                synchronized(stateLock) {
                    liveClocks = clocks.entries.map { it.key to it.value }
                    clocks.clear()
                    liveShortcuts = shortcutBackgrounds.entries.map { it.key to it.value }
                    shortcutBackgrounds.clear()
                    // views is copied but not cleared, because its roles are needed for the
                    // re-apply below; weak keys drop views that have been collected.
                    liveViews = views.entries.map { it.key to it.value }
                }
                // Each module-level map is synchronized on itself, matching the
                // Collections.synchronizedMap lock, so iteration and clear cannot interleave with
                // writes.
                val liveOriginalPinBackgrounds = synchronized(origPinBackgrounds) {
                    origPinBackgrounds.entries.map { it.key to it.value }.also { origPinBackgrounds.clear() }
                }
                val liveOriginalPinDigitColors = synchronized(origPinDigitColors) {
                    origPinDigitColors.entries.map { it.key to it.value }.also { origPinDigitColors.clear() }
                }
                val liveOriginalPinImageTints = synchronized(origPinImageTints) {
                    origPinImageTints.entries.map { it.key to it.value }.also { origPinImageTints.clear() }
                }
                val liveOriginalImages = synchronized(origImageAppearances) {
                    origImageAppearances.entries.map { it.key to it.value }.also { origImageAppearances.clear() }
                }
                // Tracking is reset because the originals are about to be restored; stylePinButton
                // adds the keys again when they are restyled.
                trackedPinButtons.clear()
                trackedPinTexts.clear()
                // With these flags false, PinBackgroundGuard and PinDigitColorGuard return at once
                // until a PIN key is restyled.
                hasTrackedPinButtons = false
                hasTrackedPinTexts = false

                // Restores are scheduled per view through onViewThread, because the listener can
                // run off the main thread.
                for ((tv, original) in liveClocks) {
                    onViewThread(tv) { original.restore(tv) }
                }
                for ((view, original) in liveShortcuts) {
                    onViewThread(view) { setBackgroundKeepingPadding(view, original) }
                }
                // The PIN flag is held during the restore, so the background and color guards do
                // not restyle the key back to the old theme.
                for ((button, original) in liveOriginalPinBackgrounds) {
                    onViewThread(button) {
                        val outer = applyingPin.get()
                        applyingPin.set(true)
                        try {
                            setBackgroundKeepingPadding(button, original)
                        } finally {
                            if (outer == null) applyingPin.remove() else applyingPin.set(outer)
                        }
                    }
                }
                for ((text, original) in liveOriginalPinDigitColors) {
                    onViewThread(text) {
                        val outer = applyingPin.get()
                        applyingPin.set(true)
                        try {
                            text.setTextColor(original)
                        } finally {
                            if (outer == null) applyingPin.remove() else applyingPin.set(outer)
                        }
                    }
                }
                for ((image, original) in liveOriginalPinImageTints) {
                    onViewThread(image) {
                        val outer = applyingPin.get()
                        applyingPin.set(true)
                        try {
                            image.imageTintList = original
                        } finally {
                            if (outer == null) applyingPin.remove() else applyingPin.set(outer)
                        }
                    }
                }
                for ((image, original) in liveOriginalImages) {
                    onViewThread(image) { original.restore(image) }
                }

                // Re-applying reads the current ThemeLinkReader.link, so a theme that turns a
                // feature off leaves that view at its restored original.
                for ((v, role) in liveViews) {
                    onViewThread(v) {
                        // detached views are picked up again by their next attach
                        if (v.isAttachedToWindow) applyTo(v, role)
                    }
                }
            }
        }

        /** runs [action] on the main thread: directly if already there, else posted to the view or the main looper. */
        private fun onViewThread(view: View, action: () -> Unit) {
            // Views must be changed on the main thread. Comparing loopers tells whether the action
            // can run inline.
            val mainLooper = Looper.getMainLooper()
            if (Looper.myLooper() == mainLooper) {
                runCatching { action() }
            } else {
                // view.post can return false, for example for a view that is not attached. The
                // whole call is wrapped, so a throw also counts as not posted and falls back to
                // the main looper handler.
                val posted = runCatching { view.post { runCatching { action() } } }.getOrDefault(false)
                if (!posted) {
                    // Each action runs in its own runCatching, so one failing view does not stop
                    // the others.
                    Handler(mainLooper).post { runCatching { action() } }
                }
            }
        }

        /**
         * Called after every View.onAttachedToWindow in the process; any exception, such as an id
         * with no entry name, ends the callback quietly through runCatching.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val v = param.thisObject as? View ?: return@runCatching
                // Views with no id cannot be classified by name and are ignored.
                if (v.id == View.NO_ID) return@runCatching
                // The entry name is lowercased, so all substring checks below compare lowercase
                // text.
                val name = v.resources.getResourceEntryName(v.id).lowercase()
                // The first matching branch wins: a fingerprint id is never a lock icon, and a
                // clock needs a TextView. Example: "keyguard_clock_view" on a TextView is CLOCK,
                // while the same id on an ImageView falls through to later branches.
                val role = when {
                    isFingerprintId(name) -> Role.FINGERPRINT_ICON
                    v is ImageView && isLockIconId(name)   -> Role.LOCK_ICON
                    v is TextView && (
                        name.contains("keyguard_clock") ||
                        name.contains("clock_hour") ||
                        name.contains("clock_minute") ||
                        name.contains("aod_clock") ||
                        name.contains("lock_clock") ||
                        name.contains("digital_clock")
                    ) -> Role.CLOCK
                    // Shortcut ids are matched exactly for "left_button" and "right_button" and by
                    // substring otherwise.
                    name.contains("keyguard_shortcut") || name == "left_button" || name == "right_button" -> Role.SHORTCUT
                    // Checked last; isPinButtonId rejects digit_text, klondike_text and
                    // digit_image, so those children are never styled as keys.
                    isPinButtonId(name) -> Role.PIN
                    else -> return@runCatching
                }
                // only style views in a keyguard / AOD context; lock icons always need that context
                val isAod = isAodView(v, name)
                // Fingerprint and lock icon roles pass this first check wherever they sit in the
                // tree, and other roles need AOD, a biometrics process, or a keyguard-like
                // ancestor.
                val inContext = isAod || isBiometrics
                        || role == Role.FINGERPRINT_ICON
                        || role == Role.LOCK_ICON
                        || inKeyguard(v)
                if (!inContext) return@runCatching
                // The second check rejects lock icons outside any keyguard context again, so only
                // fingerprint views are styled regardless of ancestry.
                if (role == Role.LOCK_ICON && !isAod && !isBiometrics && !inKeyguard(v)) return@runCatching

                // first AOD view seen outside the AOD process: report the "aod" hook as installed
                if (isAod && !this.isAod && ThemeLinkReader.installedHooks.contains("lockscreen") && ThemeLinkReader.installedHooks.add("aod")) {
                    // Reached when an AOD view shows up in a process not flagged as AOD,
                    // "lockscreen" is already recorded, and adding "aod" succeeds.
                    ThemeLinkReader.reportNewHooks(v.context)
                }

                // The role is remembered so the theme change listener can re-run applyTo on this
                // view later.
                synchronized(stateLock) { views[v] = role }
                // Tracking flags are set before applyTo, so the tint and touch guards are active
                // even when the theme shows no custom art yet.
                if (role == Role.FINGERPRINT_ICON) {
                    trackedFpViews[v] = true
                    hasTrackedFpViews = true
                } else if (role == Role.LOCK_ICON && v is ImageView) {
                    trackedLockIcons[v] = true
                    hasTrackedLockIcons = true
                }
                // Runs on the attach callback's thread, which is the UI thread of the view being
                // attached.
                applyTo(v, role)
            }
        }

        /** is this view on the AOD? process flag, resource id, display state, or ids / class names of the parent chain. */
        private fun isAodView(v: View, id: String = ""): Boolean {
            // An AOD process instance treats every view as AOD, which chooses the OLED-safe clock
            // colors.
            if (this.isAod) return true
            if (id.contains("aod")) return true
            // A view without a display gives a null state, which matches neither doze state.
            val state = runCatching { v.display?.state }.getOrNull()
            // Display state catches AOD views whose ids and class names do not mention AOD.
            if (state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND) return true
            // The walk starts at the view itself and stops at the first parent that is not a View,
            // such as the view root.
            var cur: View? = v
            while (cur != null) {
                val node: View = cur
                val pid = if (node.id != View.NO_ID) {
                    runCatching { node.resources.getResourceEntryName(node.id) }.getOrDefault("")
                } else ""
                if (pid.contains("aod", ignoreCase = true)) return true
                if (node.javaClass.name.contains("aod", ignoreCase = true)) return true
                cur = node.parent as? View
            }
            return false
        }

        /** true if the view or any ancestor has a keyguard-like resource id or class name. */
        private fun inKeyguard(v: View): Boolean {
            // The ancestor walk includes the view itself, so a view whose own id or class name
            // matches counts as in the keyguard.
            var cur: View? = v
            while (cur != null) {
                val node: View = cur
                val pid = if (node.id != View.NO_ID) {
                    runCatching { node.resources.getResourceEntryName(node.id) }.getOrDefault("")
                } else ""
                // Example: a TextView inside a parent whose class name contains "Keyguard" matches
                // through the ignoreCase check even when no id matches.
                val hits = listOf(pid, node.javaClass.name).any {
                    it.contains("keyguard", ignoreCase = true)
                            || it.contains("lockscreen", ignoreCase = true)
                            || it.contains("bouncer", ignoreCase = true)
                            || it.contains("lock_clock", ignoreCase = true)
                            || it.contains("udfps", ignoreCase = true)
                            || it.contains("biometric", ignoreCase = true)
                            || it.contains("seclockicon", ignoreCase = true)
                            || it.contains("sec_lock_icon", ignoreCase = true)
                }
                if (hits) return true
                cur = node.parent as? View
            }
            return false
        }

        /**
         * Applies the live theme to one view by role. It is called on attach and again after each
         * theme change, and returns early when enhancements are off or the lock is native.
         */
        private fun applyTo(v: View, role: Role) {
            val s = ThemeLinkReader.link
            val e = s.enhancements
            // With native lock or inactive enhancements, nothing is styled and nothing new is
            // captured.
            if (s.nativeLock || !e.active || !e.companionUnlocked) return
            // A zero accent means not set, so a built-in fallback color is used; secondary falls
            // back to the accent.
            val accent = e.accent(true).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
            val secondary = e.secondary(true).takeIf { it != 0 } ?: accent
            when (role) {
                Role.CLOCK -> {
                    val tv = v as TextView
                    synchronized(stateLock) {
                        // The clock's appearance is captured only once per view, so repeated
                        // attaches keep the true original instead of our own styling.
                        if (clocks[tv] == null) {
                            clocks[tv] = ClockAppearance(tv)
                        }
                    }
                    styleClockText(tv, e, accent, secondary, isAodView(tv, entryNameOf(tv)))
                }
                Role.SHORTCUT -> {
                    val style = e.lockShortcutStyle
                    // Unsupported styles leave the shortcut as it is and record no original
                    // background.
                    if (HookSurfaceDrawable.isSupportedStyle(style) || style == "filled") {
                        synchronized(stateLock) {
                            // Only the first capture is kept, since later backgrounds are already
                            // ours.
                            if (!shortcutBackgrounds.containsKey(v)) shortcutBackgrounds[v] = v.background
                        }
                        styleShortcut(v, style, accent, secondary, e.surface(true))
                    }
                }
                // PIN styling captures its own originals into the shared module-level maps.
                Role.PIN -> stylePinButton(v, e, accent, secondary)
                Role.LOCK_ICON -> {
                    if (!e.customLockIcon) return
                    val iv = v as? ImageView ?: return

                    // The state comes from the view's entry name and content description at attach
                    // time; isUnlockedSignal describes the rules.
                    val unlocked = isUnlockedSignal(
                        entryNameOf(iv),
                        iv.contentDescription?.toString().orEmpty()
                    )
                    // The Boolean result is ignored here; a false result leaves the system icon
                    // untouched.
                    applyCustomLockBitmap(iv, unlocked)
                }
                Role.FINGERPRINT_ICON -> {
                    // tracked for the touch animation even without custom icon art
                    trackedFpViews[v] = true
                    hasTrackedFpViews = true
                    if (!e.customFingerprintIcon) return
                    val iv = v as? ImageView ?: return

                    // With no fingerprint bitmap loaded, or a recycled one, the view keeps its
                    // system icon but stays tracked.
                    val bmp = ThemeLinkReader.lockFingerprint ?: return
                    if (bmp.isRecycled) return
                    // Capture must come before the drawable changes, or the saved original would
                    // be our bitmap.
                    captureOriginalImageIfNeeded(iv)
                    // The flag stops our own tint, filter and drawable calls from reaching
                    // LockIconTintGuard and LockIconImageHook.
                    val outer = applyingLockIcon.get()
                    applyingLockIcon.set(true)
                    try {
                        // Tint and color filter are cleared so the bitmap shows its own colors;
                        // FIT_CENTER keeps its aspect ratio inside the view.
                        iv.imageTintList = null
                        iv.clearColorFilter()
                        iv.scaleType = ImageView.ScaleType.FIT_CENTER
                        iv.setImageDrawable(BitmapDrawable(iv.resources, bmp))
                    } finally {
                        if (outer == null) applyingLockIcon.remove() else applyingLockIcon.set(outer)
                    }
                }
            }
        }
    }

    /**
     * Role decides which styling branch applyTo takes; it is stored per view for re-application.
     */
    private enum class Role { CLOCK, SHORTCUT, PIN, LOCK_ICON, FINGERPRINT_ICON }

    /**
     * Matches exact key ids or known substrings, case-insensitive. Example: "Key5" lowercases to
     * "key5" and matches; "digit_text" is rejected first.
     */
    internal fun isPinButtonId(id: String): Boolean {
        val n = id.lowercase()
        if (n in PIN_CHILD_ONLY_IDS) return false
        return n in PIN_BUTTON_IDS ||
                "keyguard_num_pad_key" in n ||
                "pin_pad_key" in n ||
                "sec_pin_btn" in n
    }

    /**
     * Expects an already lowercased id; callers pass entry names from entryNameOf or the
     * lowercased attach name.
     */
    private fun isFingerprintId(id: String): Boolean =
        "fingerprint" in id || "udfps" in id || "biometric_sensor" in id

    /** lock icon ids; backgrounds, containers and wrapper views (except unlock_icon_view) are excluded. */
    internal fun isLockIconId(id: String): Boolean {
        // Exclusions run before the positive checks. Example: "lock_icon_bg" and "lock_icon_view"
        // return false, while "unlock_icon_view" passes on to the checks below.
        val n = id.lowercase()
        if (n.endsWith("_bg") || n.endsWith("_container") || (n.endsWith("_view") && n != "unlock_icon_view")) return false
        // "unlock_icon_view" would fail the substring checks, so it is listed by exact name along
        // with two other ids.
        return "lock_icon" in n ||
                "keyguard_lock" in n ||
                "sec_lock" in n ||
                "bouncer_lock" in n ||
                n == "bouncer_lottie_icon" ||
                n == "unlock_icon_view" ||
                n == "lock_image"
    }

    // ── lock-icon helpers ───────────────────────────────────────────────────────────────────────────
    private fun entryNameOf(v: View): String =
        if (v.id != View.NO_ID) runCatching { v.resources.getResourceEntryName(v.id) }.getOrDefault("").lowercase() else ""


    /**
     * Compared by reference with the bitmaps loaded by ThemeLinkReader, so only those exact
     * objects count as our art.
     */
    private fun isOwnLockOrFpBitmap(bmp: Bitmap?): Boolean =
        bmp != null && (bmp === ThemeLinkReader.lockIconLocked || bmp === ThemeLinkReader.lockIconUnlocked || bmp === ThemeLinkReader.lockFingerprint)

    /** snapshot (image + tint + color filter + scale) before we first replace a view's drawable, so a theme
     * change can restore the original icon. skipped when the view already shows our own art. */
    private fun captureOriginalImageIfNeeded(iv: ImageView) {
        // Synchronized on the map itself, so the check and the insert happen as one step.
        synchronized(origImageAppearances) {
            // First capture wins; a view that already shows our bitmap is never recorded, so a
            // restore never puts our own art back.
            if (origImageAppearances.containsKey(iv)) return
            val src = (iv.drawable as? BitmapDrawable)?.bitmap
            if (isOwnLockOrFpBitmap(src)) return
            origImageAppearances[iv] = ImageAppearance(iv)
        }
    }

    /** shows the theme's lock icon bitmap for the given state (unlocked art falls back to the locked one).
     * remembers the state per view. returns true if a custom bitmap was assigned. */
    private fun applyCustomLockBitmap(iv: ImageView, unlocked: Boolean): Boolean {
        // Re-reads the live theme because it is also called from the image hooks, which do not
        // share applyTo's checks.
        val s = ThemeLinkReader.link
        val e = s.enhancements
        // Returns false with no change when the feature is off; callers then leave the system
        // drawable in place.
        if (s.nativeLock || !e.active || !e.companionUnlocked || !e.customLockIcon) return false
        // Example: unlocked=true with no unlocked bitmap falls back to the locked bitmap; with no
        // locked bitmap either, the method returns false.
        val bmp = (if (unlocked) ThemeLinkReader.lockIconUnlocked else ThemeLinkReader.lockIconLocked)
            ?: ThemeLinkReader.lockIconLocked ?: return false
        if (bmp.isRecycled) return false
        captureOriginalImageIfNeeded(iv)
        // The state is cached before drawing, so later calls with no signal can reuse it.
        lockIconUnlockedState[iv] = unlocked
        trackedLockIcons[iv] = true
        hasTrackedLockIcons = true
        val outer = applyingLockIcon.get()
        applyingLockIcon.set(true)
        try {
            // a Lottie lock icon would keep animating over our drawable, so stop it first.
            // reflection so plain ImageViews are untouched.
            if (iv.javaClass.name.contains("Lottie", ignoreCase = true)) {
                // cancelAnimation is looked up on the runtime class; a missing method throws
                // inside runCatching and is ignored.
                runCatching { iv.javaClass.getMethod("cancelAnimation").invoke(iv) }
            }
            // Same sequence as the fingerprint branch in applyTo: clear tint and filter, fit
            // center, then set our BitmapDrawable.
            iv.imageTintList = null
            iv.clearColorFilter()
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            // Hooked setImageDrawable sees the applying flag and returns, so this call does not
            // loop back into LockIconImageHook.
            iv.setImageDrawable(BitmapDrawable(iv.resources, bmp))
        } finally {
            if (outer == null) applyingLockIcon.remove() else applyingLockIcon.set(outer)
        }
        // Reaching this point means our bitmap is now shown on the view.
        return true
    }

    /** drops tint / color filter calls on lock and fingerprint icons while they show our own art
     * (or colour art), so the system can't paint a flat color over it. */
    private object LockIconTintGuard : XC_MethodHook() {
        /**
         * Runs before setImageTintList and setColorFilter; setting param.result skips the original
         * method in Xposed.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            // Our own writes pass untouched; they already clear tint and filter on purpose.
            if (applyingLockIcon.get() == true) return
            // A null first argument, which clears tint or filter, is always allowed through.
            param.args.firstOrNull() ?: return
            // Until any lock or fingerprint icon has been tracked, this is the whole cost of the
            // hook on every ImageView.
            if (!hasTrackedLockIcons && !hasTrackedFpViews) return
            runCatching {
                val v = param.thisObject as? ImageView ?: return
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked) return
                // A tracked view with its feature enabled skips the id check; other views qualify
                // only when their entry name is a lock or fingerprint id with that feature on.
                val trackedLock = trackedLockIcons[v] == true
                if (!(trackedFpViews[v] == true && e.customFingerprintIcon) && !(trackedLock && e.customLockIcon)) {
                    val pid = entryNameOf(v)
                    val ownFp   = isFingerprintId(pid) && e.customFingerprintIcon
                    val ownLock = isLockIconId(pid)  && e.customLockIcon
                    if (!ownFp && !ownLock) return
                }
                val current = v.drawable
                // Only our own bitmaps or colour art from TileColoursModule are protected; any
                // other drawable lets the call through.
                if (current is BitmapDrawable && current.bitmap?.let { bmp ->
                        isOwnLockOrFpBitmap(bmp) || TileColoursModule.isColourArt(bmp)
                    } == true) {
                    // Returning null for a void method cancels it, so the system tint never
                    // reaches our art.
                    param.result = null   // skip the call so our art keeps its own colors
                }
            }
        }
    }

    /** Lottie lock icon (`setAnimation` / `playAnimation`): re-applies our state bitmap, classifying the
     * state from the animation's resource name or asset name and the content description; with no signal
     * at all the cached per-view state is kept. */
    private object LockLottieHook : XC_MethodHook() {
        /**
         * Runs after setAnimation or playAnimation, so the animation's own frame gets replaced by
         * our static bitmap.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            // applyCustomLockBitmap calls cancelAnimation, which is not hooked, so this check
            // guards other nested calls.
            if (applyingLockIcon.get() == true) return   // our own change
            runCatching {
                val v = param.thisObject as? ImageView ?: return@runCatching
                val pid = entryNameOf(v)
                if (!(trackedLockIcons[v] == true || isLockIconId(pid))) return@runCatching
                // An Int argument is a raw resource id, converted to its entry name; a
                // CharSequence is an asset name; playAnimation has no arguments and yields "".
                val assetName = when (val a = param.args.firstOrNull()) {
                    is Int -> if (a != 0) runCatching { v.resources.getResourceEntryName(a) }.getOrDefault("") else ""
                    is CharSequence -> a.toString()
                    else -> ""
                }
                val desc = v.contentDescription?.toString().orEmpty()
                // The cached state is used only when both the asset name and the description are
                // empty; a description that does not say unlocked or open means locked.
                val unlocked = isUnlockedSignal(assetName, desc) ||
                        (assetName.isEmpty() && desc.isEmpty() && lockIconUnlockedState[v] == true)
                // The bitmap is re-applied even if it is unchanged, since the animation call may
                // have drawn over it.
                applyCustomLockBitmap(v, unlocked)
            }
        }
    }

    /** lock icon `setImageDrawable`: re-applies our state bitmap unless the new drawable is our own art.
     * the state comes from the drawable's class name and the content description; with no description
     * the cached unlocked state is kept. */
    private object LockIconImageHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // applyCustomLockBitmap's own setImageDrawable reaches here with the flag set and
            // stops, which prevents recursion.
            if (applyingLockIcon.get() == true) return
            val s = ThemeLinkReader.link
            val e = s.enhancements
            if (s.nativeLock || !e.active || !e.companionUnlocked || !e.customLockIcon) return
            runCatching {
                val v = param.thisObject as? ImageView ?: return@runCatching
                val pid = entryNameOf(v)
                if (!(trackedLockIcons[v] == true || isLockIconId(pid))) return@runCatching
                val newDrawable = param.args.firstOrNull() as? Drawable
                // Our own bitmap being set again, for example by ImageAppearance.restore from a
                // prior capture, is left as it is.
                if (isOwnLockOrFpBitmap((newDrawable as? BitmapDrawable)?.bitmap)) return@runCatching
                // The simple class name of the new drawable serves as the name signal; a null
                // drawable gives "".
                val transition = newDrawable?.javaClass?.simpleName.orEmpty()
                val desc = v.contentDescription?.toString().orEmpty()
                // Unlike the Lottie hook, the cache is used whenever the description is empty,
                // even if the class name gave a locked signal.
                val unlocked = isUnlockedSignal(transition, desc) ||
                        (desc.isEmpty() && lockIconUnlockedState[v] == true)
                applyCustomLockBitmap(v, unlocked)
            }
        }
    }

    /** lock icon `setImageResource`: re-applies our state bitmap, classifying the state from the
     * resource entry name and the content description. */
    private object LockIconResourceHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            if (applyingLockIcon.get() == true) return
            val s = ThemeLinkReader.link
            val e = s.enhancements
            if (s.nativeLock || !e.active || !e.companionUnlocked || !e.customLockIcon) return
            runCatching {
                val v = param.thisObject as? ImageView ?: return@runCatching
                // Views are accepted when tracked or when their entry name is a lock icon id.
                if (trackedLockIcons[v] != true && !isLockIconId(entryNameOf(v))) return@runCatching

                // A missing or non-Int argument becomes 0, which gives an empty name.
                val resId = param.args.firstOrNull() as? Int ?: 0
                val resName = if (resId != 0) {
                    runCatching { v.resources.getResourceEntryName(resId) }.getOrDefault("")
                } else ""
                val desc = v.contentDescription?.toString().orEmpty()
                // No cached fallback here: an empty name and an empty description give false, so
                // the locked bitmap is shown.
                val unlocked = isUnlockedSignal(resName, desc)
                applyCustomLockBitmap(v, unlocked)
            }
        }
    }

    /** does this lock icon resource / drawable name or content description mean "unlocked"?
     * unlock transitions and unlock frames win, lock transitions and lock frames mean locked,
     * otherwise the content description decides. */
    internal fun isUnlockedSignal(resName: String, contentDesc: String): Boolean {
        // Both inputs are lowercased, so the checks are case-insensitive.
        val n = resName.lowercase()
        val d = contentDesc.lowercase()
        // The branch order matters. Example: "ic_unlock" contains "unlock" and not
        // "unlock_to_lock", so it is true; "unlock_to_lock_anim" fails the first branch and
        // matches the second, so it is false; "ic_lock" matches neither and goes to the
        // description, where "Unlocked" gives true.
        return when {
            "lock_to_unlock" in n || ("unlock" in n && "unlock_to_lock" !in n) ||
                    "mtrl_15" in n || "mtrl_14" in n || "mtrl_13" in n -> true
            "unlock_to_lock" in n || "ic_lock_locked" in n || "mtrl_00" in n || "mtrl_01" in n -> false
            else -> "unlocked" in d || "open" in d
        }
    }

    /** OLED-safe color for the AOD: very dark colors are lifted toward light grey first, then every channel
     * is dimmed to 78% and clamped (to 48..220 for dark input, 0..220 otherwise). */
    internal fun oledSafeColor(argb: Int): Int {
        // Each channel is handled separately with the same lift and factor; alpha is always forced
        // to 255.
        val r = Color.red(argb)
        val g = Color.green(argb)
        val b = Color.blue(argb)
        val lum = ThemeLink.luminance(argb)
        // Only colors with luminance below 0.12 are lifted, by 42% of their distance to 220.
        val lift = if (lum < 0.12f) 0.42f else 0f
        // Example for black: 0 + 220 × 0.42 = 92.4 → 92, × 0.78 = 71.76 → 71, within 48..220,
        // giving grey 71,71,71. A 255 channel on a brighter color gives 255 × 0.78 = 198.9 → 198.
        val minLum = if (lum < 0.12f) 48 else 0
        return Color.argb(
            255,
            (r + (220 - r) * lift).toInt().times(0.78f).toInt().coerceIn(minLum, 220),
            (g + (220 - g) * lift).toInt().times(0.78f).toInt().coerceIn(minLum, 220),
            (b + (220 - b) * lift).toInt().times(0.78f).toInt().coerceIn(minLum, 220),
        )
    }

    /**
     * Applies the typeface, color, shadow and shader for the chosen style, then optional clock
     * art. The AOD variant uses OLED-safe colors and softer shadows.
     */
    private fun styleClockText(tv: TextView, e: EnhancementLink, accent: Int, secondary: Int, isAod: Boolean) {
        // The custom font file is passed as the fallback, so "default" or an empty font id can
        // still load the theme's font.
        resolveClockTypeface(e.lockClockFont, tv.context, e.customFontFile)?.let { tv.typeface = it }
        // AOD color order: aodClockColor, then lockClockColor, then accent, made OLED-safe. The
        // lockscreen uses lockClockColor, then accent.
        val color = if (isAod) {
            oledSafeColor(e.aodClockColor.takeIf { it != 0 } ?: e.lockClockColor.takeIf { it != 0 } ?: accent)
        } else {
            e.lockClockColor.takeIf { it != 0 } ?: accent
        }
        // The second color feeds gradients and some shadows, and falls back to secondary.
        val alt = if (isAod) {
            oledSafeColor(e.lockClockColor2.takeIf { it != 0 } ?: secondary)
        } else {
            e.lockClockColor2.takeIf { it != 0 } ?: secondary
        }
        // The AOD reads its own style key, so the AOD and lockscreen clocks can differ for the
        // same theme.
        val style = if (isAod) e.aodStyle else e.lockClockStyle
        // Gradients are sized from the text size, floored at 48px so small clocks still get a
        // visible spread.
        val textSize = tv.textSize.coerceAtLeast(48f)
        when (style) {
            "outline", "outlined" -> {
                tv.paint.shader = null
                tv.setTextColor(Color.WHITE)
                // Outline is a white fill with a 5px halo in the clock color, not a stroked
                // outline.
                tv.setShadowLayer(5f, 0f, 0f, color)
            }
            "tinted" -> {
                tv.paint.shader = null
                tv.setTextColor(color)
            }
            "glow", "neon", "glow_oled" -> {
                tv.paint.shader = null
                tv.setTextColor(color)
                // The glow radius and alpha are lower on the AOD: 10 and 150 there, 20 and 225 on
                // the lockscreen.
                tv.setShadowLayer(if (isAod) 10f else 20f, 0f, 0f, FrameworkUiHooks.withAlpha(color, if (isAod) 150 else 225))
            }
            "glass" -> {
                tv.paint.shader = null
                tv.setTextColor(FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(color, Color.WHITE, 0.45f), 232))
                tv.setShadowLayer(8f, 0f, 3f, 0x66000000)
            }
            "gradient" -> {
                // Example: textSize 40 is floored to 48, so the gradient runs diagonally from
                // (0,0) to (105.6,48) and is clamped beyond that.
                tv.paint.shader = LinearGradient(
                    0f, 0f, textSize * 2.2f, textSize, intArrayOf(color, alt), null, Shader.TileMode.CLAMP
                )
                tv.setTextColor(color)
            }
            "dark_glow" -> {
                tv.paint.shader = null
                tv.setTextColor(FrameworkUiHooks.blend(color, Color.WHITE, 0.35f))
                tv.setShadowLayer(16f, 0f, 0f, FrameworkUiHooks.withAlpha(alt, 210))
            }
            "liquid_glass" -> {
                // Three stops: a light top at 72% toward white, a body at 28%, and a rim from the
                // second color; the stops sit at 0, 0.46 and 1 over 1.15 × textSize.
                val high = FrameworkUiHooks.blend(color, Color.WHITE, 0.72f)
                val low = FrameworkUiHooks.blend(color, Color.WHITE, 0.28f)
                val rim = FrameworkUiHooks.blend(alt, Color.WHITE, 0.45f)
                tv.paint.shader = LinearGradient(
                    0f, 0f, 0f, textSize * 1.15f,
                    intArrayOf(high, low, rim), floatArrayOf(0f, 0.46f, 1f), Shader.TileMode.CLAMP
                )
                tv.setTextColor(high)
                tv.setShadowLayer(if (isAod) 6f else 12f, 0f, 3f, FrameworkUiHooks.withAlpha(color, if (isAod) 110 else 155))
            }
            "sculpted", "elevated" -> {
                // A vertical gradient from 25% lighter to 22% darker over one text size, with a
                // dark drop shadow 4px below.
                val top = FrameworkUiHooks.blend(color, Color.WHITE, 0.25f)
                val bottom = FrameworkUiHooks.blend(color, Color.BLACK, 0.22f)
                tv.paint.shader = LinearGradient(0f, 0f, 0f, textSize, intArrayOf(top, bottom), null, Shader.TileMode.CLAMP)
                tv.setTextColor(top)
                tv.setShadowLayer(10f, 0f, 4f, 0x88000000.toInt())
            }
            else -> {
                // no clock style: only an explicit clock color override is applied
                if (e.lockClockColor != 0 || (isAod && e.aodClockColor != 0)) {
                    // The shader is cleared so a gradient left by an earlier theme does not hide
                    // the plain color.
                    tv.paint.shader = null
                    tv.setTextColor(color)
                }
            }
        }
        // clock art is lockscreen-only, never on the AOD
        if (!isAod && e.customClockArt) {
            // A recycled bitmap is skipped, so the clock keeps its current background.
            ThemeLinkReader.lockClockArt?.takeIf { !it.isRecycled }?.let { art ->
                tv.background = BitmapDrawable(tv.resources, art).apply {
                    alpha = 185
                }
            }
        }
        // Invalidated once at the end, because shader changes on the paint do not redraw the view
        // by themselves.
        tv.invalidate()
    }

    /**
     * Replaces a shortcut background, keeping its padding: "filled" is a plain oval, other styles
     * are built by HookSurfaceDrawable.
     */
    private fun styleShortcut(view: View, style: String, accent: Int, secondary: Int, surface: Int) {
        val context = view.context
        // A zero surface color from the theme falls back to a fixed dark surface.
        val surfaceColor = surface.takeIf { it != 0 } ?: 0xFF161A22.toInt()
        // "filled" returns early, so HookSurfaceDrawable never sees that style name.
        if (style == "filled") {
            val pill = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(FrameworkUiHooks.withAlpha(accent, 225))
            }
            setBackgroundKeepingPadding(view, pill)
            return
        }
        // The surface has a 1.75dp stroke and is drawn as an oval, like the filled shortcut.
        val surfaceStroke = HookSurfaceDrawable.create(
            context,
            surfaceColor,
            accent,
            secondary,
            style,
            strokeDp = 1.75f,
            radiusDp = 28f,
            night = true,
            oval = true,
        )
        setBackgroundKeepingPadding(view, surfaceStroke)
    }

    /** setting a background can reset the view's padding, so it is saved before and restored after. */
    private fun setBackgroundKeepingPadding(view: View, drawable: Drawable?) {
        // Padding is read first because assigning a background that has padding replaces the
        // view's padding.
        val l = view.paddingLeft
        val t = view.paddingTop
        val r = view.paddingRight
        val b = view.paddingBottom
        // A null drawable is allowed; that is how an original null background is restored.
        view.background = drawable
        view.setPadding(l, t, r, b)
    }

    /**
     * digit color for a PIN key: explicit override, else a readable color for the key style.
     */
    internal fun resolvePinDigitColor(
        e: EnhancementLink,
        style: String,
        fill: Int,
        border: Int,
        hasPinArt: Boolean,
    ): Int = when {
        // An explicit digit color always wins over every style rule.
        e.pinDigitColor != 0 -> e.pinDigitColor
        // Neon uses the border color when it reaches a 4.5 contrast ratio against a fixed dark
        // reference, else white.
        style == "neon" -> if (FrameworkUiHooks.contrastRatio(border, 0xFF0A0D14.toInt()) >= 4.5) border else 0xFFFFFFFF.toInt()
        hasPinArt -> 0xFFFFFFFF.toInt()
        // On solid plate styles the digit is dark or white, whichever contrasts more with the
        // fill; a tie gives white.
        style in setOf("elevated", "sculpted", "gradient") -> {
            val dark = 0xFF14161C.toInt()
            val white = 0xFFFFFFFF.toInt()
            if (FrameworkUiHooks.contrastRatio(dark, fill) > FrameworkUiHooks.contrastRatio(white, fill)) dark else white
        }
        else -> 0xFFFFFFFF.toInt()
    }

    /**
     * styles a PIN key: style plate and/or custom key art as background, children recolored with the
     * digit color. with neither, only an explicit digit color is applied and the native background stays.
     */
    internal fun stylePinButton(view: View, e: EnhancementLink, accent: Int, secondary: Int) {
        // Called from several hooks that can hit child views; child-only ids are refused here too.
        if (PIN_CHILD_ONLY_IDS.contains(entryNameOf(view))) return
        val style = e.pinButtonStyle
        // An empty style or "default" means no plate is drawn.
        val hasStyleLook = style.isNotEmpty() && style != "default"
        // Custom key art is used only when enabled and the bitmap is loaded and not recycled.
        val pinArt = if (e.customPinArt) ThemeLinkReader.lockPinBtn?.takeIf { !it.isRecycled } else null
        // Fill order: pinButtonColor, then the surface color, then a fixed dark color; the border
        // falls back to accent.
        val fill = e.pinButtonColor.takeIf { it != 0 } ?: e.surface(true).takeIf { it != 0 } ?: 0xFF1A1F2B.toInt()
        val border = e.pinBorderColor.takeIf { it != 0 } ?: accent

        // The digit color is resolved before any change, so the plain path and the styled path use
        // the same rules.
        val digitColor = resolvePinDigitColor(e, style, fill, border, pinArt != null)
        // The flag covers the whole method, so our own setTextColor and background calls do not
        // trigger the guards.
        val outer = applyingPin.get()
        applyingPin.set(true)
        try {
            // Without a plate or art the key is not tracked, so PinBackgroundGuard leaves its
            // background alone; its labels are still tracked if recolored.
            if (!hasStyleLook && pinArt == null) {
                // no theme key look: keep the native background, only apply an explicit digit color
                if (e.pinDigitColor != 0) {
                    captureOriginalPinStateIfNeeded(view)
                    applyPinChildColors(view, digitColor)
                }
                return
            }
            captureOriginalPinStateIfNeeded(view)       // before our first background change below
            // Tracking is turned on only once our background is about to be installed, which
            // enables PinBackgroundGuard for this key.
            trackedPinButtons[view] = true
            hasTrackedPinButtons = true
            val shapeKey = e.pinButtonShape
            // This radius in dp is used both for the plate corners and for the art clip; unknown
            // shapes get 44dp.
            val shapeDp = when (shapeKey) {
                "squircle" -> 22f
                "rounded_square" -> 16f
                else -> 44f
            }
            // A non-null polygon overrides the radius based shapes, both for the plate path and
            // for the art clip.
            val polygon = PinKeyPolygon.fromKey(e.pinButtonShape)
            // Only "circle" or an empty shape without a polygon count as circle-like; "squircle"
            // and "rounded_square" do not.
            val isCircleLike = polygon == null && (e.pinButtonShape == "circle" || e.pinButtonShape.isEmpty())
            // Outlined keys use the fill at alpha 90 and a 2dp stroke, so the border stands out.
            val baseFill = if (style == "outlined") FrameworkUiHooks.withAlpha(fill, 90) else fill
            val styleFill = if (hasStyleLook) {
                // The stroke is 2dp for outlined and 1.75dp for other styles.
                val sw = if (style == "outlined") 2f else 1.75f
                HookSurfaceDrawable.create(
                    view.context, baseFill, border, secondary, style,
                    strokeDp = sw, radiusDp = shapeDp, night = true, oval = isCircleLike,
                    customPathProvider = if (polygon != null) { r: RectF ->
                        val p = Path()
                        polygon.trace(p, r.left, r.top, r.width(), r.height())
                        p
                    } else null,
                )
            } else null
            // The plate, art or both are wrapped in one drawable, inset 2dp and with the same
            // corner radius as the plate.
            val cover = PinKeyBackgroundDrawable(
                styleFill, pinArt, e.pinButtonShape,
                FrameworkUiHooks.dp(view.context, 2f), FrameworkUiHooks.dp(view.context, shapeDp),
            )
            // Our background triggers PinBackgroundGuard, which sees the applying flag and
            // returns.
            setBackgroundKeepingPadding(view, cover)
            applyPinChildColors(view, digitColor)
        } finally {
            if (outer == null) applyingPin.remove() else applyingPin.set(outer)
        }
    }

    /**
     * Volatile so that the hooks, which may run on other threads, see the reset made by the theme
     * change listener.
     */
    @Volatile private var hasTrackedPinButtons = false
    @Volatile private var hasTrackedPinTexts = false

    private fun applyPinChildColors(view: View, digitColor: Int) {
        // Klondike labels use the digit color at alpha 198; other texts use it at full alpha.
        val klondikeColor = FrameworkUiHooks.withAlpha(digitColor, 198)
        // recolor every text and image in the key; texts are tracked for PinDigitColorGuard
        fun walk(v: View) {
            when (v) {
                is TextView -> {
                    // Every text is tracked, so PinDigitColorGuard puts our color back if the
                    // system resets it.
                    trackedPinTexts[v] = true
                    hasTrackedPinTexts = true

                    val entry = entryNameOf(v)
                    v.paint.shader = null
                    // The shader and view alpha are reset so an earlier gradient or system fade
                    // does not tint the digits.
                    v.alpha = 1f
                    // the letters under the digit use a translucent variant
                    val resolvedDigitColor = if (entry == "klondike_text") klondikeColor else digitColor
                    v.setTextColor(resolvedDigitColor)
                }
                is ImageView -> v.imageTintList = ColorStateList.valueOf(digitColor)
            }
            // Recurses through all descendants, so nested layouts inside a key are covered.
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
    }

    /**
     * Saves the key's background and every descendant's text color and image tint the first time
     * it is seen, so a theme change can put them back.
     */
    private fun captureOriginalPinStateIfNeeded(view: View) {
        fun walk(v: View) {
            when (v) {
                is TextView -> synchronized(origPinDigitColors) {
                    if (!origPinDigitColors.containsKey(v)) {
                        origPinDigitColors[v] = v.textColors
                    }
                }
                is ImageView -> synchronized(origPinImageTints) {
                    if (!origPinImageTints.containsKey(v)) {
                        origPinImageTints[v] = v.imageTintList
                    }
                }
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }

        synchronized(origPinBackgrounds) {
            // A background that is already our PinKeyBackgroundDrawable is never recorded, so a
            // restore cannot put our own plate back.
            if (!origPinBackgrounds.containsKey(view) &&
                view.background !is PinKeyBackgroundDrawable
            ) {
                // Stored even when null, so keys that had no background get none back.
                origPinBackgrounds[view] = view.background
            }
        }
        // Child state is captured under each map's own lock, one view at a time.
        walk(view)
    }

    /**
     * re-applies our key look when the system replaces the background of a tracked PIN key.
     */
    private object PinBackgroundGuard : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Returns at once until a key has been tracked, and for our own background writes.
            if (!hasTrackedPinButtons || applyingPin.get() == true) return
            runCatching {
                val v = param.thisObject as? View ?: return
                if (trackedPinButtons[v] != true) return
                // A new background that is already ours needs no restyle.
                if (param.args.firstOrNull() is PinKeyBackgroundDrawable) return
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked) return
                val accent = e.accent(true).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
                val secondary = e.secondary(true).takeIf { it != 0 } ?: accent
                // Restyles with the live theme values, which installs a fresh
                // PinKeyBackgroundDrawable over the system's.
                stylePinButton(v, e, accent, secondary)
            }
        }
    }

    /** re-applies the digit color when the system resets the text color of a tracked PIN label. */
    private object PinDigitColorGuard : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Only labels tracked by applyPinChildColors are touched; our own writes carry the
            // applying flag.
            if (!hasTrackedPinTexts || applyingPin.get() == true) return
            runCatching {
                val tv = param.thisObject as? TextView ?: return
                if (trackedPinTexts[tv] != true) return
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked) return
                val accent = e.accent(true).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
                val fill = e.pinButtonColor.takeIf { it != 0 } ?: e.surface(true).takeIf { it != 0 } ?: 0xFF1A1F2B.toInt()
                val border = e.pinBorderColor.takeIf { it != 0 } ?: accent
                // As in stylePinButton, art counts only when the bitmap is loaded and not
                // recycled.
                val hasArt = e.customPinArt &&
                    ThemeLinkReader.lockPinBtn?.takeIf { !it.isRecycled } != null
                // With no plate, no art and no explicit digit color, the system's new color is
                // kept.
                if ((e.pinButtonStyle.isEmpty() || e.pinButtonStyle == "default") &&
                    !hasArt && e.pinDigitColor == 0
                ) return
                val digitColor = resolvePinDigitColor(e, e.pinButtonStyle, fill, border, hasArt)
                val entry = entryNameOf(tv)
                // Uses the same klondike alpha of 198 as applyPinChildColors, so the guard and the
                // initial styling agree.
                val intendedDigitColor = if (entry == "klondike_text") {
                    FrameworkUiHooks.withAlpha(digitColor, 198)
                } else {
                    digitColor
                }
                // Our setTextColor call would enter this hook again; the flag stops the recursion.
                val outer = applyingPin.get()
                applyingPin.set(true)
                try {
                    tv.paint.shader = null
                    tv.setTextColor(intendedDigitColor)
                } finally {
                    if (outer == null) applyingPin.remove() else applyingPin.set(outer)
                }
            }
        }
    }

    /** PIN key background: the style plate and/or custom key art, drawn in a centered square and clipped
     * to the key shape. reports no padding so the key keeps its own. */
    private class PinKeyBackgroundDrawable(
        private val styleBg: Drawable?,
        private val pinArt: Bitmap?,
        private val shapeKey: String,
        private val insetPx: Float,
        private val radiusPx: Float,
    ) : Drawable() {
        private val sqRect = RectF()
        private val sqBounds = Rect()
        private val clipPath = Path()
        private val artPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        /**
         * Alpha passed to setAlpha, stored so the art alpha can be scaled in draw.
         */
        private var alphaVal = 255

        /**
         * Zero-sized bounds draw nothing, which also avoids an empty clip path.
         */
        override fun draw(canvas: Canvas) {
            val b = bounds
            val w = b.width()
            val h = b.height()
            if (w <= 0 || h <= 0) return

            // The square side is the shorter bound minus the inset on both sides, at least 1px.
            // Example: 200×160 bounds with a 6px inset give side 148, left offset 26 and top
            // offset 6.
            val side = (minOf(w.toFloat(), h.toFloat()) - insetPx * 2f).coerceAtLeast(1f)
            val left = b.left + (w - side) * 0.5f
            val top = b.top + (h - side) * 0.5f
            sqRect.set(left, top, left + side, top + side)
            // Integer bounds for the plate are truncated from the float square.
            sqBounds.set(sqRect.left.toInt(), sqRect.top.toInt(), sqRect.right.toInt(), sqRect.bottom.toInt())

            // The plate is drawn first so the art sits on top of it.
            styleBg?.also {
                it.bounds = sqBounds
                it.draw(canvas)
            }

            // key art is clipped to the key shape (polygon, rounded square or circle)
            pinArt?.let { bmp ->
                clipPath.reset()
                // Clip shape order: polygon, then rounded square or squircle, then circle for any
                // other key.
                val poly = PinKeyPolygon.fromKey(shapeKey)
                if (poly != null) {
                    poly.trace(clipPath, sqRect.left, sqRect.top, sqRect.width(), sqRect.height())
                } else if (shapeKey == "rounded_square" || shapeKey == "squircle") {
                    // The radius is capped at half the side, so a large radius still gives a valid
                    // round rect.
                    val rr = radiusPx.coerceAtMost(side * 0.5f)
                    clipPath.addRoundRect(sqRect, rr, rr, Path.Direction.CW)
                } else {
                    clipPath.addOval(sqRect, Path.Direction.CW)
                }

                // With a plate under it the art is drawn at 215 so the plate shows through; alone
                // it is opaque.
                val baseAlpha = if (styleBg != null) 215 else 255
                // Example: with a plate, base 215 and alpha 128 give 215 × 128 / 255 = 107.
                artPaint.alpha = (baseAlpha * alphaVal / 255)
                // Save and restore limit the clip to the art, so later drawing is not clipped.
                val restore = canvas.save()
                canvas.clipPath(clipPath)
                canvas.drawBitmap(bmp, null, sqRect, artPaint)
                canvas.restoreToCount(restore)
            }
        }

        /**
         * Alpha is clamped to 0..255, passed to the plate and applied to the art on the next draw.
         */
        override fun setAlpha(alpha: Int) {
            alphaVal = alpha.coerceIn(0, 255)
            styleBg?.alpha = alphaVal
            invalidateSelf()
        }

        /**
         * One filter applies to both layers.
         */
        override fun setColorFilter(colorFilter: ColorFilter?) {
            styleBg?.colorFilter = colorFilter
            artPaint.colorFilter = colorFilter
        }

        /**
         * Always reported translucent, since the clipped art and plate leave parts of the bounds
         * uncovered.
         */
        @Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

        /**
         * No intrinsic size, so the drawable takes the view's bounds.
         */
        override fun getIntrinsicWidth(): Int = -1

        override fun getIntrinsicHeight(): Int = -1

        /**
         * Returning false means the drawable adds no padding, so the key keeps its own layout
         * padding.
         */
        override fun getPadding(padding: Rect): Boolean = false
    }

    /**
     * restyles a PIN key after the keypad class refreshes its own style.
     */
    private object SecNumPadRefreshHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Skips refreshes caused by our own styling; stylePinButton refuses child-only ids
            // itself.
            if (applyingPin.get() == true) return
            runCatching {
                val v = param.thisObject as? View ?: return
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked) return
                val accent = e.accent(true).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
                val secondary = e.secondary(true).takeIf { it != 0 } ?: accent
                // Runs after each keypad refresh method, so whatever the class just set is
                // replaced by our look.
                stylePinButton(v, e, accent, secondary)
            }
        }
    }

    /**
     * Plays the theme's fingerprint animation over a tracked fingerprint view when a touch starts.
     */
    private object FingerprintTouchAnimHook : XC_MethodHook() {
        // down time of the last handled touch, so one gesture plays the animation once
        @Volatile private var lastFpDownTime = Long.MIN_VALUE
        override fun afterHookedMethod(param: MethodHookParam) {
            // Checked before runCatching, since this hook runs for every dispatched touch event in
            // the process.
            if (!hasTrackedFpViews) return
            runCatching {
                val event = param.args.firstOrNull() as? MotionEvent ?: return@runCatching
                // Only ACTION_DOWN starts the animation; moves and releases are ignored.
                if (event.actionMasked != MotionEvent.ACTION_DOWN) return@runCatching
                val v = param.thisObject as? View ?: return@runCatching
                if (trackedFpViews[v] != true) return@runCatching
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked || !e.customFingerprintAnimation) return@runCatching
                // The last down time is shared across all fingerprint views; a repeated dispatch
                // of the same down event has the same down time and plays nothing.
                val t = event.downTime
                if (t == lastFpDownTime) return@runCatching
                lastFpDownTime = t

                val accent = e.accent(true).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
                val secondary = e.secondary(true).takeIf { it != 0 } ?: accent
                // The spec is parsed again on every down, so a theme change takes effect on the
                // next touch.
                val spec = FingerprintUnlockAnimator.parseSpec(
                    e.fpAnimJson, e.fpAnimPackId, accent, secondary,
                )
                FingerprintUnlockAnimator.playOver(v, spec)
            }
        }
    }

    /**
     * LockPatternView.onDraw: before drawing, recolors / restyles the path paints and cell color fields
     * (saved per call and restored afterwards); after drawing, covers the 3x3 grid with
     * [ThemeLinkReader.lockPatternDot], scaled by [EnhancementLink.patternDotScale], unless in stealth mode.
     */
    private object PatternDrawHook : XC_MethodHook() {
        // reflected fields per view class
        private val fieldCache = ConcurrentHashMap<Class<*>, PatternFields>()
        /**
         * Shared paint and destination rect for the dot bitmaps; they are reused across draws and
         * only used by afterHookedMethod.
         */
        private val artPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val dstRect = RectF()

        /**
         * Per-call snapshot: each live Paint paired with a copy of its earlier state, and each
         * color field with its earlier int value.
         */
        private class SavedPattern {
            val paints = ArrayList<Pair<Paint, Paint>>()
            val colors = ArrayList<Pair<Field, Int>>()
        }

        // original paints / colors per onDraw call, restored in afterHookedMethod
        private val saved = Collections.synchronizedMap(WeakHashMap<XC_MethodHook.MethodHookParam, SavedPattern>())

        /**
         * Walks from the class up to, but not including, Object; the first declared match is made
         * accessible and returned.
         */
        private fun findFieldInHierarchy(start: Class<*>?, name: String): Field? {
            var cur = start
            while (cur != null && cur != Any::class.java) {
                try {
                    val f = cur.getDeclaredField(name)
                    f.isAccessible = true
                    return f
                } catch (_: NoSuchFieldException) {
                }
                cur = cur.superclass
            }
            return null
        }

        /**
         * Resolved once per concrete class; names not found are simply left out of the lists.
         */
        private fun resolveFields(cls: Class<*>): PatternFields = fieldCache.computeIfAbsent(cls) { c ->
            val paintFields = listOf("mPathPaint", "mCurrentPathPaint")
                .mapNotNull { findFieldInHierarchy(c, it) }
            // Only primitive int fields are kept, so the getInt and setInt calls below are valid.
            val colorFields = listOf("mRegularColor", "mSuccessColor", "mDotColor", "mDotActivatedColor")
                .mapNotNull { findFieldInHierarchy(c, it) }
                .filter { it.type == Int::class.javaPrimitiveType }
            PatternFields(paintFields, colorFields)
        }

        /**
         * Changes the view's own paints and cell colors just for this draw; afterHookedMethod puts
         * them back.
         */
        override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
            runCatching {
                val v = param.thisObject as? View ?: return@runCatching
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked) return@runCatching
                // Unlike the other hooks, a zero accent leaves the pattern fully native, with
                // nothing saved.
                val accent = e.accent(true).takeIf { it != 0 } ?: return@runCatching
                val secondary = e.secondary(true).takeIf { it != 0 } ?: accent
                // var because custom dot art may set it to 0 below.
                var cellColor = e.patternDotColor.takeIf { it != 0 } ?: accent
                val lineTarget = e.patternLineColor.takeIf { it != 0 } ?: accent

                // Fields are found on the runtime class, so subclasses of LockPatternView also
                // work.
                val fields = resolveFields(v.javaClass)
                val snap = SavedPattern()
                // Keyed by the param object, so the after hook finds the snapshot of the same
                // call.
                saved[param] = snap
                for (f in fields.paintFields) {
                    val p = f.get(v) as? Paint ?: continue
                    // The Paint copy constructor keeps the full earlier state, restored with
                    // paint.set afterwards.
                    snap.paints += p to Paint(p)
                    // Stroke width is clamped to 1.5..8 dp before conversion to pixels.
                    p.strokeWidth = FrameworkUiHooks.dp(v.context, e.patternStrokeDp.coerceIn(1.5f, 8f))
                    p.color = lineTarget
                    when (e.patternLineStyle) {
                        "glow", "neon" -> {
                            p.shader = null
                            p.setShadowLayer(FrameworkUiHooks.dp(v.context, 8f), 0f, 0f, lineTarget)
                            p.pathEffect = null
                        }
                        "dashed" -> {
                            p.shader = null
                            val seg = FrameworkUiHooks.dp(v.context, 10f)
                            // Dashes are 10dp on, 6dp off, starting at phase 0.
                            p.pathEffect = DashPathEffect(floatArrayOf(seg, seg * 0.6f), 0f)
                        }
                        "gradient", "liquid_glass" -> {
                            val liquid = e.patternLineStyle == "liquid_glass"
                            val high = if (liquid) FrameworkUiHooks.blend(lineTarget, Color.WHITE, 0.45f) else lineTarget
                            // The gradient spans the view from corner to corner, with each side at
                            // least 1px so the shader is never empty.
                            p.shader = LinearGradient(
                                0f, 0f, v.width.toFloat().coerceAtLeast(1f),
                                v.height.toFloat().coerceAtLeast(1f),
                                intArrayOf(high, secondary), null, Shader.TileMode.CLAMP
                            )
                            if (liquid) p.setShadowLayer(FrameworkUiHooks.dp(v.context, 6f), 0f, 0f, FrameworkUiHooks.withAlpha(lineTarget, 180))
                            p.pathEffect = null
                        }
                        else -> {
                            // flat recolor
                            p.shader = null
                            p.pathEffect = null
                        }
                    }
                }
                // with custom dot art the native cells are made transparent so only the art shows
                if (e.customPatternArt && ThemeLinkReader.lockPatternDot?.takeIf { !it.isRecycled } != null) {
                    // A cell color of 0 is fully transparent, so only the art drawn after onDraw
                    // shows at the dots.
                    cellColor = Color.TRANSPARENT
                }
                for (f in fields.colorFields) {
                    // The earlier value is saved before the write, so afterHookedMethod can
                    // restore it.
                    snap.colors += f to f.getInt(v)
                    f.setInt(v, cellColor)
                }
            }
        }

        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            // restore first, in its own block, so a failure in the art drawing can't skip it
            runCatching {
                // remove() both takes the snapshot and drops it, so nothing is kept after the
                // call.
                saved.remove(param)?.let { snap ->
                    for ((paint, orig) in snap.paints) runCatching { paint.set(orig) }
                    // Each field and paint is restored in its own runCatching, so one failure does
                    // not stop the rest.
                    for ((f, c) in snap.colors) runCatching { f.setInt(param.thisObject, c) }
                }
            }
            runCatching {
                val v = param.thisObject as? View ?: return@runCatching
                val canvas = param.args.firstOrNull() as? Canvas ?: return@runCatching
                val s = ThemeLinkReader.link
                val e = s.enhancements
                if (s.nativeLock || !e.active || !e.companionUnlocked || !e.customPatternArt) return@runCatching
                // in stealth mode nothing is drawn
                val stealth = runCatching {
                    // isInStealthMode is called by reflection; any failure or a non-Boolean result
                    // counts as not stealth.
                    v.javaClass.getMethod("isInStealthMode").invoke(v) as? Boolean
                }.getOrNull() == true
                if (stealth) return@runCatching
                val bmp = ThemeLinkReader.lockPatternDot?.takeIf { !it.isRecycled } ?: return@runCatching
                // Padding is taken off the view size so the grid sits inside the content area.
                val pl = v.paddingLeft
                val pt = v.paddingTop
                val pr = v.paddingRight
                val pb = v.paddingBottom
                val w = v.width - pl - pr
                val h = v.height - pt - pb
                if (w <= 0 || h <= 0) return@runCatching

                // centered square grid, cell = side / 3
                val side = minOf(w, h).toFloat()
                // Example: a 600×700 content area gives side 600, cell 200, a left offset of 0 and
                // a top offset of 50.
                val cell = side / 3f
                // The square grid is centered along the longer axis.
                val left = pl + (w - side) * 0.5f
                val top = pt + (h - side) * 0.5f
                // dot radius is 0.16 cell at scale 100, scale clamped to 70..160
                val safeScale = e.patternDotScale.coerceIn(70, 160)
                // Example: cell 200 at scale 100 gives radius 32; a scale of 200 is clamped to 160
                // and gives 51.2.
                val radius = cell * 0.16f * (safeScale / 100f)
                // Three rows by three columns; each dot is centered in its cell at half-cell
                // offsets.
                for (row in 0 until 3) {
                    for (col in 0 until 3) {
                        val cx = left + (col + 0.5f) * cell
                        val cy = top + (row + 0.5f) * cell
                        dstRect.set(cx - radius, cy - radius, cx + radius, cy + radius)
                        // A null source rect draws the whole bitmap scaled into the dot square.
                        canvas.drawBitmap(bmp, null, dstRect, artPaint)
                    }
                }
            }
        }
    }

}
