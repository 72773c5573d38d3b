/*
 * Draws a bitmap cropped to fill a notification card's background bounds. It is clipped to the
 * card's rounded outline and faded by both the given alpha and the background's alpha. The paint,
 * path and rects are reused across calls, and the canvas state is always restored.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View

/** Paints a bitmap inside a notification card's background bounds, with rounded corners. */
internal class NotificationCardArtwork {
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
	private val path = Path()
	private val bounds = RectF()
	private val source = Rect()

	fun draw(
		view: View,
		canvas: Canvas,
		background: Drawable,
		bitmap: Bitmap,
		alpha: Int,
		frame: NotificationCardFrame?,
		legacyCorners: FloatArray?,
	) {
		val card = background.bounds
		if (bitmap.isRecycled || card.isEmpty) return
		val layer = canvas.save()
		try {
			// A false result from the frame's clip skips drawing.
			if (frame != null && !frame.clip(view, canvas, background)) return
			// The frame's own corner radii win over the legacy ones.
			val corners = frame?.corners(view, background) ?: legacyCorners

			bounds.set(card)
			path.rewind()
			// Path.addRoundRect needs eight radii, an x and y pair per corner; anything else gives
			// square corners.
			if (corners != null && corners.size == 8) path.addRoundRect(bounds, corners, Path.Direction.CW)
			else path.addRect(bounds, Path.Direction.CW)
			if (!canvas.clipPath(path)) return

			val crop = ThemeLink.coverCrop(
				bitmap.width,
				bitmap.height,
				card.width(),
				card.height(),
			)
			source.set(crop[0], crop[1], crop[2], crop[3])
			// Both alphas combine: 200 with a background of 128 gives 200*128/255 = 100.
			paint.alpha = alpha * background.alpha.coerceIn(0, 255) / 255
			canvas.drawBitmap(bitmap, source, bounds, paint)
		} finally {
			canvas.restoreToCount(layer)
		}
	}
}
