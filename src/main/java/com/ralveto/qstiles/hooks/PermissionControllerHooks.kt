/*
 * Recolours the permission screens by intercepting Resources colour, colour-state-list and
 * drawable lookups before they run, and substituting a themed value when one applies. Each hook
 * follows the same path: it resolves the id to an entry name filtered by owning package, reads the
 * current enhancement link, and picks night or day. It then either sets param.result to a
 * replacement or returns and lets the original lookup proceed. mapColor is the shared pure lookup
 * for plain colours, while the state-list and drawable hooks build their own objects. install
 * returns how many methods were hooked, and any failure inside a hook is swallowed so the real
 * lookup still runs.
 */
package com.ralveto.qstiles.hooks

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLinkReader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

/**
 * Themes com.google.android.permissioncontroller (plus the framework / Samsung
 * resources it pulls in) through Resources hooks: getColor and
 * getColorStateList for text, surface, accent and divider colours, and
 * getDrawable for the divider line and the dialog / preference card
 * backgrounds. The SettingsAppHooks set is installed for the same package too.
 *
 * Dark/light is decided per entry from a "_dark"/"_light"-suffixed resource
 * name, else from the resources configuration. Everything is gated by the
 * enhancement link's `active` flag.
 */
object PermissionControllerHooks {

    /**
     * Compared with each resource's owning package in entryName and passed to
     * SettingsAppHooks.install.
     */
    private const val PERMISSION_PKG = "com.google.android.permissioncontroller"

    /**
     * hookAllMethods hooks every overload of a name, such as getColor(int) and getColor(int,
     * Theme), so each size can exceed one. A throw in any of the three Resources calls skips the
     * remaining ones and is swallowed, but the settings hooks are still installed below.
     */
    fun install(): Int {
        var n = 0
        try {
            n += XposedBridge.hookAllMethods(Resources::class.java, "getColor", ColorHook).size
            n += XposedBridge.hookAllMethods(Resources::class.java, "getColorStateList", ColorStateListHook).size
            n += XposedBridge.hookAllMethods(Resources::class.java, "getDrawable", DrawableHook).size
        } catch (_: Throwable) {}
        n += SettingsAppHooks.install(PERMISSION_PKG)
        return n
    }

    /**
     * Returns a name only for ids owned by the permission package, "android", the listed vendor
     * prefixes, or any package containing "permissioncontroller" in any case. For every other id
     * it returns null, so the hooks leave other apps' resources alone. Id 0 returns null, and so
     * does any id whose lookup throws.
     */
    private fun entryName(res: Resources, id: Int): String? {
        if (id == 0) return null
        return try {
            val p = res.getResourcePackageName(id)
            if (p != PERMISSION_PKG && p != "android" &&
                !p.startsWith("com.samsung.") && !p.startsWith("com.sec.") &&
                !p.contains("permissioncontroller", true)) return null
            res.getResourceEntryName(id)
        } catch (_: Throwable) { null }
    }

