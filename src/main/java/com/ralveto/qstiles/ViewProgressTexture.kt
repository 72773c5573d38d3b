/*
 * Temporarily redirects the fill of rectangle GradientDrawables to a bitmap shader or a solid
 * colour by reaching into the drawable's private paint, bounds and colour-filter fields through
 * reflection. begin swaps every given shape and returns a Frame, and the caller draws the shapes
 * and then calls restore to put each paint back. Dim shapes that are not active instead receive a
 * cached composite of their own fill with the source bitmap laid over it at reduced opacity.
 * overdraw does a one-shot swap, draw and restore for each shape. Shaders and composites are
 * cached per drawable in weak, synchronized maps.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.ceil

/**
 * Paints one shared [Bitmap] through multiple [GradientDrawable] bars by swapping the fill paint's
 * shader via reflection, so every bar samples the same texture over a common span.
 */
internal object ViewProgressTexture {
	/**
	 * Resolved once. It is null when any reflective lookup throws or a member has an unexpected
	 * type, and then begin and overdraw do nothing and supported is false.
	 */
	private val access: Access? =
		try {
			Access().takeIf { it.matches() }
		} catch (_: ReflectiveOperationException) {
			null
		} catch (_: SecurityException) {
			null
		}

	/** Upper bound for each side of a cached composite bitmap. */
	private const val MAX_COMPOSITE_PX = 2048
	/** Per-drawable shaders and composites, weakly keyed on the drawables that own them. */
	private val shaders = Collections.synchronizedMap(WeakHashMap<GradientDrawable, BarTrackShader>())
	/**
	 * An entry is reused only while TrackPicture.matches holds. Otherwise the composite is
	 * rendered again and replaces the entry.
	 */
	private val trackPictures = Collections.synchronizedMap(WeakHashMap<GradientDrawable, TrackPicture>())

	val supported: Boolean get() = access != null

	/**
	 * Returns null when there is nothing to paint, reflection is unavailable, any swap throws, or
	 * no shape was swapped. When bitmap is null, solid supplies a plain colour fill instead.
	 */
	fun begin(
		shapes: List<GradientDrawable>,
		bitmap: Bitmap?,
		solid: Int? = null,
		span: RectF? = null,
		dim: List<GradientDrawable> = emptyList(),
	): Frame? {
		if (bitmap == null && solid == null) return null
		val access = access ?: return null
		val undo = ArrayList<() -> Unit>(shapes.size + dim.size)
		try {
			for (shape in shapes) beginSwap(access, span, bitmap, undo, solid, shape)
			// Dim frames that are not active shapes get the source composited over their own fill.
			if (bitmap != null) for (shape in dim) {
				// The check uses identity, so a drawable that is in both lists gets only the plain
				// shader swap and not the composite.
				if (shapes.any { it === shape }) continue
				beginSwap(access, span, bitmap, undo, solid, shape, covered = true)
			}
		} catch (_: Throwable) {
			// Undo any partial swap if reflection or drawing fails.
			Frame(undo).restore()
			return null
		}
		return if (undo.isEmpty()) null else Frame(undo)
	}

