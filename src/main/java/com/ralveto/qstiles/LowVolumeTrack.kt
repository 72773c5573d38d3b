/*
 * Paints a cover bitmap into the cap of a volume slider drawable by reading and briefly changing
 * four int fields found through reflection. bind checks that the fields exist and are ints. begin
 * opens a layer clipped to the cap square, saves the three colours, sets them to -1 and
 * transparent, and returns a Frame. The caller draws between begin and Frame.finish, which puts
 * the colours back and paints the cover with SRC_IN over what was drawn, then restores the canvas.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import java.lang.reflect.Field

/**
 * Reads a volume slider drawable's level and colour fields through reflection and clears its
 * colours while the cover is painted into the track.
 */
class LowVolumeTrack private constructor(
	private val level: Field,
	private val start: Field,
	private val end: Field,
	private val button: Field,
) {
	/** Whether the drawable's fill is no longer than its rounded cap. */
	fun isCap(host: Drawable): Boolean {
			val width = host.bounds.width()
			val height = host.bounds.height()
			if (width <= 0 || height <= 0) return false
			// Levels run 0..10000 across the width and the cap is one height long: with 400x100
			// bounds the threshold is 100*10000/400 = 2500. Long maths keeps the product from
			// overflowing.
			return level.getInt(host) <= height * 10000L / width
		}

	/** Starts painting the cover into the track's cap; null if there is nothing to paint. */
	fun begin(host: Drawable, canvas: Canvas, bitmap: Bitmap): Frame? {
			val width = host.bounds.width().toFloat()
			val height = host.bounds.height().toFloat()
			// A zero level means no fill, so there is nothing to cover.
			if (level.getInt(host) * width / 10000f <= 0f) return null
			// The band is one height tall and spans the drawable's height: 400x100 gives top 0 and
			// bottom 100.
			val top = 0f
			val bottom = top + height
			val coverShader = shader.fit(bitmap, 0f, top, width, bottom) ?: return null

			val startColour = start.getInt(host)
			val endColour = end.getInt(host)
			val buttonColour = button.getInt(host)
			val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
				shader = coverShader
				blendMode = BlendMode.SRC_IN
				// The button colour tints the cover only when it is at least partly visible.
				if (Color.alpha(buttonColour) > 0) {
					colorFilter = BlendModeColorFilter(buttonColour, BlendMode.SRC_OVER)
				}
			}

			val layer = canvas.saveLayer(0f, top, height, bottom, null)
			val clip: Int
			try {
				canvas.clipRect(0f, top, height, bottom)
				// This save count lets finish drop the clip while keeping the layer.
				clip = canvas.save()
			} catch (t: Throwable) {
				runCatching { canvas.restoreToCount(layer) }
				return null
			}

			val frame = Frame(canvas, layer, clip, paint) {
					start.setInt(host, startColour)
					end.setInt(host, endColour)
					button.setInt(host, buttonColour)
				}
			// If any field write fails, finish with painted false clears the layer and puts the
			// saved colours back.
			return try {
					start.setInt(host, -1)
					end.setInt(host, -1)
					button.setInt(host, Color.TRANSPARENT)
					frame
				} catch (t: Throwable) {
					frame.finish(painted = false)
					null
				}
		}

	class Frame(
		private val canvas: Canvas,
		private val layer: Int,
		private val clip: Int,
		private val paint: Paint,
		private val restoreColours: () -> Unit,
	) {
		/**
		 * Colours are restored first. On any drawing error the layer is cleared, and the layer is
		 * always restored.
		 */
		fun finish(painted: Boolean) {
			runCatching { restoreColours() }
			try {
				canvas.restoreToCount(clip)
				// SRC_IN keeps the cover only where pixels were already drawn into the layer.
				if (painted) canvas.drawPaint(paint)
				else canvas.drawColor(Color.TRANSPARENT, BlendMode.CLEAR)
			} catch (t: Throwable) {
				runCatching { canvas.drawColor(Color.TRANSPARENT, BlendMode.CLEAR) }
			} finally {
				runCatching { canvas.restoreToCount(layer) }
			}
		}
	}

	private val shader = BarTrackShader()

	companion object {
		/** Reflective handles, or null if the slider class has changed shape. */
		fun bind(type: Class<*>): LowVolumeTrack? = try {
				val fields = listOf("level", "startColor", "endColor", "buttonColor").map {
						type.getDeclaredField(it).apply { isAccessible = true }
					}
				// A field of any type other than int makes the slider unusable, giving null.
				if (fields.any { it.type != Int::class.javaPrimitiveType }) null
				else LowVolumeTrack(fields[0], fields[1], fields[2], fields[3])
			} catch (t: ReflectiveOperationException) {
				null
			} catch (t: SecurityException) {
				null
			}
	}
}
