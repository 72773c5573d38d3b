/*
 * Styles a capsule-shaped View by swapping its background, foreground, card color and elevation,
 * and can put all of them back later. Each View gets a State, held in a WeakHashMap, that records
 * the originals the first time a custom look is applied. solid, gradient, transparent and glass
 * install a look, while restoreGradient, releaseBlur, clearBlur and restoreElevation undo it.
 * glass picks between a reflected platform blur with a gradient foreground and a plain gradient
 * background, based on ancestors, the reduce-transparency setting and whether the blur calls
 * succeed. Reflective setters run through invokeInternal, so isApplyingInternalStyle tells
 * same-thread callers that a change came from here.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.view.View
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.WeakHashMap
import kotlin.math.roundToInt

object NowBarCapsuleStyle {

    /**
     * Per-view record of captured originals plus flags for the active look; at most one of
     * solidApplied, gradientApplied and transparentApplied is true after any public styling call.
     */
    private class State {
        /**
         * Background captured before the first custom background; it is refilled only after
         * releaseBackgroundGradient clears the three background flags.
         */
        var originalBg: Drawable? = null
        var originalClip: Boolean = false
        var originalTint: ColorStateList? = null
        /**
         * True while the view's foreground was replaced; originalFg then holds what
         * restoreForeground puts back.
         */
        var foregroundApplied: Boolean = false
        var originalFg: Drawable? = null
        var solidApplied: Boolean = false
        var solidColor: Int = 0
        /**
         * -1 marks "no solid radius recorded" and is reset to -1 on release.
         */
        var solidRadius: Float = -1f
        var solid: GradientDrawable? = null
        var gradientApplied: Boolean = false
        var gradient: NowBarCapsuleGradient? = null
        var transparentApplied: Boolean = false
        var materialApplied: Boolean = false
        /**
         * Last built blur object; the five blur* fields after it are its cache key, so a rebuild
         * happens only when radius, corner, color or night mode changes.
         */
        var blurObj: Any? = null
        var blurRadiusPx: Int = 0
        var blurCorner: Float = 0f
        var blurColor: Int = 0
        var blurDark: Boolean = false
        var blurDrawableRef: Drawable? = null
        /**
         * Alpha last written to blurDrawableRef; applyBlur sets -1, outside 0..255, to force the
         * next write.
         */
        var blurDrawableAlpha: Int = 255
        /**
         * Foreground-less background that transparent hid with alpha 0 instead of removing;
         * restoreHiddenAlpha sets it back to 255.
         */
        var alphaHiddenDrawable: Drawable? = null
        var hasCardBgColor: Boolean = false
        var originalCardBgColor: ColorStateList? = null
        var originalElevation: Float = 0f
        var originalCardElevation: Float = 0f
        var hasCardElevation: Boolean = false
        /**
         * True while elevation values are scaled; the original* elevations are valid only while it
         * is set.
         */
        var elevationManaged: Boolean = false
    }

    /**
     * Remembers the background present before the specular border drawable was installed, together
     * with that drawable.
     */
    private class BorderState(
        var originalBg: Drawable?,
        val drawable: NowBarSpecularBorderDrawable = NowBarSpecularBorderDrawable()
    )

    /**
     * Weak keys let a detached, unreferenced View and its State be collected; every access is
     * synchronized on the map.
     */
    private val states = WeakHashMap<View, State>()
    private val borderStates = WeakHashMap<View, BorderState>()
    /**
     * Nesting depth of reflective setter calls on this thread; unset means zero.
     */
    private val internalStyleDepth = ThreadLocal<Int>()
    /**
     * One-way latches: once set they stay true for the process, turning off the color curve, the
     * reduce-transparency fallback reading or the blur getter.
     */
    @Volatile private var curveRejected = false
    @Volatile private var reduceTransparency = false
    @Volatile private var blurGetterFailed = false

    /**
     * Null when the reflected blur setter could not be resolved.
     */
    val blurSetterMethod: Method? get() = BlurApi.set

    val isApplyingInternalStyle: Boolean
        get() = (internalStyleDepth.get() ?: 0) > 0

    /**
     * Raises the thread's depth around the call and puts it back even if the call throws; at the
     * outermost level the ThreadLocal is removed instead of left holding zero.
     */
    private fun invokeInternal(method: Method, view: View, arg: Any?): Any? {
        val depth = internalStyleDepth.get() ?: 0
        internalStyleDepth.set(depth + 1)
        return try {
            method.invoke(view, arg)
        } finally {
            if (depth == 0) internalStyleDepth.remove() else internalStyleDepth.set(depth)
        }
    }

    fun refreshAccessibility(context: Context?) {
        if (context == null) return
        // Any failure reading the setting, or a missing value, counts as "not reduced".
        reduceTransparency = runCatching {
            Settings.System.getInt(
                context.contentResolver,
                "accessibility_reduce_transparency",
                0x0
            ) != 0
        }.getOrDefault(false)
    }

    /**
     * Creates the State on first use; peekState below only reads and never creates.
     */
    private fun stateOf(view: View): State = synchronized(states) {
        states.getOrPut(view) { State() }
    }

    private fun peekState(view: View): State? = synchronized(states) {
        states[view]
    }

    fun isCustomBackgroundActive(view: View?): Boolean {
        if (view == null) return false
        val s = peekState(view) ?: return false
        // Elevation and foreground changes alone do not count here, only the background flags.
        return s.solidApplied || s.gradientApplied || s.transparentApplied
    }

    /**
     * One density unit in pixels, e.g. density 2.75 gives a 2.75 px stroke; a failed lookup or a
     * non-positive density falls back to 3 px.
     */
    private fun strokeWidthPx(view: View): Float =
        runCatching { view.resources.displayMetrics.density }
            .getOrNull()
            ?.takeIf { it > 0f }
            ?: 3f

    /** Borde especular como background; al desactivarlo se restaura el background original. */
    fun applyGlassBorder(borderView: View?, enable: Boolean, corner: Float) {
        // On the first enable the current background is captured once; later enables only
        // reconfigure the same drawable. Disabling restores the original only if our drawable is
        // still installed, so a background set by someone else in between is left alone.
        val target = borderView ?: return
        synchronized(borderStates) {
            if (enable) {
                val state = borderStates.getOrPut(target) { BorderState(target.background) }
                state.drawable.configure(safeRadius(corner), strokeWidthPx(target))
                if (target.background != state.drawable) target.background = state.drawable
            } else {
                val state = borderStates.remove(target) ?: return
                if (target.background === state.drawable) target.background = state.originalBg
            }
        }
    }

    /**
     * Escala la elevacion (y la de CardView, si existe) respecto a la original;
     * con scale casi 1 se restaura.
     */
    fun setElevationScale(view: View?, scale: Float) {
        if (view == null) return
        // Scales of 0.999 and above count as 1 and undo the scaling rather than multiplying by it.
        if (scale >= 0.999f) {
            restoreElevation(view)
            return
        }
        val bounded = scale.coerceIn(0f, 1f)
        val s = stateOf(view)
        // Originals are captured only on the first scaled call, so repeated calls always scale
        // from the true original, e.g. elevation 8 with scale 0.5 gives 4, then scale 0.25 gives
        // 2, not 1.
        if (!s.elevationManaged) {
            s.originalElevation = view.elevation
            runCatching {
                // Card elevation is read reflectively so any View type works; a missing getter or
                // a non-number result just leaves hasCardElevation false.
                val cardElevation = findMethod(view.javaClass, "getCardElevation")?.invoke(view)
                if (cardElevation is Number) {
                    s.hasCardElevation = true
                    s.originalCardElevation = cardElevation.toFloat()
                }
            }
            s.elevationManaged = true
        }
        if (s.hasCardElevation) {
            runCatching {
                findMethod(view.javaClass, "setCardElevation", Float::class.javaPrimitiveType!!)
                    ?.invoke(view, s.originalCardElevation * bounded)
            }
        }
        view.elevation = s.originalElevation * bounded
    }

    fun restoreElevation(view: View?) {
        if (view == null) return
        val s = peekState(view) ?: return
        // Clearing elevationManaged below makes the next scaled call capture fresh originals.
        if (!s.elevationManaged) return
        if (s.hasCardElevation) {
            runCatching {
                findMethod(view.javaClass, "setCardElevation", Float::class.javaPrimitiveType!!)
                    ?.invoke(view, s.originalCardElevation)
            }
        }
        view.elevation = s.originalElevation
        s.elevationManaged = false
    }

    /**
     * Deja el view sin fondo visible: quita blur, foreground y elevacion, y elimina
     * el background o, si no se puede, lo oculta con alpha 0.
     */
    fun transparent(view: View?) {
        if (view == null) return
        val s = stateOf(view)
        // The blur is removed before the originals are captured, so the captured background is not
        // the blur.
        clearBlur(view)
        captureOriginalOnce(view, s)

        if (!s.foregroundApplied) {
            s.originalFg = view.foreground
            s.foregroundApplied = true
        }
        if (view.foreground != null) view.foreground = null

        s.solidApplied = false
        s.gradientApplied = false
        s.transparentApplied = true
        s.materialApplied = false

        // Elevation scaling captures the original elevations here if this is the first managed
        // change.
        setElevationScale(view, 0f)

        // True only when the view has an int card color setter that ran without error.
        val nativeCardColorSet = setNativeCardColor(view, 0)
        if (view.backgroundTintList != null) view.backgroundTintList = null
        val background = view.background
        when {
            background == null -> Unit
            // The background is dropped outright when the card color could not be zeroed or when
            // it is one of our drawables or a plain color or gradient drawable; otherwise, for a
            // card whose color was zeroed, the remaining background is hidden with alpha 0 so it
            // can be restored later.
            !nativeCardColorSet ||
                (background === s.solid || background === s.gradient || background is GradientDrawable || background is ColorDrawable) -> {
                if (s.alphaHiddenDrawable === background) s.alphaHiddenDrawable = null
                view.background = null
            }
            else -> {
                // Only one hidden drawable is tracked, so a different one hidden earlier gets its
                // full alpha back first.
                if (s.alphaHiddenDrawable != null && s.alphaHiddenDrawable !== background) {
                    runCatching { s.alphaHiddenDrawable?.alpha = 0xFF }
                }
                runCatching {
                    background.alpha = 0
                    s.alphaHiddenDrawable = background
                }
            }
        }
    }

    /**
     * Puts back the saved foreground; the clip flag is restored here only when no custom
     * background still needs clipping, otherwise releaseBackgroundGradient restores it.
     */
    private fun restoreForeground(view: View) {
        val s = peekState(view) ?: return
        if (!s.foregroundApplied) return
        view.foreground = s.originalFg
        if (!s.solidApplied && !s.gradientApplied && !s.transparentApplied) {
            view.clipToOutline = s.originalClip
        }
        s.foregroundApplied = false
        s.originalFg = null
    }

    private fun releaseBackgroundGradient(view: View) {
        val s = peekState(view) ?: return
        // Nothing to undo unless a solid, gradient or transparent background is active, which also
        // keeps repeated calls from restoring twice.
        if (!s.solidApplied && !s.gradientApplied && !s.transparentApplied) return
        view.background = s.originalBg
        // Mirror of restoreForeground: whichever of the two finishes last restores clipToOutline.
        if (!s.foregroundApplied) view.clipToOutline = s.originalClip
        if (view.backgroundTintList != s.originalTint) {
            view.backgroundTintList = s.originalTint
        }
        restoreCardBgColor(view, s)
        s.solidApplied = false
        s.gradientApplied = false
        s.transparentApplied = false
        // Clears the originals so the next captureOriginalOnce records whatever the view shows
        // then.
        s.solidColor = 0
        s.solidRadius = -1f
        s.originalBg = null
        s.originalTint = null
    }

    private fun restoreHiddenAlpha(s: State) {
        val d = s.alphaHiddenDrawable ?: return
        runCatching { d.alpha = 0xFF }
        s.alphaHiddenDrawable = null
    }

    private fun captureCardBgColorOnce(view: View, s: State) {
        if (s.hasCardBgColor) return
        // Only views whose getter returns a ColorStateList get a captured color; others keep
        // hasCardBgColor false and are never restored.
        val getter = findMethod(view.javaClass, "getCardBackgroundColor") ?: return
        val value = runCatching { getter.invoke(view) as? ColorStateList }.getOrNull() ?: return
        s.originalCardBgColor = value
        s.hasCardBgColor = true
    }

    private fun restoreCardBgColor(view: View, s: State) {
        if (!s.hasCardBgColor) return
        val original = s.originalCardBgColor
        // Flags are cleared before the setter runs, so a failed restore is not retried.
        s.hasCardBgColor = false
        s.originalCardBgColor = null
        if (original == null) return
        val setter = findMethod(view.javaClass, "setCardBackgroundColor", ColorStateList::class.java)
        if (setter != null) {
            runCatching { invokeInternal(setter, view, original) }
        } else {
            setNativeCardColor(view, original.defaultColor)
        }
    }

    private fun captureOriginalOnce(view: View, s: State) {
        // Captures only when no custom background is active, so switching between solid, gradient
        // and transparent keeps the very first original. The clip flag is taken here only if
        // foregroundGradient has not already taken it.
        if (!s.solidApplied && !s.gradientApplied && !s.transparentApplied) {
            s.originalBg = view.background
            if (!s.foregroundApplied) s.originalClip = view.clipToOutline
            s.originalTint = view.backgroundTintList
            captureCardBgColorOnce(view, s)
            // Zeroes the card color on capture so the card's own fill does not show under the new
            // background.
            setNativeCardColor(view, 0)
        }
    }

    /**
     * Dibuja el gradiente como foreground, por encima del background del view.
     */
    private fun foregroundGradient(
        view: View, start: Int, end: Int, corner: Float,
        withGlassHighlight: Boolean, withGlassBorder: Boolean, visibility: Float
    ) {
        val s = stateOf(view)
        // Foreground is captured once per styling session; the clip flag comes from here only if
        // no background capture has taken it.
        if (!s.foregroundApplied) {
            s.originalFg = view.foreground
            if (!s.solidApplied && !s.gradientApplied && !s.transparentApplied) {
                s.originalClip = view.clipToOutline
            }
            s.foregroundApplied = true
        }
        // One gradient drawable per view is reused as either foreground or background.
        val g = s.gradient ?: NowBarCapsuleGradient().also { s.gradient = it }
        // A zero stroke is passed when the border is not drawn in the foreground.
        val stroke = if (withGlassBorder) strokeWidthPx(view) else 0f
        val radius = safeRadius(corner)
        g.configure(start, end, radius, withGlassHighlight, withGlassBorder, stroke, visibility)
        if (view.foreground !== g) view.foreground = g
        g.configure(start, end, radius, withGlassHighlight, withGlassBorder, stroke, visibility)
        // Clipping to the outline keeps the foreground inside the view's outline shape.
        if (!view.clipToOutline) view.clipToOutline = true
    }

    fun solid(view: View?, color: Int, corner: Float) {
        if (view == null) return
        // A fully transparent color takes the transparent path, which removes the background
        // instead of painting it.
        if (color == Color.TRANSPARENT) {
            transparent(view)
            return
        }
        clearBlur(view)
        // Blur and foreground are removed first, so solid always ends as a plain background with
        // no overlay.
        restoreForeground(view)
        val s = stateOf(view)
        restoreHiddenAlpha(s)
        s.materialApplied = false
        captureOriginalOnce(view, s)

        val radius = safeRadius(corner)
        s.solidApplied = true
        s.gradientApplied = false
        s.transparentApplied = false
        s.solidColor = color
        s.solidRadius = radius

        // The GradientDrawable is created once per view and reused, so repeated calls only update
        // color and radius.
        val d = s.solid ?: GradientDrawable().also { s.solid = it }
        if (view.backgroundTintList != null) view.backgroundTintList = null
        configureSolid(d, color, radius)
        if (view.background !== d) view.background = d
        configureSolid(d, color, radius)
        if (!view.clipToOutline) view.clipToOutline = true
    }

    private fun configureSolid(d: GradientDrawable, color: Int, radiusPx: Float) {
        // Writes only values that differ; a drawable carrying gradient colors always gets reset to
        // a single color.
        if (d.colors != null || d.color?.defaultColor != color) d.setColor(color)
        if (d.cornerRadius != radiusPx) d.cornerRadius = radiusPx
        if (d.alpha != 0xFF) d.alpha = 0xFF
        if (d.colorFilter != null) d.clearColorFilter()
        if (!d.isVisible) d.setVisible(true, false)
        // The tint is always cleared so a tint cannot recolor the solid fill.
        d.setTintList(null)
    }

    /**
     * Same flow as solid but installs the reusable gradient drawable; gradient(view, 0, 0, corner)
     * therefore yields a transparent background that still clips to the outline.
     */
    fun gradient(view: View?, start: Int, end: Int, corner: Float) {
        if (view == null) return
        clearBlur(view)
        restoreForeground(view)
        val s = stateOf(view)
        restoreHiddenAlpha(s)
        captureOriginalOnce(view, s)

        s.solidApplied = false
        s.gradientApplied = true
        s.transparentApplied = false

        val g = s.gradient ?: NowBarCapsuleGradient().also { s.gradient = it }
        if (view.backgroundTintList != null) view.backgroundTintList = null
        val radius = safeRadius(corner)
        g.configure(start, end, radius, false, false, 0f, 1f)
        if (view.background !== g) view.background = g
        g.configure(start, end, radius, false, false, 0f, 1f)
        if (!view.clipToOutline) view.clipToOutline = true
    }

    fun glass(
        view: View?,
        tintStartArgb: Int,
        tintEndArgb: Int,
        blurRadiusPx: Int,
        corner: Float,
        visibility: Float,
        drawBorderInForeground: Boolean
    ) {
        if (view == null) return
        // Visibility is clamped to 0..1 and fades the tints, the blur drawable and the elevation
        // together.
        val v = visibility.coerceIn(0f, 1f)
        // At 0.005 or below the capsule is treated as hidden and the material flag is not set.
        if (v <= 0.005f) {
            transparent(view)
            return
        }
        // Blur radius is clamped, e.g. 120 becomes 100 and 8 becomes 16.
        val radius = blurRadiusPx.coerceIn(16, 100)
        when {
            // A styled ancestor gets precedence: this view receives a transparent gradient and no
            // blur of its own.
            hasMaterialAncestor(view) -> {
                clearBlur(view)
                restoreForeground(view)
                gradient(view, 0, 0, corner)
            }
            // With reduce transparency on, the OR with 0xFF000000 makes the tints opaque before
            // visibility fades them, and no blur is attempted.
            reduceTransparency -> {
                clearBlur(view)
                restoreForeground(view)
                gradient(
                    view,
                    NowBarBlurSpec.scaleAlpha(tintStartArgb or 0xFF000000.toInt(), v),
                    NowBarBlurSpec.scaleAlpha(tintEndArgb or 0xFF000000.toInt(), v),
                    corner
                )
            }
            // Equal tints: the blur itself carries the tint color and the foreground adds only the
            // highlight; if the blur fails, a flat gradient of that color is used.
            tintStartArgb == tintEndArgb -> {
                val solidArgb = NowBarBlurSpec.scaleAlpha(tintStartArgb, v)
                if (applyBlur(view, radius, corner, solidArgb, v)) {
                    foregroundGradient(view, 0, 0, corner, true, drawBorderInForeground, v)
                } else {
                    clearBlur(view)
                    restoreForeground(view)
                    gradient(view, solidArgb, solidArgb, corner)
                }
            }
            else -> {
                // Distinct tints: the blur gets color 0 and the tint gradient is drawn as the
                // foreground, falling back to a background gradient when blur is unavailable.
                val s = NowBarBlurSpec.scaleAlpha(tintStartArgb, v)
                val e = NowBarBlurSpec.scaleAlpha(tintEndArgb, v)
                if (applyBlur(view, radius, corner, 0, v)) {
                    foregroundGradient(view, s, e, corner, true, drawBorderInForeground, v)
                } else {
                    clearBlur(view)
                    restoreForeground(view)
                    gradient(view, s, e, corner)
                }
            }
        }
        // Set after every branch, so descendants styled afterwards see this view as a material
        // ancestor.
        stateOf(view).materialApplied = true
        setElevationScale(view, v)
    }

    /**
     * Indica si algun ancestro ya tiene material aplicado.
     */
    private fun hasMaterialAncestor(view: View): Boolean {
        // Walks parents only while they are Views, so the walk stops at the view root.
        var parent = view.parent
        while (parent is View) {
            val parentState = peekState(parent)
            if (parentState?.materialApplied == true) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Callers must have checked that the reflected builder members are non-null; curve is needed
     * only when withCurve is true.
     */
    private fun buildBlur(
        blurRadiusPx: Int,
        corner: Float,
        color: Int,
        dark: Boolean,
        withCurve: Boolean
    ): Any {
        val b = BlurApi.constructor!!.newInstance(0)
        BlurApi.radius!!.invoke(b, blurRadiusPx)
        BlurApi.corner!!.invoke(b, corner)
        BlurApi.color!!.invoke(b, color)
        if (withCurve) {
            BlurApi.curve!!.invoke(
                b,
                0.38f,
                0f,
                0f,
                0xFF.toFloat(),
                NowBarBlurSpec.minY(dark),
                NowBarBlurSpec.maxY(dark)
            )
        }
        return BlurApi.build!!.invoke(b) as Any
    }

    /**
     * With a non-null expected value, an empty background or one of our drawables proves the blur
     * is absent without calling the getter. A missing or once-failed getter always answers false,
     * which makes callers set the blur again.
     */
    private fun hasCurrentBlur(view: View, expected: Any?, s: State?): Boolean {
        if (expected != null && s != null) {
            val current = view.background
            if (current == null || current === s.solid || current === s.gradient) return false
        }
        val getter = BlurApi.get ?: return false
        if (blurGetterFailed) return false
        return try {
            getter.invoke(view) === expected
        } catch (_: Throwable) {
            blurGetterFailed = true
            false
        }
    }

    private fun applyBlur(
        view: View,
        blurRadiusPx: Int,
        corner: Float,
        color: Int,
        visibility: Float
    ): Boolean {
        // The color curve and getter are optional; every other reflected member is required.
        if (BlurApi.constructor == null || BlurApi.build == null || BlurApi.set == null ||
            BlurApi.radius == null || BlurApi.corner == null || BlurApi.color == null
        ) return false
        return try {
            // Any solid or gradient background is released first, restoring the original
            // background before the blur is set.
            releaseBackgroundGradient(view)
            val s = stateOf(view)
            restoreHiddenAlpha(s)
            if (s.solid != null && view.background === s.solid) view.background = null
            captureCardBgColorOnce(view, s)
            setNativeCardColor(view, 0)
            if (view.backgroundTintList != null) view.backgroundTintList = null

            // Night mode is part of the cache key because the curve bounds depend on it.
            val dark = (view.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
            val safeCorner = safeRadius(corner)
            val needRebuild = s.blurObj == null ||
                s.blurRadiusPx != blurRadiusPx ||
                s.blurCorner != safeCorner ||
                s.blurColor != color ||
                s.blurDark != dark
            if (needRebuild) {
                s.blurObj = if (BlurApi.curve == null || curveRejected) {
                    buildBlur(blurRadiusPx, safeCorner, color, dark, withCurve = false)
                } else {
                    // If building with the curve throws once, curveRejected stays set and every
                    // later build skips the curve; an exception from the plain build reaches the
                    // outer catch and returns false.
                    runCatching { buildBlur(blurRadiusPx, safeCorner, color, dark, withCurve = true) }
                        .getOrElse {
                            curveRejected = true
                            buildBlur(blurRadiusPx, safeCorner, color, dark, withCurve = false)
                        }
                }
                s.blurRadiusPx = blurRadiusPx
                s.blurCorner = safeCorner
                s.blurColor = color
                s.blurDark = dark
            }
            // Visibility becomes a drawable alpha, e.g. 0.5 gives 127.5, rounded to 128.
            val alpha = (visibility.coerceIn(0f, 1f) * 255f).roundToInt().coerceIn(0, 255)
            // Resetting the cached drawable and alpha forces the alpha to be written to the new
            // blur background.
            if (!hasCurrentBlur(view, s.blurObj, s)) {
                s.blurDrawableRef = null
                s.blurDrawableAlpha = -1
                invokeInternal(BlurApi.set!!, view, s.blurObj)
            }
            // La visibilidad se aplica como alpha del drawable de blur, solo cuando cambia.
            view.background?.takeIf { d -> d !== s.solid && d !== s.gradient }?.let { d ->
                if (s.blurDrawableRef != d || s.blurDrawableAlpha != alpha) {
                    d.alpha = alpha
                    s.blurDrawableRef = d
                    s.blurDrawableAlpha = alpha
                }
            }
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun restoreGradient(view: View?) {
        if (view == null) return
        // Undoes every look, but leaves elevation and the blur setting untouched.
        val s = stateOf(view)
        restoreHiddenAlpha(s)
        s.materialApplied = false
        restoreForeground(view)
        releaseBackgroundGradient(view)
        restoreCardBgColor(view, s)
    }

    fun clearBlur(view: View?) {
        if (view == null) return
        val s = peekState(view)
        // State flags are reset even when no blur setter exists; the setter call is skipped only
        // when the getter confirms there is no blur.
        s?.materialApplied = false
        s?.blurDrawableRef = null
        s?.blurDrawableAlpha = 255
        val setter = BlurApi.set ?: return
        runCatching {
            if (!hasCurrentBlur(view, null, s)) invokeInternal(setter, view, null)
        }
    }

    /**
     * Quita el blur propio, el foreground y el alpha oculto, y restaura el color
     * de card original.
     */
    fun releaseBlur(view: View?) {
        if (view == null) return
        val s = peekState(view) ?: return
        restoreHiddenAlpha(s)
        restoreForeground(view)
        // The blur is cleared only if the view still shows the blur object built here, so a blur
        // installed elsewhere stays.
        if (s.blurObj != null && hasCurrentBlur(view, s.blurObj, s)) clearBlur(view)
        restoreCardBgColor(view, s)
    }

    /**
     * Returns true when the view has an int card color setter and the color is set or already set;
     * color 0 is always written.
     */
    fun setNativeCardColor(view: View, color: Int): Boolean {
        val m = findMethod(view.javaClass, "setCardBackgroundColor", Int::class.javaPrimitiveType!!)
            ?: return false
        return try {
            if (color != 0) {
                val current = runCatching {
                    findMethod(view.javaClass, "getCardBackgroundColor")?.invoke(view)
                }.getOrNull()
                // A non-stateful list with the same default color means nothing to change, which
                // avoids a redundant setter call.
                if (current is ColorStateList && !current.isStateful && current.defaultColor == color) {
                    return true
                }
            }
            invokeInternal(m, view, color)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Walks from the class up through its superclasses and returns the first declared match made
     * accessible; the return inside runCatching exits this function, and a lookup failure moves on
     * to the superclass.
     */
    private fun findMethod(cls: Class<*>?, name: String, vararg params: Class<*>): Method? {
        var c: Class<*>? = cls
        while (c != null) {
            val current: Class<*> = c
            runCatching {
                val m = current.getDeclaredMethod(name, *params)
                m.isAccessible = true
                return m
            }
            c = current.superclass
        }
        return null
    }

    /**
     * Zero, negative and NaN corners all become 100.
     */
    private fun safeRadius(value: Float): Float = if (value > 0f) value else 100f

    /**
     * Reflected handles to android.view.SemBlurInfo, its Builder and the View getter and setter,
     * resolved once on first access; any member that cannot be found stays null.
     */
    private object BlurApi {
        val constructor: Constructor<*>?
        val curve: Method?
        val radius: Method?
        val corner: Method?
        val color: Method?
        val build: Method?
        val set: Method?
        val get: Method?

        init {
            var c: Constructor<*>? = null
            var cu: Method? = null
            var ra: Method? = null
            var co: Method? = null
            var ca: Method? = null
            var bu: Method? = null
            var se: Method? = null
            var ge: Method? = null
            // A missing class or builder constructor aborts the block, leaving this and every
            // later member null.
            runCatching {
                val blurInfoCls = Class.forName("android.view.SemBlurInfo")
                val builderCls = Class.forName("android.view.SemBlurInfo\$Builder")
                c = builderCls.getConstructor(Int::class.javaPrimitiveType!!)
                cu = finds(builderCls, "setColorCurve", *Array(6) { Float::class.javaPrimitiveType!! })
                ra = finds(builderCls, "setRadius", Int::class.javaPrimitiveType!!)
                co = finds(builderCls, "setBackgroundCornerRadius", Float::class.javaPrimitiveType!!)
                ca = finds(builderCls, "setBackgroundColor", Int::class.javaPrimitiveType!!)
                bu = finds(builderCls, "build")
                se = finds(View::class.java, "semSetBlurInfo", blurInfoCls)
                ge = finds(View::class.java, "semGetBlurInfo")
            }
            constructor = c; curve = cu; radius = ra; corner = co
            color = ca; build = bu; set = se; get = ge
        }

        /**
         * Tries a declared method with the hidden_ prefix, then a public method, then a declared
         * method anywhere up the superclass chain, returning the first one found.
         */
        private fun finds(type: Class<*>, name: String, vararg params: Class<*>): Method? {
            runCatching {
                return type.getDeclaredMethod("hidden_$name", *params).apply { isAccessible = true }
            }
            runCatching {
                return type.getMethod(name, *params).apply { isAccessible = true }
            }
            var c: Class<*>? = type
            while (c != null) {
                val current: Class<*> = c
                runCatching {
                    return current.getDeclaredMethod(name, *params).apply { isAccessible = true }
                }
                c = current.superclass
            }
            return null
        }
    }
}
