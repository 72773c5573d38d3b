/*
 * Recolours and redraws the SystemUI brightness and volume seek bars through Xposed hooks, which
 * install and installVolumeTrack attach. A hook on every AbsSeekBar.onDraw keeps only the target
 * slider class and registers that view for refresh. It then either draws the alternate brightness
 * track itself and skips the stock draw, or paints link stops into the progress GradientDrawables
 * and opens a texture frame that the after-hook closes. A second hook runs after the controller's
 * updateSliderDrawable: it finds the slider through the controller's View fields, forgets the old
 * paint and paints again. The painted and originals maps link paint and restore, so restore can
 * put back the first colours seen for each shape.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.AbsSeekBar
import android.widget.ProgressBar
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.WeakHashMap

/** Themes the QS brightness slider track: the link's brightness-bar stops are spread
 *  horizontally across the GradientDrawables of the slider's progress layer, and the
 *  stock tint is cleared so the stops stay visible.
 *
 *  When enabled, the alternate brightness track is drawn instead of the stock progress:
 *  a thin unfilled track plus a thicker fill for the current value, filled from the
 *  instanced track texture, the brightness stops, or a single colour. Brightness and
 *  volume sliders also get the instanced track texture applied around their stock draw. */
object BrightnessSliderStops {
    /**
     * Class names are resolved without initialisation through the SystemUI class loader. The two
     * seek-bar names filter the shared AbsSeekBar.onDraw hook down to one slider kind each.
     */
    const val TOGGLE_SEEK_BAR = "com.android.systemui.settings.brightness.ToggleSeekBar"
    private const val VOLUME_SEEK_BAR = "com.android.systemui.qs.bar.VolumeToggleSeekBar"
    private const val CONTROLLER =
        "com.android.systemui.settings.brightness.SecBrightnessSliderController"
    /**
     * Hooked on the controller to run after its own code, and also called by reflection from
     * restore when the method takes no parameters.
     */
    private const val SET_UP = "updateSliderDrawable"
    private const val MAX_DEPTH = 6      // drawable nesting limit for [collect]
    private const val MAX_VIEW_DEPTH = 8 // view nesting limit for [find]
    /**
     * Compared with semPlatformInt in shouldDrawAlternate. At or above it, the panel flags no
     * longer decide whether the alternate track is drawn.
     */
    private const val ALT_TRACK_GATE_MIN_SEM = 180000
    /**
     * Unfilled track thickness in dp. drawAlternate multiplies it by the display density and caps
     * it at the view height.
     */
    private const val ALT_UNFILLED_HEIGHT_DP = 3.5f
    /**
     * ARGB colour ints used for the unfilled track when the link gives no colour, chosen by night
     * mode.
     */
    private const val ALT_UNFILLED_DEFAULT_LIGHT = 0x45000000
    private const val ALT_UNFILLED_DEFAULT_DARK = 0x59FFFFFF

    /** The SEM_PLATFORM_INT of this device (0 if absent); gates the alt brightness
     *  track (see [shouldDrawAlternate]). */
    private val semPlatformInt: Int by lazy {
        // Reads the static field by reflection. Any failure gives null, which falls back to 0, so
        // shouldDrawAlternate falls through to the panel checks.
        runCatching { Build.VERSION::class.java.getField("SEM_PLATFORM_INT").getInt(null) }
            .getOrNull() ?: 0
    }

    /**
     * Restore point for one GradientDrawable, captured before its first paint. It holds the
     * gradient colours, or the solid ColorStateList when there are no gradient colours, plus the
     * orientation.
     */
    private class Original(
        val colors: IntArray?,
        val solid: ColorStateList?,
        val orientation: GradientDrawable.Orientation
    )

    /**
     * What paint last applied to one progress drawable. A later draw with the same stops,
     * direction and shape list can then skip repainting.
     */
    private class Painted(
        val stops: IntArray,
        val rtl: Boolean,
        val shapes: List<GradientDrawable>
    )

