/*
 * Draws a track with a bitmap by building a clamped, linearly filtered shader and setting a local
 * matrix that stretches the bitmap over the given bounds. `fit` does the stretching, along the
 * track or rotated for vertical tracks, and mirrors it when reversed. `replaceGradient` puts that
 * shader on a paint in place of its gradient. The last bitmap and its shader are held weakly and
 * reused on the next call.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import java.lang.ref.WeakReference

/**
 * Fits a bitmap shader to a track's bounds, reusing the shader made for the last bitmap.
 */
class BarTrackShader {
	/**
	 * One matrix is reused by every call and fully reset by `setScale`.
	 */
	private val matrix = Matrix()
	/**
	 * Weak references keep this cache from holding the bitmap or shader alive; a collected entry
	 * just forces a new shader.
	 */
	private var source = WeakReference<Bitmap>(null)
	private var cached = WeakReference<BitmapShader>(null)

	/**
	 * Replace a [LinearGradient] on [paint] with a fitted bitmap shader. Returns the original
	 * gradient, or null when [paint] has no [LinearGradient] or the bitmap cannot be fitted.
	 */
	fun replaceGradient(
			paint: Paint,
			bitmap: Bitmap,
			left: Float,
			top: Float,
			right: Float,
			bottom: Float,
			vertical: Boolean,
			reversed: Boolean
	): LinearGradient? {
		// The gradient check runs before fitting, so a paint without a gradient is left unchanged.
		val original = paint.shader as? LinearGradient ?: return null
		val shader = fit(bitmap, left, top, right, bottom, vertical, reversed) ?: return null
		paint.shader = shader
		return original
	}

	fun fit(
			bitmap: Bitmap,
			left: Float,
			top: Float,
			right: Float,
			bottom: Float,
			vertical: Boolean = false,
			reversed: Boolean = false
	): BitmapShader? {
		val width = right - left
		val height = bottom - top
		// A recycled bitmap, non-finite bounds or a zero or negative size yields null.
		if (bitmap.isRecycled || !left.isFinite() || !top.isFinite() ||
				!width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) return null
		val cache = cached.get()
		// Reuse needs the same bitmap object; a shader returned earlier for it gets its local
		// matrix overwritten here.
		val shader = if (cache != null && source.get() === bitmap) cache else
			BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
				filterMode = BitmapShader.FILTER_MODE_LINEAR
				source = WeakReference(bitmap)
				cached = WeakReference(this)
			}
		if (vertical) {
			// Rotate the bitmap's width onto the track's height: top-down, or bottom-up when reversed.
			matrix.setScale(height / bitmap.width, width / bitmap.height)
			matrix.postRotate(if (reversed) -90f else 90f)
			if (reversed) matrix.postTranslate(left, bottom) else matrix.postTranslate(
				right,
				top
			)
		} else {
			// Mirror horizontally when reversed.
			matrix.setScale(if (reversed) -width / bitmap.width else width / bitmap.width, height / bitmap.height)
			matrix.postTranslate(if (reversed) right else left, top)
		}
		shader.setLocalMatrix(matrix)
		return shader
	}
}
