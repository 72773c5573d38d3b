package com.ralveto.qstiles.settings

import android.content.Context
import android.net.Uri

/**
 * Small module-owned preferences.
 *
 * Currently only the outline width around tiles. The value is kept in
 * shared preferences, and every write is signalled on [URI] so readers
 * in other processes can pick it up.
 */
object ModuleSettings {

    const val PACKAGE = "com.ralveto.qstiles"

    /** Stable authority for inter-process setting delivery. */
    const val AUTHORITY = "$PACKAGE.settings"

    /** Packages allowed to write settings. */
    val HEX_NEXT_PACKAGES: Set<String> =
        setOf("com.ralveto.themer", "com.ralveto.themer.owner", "com.ralveto.themer.beta")

    /** Is [callingPackage] allowed to write settings? */
    fun acceptsWriter(callingPackage: String?): Boolean = callingPackage in HEX_NEXT_PACKAGES

    /** Provider column holding the outline width. */
    const val COLUMN_OUTLINE_WIDTH = "outline_width"
    /**
     * The stored key is separate from COLUMN_OUTLINE_WIDTH, so renaming one does not rename the
     * other.
     */
    private const val KEY_OUTLINE = "outline_width_dp"

    /**
     * Lazy, so Uri.parse only runs when URI is first read.
     */
    val URI: Uri by lazy {
        Uri.parse("content://$AUTHORITY/settings")
    }

    /** Stock outline width, also the default. */
    const val STOCK_OUTLINE_DP = 1f
    const val MIN_OUTLINE_DP = 0f
    const val MAX_OUTLINE_DP = 4f
    const val STEP_OUTLINE_DP = 0.5f

    /**
     * Snap [dp] to the step grid within range; non-finite values fall
     * back to stock.
     */
    fun clampOutline(dp: Float): Float {
        // NaN and infinities go to stock rather than to a range bound.
        if (!dp.isFinite())
            return STOCK_OUTLINE_DP
        // Rounding happens before the clamp. Both bounds sit on the 0.5 grid, so the result stays
        // on it. 1.3 gives round(2.6) = 3, which is 1.5. 7 gives 7.0, clamped to 4. Negatives give
        // 0.
        return (Math.round(dp / STEP_OUTLINE_DP) * STEP_OUTLINE_DP)
            .coerceIn(MIN_OUTLINE_DP, MAX_OUTLINE_DP)
    }

    /** The clamped width, or null when absent or stock. */
    fun outlineOverride(dp: Float?): Float? = dp?.let(::clampOutline)?.takeIf { it != STOCK_OUTLINE_DP }

    /** Highest slider position. */
    val steps: Int
        get() = ((MAX_OUTLINE_DP - MIN_OUTLINE_DP) / STEP_OUTLINE_DP).toInt()

    /** Value -> UI slider position; shared so the range has one source. */
    fun position(dp: Float): Int =
        ((clampOutline(dp) - MIN_OUTLINE_DP) / STEP_OUTLINE_DP).toInt()

    /** UI slider position -> value, kept in the settings contract. */
    fun dpAt(position: Int): Float =
        clampOutline(position * STEP_OUTLINE_DP + MIN_OUTLINE_DP)

    /**
     * Reads are clamped as well, so an out-of-range stored value still comes back in range.
     */
    fun outlineWidth(context: Context): Float =
        clampOutline(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getFloat(KEY_OUTLINE, STOCK_OUTLINE_DP)
        )

    fun setOutlineWidth(context: Context, dp: Float) {
        // The value is clamped before it is stored. The change notice goes out after the edit is
        // applied.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putFloat(KEY_OUTLINE, clampOutline(dp))
            .apply()
        // Wake readers of the setting in other processes.
        context.contentResolver.notifyChange(URI, null)
    }

    private const val PREFS = "module_settings"
}