	/**
	 * Before overwriting anything, records the paint colour, shader, paint filter, filter-bitmap
	 * flag and both colour-filter fields into undo. An early return leaves the shape unchanged and
	 * unrecorded. When bitmap is null, solid must be non-null, which begin guarantees.
	 */
	private fun beginSwap(
		access: Access,
		span: RectF?,
		bitmap: Bitmap?,
		undo: ArrayList<() -> Unit>,
		solid: Int?,
		shape: GradientDrawable,
		covered: Boolean = false,
	) {
		// ensureValidRect is invoked so the bounds are current before mRect is read. Shapes other
		// than rectangles are skipped.
		if (shape.shape != GradientDrawable.RECTANGLE || access.ready.invoke(shape) != true) return
		// A caller-supplied span makes every bar sample the texture over the same coordinates
		// instead of its own rectangle.
		val local = if (span == null) access.rect.get(shape) as? RectF ?: return else span
		val paint = access.fill.get(shape) as? Paint ?: return
		val oldColor = paint.color
		val oldShader = paint.shader
		val oldPaintFilter = paint.colorFilter
		val oldFilterBitmap = paint.isFilterBitmap
		val oldFilter = access.filter.get(shape) as? ColorFilter
		val oldTint = access.tint.get(shape) as? ColorFilter
		val source =
			if (covered && bitmap != null) {
				if (bitmap.isRecycled) return
				val width = local.width()
				val height = local.height()
				// Skip degenerate geometry before allocating the composite.
				if (!width.isFinite() || !height.isFinite() || width <= 0f || height <= 0f) return
				// For example, a span of 300.4 by 12 yields a 301 by 12 composite. A span 5000
				// wide is capped at 2048, and the canvas scale squeezes the content to fit.
				val w = ceil(width).toInt().coerceIn(1, MAX_COMPOSITE_PX)
				val h = ceil(height).toInt().coerceIn(1, MAX_COMPOSITE_PX)
				val cached =
					synchronized(trackPictures) {
						trackPictures[shape]?.takeIf {
							it.matches(bitmap, local, oldColor, oldShader, oldFilter, oldTint)
						}
					}
				cached?.bitmap
					?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { composite ->
						Canvas(composite).apply {
							val checkpoint = save()
							// Fit the source once into the same shape/local coordinates that its BitmapShader
							// will later sample.
							scale(w / width, h / height)
							translate(-local.left, -local.top)
							try {
								// The drawable's own fill first.
								drawRect(
									local,
									Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
										color = oldColor
										shader = oldShader
										// When both are set, the explicit filter takes precedence
										// over the tint filter.
										colorFilter = oldFilter ?: oldTint
									},
								)
								// Then the source bitmap at reduced opacity on top.
								drawBitmap(
									bitmap,
									null,
									local,
									Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 64 },
								)
							} finally {
								restoreToCount(checkpoint)
							}
						}
						synchronized(trackPictures) {
							// local is copied because it may be the caller's span, which could
							// change after this call.
							trackPictures[shape] = TrackPicture(bitmap, composite, RectF(local), oldColor, oldShader, oldFilter, oldTint)
						}
					}
			} else bitmap
		val progressShader =
			if (source != null) {
				val progress =
					synchronized(shaders) {
						shaders[shape] ?: BarTrackShader().also { shaders[shape] = it }
					}
				// A null from fit abandons this shape before anything is recorded or changed.
				progress.fit(source, local.left, local.top, local.right, local.bottom) ?: return
			} else null
		// Registered before the mutations below, so a throw partway through them is still undone
		// by begin's catch.
		undo += {
			access.filter.set(shape, oldFilter)
			access.tint.set(shape, oldTint)
			paint.color = oldColor
			paint.shader = oldShader
			paint.colorFilter = oldPaintFilter
			paint.isFilterBitmap = oldFilterBitmap
		}
		// Both filters are cleared so neither recolours the texture while it is swapped in.
		access.filter.set(shape, null)
		access.tint.set(shape, null)
		// Opaque white lets the shader draw at full alpha. Without a shader, the solid colour
		// fills the bar.
		paint.color = if (progressShader != null) Color.WHITE else requireNotNull(solid)
		paint.shader = progressShader
		paint.isFilterBitmap = true
	}

	/**
	 * Draws each rectangle shape once more with [bitmap] as a translucent shader fill, restoring the
	 * drawable's paint and filters afterwards. Returns whether anything was drawn.
	 */
	fun overdraw(canvas: Canvas, shapes: List<GradientDrawable>, bitmap: Bitmap, span: RectF?): Boolean {
		val access = access ?: return false
		// Paint alpha applies the overdraw at reduced opacity.
		val tint = Color.argb(64, 255, 255, 255)
		var drawn = false
		for (shape in shapes) {
			// Applies the same eligibility test as beginSwap, but skips the shape instead of
			// aborting the loop.
			if (shape.shape != GradientDrawable.RECTANGLE || access.ready.invoke(shape) != true) continue
			val local = if (span == null) access.rect.get(shape) as? RectF ?: continue else span
			val progressShader =
				synchronized(shaders) {
					shaders[shape] ?: BarTrackShader().also { shaders[shape] = it }
				}.fit(bitmap, local.left, local.top, local.right, local.bottom) ?: continue
			val paint = access.fill.get(shape) as? Paint ?: continue
			val oldColor = paint.color
			val oldShader = paint.shader
			val oldPaintFilter = paint.colorFilter
			val oldFilterBitmap = paint.isFilterBitmap
			val oldFilter = access.filter.get(shape)
			val oldTint = access.tint.get(shape)
			access.filter.set(shape, null)
			access.tint.set(shape, null)
			paint.color = tint
			paint.shader = progressShader
			paint.isFilterBitmap = true
			// The finally block restores the paint even if draw throws, and drawn becomes true
			// only after a draw completes.
			try {
				shape.draw(canvas)
				drawn = true
			} finally {
				access.filter.set(shape, oldFilter)
				access.tint.set(shape, oldTint)
				paint.color = oldColor
				paint.shader = oldShader
				paint.colorFilter = oldPaintFilter
				paint.isFilterBitmap = oldFilterBitmap
			}
		}
		return drawn
	}

	/**
	 * Holds the undo closures in the order the swaps were made.
	 */
	class Frame(private val undo: List<() -> Unit>) {
		fun restore() {
			// Undoing in reverse matters if a shape is swapped twice, because its second record
			// holds already-swapped state and the first, restored last, holds the original.
			for (i in undo.indices.reversed()) undo[i]()
		}
	}

	private class Access {
		val ready = GradientDrawable::class.java.getDeclaredMethod("ensureValidRect").apply { isAccessible = true }
		val fill = field("mFillPaint")
		val rect = field("mRect")
		val filter = field("mColorFilter")
		val tint = field("mBlendModeColorFilter")

		/**
		 * If any member's type differs from what the swaps write, the whole feature is disabled
		 * rather than used.
		 */
		fun matches(): Boolean {
			return ready.returnType == Boolean::class.javaPrimitiveType &&
				fill.type == Paint::class.java &&
				rect.type == RectF::class.java &&
				ColorFilter::class.java.isAssignableFrom(filter.type) &&
				ColorFilter::class.java.isAssignableFrom(tint.type)
		}

		private fun field(name: String): Field =
			GradientDrawable::class.java.getDeclaredField(name).apply { isAccessible = true }
	}

	/** A composite rendered once into this bar's local coordinate space. */
	private class TrackPicture(
		source: Bitmap,
		val bitmap: Bitmap,
		val bounds: RectF,
		val colour: Int,
		val shader: Shader?,
		val filter: ColorFilter?,
		val tint: ColorFilter?,
	) {
		// Held weakly so the cache does not keep the source bitmap alive.
		private val source = WeakReference(source)

		/**
		 * The source, shader and filters are compared by identity, so an equal but distinct object
		 * forces a new composite. The bounds are compared by RectF value equality.
		 */
		fun matches(
			newSource: Bitmap,
			newBounds: RectF,
			newColour: Int,
			newShader: Shader?,
			newFilter: ColorFilter?,
			newTint: ColorFilter?,
		) = source.get() === newSource &&
			bounds == newBounds &&
			colour == newColour &&
			shader === newShader &&
			filter === newFilter &&
			tint === newTint
	}
}
