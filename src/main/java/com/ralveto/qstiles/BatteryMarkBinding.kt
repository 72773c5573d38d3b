/*
 * Resolves the meter's draw and getChargingIconBounds methods and its context, textPaint and
 * showWarningText fields by reflection, and uses them to change a mark for one draw. find returns
 * a binding only when every member exists with the exact expected type. beginMark and untintMark
 * each change one thing, the paint blend mode or the mark's colour filter, and return a callback
 * that puts it back. The caller must run that callback after the draw, or the change persists into
 * later frames.
 */
package com.ralveto.qstiles

import android.content.Context
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * Reflective binding to the `SamsungBatteryMeterDrawable` members that the battery mark hooks need.
 */
internal class BatteryMarkBinding private constructor(
    val draw: Method,
    val bounds: Method,
    private val context: Field,
    private val paint: Field,
    private val warning: Field,
) {
    /**
     * Null when the field holds no context.
     */
    fun contextOf(owner: Any): Context? = context.get(owner) as? Context

    /**
     * Switches the text paint from `DST_OUT` to `SRC_OVER` for a cut-out mark whose original status
     * art exists.
     *
     * @return the callback that restores the paint, or null when nothing was changed.
     */
    fun beginMark(owner: Any, resource: String, original: () -> Boolean): (() -> Unit)? {
        // The checks run cheapest first: a missing paint, visible warning text, an unlisted
        // resource or a paint that isn't already DST_OUT each return null before original is
        // called.
        val textPaint = paint.get(owner) as? Paint ?: return null
        if (warning.getBoolean(owner) || resource !in MARKS || textPaint.blendMode != BlendMode.DST_OUT) {
            return null
        }
        if (!original()) {
            return null
        }
        // The whole xfermode is saved, so the restore puts back exactly the DST_OUT mode the paint
        // had.
        val saved = textPaint.xfermode
        textPaint.blendMode = BlendMode.SRC_OVER
        return { textPaint.xfermode = saved }
    }

    /**
     * Clears the colour filter of a tinted mark whose original status art exists.
     *
     * @return the callback that restores the colour filter, or null when nothing was changed.
     */
    fun untintMark(owner: Any, mark: Drawable, resource: String, original: () -> Boolean): (() -> Unit)? {
        if (warning.getBoolean(owner) || resource !in TINTED_MARKS) {
            return null
        }
        // A mark with no colour filter has nothing to untint, so original isn't even called.
        val saved = mark.colorFilter ?: return null
        if (!original()) {
            return null
        }
        mark.colorFilter = null
        return { mark.colorFilter = saved }
    }

    companion object {
        /** Cut-out marks, each with its `_percentage_off` variant. */
        private val MARKS: Set<String> = listOf(
            "stat_sys_power_saving_mode",
            "stat_sys_battery_protection",
            "stat_sys_battery_charging",
        ).flatMap { listOf(it, "${it}_percentage_off") }.toSet()

        /** Marks that the One UI 9 meter tints. */
        internal val TINTED_MARKS: Set<String> = setOf(
            "stat_sys_power_saving_mode",
            "stat_sys_battery_background_off_power_saving_mode",
            "stat_sys_battery_charging",
            "stat_sys_battery_charging_background_off",
            "stat_sys_battery_protection",
            "stat_sys_battery_protection_background_off",
            "stat_sys_battery_percentage_background_off",
            "stat_sys_battery_low_percentage_background_off",
        )

        /** Resolves the meter's members, or null when any is missing or has an unexpected type. */
        fun find(type: Class<*>): BatteryMarkBinding? {
            // Only a Drawable subclass qualifies, because the hooks treat the owner as a Drawable.
            if (!Drawable::class.java.isAssignableFrom(type)) {
                return null
            }
            return try {
                // getDeclaredMethod looks only at this class, not inherited members. A missing
                // member throws NoSuchMethodException, which the catch turns into null.
                val draw = type.getDeclaredMethod("draw", Canvas::class.java)
                    .takeIf { it.returnType == Void.TYPE } ?: return null
                val bounds = type.getDeclaredMethod("getChargingIconBounds")
                    .takeIf { it.returnType == Rect::class.java } ?: return null
                val context = findField(type, "context", Context::class.java) ?: return null
                val paint = findField(type, "textPaint", Paint::class.java) ?: return null
                val warning = findField(type, "showWarningText", Boolean::class.javaPrimitiveType!!) ?: return null
                BatteryMarkBinding(draw, bounds, context, paint, warning)
            } catch (_: ReflectiveOperationException) {
                null
            }
        }

        /**
         * The type must match exactly, not as a subtype, and a matching field is made accessible
         * for the get calls above.
         */
        private fun findField(c: Class<*>, name: String, type: Class<*>): Field? =
            c.getDeclaredField(name).takeIf { it.type == type }
                ?.also { it.isAccessible = true }
    }
}
