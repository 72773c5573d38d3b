/*
 * Installs Xposed hooks that strip blur from popups and dialogs, restyle popup, dialog and toast
 * backgrounds plus seek bars and switches with theme colors from ThemeLinkReader, and insert cards
 * into Settings screens. The popup and dialog hooks work in before/after pairs. The before half
 * raises a per-thread suppression depth and pushes onto a per-thread stack whether it did so; the
 * after half pops that flag and lowers the depth again. While the depth is above zero,
 * semSetBlurInfo calls lose their argument and reduce-transparency lookups read as 1; views tagged
 * with TAG_CLEAR_POPUP_BLUR get the same blur stripping at any time. A background is saved in a
 * view tag before it is replaced, so it can be restored once styling is turned off.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLink
import com.ralveto.qstiles.ThemeLinkReader

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.reflect.Method
import java.util.ArrayDeque
import java.util.Locale

/**
 * Framework-wide UI hooks: popup and dialog blur clearing and styling, toasts,
 * and Settings sliders, switches and injected cards.
 */
object FrameworkUiHooks {
    /**
     * Reads the night bit of uiMode. A null context or missing resources counts as night, so
     * callers fall back to dark colors.
     */
    fun isNight(context: Context?): Boolean {
        val config = context?.resources?.configuration ?: return true
        return config.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Converts dp to pixels with the context's display metrics; at density 3.0, 12f gives 36f.
     */
    fun dp(context: Context, value: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value,
            context.resources.displayMetrics,
        )
    }

    /**
     * Truncates toward zero and never returns less than 1. At density 1.0, 0.2dp becomes 1, and
     * zero or negative input also becomes 1.
     */
    fun dpInt(context: Context, value: Float): Int {
        return dp(context, value).toInt().coerceAtLeast(1)
    }

    /**
     * Replaces the alpha byte and keeps the RGB bits: withAlpha(0xFF112233, 128) gives 0x80112233.
     * Alpha outside 0..255 is clamped first, so 300 acts as 255.
     */
    fun withAlpha(argb: Int, alpha: Int): Int {
        return (alpha.coerceIn(0, 255) shl 24) or (argb and 0x00FFFFFF)
    }

    /**
     * Input method windows are matched by window type first, with the class-name
     * markers as a secondary net.
     */
    internal fun isInputMethodWindow(windowType: Int, dialogClassName: String): Boolean {
        if (
            windowType == WindowManager.LayoutParams.TYPE_INPUT_METHOD ||
            windowType == WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG
        ) {
            return true
        }

        // Class names are compared in lower case, so a dialog class ending in SoftInputWindow
        // matches the first marker.
        val name = dialogClassName.lowercase(Locale.ROOT)

        return name.contains("softinputwindow") || name.contains("inputmethod")
    }

    /**
     * Input method windows, the two system window types below and any dialog whose lower-cased
     * class name contains volume, shade, statusbar or navigationbar are kept out of blur clearing
     * and styling. A class named VolumeDialogImpl, for example, is excluded whatever its window
     * type.
     */
    internal fun isExcludedBlurDialog(windowType: Int, dialogClassName: String): Boolean {
        if (isInputMethodWindow(windowType, dialogClassName)) return true

        if (windowType == TYPE_VOLUME_OVERLAY || windowType == TYPE_NOTIFICATION_SHADE) return true

        val name = dialogClassName.lowercase(Locale.ROOT)

        return name.contains("volume") ||
            name.contains("shade") ||
            name.contains("statusbar") ||
            name.contains("navigationbar")
    }

    /**
     * Blur is cleared when enhancements are active and either the explicit clear switch is on or
     * popup outline styling is fully enabled with a non-empty style. Enabling outline styling
     * therefore also turns on blur clearing.
     */
    internal fun shouldClearPopupPanelBlur(e: EnhancementLink): Boolean {
        return e.active &&
            (e.clearPopupPanelBlur ||
                (e.systemFrameworkEnabled &&
                    e.settingsPopupOutline &&
                    e.effectivePopupStyle().isNotEmpty()))
    }

    /**
     * True when any argument equals the reduce-transparency key, at any position, so the plain and
     * ForUser overloads are both covered. Null args give false.
     */
    internal fun isReduceTransparencyKey(args: Array<Any?>?): Boolean {
        return args?.any { it == REDUCE_TRANSPARENCY_KEY } ?: false
    }

    /**
     * Walks at most 8 ContextWrapper layers looking for an Activity. A deeper chain, or a base
     * that is not a wrapper, ends the walk with false.
     */
    private fun isActivityContext(context: Context?): Boolean {
        var current = context
        var depth = 0
        while (current != null && depth < 8) {
            if (current is Activity) return true
            current = (current as? ContextWrapper)?.baseContext
            depth += 1
        }
        return false
    }

    /**
     * Work is skipped only inside the process package checked here, and only for contexts not
     * backed by an activity, so that package's own activities are still styled.
     */
    private fun shouldSkipHoneyboardImeContext(context: Context): Boolean {
        return ThemeLinkReader.processPackage == "com.samsung.android.honeyboard" &&
            !isActivityContext(context)
    }

