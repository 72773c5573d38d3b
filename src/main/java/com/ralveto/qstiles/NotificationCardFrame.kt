/*
 * Draws a coloured outline over a notification card, reading the card's clip and corner state from
 * the view through reflection. The companion binds the reflected fields and methods for a view
 * class and returns null when the clip amounts, the expand flag or the actual-height getter are
 * absent. draw resolves corner radii, applies the same top/bottom and dismiss-cutout clips inside
 * a save/restore pair, then hands the background bounds, radii and pixel thickness to a shared
 * outline path. The scratch Outline, Rect, radii array and RectF are reused on every call, so
 * concurrent draws on one instance would share them.
 */
package com.ralveto.qstiles

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import com.ralveto.shared.NotificationOutlinePath
import java.lang.reflect.Field
import java.lang.reflect.Method

/** Locates the card corners and the native reveal/dismiss clips Android establishes for the frame. */
internal class NotificationCardFrame private constructor(
    private val top: Field,
    private val bottom: Field,
    private val expanding: Field,
    private val actualHeight: Method,
    private val radii: Field?,
    private val keepNativeCorners: Field?,
    private val hasDismissCutout: Field?,
    private val dismissPath: Method?
) {
    /**
     * Reused for every draw; set() replaces its geometry before each draw().
     */
    private val border = NotificationOutlinePath()
    private val nativeOutline = Outline()
    private val nativeBounds = Rect()
    /**
     * Eight entries, an x/y radius pair per corner; corners() hands back this same array, so its
     * contents change on the next fallback call.
     */
    private val nativeRadii = FloatArray(8)
    private val bounds = RectF()

    /** Draws nothing unless the style has a visible colour and the frame geometry can be resolved. */
    fun draw(
        view: View,
        canvas: Canvas,
        background: Drawable,
        style: CardOutlineStyle,
        night: Boolean
    ) {
        val colours = style.colours(night) ?: return
        // An empty palette, or one whose colours are all fully transparent, would draw nothing
        // visible.
        if (colours.isEmpty() || colours.all { Color.alpha(it) == 0 }) return
        if (background.alpha == 0 || background.bounds.isEmpty) return
        val corners = corners(view, background) ?: return
        // The save count is taken before clipping, so the finally block undoes the clips even when
        // clip() fails and the method returns early.
        val save = canvas.save()
        try {
            if (!clip(view, canvas, background)) return
            bounds.set(background.bounds)
            border.set(
                bounds,
                corners,
                style.thicknessDp * view.resources.displayMetrics.density,
                style.edges.name
            )
            border.draw(canvas, colours)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /** Prefers the view's own corner radii, falling back to a round-rect outline matching the background bounds. */
    fun corners(view: View, background: Drawable): FloatArray? {
        // If the keep flag field is unbound, getBoolean yields null, which is not true, so the
        // generated radii are still used; a radii array of the wrong length is ignored.
        val generated = (if (keepNativeCorners?.getBoolean(view) != true) {
            radii?.get(view)
        } else {
            null
        } as? FloatArray)?.takeIf { it.size == 8 }
        if (generated != null) return generated

        // Cleared first so a previous call's outline cannot satisfy the checks below.
        nativeOutline.setEmpty()
        background.getOutline(nativeOutline)
        // The fallback applies only when the outline is a round rect covering exactly the
        // background bounds with a non-negative radius.
        return if (
            nativeOutline.getRect(nativeBounds) &&
            nativeBounds == background.bounds &&
            !(nativeOutline.radius < 0f)
        ) {
            // One radius fills all eight slots; a radius of 12 gives twelve on every corner.
            nativeRadii.apply { fill(nativeOutline.radius) }
        } else {
            null
        }
    }

    /** Restricts the fallback border to the visible part of the view, including dismiss notches. */
    fun clip(view: View, canvas: Canvas, background: Drawable): Boolean {
        // While the expand animation runs, the top and bottom clip amounts are not applied.
        if (!expanding.getBoolean(view)) {
            val top = top.getInt(view)
            // For example, actual height 200, bottom clip 30 and top clip 10 clip to rows 10 to
            // 170; when bottom is at or above top, nothing is drawn.
            val bottom = (actualHeight.invoke(view) as Int) - bottom.getInt(view)
            if (bottom <= top || !canvas.clipRect(0, top, view.width, bottom)) return false
        }
        if (hasDismissCutout?.getBoolean(view) == true) {
            // A view flagged for a cutout whose path method is unbound, or returns no Path, makes
            // the whole border skip.
            val path = dismissPath?.invoke(view, background.bounds) as? Path ?: return false
            if (!canvas.clipPath(path)) return false
        }
        return true
    }

    companion object {
        /**
         * Searches only fields declared on the owner class itself and requires an exact type
         * match.
         */
        private fun bindField(owner: Class<*>, name: String, type: Class<*>): Field? =
            owner.declaredFields
                .firstOrNull { it.name == name && it.type == type }
                ?.apply { isAccessible = true }

        /** Binds the reflected members; returns null when a required one is missing. */
        fun bind(type: Class<*>, radii: Field?): NotificationCardFrame? {
            // The primitive int and boolean classes, so only Java int and boolean members match,
            // not their boxed forms.
            val integer = Int::class.javaPrimitiveType!!
            val boolean = Boolean::class.javaPrimitiveType!!
            val actualHeight = type.declaredMethods.firstOrNull {
                it.name == "getActualHeight" && it.parameterCount == 0 && it.returnType == integer
            } ?: return null
            val dismissPath = type.declaredMethods.firstOrNull {
                it.name == "calculateDismissButtonCutoutPath" &&
                    it.parameterTypes.contentEquals(arrayOf(Rect::class.java)) &&
                    it.returnType == Path::class.java
            }
            actualHeight.isAccessible = true
            dismissPath?.isAccessible = true
            // Each `?: return null` inside the argument list aborts the whole bind when a required
            // field is missing.
            return NotificationCardFrame(
                top = bindField(type, "mClipTopAmount", integer) ?: return null,
                bottom = bindField(type, "mClipBottomAmount", integer) ?: return null,
                expanding = bindField(type, "mExpandAnimationRunning", boolean) ?: return null,
                actualHeight = actualHeight,
                radii = radii?.takeIf { it.type == FloatArray::class.java },
                keepNativeCorners = bindField(
                    type,
                    "mDontModifyCorners",
                    boolean
                ),
                hasDismissCutout = bindField(
                    type,
                    "mDrawDismissButtonCutout",
                    boolean
                ),
                dismissPath = dismissPath
            )
        }
    }
}
