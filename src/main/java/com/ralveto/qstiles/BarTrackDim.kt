/*
 * Paints the shader that `BarTrackShader.fit` builds for the art rectangle across `bounds` at a
 * fixed low alpha, drawing a rounded rectangle when either radius is positive. Returns false and
 * draws nothing when `fit` gives null.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

class BarTrackDim {
    private val shader = BarTrackShader()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    fun draw(
        canvas: Canvas,
        bitmap: Bitmap,
        bounds: RectF,
        rx: Float,
        ry: Float,
        art: RectF,
        vertical: Boolean,
        reversed: Boolean,
    ): Boolean {
        val fitted = shader.fit(
            bitmap, art.left, art.top, art.right, art.bottom,
            vertical, reversed,
        ) ?: return false
        paint.shader = fitted
        paint.alpha = ALPHA
        try {
            if (rx > 0f || ry > 0f) {
                canvas.drawRoundRect(bounds, rx, ry, paint)
            } else {
                canvas.drawRect(bounds, paint)
            }
        } finally {
            // The paint is reused across calls, so the shader is cleared even if drawing throws.
            paint.shader = null
        }
        return true
    }

    companion object {
        /**
         * Paint alpha runs from 0 to 255, so 64 is about a quarter opacity.
         */
        const val ALPHA = 64
    }
}