    /**
     * Each runCatching group is independent: a failure hooking one member skips the rest of its
     * group, but later groups still run. The result is the total number of hooked members across
     * all groups, and 0 when nothing could be hooked.
     */
    fun install(): Int {
        var count = 0
        runCatching {
            // Every overload of each method name is hooked, and size counts each of them.
            count += XposedBridge.hookAllMethods(PopupWindow::class.java, "showAsDropDown", PopupHook).size
            count += XposedBridge.hookAllMethods(PopupWindow::class.java, "showAtLocation", PopupHook).size
        }
        runCatching {
            count += XposedBridge.hookAllMethods(Dialog::class.java, "create", DialogHook).size
            count += XposedBridge.hookAllMethods(Dialog::class.java, "show", DialogHook).size
            count += XposedBridge.hookAllMethods(Dialog::class.java, "onAttachedToWindow", DialogAttachHook).size
        }
        runCatching {
            // All get and getForUser variants share one int hook and one string hook; the hooks
            // themselves filter on the key.
            count += XposedBridge.hookAllMethods(Settings.System::class.java, "getInt", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.System::class.java, "getIntForUser", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.System::class.java, "getString", ScopedReduceTransparencyStringHook).size
            count += XposedBridge.hookAllMethods(Settings.System::class.java, "getStringForUser", ScopedReduceTransparencyStringHook).size
        }
        runCatching {
            count += XposedBridge.hookAllMethods(Settings.Global::class.java, "getInt", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.Global::class.java, "getIntForUser", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.Global::class.java, "getString", ScopedReduceTransparencyStringHook).size
            count += XposedBridge.hookAllMethods(Settings.Global::class.java, "getStringForUser", ScopedReduceTransparencyStringHook).size
        }
        runCatching {
            count += XposedBridge.hookAllMethods(Settings.Secure::class.java, "getInt", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.Secure::class.java, "getIntForUser", ScopedReduceTransparencyIntHook).size
            count += XposedBridge.hookAllMethods(Settings.Secure::class.java, "getString", ScopedReduceTransparencyStringHook).size
            count += XposedBridge.hookAllMethods(Settings.Secure::class.java, "getStringForUser", ScopedReduceTransparencyStringHook).size
        }
        runCatching {
            // This is hooked only where View declares semSetBlurInfo. Elsewhere the failure is
            // swallowed and nothing is counted.
            count += XposedBridge.hookAllMethods(View::class.java, "semSetBlurInfo", SemBlurInfoHook).size
        }
        runCatching {
            count += XposedBridge.hookAllMethods(Toast::class.java, "show", ToastHook).size
        }
        runCatching {
            // Every Activity.onCreate in the process starts the theme reader with the application
            // context.
            count += XposedBridge.hookAllMethods(Activity::class.java, "onCreate", BootReaderHook).size
        }
        // In the system UI process the slider and switch hooks are never installed, so the count
        // stops here.
        if (ThemeLinkReader.processPackage == "com.android.systemui") return count
        // SeekBar and Switch inherit onAttachedToWindow, so the classes that declare it are hooked;
        // each hook keeps to its own widget.
        runCatching {
            count += XposedBridge.hookAllMethods(ProgressBar::class.java, "onAttachedToWindow", SeekBarHook).size
        }
        runCatching {
            count += XposedBridge.hookAllMethods(TextView::class.java, "onAttachedToWindow", SwitchHook).size
        }
        return count
    }

    internal fun isInsideTaggedPopupBlurHost(view: View): Boolean {
        // The root view is checked first because the popup and dialog hooks tag window roots. Only
        // a tag equal to true counts.
        if (view.rootView?.getTag(TAG_CLEAR_POPUP_BLUR) == true) return true

        var current: View? = view
        var depth = 0
        // Walks up at most 24 parents, so views deeper than that below the tagged host are treated
        // as untagged.
        while (current != null && depth < 24) {
            if (current.getTag(TAG_CLEAR_POPUP_BLUR) == true) return true
            current = current.parent as? View
            depth += 1
        }
        return false
    }

    /**
     * Removes the blur-host tag from the view and, when it differs, from its root, undoing both
     * places the hooks set it. A null view is ignored.
     */
    internal fun clearPopupBlurTag(view: View?) {
        if (view == null) return
        if (view.getTag(TAG_CLEAR_POPUP_BLUR) != null) view.setTag(TAG_CLEAR_POPUP_BLUR, null)
        view.rootView?.takeIf { it !== view }?.let { root ->
            if (root.getTag(TAG_CLEAR_POPUP_BLUR) != null) root.setTag(TAG_CLEAR_POPUP_BLUR, null)
        }
    }

