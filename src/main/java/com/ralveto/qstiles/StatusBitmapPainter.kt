/*
 * Draws a status bitmap without its colour filter by way of a reused copy that shares the source's
 * bitmap. It returns false whenever the copy cannot match the source, and the caller handles that
 * case.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

internal class StatusBitmapPainter {

	private var plain: BitmapDrawable? = null

	fun draw(resources: Resources, source: BitmapDrawable, canvas: Canvas): Boolean =
		draw(listOf(resources), source, canvas)

	fun draw(candidates: List<Resources>, source: BitmapDrawable, canvas: Canvas): Boolean {
		// It refuses to draw its own copy, and it refuses shaders and tiling because the copy does
		// not reproduce them.
		if (candidates.isEmpty() ||
			source === plain ||
			source.paint.shader != null ||
			source.tileModeX != null ||
			source.tileModeY != null
		) {
			return false
		}
		val bitmap = source.bitmap ?: return false

		var art = plain
		if (art == null || art.bitmap !== bitmap) {
			// The copy is rebuilt only when the source bitmap changes.
			art = BitmapDrawable(candidates.first(), bitmap).also { plain = it }
		}

		// Try each known density until the copy matches the source's intrinsic size.
		if (!sameSize(art, source)) {
			// For example, a 72 px bitmap tagged 480 dpi shows as 48 px when the target density is
			// 320 dpi. Each candidate density is tried in turn, then the bitmap's own, and zero or
			// unset densities are dropped.
			for (density in (candidates.map { it.displayMetrics.densityDpi } + bitmap.density)
				.filter { it > 0 }
				.distinct()) {
				art.setTargetDensity(density)
				if (sameSize(art, source)) break
			}
			if (!sameSize(art, source)) return false
		}
		art.gravity = source.gravity
		art.setLayoutDirection(source.layoutDirection)
		art.isAutoMirrored = source.isAutoMirrored
		art.bounds = source.bounds
		// The copy keeps the source's paint settings but draws with no colour filter. Paint.set copies
		// the platform paint, which still holds the tint of the source's last draw, so the source is
		// copied through Paint(Paint), which first brings its platform paint in line with its settings.
		art.paint.set(Paint(source.paint))
		art.paint.colorFilter = null
		art.draw(canvas)
		return true
	}

	private fun sameSize(art: Drawable, source: Drawable): Boolean =
		art.intrinsicWidth == source.intrinsicWidth &&
			art.intrinsicHeight == source.intrinsicHeight
}
