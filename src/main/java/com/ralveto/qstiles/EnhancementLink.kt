/*
 * Holds theming and feature settings decoded from a JSON string, and resolves them for day or
 * night display. The companion parser reads each key with a default, clamps some percentages,
 * drops zero entries from color lists, and returns the shared default instance when input is blank
 * or malformed. The accessors all resolve colors the same way: 0 means unset, the current mode's
 * value is preferred, and the other mode's value is the first fallback. The swatch accessors add
 * further fallbacks so callers get a usable color row. Instances are immutable, so one parsed
 * value can be queried repeatedly for either mode.
 */
package com.ralveto.qstiles

import org.json.JSONObject

/**
 * Color, feature and companion settings parsed from a JSON payload.
 */
data class EnhancementLink(
    val active: Boolean = false,
    val companionUnlocked: Boolean = true,
    val packId: String = "",
    val accentDay: Int = 0,
    val accentNight: Int = 0,
    val primaryDay: Int = 0,
    val primaryNight: Int = 0,
    val secondaryDay: Int = 0,
    val secondaryNight: Int = 0,
    val bgDay: Int = 0,
    val bgNight: Int = 0,
    val surfaceDay: Int = 0,
    val surfaceNight: Int = 0,
    val textPrimaryDay: Int = 0,
    val textPrimaryNight: Int = 0,
    val textSecondaryDay: Int = 0,
    val textSecondaryNight: Int = 0,
    val switchDay: Int = 0,
    val switchNight: Int = 0,
    val dividerDay: Int = 0,
    val dividerNight: Int = 0,
    val switchThumbOutlineDp: Float = 0f,
    val settingsDashboardEnabled: Boolean = true,
    val settingsAutoEnhance: Boolean = true,
    val settingsHideSurfaces: Boolean = false,
    val settingsBackgroundBehindCards: Boolean = true,
    val settingsCardStyle: String = "",
    val settingsCardOutlineEnabled: Boolean = false,
    val settingsCardOutlineWidthDp: Float = 0f,
    val settingsCardOutlineTransparency: Int = 0,
    val settingsCardOutlineColorDay: Int = 0,
    val settingsCardOutlineColorNight: Int = 0,
    val settingsCardOutlineColorsDay: List<Int> = emptyList(),
    val settingsCardOutlineColorsNight: List<Int> = emptyList(),
    val settingsPopupOutline: Boolean = true,
    val settingsHeaderStyle: String = "",
    val settingsBackgroundChoice: String = "",
    val settingsBgGradientSource: String = "palette",
    val settingsBgGradientStyle: String = "vertical",
    val settingsBgGradientColorsDay: List<Int> = emptyList(),
    val settingsBgGradientColorsNight: List<Int> = emptyList(),
    val settingsBgGradientTransparency: Int = 0,
    val settingsBgGradientAngleDeg: Int = 0,
    val settingsBgGradientSpread: Int = 100,
    val settingsBgGradientReverse: Boolean = false,
    val settingsBgGradientSheen: Boolean = false,
    val settingsHeaderArtChoice: String = "",
    val settingsDividerGradient: Boolean = false,
    val settingsDividerTransparency: Int = 0,
    val settingsDividerGradientColorsDay: List<Int> = emptyList(),
    val settingsDividerGradientColorsNight: List<Int> = emptyList(),
    val settingsDividerThicknessDp: Float = 0f,
    val settingsSwitchBarStyle: String = "",
    val settingsMultiColorSliders: Boolean = false,
    val qsTileStyle: String = "",
    val qsContainerStyle: String = "",
    val notificationCardStyle: String = "",
    val popupDialogStyle: String = "",
    val clearPopupPanelBlur: Boolean = false,
    val barStyle: String = "",
    val deviceCarePageOptimize: Boolean = true,
    val deviceCareWidgetAccent: Int = 0,
    val deviceCareWidgetAccentDay: Int = 0,
    val deviceCareWidgetAccentNight: Int = 0,
    val deviceCareWidgetGradient: Boolean = true,
    val launcherUnclipped: Boolean = true,
    val launcherDynamicIcons: Boolean = true,
    val launcherDayNightAdaptive: Boolean = false,
    val badgeEnabled: Boolean = false,
    val badgeBgColor: Int = 0,
    val badgeBgColor2: Int = 0,
    val badgeTextColor: Int = 0,
    val badgeBorderColor: Int = 0,
    val badgeBorderWidthDp: Float = 0f,
    val badgeShape: String = "circle",
    val badgeStyle: String = "solid",
    val badgePosition: String = "top_right",
    val badgeScalePercent: Int = 100,
    val lockClockColor: Int = 0,
    val lockClockColor2: Int = 0,
    val lockClockFont: String = "",
    val lockClockStyle: String = "",
    val lockShortcutStyle: String = "",
    val aodStyle: String = "",
    val aodClockColor: Int = 0,
    val customFingerprintIcon: Boolean = true,
    val customFingerprintAnimation: Boolean = true,
    val customLockIcon: Boolean = true,
    val customPinArt: Boolean = true,
    val customPatternArt: Boolean = true,
    val customClockArt: Boolean = false,
    val fpAnimPackId: String = "",
    val fpAnimJson: String = "",
    val patternDotStyle: String = "",
    val patternLineStyle: String = "",
    val patternDotColor: Int = 0,
    val patternLineColor: Int = 0,
    val patternDotScale: Int = 100,
    val patternStrokeDp: Float = 3.5f,
    val pinButtonStyle: String = "",
    val pinButtonShape: String = "",
    val pinDigitColor: Int = 0,
    val pinButtonColor: Int = 0,
    val pinBorderColor: Int = 0,
    val weatherProvider: String = "samsung",
    val weatherWidgetStyle: String = "pixel_frog",
    val cameraLabsEnabled: Boolean = true,
    val systemFrameworkEnabled: Boolean = true,
    val nowBar: NowBarLink = NowBarLink.NONE,
    val customFontFile: String = "",
    val availableFonts: List<String> = emptyList()
) {
    // Each of these accessors resolves a day/night pair through pick, so a color set for only one
    // mode is used in both. For example, accentDay set and accentNight 0 gives accentDay for
    // accent(true) as well as accent(false).
    fun accent(night: Boolean): Int = pick(accentDay, accentNight, night)
    fun primary(night: Boolean): Int = pick(primaryDay, primaryNight, night)
    fun secondary(night: Boolean): Int = pick(secondaryDay, secondaryNight, night)
    fun bg(night: Boolean): Int = pick(bgDay, bgNight, night)
    fun surface(night: Boolean): Int = pick(surfaceDay, surfaceNight, night)
    fun textPrimary(night: Boolean): Int = pick(textPrimaryDay, textPrimaryNight, night)
    fun textSecondary(night: Boolean): Int = pick(textSecondaryDay, textSecondaryNight, night)
    fun switchColor(night: Boolean): Int = pick(switchDay, switchNight, night)
    fun divider(night: Boolean): Int = pick(dividerDay, dividerNight, night)

    /** Card outline color for the current mode; 0 when unset. */
    fun cardOutline(night: Boolean): Int =
        pick(settingsCardOutlineColorDay, settingsCardOutlineColorNight, night)

    /** Outline swatch row for the active mode; falls back to the flat outline color, or null. */
    fun cardOutlineColors(night: Boolean): IntArray? {
        // Chooses the list for the current mode and falls back to the other mode's list when the
        // current one is empty. Night reads the night list first, and day reads the day list
        // first.
        val list = when {
            night -> settingsCardOutlineColorsNight.ifEmpty { settingsCardOutlineColorsDay }
            else -> settingsCardOutlineColorsDay.ifEmpty { settingsCardOutlineColorsNight }
        }
        // The parsed lists hold no zeros, so any non-empty list is returned as is.
        if (list.isNotEmpty()) return list.toIntArray()
        // This fallback resolves the single-color day/night pair the same way, through pick.
        val flat = cardOutline(night)
        // Returns null only when both lists are empty and both flat colors are 0, so callers must
        // handle a missing outline.
        return if (flat != 0) intArrayOf(flat) else null
    }

    // Turns the transparency percentage into an alpha value from 0 to 255. Transparency 0 gives
    // 255, 100 gives 0, and 25 gives 0.75 × 255 = 191.25, which truncates to 191.
    fun cardOutlineAlphaByte(): Int {
        // The value is clamped again here because the constructor accepts any Int, and only parse
        // clamps it.
        val clamped = settingsCardOutlineTransparency.coerceIn(0, 100)
        // toInt truncates toward zero. The final clamp keeps the result within 0 to 255.
        return (((100 - clamped) / 100f) * 255f).toInt().coerceIn(0, 255)
    }

    /** Stroke opacity for divider lines (0..1), derived from the transparency percentage. */
    fun dividerOpacityFraction(): Float {
        // Transparency is clamped to 0 to 100 before conversion. This matters because a directly
        // built instance may hold values outside what parse allows.
        val clamped = settingsDividerTransparency.coerceIn(0, 100)
        // Inverts the percentage, so transparency 30 gives opacity 0.7 and transparency 100 gives
        // 0.
        return (100 - clamped) / 100f
    }

    /** Gradient swatch row for the active mode; falls back to accent and secondary/primary. */
    fun dividerGradientColors(night: Boolean): IntArray {
        // Uses the same mode-first list choice as cardOutlineColors.
        val list = when {
            night -> settingsDividerGradientColorsNight.ifEmpty { settingsDividerGradientColorsDay }
            else -> settingsDividerGradientColorsDay.ifEmpty { settingsDividerGradientColorsNight }
        }
        // A non-empty explicit list takes priority over every palette-derived fallback.
        if (list.isNotEmpty()) return list.toIntArray()
        // If the accent resolves to 0 in both modes, a fixed constant is used instead. This means
        // the result is never empty and never starts with 0.
        val accent = accent(night).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        // The second stop prefers secondary, then primary, then the accent itself. Each is
        // resolved through pick for the current mode.
        val secondary = secondary(night).takeIf { it != 0 }
            ?: primary(night).takeIf { it != 0 }
            ?: accent
        // When the second stop equals the accent, the method returns a single color instead of a
        // two-stop gradient. For example, with accent, secondary and primary all 0, it returns
        // only the fallback constant.
        return if (secondary != accent) intArrayOf(accent, secondary) else intArrayOf(accent)
    }

    /** Background gradient swatch for the active mode; falls back to accent and secondary. */
    fun bgGradientColors(night: Boolean): IntArray {
        // Uses the same mode-first list selection as the divider and outline swatches.
        val list = when {
            // Day reads the day list first and falls back to the night list.
            night -> settingsBgGradientColorsNight.ifEmpty { settingsBgGradientColorsDay }
            else -> settingsBgGradientColorsDay.ifEmpty { settingsBgGradientColorsNight }
        }
        // An explicit gradient list wins, whatever its length. One entry is returned as a
        // one-element array.
        if (list.isNotEmpty()) return list.toIntArray()
        // Uses the same accent fallback as dividerGradientColors, so a color is produced even with
        // no palette.
        val accent = accent(night).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        // Unlike the divider swatch, this does not consult primary. It falls back straight to the
        // accent.
        val secondary = secondary(night).takeIf { it != 0 } ?: accent
        // Always returns two entries when no list is set, even when both are the same color.
        return intArrayOf(accent, secondary)
    }

    /** True when a settings background choice is set. */
    fun hasSettingsBackdrop(): Boolean = settingsBackgroundChoice.isNotBlank()

    // Resolves the widget accent in three tiers: the day/night pair first, then the single widget
    // accent, then the general accent.
    fun deviceCareAccent(night: Boolean): Int {
        // The mode pair goes through pick, so a value set for only one mode still wins over the
        // tiers below.
        val dayNight = pick(deviceCareWidgetAccentDay, deviceCareWidgetAccentNight, night)
        if (dayNight != 0) return dayNight
        // The single widget accent applies only when both mode values are 0.
        if (deviceCareWidgetAccent != 0) return deviceCareWidgetAccent
        // The last tier may still return 0 if no accent is set anywhere.
        return accent(night)
    }

    // Surrounding whitespace is trimmed here so that comparisons against style names are not
    // thrown off by padded input.
    fun effectivePopupStyle(): String = popupDialogStyle.trim()

    // This is trimmed in the same way as the popup style, for the same reason.
    fun effectiveQsContainerStyle(): String = qsContainerStyle.trim()

    /** Card style, or the popup style when the card style is empty. */
    fun effectiveCompanionSurfaceStyle(): String =
        settingsCardStyle.trim().ifEmpty { popupDialogStyle.trim() }

    // Returns the requested mode's value if it is nonzero, otherwise the other mode's value, and 0
    // only when both are 0. For example, day 5 and night 0 with isNight true gives 5. Day 0 and
    // night 7 with isNight false gives 7.
    private fun pick(day: Int, night: Int, isNight: Boolean): Int =
        if (isNight) night.takeIf { it != 0 } ?: day else day.takeIf { it != 0 } ?: night

    // Builds instances from raw JSON text. Its result and the defaults share the NONE sentinel.
    companion object {
        /**
         * This single all-defaults instance is returned for blank or unparseable input. Callers
         * can therefore read defaults without a null check.
         */
        val NONE = EnhancementLink()

        /**
         * Accepts null. It never throws, because every failure collapses to NONE.
         */
        fun parse(raw: String?): EnhancementLink {
            // Null, empty and whitespace-only input skip JSON parsing entirely.
            if (raw.isNullOrBlank()) return NONE
            // Any exception inside this block, such as malformed JSON text, is caught. The whole
            // result then becomes NONE rather than a partially filled instance.
            return runCatching {
                // A top-level value that is not a JSON object fails here and leads to NONE.
                val o = JSONObject(raw)
                // Each opt call's default equals the matching constructor default, so a missing
                // key yields the same value NONE holds. Only three transparency values and the
                // gradient spread are clamped: transparency to 0 to 100, gradient transparency to
                // 0 to 90, and spread to 50 to 150. Angle and scale fields pass through unclamped.
                EnhancementLink(
                    active = o.optBoolean("active", false),
                    companionUnlocked = o.optBoolean("companionUnlocked", true),
                    packId = o.optString("packId", ""),
                    accentDay = o.optInt("accentDay", 0),
                    accentNight = o.optInt("accentNight", 0),
                    primaryDay = o.optInt("primaryDay", 0),
                    primaryNight = o.optInt("primaryNight", 0),
                    secondaryDay = o.optInt("secondaryDay", 0),
                    secondaryNight = o.optInt("secondaryNight", 0),
                    bgDay = o.optInt("bgDay", 0),
                    bgNight = o.optInt("bgNight", 0),
                    surfaceDay = o.optInt("surfaceDay", 0),
                    surfaceNight = o.optInt("surfaceNight", 0),
                    textPrimaryDay = o.optInt("textPrimaryDay", 0),
                    textPrimaryNight = o.optInt("textPrimaryNight", 0),
                    textSecondaryDay = o.optInt("textSecondaryDay", 0),
                    textSecondaryNight = o.optInt("textSecondaryNight", 0),
                    switchDay = o.optInt("switchDay", 0),
                    switchNight = o.optInt("switchNight", 0),
                    dividerDay = o.optInt("dividerDay", 0),
                    dividerNight = o.optInt("dividerNight", 0),
                    switchThumbOutlineDp = o.optDouble("switchThumbOutlineDp", 0.0).toFloat(),
                    settingsDashboardEnabled = o.optBoolean("settingsDashboardEnabled", true),
                    settingsAutoEnhance = o.optBoolean("settingsAutoEnhance", true),
                    settingsHideSurfaces = o.optBoolean("settingsHideSurfaces", false),
                    settingsBackgroundBehindCards =
                        o.optBoolean("settingsBackgroundBehindCards", true),
                    settingsCardStyle = o.optString("settingsCardStyle", ""),
                    settingsCardOutlineEnabled = o.optBoolean("settingsCardOutlineEnabled", false),
                    settingsCardOutlineWidthDp =
                        o.optDouble("settingsCardOutlineWidthDp", 0.0).toFloat(),
                    settingsCardOutlineTransparency =
                        o.optInt("settingsCardOutlineTransparency", 0).coerceIn(0, 100),
                    settingsCardOutlineColorDay = o.optInt("settingsCardOutlineColorDay", 0),
                    settingsCardOutlineColorNight = o.optInt("settingsCardOutlineColorNight", 0),
                    settingsCardOutlineColorsDay = parseIntList(o, "settingsCardOutlineColorsDay"),
                    settingsCardOutlineColorsNight = parseIntList(o, "settingsCardOutlineColorsNight"),
                    settingsPopupOutline = o.optBoolean("settingsPopupOutline", true),
                    settingsHeaderStyle = o.optString("settingsHeaderStyle", ""),
                    settingsBackgroundChoice = o.optString("settingsBackgroundChoice", ""),
                    settingsBgGradientSource = o.optString("settingsBgGradientSource", "palette"),
                    settingsBgGradientStyle = o.optString("settingsBgGradientStyle", "vertical"),
                    settingsBgGradientColorsDay = parseIntList(o, "settingsBgGradientColorsDay"),
                    settingsBgGradientColorsNight = parseIntList(o, "settingsBgGradientColorsNight"),
                    settingsBgGradientTransparency =
                        o.optInt("settingsBgGradientTransparency", 0).coerceIn(0, 90),
                    settingsBgGradientAngleDeg = o.optInt("settingsBgGradientAngleDeg", 0),
                    settingsBgGradientSpread =
                        o.optInt("settingsBgGradientSpread", 100).coerceIn(50, 150),
                    settingsBgGradientReverse = o.optBoolean("settingsBgGradientReverse", false),
                    settingsBgGradientSheen = o.optBoolean("settingsBgGradientSheen", false),
                    settingsHeaderArtChoice = o.optString("settingsHeaderArtChoice", ""),
                    settingsDividerGradient = o.optBoolean("settingsDividerGradient", false),
                    settingsDividerTransparency =
                        o.optInt("settingsDividerTransparency", 0).coerceIn(0, 100),
                    settingsDividerGradientColorsDay = parseIntList(o, "settingsDividerGradientColorsDay"),
                    settingsDividerGradientColorsNight = parseIntList(o, "settingsDividerGradientColorsNight"),
                    settingsDividerThicknessDp = o.optDouble("settingsDividerThicknessDp", 0.0).toFloat(),
                    settingsSwitchBarStyle = o.optString("settingsSwitchBarStyle", ""),
                    settingsMultiColorSliders = o.optBoolean("settingsMultiColorSliders", false),
                    qsTileStyle = o.optString("qsTileStyle", ""),
                    qsContainerStyle = o.optString("qsContainerStyle", ""),
                    notificationCardStyle = o.optString("notificationCardStyle", ""),
                    popupDialogStyle = o.optString("popupDialogStyle", ""),
                    clearPopupPanelBlur = o.optBoolean("clearPopupPanelBlur", false),
                    barStyle = o.optString("barStyle", ""),
                    deviceCarePageOptimize = o.optBoolean("deviceCarePageOptimize", true),
                    deviceCareWidgetAccent = o.optInt("deviceCareWidgetAccent", 0),
                    deviceCareWidgetAccentDay = o.optInt("deviceCareWidgetAccentDay", 0),
                    deviceCareWidgetAccentNight = o.optInt("deviceCareWidgetAccentNight", 0),
                    deviceCareWidgetGradient = o.optBoolean("deviceCareWidgetGradient", true),
                    launcherUnclipped = o.optBoolean("launcherUnclipped", true),
                    launcherDynamicIcons = o.optBoolean("launcherDynamicIcons", true),
                    launcherDayNightAdaptive = o.optBoolean("launcherDayNightAdaptive", false),
                    badgeEnabled = o.optBoolean("badgeEnabled", false),
                    badgeBgColor = o.optInt("badgeBgColor", 0),
                    badgeBgColor2 = o.optInt("badgeBgColor2", 0),
                    badgeTextColor = o.optInt("badgeTextColor", 0),
                    badgeBorderColor = o.optInt("badgeBorderColor", 0),
                    badgeBorderWidthDp = o.optDouble("badgeBorderWidthDp", 0.0).toFloat(),
                    badgeShape = o.optString("badgeShape", "circle"),
                    badgeStyle = o.optString("badgeStyle", "solid"),
                    badgePosition = o.optString("badgePosition", "top_right"),
                    badgeScalePercent = o.optInt("badgeScalePercent", 100),
                    lockClockColor = o.optInt("lockClockColor", 0),
                    lockClockColor2 = o.optInt("lockClockColor2", 0),
                    lockClockFont = o.optString("lockClockFont", ""),
                    lockClockStyle = o.optString("lockClockStyle", ""),
                    lockShortcutStyle = o.optString("lockShortcutStyle", ""),
                    aodStyle = o.optString("aodStyle", ""),
                    aodClockColor = o.optInt("aodClockColor", 0),
                    customFingerprintIcon = o.optBoolean("customFingerprintIcon", true),
                    customFingerprintAnimation = o.optBoolean("customFingerprintAnimation", true),
                    customLockIcon = o.optBoolean("customLockIcon", true),
                    customPinArt = o.optBoolean("customPinArt", true),
                    customPatternArt = o.optBoolean("customPatternArt", true),
                    customClockArt = o.optBoolean("customClockArt", false),
                    fpAnimPackId = o.optString("fpAnimPackId", ""),
                    fpAnimJson = o.optString("fpAnimJson", ""),
                    patternDotStyle = o.optString("patternDotStyle", ""),
                    patternLineStyle = o.optString("patternLineStyle", ""),
                    patternDotColor = o.optInt("patternDotColor", 0),
                    patternLineColor = o.optInt("patternLineColor", 0),
                    patternDotScale = o.optInt("patternDotScale", 100),
                    patternStrokeDp = o.optDouble("patternStrokeDp", 3.5).toFloat(),
                    pinButtonStyle = o.optString("pinButtonStyle", ""),
                    pinButtonShape = o.optString("pinButtonShape", ""),
                    pinDigitColor = o.optInt("pinDigitColor", 0),
                    pinButtonColor = o.optInt("pinButtonColor", 0),
                    pinBorderColor = o.optInt("pinBorderColor", 0),
                    weatherProvider = o.optString("weatherProvider", "samsung"),
                    weatherWidgetStyle = o.optString("weatherWidgetStyle", "pixel_frog"),
                    cameraLabsEnabled = o.optBoolean("cameraLabsEnabled", true),
                    systemFrameworkEnabled = o.optBoolean("systemFrameworkEnabled", true),
                    nowBar = NowBarLink.parse(o.optJSONObject("nowBar")),
                    customFontFile = o.optString("customFontFile", ""),
                    availableFonts = run {
                        // If the key is missing or is not an array, the result is an empty font
                        // list.
                        val arr = o.optJSONArray("availableFonts") ?: return@run emptyList()
                        // Preallocates capacity for the array length, although fewer names may be
                        // added.
                        buildList(arr.length()) {
                            for (i in 0 until arr.length()) {
                                // Blank entries are skipped. Order is kept, and duplicates are not
                                // removed.
                                val name = arr.optString(i).ifBlank { null } ?: continue
                                // Names are stored exactly as read, with no trimming.
                                add(name)
                            }
                        }
                    }
                )
            }.getOrDefault(NONE)
        }

        /**
         * Reads an array of color ints and returns an empty list when the key is missing or not an
         * array.
         */
        private fun parseIntList(o: JSONObject, key: String): List<Int> {
            val arr = o.optJSONArray(key) ?: return emptyList()
            // The capacity is the array length. The result can be shorter because zeros are
            // skipped.
            return buildList(arr.length()) {
                // Walks the indices in order, so the color order in the payload becomes the
                // gradient or swatch order.
                for (i in 0 until arr.length()) {
                    // An entry that cannot be read as an int becomes 0 through the default.
                    val c = arr.optInt(i, 0)
                    // Zeros are dropped here, so callers can treat any non-empty list as holding
                    // only set colors. An array of only zeros therefore behaves like a missing
                    // key.
                    if (c != 0) add(c)
                }
            }
        }
    }
}