    /**
     * Calls semSetBlurInfo(null) on the view and on its descendants down to depth 24. When the
     * method is absent the walk still runs but changes nothing, and a failing call on one view
     * does not stop the rest.
     */
    internal fun clearViewBlurRecursive(view: View, depth: Int = 0) {
        if (depth > 24) return
        semSetBlurInfoMethod?.let { method -> runCatching { method.invoke(view, null) } }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                view.getChildAt(index)?.let { child -> clearViewBlurRecursive(child, depth + 1) }
            }
        }
    }

    /**
     * Marks the decor as a popup blur host, clears blur from its hierarchy and drops
     * the window's background blur and blur-behind settings.
     */
    internal fun clearDialogBlur(decor: View, win: Window) {
        // Tagging comes first so that any semSetBlurInfo call made during clearing, or later from
        // inside this window, is nulled by SemBlurInfoHook.
        decor.setTag(TAG_CLEAR_POPUP_BLUR, true)
        clearViewBlurRecursive(decor)
        // A failure here is swallowed so the attribute step below still runs.
        runCatching { win.setBackgroundBlurRadius(0) }
        runCatching {
            val attrs = win.attributes ?: return@runCatching
            var changed = false
            if (attrs.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND != 0) {
                attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
                changed = true
            }
            if (attrs.blurBehindRadius != 0) {
                attrs.blurBehindRadius = 0
                changed = true
            }
            // Attributes are written back only when a flag or the radius actually changed, which
            // avoids a window update on every call.
            if (changed) win.attributes = attrs
        }
    }

    /**
     * Full-screen, non-floating dialogs are pages rather than popups and are left
     * untouched. Before the decor exists the theme's windowIsFloating decides.
     */
    internal fun isFullScreenNonFloatingDialog(
        dlg: Dialog,
        win: Window,
        lp: WindowManager.LayoutParams?,
    ): Boolean {
        // Once a decor exists, the dialog counts as a page only when both dimensions are
        // MATCH_PARENT and the window is not floating.
        if (win.peekDecorView() != null) {
            return lp != null &&
                lp.width == ViewGroup.LayoutParams.MATCH_PARENT &&
                lp.height == ViewGroup.LayoutParams.MATCH_PARENT &&
                !win.isFloating
        }
        // Before the decor exists the theme decides. A missing attribute reads as floating, and
        // any failure yields false, so the dialog is then treated as a popup.
        val nonFloating = runCatching {
            val a = dlg.context.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsFloating))
            try { !a.getBoolean(0, true) } finally { a.recycle() }
        }.getOrDefault(false)
        return nonFloating
    }

    /**
     * Both luminances get 0.05 added and the larger is divided by the smaller, so the result is
     * never below 1. Luminances 1.0 and 0.0 give 1.05 / 0.05 = 21.
     */
    fun contrastRatio(a: Int, b: Int): Double {
        val l1 = ThemeLink.luminance(a)
        val l2 = ThemeLink.luminance(b)
        return (maxOf(l1, l2) + 0.05) / (minOf(l1, l2) + 0.05)
    }

    /**
     * Passes every argument straight to HookSurfaceDrawable.create, so callers here depend only on
     * this signature.
     */
    fun makeCardDrawable(
        ctx: Context,
        surface: Int,
        accent: Int,
        secondary: Int,
        style: String,
        strokeDp: Float,
        radiusDp: Float,
        night: Boolean,
        outlineColors: IntArray? = null,
        outlineAlphaByte: Int? = null,
        ignoreTint: Boolean = false,
    ): Drawable {
        return HookSurfaceDrawable.create(
            ctx = ctx,
            surface = surface,
            accent = accent,
            secondary = secondary,
            style = style,
            strokeDp = strokeDp,
            radiusDp = radiusDp,
            night = night,
            outlineColors = outlineColors,
            outlineAlphaByte = outlineAlphaByte,
            ignoreTint = ignoreTint,
        )
    }

    /**
     * Two-color shortcut at full opacity; a color of 0 is later dropped from the palette.
     */
    fun makeGradientDivider(
        ctx: Context,
        c1: Int,
        c2: Int,
        thicknessDp: Float = 1.25f,
    ): ShapeDrawable = makeGradientDivider(ctx, intArrayOf(c1, c2), thicknessDp, 1f)

    /**
     * Rounded horizontal divider: a gradient when more than one non-zero color is
     * given, otherwise a single (or transparent) color.
     */
    fun makeGradientDivider(
        ctx: Context,
        colors: IntArray,
        thicknessDp: Float = 1.25f,
        opacityFraction: Float = 1f,
    ): ShapeDrawable {
        // Non-positive thickness falls back to 1.25dp, and the result is clamped to 0.5..6dp, so
        // 10dp becomes 6dp.
        val safeThickness = (if (thicknessDp > 0f) thicknessDp else 1.25f).coerceIn(0.5f, 6f)
        // The corner radius is half the thickness, capped at 2dp: a 1.25dp thickness gives
        // 0.625dp, and 6dp gives 2dp.
        val radius = dp(ctx, (safeThickness * 0.5f).coerceAtMost(2.0f))
        // Opacity 0.5 gives (0.5 * 255).toInt() = 127, and values outside 0..1 are clamped first.
        val alphaByte = (opacityFraction.coerceIn(0f, 1f) * 255f).toInt().coerceIn(0, 255)
        // Zero entries are removed, so a second color of 0 leaves a one-color palette and no
        // gradient.
        val palette = colors.filter { it != 0 }
        return ShapeDrawable(
            RoundRectShape(
                floatArrayOf(
                    radius, radius,
                    radius, radius,
                    radius, radius,
                    radius, radius,
                ),
                null,
                null,
            ),
        ).apply {
            // The intrinsic height is the thickness in whole pixels, never less than 1.
            intrinsicHeight = dpInt(ctx, safeThickness).coerceAtLeast(1)
            // A gradient needs at least two non-zero colors and a visible alpha; otherwise a flat
            // paint color is used.
            if (palette.size > 1 && alphaByte > 0) {
                shaderFactory = object : ShapeDrawable.ShaderFactory() {
                    override fun resize(width: Int, height: Int): Shader {
                        // Before the shape has a width, a 1px gradient from the first to the last
                        // color is used, so the shader is never built over zero length.
                        if (width <= 0) return LinearGradient(
                            0f,
                            0f,
                            1f,
                            0f,
                            intArrayOf(withAlpha(palette.first(), alphaByte), withAlpha(palette.last(), alphaByte)),
                            null,
                            Shader.TileMode.CLAMP,
                        )
                        // All palette colors are spread evenly across the width with the same
                        // alpha, and CLAMP repeats the end colors beyond it.
                        return LinearGradient(
                            0f,
                            0f,
                            width.toFloat(),
                            0f,
                            palette.map { withAlpha(it, alphaByte) }.toIntArray(),
                            null,
                            Shader.TileMode.CLAMP,
                        )
                    }
                }
            } else {
                // The flat fill uses the first remaining color with the computed alpha.
                paint.color = withAlpha(palette.firstOrNull() ?: 0, alphaByte)
            }
        }
    }

    /**
     * Interpolates each channel linearly with t clamped to 0..1, and each channel is truncated.
     * Blending 0xFF000000 and 0xFFFFFFFF at t = 0.25 gives red, green and blue of 63.
     */
    fun blend(a: Int, b: Int, t: Float): Int {
        val f = t.coerceIn(0f, 1f)
        return Color.argb(
            (Color.alpha(a) * (1 - f) + Color.alpha(b) * f).toInt(),
            (Color.red(a) * (1 - f) + Color.red(b) * f).toInt(),
            (Color.green(a) * (1 - f) + Color.green(b) * f).toInt(),
            (Color.blue(a) * (1 - f) + Color.blue(b) * f).toInt(),
        )
    }

    /**
     * Sets the color on this view and on every TextView below it, with no depth limit.
     */
    fun tintTextViews(view: View, color: Int) {
        if (view is TextView) view.setTextColor(color)
        if (view is ViewGroup) for (i in 0 until view.childCount) tintTextViews(view.getChildAt(i), color)
    }

    /**
     * A state list uses the first entry that matches, so the checked row must come before the
     * empty catch-all. Unchecked buttons get a fixed gray that depends on night mode.
     */
    fun tintCompoundButton(btn: CompoundButton, activeColor: Int, night: Boolean) {
        val offColor = if (night) 0xFF7A808C.toInt() else 0xFF6B7280.toInt()
        btn.buttonTintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(activeColor, offColor),
        )
    }

    /** True when the activity has a window to read insets from. */
    private fun hasWindow(activity: Activity): Boolean {
        return activity.window != null
    }

    /** Top chrome inset to clear, 0 when the activity has no window. */
    fun safeTopInsetPx(activity: Activity): Int {
        // Returns 0 without a window; otherwise takes the larger of the status bar and cutout
        // inset and the framework status_bar_height dimension.
        if (!hasWindow(activity)) return 0
        val windowInset = runCatching {
            activity.window?.decorView?.rootWindowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout(),
            )?.top ?: 0
        }.getOrDefault(0)
        // The framework dimension covers the case where insets have not been dispatched yet. A
        // missing resource id or a failing lookup counts as 0.
        val fallbackId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        val fallback = if (fallbackId == 0) 0 else {
            runCatching { activity.resources.getDimensionPixelSize(fallbackId) }.getOrDefault(0)
        }
        val resolved = maxOf(windowInset, fallback)
        // When both sources give 0, 34dp is used (102px at density 3.0), so an activity with a
        // window never gets a top inset of 0.
        return if (resolved > 0) resolved else dpInt(activity, 34f)
    }

    /** Bottom navigation inset to clear, 0 when the activity has no window. */
    fun safeBottomInsetPx(activity: Activity): Int {
        // Uses the same two sources as the top inset but has no dp fallback, so the result can be
        // 0; the bottom sync then installs nothing.
        if (!hasWindow(activity)) return 0
        val windowInset = runCatching {
            activity.window?.decorView?.rootWindowInsets?.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars(),
            )?.bottom ?: 0
        }.getOrDefault(0)
        val fallbackId = activity.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val fallback = if (fallbackId == 0) 0 else {
            runCatching { activity.resources.getDimensionPixelSize(fallbackId) }.getOrDefault(0)
        }
        return maxOf(windowInset, fallback)
    }

    /** Header chrome is recognised by class name or by resource entry name. */
    internal fun isHeaderChromeView(v: View): Boolean {
        // Simple class names containing appbar, toolbar or actionbar in lower case match, so
        // MaterialToolbar and ActionBarContainer both count.
        val className = v.javaClass.simpleName.lowercase(Locale.ROOT)
        if (className.contains("appbar") || className.contains("toolbar") || className.contains("actionbar")) {
            return true
        }
        // A view without an id, or whose id has no entry name, gets an empty name that matches
        // nothing.
        val idName = if (v.id != View.NO_ID) {
            runCatching { v.resources.getResourceEntryName(v.id).lowercase(Locale.ROOT) }.getOrDefault("")
        } else {
            ""
        }
        return idName.contains("app_bar") ||
            idName.contains("appbar") ||
            idName.contains("toolbar") ||
            idName.contains("action_bar")
    }

    /**
     * Holds what a popup or dialog had before a HookSurfaceDrawable replaced it, including a null
     * drawable, so restoring can bring back exactly the earlier state.
     */
    private class SavedPopupBackground(val drawable: Drawable?, val clipToOutline: Boolean)

    private object BootReaderHook : XC_MethodHook() {
        /**
         * Runs after every Activity.onCreate, so the reader is started again each time an activity
         * is created.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val activity = param.thisObject as? Activity ?: return
                ThemeLinkReader.start(activity.applicationContext ?: activity)
            }
        }
    }

    private object DialogAttachHook : XC_MethodHook() {
        /**
         * Repeats DialogHook's filters at attach time, when the decor normally exists. It clears
         * blur or removes the tag, but never restyles.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                if (ThemeLinkReader.processPackage == "com.android.systemui" ||
                    ThemeLinkReader.processPackage == "com.samsung.android.biometrics.app.setting"
                ) return
                val dlg = param.thisObject as? Dialog ?: return
                val win = dlg.window ?: return
                val lp = win.attributes
                if (isInputMethodWindow(lp?.type ?: 0, dlg.javaClass.name)) return
                if (isExcludedBlurDialog(lp?.type ?: 0, dlg.javaClass.name)) return
                val dialogContext = dlg.context ?: return
                if (shouldSkipHoneyboardImeContext(dialogContext)) return
                if (isFullScreenNonFloatingDialog(dlg, win, lp)) return
                // peekDecorView does not create a decor, so a dialog without one is left alone.
                val decor = win.peekDecorView() ?: return
                if (shouldClearPopupPanelBlur(ThemeLinkReader.link.enhancements)) {
                    clearDialogBlur(decor, win)
                } else {
                    clearPopupBlurTag(decor)
                }
            }
        }
    }

    /**
     * Keeps existing margin params or creates MATCH_PARENT by WRAP_CONTENT LinearLayout params.
     * Side is added to top and bottom as well, so side 36px and top 84px give a top margin of
     * 120px.
     */
    private fun applyMargins(view: View, side: Int, top: Int, bottom: Int = 0) {
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams
            ?: LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        params.setMargins(side, top + side, side, bottom + side)
        view.layoutParams = params
    }

    /**
     * Keeps the view's top margin at the larger of the live status-bar/cutout inset
     * and [safeTopInsetPx], plus [baseTop].
     */
    private fun bindTopInsetSync(safeTopInsetPx: Int, baseTop: Int, view: View) {
        // A non-positive safe inset installs no listener, leaving the margin set by applyMargins
        // as it is.
        if (safeTopInsetPx <= 0) return
        // This replaces any listener already on the view, and it returns the insets unconsumed so
        // other views still receive them.
        view.setOnApplyWindowInsetsListener { v, insets ->
            val statusTop = insets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.statusBars() or WindowInsets.Type.displayCutout(),
                )
                .top
            // The base is added on top of the larger inset: a status inset of 84px, a safe inset
            // of 102px and a base of 36px give 138px.
            val desiredTop = maxOf(statusTop, safeTopInsetPx) + baseTop
            val params = v.layoutParams as? ViewGroup.MarginLayoutParams
            // Writing only on change keeps the layout request from re-triggering this listener in
            // a loop. Views without margin params are left alone.
            if (params != null && params.topMargin != desiredTop) {
                params.topMargin = desiredTop
                v.layoutParams = params
            }
            insets
        }
        // Requests a first dispatch, so the margin is corrected without waiting for the next inset
        // change.
        view.requestApplyInsets()
    }

    /**
     * Bottom-inset counterpart to [bindTopInsetSync]: keeps the bottom margin at the
     * larger of the live navigation-bar inset and [safeBottomInsetPx], plus [baseBottom].
     */
    private fun bindBottomInsetSync(safeBottomInsetPx: Int, baseBottom: Int, view: View) {
        // A non-positive safe bottom inset installs nothing, which is the usual case when no
        // navigation inset was found.
        if (safeBottomInsetPx <= 0) return
        view.setOnApplyWindowInsetsListener { v, insets ->
            val navBottom = insets
                .getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars())
                .bottom
            // A navigation inset of 0, a safe inset of 126px and a base of 36px give a bottom
            // margin of 162px.
            val desiredBottom = maxOf(navBottom, safeBottomInsetPx) + baseBottom
            val params = v.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null && params.bottomMargin != desiredBottom) {
                params.bottomMargin = desiredBottom
                v.layoutParams = params
            }
            insets
        }
        view.requestApplyInsets()
    }

    /**
     * Finds the first ScrollView or NestedScrollView whose first child is a vertical
     * [LinearLayout], skipping header chrome.
     */
    private fun findScrollLinearLayoutIn(root: View): Pair<ViewGroup, LinearLayout>? {
        // Header chrome subtrees are pruned entirely, so a scroll view inside a toolbar is never
        // chosen.
        if (isHeaderChromeView(root)) return null
        // NestedScrollView is matched by class name, which also catches any class whose simple
        // name contains it.
        if (root is ScrollView || root.javaClass.simpleName.contains("NestedScrollView", ignoreCase = true)) {
            val container = (root as? ViewGroup)?.getChildAt(0)
            if (container is LinearLayout && container.orientation == LinearLayout.VERTICAL && !isHeaderChromeView(container)) {
                return (root as ViewGroup) to container
            }
        }
        // The search is depth-first with children in order, and the first match wins.
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            findScrollLinearLayoutIn(root.getChildAt(i))?.let { return it }
        }
        return null
    }

    /**
     * Returns the first vertical LinearLayout with at least one child in depth-first order, which
     * can be the root itself. Header chrome subtrees are skipped.
     */
    private fun findContentVerticalLayout(root: View): LinearLayout? {
        if (isHeaderChromeView(root)) return null
        if (root is LinearLayout && root.orientation == LinearLayout.VERTICAL && root.childCount >= 1) {
            return root
        }
        if (root is ViewGroup) for (i in 0 until root.childCount) {
            findContentVerticalLayout(root.getChildAt(i))?.let { return it }
        }
        return null
    }

    /**
     * Searches the whole subtree with no depth limit.
     */
    private fun containsHeaderChrome(v: View): Boolean {
        if (isHeaderChromeView(v)) return true
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            if (containsHeaderChrome(v.getChildAt(i))) return true
        }
        return false
    }

    private fun hasAnyHeaderChrome(root: ViewGroup): Boolean {
        return containsHeaderChrome(root)
    }

    /**
     * Inserts [card] into the Settings content: at the top below any header chrome,
     * or at the end when [preferEnd]. Returns false when no content container exists.
     */
    fun attachSettingsCard(activity: Activity, card: View, preferEnd: Boolean = false): Boolean {
        // The content frame is preferred, with the decor view as a fallback. When there is no
        // window, no card is attached.
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: (activity.window?.decorView as? ViewGroup)
            ?: return false
        // 12dp side margin, 36px at density 3.0. safeTop is never 0 for an activity with a window,
        // while safeBottom can be.
        val sideMargin = dpInt(activity, 12f)
        val safeTop = safeTopInsetPx(activity)
        val safeBottom = safeBottomInsetPx(activity)

        // Scroll/linear container (ScrollView>LinearLayout or NestedScrollView>LinearLayout).
        val scrolled = findScrollLinearLayoutIn(content)
        if (scrolled != null) {
            val (scroll, linear) = scrolled
            // A manual top inset is needed only when inserting first, when no header chrome exists
            // anywhere, and when the scroll view's own top padding does not already clear the
            // inset.
            val needManualTop = safeTop > 0 && !preferEnd && !hasAnyHeaderChrome(content) &&
                scroll.paddingTop < safeTop
            applyMargins(card, sideMargin, top = if (needManualTop) safeTop else 0)
            // With preferEnd the card goes after the last child; otherwise it becomes the first
            // child.
            linear.addView(card, if (preferEnd) linear.childCount else 0)
            if (needManualTop) bindTopInsetSync(safeTop, sideMargin, card)
            return true
        }

        // No scroll container: insert into the first vertical LinearLayout,
        // right below its last child that is or contains header chrome.
        val headerContainer = findContentVerticalLayout(content)
        if (headerContainer != null) {
            // protectedIdx ends at the last child that is or holds header chrome, so the card goes
            // below all of them. Children toolbar, list, toolbar give index 2 and insertAt 3.
            var protectedIdx = -1
            for (i in 0 until headerContainer.childCount) {
                val v = headerContainer.getChildAt(i)
                if (isHeaderChromeView(v) || containsHeaderChrome(v)) {
                    protectedIdx = i
                }
            }
            val insertAt = if (preferEnd) {
                headerContainer.childCount
            } else if (protectedIdx >= 0) {
                (protectedIdx + 1).coerceAtMost(headerContainer.childCount)
            } else {
                0
            }
            // Only a card inserted at index 0 can sit under the status bar, and then only when the
            // container's padding does not already clear it.
            val needManualTop = safeTop > 0 && insertAt == 0 &&
                headerContainer.paddingTop < safeTop
            applyMargins(card, sideMargin, top = if (needManualTop) safeTop else 0)
            headerContainer.addView(card, insertAt)
            if (needManualTop) bindTopInsetSync(safeTop, sideMargin, card)
            return true
        }

        // The content view sits in a vertical LinearLayout: add the card as a sibling.
        (content.parent as? LinearLayout)?.takeIf { it.orientation == LinearLayout.VERTICAL }?.let { parent ->
            applyMargins(
                card,
                sideMargin,
                top = if (preferEnd) 0 else safeTop,
                bottom = if (preferEnd) safeBottom else 0,
            )
            // Sibling placement always applies the full safe inset on the side where the card
            // goes, because the card sits outside the content frame.
            parent.addView(card, if (preferEnd) parent.childCount else 0)
            if (preferEnd) {
                bindBottomInsetSync(safeBottom, sideMargin, card)
            } else {
                bindTopInsetSync(safeTop, sideMargin, card)
            }
            return true
        }

        // Otherwise overlay the card in a scroll wrapper anchored to the top or bottom.
        val wrapperHeight = (activity.resources.displayMetrics.heightPixels * 0.45f)
            .toInt().coerceAtLeast(dpInt(activity, 240f))
        // The wrapper is 45% of the screen height, but at least 240dp, so a 2400px screen gives
        // 1080px. onMeasure forces exactly that height whatever the parent offers.
        val scroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val exactly = View.MeasureSpec.makeMeasureSpec(wrapperHeight, View.MeasureSpec.EXACTLY)
                super.onMeasure(widthMeasureSpec, exactly)
            }
        }.apply {
            isFillViewport = false
            overScrollMode = ScrollView.OVER_SCROLL_IF_CONTENT_SCROLLS
            // These params replace any the card carried before.
            addView(card, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // Gravity anchors the overlay to the top or bottom of the content frame. The inset side
        // gets the safe inset plus the side margin, which is what the sync listener later computes
        // too.
        val margins = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, if (preferEnd) Gravity.BOTTOM else Gravity.TOP,
        )
        margins.setMargins(
            sideMargin,
            sideMargin + if (preferEnd) 0 else safeTop,
            sideMargin,
            sideMargin + if (preferEnd) safeBottom else 0,
        )
        scroll.layoutParams = margins
        content.addView(scroll)
        // Puts the overlay above the content views added before it.
        scroll.bringToFront()
        if (preferEnd) {
            bindBottomInsetSync(safeBottom, sideMargin, scroll)
        } else {
            bindTopInsetSync(safeTop, sideMargin, scroll)
        }
        return true
    }
    /**
     * Wraps every showAsDropDown and showAtLocation overload.
     */
    private object PopupHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            // Stays false when any check below bails out, so the after half knows not to lower the
            // depth.
            var appliedBlurSuppression = false
            runCatching {
                val popup = param.thisObject as? PopupWindow ?: return@runCatching
                val anchorContent = popup.contentView ?: return@runCatching
                val popupContext = anchorContent.context ?: return@runCatching
                if (shouldSkipHoneyboardImeContext(popupContext)) return@runCatching
                val e = ThemeLinkReader.link.enhancements
                val processPackage = ThemeLinkReader.processPackage
                val systemProcess = processPackage == "com.android.systemui" ||
                    processPackage == "com.samsung.android.biometrics.app.setting"
                if (!systemProcess && shouldClearPopupPanelBlur(e)) {
                    // Raising the depth makes semSetBlurInfo calls and reduce-transparency reads
                    // on this thread see suppression for the length of the show call.
                    dialogBlurSuppressDepth.set((dialogBlurSuppressDepth.get() ?: 0) + 1)
                    appliedBlurSuppression = true
                    anchorContent.setTag(TAG_CLEAR_POPUP_BLUR, true)
                    clearViewBlurRecursive(anchorContent)
                } else {
                    // When not clearing, a tag left by an earlier show is removed, so later blur
                    // calls are no longer nulled.
                    clearPopupBlurTag(anchorContent)
                }

                val style = e.effectivePopupStyle()
                // Styling needs permission from SettingsAppHooks plus framework styling, popup
                // outline and a non-empty style, and it never applies in the two system processes.
                if (!systemProcess && SettingsAppHooks.allowsStyling(e, processPackage) &&
                    e.systemFrameworkEnabled && e.settingsPopupOutline && style.isNotEmpty()
                ) {
                    val night = isNight(popupContext)
                    // A zero surface color means there is no theme surface, so the popup keeps its
                    // current background.
                    val surface = e.surface(night).takeIf { it != 0 } ?: return@runCatching
                    val outlineColors = e.cardOutlineColors(night)
                    // When outline colors exist, the first of them doubles as the accent.
                    val accent = outlineColors?.firstOrNull() ?: e.accent(night)
                    val strokeDp = e.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f
                    val customBg = makeCardDrawable(
                        ctx = popupContext,
                        surface = surface,
                        accent = accent,
                        secondary = e.secondary(night),
                        style = style,
                        strokeDp = strokeDp,
                        radiusDp = 24f,
                        night = night,
                        outlineColors = outlineColors,
                        outlineAlphaByte = null,
                    )
                    // The original is saved only once, and never when it is already a hook
                    // drawable, so repeated shows cannot overwrite the real original.
                    if (anchorContent.getTag(TAG_ORIGINAL_BACKGROUND) !is SavedPopupBackground &&
                        popup.background !is HookSurfaceDrawable
                    ) {
                        anchorContent.setTag(
                            TAG_ORIGINAL_BACKGROUND,
                            SavedPopupBackground(popup.background, anchorContent.clipToOutline),
                        )
                    }
                    popup.setBackgroundDrawable(customBg)
                    // A hook drawable left on the content view is removed, so only the popup
                    // background draws the card.
                    if (anchorContent.background is HookSurfaceDrawable) anchorContent.background = null
                } else if (popup.background is HookSurfaceDrawable) {
                    // Styling is off but the popup still shows a hook card. The saved drawable is
                    // restored, or null when nothing was saved, and the saved entry is dropped.
                    val saved = anchorContent.getTag(TAG_ORIGINAL_BACKGROUND) as? SavedPopupBackground
                    anchorContent.setTag(TAG_ORIGINAL_BACKGROUND, null)
                    popup.setBackgroundDrawable(saved?.drawable)
                }
            }
            // The flag is pushed even when the block above returned early or threw. That way every
            // after call pops the entry its own before call pushed, including nested shows on the
            // same thread.
            val stack = popupBlurStack.get() ?: ArrayDeque<Boolean>().also { popupBlurStack.set(it) }
            stack.push(appliedBlurSuppression)
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            // An empty or missing stack reads as no suppression, so an unmatched after call cannot
            // lower the depth.
            val suppressed = popupBlurStack.get()?.let { stack ->
                if (stack.isNotEmpty()) stack.pop() else false
            } ?: false
            // Removing the empty stack leaves nothing in this thread's locals between shows.
            if (popupBlurStack.get()?.isEmpty() == true) {
                popupBlurStack.remove()
            }
            if (suppressed) {
                // A missing depth is read as 1, so the decrement lands on 0 and the local is
                // removed rather than going negative.
                val next = (dialogBlurSuppressDepth.get() ?: 1) - 1
                if (next <= 0) dialogBlurSuppressDepth.remove() else dialogBlurSuppressDepth.set(next)
            }
            // After a successful show the popup window exists, so its root is tagged and stripped
            // as well.
            if (suppressed && !param.hasThrowable()) {
                runCatching {
                    val popup = param.thisObject as? PopupWindow ?: return
                    val anchorContent = popup.contentView ?: return
                    val popupView = anchorContent.rootView ?: anchorContent
                    popupView.setTag(TAG_CLEAR_POPUP_BLUR, true)
                    clearViewBlurRecursive(popupView)

                    // Only a root whose layout params are window params can carry the blur flags;
                    // otherwise nothing more is done.
                    val lp = popupView.layoutParams as? WindowManager.LayoutParams ?: return
                    var changed = false
                    if (lp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND != 0) {
                        lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_BLUR_BEHIND.inv()
                        changed = true
                    }
                    if (lp.blurBehindRadius != 0) {
                        lp.blurBehindRadius = 0
                        changed = true
                    }
                    // Changed attributes are pushed to the window manager only while the root is
                    // attached, and a failed update is ignored.
                    if (changed && popupView.isAttachedToWindow) {
                        val windowManager = anchorContent.context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
                        runCatching { windowManager?.updateViewLayout(popupView, lp) }
                    }
                }
            }

        }
    }

    /**
     * Wraps every Dialog.create and show overload.
     */
    private object DialogHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            var appliedBlurSuppression = false
            runCatching {
                if (ThemeLinkReader.processPackage == "com.android.systemui" ||
                    ThemeLinkReader.processPackage == "com.samsung.android.biometrics.app.setting"
                ) return@runCatching
                val dlg = param.thisObject as? Dialog ?: return@runCatching
                val win = dlg.window ?: return@runCatching
                val lp = win.attributes
                if (isInputMethodWindow(lp?.type ?: 0, dlg.javaClass.name)) return@runCatching
                if (isExcludedBlurDialog(lp?.type ?: 0, dlg.javaClass.name)) return@runCatching
                val dialogContext = dlg.context ?: return@runCatching
                if (shouldSkipHoneyboardImeContext(dialogContext)) return@runCatching
                // Pages and excluded windows return before the depth is touched, so nothing is
                // suppressed for them.
                if (isFullScreenNonFloatingDialog(dlg, win, lp)) return@runCatching

                val e = ThemeLinkReader.link.enhancements
                if (!shouldClearPopupPanelBlur(e)) {
                    // peekDecorView may give null before create; clearPopupBlurTag ignores null.
                    clearPopupBlurTag(win.peekDecorView())
                    return@runCatching
                }

                dialogBlurSuppressDepth.set((dialogBlurSuppressDepth.get() ?: 0) + 1)
                appliedBlurSuppression = true
                val decor = win.peekDecorView()
                // The decor may not exist yet at this point; the after half tags it again once it
                // does.
                decor?.setTag(TAG_CLEAR_POPUP_BLUR, true)
            }
            val stack = dialogBlurStack.get() ?: ArrayDeque<Boolean>().also { dialogBlurStack.set(it) }
            stack.push(appliedBlurSuppression)
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            val suppressed = dialogBlurStack.get()?.let { stack ->
                if (stack.isNotEmpty()) stack.pop() else false
            } ?: false
            // Removing the empty stack leaves nothing in this thread's locals between calls.
            if (dialogBlurStack.get()?.isEmpty() == true) dialogBlurStack.remove()
            if (suppressed) {
                val next = (dialogBlurSuppressDepth.get() ?: 1) - 1
                if (next <= 0) dialogBlurSuppressDepth.remove() else dialogBlurSuppressDepth.set(next)
            }
            // A throwing create or show skips all window work, although the depth has already been
            // restored above.
            if (param.hasThrowable()) return
            runCatching {
                // The filters run again because the window attributes and the decor may have
                // changed during the call.
                if (ThemeLinkReader.processPackage == "com.android.systemui" ||
                    ThemeLinkReader.processPackage == "com.samsung.android.biometrics.app.setting"
                ) return
                val dlg = param.thisObject as? Dialog ?: return
                val win = dlg.window ?: return
                val lp = win.attributes
                if (isInputMethodWindow(lp?.type ?: 0, dlg.javaClass.name)) return
                if (isExcludedBlurDialog(lp?.type ?: 0, dlg.javaClass.name)) return
                val dialogContext = dlg.context ?: return
                if (shouldSkipHoneyboardImeContext(dialogContext)) return
                if (isFullScreenNonFloatingDialog(dlg, win, lp)) return

                val e = ThemeLinkReader.link.enhancements
                val showingDialog = param.method?.name == "show"
                // For show, decorView creates the decor if needed; for create, only an existing
                // decor is used.
                val decor = if (showingDialog) win.decorView else win.peekDecorView()
                if (decor != null) {
                    if (shouldClearPopupPanelBlur(e)) {
                        clearDialogBlur(decor, win)
                        // After show, a second pass is posted to the decor's queue. It re-reads
                        // the setting when it runs and clears blur that was applied after show
                        // returned.
                        if (showingDialog) decor.post {
                            runCatching {
                                if (shouldClearPopupPanelBlur(ThemeLinkReader.link.enhancements)) {
                                    clearDialogBlur(decor, win)
                                } else {
                                    clearPopupBlurTag(decor)
                                }
                            }
                        }

                    } else {
                        clearPopupBlurTag(decor)
                    }
                }

                // Only show() restyles the dialog window background.
                if (!showingDialog || decor == null) return

                // Styling is re-evaluated on every show, so turning it off restores the saved
                // background the next time the dialog is shown.
                val style = e.effectivePopupStyle()
                if (!SettingsAppHooks.allowsStyling(e, ThemeLinkReader.processPackage) || !e.systemFrameworkEnabled || !e.settingsPopupOutline || style.isEmpty()) {
                    if (decor.background is HookSurfaceDrawable) {
                        val saved = decor.getTag(TAG_ORIGINAL_BACKGROUND) as? SavedPopupBackground
                        decor.setTag(TAG_ORIGINAL_BACKGROUND, null)
                        win.setBackgroundDrawable(saved?.drawable)
                        // clipToOutline is restored only from a saved entry; without one it keeps
                        // its current value.
                        saved?.let { decor.clipToOutline = it.clipToOutline }
                    }
                    return
                }
                val night = isNight(dialogContext)
                val surface = e.surface(night).takeIf { it != 0 } ?: return
                val outlineColors = e.cardOutlineColors(night)
                // Unlike the popup path, a zero accent aborts styling here.
                val accent = (outlineColors?.firstOrNull() ?: e.accent(night)).takeIf { it != 0 } ?: return
                val bg = decor.background
                // A fully transparent color background means the dialog draws no window surface,
                // so no card is put behind it.
                if (bg is ColorDrawable && bg.alpha == 0) return
                // Nothing to frame when the content container is missing or empty.
                val content = decor.findViewById<ViewGroup>(android.R.id.content)
                if (content == null || content.childCount == 0) return

                // The outline width falls back to 1.5dp when it is not positive.
                val strokeDp = e.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f

                val customBg = makeCardDrawable(
                    ctx = dialogContext,
                    surface = surface,
                    accent = accent,
                    secondary = e.secondary(night),
                    style = style,
                    strokeDp = strokeDp,
                    radiusDp = 26f,
                    night = night,
                    outlineColors = outlineColors,
                    outlineAlphaByte = null,
                )

                // The original is saved once, as for popups, so showing the dialog again does not
                // lose it.
                if (decor.getTag(TAG_ORIGINAL_BACKGROUND) !is SavedPopupBackground && bg !is HookSurfaceDrawable) {
                    decor.setTag(TAG_ORIGINAL_BACKGROUND, SavedPopupBackground(bg, decor.clipToOutline))
                }
                win.setBackgroundDrawable(customBg)
                // The decor is clipped to its outline; the saved clipToOutline value is what the
                // restore branch puts back.
                decor.clipToOutline = true

            }
        }
    }

    /**
     * Runs each time a SeekBar is attached to a window, in every process except system UI.
     */
    private object SeekBarHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val seekBar = param.thisObject as? SeekBar ?: return
                if (shouldSkipHoneyboardImeContext(seekBar.context)) return
                val e = ThemeLinkReader.link.enhancements
                if (!SettingsAppHooks.allowsStyling(e, ThemeLinkReader.processPackage) || !e.settingsMultiColorSliders) return
                val night = isNight(seekBar.context)
                // The start color falls back from primary to accent, and the end color from
                // secondary to accent. If start is still 0, the bar is left alone.
                val start = e.primary(night).takeIf { it != 0 } ?: e.accent(night)
                val end = e.secondary(night).takeIf { it != 0 } ?: e.accent(night)
                if (start == 0) return
                // mutate gives these drawables their own state, so recoloring does not spread to
                // other bars that share the same resource.
                val progress = seekBar.progressDrawable?.mutate() as? LayerDrawable
                val inner = progress?.findDrawableByLayerId(android.R.id.progress)?.mutate()
                // A GradientDrawable progress layer gets a left-to-right gradient; any other
                // layer, or a drawable that is not a LayerDrawable, gets only a flat tint.
                if (inner is GradientDrawable) {
                    inner.setColors(intArrayOf(start, end))
                    inner.orientation = GradientDrawable.Orientation.LEFT_RIGHT
                } else {
                    seekBar.progressTintList = ColorStateList.valueOf(start)
                }
                // Image thumbs are left untinted.
                if (seekBar.thumb !is BitmapDrawable) {
                    // The thumb uses the accent color, or the start color when the accent is 0.
                    seekBar.thumbTintList = ColorStateList.valueOf(
                        e.accent(night).takeIf { it != 0 } ?: start,
                    )
                }
            }
        }
    }

    /**
     * Runs each time a Switch is attached to a window, in every process except system UI.
     */
    private object SwitchHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val sw = param.thisObject as? Switch ?: return
                if (shouldSkipHoneyboardImeContext(sw.context)) return
                val e = ThemeLinkReader.link.enhancements
                if (!SettingsAppHooks.allowsStyling(e, ThemeLinkReader.processPackage)) return
                val night = isNight(sw.context)
                // Image tracks and thumbs are left untinted; each is checked on its own.
                val imageTrack = sw.trackDrawable is BitmapDrawable
                val imageThumb = sw.thumbDrawable is BitmapDrawable
                // switchColor wins over accent. When both are 0, neither the track nor the thumb
                // is changed.
                val accent = (e.switchColor(night).takeIf { it != 0 } ?: e.accent(night)).takeIf { it != 0 }
                if (accent != null && !imageTrack) {
                    // Checked tracks take the accent color and all others a fixed gray, which is
                    // darker at night.
                    sw.trackTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(
                            accent,
                            if (night) 0xFF555962.toInt() else 0xFFB8BDC7.toInt(),
                        ),
                    )
                }
                // Optional thumb outline: the thumb is rebuilt as a circle stroked in the accent color.
                if (e.switchThumbOutlineDp > 0f && accent != null && !imageThumb) {
                    // The outline width is clamped to 1..3dp, so 5dp draws a 3dp stroke.
                    val strokeWidth = dpInt(sw.context, e.switchThumbOutlineDp.coerceIn(1f, 3f))
                    // The thumb fill is near-white at night and pure white by day, in a 22dp
                    // circle that replaces the existing thumb.
                    val surfaceThumb = if (night) 0xFFF5F7FA.toInt() else 0xFFFFFFFF.toInt()
                    val thumbSize = dpInt(sw.context, 22f)
                    val thumb = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setSize(thumbSize, thumbSize)
                        setColor(surfaceThumb)
                        setStroke(strokeWidth, accent)
                    }
                    sw.thumbDrawable = thumb
                }
            }
        }
    }

    /**
     * Runs before every semSetBlurInfo call on any View.
     */
    private object SemBlurInfoHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val args = param.args ?: return
                // Calls that already pass null, or pass no arguments, are left as they are.
                if (args.isEmpty() || args[0] == null) return
                val view = param.thisObject as? View ?: return
                // The real method then runs with null. The suppression comes either from an active
                // show on this thread or from a tagged ancestor.
                if ((dialogBlurSuppressDepth.get() ?: 0) > 0 || isInsideTaggedPopupBlurHost(view)) args[0] = null
            }
        }
    }

    /** Restyles toast views with the popup card surface and tints their text. */
    private object ToastHook : XC_MethodHook() {
        /**
         * Runs before every Toast.show call.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val toast = param.thisObject as? Toast ?: return
                // getView yields a view only for toasts that carry one; all others are skipped.
                val view = toast.view ?: return
                val context = view.context ?: return
                val e = ThemeLinkReader.link.enhancements
                // Requires styling permission, framework styling and a non-empty popup style. The
                // popup outline switch is not consulted here.
                if (!SettingsAppHooks.allowsStyling(e, ThemeLinkReader.processPackage) || !e.systemFrameworkEnabled) return
                val style = e.effectivePopupStyle()
                if (style.isEmpty()) return
                val night = isNight(context)
                val surface = e.surface(night).takeIf { it != 0 } ?: return
                val outlineColors = e.cardOutlineColors(night)
                val accent = outlineColors?.firstOrNull() ?: e.accent(night)
                // The card replaces the toast's background on every show, and no original is
                // saved.
                view.background = makeCardDrawable(
                    ctx = context,
                    surface = surface,
                    accent = accent,
                    secondary = e.secondary(night),
                    style = style,
                    strokeDp = 1.5f,
                    radiusDp = 22f,
                    night = night,
                    outlineColors = outlineColors,
                    outlineAlphaByte = null,
                )
                // Toast text follows the theme's primary text color when one is set.
                e.textPrimary(night).takeIf { it != 0 }?.let { tintTextViews(view, it) }
            }
        }
    }

    /**
     * Setting a result in the before hook skips the real lookup. While suppression is active on
     * this thread, the key therefore reads as 1 from every int getter.
     */
    private object ScopedReduceTransparencyIntHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            if ((dialogBlurSuppressDepth.get() ?: 0) > 0 && isReduceTransparencyKey(param.args)) param.result = 1
        }
    }

    private object ScopedReduceTransparencyStringHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            // The string counterpart returns "1" under the same condition, for both the plain and
            // the ForUser getters.
            if ((dialogBlurSuppressDepth.get() ?: 0) > 0 && isReduceTransparencyKey(param.args)) param.result = "1"
        }
    }

    /**
     * Resolved once, on first use. It is null when View has no public one-argument semSetBlurInfo,
     * and then blur clearing does nothing.
     */
    private val semSetBlurInfoMethod: Method? by lazy {
        runCatching {
            View::class.java.methods.firstOrNull { it.name == "semSetBlurInfo" && it.parameterTypes.size == 1 }
        }.getOrNull()
    }

    /**
     * Per-thread count of the open popup and dialog calls that asked for blur suppression; it is
     * removed when it falls to 0.
     */
    private val dialogBlurSuppressDepth = ThreadLocal<Int>()
    /**
     * Per-thread stacks recording whether each open before call raised the depth. Popups and
     * dialogs keep separate stacks, so their pairs never mix.
     */
    private val dialogBlurStack = ThreadLocal<ArrayDeque<Boolean>>()
    private val popupBlurStack = ThreadLocal<ArrayDeque<Boolean>>()

    /**
     * Compared by equality against every argument of the hooked Settings getters.
     */
    private const val REDUCE_TRANSPARENCY_KEY = "accessibility_reduce_transparency"
    /**
     * Int keys for View.setTag(int, Object). The first holds a SavedPopupBackground and the second
     * a Boolean blur-host marker.
     */
    private const val TAG_ORIGINAL_BACKGROUND = 0x58485043
    private const val TAG_CLEAR_POPUP_BLUR = 0x58485042
    // Window types of the notification shade and the volume overlay.
    private const val TYPE_NOTIFICATION_SHADE = 2040
    private const val TYPE_VOLUME_OVERLAY = 2020
}
