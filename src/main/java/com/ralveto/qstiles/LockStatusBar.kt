/*
 * Hooks a system UI helper's colour update so that, after each run, the lock screen status bar's
 * font colour field is replaced by the tint from ThemeLinkReader's link for the current day or
 * night mode. install must run first: it resolves the colour field and the parameterless update
 * method, plus an optional listener and its onWallpaperUpdated method, then hooks every method
 * with the update name. Each hooked call records its helper in a weak set, and refresh replays the
 * update method on those helpers so a changed link reaches helpers already on screen. Errors from
 * both paths add to one shared counter.
 */
package com.ralveto.qstiles

import android.content.Context
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

/** Recolours the lock screen status bar text with the theme link's tint. */
object LockStatusBar {
    private const val HELPER =
            "com.android.systemui.statusbar.phone.KeyguardStatusBarWallpaperHelper"
    private const val UPDATE = "updateIconsAndTextColors"
    /**
     * Once the counter reaches this value, recolour returns at once; the error that reaches it is
     * the only one logged.
     */
    private const val MAX_FAILURES = 20

    /**
     * These stay null until install finds them; listener and notify are optional, and without them
     * the colour is written but nobody is told.
     */
    private var colour: Field? = null
    private var notify: Method? = null
    private var update: Method? = null
    private var listener: Field? = null
    @Volatile private var failures = 0
    /**
     * Per thread, so it only blocks a nested notify that happens on the same thread.
     */
    private val notifying = ThreadLocal<Boolean>()
    /**
     * The keys are weak, so helpers the system drops are not kept alive here; every access locks
     * on the set itself.
     */
    private val helpers: MutableSet<Any> =
            Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    /**
     * Returns the number of hooks placed, or 0 when the helper class, the colour field or the
     * update method is missing.
     */
    fun install(loader: ClassLoader): Int {
        val helperClass =
                try {
                    Class.forName(HELPER, false, loader)
                } catch (t: Throwable) {
                    XposedBridge.log("RalveTo lock screen status bar: no wallpaper colour helper ($t)")
                    return 0
                }

        try {
            colour = helperClass.getDeclaredField("fontColorFromWallPaper").apply { isAccessible = true }
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo lock screen status bar: no fontColorFromWallPaper field ($t)")
            return 0
        }
        update =
                helperClass.declaredMethods
                        .firstOrNull {
                            it.name == UPDATE && it.parameterTypes.isEmpty()
                        }
                        ?.apply { isAccessible = true }
        if (update == null) {
            XposedBridge.log("RalveTo lock screen status bar: no $UPDATE()")
            return 0
        }
        try {
            val field = helperClass.getDeclaredField("listener").apply { isAccessible = true }
            notify = field.type.getMethod("onWallpaperUpdated")
            // listener is set only after notify is found, so a non-null listener always has a
            // method to call.
            listener = field
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo lock screen status bar: listener not found ($t)")
        }

        val count = XposedBridge.hookAllMethods(helperClass, UPDATE, Recolour).size
        XposedBridge.log("RalveTo lock screen status bar: $count hook(s)")
        return count
    }

    private object Recolour : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            if (!param.hasThrowable()) recolour(param.thisObject)
        }
    }

    private fun recolour(helper: Any?) {
        if (helper == null || failures >= MAX_FAILURES) return
        try {
            synchronized(helpers) { helpers.add(helper) }
            val context = application()
            if (context != null) ThemeLinkReader.start(context)

            val field = colour ?: return
            val current = field.getInt(helper)
            val tint =
                    ThemeLinkReader.link.lockScreenTint(isNight(context), current)
                            ?: return
            // Returning when nothing changed skips the notify, which also ends a loop where the
            // listener's callback runs the update again.
            if (tint == current) return

            field.setInt(helper, tint)
            val owner = listener?.get(helper) ?: return
            // The listener may call back into this pass; don't notify it again from there.
            if (notifying.get() == true) return
            notifying.set(true)
            try {
                notify?.invoke(owner)
            } finally {
                notifying.set(false)
            }
        } catch (t: Throwable) {
            // Comparing with == rather than >= logs only at the exact threshold.
            if (++failures == MAX_FAILURES) {
                XposedBridge.log("RalveTo lock screen status bar: switched off after errors ($t)")
            }
        }
    }

    /** Re-runs the colour pass after the link changes, on every known helper. */
    fun refresh() {
        val method = update ?: return
        // Copying under the lock lets each update call re-enter recolour and add to the set while
        // this loop iterates.
        val snapshot = synchronized(helpers) { helpers.toList() }
        for (helper in snapshot) {
            try {
                method.invoke(helper)
            } catch (t: Throwable) {
                failures++
            }
        }
    }

    private fun isNight(context: Context?): Boolean =
            context != null &&
                    context.resources.configuration.uiMode and
                            android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                            android.content.res.Configuration.UI_MODE_NIGHT_YES

    /**
     * Any reflection failure gives null; then ThemeLinkReader is not started and isNight reports
     * day.
     */
    private fun application(): Context? {
        return try {
            val application =
                    Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication")
                            .invoke(null)
            application as? Context
        } catch (t: Throwable) {
            null
        }
    }
}
