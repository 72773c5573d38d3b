/*
 * Works out a corner radius for a background drawable, never more than half its shorter side, so
 * the shape is at most a pill. read tries the drawable's own outline first, then falls back to
 * searching layer and wrapper drawables for a GradientDrawable with corners. The caller passes in
 * an Outline and a Rect, and read overwrites both.
 */
package com.ralveto.qstiles

import android.graphics.Outline
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import kotlin.math.min

object PillShape {

    fun read(bg: Drawable, width: Int, height: Int, shape: Outline, rect: Rect): Float? {
        shape.setEmpty()
        try {
            bg.getOutline(shape)
        } catch (e: RuntimeException) {
            // If getOutline throws, the drawable counts as having no outline.
            shape.setEmpty()
        }
        // getRect succeeds only for a rounded-rect outline.
        if (shape.getRect(rect) && !rect.isEmpty) {
            val own = shape.radius
            if (own.isFinite() && own > 0f) return radius(own, rect.width(), rect.height())
        }
        val d = rounded(bg) ?: return null
        val own = corner(d) ?: return null
        rect.set(d.bounds)
        // Unset drawable bounds fall back to the given view size.
        if (rect.isEmpty) rect.set(0, 0, width, height)
        if (rect.isEmpty) return null
        return radius(own, rect.width(), rect.height())
    }

    fun radius(own: Float, w: Int, h: Int): Float? {
        // For example, own 40 on a 100 by 60 rect gives cap 30, so the result is 30; a zero-size
        // rect gives null.
        val cap = min(w, h) / 2f
        if (cap <= 0f || !own.isFinite() || own <= 0f) return null
        return min(own, cap)
    }

    private fun corner(d: GradientDrawable): Float? {
        val flat = d.cornerRadius
        if (flat.isFinite() && flat > 0f) return flat
        // Uses the largest positive value among the per-corner radii.
        return d.cornerRadii?.filter { it.isFinite() && it > 0f }?.maxOrNull()
    }

    internal fun rounded(d: Drawable?, depth: Int = 0): GradientDrawable? =
        findGradient(d, requireCorners = true, depth)

    /**
     * Prefers a gradient that has corners; otherwise any gradient found.
     */
    internal fun strokeTarget(d: Drawable?): GradientDrawable? =
        findGradient(d, requireCorners = true, 0)
            ?: findGradient(d, requireCorners = false, 0)

    // Searches layer and wrapper drawables for a GradientDrawable, at most four levels deep.
    private fun findGradient(d: Drawable?, requireCorners: Boolean, depth: Int): GradientDrawable? {
        if (d == null || depth > 4) return null
        when (d) {
            is GradientDrawable -> return if (requireCorners && corner(d) == null) null else d
            is LayerDrawable ->
                for (i in 0 until d.numberOfLayers) {
                    // Layers are searched in order, and the first match wins.
                    findGradient(d.getDrawable(i), requireCorners, depth + 1)?.let { return it }
                }
            is DrawableWrapper -> return findGradient(d.drawable, requireCorners, depth + 1)
        }
        return null
    }
}
