/*
 * Outlines a quick-settings button in one of two ways, decided in sync, which runs on every
 * update, attach and layout change. A single colour on all edges becomes the stroke of the view's
 * own GradientDrawable background. Any other style adds this drawable to the view overlay, and
 * draw paints it there. The displayed field keeps overlay adds and removes paired, and
 * appliedBackground records which background got a stroke so it can be cleared later.
 */
package com.ralveto.qstiles

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralveto.shared.NotificationOutlinePath
import java.lang.ref.WeakReference

class ShadePillOutline(button: TextView) : Drawable(),
	View.OnAttachStateChangeListener,
	View.OnLayoutChangeListener {

	/**
	 * Held weakly, so update and draw do nothing once the button is gone.
	 */
	private val host = WeakReference(button)
	/**
	 * Volatile because update may run off the main thread while sync and draw read the style on
	 * it.
	 */
	@Volatile private var style: CardOutlineStyle? = null
	/**
	 * True exactly while this drawable sits in the view's overlay.
	 */
	private var displayed: Boolean = false
	private val frame = NotificationOutlinePath()
	private val shape = Outline()
	private val rect = Rect()
	private val box = RectF()
	private val radii = FloatArray(8)
	private var appliedBackground: WeakReference<Drawable>? = null

	init {
		button.addOnAttachStateChangeListener(this)
		button.addOnLayoutChangeListener(this)
	}

	fun update(value: CardOutlineStyle?) {
		style = value
		host.get()?.let(::sync)
	}

	private fun sync(view: View) {
		// Calls off the main thread are reposted, and the style is read when the posted call runs.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			view.post { sync(view) }
			return
		}

		val value = style
		// colour stays null when the view is detached or the first colour is fully transparent,
		// which turns off both the stroke and the overlay.
		val colours = value?.colours(view.isNight())
		val colour = colours
			?.firstOrNull()
			?.takeIf { view.isAttachedToWindow && Color.alpha(it) != 0 }
		// A single full-edge colour is applied as the background's own stroke;
		// anything else is drawn by this drawable as a view overlay.
		val engaged = if (
			value != null &&
			colours != null &&
			colour != null &&
			value.edges == CardOutlineEdges.FULL &&
			colours.size == 1
		) {
			// Mutated so the stroke does not reach other drawables sharing its state, and set back
			// on the view if mutate returned a new instance.
			val background = view.background?.mutate()
			if (background != null && background !== view.background) view.background = background
			val target = PillShape.strokeTarget(background)
			val done = target?.let { drawable ->
				val width = (value.thicknessDp * view.resources.displayMetrics.density).toInt().coerceAtLeast(1)
				// Any exception, or a target that is not a GradientDrawable, counts as not
				// applied, so the overlay path is used instead.
				drawable.runCatching {
					(mutate() as? GradientDrawable)?.let { gradient ->
						gradient.setStroke(width, colour)
						appliedBackground = WeakReference(background)
						true
					} ?: false
				}.getOrDefault(false)
			} ?: false
			if (!done) appliedBackground = null
			done
		} else {
			// The stroke is cleared only while the view still shows the background that received
			// it.
			appliedBackground?.get()?.let { background ->
				if (background === view.background) {
					PillShape.strokeTarget(background)?.runCatching {
						(mutate() as? GradientDrawable)?.setStroke(0, 0)
					}
				}
			}
			appliedBackground = null
			false
		}
		// The overlay is used only for a visible colour that the stroke path did not take.
		val wanted = colour != null && !engaged
		// Bounds follow the view's size on each sync, so layout changes resize the outline.
		setBounds(0, 0, view.width, view.height)

		if (wanted && !displayed) view.overlay.add(this)
		if (!wanted && displayed) view.overlay.remove(this)
		displayed = wanted
		if (wanted) invalidateSelf()
	}

	override fun onViewAttachedToWindow(v: View) = sync(v)
	/**
	 * Leaving the window drops the overlay entry, and attaching again runs sync to restore it.
	 */
	override fun onViewDetachedFromWindow(v: View) {
		if (displayed) v.overlay.remove(this)
		displayed = false
	}
	override fun onLayoutChange(
		v: View,
		left: Int,
		top: Int,
		right: Int,
		bottom: Int,
		oldLeft: Int,
		oldTop: Int,
		oldRight: Int,
		oldBottom: Int,
	) = sync(v)

	override fun draw(canvas: Canvas) {
		val host = host.get() ?: return
		val value = style ?: return
		val colours = value.colours(host.isNight()) ?: return
		val background = host.background ?: return
		if (background.alpha == 0) return
		// PillShape.read fills shape and rect, and a null radius skips drawing.
		val radius = PillShape.read(background, host.width, host.height, shape, rect) ?: return

		box.set(rect)
		// The same radius goes into all eight values, an x and y pair for each of the four
		// corners.
		radii.fill(radius)
		frame.set(
			box,
			radii,
			value.thicknessDp * host.resources.displayMetrics.density,
			value.edges.name,
			true,
		)
		frame.draw(canvas, colours)
	}

	@Deprecated("Drawable opacity is unused")
	override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
	/**
	 * Alpha and colour filters are ignored, so the outline colours always come from the style.
	 */
	override fun setAlpha(alpha: Int) = Unit
	override fun setColorFilter(colorFilter: ColorFilter?) = Unit

	private fun View.isNight(): Boolean =
		resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
			Configuration.UI_MODE_NIGHT_YES
}
