/*
 * Restyles settings-style activities inside hooked app processes and keeps that styling in step
 * with the current enhancement settings read from ThemeLinkReader. install registers Xposed hooks.
 * The activity resume and focus hooks record each styled activity, then call applyToActivity,
 * which sets a window backdrop and walks the view tree with styleTree. The remaining hook objects
 * act later, at colour lookup, rounded-corner drawing, switch-bar updates, RecyclerView drawing
 * and icon loading, and each reads the same live enhancement snapshot. Shared state lives in weak
 * maps of tracked activities, saved dashboard snapshots and original divider values, plus
 * thread-locals that guard re-entrant hook calls. A change listener re-applies styling to every
 * tracked live activity.
 */
package com.ralveto.qstiles.hooks

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLinkReader
import com.ralveto.qstiles.TileArtSwap
import com.ralveto.qstiles.TileColoursModule
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

object SettingsAppHooks {

    /**
     * Activities that passed shouldStyleActivity on resume. The keys are weak, so finished
     * activities drop out without being removed explicitly. The set is synchronized, and the
     * change listener copies it while holding the set's lock before iterating.
     */
    private val activeActivities = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<Activity, Boolean>()),
    )
    /**
     * The enhancement snapshot last applied to each settings activity. applyToActivity compares it
     * with the current snapshot to decide whether the activity must be recreated.
     */
    private val dashboardStyles = Collections.synchronizedMap(WeakHashMap<Activity, EnhancementLink>())

    private val SETTINGS  = "com.android.settings"

    /**
     * Each divider's original layout height and minimum height, as a pair. They are recorded once,
     * before the first thickness change, so that setting the thickness back to zero can restore
     * them.
     */
    private val origDividerDims = Collections.synchronizedMap(WeakHashMap<View, Pair<Int, Int>>())
    /**
     * Each divider's original background, saved once before the first replacement. A null
     * background is stored as NULL_DIVIDER_BG. Without that sentinel, remove() would return null
     * for it and the restore step would be skipped.
     */
    private val origDividerBgs = Collections.synchronizedMap(WeakHashMap<View, Any>())
    /**
     * A sentinel identity that is only ever compared with ===, never drawn.
     */
    private val NULL_DIVIDER_BG: Any = Any()

    /**
     * Colour resource names that TransparentBackdropColorHook turns transparent whenever surfaces
     * are hidden or a backdrop is active.
     */
    private val ROUND_CORNER_BG_NAMES = setOf(
        "sesl_round_and_bgcolor_dark",
        "sesl_round_and_bgcolor_light",
        "sec_widget_round_and_bgcolor_dark",
        "sec_widget_round_and_bgcolor_light",
        "sec_widget_round_and_bgcolor",
    )
    /**
     * Card and list surface colour names that are made transparent only when settingsHideSurfaces
     * is on, not merely because a backdrop is active.
     */
    private val CARD_SURFACE_BG_NAMES = setOf(
        "sesl_background_color_dark",
        "sesl_background_color_light",
        "sesl_list_bg_color",
        "sesl_list_bg_color_dark",
        "sesl_list_bg_color_light",
        "sesl_list_background_color_dark",
        "sesl_list_background_color_light",
        "sesl_list_card_background_color_dark",
        "sesl_list_card_background_color_light",
        "sesl_card_background_color_dark",
        "sesl_card_background_color_light",
        "sec_widget_body_bg_color",
        "sec_widget_list_bg_color",
        "sec_widget_list_background_color",
        "sec_widget_card_background_color",
        "sec_dashboard_card_background_color",
        "sec_dashboard_item_background_color",
        "sec_homepage_card_background_color",
        "sec_preference_background_color",
        "sec_widget_preference_background_color",
        "winset_content_background_color_theme",
    )

    /** Packages whose settings-style pages may get transparent surfaces. Excludes framework and other host packages. */
    internal fun isHideSurfacesPkg(pkg: String): Boolean {
        // The exclusions come before the prefix checks, because several of the excluded packages
        // would otherwise match the "com.sec." or "com.samsung." prefixes below.
        if (pkg == "android" || pkg == "com.android.systemui") return false
        if (pkg == "com.sec.android.app.launcher") return false
        if (pkg == "com.sec.android.app.camera") return false
        if (pkg == "com.sec.android.daemonapp") return false
        if (pkg == "com.samsung.android.honeyboard") return false
        if (pkg == "com.samsung.android.app.aodservice") return false
        if (pkg == "com.google.android.permissioncontroller") return false
        // Any other package qualifies through an exact name or a prefix. For example,
        // "com.android.settings.intelligence" matches the "com.android.settings." prefix, while
        // "com.android.systemui" has already been rejected above.
        return pkg == SETTINGS ||
            pkg.startsWith("com.android.settings.") ||
            pkg == "com.osp.app.signin" ||
            pkg == "com.wssyncmldm" ||
            pkg.startsWith("com.samsung.") ||
            pkg.startsWith("com.sec.")
    }

    /** Camera and Weather only get their settings screens styled; every other package is styled fully. */
    internal fun shouldStyleActivity(pkg: String, activityClassName: String): Boolean = when (pkg) {
        "com.sec.android.app.camera" ->
            SamsungCameraHooks.isSettingsActivityClassName(activityClassName)
        "com.sec.android.daemonapp" ->
            isWeatherSettingsActivityClassName(activityClassName)
        else -> true
    }

    /**
     * This is a case-insensitive substring test. A class named WeatherSettingsActivity matches
     * through "setting", and a plain main activity with none of the three words is not styled.
     */
    internal fun isWeatherSettingsActivityClassName(activityClassName: String): Boolean {
        val lower = activityClassName.lowercase(Locale.ROOT)
        return lower.contains("setting") || lower.contains("preference") || lower.contains("about")
    }

    /**
     * Every package needs the enhancements to be active. The settings process is also gated by the
     * dashboard toggle.
     */
    internal fun allowsStyling(e: EnhancementLink, pkg: String): Boolean {
        if (!e.active) return false
        if (pkg == SETTINGS && !e.settingsDashboardEnabled) return false
        return true
    }

    /**
     * "glass" and "gradient" are drawn in code, so they count as active without a bitmap. Any
     * other non-empty choice needs the bitmap for the current mode to be loaded and not recycled.
     * A blank choice means no backdrop.
     */
    internal fun hasActiveBackdrop(e: EnhancementLink, night: Boolean): Boolean {
        val id = e.settingsBackgroundChoice.trim()
        if (id.isEmpty()) return false
        return when (id) {
            "glass", "gradient" -> true
            else -> {
                val bitmap = if (night) ThemeLinkReader.settingsBgNight else ThemeLinkReader.settingsBgDay
                bitmap != null && !bitmap.isRecycled
            }
        }
    }

    /**
     * This is the mode-independent form of hasActiveBackdrop: an image choice counts if either the
     * day or the night bitmap is usable. It is used where no configuration is at hand to decide
     * day or night.
     */
    private fun hasAnyActiveBackdrop(e: EnhancementLink): Boolean {
        val id = e.settingsBackgroundChoice.trim()
        if (id.isEmpty()) return false
        return when (id) {
            "glass", "gradient" -> true
            else -> {
                val day = ThemeLinkReader.settingsBgDay
                val night = ThemeLinkReader.settingsBgNight
                (day != null && !day.isRecycled) || (night != null && !night.isRecycled)
            }
        }
    }

    /**
     * Returns true when styling is no longer allowed, so that a recreate drops the styling already
     * applied. It also returns true when any listed setting differs. Settings not compared here
     * are picked up by re-running applyToActivity over the existing views, without a recreate.
     */
    internal fun dashboardNeedsReinflate(previous: EnhancementLink, current: EnhancementLink): Boolean {
        if (!allowsStyling(current, SETTINGS)) return true
        return previous.settingsHideSurfaces != current.settingsHideSurfaces ||
            previous.settingsBackgroundBehindCards != current.settingsBackgroundBehindCards ||
            previous.settingsBackgroundChoice != current.settingsBackgroundChoice ||
            previous.settingsBgGradientSource != current.settingsBgGradientSource ||
            previous.settingsBgGradientStyle != current.settingsBgGradientStyle ||
            previous.settingsBgGradientColorsDay != current.settingsBgGradientColorsDay ||
            previous.settingsBgGradientColorsNight != current.settingsBgGradientColorsNight ||
            previous.settingsBgGradientTransparency != current.settingsBgGradientTransparency ||
            previous.settingsBgGradientAngleDeg != current.settingsBgGradientAngleDeg ||
            previous.settingsBgGradientSpread != current.settingsBgGradientSpread ||
            previous.settingsBgGradientReverse != current.settingsBgGradientReverse ||
            previous.settingsBgGradientSheen != current.settingsBgGradientSheen ||
            previous.settingsHeaderArtChoice != current.settingsHeaderArtChoice ||
            previous.settingsAutoEnhance != current.settingsAutoEnhance ||
            previous.settingsHeaderStyle != current.settingsHeaderStyle ||
            previous.settingsCardStyle != current.settingsCardStyle ||
            previous.settingsCardOutlineEnabled != current.settingsCardOutlineEnabled ||
            previous.settingsCardOutlineWidthDp != current.settingsCardOutlineWidthDp ||
            previous.settingsCardOutlineTransparency != current.settingsCardOutlineTransparency ||
            previous.settingsCardOutlineColorsDay != current.settingsCardOutlineColorsDay ||
            previous.settingsCardOutlineColorsNight != current.settingsCardOutlineColorsNight ||
            previous.popupDialogStyle != current.popupDialogStyle ||
            previous.settingsSwitchBarStyle != current.settingsSwitchBarStyle ||
            previous.settingsDividerThicknessDp != current.settingsDividerThicknessDp ||
            previous.settingsDividerTransparency != current.settingsDividerTransparency ||
            previous.settingsDividerGradient != current.settingsDividerGradient ||
            previous.settingsDividerGradientColorsDay != current.settingsDividerGradientColorsDay ||
            previous.settingsDividerGradientColorsNight != current.settingsDividerGradientColorsNight ||
            previous.settingsMultiColorSliders != current.settingsMultiColorSliders ||
            previous.deviceCarePageOptimize != current.deviceCarePageOptimize ||
            previous.systemFrameworkEnabled != current.systemFrameworkEnabled ||
            previous.switchThumbOutlineDp != current.switchThumbOutlineDp ||
            previous.customFontFile != current.customFontFile
    }

    /**
     * Text-like ids are rejected first, so a title inside a collapsing toolbar never gets banner
     * art. For example, class "collapsingtoolbarlayout" with an empty id gives true, and a plain
     * frame with id "collapsing_app_bar" gives true. A plain frame with id
     * "collapsing_app_bar_layout" gives false because of "layout".
     */
    internal fun isSettingsHeaderHost(cls: String, idName: String): Boolean {
        val lowerCls = cls.lowercase(Locale.ROOT)
        val lowerId = idName.lowercase(Locale.ROOT)
        if (lowerId.contains("title") || lowerId.contains("text")) return false
        if (lowerCls.contains("collapsingtoolbar")) return true
        if (lowerId.contains("layout")) return false
        return lowerId == "collapsing_app_bar" ||
            lowerId == "collapsing_appbar" ||
            lowerId.contains("about_phone_hero") ||
            lowerId.contains("device_info_header")
    }

    /**
     * This is a depth-first search of all descendants, with no depth limit, for a search-related
     * id fragment. Views with no id, or an id that cannot be resolved, count as "". styleTree uses
     * it so an outer search_bar or search_view container is not styled when an inner plate will be
     * styled instead.
     */
    private fun hasInnerSearchPill(view: View): Boolean {
        if (view !is ViewGroup) return false
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i)
            val childId = if (child.id != View.NO_ID) {
                (try { child.resources.getResourceEntryName(child.id) } catch (_: Throwable) { null }).orEmpty()
                    .lowercase(Locale.ROOT)
            } else ""
            if (childId.contains("search_plate") || childId.contains("search_src_text") ||
                childId.contains("search_bar") || childId.contains("search_edit_frame")
            ) {
                return true
            }
            if (hasInnerSearchPill(child)) return true
        }
        return false
    }

    /**
     * Only exact names match, and an empty id is never a pill. The same test identifies inner
     * pills and excludes them in isSwitchBarWrapper.
     */
    internal fun isSwitchBarInnerPillId(idName: String): Boolean {
        val lowerId = idName.lowercase(Locale.ROOT)
        if (lowerId.isEmpty()) return false
        return lowerId == "sesl_switchbar_container" || lowerId == "switchbar_container" ||
            lowerId == "switch_bar_container" || lowerId == "main_switch_bar_container" ||
            lowerId == "sesl_switchbar_background" || lowerId == "switchbar_bg" ||
            lowerId == "switch_bar_bg" || lowerId == "switch_bar_background"
    }

    /**
     * For example, "switch_bar_text" is rejected for "text", and "switchbar_toggle" is rejected
     * because "_toggle" remains after the removal. "sesl_switchbar" leaves "sesl_", so the final
     * check on the id makes it a wrapper.
     */
    internal fun isSwitchBarWrapper(cls: String, idName: String): Boolean {
        val lowerCls = cls.lowercase(Locale.ROOT)
        val lowerId = idName.lowercase(Locale.ROOT)
        if (isSwitchBarInnerPillId(lowerId)) return false
        if (lowerId.contains("text") || lowerId.contains("progress") || lowerId.contains("divider")) {
            return false
        }
        // The switch bar tokens are removed first, so the following test only sees a standalone
        // "switch", "toggle" or "thumb" that names the switch widget itself.
        val withoutSwitchBar = lowerId.replace("switchbar", "").replace("switch_bar", "")
        if (withoutSwitchBar.contains("switch") || withoutSwitchBar.contains("toggle") || withoutSwitchBar.contains("thumb")) {
            return false
        }
        return lowerCls.contains("switchbar") ||
            lowerId.contains("switch_bar") ||
            lowerId.contains("switchbar")
    }

    /**
     * Tries four things in order. First, at the top level only, a View held in the wrapper's
     * mBackground field, if that View is not the wrapper itself. Second, a direct child whose id
     * is an inner pill id, skipping buttons and text. Third, the same search recursively inside
     * child groups, down to depth 3. Fourth, at the top level only, the first non-button child
     * group that has any background. Returns null if none of these finds a view.
     */
    private fun findInnerSwitchBarPill(view: View, depth: Int = 0): View? {
        if (depth == 0) {
            (readField(view, "mBackground") as? View)?.takeIf { it !== view }?.let { return it }
        }
        if (view !is ViewGroup || depth > 3) return null

        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i) ?: continue
            if (child is CompoundButton || child is TextView) continue
            val childId = if (child.id != View.NO_ID) {
                (try { child.resources.getResourceEntryName(child.id) } catch (_: Throwable) { null }).orEmpty()
                    .lowercase(Locale.ROOT)
            } else ""
            if (isSwitchBarInnerPillId(childId)) return child
        }
        for (i in 0 until view.childCount) {
            val child = view.getChildAt(i) ?: continue
            if (child is ViewGroup) {
                findInnerSwitchBarPill(child, depth + 1)?.let { return it }
            }
        }
        // This last resort runs only on the outermost call, so the nested searches never settle
        // for an arbitrary background.
        if (depth == 0) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i) ?: continue
                if (child is ViewGroup && child.background != null) {
                    return child
                }
            }
        }
        return null
    }

    /**
     * Prefers a public isChecked() on the top view, called by reflection. Otherwise it returns the
     * state of the first CompoundButton found depth-first, down to depth 4. Returns null if there
     * is none, and the caller treats null as unchecked.
     */
    private fun readSwitchBarChecked(view: View, depth: Int = 0): Boolean? {
        if (depth == 0) {
            (callNoArg(view, "isChecked") as? Boolean)?.let { return it }
        }
        if (view is CompoundButton) return view.isChecked
        if (view !is ViewGroup || depth > 4) return null
        for (i in 0 until view.childCount) {
            readSwitchBarChecked(view.getChildAt(i) ?: continue, depth + 1)?.let { return it }
        }
        return null
    }

    /**
     * Replaces the pill's background with a card drawable in the chosen switch-bar style. When the
     * bar is checked, that drawable is tinted toward the track colour. Called both from styleTree
     * and from SwitchBarRefreshHook after the switch bar updates itself.
     */
    internal fun styleSwitchBarPill(
        wrapper: View?,
        pill: View,
        e: EnhancementLink,
        night: Boolean,
        surface: Int,
        accent: Int,
        secondary: Int,
        outlineCols: IntArray?,
    ) {
        // An unset surface colour means there is nothing to paint the pill with.
        if (surface == COLOR_SELF) return
        // An explicit style wins. With no style, auto-enhance gives "gradient". With neither, the
        // method returns below and the pill is left alone.
        val style = e.settingsSwitchBarStyle.ifEmpty {
            if (e.settingsAutoEnhance) "gradient" else ""
        }
        if (style.isEmpty()) return

        // Removes a surface drawable left on the wrapper, so that only the inner pill carries
        // styling and the two do not stack.
        if (wrapper != null && wrapper !== pill) {
            if (wrapper.background is HookSurfaceDrawable) {
                wrapper.background = null
            }
        }

        // The checked state is read from the wrapper when one is given, since the pill view alone
        // may hold no switch.
        val checkedView = wrapper ?: pill
        // Both a null and a false result count as unchecked.
        val checked = readSwitchBarChecked(checkedView) == true
        val track = e.switchColor(night).takeIf { it != COLOR_SELF } ?: accent
        val fillBase = surface
        // A checked bar blends the track colour into the surface, with 0.22 passed as the blend
        // amount at night and 0.14 by day. An unchecked bar keeps the plain surface.
        val fill = if (checked && track != COLOR_SELF) {
            FrameworkUiHooks.blend(fillBase, track, if (night) 0.22f else 0.14f)
        } else {
            fillBase
        }
        // The tint list is cleared first so that an existing tint does not recolour the new
        // drawable.
        pill.backgroundTintList = null
        pill.background = FrameworkUiHooks.makeCardDrawable(
            pill.context,
            fill,
            accent,
            secondary,
            style,
            1.25f,
            32f,
            night,
            outlineCols,
        )
    }

    /**
     * initialize=false stops static initializers from running just to look the class up. Any
     * failure gives null, and install then skips that group of hooks.
     */
    private fun findClass(name: String, loader: ClassLoader?): Class<*>? =
        try {
            Class.forName(name, false, loader)
        } catch (_: Throwable) {
            null
        }

    /**
     * Walks up the superclass chain, so fields declared by a parent class are found, and makes the
     * field accessible. Returns null when no class in the chain declares the name.
     */
    private fun findField(cls: Class<*>?, name: String): Field? {
        var current = cls
        while (current != null) {
            try {
                return current.getDeclaredField(name).apply { isAccessible = true }
            } catch (_: NoSuchFieldException) {
                current = current.superclass
            }
        }
        return null
    }

    /**
     * A missing field, a failed read and a field that holds null all give null, so callers cannot
     * tell them apart.
     */
    private fun readField(target: Any, name: String): Any? =
        try {
            findField(target.javaClass, name)?.get(target)
        } catch (_: Throwable) {
            null
        }

    /**
     * Does nothing when the field is missing or the write fails.
     */
    private fun writeField(target: Any, name: String, value: Any?) {
        try {
            findField(target.javaClass, name)?.set(target, value)
        } catch (_: Throwable) {}
    }

    /**
     * getMethod only sees public methods, including inherited ones. A missing method or a thrown
     * exception gives null.
     */
    private fun callNoArg(target: Any, name: String): Any? =
        try {
            target.javaClass.getMethod(name).invoke(target)
        } catch (_: Throwable) {
            null
        }

    /**
     * Looks up the public setIcon(Drawable) by reflection and silently ignores failures.
     */
    private fun callSetIcon(target: Any, drawable: Drawable) {
        try {
            target.javaClass.getMethod("setIcon", Drawable::class.java).invoke(target, drawable)
        } catch (_: Throwable) {}
    }

    /**
     * The key is trimmed and lowercased, and the first matching branch wins. For example,
     * "Voice_Notes" maps to the recorder icon, not the notes icon, because "voice" is tested
     * first. A null or blank key, or a key with no match, gives null.
     */
    internal fun galaxyAiSettingsIconResource(key: String?): String? {
        val k = key?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (k.isEmpty()) return null
        return when {
            k.contains("voice") || k.contains("transcri") || k.contains("recorder") ->
                "sec_ic_intelligence_voice_recorder"
            k.contains("health") ->
                "sec_ic_intelligence_samsung_health"
            k.contains("keyboard") || k.contains("honeyboard") || k.contains("writing") ->
                "sec_ic_intelligence_ai_key"
            k.contains("internet") || k.contains("sbrowser") || k.contains("brows") || k.contains("read_aloud") ->
                "sec_ic_intelligence_internet"
            k.contains("note") ->
                "sec_ic_intelligence_samsung_notes"
            k.contains("photo") || k.contains("gallery") || k.contains("best_face") || k.contains("object_eraser") ->
                "sec_ic_intelligence_photo_editor"
            else -> null
        }
    }

    /**
     * Loads the named drawable from the settings package's resources with the context's theme.
     * Returns null when the resource does not exist, when loading fails, or when the drawable is
     * not bitmap-backed.
     */
    private fun loadThemedSettingsIcon(ctx: Context, resName: String): Drawable? {
        return try {
            // getIdentifier returns 0 for an unknown name, and that is checked on the next line.
            val id = ctx.resources.getIdentifier(resName, "drawable", SETTINGS)
            if (id == 0) return null
            val dr = ctx.resources.getDrawable(id, ctx.theme) ?: return null
            if (!isBitmapBacked(dr)) return null
            dr
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Unwraps DrawableWrapper layers recursively. Other containers, such as layer or state-list
     * drawables, count as not bitmap-backed.
     */
    internal fun isBitmapBacked(d: Drawable): Boolean {
        if (d is BitmapDrawable) return true
        if (d is DrawableWrapper) return d.drawable?.let(::isBitmapBacked) == true
        return false
    }

    /**
     * Only a direct BitmapDrawable is tested. Wrapped bitmaps count as not multicolour here, even
     * though isBitmapBacked would accept them.
     */
    private fun isMultiColorArt(d: Drawable): Boolean =
        (d as? BitmapDrawable)?.bitmap?.let { TileColoursModule.isColourArt(it) } == true

    /**
     * Returns the total number of method hooks registered. Each group sits in its own try block,
     * so a class or method that is missing only loses that group. Every call also adds another
     * change listener to ThemeLinkReader.
     */
    fun install(pkg: String, classLoader: ClassLoader? = null): Int {
        var count = 0
        try {
            // Hooking Activity itself covers every activity in the process. The hooks' own checks
            // narrow this down to styled activities.
            count += XposedBridge.hookAllMethods(Activity::class.java, "onResume", ResumeHook(pkg))
                .size
            count += XposedBridge.hookAllMethods(Activity::class.java, "onWindowFocusChanged", FocusHook(pkg))
                .size
        } catch (_: Throwable) {}

        // The icon tint guard and the disabled-state darkening apply in every hooked package,
        // independent of the surface and backdrop settings.
        try {
            val colorFilterHooks =
                XposedBridge.hookAllMethods(ImageView::class.java, "setColorFilter", FullColorIconTintGuard).size
            count += colorFilterHooks
            val tintHooks =
                XposedBridge.hookAllMethods(ImageView::class.java, "setImageTintList", FullColorIconTintGuard).size
            count += tintHooks
            count += XposedBridge.hookAllMethods(View::class.java, "setEnabled", DisabledIconDarkenHook).size
            // The art swap is only installed in settings, and only when both tint guards hooked
            // something, because swapped-in multicolour art would otherwise be recoloured by
            // tints.
            if (pkg == SETTINGS && colorFilterHooks > 0 && tintHooks > 0) {
                val artHooks = TileArtSwap.install(true)
                count += artHooks
                if (artHooks > 0) {
                    ThemeLinkReader.installedHooks.add("settingsappinfoart")
                }
            }
        } catch (_: Throwable) {}

        // The rounded-corner, switch-bar, colour and RecyclerView hooks are only needed in
        // packages whose surfaces may become transparent.
        if (isHideSurfacesPkg(pkg)) {
            // Falls back to this module's own class loader when the caller gave none.
            val loader = classLoader ?: SettingsAppHooks::class.java.classLoader
            for (roundedCls in listOf(
                "androidx.appcompat.util.SeslRoundedCorner",
                "androidx.appcompat.util.SeslSubheaderRoundedCorner",
            )) {
                try {
                    findClass(roundedCls, loader)?.let { cls ->
                        count += XposedBridge.hookAllMethods(cls, "drawRoundedCorner", RoundedCornerSkipHook).size
                        count += XposedBridge.hookAllMethods(cls, "setRoundedCornerColor", RoundedCornerColorHook).size
                    }
                } catch (_: Throwable) {}
            }
            try {
                findClass("androidx.appcompat.widget.SeslSwitchBar", loader)?.let { cls ->
                    count += XposedBridge.hookAllMethods(cls, "setSwitchBarBackgroundColor", SwitchBarRefreshHook).size
                    count += XposedBridge.hookAllMethods(cls, "setCheckedInternal", SwitchBarRefreshHook).size
                }
            } catch (_: Throwable) {}
            try {
                // Every getColor overload in the process passes through this hook. The hook
                // returns early unless styling is on and a backdrop is active or surfaces are
                // hidden.
                count += XposedBridge.hookAllMethods(Resources::class.java, "getColor", TransparentBackdropColorHook).size
            } catch (_: Throwable) {}
            // dispatchDraw is hooked so that section fills are drawn under each preference list's
            // rows and outlines over them.
            try {
                findClass("androidx.recyclerview.widget.RecyclerView", loader)?.let { cls ->
                    count += XposedBridge.hookAllMethods(cls, "dispatchDraw", PreferenceSectionChromeHook).size
                }
            } catch (_: Throwable) {}
        }

        // The accessibility icon, assistant-feature icon and icon tray hooks only apply in the
        // settings process.
        if (pkg == SETTINGS) {
            val loader = classLoader ?: SettingsAppHooks::class.java.classLoader
            try {
                findClass(
                    "com.samsung.android.settings.accessibility.base.widget.AccessibilityMainIconPreference",
                    loader,
                )?.let { cls ->
                    count += XposedBridge.hookAllMethods(cls, "onBindViewHolder", AccessibilityIconBgClearHook).size
                }
            } catch (_: Throwable) {}
            try {
                findClass(
                    "com.samsung.android.settings.usefulfeature.intelligence.BaseIntelligenceAppsManager",
                    loader,
                )?.let { cls ->
                    count += XposedBridge.hookAllMethods(cls, "getAppList", IntelligenceAppListHook).size
                }
            } catch (_: Throwable) {}
            try {
                findClass(
                    "com.samsung.android.settings.usefulfeature.intelligence.BaseIntelligenceSettings",
                    loader,
                )?.let { cls ->
                    count += XposedBridge.hookAllMethods(cls, "setPreferenceIcon", IntelligencePrefIconHook).size
                }
            } catch (_: Throwable) {}
            // Both classes are tried, since semGetDrawableForIconTray may be declared on either
            // one.
            for (pmClass in listOf(
                "android.app.ApplicationPackageManager",
                "android.content.pm.PackageManager",
            )) {
                try {
                    findClass(pmClass, loader)?.let { cls ->
                        count += XposedBridge.hookAllMethods(cls, "semGetDrawableForIconTray", IconTrayBypassHook).size
                    }
                } catch (_: Throwable) {}
            }
        }

        // Re-applies styling to every tracked activity whenever the enhancement settings change.
        ThemeLinkReader.addChangeListener {
            // The copy is made while holding the set's lock, so that applyToActivity, which may
            // recreate activities, never iterates the live set.
            val snapshot = synchronized(activeActivities) { activeActivities.toList() }
            for (activity in snapshot) {
                if (activity.isFinishing || activity.isDestroyed) continue
                try {
                    // An activity with a blank package name is styled as the package install was
                    // called with.
                    val activityPackage = activity.packageName?.takeIf { it.isNotBlank() } ?: pkg
                    applyToActivity(activity, activityPackage)
                } catch (_: Throwable) {}
            }
        }

        return count
    }

    /**
     * Corner masks are suppressed only for allowed hide-surfaces packages with either hidden
     * surfaces or a usable backdrop in day or night.
     */
    private fun shouldSuppressRoundedCornerMasks(e: EnhancementLink, pkg: String): Boolean =
        allowsStyling(e, pkg) && isHideSurfacesPkg(pkg) && (e.settingsHideSurfaces || hasAnyActiveBackdrop(e))

    /**
     * After each onResume, tracks the activity, starts ThemeLinkReader with the application
     * context, then posts applyToActivity to the decor view so that it runs on a later pass of the
     * UI queue, once onResume has returned.
     */
    private class ResumeHook(private val pkg: String) : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            val activity = param.thisObject as? Activity ?: return
            val activityPackage = activity.packageName?.takeIf { it.isNotBlank() } ?: pkg
            if (!shouldStyleActivity(activityPackage, activity.javaClass.name)) return
            activeActivities.add(activity)
            ThemeLinkReader.start(activity.applicationContext ?: activity)
            // A weak reference stops the posted runnable from keeping a destroyed activity alive.
            // The state is checked again when the runnable runs.
            val ref = WeakReference(activity)
            val decor = activity.window?.decorView ?: return
            // If there is no window or decor view, the activity stays tracked but is not styled
            // until the change listener or FocusHook runs.
            decor.post {
                val target = ref.get()
                if (target == null || target.isFinishing || target.isDestroyed) return@post
                try {
                    applyToActivity(target, activityPackage)
                } catch (_: Throwable) {}
            }
        }
    }

    /**
     * Re-applies styling synchronously each time the window gains focus, so views created since
     * the last pass are also styled.
     */
    private class FocusHook(private val pkg: String) : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Only a focus gain, with a first argument of true, triggers a pass; a focus loss is
            // ignored.
            if (param.args.firstOrNull() != true) return
            val activity = param.thisObject as? Activity ?: return
            val activityPackage = activity.packageName?.takeIf { it.isNotBlank() } ?: pkg
            if (!shouldStyleActivity(activityPackage, activity.javaClass.name)) return
            try {
                applyToActivity(activity, activityPackage)
            } catch (_: Throwable) {}
        }
    }

    /**
     * Computes the colours and flags for the current day or night mode, sets the window backdrop,
     * clears the content host's colour, and hands everything to styleTree. For the settings
     * dashboard it may instead recreate the activity and return.
     */
    fun applyToActivity(activity: Activity, pkg: String) {
        if (!shouldStyleActivity(pkg, activity.javaClass.name)) return
        val e = ThemeLinkReader.link.enhancements
        // On the first pass there is no previous snapshot, so nothing is recreated. Later, a
        // changed snapshot drops the stored entry and recreates the activity, and the fresh
        // activity's resume applies styling from scratch.
        if (pkg == SETTINGS) {
            val previous = dashboardStyles[activity]
            if (previous != null && dashboardNeedsReinflate(previous, e)) {
                dashboardStyles.remove(activity)
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.recreate()
                }
                return
            }
            // The snapshot is stored only while styling is allowed. So after styling is turned off
            // and the activity is recreated, no snapshot is kept and the pass stops at the next
            // check.
            if (allowsStyling(e, pkg)) {
                dashboardStyles[activity] = e
            }
        }
        // Colours from the link may be COLOR_SELF, meaning unset. The branches below skip any step
        // whose colour is unset.
        if (!allowsStyling(e, pkg)) return
        val night = FrameworkUiHooks.isNight(activity)
        val bg = e.bg(night)
        val surface = e.surface(night)
        val accent = e.accent(night)
        // An unset primary or secondary colour falls back to accent. If accent is also unset, both
        // stay unset.
        val primary = e.primary(night).takeIf { it != COLOR_SELF } ?: accent
        val secondary = e.secondary(night).takeIf { it != COLOR_SELF } ?: accent
        val textPrimary = e.textPrimary(night)
        val textSecondary = e.textSecondary(night)
        val decor = activity.window?.decorView ?: return
        // For a hide-surfaces package, exactly one of hideSurfacesHere and
        // transparentSurfacesByPkg is true. For any other package, both are false.
        val hidePkg = isHideSurfacesPkg(pkg)
        val hideSurfacesHere = e.settingsHideSurfaces && hidePkg
        val transparentSurfacesByPkg = !hideSurfacesHere && hidePkg
        // Floating or translucent windows, such as dialogs, never get a backdrop or host clearing.
        // When the window does not report itself as floating, the theme attributes are read as
        // well. A failure counts as not floating.
        val windowFloating = try {
            if (activity.window?.isFloating == true) {
                true
            } else {
                // The attribute array is recycled in the finally block, even if reading a value
                // throws.
                val attrs = activity.obtainStyledAttributes(
                    intArrayOf(android.R.attr.windowIsFloating, android.R.attr.windowIsTranslucent),
                )
                try {
                    attrs.getBoolean(0, false) || attrs.getBoolean(1, false)
                } finally {
                    attrs.recycle()
                }
            }
        } catch (_: Throwable) {
            false
        }

        // Stays false when only a plain colour is set. Wrapper clearing and the host clearing
        // below depend on it.
        var backdropApplied = false
        val bgChoice = e.settingsBackgroundChoice.trim()
        val bgBitmap = if (night) ThemeLinkReader.settingsBgNight else ThemeLinkReader.settingsBgDay
        // Branch order matters. Glass and gradient come first, then an image for any other
        // non-empty choice with a loaded bitmap, then a plain colour. A non-empty choice whose
        // bitmap is missing falls through to the colour branch.
        if (!windowFloating) {
            when {
                bgChoice == "glass" -> {
                    activity.window?.setBackgroundDrawable(
                        HookSurfaceDrawable.createGlassBackdrop(bg, night),
                    )
                    backdropApplied = true
                }
                bgChoice == "gradient" -> {
                    activity.window?.let { window ->
                        val gradientColors = e.bgGradientColors(night)
                        window.setBackgroundDrawable(
                            HookSurfaceDrawable.createColorGradientBackdrop(
                                bg,
                                gradientColors,
                                e.settingsBgGradientStyle,
                                e.settingsBgGradientTransparency,
                                e.settingsBgGradientAngleDeg,
                                e.settingsBgGradientSpread,
                                e.settingsBgGradientSheen,
                                night,
                            ),
                        )
                    }
                    backdropApplied = true
                }
                // The bitmap is wrapped so that it fills the window, with the overflow cropped on
                // the longer side.
                bgBitmap != null && bgChoice.isNotEmpty() -> {
                    activity.window?.setBackgroundDrawable(CenterCropBannerDrawable(bgBitmap))
                    backdropApplied = true
                }
                // The plain background colour is used only when surfaces are hidden, or for the
                // two listed packages; otherwise the window background is left as it is.
                bg != COLOR_SELF && (hideSurfacesHere || pkg == "com.osp.app.signin" || pkg == "com.google.android.permissioncontroller") -> {
                    activity.window?.setBackgroundDrawable(ColorDrawable(bg))
                }
            }
        }

        // Only a plain colour fill on the content's first child is cleared. Other drawable types
        // on that host are left in place.
        if (!windowFloating && (backdropApplied || hideSurfacesHere)) {
            (activity.findViewById<ViewGroup>(android.R.id.content)?.getChildAt(0))?.let { host ->
                if (host.background is ColorDrawable) {
                    host.setBackgroundColor(Color.TRANSPARENT)
                }
            }
        }

        // Compares RGB and ignores alpha. For example, bg 0xFF101010 and surface 0x80101010 count
        // as matching, so cards would not stand out from the page and outlines are skipped.
        val surfacesMatchBackdrop = !hideSurfacesHere && !backdropApplied &&
            bg != COLOR_SELF && surface != COLOR_SELF &&
            (surface and 0x00FFFFFF) == (bg and 0x00FFFFFF)
        // A transparency of 100 or more means the outline would be invisible, so no outline is
        // planned.
        val shouldOutlineCards = !hideSurfacesHere && !surfacesMatchBackdrop &&
            e.settingsCardOutlineEnabled &&
            e.settingsCardOutlineTransparency < 100
        // Hidden surfaces use no card style. Otherwise the companion surface style is used, or
        // "outlined" under auto-enhance, or none.
        val cardStyle = if (hideSurfacesHere) {
            ""
        } else {
            e.effectiveCompanionSurfaceStyle().ifEmpty {
                if (e.settingsAutoEnhance) "outlined" else ""
            }
        }
        // For example, with the outline enabled, a width of 6 dp is clamped to 4 dp, and a width
        // of 0 falls back to 1.5 dp. With the outline disabled but a card style set, the stroke is
        // 1.25 dp; in every other case it is 0.
        val cardStrokeDp = when {
            hideSurfacesHere -> 0f
            shouldOutlineCards ->
                e.settingsCardOutlineWidthDp.takeIf { it > 0f }?.coerceIn(0.5f, 4f) ?: 1.5f
            !e.settingsCardOutlineEnabled && cardStyle.isNotEmpty() -> 1.25f
            else -> 0f
        }
        // The alpha stays null unless outlines are drawn, and makeCardDrawable receives it as
        // given.
        val cardOutlineAlpha = if (shouldOutlineCards) e.cardOutlineAlphaByte() else null
        val cardOutlineColors = e.cardOutlineColors(night)
        // The first configured outline colour is used, or accent when there are none.
        val outlineColor = cardOutlineColors?.firstOrNull() ?: accent
        // Clear container and row fills when surfaces are hidden, or when a backdrop sits behind them.
        val transparentClearWrappers = hideSurfacesHere || (transparentSurfacesByPkg && backdropApplied)
        // Currently the same value, but kept as a separate styleTree parameter that controls row
        // clearing independently of wrapper clearing.
        val clearPrefRowColorBg = transparentClearWrappers

        // The whole decor view is walked from the top, at depth 0.
        styleTree(
            decor, pkg, e, night, bg, surface, accent, primary, secondary,
            textPrimary, textSecondary,
            cardStyle, cardStrokeDp, outlineColor, cardOutlineColors, cardOutlineAlpha,
            hideSurfacesHere, transparentClearWrappers, clearPrefRowColorBg, 0,
        )
    }

    /**
     * The value 0 marks an unset colour, so fully transparent black can never be configured as a
     * real colour.
     */
    private const val COLOR_SELF = 0

    /**
     * A pre-order recursive walk: each view is matched by its lowercased id entry name and simple
     * class name, styled, then its children are visited with the same parameters and depth plus
     * one.
     */
    private fun styleTree(
        v: View, pkg: String, e: EnhancementLink, night: Boolean,
        bg: Int, surface: Int, accent: Int, primary: Int, secondary: Int,
        textPrimary: Int, textSecondary: Int,
        cardStyle: String, cardStrokeDp: Float, outlineColor: Int, cardOutlineColors: IntArray?,
        cardOutlineAlpha: Int?,
        hideSurfacesHere: Boolean,
        clearWrappersForBackdrop: Boolean,
        clearPrefRowColorBg: Boolean,
        depth: Int,
    ) {
        // Views deeper than 22 levels are neither styled nor descended into.
        if (depth > 22) return
        // An empty id is used when the view has no id or the name cannot be resolved, so every
        // substring test below fails for it.
        val id = if (v.id != View.NO_ID) {
            (try { v.resources.getResourceEntryName(v.id) } catch (_: Throwable) { null }).orEmpty()
                .lowercase(Locale.ROOT)
        } else ""
        val cls = v.javaClass.simpleName.lowercase(Locale.ROOT)

        // A settings icon that is bitmap art clipped to an outline loses both its background and
        // its clip, so the full art shows.
        if (pkg == SETTINGS && v is ImageView) {
            if (v.id == android.R.id.icon && v.clipToOutline) {
                val icon = v.drawable
                if (icon != null && isBitmapBacked(icon)) {
                    v.background = null
                    v.clipToOutline = false
                }
            }
        }

        // The header test runs on every view. When art is assigned, it replaces the view's whole
        // background.
        val isHeader = isSettingsHeaderHost(cls, id)
        if (isHeader) {
            // "none" clears only art this code put there. Any other non-empty choice, the banner
            // style, or auto-enhance assigns the current mode's header bitmap, when one is loaded
            // and not recycled.
            val headerArt = e.settingsHeaderArtChoice.trim()
            when {
                headerArt == "none" -> {
                    // Same host view each pass; clear our prior bitmap when user picks No art.
                    if (v.background is CenterCropBannerDrawable) {
                        v.background = null
                    }
                }
                // If no header bitmap is available, the existing background is kept.
                headerArt.isNotEmpty() || e.settingsHeaderStyle == "banner" || e.settingsAutoEnhance ->
                    (if (night) ThemeLinkReader.settingsHeaderNight else ThemeLinkReader.settingsHeaderDay)
                        ?.takeIf { !it.isRecycled }
                        ?.let { v.background = CenterCropBannerDrawable(it) }
            }
        }

        // The font file is resolved once for every TextView visited, on each pass.
        if (v is TextView && e.customFontFile.isNotEmpty()) {
            val typeface = ThemeLinkReader.loadFont(v.context, e.customFontFile)
            if (typeface != null) {
                // Keeps the existing bold or italic style, or uses NORMAL when there is no
                // typeface.
                v.setTypeface(typeface, v.typeface?.style ?: Typeface.NORMAL)
            }
        }

        // Title views get a horizontal gradient from primary through accent to secondary, evenly
        // spaced because the positions are null. This needs the gradient title style or
        // auto-enhance, and both primary and accent set.
        if (v is TextView &&
            (id.contains("collapsing_appbar_extended_title") || id.contains("page_title_main_page")) &&
            (e.settingsHeaderStyle == "gradient_title" || e.settingsAutoEnhance) &&
            primary != COLOR_SELF && accent != COLOR_SELF
        ) {
            // Before layout, the width is 0, so the gradient spans a fixed 420 px until a later
            // pass sees the real width.
            val width = v.width.takeIf { it > 0 }?.toFloat() ?: 420f
            v.paint.shader = LinearGradient(
                0f, 0f, width, 0f,
                intArrayOf(primary, accent, secondary),
                null,
                Shader.TileMode.CLAMP,
            )
            v.invalidate()
        } else if (v is TextView && textPrimary != COLOR_SELF) {
            if (id.contains("collapsing_appbar_extended_title") || id.contains("page_title_main_page")) {
                v.also {
                    it.paint.shader = null
                    it.setTextColor(textPrimary)
                }
                v.invalidate()
            }
        }

        // Avatars get a 2.5 dp oval ring in the accent colour as their foreground, replacing any
        // existing foreground.
        if ((id.contains("profile_image") || id.contains("account_avatar") || id.contains("sa_avatar")) &&
            accent != COLOR_SELF &&
            (e.settingsHeaderStyle == "avatar_ring" || e.settingsAutoEnhance)
        ) {
            // The transparent fill means only the ring's stroke is visible over the image.
            val ring = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.TRANSPARENT)
                setStroke(FrameworkUiHooks.dpInt(v.context, 2.5f), accent)
            }
            v.foreground = ring
        }

        // A pill is a search_plate, any class containing "chip", or a search_bar or search_view
        // that has no inner search element, so that only the innermost search element is styled.
        val isSearchPill =
            id.contains("search_plate") || cls.contains("chip") ||
                ((id.contains("search_bar") || id.contains("search_view")) && !hasInnerSearchPill(v))
        if (isSearchPill && surface != COLOR_SELF) {
            val glass = e.settingsHeaderStyle == "glass_search"
            // The glass search header style overrides everything else. Otherwise the card style
            // applies, or "outlined" under auto-enhance. With none of these, the pill keeps its
            // background.
            val searchStyle = when {
                glass -> "liquid_glass"
                cardStyle.isNotEmpty() -> cardStyle
                e.settingsAutoEnhance -> "outlined"
                else -> ""
            }
            if (searchStyle.isNotEmpty()) {
                v.background = FrameworkUiHooks.makeCardDrawable(
                    v.context, surface, accent, secondary, searchStyle,
                    1.25f, 22f, night, cardOutlineColors,
                )
            }
        }

        // Both kinds of view are also excluded from the wrapper and row clearing below, so their
        // new drawable is not wiped out.
        val isSwitchBarWrap = isSwitchBarWrapper(cls, id)
        val isInnerSwitchBarPill = isSwitchBarInnerPillId(id)
        val isSwitchBarStyled = isSwitchBarWrap || isInnerSwitchBarPill
        // A wrapper styles its inner pill when one is found, and otherwise styles itself.
        if (isSwitchBarWrap && surface != COLOR_SELF) {
            val pill = findInnerSwitchBarPill(v)
            if (pill != null) {
                styleSwitchBarPill(v, pill, e, night, surface, accent, secondary, cardOutlineColors)
            } else {
                styleSwitchBarPill(null, v, e, night, surface, accent, secondary, cardOutlineColors)
            }
        } else if (isInnerSwitchBarPill && surface != COLOR_SELF) {
            // A pill found on its own uses its parent as the wrapper, for the checked state and
            // for removing the wrapper's drawable.
            styleSwitchBarPill(v.parent as? View, v, e, night, surface, accent, secondary, cardOutlineColors)
        }

        // Clear opaque scroll and content container colours so the backdrop shows through.
        if (clearWrappersForBackdrop &&
            !(isHeader || isSearchPill || isSwitchBarStyled) &&
            (
                cls.contains("recyclerview") || cls.contains("nestedscrollview") ||
                    cls.contains("scrollview") || cls.contains("coordinatorlayout") ||
                    cls.contains("appbarlayout") || cls.contains("viewpager") ||
                    id.contains("main_content") || id.contains("content_frame") ||
                    id.contains("list_container") || id.contains("round_corner") ||
                    id.contains("recycler_view") || id == "list"
                ) &&
            v.background is ColorDrawable
        ) {
            // Only plain colour drawables are cleared. Other backgrounds on these containers stay.
            v.setBackgroundColor(Color.TRANSPARENT)
        }

        // Clear plain colour fills on direct RecyclerView rows, except dividers and separators.
        if (clearPrefRowColorBg &&
            !(isHeader || isSearchPill || isSwitchBarStyled) &&
            v.background is ColorDrawable &&
            v.parent?.javaClass?.simpleName?.lowercase(Locale.ROOT)?.contains("recyclerview") == true &&
            !id.contains("divider") && !id.contains("separator")
        ) {
            v.setBackgroundColor(Color.TRANSPARENT)
        }

        // A card is recognised only by substrings of its id or class name.
        val isCard =
            id.contains("chunk_item") || id.contains("status_card") ||
                id.contains("card_container") || id.contains("card_view") ||
                id.contains("rounded_frame") || cls.contains("cardview") ||
                id.contains("sesl_list_rounded_bg") || id.contains("card_layout") ||
                id.contains("item_card") || id.contains("routine_card") ||
                id.contains("usage_card") || id.contains("weather_card") ||
                id.contains("detail_card") || id.contains("hourly_card") ||
                id.contains("daily_card") || id.contains("insight_card") ||
                id.contains("summary_card") || id.contains("search_result_card") ||
                id.contains("banner_card") || id.contains("life_index") ||
                id.contains("radar_card") || id.contains("aqi_card") ||
                id.contains("precip_card") || id.contains("particulars_card")
        // The package compared here is left unstyled when deviceCarePageOptimize is on.
        if (isCard && (pkg != "com.samsung.android.lool" || !e.deviceCarePageOptimize)) {
            // With hidden surfaces, the card background is removed entirely. Otherwise a card
            // drawable is built only when the surface is set and there is a style, a stroke, or
            // one of the two listed packages; an empty style defaults to "outlined".
            if (hideSurfacesHere) {
                v.background = null
            } else if (surface != COLOR_SELF && (
                    cardStyle.isNotEmpty() || cardStrokeDp > 0f ||
                        pkg == "com.osp.app.signin" || pkg == "com.google.android.permissioncontroller"
                    )
            ) {
                v.background = FrameworkUiHooks.makeCardDrawable(
                    v.context, surface, outlineColor, secondary,
                    cardStyle.ifEmpty { "outlined" }, cardStrokeDp, 22f, night, cardOutlineColors,
                    cardOutlineAlpha,
                )
            }
        }

        // A first sighting needs a divider or separator id, a height of 1 to 24 px, and a width
        // above four times the height; for example, 1000×2 qualifies and 60×20 does not. Once a
        // view is recorded in either map, it stays a seam line, so later passes can restore it
        // after its size has changed.
        val isSeamLine =
            (id.contains("divider") || id.contains("separator")) && (
                    (!origDividerDims.containsKey(v) && !origDividerBgs.containsKey(v) &&
                        v.height in 1..24 && v.width > v.height * 4) ||
                        origDividerDims.containsKey(v) ||
                        origDividerBgs.containsKey(v)
                    )

        // Thickness and background are handled independently, and each can be restored separately.
        if (isSeamLine) {
            // The thickness in dp. Zero or less means the original size should be restored.
            val thicknessDp = e.settingsDividerThicknessDp
            if (thicknessDp > 0f) {
                val lp = v.layoutParams
                // Originals are recorded only once, so repeated passes never save an already
                // changed size. A view without layout params is recorded as WRAP_CONTENT.
                if (!origDividerDims.containsKey(v)) {
                    origDividerDims[v] = (if (lp != null) lp.height else ViewGroup.LayoutParams.WRAP_CONTENT) to v.minimumHeight
                }
                // The thickness is clamped to 0.5 to 6 dp and to at least 1 px; for example, 0.2
                // dp becomes 0.5 dp, and 10 dp becomes 6 dp.
                val targetPx = FrameworkUiHooks.dpInt(v.context, thicknessDp.coerceIn(0.5f, 6f)).coerceAtLeast(1)
                // Only a positive fixed layout height is changed. MATCH_PARENT and WRAP_CONTENT
                // heights are left alone, and the minimum height alone raises them.
                if (lp != null && lp.height > 0 && lp.height != targetPx) {
                    lp.height = targetPx; v.layoutParams = lp
                }
                // The minimum height is always set, so a thinner target than the original still
                // leaves the view at least targetPx tall.
                v.minimumHeight = targetPx
            } else {
                // Removing the entry restores the saved height and minimum height only once. Views
                // never recorded are untouched.
                origDividerDims.remove(v)?.let { (h, m) ->
                    val lp2 = v.layoutParams
                    if (lp2 != null && lp2.height != h) {
                        lp2.height = h; v.layoutParams = lp2
                    }
                    if (v.minimumHeight != m) {
                        v.minimumHeight = m
                    }
                }
            }

            // The divider background follows one of three modes: a gradient, a single sampled
            // colour, or restoring the original.
            val dividerAlpha = e.dividerOpacityFraction()
            // The original background is saved before the first replacement, just as the size is.
            if (e.settingsDividerGradient) {
                if (!origDividerBgs.containsKey(v)) {
                    origDividerBgs[v] = v.background ?: NULL_DIVIDER_BG
                }
                val cols = e.dividerGradientColors(night)
                v.background = FrameworkUiHooks.makeGradientDivider(v.context, cols, thicknessDp, dividerAlpha)
            } else if (e.settingsDividerTransparency > 0) {
                // A non-zero transparency draws a single-colour divider in place of the original.
                if (!origDividerBgs.containsKey(v)) {
                    origDividerBgs[v] = v.background ?: NULL_DIVIDER_BG
                }
                // The colour falls back from the divider colour to accent, and then to a fixed
                // grey when both are unset.
                val sampledColor = e.divider(night).takeIf { it != COLOR_SELF }
                    ?: accent.takeIf { it != COLOR_SELF }
                    ?: 0xFF888888.toInt()
                v.background = FrameworkUiHooks.makeGradientDivider(
                    v.context, intArrayOf(sampledColor), thicknessDp, dividerAlpha,
                )
            } else {
                // With neither mode on, the saved background is put back, and the sentinel becomes
                // null.
                origDividerBgs.remove(v)?.let { saved ->
                    v.background = if (saved === NULL_DIVIDER_BG) null
                                   else saved as? Drawable
                }
            }
        }

        // For the two listed packages, radio buttons and checkboxes are tinted with accent, and
        // buttons are left untouched. Title and summary TextViews get a colour list whose disabled
        // state uses alpha 115 of 255.
        if (pkg == "com.osp.app.signin" || pkg == "com.google.android.permissioncontroller") {
            // Button is checked before the TextView fallback, because Button is itself a TextView
            // and would otherwise be recoloured.
            when (v) {
                is RadioButton -> if (accent != COLOR_SELF) FrameworkUiHooks.tintCompoundButton(v, accent, night)
                is CheckBox    -> if (accent != COLOR_SELF) FrameworkUiHooks.tintCompoundButton(v, accent, night)
                is Button      -> {}
                else                 -> if (v is TextView) {
                    if (id.contains("title") && textPrimary != COLOR_SELF) {
                        // The negative state attribute matches disabled views. The empty state set
                        // that follows matches every other state.
                        v.setTextColor(ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                            intArrayOf(FrameworkUiHooks.withAlpha(textPrimary, 115), textPrimary),
                        ))
                    } else if ((id.contains("summary") || id.contains("subtitle") || id.contains("desc")) && textSecondary != COLOR_SELF) {
                        v.setTextColor(ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                            intArrayOf(FrameworkUiHooks.withAlpha(textSecondary, 115), textSecondary),
                        ))
                    }
                }
            }
        }

        // Children are styled after their parent, so a parent's cleared background is already set
        // when its children are matched.
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                val child = v.getChildAt(i) ?: continue
                styleTree(
                    child, pkg, e, night, bg, surface, accent, primary, secondary,
                    textPrimary, textSecondary,
                    cardStyle, cardStrokeDp, outlineColor, cardOutlineColors, cardOutlineAlpha,
                    hideSurfacesHere, clearWrappersForBackdrop, clearPrefRowColorBg, depth + 1,
                )
            }
        }
    }

    /**
     * Draws a bitmap that fills its bounds, cropping equal amounts from both ends of the longer
     * axis. For example, 1080×400 bounds (aspect 2.7) with a 1000×1000 bitmap crop the height to
     * 370, at rows 315 to 685.
     */
    private class CenterCropBannerDrawable(private val bitmap: Bitmap) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val srcRect = Rect()
        override fun draw(canvas: Canvas) {
            // A bitmap recycled after this drawable was created is skipped rather than drawn.
            if (bitmap.isRecycled) return
            val b = bounds
            val dw = b.width(); val dh = b.height()
            val bw = bitmap.width; val bh = bitmap.height
            // Empty bounds, or a bitmap with no pixels, draw nothing and avoid division by zero.
            if (dw <= 0 || dh <= 0 || bw <= 0 || bh <= 0) return
            // Compares the bounds' aspect ratio da with the bitmap's ratio ba to decide which axis
            // to crop.
            val da = dw / dh.toFloat(); val ba = bw / bh.toFloat()
            // A wider bitmap keeps its full height and crops its width to bh × da, centred
            // horizontally.
            if (ba > da) {
                val cropW = (bh * da).toInt().coerceIn(1, bw)
                val left = (bw - cropW) / 2; srcRect.set(left, 0, left + cropW, bh)
            } else {
                val cropH = (bw / da).toInt().coerceIn(1, bh)
                val top = (bh - cropH) / 2; srcRect.set(0, top, bw, top + cropH)
            }
            // The source rectangle is scaled onto the whole bounds.
            canvas.drawBitmap(bitmap, srcRect, b, paint)
        }
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
        /**
         * Always reports OPAQUE, whatever alpha has been set.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.OPAQUE
    }

    /**
     * One visible run of preference rows that is drawn as a single card. A closed end starts or
     * finishes within the visible rows and gets rounded corners. An open end continues past them
     * and is drawn straight.
     */
    private data class PrefSection(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
        val topClosed: Boolean,
        val bottomClosed: Boolean,
    )

    /**
     * Set while DisabledIconDarkenHook applies its own filter, so that FullColorIconTintGuard lets
     * that call through instead of swallowing it.
     */
    private val applyingDisabledDarken = ThreadLocal<Boolean>()

    /**
     * The alpha for disabled art, and a translucent black drawn with SRC_ATOP, so that only the
     * art's opaque pixels are darkened.
     */
    private const val DISABLED_SWITCH_ALPHA = 0.42f
    private const val DISABLED_TINT = 0x66000000

    /**
     * Before setColorFilter or setImageTintList on an ImageView, sets the result to null, which
     * skips the original call, when the image is multicolour bitmap art on an enabled view. This
     * keeps the art's own colours. Null arguments, which clear a tint, and disabled views pass
     * through.
     */
    private object FullColorIconTintGuard : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            // Calls made by this module's own darkening must reach the original method.
            if (applyingDisabledDarken.get() == true) return
            try {
                val iv = param.thisObject as? ImageView ?: return
                if (!allowsStyling(ThemeLinkReader.link.enhancements, ThemeLinkReader.processPackage)) return
                // A null argument removes a filter, and that is allowed.
                if (param.args.firstOrNull() == null) return
                val d = iv.drawable ?: return
                if (!isMultiColorArt(d)) return
                // Disabled views keep their tint, so other code can still dim them.
                if (iv.isEnabled) param.result = null
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * After setEnabled on any View, dims or restores multicolour art. An ImageView is handled
     * directly. A ViewGroup whose id names a button or action has its direct ImageView children
     * handled. Other views are ignored.
     */
    private object DisabledIconDarkenHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                if (!allowsStyling(ThemeLinkReader.link.enhancements, ThemeLinkReader.processPackage)) return
                val view = param.thisObject as? View ?: return
                // Only the boolean argument of setEnabled is used. Any other overload is ignored.
                val enabled = param.args.firstOrNull() as? Boolean ?: return
                when (view) {
                    is ImageView -> applyDisabledDarken(view, enabled)
                    is ViewGroup -> {
                        // Groups without an id are skipped, since they cannot be recognised as
                        // buttons.
                        if (view.id == View.NO_ID) return
                        val id = try {
                            view.resources.getResourceEntryName(view.id)
                        } catch (_: Throwable) {
                            null
                        }.orEmpty()
                        if (!id.contains("button", ignoreCase = true) &&
                            !id.contains("action", ignoreCase = true)
                        ) return
                        // Only direct children are darkened, not deeper descendants.
                        for (i in 0 until view.childCount) {
                            (view.getChildAt(i) as? ImageView)?.let { applyDisabledDarken(it, enabled) }
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Enabled views reset the alpha to 1 and clear the filter. Disabled views get alpha 0.42
         * and the dark filter. Only multicolour bitmap art is touched.
         */
        private fun applyDisabledDarken(iv: ImageView, enabled: Boolean) {
            val d = iv.drawable ?: return
            if (!isMultiColorArt(d)) return
            // The previous flag is restored afterwards, so a nested call does not clear the outer
            // call's flag. The value is removed when there was none.
            val prev = applyingDisabledDarken.get()
            applyingDisabledDarken.set(true)
            try {
                if (enabled) {
                    iv.alpha = 1f
                    iv.clearColorFilter()
                } else {
                    iv.alpha = DISABLED_SWITCH_ALPHA
                    iv.setColorFilter(PorterDuffColorFilter(DISABLED_TINT, PorterDuff.Mode.SRC_ATOP))
                }
            } finally {
                if (prev == null) applyingDisabledDarken.remove() else applyingDisabledDarken.set(prev)
            }
        }
    }

    /**
     * Before Resources.getColor, when styling is allowed in a hide-surfaces package and surfaces
     * are hidden or a backdrop is active, sets the result to transparent for matching colour
     * names. This skips the real lookup.
     */
    private object TransparentBackdropColorHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, ThemeLinkReader.processPackage) || !isHideSurfacesPkg(ThemeLinkReader.processPackage)) return
                val resources = param.thisObject as? Resources ?: return
                // Day or night is taken from these Resources' own configuration, not from any
                // activity.
                val night = resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
                // Rounded-corner colours need only an active backdrop. Card surface colours also
                // need hidden surfaces, as checked below.
                if (!e.settingsHideSurfaces && !hasActiveBackdrop(e, night)) return
                val resId = param.args.firstOrNull() as? Int ?: return
                if (resId == 0) return
                // A name that cannot be resolved leaves the call to run normally.
                val name = try { resources.getResourceEntryName(resId) } catch (_: Throwable) { null } ?: return
                if (name in ROUND_CORNER_BG_NAMES ||
                    (e.settingsHideSurfaces && name in CARD_SURFACE_BG_NAMES)
                ) {
                    param.result = Color.TRANSPARENT
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Before drawRoundedCorner, sets the result to null, which skips the call, whenever masks are
     * suppressed. This way no corner mask is painted over the backdrop.
     */
    private object RoundedCornerSkipHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val e = ThemeLinkReader.link.enhancements
                if (shouldSuppressRoundedCornerMasks(e, ThemeLinkReader.processPackage)) {
                    param.result = null
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Before setRoundedCornerColor, when masks are suppressed, replaces the last Int argument with
     * transparent. The original method then runs with the modified argument.
     */
    private object RoundedCornerColorHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!shouldSuppressRoundedCornerMasks(e, ThemeLinkReader.processPackage)) return
                val args = param.args
                // Searching from the end picks the last Int argument. Earlier arguments are left
                // unchanged.
                for (i in args.indices.reversed()) {
                    if (args[i] is Int) {
                        args[i] = Color.TRANSPARENT
                        break
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * After setSwitchBarBackgroundColor or setCheckedInternal, re-applies pill styling. The pill
     * then follows the new checked state, and any background the method set is replaced.
     */
    private object SwitchBarRefreshHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val switchBar = param.thisObject as? View ?: return
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, ThemeLinkReader.processPackage)) return
                val night = FrameworkUiHooks.isNight(switchBar.context)
                // An unset surface means the pill is not restyled at all.
                val surface = e.surface(night).takeIf { it != COLOR_SELF } ?: return
                val accent = e.accent(night)
                val secondary = e.secondary(night).takeIf { it != COLOR_SELF } ?: accent
                val outlineCols = e.cardOutlineColors(night)
                // Uses the same pill search as styleTree, with the switch bar itself as the
                // wrapper. When no pill is found, the bar itself is styled.
                val pill = findInnerSwitchBarPill(switchBar)
                if (pill != null) {
                    styleSwitchBarPill(switchBar, pill, e, night, surface, accent, secondary, outlineCols)
                } else {
                    styleSwitchBarPill(null, switchBar, e, night, surface, accent, secondary, outlineCols)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Around each RecyclerView.dispatchDraw, paints an opaque surface under each preference
     * section before the rows are drawn, and outlines over them afterwards. The paints, rectangles
     * and path are shared by every hooked RecyclerView and reused on each draw.
     */
    private object PreferenceSectionChromeHook : XC_MethodHook() {
        /**
         * Both paints are reconfigured on every draw, so values left from an earlier list do not
         * carry over.
         */
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val sectionRect = RectF()
        private val clipRect = RectF()
        private val drawPath = Path()

        /**
         * Fills run only when a backdrop is active and surfaces are not hidden. Rows are cleared
         * first, so the backdrop shows around sections and the surface fill shows beneath them.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val e = ThemeLinkReader.link.enhancements
                val pkg = ThemeLinkReader.processPackage
                if (!allowsStyling(e, pkg) || !isHideSurfacesPkg(pkg)) return
                val rv = param.thisObject as? ViewGroup ?: return
                val canvas = param.args.firstOrNull() as? Canvas ?: return
                val night = FrameworkUiHooks.isNight(rv.context)
                // With hidden surfaces there is nothing to fill, and without a backdrop the rows
                // keep their own fills.
                if (e.settingsHideSurfaces || !hasActiveBackdrop(e, night)) return
                // An unset surface falls back to a fixed dark colour at night or white by day.
                val surface = e.surface(night).takeIf { it != COLOR_SELF }
                    ?: if (night) 0xFF171B24.toInt() else 0xFFFFFFFF.toInt()
                // Nothing is cleared or filled when no row carries corner information.
                val sections = collectPreferenceSections(rv)
                if (sections.isEmpty()) return

                // Clear plain colour fills on rows so the backdrop shows through; leave headers,
                // switch bars, dividers and separators alone.
                for (i in 0 until rv.childCount) {
                    val child = rv.getChildAt(i) ?: continue
                    if (child.background !is ColorDrawable) continue
                    val cid = if (child.id != View.NO_ID) {
                        (try {
                            child.resources.getResourceEntryName(child.id)
                        } catch (_: Throwable) {
                            null
                        }).orEmpty().lowercase()
                    } else ""
                    val childCls = child.javaClass.simpleName.lowercase()
                    if (!isSettingsHeaderHost(childCls, cid) && !isSwitchBarWrapper(childCls, cid) &&
                        !isSwitchBarInnerPillId(cid) && !cid.contains("divider") &&
                        !cid.contains("separator")) {
                        child.setBackgroundColor(Color.TRANSPARENT)
                    }
                }

                // Fill each section with the opaque surface colour behind its rows.
                val r = seslCornerRadiusPx(rv)
                fillPaint.shader = null
                // Full alpha is forced, so a translucent surface colour does not let the backdrop
                // show through the fill.
                fillPaint.color = surface or 0xFF000000.toInt()
                for (s in sections) {
                    // For example, with r = 30 and an open top at y = 100, the rectangle starts at
                    // 40 while the clip starts at 100. The rounded corners then fall above the
                    // clip, and the top edge looks straight.
                    val expandTop = if (s.topClosed) s.top else s.top - 2f * r
                    val expandBot = if (s.bottomClosed) s.bottom else s.bottom + 2f * r
                    sectionRect.set(s.left, expandTop, s.right, expandBot)
                    // Sections closed at both ends need no clip, so the save and restore are
                    // skipped.
                    if (s.topClosed && s.bottomClosed) {
                        // Closed at both ends: a plain rounded rect.
                        canvas.drawRoundRect(sectionRect, r, r, fillPaint)
                    } else {
                        // Open ends extend past the section; the clip hides their rounded corners.
                        val save = canvas.save()
                        clipRect.set(s.left, s.top, s.right, s.bottom)
                        canvas.clipRect(clipRect)
                        canvas.drawRoundRect(sectionRect, r, r, fillPaint)
                        canvas.restoreToCount(save)
                    }
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Draws the card outline around each preference section, sliced across the outline colours
         * when there are several.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            // Outlines need styling allowed in a hide-surfaces package, visible surfaces, and an
            // enabled, non-invisible outline.
            try {
                val e = ThemeLinkReader.link.enhancements
                val pkg = ThemeLinkReader.processPackage
                if (!allowsStyling(e, pkg) || !isHideSurfacesPkg(pkg)) return
                if (e.settingsHideSurfaces || !e.settingsCardOutlineEnabled) return
                if (e.settingsCardOutlineTransparency >= 100) return
                val rv = param.thisObject as? ViewGroup ?: return
                val canvas = param.args.firstOrNull() as? Canvas ?: return
                val night = FrameworkUiHooks.isNight(rv.context)
                val bg = e.bg(night); val surface = e.surface(night)
                // When no backdrop is active and the surface matches the background in RGB, no
                // outline is drawn. This mirrors surfacesMatchBackdrop in applyToActivity.
                if (!hasActiveBackdrop(e, night) &&
                    bg != COLOR_SELF && surface != COLOR_SELF &&
                    (surface and 0x00FFFFFF) == (bg and 0x00FFFFFF)) return
                // An alpha of zero or less would draw nothing.
                val alpha = e.cardOutlineAlphaByte()
                if (alpha <= 0) return
                val sections = collectPreferenceSections(rv)
                if (sections.isEmpty()) return

                // The same width rule as applyToActivity: unset or 0 gives 1.5 dp, and other
                // values are clamped to 0.5 to 4 dp.
                val strokeW = (e.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f).coerceIn(0.5f, 4f)
                val strokePx = FrameworkUiHooks.dp(rv.context, strokeW).coerceAtLeast(1f)
                // Half the stroke is inset so that the whole stroke lies inside the section, not
                // half outside it.
                val inset    = strokePx * 0.5f
                val sesR      = seslCornerRadiusPx(rv)
                // Shrink the corner radius by half the stroke so the stroke follows the section's edge.
                val pathCorner = (sesR - inset).coerceAtLeast(2f)

                val cols = e.cardOutlineColors(night)
                // Unset colours are dropped. If none remain, accent is used, and when accent is
                // unset too, a fixed fallback colour.
                val colorsList = cols?.filter { it != COLOR_SELF }
                    ?.takeIf { it.isNotEmpty() }
                    ?: listOf(e.accent(night).takeIf { it != COLOR_SELF } ?: 0xFF4D8BFF.toInt())
                // The stroke width is the same for every section, so it is set once before the
                // loop.
                strokePaint.strokeWidth = strokePx

                for (s in sections) {
                    val l = s.left + inset; val r = s.right - inset
                    // Sections too narrow or too short to show a stroke are skipped.
                    if (r <= l + 2f) continue
                    if (s.bottom <= s.top + 2f) continue
                    // Open ends extend past the section so the clip hides their corners.
                    val stT = if (s.topClosed) s.top + inset else s.top - 2f * pathCorner - strokePx
                    val stB = if (s.bottomClosed) s.bottom - inset else s.bottom + 2f * pathCorner + strokePx
                    sectionRect.set(l, stT, r, stB)

                    // With two or more colours, the shader divides the width from l to r into
                    // equal colour slices and carries the alpha. The paint colour is then opaque
                    // black, so the paint's own alpha does not dim the shader.
                    if (colorsList.size >= 2) {
                        strokePaint.shader = HookSurfaceDrawable.equalSliceHorizontalShader(
                            l, s.top, r, colorsList, alpha,
                        )
                        strokePaint.color  = Color.BLACK
                    } else {
                        strokePaint.shader = null
                        strokePaint.color  = FrameworkUiHooks.withAlpha(colorsList[0], alpha)
                    }

                    drawPath.reset()
                    drawPath.addRoundRect(sectionRect, pathCorner, pathCorner, Path.Direction.CW)
                    if (s.topClosed && s.bottomClosed) canvas.drawPath(drawPath, strokePaint)
                    else {
                        val save = canvas.save()
                        clipRect.set(s.left, s.top, s.right, s.bottom)
                        canvas.clipRect(clipRect)
                        canvas.drawPath(drawPath, strokePaint)
                        canvas.restoreToCount(save)
                    }
                }
                // The shader is removed after the loop, so the shared paint does not keep
                // referencing the last one built.
                strokePaint.shader = null
            } catch (_: Throwable) {
            }
        }

        /**
         * Uses the app's own sesl_rounded_corner_radius dimension, looked up in the list's
         * package. A missing, failing or zero value falls back to 26 dp.
         */
        private fun seslCornerRadiusPx(rv: View): Float {
            val res = rv.resources
            @Suppress("DiscouragedApi")
            val id = res.getIdentifier("sesl_rounded_corner_radius", "dimen", rv.context.packageName)
            // getDimension returns pixels already scaled for the display.
            return (if (id != 0) try { res.getDimension(id) } catch (_: Throwable) { 0f } else 0f)
                .takeIf { it > 0f } ?: FrameworkUiHooks.dp(rv.context, 26f)
        }

        /**
         * Groups visible rows, in child order, into sections using each row's view holder corner
         * flags. For example, rows A (top bits), B (no bits) and C (bottom bits) give one section
         * closed at both ends. A row whose holder or corner flags cannot be read is skipped
         * without ending the current section.
         */
        private fun collectPreferenceSections(rv: ViewGroup): List<PrefSection> {
            val childCount = rv.childCount
            if (childCount == 0) return emptyList()
            // Without a public getChildViewHolder method, no holder can be read, so no sections
            // are found.
            val getVh = try {
                rv.javaClass.getMethod("getChildViewHolder", View::class.java)
            } catch (_: Throwable) {
                return emptyList()
            }
            // The accumulated bounds of the open section are kept in sL, sT, sR and sB. active
            // shows whether one is open.
            val sections = ArrayList<PrefSection>(8)
            var active = false
            var sL = 0f; var sT = 0f; var sR = 0f; var sB = 0f
            var topClosed = false

            // Ends the open section, if any. bottomClosed records whether it ended on a row with
            // bottom corners.
            fun flush(bottomClosed: Boolean) {
                // Sections no more than 4 px wide or tall are dropped.
                if (active && sR > sL + 4f && sB > sT + 4f) {
                    sections.add(PrefSection(sL, sT, sR, sB, topClosed, bottomClosed))
                }
                active = false
            }

            // Pane rows without corner flags must be taller than 14 dp, so thin spacer rows end a
            // section instead of joining it.
            val minChunkHeight = FrameworkUiHooks.dpInt(rv.context, 14f)
            // Stays false when no row had readable corner flags. In that case the list is not
            // treated as a preference list.
            var anyHit = false
            for (i in 0 until childCount) {
                val child = rv.getChildAt(i) ?: continue
                // Hidden or not yet laid out rows are skipped and do not end the current section.
                if (child.visibility != View.VISIBLE || child.height <= 0 || child.width <= 0) continue
                // A child with no holder is skipped without affecting the current section.
                val vh: Any = (try { getVh.invoke(rv, child) } catch (_: Throwable) { null }) ?: continue
                // A holder without corner flags is skipped the same way.
                val corners = readDrawCorners(vh) ?: continue
                val subheader = readSubheaderRound(vh)
                val bgShown = readBackgroundShown(vh)
                // Rows without corner flags only join a section when taller than a spacer row.
                val isPaneRow = !subheader && bgShown && (corners != 0 || child.height > minChunkHeight)
                // Bits 0-1 mark rounded top corners, bits 2-3 rounded bottom corners.
                val top = (corners and 0x03) == 0x03
                // A row with both top and bottom bits forms a complete section by itself.
                val bot = (corners and 0x0C) == 0x0C
                // Translation is included, so rows that are being animated are framed where they
                // are currently drawn.
                val vcT = child.top + child.translationY
                val vcB = child.bottom + child.translationY
                val vcL = child.left + child.translationX
                val vcR = child.right + child.translationX
                // A top-rounded row closes any open section as open-bottom and starts a new
                // closed-top one. If it is also bottom-rounded, it is flushed at once as a closed
                // section.
                if (isPaneRow && top) {
                    flush(false)
                    sL = vcL; sT = vcT; sR = vcR; sB = vcB
                    topClosed = true; active = true
                    if (bot) flush(true)
                } else if (isPaneRow) {
                    if (!active) {
                        sL = vcL; sT = vcT; sR = vcR; sB = vcB
                        topClosed = false; active = true
                    } else {
                        if (vcL < sL) sL = vcL
                        if (vcR > sR) sR = vcR
                        if (vcB > sB) sB = vcB
                    }
                    if (bot) flush(true)
                } else {
                    // Subheaders, rows that draw no background, and short unflagged rows end the
                    // current section with an open bottom.
                    flush(false)
                }
                anyHit = true
            }
            // No row had readable flags, so the list is not a preference list and nothing is
            // drawn.
            if (!anyHit) return emptyList()
            // A section still open after the last visible row continues off-screen, so its bottom
            // stays open.
            flush(false)
            return sections
        }

        /**
         * Tries a public getDrawCorners() first, then the mDrawCorners field up the class chain.
         * Returns null if neither exists, and that row is then skipped.
         */
        private fun readDrawCorners(vh: Any): Int? {
            try {
                val r = vh.javaClass.getMethod("getDrawCorners").invoke(vh) as? Int
                if (r != null) return r
            } catch (_: Throwable) {}
            // The loop stops at Object, since the field would never be declared there.
            var cur: Class<*>? = vh.javaClass
            while (cur != null && cur != Any::class.java) {
                try {
                    val f = cur.getDeclaredField("mDrawCorners").apply { isAccessible = true }
                    return f.getInt(vh)
                } catch (_: Throwable) {
                    cur = cur.superclass
                }
            }
            return null
        }

        /**
         * Tries the three getter names in order, then the mSubheaderRound field up the class
         * chain.
         */
        private fun readSubheaderRound(vh: Any): Boolean {
            for (m in listOf("isDrawSubheaderRound", "seslIsSubheaderRound", "isSubheaderRound")) {
                try {
                    val r = vh.javaClass.getMethod(m).invoke(vh) as? Boolean
                    if (r != null) return r
                } catch (_: Throwable) {}
            }
            var cur: Class<*>? = vh.javaClass
            while (cur != null && cur != Any::class.java) {
                try {
                    val f = cur.getDeclaredField("mSubheaderRound").apply { isAccessible = true }
                    return f.getBoolean(vh)
                } catch (_: Throwable) {
                    cur = cur.superclass
                }
            }
            // With no getter or field, a row is not treated as a subheader.
            return false
        }

        /**
         * Tries the three getter names in order, then the mDrawBackground field. The first boolean
         * found wins.
         */
        private fun readBackgroundShown(vh: Any): Boolean {
            for (m in listOf("isBackgroundDrawn", "seslIsBackgroundDrawn", "isBackgroundShown")) {
                try {
                    val r = vh.javaClass.getMethod(m).invoke(vh) as? Boolean
                    if (r != null) return r
                } catch (_: Throwable) {}
            }
            // Field fallback: walk super chain so we hit `ViewHolder.mDrawBackground`.
            var cur: Class<*>? = vh.javaClass
            while (cur != null && cur != Any::class.java) {
                try {
                    val f = cur.getDeclaredField("mDrawBackground").apply { isAccessible = true }
                    return f.getBoolean(vh)
                } catch (_: Throwable) {
                    cur = cur.superclass
                }
            }
            // Neither a method nor the field was found: assume the background is drawn.
            return true
        }
    }

    /** Strips the background and outline clip from bitmap-backed accessibility preference icons. */
    private object AccessibilityIconBgClearHook : XC_MethodHook() {
        /**
         * Only the first argument, taken as the view holder, is used. Its itemView is read by
         * reflection, since the holder's type is not known here.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, SETTINGS)) return
                val holder = param.args.firstOrNull() ?: return
                // Gives up silently when the holder has no itemView field.
                val itemView = readField(holder, "itemView") as? View ?: return
                val icon = itemView.findViewById<ImageView>(android.R.id.icon) ?: return
                val drawable = icon.drawable ?: return
                if (!isBitmapBacked(drawable)) return
                icon.background = null
                icon.clipToOutline = false
            } catch (_: Throwable) {}
        }
    }

    /**
     * Around getAppList, counts the per-thread nesting depth, so IconTrayBypassHook knows icons
     * are being loaded. Afterwards, sets the themed settings icon matching each item's key into
     * the item's icon field.
     */
    private object IntelligenceAppListHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            // The depth is raised before the original method runs, so icon lookups made during
            // getAppList see it.
            intelligenceIconDepth.set((intelligenceIconDepth.get() ?: 0) + 1)
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            // The depth is lowered before the throwable check, so it stays balanced even when the
            // method throws. It is removed when it reaches zero.
            val depthAfter = (intelligenceIconDepth.get() ?: 1) - 1
            if (depthAfter <= 0) intelligenceIconDepth.remove() else intelligenceIconDepth.set(depthAfter)

            // A failed call has no list to change.
            if (param.hasThrowable()) return
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, SETTINGS)) return
                // The result is expected as an array of iterable groups. Any other shape is left
                // unchanged.
                val groups = param.result as? Array<*> ?: return
                val thisObj = param.thisObject ?: return
                // The context is read from a "context" field, then an "mContext" field. Without
                // either, no icons can be loaded.
                val ctx = readField(thisObj, "context") as? Context
                    ?: readField(thisObj, "mContext") as? Context
                    ?: return
                for (group in groups) {
                    val items = group as? Iterable<*> ?: continue
                    for (item in items) {
                        // Items with no readable key, no matching icon name, or no bitmap-backed
                        // drawable keep their original icon.
                        val key = readField(item ?: continue, "key") as? String
                        val res = galaxyAiSettingsIconResource(key) ?: continue
                        val themed = loadThemedSettingsIcon(ctx, res) ?: continue
                        writeField(item, "icon", themed)
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Counts the same per-thread depth around setPreferenceIcon. Afterwards, it overrides the icon
     * the original method set on the preference with the themed settings icon matched by key.
     */
    private object IntelligencePrefIconHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            intelligenceIconDepth.set((intelligenceIconDepth.get() ?: 0) + 1)
        }

        /**
         * As in IntelligenceAppListHook, the depth is lowered first, so it stays balanced when the
         * method throws.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            val depthAfter = (intelligenceIconDepth.get() ?: 1) - 1
            if (depthAfter <= 0) intelligenceIconDepth.remove() else intelligenceIconDepth.set(depthAfter)
            if (param.hasThrowable()) return
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, SETTINGS)) return
                val pref = param.args.firstOrNull() ?: return
                // The first argument is treated as the preference and queried through public
                // getters.
                val ctx = callNoArg(pref, "getContext") as? Context ?: return
                val key = callNoArg(pref, "getKey") as? String
                val res = galaxyAiSettingsIconResource(key) ?: return
                val themed = loadThemedSettingsIcon(ctx, res) ?: return
                // Runs after the original method, so the themed icon replaces whatever icon that
                // method set.
                callSetIcon(pref, themed)
            } catch (_: Throwable) {}
        }
    }

    /**
     * A per-thread nesting counter shared by the two assistant icon hooks and read by
     * IconTrayBypassHook. A counter, unlike a boolean, does not clear too early when one hooked
     * call runs inside another.
     */
    private val intelligenceIconDepth = ThreadLocal<Int>()

    /** While Galaxy AI settings icons are loading, hands bitmap-backed drawables back unchanged instead of tray-wrapping them. */
    private object IconTrayBypassHook : XC_MethodHook() {
        // Outside the two assistant icon hooks, the tray method runs unchanged.
        override fun beforeHookedMethod(param: MethodHookParam) {
            if ((intelligenceIconDepth.get() ?: 0) <= 0) return
            try {
                val e = ThemeLinkReader.link.enhancements
                if (!allowsStyling(e, SETTINGS)) return
                val drawable = param.args.firstOrNull() as? Drawable ?: return
                // Setting the result to the argument skips the original method and hands back the
                // same drawable. Drawables that are not bitmap-backed still go through the tray
                // method.
                if (isBitmapBacked(drawable)) param.result = drawable
            } catch (_: Throwable) {}
        }
    }
}