    /**
     * Weak keys (the progress drawable here, each mutated shape below) let replaced drawables drop
     * out on their own. The synchronized wrappers guard single operations only.
     */
    private val painted = Collections.synchronizedMap(WeakHashMap<Drawable, Painted>())
    private val originals = Collections.synchronizedMap(WeakHashMap<GradientDrawable, Original>())
    // Every themed slider seen drawing, so a theme-link change can re-paint them all at once.
    // Weak entries drop detached sliders.
    private val sliders =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<ProgressBar, Boolean>()))
    // Slider view → its controller, held weakly, so a restore can re-run updateSliderDrawable.
    private val controllers = Collections.synchronizedMap(WeakHashMap<View, WeakReference<Any>>())

    /** Re-paints every live themed brightness slider against the now-open bundle. */
    fun refresh() {
        // Snapshot: iterating a synchronized-wrapped set while invalidating could ConcurrentModEx.
        val live = synchronized(sliders) { sliders.toList() }
        /**
         * invalidate only schedules a redraw. The actual repaint happens in the next onDraw hook,
         * which reads the current link, and runCatching keeps one failing view from stopping the
         * rest.
         */
        for (slider in live) {
            runCatching { slider.invalidate() }
        }
    }

    /** The QS brightness-bar gradient for the cached link. */
    fun stopsOf(link: ThemeLink, night: Boolean): IntArray? =
        VolumeBarStops.linked(QsBars.stopsFor(link, QsBars.Kind.BRIGHTNESS, night))

    /** Whether the painted gradient still matches [stops] — same palette AND current tracking direction. */
    fun stillPainted(
        last: IntArray, lastRtl: Boolean, stops: IntArray, rtl: Boolean, now: List<IntArray?>
    ): Boolean = lastRtl == rtl && last.contentEquals(stops) && now.isNotEmpty() && now.all { it != null && it.contentEquals(stops) }

    /**
     * Maps progress onto 0..1 across min..max, holding the divisor at least 1 so a zero or
     * negative range cannot divide by zero. Example: progress 75, min 0, max 100 gives 0.75;
     * progress 120 clamps to 1.
     */
    internal fun altBrightnessFraction(progress: Int, min: Int, max: Int): Float =
        (progress - min).toFloat().div((max - min).coerceAtLeast(1)).coerceIn(0f, 1f)

    private fun isHalfPanelSlider(view: View): Boolean {
        // Walk up from the slider (at most 12 parents): a quick/top host ends the walk as a
        // half panel, a full QS panel host means it is not one.
        var parent: ViewParent? = view.parent
        var i = 0
        while (parent != null && i < 12) {
            val name = parent.javaClass.simpleName
            if (name.contains("QuickQS", true) || name.contains("QQS", true) || name.contains("Top", true)) break
            if (name.contains("SecQSPanel", true) || name == "QSPanel") return false
            parent = parent.parent
            i++
        }
        // Reached on a quick or top match, when the parents run out, or after 12 steps. Only a
        // full panel match returns false, so true is the default.
        return true
    }

    /**
     * Example: platform 0 with alt enabled, full panel false and half panel true gives true; with
     * both flags false it gives false. A platform at the threshold ignores both flags.
     */
    internal fun shouldDrawAlternate(
        platform: Int, altEnabled: Boolean, fullPanel: Boolean, isHalfPanel: Boolean
    ): Boolean {
        if (!altEnabled) return false
        // Newer SEM platforms draw the alternate track on every QS slider.
        if (platform >= ALT_TRACK_GATE_MIN_SEM) return true
        // Older platforms only on the full panel or a half panel.
        return fullPanel || isHalfPanel
    }

    /**
     * Returns the number of hooked methods. Zero means the onDraw hook did not attach, and the
     * controller hook is then not tried. A missing slider class makes Class.forName throw rather
     * than return 0.
     */
    fun install(loader: ClassLoader): Int {
        val slider = Class.forName(TOGGLE_SEEK_BAR, false, loader)
        var installed = XposedBridge.hookAllMethods(AbsSeekBar::class.java, "onDraw", Draw(slider, QsBars.Kind.BRIGHTNESS)).size
        if (installed == 0) return 0

        // Records the tag only when the texture path is available; the onDraw hook stays installed
        // either way.
        if (ViewProgressTexture.supported) ThemeLinkReader.installedHooks += "brighttrack"
        // The controller hook is optional. A missing class or a failed hook is swallowed, and the
        // onDraw count is still returned.
        runCatching {
            val ctrl = Class.forName(CONTROLLER, false, loader)
            installed += XposedBridge.hookAllMethods(ctrl, SET_UP, SetUp(slider)).size
        }
        return installed
    }

    /**
     * Installs nothing without texture support, because every volume-track effect here goes
     * through ViewProgressTexture.begin.
     */
    fun installVolumeTrack(loader: ClassLoader): Int {
        if (!ViewProgressTexture.supported) return 0
        val slider = Class.forName(VOLUME_SEEK_BAR, false, loader)
        return XposedBridge.hookAllMethods(AbsSeekBar::class.java, "onDraw", Draw(slider, QsBars.Kind.VOLUME)).size
    }

    /** Flat colour for the volume track when there is no track texture: the first colour
     *  of the link's QS volume bar, for pack designs outside the native panel. */
    internal fun volumeFallback(link: ThemeLink, night: Boolean): Int? {
        // Example: a pack-designed volume bar on a non-native panel with qsVolumeBar set returns
        // the first colour picked for the current mode. If either flag check fails, the result is
        // null.
        if (!link.qsVolumePackDesign || link.nativePanel) return null
        val bar = link.qsVolumeBar ?: return null
        return bar.pick(night).firstOrNull()
    }

    /**
     * Needs a LayerDrawable that has an android.R.id.progress layer; otherwise it returns null,
     * which means no frame and nothing to restore. Progress shapes are always collected,
     * background shapes only when a bitmap is given.
     */
    internal fun beginTrack(root: Drawable?, bitmap: Bitmap?, solid: Int? = null): ViewProgressTexture.Frame? {
        val layer = root as? LayerDrawable ?: return null
        val progressSlot = layer.findDrawableByLayerId(android.R.id.progress) ?: return null
        val progress = ArrayList<GradientDrawable>(2).also { collect(progressSlot, it, 0) }
        val backgrounds = ArrayList<GradientDrawable>(2)
        if (bitmap != null) {
            // Only background layers below the progress layer are collected.
            for (index in 0 until layer.numberOfLayers) {
                val value = layer.getDrawable(index) ?: continue
                // Layers are walked from bottom to top, so stopping at the progress slot leaves
                // out any background-id layer stacked above it.
                if (value === progressSlot) break
                if (layer.getId(index) == android.R.id.background) collect(value, backgrounds, 0)
            }
        }
        // Empty progress bounds, for example before layout, give a null domain instead of a
        // zero-size rectangle.
        val domain = progressSlot.bounds.takeIf { !it.isEmpty }?.let(::RectF)
        return ViewProgressTexture.begin(progress, bitmap, solid, domain, backgrounds)
    }

    /**
     * One instance per slider kind. Its paints, rectangle and matrix are reused on every draw to
     * avoid allocating in onDraw, so all sliders this hook sees share them.
     */
    private class Draw(
        private val slider: Class<*>,
        private val kind: QsBars.Kind
    ) : XC_MethodHook() {
        // Synchronized: the before/after hooks share this map keyed by the MethodHookParam,
        // and sliders may draw on different threads.
        private val restores = Collections.synchronizedMap(HashMap<XC_MethodHook.MethodHookParam, ViewProgressTexture.Frame>())
        private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val drawRect = RectF()
        private val shaderMatrix = Matrix()

        override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
            try {
                // The hook sits on AbsSeekBar, so every seek bar in the process arrives here; only
                // instances of the given slider class go on.
                val sb = param.thisObject as? ProgressBar ?: return
                if (!slider.isInstance(sb)) return

                // Register so a theme-link change can re-paint us immediately (see [refresh]).
                synchronized(sliders) { sliders.add(sb) }

                // Night mode is read from this view's configuration on each draw, so a mode switch
                // takes the matching palette on the next frame.
                val night = (sb.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
                val link = ThemeLinkReader.link
                val bitmap = ThemeLinkReader.barTrack(kind, night)
                // The alternate track applies only to brightness sliders on a non-native panel,
                // and even then only when shouldDrawAlternate agrees.
                val alternateUnfilledTrack =
                    kind == QsBars.Kind.BRIGHTNESS &&
                        !link.nativePanel &&
                        shouldDrawAlternate(
                            semPlatformInt,
                            link.altBrightnessBar,
                            link.altBrightnessFullPanel,
                            isHalfPanelSlider(sb)
                        )
                if (alternateUnfilledTrack) {
                    val canvas = param.args.firstOrNull() as? Canvas
                    // drawAlternate returns false when the view has no usable size or drawing
                    // throws, and the stock path below then runs instead.
                    if (canvas != null && drawAlternate(sb, canvas, link, night, bitmap)) {
                        // Setting a result in the before-hook skips the original onDraw. No frame
                        // was stored for this call, so there is nothing to restore afterwards.
                        param.result = null // suppress the native progress draw
                        return
                    }
                }
                // Painting runs before beginTrack, so the frame is built over shapes that are
                // already recoloured.
                if (kind == QsBars.Kind.BRIGHTNESS) paint(sb)
                // A flat volume colour is looked up only when there is no track bitmap; for
                // brightness it stays null.
                val volumeFallback = if (kind == QsBars.Kind.VOLUME && bitmap == null) volumeFallback(link, night) else null
                if (bitmap != null || volumeFallback != null) {
                    // The frame is stored under this call's MethodHookParam, so the matching
                    // after-hook undoes exactly this draw's changes even when draws overlap on
                    // different threads.
                    beginTrack(sb.progressDrawable, bitmap, volumeFallback)?.let { restores[param] = it }
                }
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo slider onDraw: $t")
            }
        }

        /**
         * Runs after the stock draw. A call whose before-hook stored no frame finds nothing to
         * remove.
         */
        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            try {
                // Take this call's frame out of the map and undo it.
                restores.remove(param)?.restore()
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo slider restore: $t")
            }
        }

        /**
         * Returns true only after both rounded rectangles are drawn, which lets the caller
         * suppress the stock draw.
         */
        private fun drawAlternate(
            slider: ProgressBar, canvas: Canvas, link: ThemeLink, night: Boolean, instancedTrack: Bitmap?
        ): Boolean = try {
            val start = slider.paddingLeft.toFloat()
            val end = (slider.width - slider.paddingRight).toFloat()
            // The vertical centre used for drawing is half the view height.
            val viewHeight = slider.height.toFloat()
            if (end <= start || viewHeight <= 0f) false else {
                val density = slider.resources.displayMetrics.density
                val centerY = viewHeight / 2f
                val rtl = slider.layoutDirection == View.LAYOUT_DIRECTION_RTL
                val fraction = altBrightnessFraction(slider.progress, slider.min, slider.max)
                // Example: at density 3 the unfilled track is 10.5 px tall with radius 5.25,
                // unless the view is shorter.
                val unfilledHeight = (ALT_UNFILLED_HEIGHT_DP * density).coerceAtMost(viewHeight)
                val unfilledRadius = unfilledHeight / 2f
                trackPaint.shader = null
                trackPaint.color = link.altBrightnessUnfilled?.pick(night)
                    ?: if (night) ALT_UNFILLED_DEFAULT_DARK else ALT_UNFILLED_DEFAULT_LIGHT
                drawRect.set(start, centerY - unfilledRadius, end, centerY + unfilledRadius)
                canvas.drawRoundRect(drawRect, unfilledRadius, unfilledRadius, trackPaint)

                // Thickness is clamped between 10 dp and the view height. Example: density 2 and
                // thickness 8 dp give 16 px, which is raised to 20 px.
                val filledHeight = (link.altBrightnessThicknessDp * density)
                    .coerceIn(10f * density, viewHeight)
                val filledRadius = filledHeight / 2f
                val totalWidth = end - start
                // The fill is never shorter than its own height, so zero progress still shows a
                // round dot, and never longer than the track. Example: width 600, fraction 0.5 and
                // height 30 give 300; fraction 0 gives 30.
                val filledWidth = maxOf(totalWidth * fraction, filledHeight).coerceAtMost(totalWidth)
                // In RTL the fill is anchored at the end edge and grows toward the start.
                val fillStart = if (rtl) end - filledWidth else start
                val fillEnd = if (rtl) end else start + filledWidth
                val stops = stopsOf(link, night)
                // Fill sources in priority order: the instanced track bitmap, then a gradient of
                // at least two stops, then a single flat colour.
                if (instancedTrack != null && instancedTrack.width > 0 && instancedTrack.height > 0) {
                    val shader = BitmapShader(instancedTrack, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                    shaderMatrix.reset()
                    // The bitmap is stretched over the full track width rather than the filled
                    // width, so a growing fill uncovers more of the same texture instead of
                    // squeezing it.
                    shaderMatrix.setScale(totalWidth / instancedTrack.width, filledHeight / instancedTrack.height)
                    shaderMatrix.postTranslate(start, centerY - filledRadius)
                    shader.setLocalMatrix(shaderMatrix)
                    fillPaint.shader = shader
                    // An opaque white paint colour keeps the shader's own alpha.
                    fillPaint.color = Color.WHITE
                } else if (stops != null && stops.size >= 2) {
                    // The gradient spans the whole track and runs from end to start in RTL, so the
                    // first stop always sits where the fill begins.
                    fillPaint.shader = LinearGradient(
                        if (rtl) end else start, centerY, if (rtl) start else end, centerY,
                        stops, null, Shader.TileMode.CLAMP
                    )
                    fillPaint.color = Color.WHITE
                } else {
                    fillPaint.shader = null
                    // A single stop is drawn flat; with no stops the fill is white.
                    fillPaint.color = stops?.firstOrNull() ?: Color.WHITE
                }
                drawRect.set(fillStart, centerY - filledRadius, fillEnd, centerY + filledRadius)
                canvas.drawRoundRect(drawRect, filledRadius, filledRadius, fillPaint)
                true
            }
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo alt brightness slider: $t")
            false
        }
    }

    /** Resolve the slider from the controller: walk its declared View-typed fields
     *  and search each field's view tree. */
    private fun sliderOf(controller: Any, slider: Class<*>): ProgressBar? {
        // Walks the class and its superclasses, since the field may be declared on a parent
        // controller. The first match in field order wins.
        var cls: Class<*>? = controller.javaClass
        while (cls != null) {
            for (f in cls.declaredFields) {
                if (!View::class.java.isAssignableFrom(f.type)) continue
                f.isAccessible = true
                val v = f.get(controller) as? View ?: continue
                find(v, slider, 0)?.let { return it }
            }
            cls = cls.superclass
        }
        return null
    }

    private fun find(v: View, slider: Class<*>, d: Int): ProgressBar? {
        if (slider.isInstance(v)) return v as? ProgressBar
        if (v is ViewGroup && d <= MAX_VIEW_DEPTH) {
            // Children are searched depth-first, in child order, while d is at most
            // MAX_VIEW_DEPTH.
            for (i in 0 until v.childCount) find(v.getChildAt(i), slider, d + 1)?.let { return it }
        }
        return null
    }

    /**
     * Runs after updateSliderDrawable, which may install a new progress drawable. The controller
     * is remembered so restore can run it again later.
     */
    private class SetUp(private val slider: Class<*>) : XC_MethodHook() {
        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            try {
                val controller = param.thisObject ?: return
                // Gated only on the slider being found; [paint] itself decides whether
                // there are stops to apply.
                val view = sliderOf(controller, slider) ?: return
                controllers[view] = WeakReference(controller)
                painted.remove(view.progressDrawable) // forget the previous paint so it is redone
                paint(view)
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo brightness slider: $t")
            }
        }
    }

    /**
     * One-shot flag, so the success message is logged only on the first paint.
     */
    @Volatile
    private var logged = false

    /** Repaint the slider's current progress drawable with the themed gradient. */
    private fun paint(view: ProgressBar) {
        try {
            // The progress drawable is the key into painted, so a drawable newly swapped in by the
            // controller has no entry and is painted afresh.
            val inset = view.progressDrawable ?: return
            val night = (view.resources.configuration.uiMode and
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            val st = stopsOf(ThemeLinkReader.link, night) ?: run {
                // No stops: undo what we painted, if anything.
                restore(view, inset)
                return
            }
            val rtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            // Only shapes under the progress layer are recoloured. A progress drawable that is not
            // a LayerDrawable yields no shapes, and the method returns without painting.
            val shapes = ArrayList<GradientDrawable>(2).apply { collect(
                (inset as? LayerDrawable)?.findDrawableByLayerId(android.R.id.progress),
                this, 0) }
            if (shapes.isEmpty()) return
            val p = painted[inset]
            // The skip also compares each shape's live colours, so stops are applied again if
            // something else has reset them since the last paint.
            if (p != null && p.shapes == shapes &&
                stillPainted(p.stops, p.rtl, st, rtl, shapes.map { sh -> sh.colors })) return
            val orient = if (rtl) GradientDrawable.Orientation.RIGHT_LEFT
                         else GradientDrawable.Orientation.LEFT_RIGHT
            for (sh in shapes) {
                // mutate detaches this shape's constant state before its colours change, so
                // drawables that share that state are not recoloured.
                val g = sh.mutate() as? GradientDrawable ?: continue
                // only remember the FIRST placeholder we saw — re-painting
                // a different palette must not overwrite the restore point
                if (!originals.containsKey(g)) originals[g] = Original(g.colors, g.color, g.orientation)
                g.setTintList(null)
                g.setOrientation(orient)
                g.setColors(st)
            }
            // Recorded after painting so the next draw can use stillPainted to skip unchanged
            // work.
            painted[inset] = Painted(st, rtl, shapes)
            if (!logged) { logged = true
                XposedBridge.log("RalveTo brightness slider: painted ${st.size} stop(s)") }
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo brightness slider: $t")
        }
    }

    private fun restore(view: ProgressBar, inset: Drawable) {
        // Acts only on a drawable this object painted. Shapes without a saved Original keep their
        // current colours.
        val p = painted.remove(inset) ?: return
        for (sh in p.shapes) {
            val o = originals.remove(sh) ?: continue
            sh.setOrientation(o.orientation)
            // Null colours mean the shape was saved as a solid fill, so the saved ColorStateList
            // goes back instead.
            if (o.colors != null) sh.setColors(o.colors)
            else if (o.solid != null) sh.setColor(o.solid)
        }
        // Re-apply the view's progress tint and let the controller rebuild its drawable.
        view.progressTintList?.let { view.progressTintList = it }
        // Re-runs the controller's parameterless updateSliderDrawable by reflection. The SetUp
        // hook then fires again; with no stops, its paint call reaches restore, finds nothing
        // painted and returns.
        controllers[view]?.get()?.let { controller ->
            controller.javaClass.methods.firstOrNull { method ->
                method.name == SET_UP && method.parameterCount == 0
            }?.invoke(controller)
        }
    }

    /** flatten wrapper/container/layer drawables into their GradientDrawables */
    internal fun collect(d: Drawable?, into: MutableList<GradientDrawable>, depth: Int) {
        // The depth cap ends recursion through deeply nested wrappers. Duplicates are skipped, so
        // a shape reachable by two paths is listed once.
        if (d == null || depth > MAX_DEPTH) return
        when {
            d is GradientDrawable -> if (d !in into) into += d
            d is LayerDrawable -> for (i in 0 until d.numberOfLayers) collect(d.getDrawable(i), into, depth + 1)
            d is DrawableWrapper -> collect(d.drawable, into, depth + 1)
            d is DrawableContainer -> {
                // A container's constant state lists every child, not only the one showing, so all
                // states get collected. Without that state, only the current child is used.
                val s = d.constantState as? DrawableContainer.DrawableContainerState
                if (s != null) for (i in 0 until s.childCount) collect(s.getChild(i), into, depth + 1)
                else collect(d.current, into, depth + 1)
            }
        }
    }
}