    /**
     * True only when the night bits equal UI_MODE_NIGHT_YES; an undefined night mode counts as
     * day.
     */
    private fun isNightRes(res: Resources): Boolean =
        (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** Resolve dark/light by the resource-name suffix, else the configuration. */
    private fun modeFor(entry: String, fallbackNight: Boolean): Boolean = when {
        // For example, "accent_material_dark" resolves to night colours even under a light
        // configuration.
        entry.endsWith("_dark") -> true
        entry.endsWith("_light") -> false
        else -> fallbackNight
    }

    /**
     * Map one resource entry to a themed colour, or null to leave the original.
     * Unset (zero) theme colours also leave the original.
     */
    internal fun mapColor(
        entry: String,
        e: EnhancementLink,
        night: Boolean,
    ): Int? {
        if (!e.active) return null
        val n = modeFor(entry, night)
        // takeIf turns each unset 0 into null, so the when below yields null and the caller keeps
        // the original colour.
        val bg = e.bg(n).takeIf { it != 0 }
        val surface = e.surface(n).takeIf { it != 0 }
        val accent = e.accent(n).takeIf { it != 0 }
        // "On" switch colour: the dedicated switch colour, falling back to the
        // selection accent.
        val onState = e.switchColor(n).takeIf { it != 0 } ?: accent
        val primary = e.textPrimary(n).takeIf { it != 0 }
        val secondary = e.textSecondary(n).takeIf { it != 0 }
        val divider = e.divider(n).takeIf { it != 0 }
        // Entries are matched by exact name, and unlisted names fall to null. For example, when
        // switchColor is 0 and accent is set, "sesl_switch_thumb_on_stroke_outline_color" returns
        // the accent.
        return when (entry) {
            // page / dialog / navigation-bar backgrounds
            "background_material_light", "background_material_dark",
            "navigation_bar_bg_color", "list_bg_color",
            "settingslib_background_device_default_light",
            "settingslib_background_device_default_dark" -> bg
            // surfaces (cards, dialogs, headers, list containers)
            "settingslib_colorSurface", "settingslib_colorSurfaceHeader",
            "settingslib_colorSurfaceVariant",
            "settingslib_dialog_background",
            "grant_dialog_background_color",
            "list_contents_area_theme_color" -> surface
            // accent / selection
            "accent_material_light", "accent_material_dark",
            "settingslib_accent_primary_device_default",
            "settingslib_colorAccentPrimary",
            "settingslib_dialog_accent",
            "radio_button_color_light", "radio_button_color_dark" -> accent
            // On-state switch parts follow the switch colour
            "sesl_switch_track_on_disabled_color" ->
                onState?.let { FrameworkUiHooks.withAlpha(it, 102) }
            "sesl_switch_thumb_on_stroke_outline_color" -> onState
            // disabled text: translucent secondary text colour
            "list_main_text_disabled_color" ->
                secondary?.let { FrameworkUiHooks.withAlpha(it, 120) }
            "list_sub_text_disabled_color" ->
                secondary?.let { FrameworkUiHooks.withAlpha(it, 120) }
            // text
            "large_header_text_color", "actionbar_title_text_color",
            "navigation_up_btn_color", "list_main_text_color",
            "permission_title_message_color" -> primary
            "list_sub_text_color",
            "app_permission_footer_link_preference_summary" -> secondary
            // dividers
            "list_divider_color" -> divider
            else -> null
        }
    }

    /**
     * Runs before getColor, and setting param.result skips the real lookup. The id is always the
     * first argument, so both overloads are covered.
     */
    private object ColorHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val res = param.thisObject as? Resources ?: return
                val id = param.args.firstOrNull() as? Int ?: return
                val entry = entryName(res, id) ?: return
                // Night comes from this Resources object's own configuration, so a context with an
                // overridden uiMode gets matching colours.
                val c = mapColor(entry, ThemeLinkReader.link.enhancements, isNightRes(res))
                // A null from mapColor leaves the call untouched.
                if (c != null) param.result = c
            } catch (_: Throwable) {}
        }
    }

    /**
     * Replaces whole state lists, because views read their enabled and checked variants from the
     * list rather than from a single int.
     */
    private object ColorStateListHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val res = param.thisObject as? Resources ?: return
                val id = param.args.firstOrNull() as? Int ?: return
                val entry = entryName(res, id) ?: return
                val e = ThemeLinkReader.link.enhancements
                // Checked before the switch, so an inactive link leaves every list as it is.
                if (!e.active) return
                val n = modeFor(entry, isNightRes(res))
                when (entry) {
                    // Preference text state lists: theme text colour when enabled,
                    // ~45% alpha when disabled.
                    "preference_title_text_color" -> {
                        val clr = e.textPrimary(n)
                        if (clr == 0) return
                        // ColorStateList returns the first state set that matches, so the disabled
                        // set (negated state_enabled) must come first. The empty set matches
                        // anything, so placing it first would colour disabled rows as enabled.
                        param.result = ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                            intArrayOf(FrameworkUiHooks.withAlpha(clr, 115), clr)
                        )
                    }
                    "preference_summary_text_color" -> {
                        val clr = e.textSecondary(n)
                        if (clr == 0) return
                        param.result = ColorStateList(
                            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                            intArrayOf(FrameworkUiHooks.withAlpha(clr, 115), clr)
                        )
                    }
                    "radio_button_color_light", "radio_button_color_dark" -> {
                        // Checked radios take the accent; every other state keeps a
                        // fixed grey for the current mode.
                        val clr = e.accent(n)
                        if (clr == 0) return
                        // Fixed literals chosen by the resolved mode n, not read from the theme.
                        val offColor = if (n) 0xFF8A909C.toInt() else 0xFF6B7280.toInt()
                        param.result = ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                            intArrayOf(clr, offColor)
                        )
                    }
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Unlike the colour hooks, night here comes only from the configuration; no name suffix is
     * applied.
     */
    private object DrawableHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val res = param.thisObject as? Resources ?: return
                val id = param.args.firstOrNull() as? Int ?: return
                val entry = entryName(res, id) ?: return
                val e = ThemeLinkReader.link.enhancements
                if (!e.active) return
                val night = isNightRes(res)
                when (entry) {
                    // Dialog and preference card backgrounds: the themed surface with
                    // an optional outline. The grant dialog is inset; the cards are
                    // wrapped in a theme-tinted ripple.
                    "grant_dialog_background", "description_preference_background",
                    "radio_preference_background", "permission_preference_background",
                    "settingslib_round_background_stateful" -> {
                        val surface = e.surface(night)
                        if (surface == 0) return
                        // An outline applies only when it is enabled and its transparency is below
                        // 100, so a transparency of 100 turns it off.
                        val outlined = e.settingsCardOutlineEnabled && e.settingsCardOutlineTransparency < 100
                        // Stroke colour: the first configured outline colour when
                        // outlined, else the accent.
                        val cardColors = if (outlined) e.cardOutlineColors(night) else null
                        // With no outline colours, or an empty list, the stroke falls back to the
                        // accent, which may itself be 0.
                        val stroke = cardColors?.firstOrNull() ?: e.accent(night)
                        // The glow uses the secondary colour, or the stroke when secondary is
                        // unset.
                        val glow = e.secondary(night).takeIf { it != 0 } ?: stroke
                        // The grant dialog prefers the popup style; everything else uses
                        // the companion-surface style.
                        val isDialog = entry == "grant_dialog_background"
                        val style = if (isDialog) {
                            val pop = e.effectivePopupStyle()
                            // An empty popup style falls back to the companion-surface style.
                            if (pop.isEmpty()) e.effectiveCompanionSurfaceStyle() else pop
                        } else {
                            e.effectiveCompanionSurfaceStyle()
                        }
                        // For example, an outline width of 0 gives 1.5dp and 6 is clamped to 4dp.
                        // An unoutlined card with a non-empty style still gets 1.5dp; otherwise
                        // there is no stroke.
                        val strokeW = when {
                            outlined -> (if (e.settingsCardOutlineWidthDp > 0f) e.settingsCardOutlineWidthDp else 1.5f).coerceIn(0.5f, 4f)
                            style.isNotEmpty() || (isDialog && e.settingsPopupOutline) -> 1.5f
                            else -> 0f
                        }
                        val outlineAlpha = if (outlined) e.cardOutlineAlphaByte() else null
                        val radius = if (isDialog) 24f else 20f
                        // Density is kept at 1 or more, so the pixel sizes are never smaller than
                        // their dp values. At density 2.75 the dialog radius is 66px and the
                        // stroke is capped at 11px.
                        val densityClamp = res.displayMetrics.density.coerceAtLeast(1f)
                        // Styles that HookSurfaceDrawable supports get the custom drawable. Any
                        // other style, including an empty one, falls back to a plain rounded
                        // rectangle.
                        val shapeDr: Drawable = if (HookSurfaceDrawable.isSupportedStyle(style)) {
                            HookSurfaceDrawable(
                                style, surface, stroke, glow,
                                (strokeW * densityClamp).coerceIn(0f, 4f * densityClamp),
                                radius * densityClamp, night,
                                outlineColors = cardColors, outlineAlphaByte = outlineAlpha
                            )
                        } else {
                            GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                cornerRadius = radius * densityClamp
                                setColor(surface)
                                if (strokeW > 0f && stroke != 0) {
                                    val sc = if (outlineAlpha != null) FrameworkUiHooks.withAlpha(stroke, outlineAlpha) else stroke
                                    // The width is truncated to whole pixels and raised to at
                                    // least 1, so 1.5dp at density 1 becomes 1px.
                                    setStroke((strokeW * densityClamp).toInt().coerceAtLeast(1), sc)
                                }
                            }
                        }
                        param.result = if (isDialog) {
                            // Insets the dialog background by 16dp on every side.
                            InsetDrawable(shapeDr, (densityClamp * 16f).toInt())
                        } else {
                            // Splash in the stroke colour, or white when there is none.
                            val splash = FrameworkUiHooks.withAlpha(if (stroke != 0) stroke else Color.WHITE, if (night) 48 else 36)
                            // With a null mask, the ripple is clipped to the card shape it wraps.
                            RippleDrawable(ColorStateList.valueOf(splash), shapeDr, null)
                        }
                    }
                    "list_divider" -> {
                        // Flat line in the theme divider colour, at the configured
                        // thickness (1dp when unset), never thinner than 1px.
                        val line = e.divider(night)
                        if (line == 0) return
                        // For example, 0.5dp at density 1.5 gives 0.75, which truncates to 0 and
                        // is raised to 1px.
                        val thicknessDp = e.settingsDividerThicknessDp.takeIf { it > 0f } ?: 1f
                        val px = (res.displayMetrics.density * thicknessDp).toInt().coerceAtLeast(1)
                        param.result = GradientDrawable().apply {
                            setShape(GradientDrawable.RECTANGLE)
                            setColor(line)
                            // A width of MATCH_PARENT (-1) leaves no intrinsic width, so the line
                            // stretches to whatever bounds it is given, while px sets its
                            // intrinsic height.
                            setSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT, px)
                        }
                    }
                }
            } catch (_: Throwable) {}
        }
    }
}
