/*
 * Paints a flat styled background for a hooked UI surface as a rounded rectangle, an oval or a
 * caller-supplied path, and its companion builds two standalone full-card backdrop drawables. On
 * each draw the instance calls prepareGeometry. That call rebuilds the clip path and calls
 * rebuildShaders only when the size has changed since onBoundsChange cleared the cache.
 * rebuildShaders sets five shared paints from the normalized style, then applies any outline
 * colour override. draw clips to the path and layers fill, interior light, sheen, glow, inner
 * ring, rim and top highlight in that fixed order.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable
import android.util.TypedValue

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Single flat-2D drawable for hooked UI surfaces.
 */
class HookSurfaceDrawable(
    private val style: String,
    private val surface: Int,
    private val accent: Int,
    private val secondary: Int,
    private val strokePx: Float,
    private val cornerRadiusPx: Float,
    private val night: Boolean,
    private val oval: Boolean = false,
    private val customPathProvider: ((RectF) -> Path)? = null,
    private val outlineColors: IntArray? = null,
    private val outlineAlphaByte: Int? = null,
    private val ignoreTint: Boolean = false,
) : Drawable() {

    /**
     * The style keys are stored as plain strings, and normalizeStyle maps any raw input onto
     * exactly these eight values.
     */
    companion object {
        const val STYLE_OUTLINED = "outlined"
        const val STYLE_GRADIENT = "gradient"
        const val STYLE_GLASS = "glass"
        const val STYLE_LIQUID_GLASS = "liquid_glass"
        const val STYLE_ELEVATED = "elevated"
        const val STYLE_SCULPTED = "sculpted"
        const val STYLE_NEON = "neon"
        const val STYLE_DARK_GLOW = "dark_glow"

        /**
         * Holds the canonical keys only, so aliases such as "frosted" or "3d" are not members even
         * though normalizeStyle accepts them.
         */
        val ALL_STYLES: Set<String> = setOf(
            STYLE_OUTLINED,
            STYLE_GRADIENT,
            STYLE_GLASS,
            STYLE_LIQUID_GLASS,
            STYLE_ELEVATED,
            STYLE_SCULPTED,
            STYLE_NEON,
            STYLE_DARK_GLOW,
        )

        /**
         * Trims and lowercases before matching, so " Glow " becomes neon. Null, empty and unknown
         * names all fall through to outlined, which is why rebuildShaders can switch over the
         * eight keys with no unmatched case.
         */
        fun normalizeStyle(raw: String?): String {
            return when (raw?.trim()?.lowercase()) {
                // "filled" is folded into outlined, so it gets the surface fill plus the accent
                // rim.
                STYLE_OUTLINED, "outline", "filled" -> STYLE_OUTLINED
                STYLE_GRADIENT -> STYLE_GRADIENT
                STYLE_GLASS, "frosted" -> STYLE_GLASS
                STYLE_LIQUID_GLASS, "liquidglass" -> STYLE_LIQUID_GLASS
                STYLE_ELEVATED -> STYLE_ELEVATED
                STYLE_SCULPTED, "3d" -> STYLE_SCULPTED
                STYLE_NEON, "glow" -> STYLE_NEON
                STYLE_DARK_GLOW, "darkglow" -> STYLE_DARK_GLOW
                else -> STYLE_OUTLINED
            }
        }

        /** True only when the user picked a real hook style (not stock / default). */
        fun isCustomHookStyle(raw: String?): Boolean {
            // Whitespace and case are ignored, so " Stock " and "DEFAULT" both count as not
            // custom. Null becomes the empty string and is rejected as well.
            val s = raw?.trim()?.lowercase().orEmpty()
            return s.isNotEmpty() && s != "default" && s != "solid" && s != "stock"
        }

        /** True for the 8 bundled styles or any other custom name. */
        fun isSupportedStyle(raw: String?): Boolean {
            // Delegates entirely, so "foo" returns true here even though normalizeStyle would
            // render it as outlined.
            return isCustomHookStyle(raw)
        }

        /**
         * Converts dp to pixels with the context's display metrics before building the drawable. A
         * positive stroke is clamped to 0.5–4 dp first, so 6 dp becomes 4 dp, which is 8 px at
         * density 2.0. A negative radius is treated as 0.
         */
        fun create(
            ctx: Context,
            surface: Int,
            accent: Int,
            secondary: Int,
            style: String,
            strokeDp: Float,
            radiusDp: Float,
            night: Boolean,
            oval: Boolean = false,
            customPathProvider: ((RectF) -> Path)? = null,
            outlineColors: IntArray? = null,
            outlineAlphaByte: Int? = null,
            ignoreTint: Boolean = false,
        ): HookSurfaceDrawable {
            val metrics = ctx.resources.displayMetrics
            // Zero or negative strokes give exactly 0 px rather than being clamped up to 0.5 dp.
            // That keeps "no stroke" distinct, and the styles that test strokePx then draw no rim.
            val strokePx = if (strokeDp > 0f) {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeDp.coerceIn(0.5f, 4f), metrics)
            } else {
                0f
            }
            val radiusPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                radiusDp.coerceAtLeast(0f),
                metrics,
            )
            return HookSurfaceDrawable(
                style = style,
                surface = surface,
                accent = accent,
                secondary = secondary,
                strokePx = strokePx,
                cornerRadiusPx = radiusPx,
                night = night,
                oval = oval,
                customPathProvider = customPathProvider,
                outlineColors = outlineColors,
                outlineAlphaByte = outlineAlphaByte,
                ignoreTint = ignoreTint,
            )
        }

        /**
         * Equal horizontal-strip multi-colour stroke paint.
         * 1 colour = solid; 2+ -> strips with soft joins.
         */
        @JvmName("equalSliceHorizontalShader")
        internal fun equalSliceHorizontalShader(
            x0: Float,
            y: Float,
            x1In: Float,
            stops: List<Int>,
            alphaByte: Int = 255,
        ): LinearGradient {
            // A zero-width or reversed span is widened to 1 px so the gradient always has a usable
            // direction.
            val x1 = if (x1In > x0 + 0.5f) x1In else x0 + 1f
            val a = alphaByte.coerceIn(0, 255)
            // Zero entries are dropped as unset. If nothing is left, the same fixed fallback
            // colour that replaces a zero accent is used.
            val colors = stops.filter { it != 0 }
            val palette = colors.ifEmpty { listOf(0xFF4D8BFF.toInt()) }
            // A single colour uses two identical stops, which gives a solid stroke.
            if (palette.size == 1) {
                val c = FrameworkUiHooks.withAlpha(palette[0], a)
                return LinearGradient(
                    x0, y, x1, y,
                    intArrayOf(c, c),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            // Each colour owns 1/n of the width and stays flat except for a quarter segment at
            // each inner boundary, where it blends into the next. With n = 3, segW ≈ 0.333 and
            // soft ≈ 0.083. That gives flat runs 0–0.25, 0.417–0.583 and 0.75–1, with joins across
            // 0.25–0.417 and 0.583–0.75.
            val n = palette.size
            val segW = 1f / n
            val soft = segW * 0.25f
            val cArr = IntArray(n * 2)
            val pArr = FloatArray(n * 2)
            var k = 0
            for (i in 0 until n) {
                val col = FrameworkUiHooks.withAlpha(palette[i], a)
                // The outer ends are pinned to 0 and 1 so the first and last colours reach the
                // edges instead of starting a quarter segment in.
                val start = if (i == 0) 0f else (i * segW + soft).coerceIn(0f, 1f)
                val end = if (i == n - 1) 1f else ((i + 1) * segW - soft).coerceIn(0f, 1f)
                cArr[k] = col
                pArr[k] = start
                cArr[k + 1] = col
                // maxOf keeps each pair's positions in order. Because soft is a quarter of segW,
                // end already stays above start.
                pArr[k + 1] = maxOf(end, start)
                k += 2
            }
            return LinearGradient(x0, y, x1, y, cArr, pArr, Shader.TileMode.CLAMP)
        }

        /**
         * Shared glass "sheen": a translucent band from the top + right edges
         * toward the bottom-left, with a thin edge line along its left side.
         */
        internal fun drawDiagonalGlassSheen(
            canvas: Canvas,
            bounds: RectF,
            night: Boolean,
            strongBackdrop: Boolean = false,
        ) {
            // Rects of 2 px or less on either side are skipped, because the band and edge line
            // would collapse.
            val w = bounds.width()
            val h = bounds.height()
            if (w <= 2f || h <= 2f) return
            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            // The band's slanted left side runs from 28% of the width along the top to 90% along
            // the bottom, and everything right of it is filled. For a 100 × 40 card at x = 0 that
            // edge runs from (28, top) to (90, bottom).
            val topStartX = left + w * 0.28f
            val botEndX = left + w * 0.90f
            val band = Path().apply {
                moveTo(topStartX, top)
                lineTo(right, top)
                lineTo(right, bottom)
                lineTo(botEndX, bottom)
                close()
            }
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                // The gradient runs from the top-right corner toward the bottom of the slanted
                // edge and fades to fully transparent. Night uses white tints and day uses
                // grey-blue ones. strongBackdrop raises the first two alphas, for example 44 to 58
                // at night.
                shader = if (night) {
                    val a1 = if (strongBackdrop) 58 else 44
                    val a2 = if (strongBackdrop) 24 else 18
                    LinearGradient(
                        right, top, topStartX, bottom,
                        intArrayOf(
                            Color.argb(a1, 255, 255, 255),
                            Color.argb(a2, 232, 238, 248),
                            Color.argb(4, 255, 255, 255),
                            0,
                        ),
                        floatArrayOf(0f, 0.42f, 0.78f, 1f),
                        Shader.TileMode.CLAMP,
                    )
                } else {
                    val a1 = if (strongBackdrop) 46 else 36
                    val a2 = if (strongBackdrop) 22 else 16
                    LinearGradient(
                        right, top, topStartX, bottom,
                        intArrayOf(
                            Color.argb(a1, 118, 128, 144),
                            Color.argb(a2, 142, 152, 168),
                            Color.argb(5, 165, 175, 190),
                            0,
                        ),
                        floatArrayOf(0f, 0.44f, 0.8f, 1f),
                        Shader.TileMode.CLAMP,
                    )
                }
            }
            canvas.drawPath(band, p)

            // The edge stroke is 0.4% of the shorter side, held between 1 and 2.5 px, so a 300 px
            // card gets 1.2 px.
            val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = (min(w, h) * 0.004f).coerceIn(1f, 2.5f)
                color = if (night) {
                    Color.argb(if (strongBackdrop) 38 else 28, 255, 255, 255)
                } else {
                    Color.argb(if (strongBackdrop) 30 else 22, 110, 120, 136)
                }
            }
            // The line traces the band's slanted side, giving the sheen a crisp leading edge.
            canvas.drawLine(topStartX, top, botEndX, bottom, edge)
        }

        /**
         * Full-card glass base: an opaque base colour with the diagonal sheen on top.
         */
        fun createGlassBackdrop(baseBg: Int, night: Boolean): Drawable {
            // Any non-zero base is made fully opaque by OR-ing in the alpha byte, so a
            // half-transparent input still paints solid. 0 means unset and picks white by day or
            // black by night.
            val bg = when {
                baseBg != 0 -> (0xFF000000.toInt() or baseBg)
                !night -> 0xFFFFFFFF.toInt()
                else -> 0xFF000000.toInt()
            }
            return object : Drawable() {
                private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = bg
                }
                /**
                 * dst is reused across draws so no RectF is allocated per frame. Alpha is kept
                 * separately from the paint so that draw can fade the base and the sheen together.
                 */
                private val dst = RectF()
                private var alphaVal = 255

                override fun draw(canvas: Canvas) {
                    val b = bounds
                    if (b.isEmpty || alphaVal <= 0) return
                    dst.set(b)
                    // Below full alpha, the base and sheen go into one offscreen layer composited
                    // at alphaVal, so the sheen does not show through a faded base as a second
                    // coat. At 255 no layer is needed, and -1 marks that there is nothing to
                    // restore.
                    val layer = if (alphaVal < 255) {
                        canvas.saveLayerAlpha(dst, alphaVal)
                    } else {
                        -1
                    }
                    // Paint alpha stays at 255 because all fading is done by the layer.
                    bgPaint.alpha = 255
                    canvas.drawRect(dst, bgPaint)
                    drawDiagonalGlassSheen(canvas, dst, night, strongBackdrop = true)
                    if (layer >= 0) canvas.restoreToCount(layer)
                }

                override fun setAlpha(alpha: Int) {
                    alphaVal = alpha.coerceIn(0, 255)
                    invalidateSelf()
                }

                /**
                 * Only the base paint takes the filter; the sheen builds new paints on every draw.
                 */
                override fun setColorFilter(colorFilter: ColorFilter?) {
                    bgPaint.colorFilter = colorFilter
                    invalidateSelf()
                }

                /**
                 * Reports opaque only at full alpha, because the base colour is always forced
                 * opaque.
                 */
                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int =
                    if (alphaVal < 255) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
            }
        }

        fun createColorGradientBackdrop(
            baseBg: Int,
            stops: IntArray,
            style: String,
            transparencyPercent: Int = 0,
            angleDeg: Int = 0,
            spreadPercent: Int = 100,
            sheen: Boolean = false,
            night: Boolean = true,
        ): Drawable {
            // Same rule as the glass backdrop: a non-zero base is forced opaque, and 0 picks black
            // at night or white by day.
            val resolvedBase = when {
                baseBg != 0 -> baseBg or 0xFF000000.toInt()
                night -> 0xFF000000.toInt()
                else -> 0xFFFFFFFF.toInt()
            }
            // Zero stops are dropped and the rest are forced opaque, with transparency applied
            // later through gradAlpha. An empty result falls back to the base alone, so clean is
            // never empty and clean[0] is always valid.
            val clean = stops
                .filter { it != 0 }
                .map { it or 0xFF000000.toInt() }
                .ifEmpty { listOf(resolvedBase) }
            // Transparency is clamped to 0–90% and turned into an alpha byte with a floor of 25.
            // For example, 40% gives 60/100 × 255 = 153, and 90% or more gives 25.5, truncated to
            // 25.
            val gradAlpha = (
                (100 - transparencyPercent.coerceIn(0, 90)) / 100f * 255f
                ).toInt().coerceIn(25, 255)
            // Spread is clamped to 50–150% and becomes a 0.5–1.5 factor that scales gradient
            // lengths and blob radii.
            val spread = spreadPercent.coerceIn(50, 150) / 100f
            val normStyle = style.trim().lowercase()
            // Wraps any angle into 0–359, negatives included: -90 gives (-90 + 360) % 360 = 270.
            val normAngle = ((angleDeg % 360) + 360) % 360

            return object : Drawable() {
                private val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.style = Paint.Style.FILL
                    color = resolvedBase
                }
                private val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.style = Paint.Style.FILL
                }
                private val blobPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    this.style = Paint.Style.FILL
                }
                private val dst = RectF()
                /**
                 * One matrix is reused for the sweep rotation instead of allocating one per draw.
                 */
                private val rotMatrix = Matrix()
                private var alphaVal = 255

                /**
                 * Centres the gradient on the rect and sets its half-length to the rect's
                 * projection onto the direction, so at spread 1 the end stops land on opposite
                 * edges. For a 200 × 100 rect at angle 0 with baseDeg 0, half is 100, spanning
                 * left to right. With baseDeg 90, half is 50, spanning top to bottom. Null
                 * positions space the stops evenly.
                 */
                private fun drawLinearAngle(canvas: Canvas, baseDeg: Float) {
                    val angleRad = Math.toRadians((baseDeg + normAngle).toDouble())
                    val cx = dst.centerX()
                    val cy = dst.centerY()
                    val half = (
                        abs(cos(angleRad)) * dst.width() +
                            abs(sin(angleRad)) * dst.height()
                        ).toFloat() * 0.5f * spread
                    val ux = (cos(angleRad) * half).toFloat()
                    val uy = (sin(angleRad) * half).toFloat()
                    gradPaint.shader = LinearGradient(
                        cx - ux, cy - uy,
                        cx + ux, cy + uy,
                        clean.toIntArray(),
                        null,
                        Shader.TileMode.CLAMP,
                    )
                    gradPaint.alpha = gradAlpha
                    canvas.drawRect(dst, gradPaint)
                }

                /**
                 * First paints a top-left to bottom-right wash of every stop, scaled by
                 * baseWashAlpha (gradAlpha 255 with 110 gives 110). It then adds one radial blob
                 * per stop, placed at anchors[i % size], so stops beyond the anchor count reuse
                 * anchors from the start.
                 */
                private fun drawRadialBlobs(
                    canvas: Canvas,
                    anchors: List<Pair<Float, Float>>,
                    radiusScale: Float,
                    baseWashAlpha: Int,
                ) {
                    val wash = if (clean.size >= 2) {
                        clean.toIntArray()
                    } else {
                        // A single stop is paired with the base so the wash still has two colours.
                        intArrayOf(clean[0], resolvedBase)
                    }
                    gradPaint.shader = LinearGradient(
                        dst.left, dst.top, dst.right, dst.bottom,
                        wash, null, Shader.TileMode.CLAMP,
                    )
                    gradPaint.alpha = (gradAlpha * baseWashAlpha / 255).coerceIn(0, 255)
                    canvas.drawRect(dst, gradPaint)

                    val cx = dst.centerX()
                    val cy = dst.centerY()
                    val angleRad = Math.toRadians(normAngle.toDouble())
                    val cosA = cos(angleRad).toFloat()
                    val sinA = sin(angleRad).toFloat()
                    // Every blob shares one radius: the longer side times radiusScale and spread,
                    // never under 16 px. A 400 × 200 card at 0.64 and spread 1 gives 256 px.
                    val longSide = max(dst.width(), dst.height()) * radiusScale * spread
                    val radius = longSide.coerceAtLeast(16f)
                    clean.forEachIndexed { index, col ->
                        val (fx, fy) = anchors[index % anchors.size]
                        // Anchor fractions are taken relative to the centre and rotated by
                        // normAngle about it, so the whole layout turns with the angle. At 0°, sx
                        // and sy are just the anchor's own position.
                        val lx = (fx - 0.5f) * dst.width()
                        val ly = (fy - 0.5f) * dst.height()
                        val sx = cx + lx * cosA - ly * sinA
                        val sy = cy + lx * sinA + ly * cosA
                        // Each blob fades from gradAlpha at its centre, through 55% at 45% of the
                        // radius, to transparent. It is drawn over the whole rect, so only its
                        // in-bounds part shows.
                        blobPaint.shader = RadialGradient(
                            sx,
                            sy,
                            radius,
                            intArrayOf(
                                FrameworkUiHooks.withAlpha(col, gradAlpha),
                                FrameworkUiHooks.withAlpha(col, (gradAlpha * 0.55f).toInt()),
                                0,
                            ),
                            floatArrayOf(0f, 0.45f, 1f),
                            Shader.TileMode.CLAMP,
                        )
                        canvas.drawRect(dst, blobPaint)
                    }
                }

                override fun draw(canvas: Canvas) {
                    val b = bounds
                    if (b.isEmpty || alphaVal <= 0) return
                    dst.set(b)
                    // A partial alpha composites base, gradient and sheen as one layer; at full
                    // alpha -1 means no restore is needed.
                    val layer = if (alphaVal < 255) canvas.saveLayerAlpha(dst, alphaVal) else -1

                    // The opaque base is painted first in every style, so translucent stops blend
                    // over it.
                    canvas.drawRect(dst, basePaint)

                    // One usable colour has nothing to interpolate against, so each style is
                    // reinterpreted as a fade of that colour toward the base.
                    if (clean.size == 1) {
                        val col = clean[0]
                        when (normStyle) {
                            "circular" -> {
                                // The radius is 52% of the diagonal times spread, so at spread 1
                                // the fade reaches just past the corners, with a floor of 16 px.
                                val r = (hypot(dst.width(), dst.height()) * 0.52f * spread)
                                    .coerceAtLeast(16f)
                                gradPaint.shader = RadialGradient(
                                    dst.centerX(),
                                    dst.centerY(),
                                    r,
                                    intArrayOf(FrameworkUiHooks.withAlpha(col, gradAlpha), 0),
                                    null,
                                    Shader.TileMode.CLAMP,
                                )
                                // Alpha is already baked into the centre colour, so the paint
                                // stays at 255 and gradAlpha is not applied twice.
                                gradPaint.alpha = 255
                                canvas.drawRect(dst, gradPaint)
                            }
                            "corners" -> {
                                // The four anchors sit 5% in from each corner, and each gets a
                                // blob at 72% then 30% of gradAlpha, sized from 62% of the longer
                                // side.
                                val anchors = listOf(
                                    0.05f to 0.05f,
                                    0.95f to 0.05f,
                                    0.95f to 0.95f,
                                    0.05f to 0.95f,
                                )
                                val cx = dst.centerX()
                                val cy = dst.centerY()
                                val angleRad = Math.toRadians(normAngle.toDouble())
                                val cosA = cos(angleRad).toFloat()
                                val sinA = sin(angleRad).toFloat()
                                val longSide = max(dst.width(), dst.height()) * 0.62f * spread
                                val radius = longSide.coerceAtLeast(16f)
                                anchors.forEach { (fx, fy) ->
                                    val lx = (fx - 0.5f) * dst.width()
                                    val ly = (fy - 0.5f) * dst.height()
                                    val sx = cx + lx * cosA - ly * sinA
                                    val sy = cy + lx * sinA + ly * cosA
                                    blobPaint.shader = RadialGradient(
                                        sx,
                                        sy,
                                        radius,
                                        intArrayOf(
                                            FrameworkUiHooks.withAlpha(col, (gradAlpha * 0.72f).toInt()),
                                            FrameworkUiHooks.withAlpha(col, (gradAlpha * 0.30f).toInt()),
                                            0,
                                        ),
                                        floatArrayOf(0f, 0.48f, 1f),
                                        Shader.TileMode.CLAMP,
                                    )
                                    canvas.drawRect(dst, blobPaint)
                                }
                            }
                            else -> {
                                // Any other style name, including unknown ones, gives a flat fill
                                // of the colour at gradAlpha.
                                gradPaint.shader = null
                                gradPaint.color = FrameworkUiHooks.withAlpha(col, gradAlpha)
                                canvas.drawRect(dst, gradPaint)
                            }
                        }
                    } else {
                        when (normStyle) {
                            "circular" -> {
                                val r = (hypot(dst.width(), dst.height()) * 0.52f * spread)
                                    .coerceAtLeast(16f)
                                // The stops spread evenly from the centre outward, and the last
                                // one holds beyond r.
                                gradPaint.shader = RadialGradient(
                                    dst.centerX(),
                                    dst.centerY(),
                                    r,
                                    clean.toIntArray(),
                                    null,
                                    Shader.TileMode.CLAMP,
                                )
                                gradPaint.alpha = gradAlpha
                                canvas.drawRect(dst, gradPaint)
                            }
                            "corners" -> {
                                // TL→BR diagonal wash, then blobs anchored at the four
                                // corners and the centre pick up the stops in turn.
                                val anchors = listOf(
                                    0.05f to 0.05f,
                                    0.95f to 0.05f,
                                    0.95f to 0.95f,
                                    0.05f to 0.95f,
                                    0.50f to 0.50f,
                                )
                                // Corners use a fainter wash (110) and larger blobs (0.72) than
                                // mesh, so the blobs dominate. With five anchors, a sixth stop
                                // returns to the top-left.
                                drawRadialBlobs(canvas, anchors, radiusScale = 0.72f, baseWashAlpha = 110)
                            }
                            "mesh" -> {
                                val anchors = listOf(
                                    0.18f to 0.16f, // top-left
                                    0.84f to 0.28f, // top-right
                                    0.22f to 0.78f, // bottom-left
                                    0.80f to 0.82f, // bottom-right
                                    0.50f to 0.50f, // centre
                                )
                                // Mesh keeps a stronger wash (185) under smaller blobs (0.64) at
                                // staggered, off-corner anchors.
                                drawRadialBlobs(canvas, anchors, radiusScale = 0.64f, baseWashAlpha = 185)
                            }
                            "sweep" -> {
                                // The first stop is appended again so the sweep ends where it
                                // starts, with no hard seam at 0°: stops a, b, c become a, b, c,
                                // a.
                                val ring = IntArray(clean.size + 1) { idx ->
                                    clean[idx % clean.size]
                                }
                                val sweepShader = SweepGradient(
                                    dst.centerX(),
                                    dst.centerY(),
                                    ring,
                                    null,
                                )
                                // The sweep rotates about the rect centre so its start turns in
                                // place; at 0 no local matrix is set.
                                if (normAngle != 0) {
                                    rotMatrix.setRotate(
                                        normAngle.toFloat(),
                                        dst.centerX(),
                                        dst.centerY(),
                                    )
                                    sweepShader.setLocalMatrix(rotMatrix)
                                }
                                gradPaint.shader = sweepShader
                                gradPaint.alpha = gradAlpha
                                canvas.drawRect(dst, gradPaint)
                            }
                            "diagonal" -> drawLinearAngle(canvas, baseDeg = 45f)
                            "diagonal_reverse" -> drawLinearAngle(canvas, baseDeg = 135f)
                            "horizontal" -> drawLinearAngle(canvas, baseDeg = 0f)
                            else -> drawLinearAngle(canvas, baseDeg = 90f)
                        }
                    }

                    // The sheen is drawn inside the same layer, so it fades with the gradient.
                    if (sheen) drawDiagonalGlassSheen(canvas, dst, night, strongBackdrop = true)
                    if (layer >= 0) canvas.restoreToCount(layer)
                }

                override fun setAlpha(alpha: Int) {
                    alphaVal = alpha.coerceIn(0, 255)
                    invalidateSelf()
                }

                /**
                 * All three paints take the filter, so base, wash and blobs are recoloured alike.
                 */
                override fun setColorFilter(colorFilter: ColorFilter?) {
                    basePaint.colorFilter = colorFilter
                    gradPaint.colorFilter = colorFilter
                    blobPaint.colorFilter = colorFilter
                    invalidateSelf()
                }

                @Deprecated("Deprecated in Java")
                override fun getOpacity(): Int =
                    if (alphaVal < 255) PixelFormat.TRANSLUCENT else PixelFormat.OPAQUE
            }
        }
    }

    /**
     * Holds the bounds as floats, filled by prepareGeometry and read by rebuildShaders,
     * drawInsetShape and the glass sheen.
     */
    private val rectF = RectF()
    /**
     * Reused by drawInsetShape for each inset pass.
     */
    private val insetRect = RectF()
    /**
     * The shape for the current size. Drawing is clipped to it, and it is also used as the fill
     * path and as the outline for custom shapes.
     */
    private val clipPath = Path()
    /**
     * A zero accent counts as unset and is replaced by the fixed fallback colour. Secondary falls
     * back to the effective accent, so two-colour gradients become single-hue when only one colour
     * is given.
     */
    private val effectiveAccent =
        if (accent == 0) 0xFF4D8BFF.toInt() else accent
    private val effectiveSecondary =
        if (secondary == 0) effectiveAccent else secondary

    /**
     * rebuildShaders configures these five paints together. draw skips caustic, glow and inner
     * ring whenever their shader is null, so a style turns them on just by assigning a shader.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val causticPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /**
     * -1 never matches a real size, because prepareGeometry clamps sizes to at least 1, so it
     * forces the next draw to rebuild.
     */
    private var cachedWidth = -1
    private var cachedHeight = -1
    /**
     * Drawable alpha, applied in draw through a layer and copied into the outline.
     */
    private var drawableAlpha = 255

    /**
     * Clears the cache on any bounds change, even a move at the same size. The clip path and
     * shaders use absolute coordinates taken from bounds.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        cachedWidth = -1
        cachedHeight = -1
    }

    /**
     * Rebuilds the clip path and every shader only when width or height differs from the cache.
     * draw and getOutline both call it before using clipPath or the paints.
     */
    private fun prepareGeometry(b: Rect) {
        val w = b.width().coerceAtLeast(1)
        val h = b.height().coerceAtLeast(1)
        if (w == cachedWidth && h == cachedHeight) return
        cachedWidth = w
        cachedHeight = h
        rectF.set(b)
        // The corner radius is capped at half the shorter side, so 40 px on a 60 × 30 card becomes
        // 15 px.
        val r = if (oval) {
            min(w, h) * 0.5f
        } else {
            cornerRadiusPx.coerceAtMost(min(w, h) * 0.5f)
        }
        clipPath.reset()
        // A custom path takes precedence over oval and rounded shapes, and its contents are copied
        // into clipPath with set.
        val custom = customPathProvider?.invoke(rectF)
        when {
            custom != null -> clipPath.set(custom)
            oval -> clipPath.addOval(rectF, Path.Direction.CW)
            else -> clipPath.addRoundRect(rectF, r, r, Path.Direction.CW)
        }
        rebuildShaders(w, h)
    }

    /**
     * Sets every paint for the current style from rectF, then lets outlineColors and
     * outlineAlphaByte override the rim. All shaders are nulled first; each branch overwrites the
     * colours and widths it uses.
     */
    private fun rebuildShaders(width: Int, height: Int) {
        val left = rectF.left
        val top = rectF.top
        val right = rectF.right
        val bottom = rectF.bottom
        // Styles that stroke unconditionally use at least 1.5 px, so glass, liquid glass,
        // sculpted, neon and dark glow still show a rim when strokePx is 0. Outlined, gradient and
        // elevated test strokePx itself and leave the rim width at 0.
        val s = strokePx.coerceAtLeast(1.5f)

        fillPaint.shader = null
        causticPaint.shader = null
        innerRingPaint.shader = null
        rimPaint.shader = null
        glowPaint.shader = null

        when (normalizeStyle(style)) {
            STYLE_OUTLINED -> {
                fillPaint.color = surface
                if (strokePx > 0f) {
                    // With a custom path, the rim is stroked on the clip path itself, where the
                    // outer half is clipped away. Doubling the width therefore leaves strokePx
                    // visible, and the accent is drawn opaque instead of at alpha 215.
                    rimPaint.strokeWidth = if (customPathProvider != null) strokePx * 2f else strokePx
                    rimPaint.color = if (customPathProvider != null) effectiveAccent else FrameworkUiHooks.withAlpha(effectiveAccent, 215)
                }
            }
            STYLE_GRADIENT -> {
                // The fill runs from the surface blended with accent at top-left to the surface
                // blended with secondary at bottom-right. Night blends more strongly: 0.24 against
                // 0.14 for accent.
                fillPaint.shader = LinearGradient(
                    left,
                    top,
                    right,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.blend(surface, effectiveAccent, if (night) 0.24f else 0.14f),
                        FrameworkUiHooks.blend(surface, effectiveSecondary, if (night) 0.18f else 0.10f),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                if (strokePx > 0f) {
                    rimPaint.strokeWidth = strokePx
                    rimPaint.shader = LinearGradient(
                        left,
                        top,
                        right,
                        bottom,
                        intArrayOf(
                            FrameworkUiHooks.withAlpha(effectiveAccent, 200),
                            FrameworkUiHooks.withAlpha(effectiveSecondary, 185),
                        ),
                        null,
                        Shader.TileMode.CLAMP,
                    )
                }
            }
            STYLE_GLASS -> {
                // Glass is the surface at alpha 196 at night or 214 by day, under a white radial
                // highlight. The highlight is centred 30% across and 18% down, with a radius of
                // 72% of the shorter side and at least 10 px. draw adds the diagonal sheen on top.
                fillPaint.color = FrameworkUiHooks.withAlpha(surface, if (night) 196 else 214)
                val hx = left + width * 0.30f
                val hy = top + height * 0.18f
                val hr = (min(width, height) * 0.72f).coerceAtLeast(10f)
                causticPaint.shader = RadialGradient(
                    hx,
                    hy,
                    hr,
                    intArrayOf(FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 46 else 78), 0),
                    null,
                    Shader.TileMode.CLAMP,
                )
                rimPaint.strokeWidth = s
                // The rim is translucent white at night and the accent by day.
                rimPaint.color = FrameworkUiHooks.withAlpha(if (night) Color.WHITE else effectiveAccent, if (night) 92 else 128)
            }
            STYLE_LIQUID_GLASS -> {
                // Liquid glass fills diagonally through three stops: a whitened top-left, an
                // accent-tinted middle at 48%, and a secondary-then-accent tint at bottom-right,
                // each partly translucent.
                val hi = FrameworkUiHooks.withAlpha(
                    FrameworkUiHooks.blend(surface, Color.WHITE, if (night) 0.20f else 0.42f),
                    if (night) 204 else 218,
                )
                val mid = FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(surface, effectiveAccent, if (night) 0.16f else 0.10f), if (night) 178 else 196)
                val lo = FrameworkUiHooks.withAlpha(
                    FrameworkUiHooks.blend(
                        FrameworkUiHooks.blend(surface, effectiveSecondary, if (night) 0.14f else 0.10f),
                        effectiveAccent,
                        if (night) 0.24f else 0.16f,
                    ),
                    if (night) 198 else 212,
                )
                fillPaint.shader = LinearGradient(
                    left,
                    top,
                    right,
                    bottom,
                    intArrayOf(hi, mid, lo),
                    floatArrayOf(0f, 0.48f, 1f),
                    Shader.TileMode.CLAMP,
                )
                val hx = left + width * 0.26f
                val hy = top + height * 0.20f
                val hr = (min(width, height) * 0.85f).coerceAtLeast(12f)
                // A brighter and wider highlight than plain glass: 85% of the shorter side, fading
                // through an accent-tinted white to transparent.
                causticPaint.shader = RadialGradient(
                    hx,
                        hy,
                        hr,
                        intArrayOf(
                            FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 108 else 150),
                            FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(effectiveAccent, Color.WHITE, 0.55f), if (night) 36 else 52),
                            0,
                        ),
                        floatArrayOf(0f, 0.45f, 1f),
                        Shader.TileMode.CLAMP,
                )
                // The inner ring is 80% of the rim base width, never under 1.2 px, with a
                // white-to-accent-to-secondary diagonal shader.
                innerRingPaint.strokeWidth = (s * 0.80f).coerceAtLeast(1.2f)
                    innerRingPaint.shader = LinearGradient(
                        left,
                        top,
                        right,
                        bottom,
                        intArrayOf(
                            FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 130 else 175),
                            FrameworkUiHooks.withAlpha(effectiveAccent, if (night) 95 else 110),
                            FrameworkUiHooks.withAlpha(effectiveSecondary, if (night) 125 else 135),
                        ),
                        floatArrayOf(0f, 0.55f, 1f),
                        Shader.TileMode.CLAMP,
                )
                // The rim is at least 2.2 px and shaded vertically, bright white at the top and
                // fading to secondary at the bottom.
                rimPaint.strokeWidth = s.coerceAtLeast(2.2f)
                rimPaint.shader = LinearGradient(
                    left,
                    top,
                    left,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 220 else 245),
                        FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(effectiveAccent, Color.WHITE, 0.40f), if (night) 150 else 160),
                        FrameworkUiHooks.withAlpha(effectiveSecondary, if (night) 125 else 140),
                    ),
                    floatArrayOf(0f, 0.42f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            STYLE_ELEVATED -> {
                // Elevated uses a slight top-to-bottom shade of the surface: lightened at the top
                // at night, barely changed by day, and darkened at the bottom.
                fillPaint.shader = LinearGradient(
                    left,
                    top,
                    left,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.blend(surface, if (night) Color.WHITE else Color.BLACK, if (night) 0.09f else 0.01f),
                        FrameworkUiHooks.blend(surface, Color.BLACK, if (night) 0.06f else 0.04f),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                if (strokePx > 0f) {
                    rimPaint.strokeWidth = strokePx
                    rimPaint.color = FrameworkUiHooks.withAlpha(effectiveAccent, 145)
                }
            }
            STYLE_SCULPTED -> {
                // Sculpted shades from lightened at the top, through plain surface at 52%, to
                // darkened at the bottom. The inner ring goes white to black for a bevel edge.
                fillPaint.shader = LinearGradient(
                    left,
                    top,
                    left,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.blend(surface, Color.WHITE, if (night) 0.14f else 0.24f),
                        surface,
                        FrameworkUiHooks.blend(surface, Color.BLACK, if (night) 0.28f else 0.12f),
                    ),
                    floatArrayOf(0f, 0.52f, 1f),
                    Shader.TileMode.CLAMP,
                )
                innerRingPaint.strokeWidth = (s * 0.85f).coerceAtLeast(1.2f)
                innerRingPaint.shader = LinearGradient(
                    left,
                    top,
                    left,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 120 else 180),
                        FrameworkUiHooks.withAlpha(Color.BLACK, if (night) 130 else 70),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                rimPaint.strokeWidth = s
                rimPaint.color = FrameworkUiHooks.withAlpha(effectiveAccent, if (night) 150 else 135)
            }
            STYLE_NEON -> {
                fillPaint.color = FrameworkUiHooks.withAlpha(
                    FrameworkUiHooks.blend(surface, effectiveAccent, if (night) 0.14f else 0.08f),
                    if (night) 216 else 232,
                )
                // The glow is a wide translucent stroke, 2.4 times the base width and at least 4
                // px, drawn before the narrower, brighter rim.
                glowPaint.strokeWidth = (s * 2.4f).coerceAtLeast(4f)
                glowPaint.shader = LinearGradient(
                    left,
                    top,
                    right,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.withAlpha(effectiveAccent, 96),
                        FrameworkUiHooks.withAlpha(effectiveSecondary, 86),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                rimPaint.strokeWidth = s.coerceAtLeast(2f)
                rimPaint.shader = LinearGradient(
                    left,
                    top,
                    right,
                    bottom,
                    intArrayOf(
                        FrameworkUiHooks.blend(effectiveAccent, Color.WHITE, 0.22f),
                        FrameworkUiHooks.blend(effectiveSecondary, Color.WHITE, 0.18f),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
            }
            STYLE_DARK_GLOW -> {
                // At night a fixed dark colour replaces the surface entirely, so the glow looks
                // the same whatever surface is passed. By day the surface is darkened instead.
                val depth = if (night) 0xFF0A0D14.toInt() else
                    FrameworkUiHooks.blend(surface, Color.BLACK, 0.14f)
                fillPaint.shader = RadialGradient(
                    rectF.centerX(),
                    rectF.centerY(),
                    (min(width, height) * 0.72f).coerceAtLeast(10f),
                    intArrayOf(
                        FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(depth, effectiveAccent, 0.26f), 232),
                        FrameworkUiHooks.withAlpha(depth, 240),
                    ),
                    null,
                    Shader.TileMode.CLAMP,
                )
                rimPaint.strokeWidth = s.coerceAtLeast(1.8f)
                rimPaint.color = FrameworkUiHooks.withAlpha(effectiveAccent, 210)
            }
        }

        // Zero entries are ignored, so an array of only zeros behaves as if no outline colours
        // were given.
        val slices = outlineColors?.filterNot { it == 0 }
        // Overrides apply only when the style produced a rim width, so they never add a rim to a
        // style that has none.
        if (rimPaint.strokeWidth > 0f) {
            when {
                slices != null && slices.isNotEmpty() -> {
                    // Without an explicit alpha, glass outlines default to 165 and every other
                    // style to 230.
                    val outlineAlpha = outlineAlphaByte
                        ?: if (normalizeStyle(style) == STYLE_GLASS) 165 else 230
                    if (outlineAlpha <= 0) {
                        rimPaint.shader = null
                        rimPaint.color = Color.TRANSPARENT
                    } else if (slices.size >= 2) {
                        // Two or more colours become equal horizontal strips across the width. The
                        // paint colour is set to opaque black because paint alpha multiplies the
                        // shader, and a lower alpha left by the style would fade the strips twice.
                        rimPaint.shader = equalSliceHorizontalShader(
                            left, top, right, slices, outlineAlpha,
                        )
                        rimPaint.color = Color.BLACK
                    } else {
                        rimPaint.shader = null
                        rimPaint.color = FrameworkUiHooks.withAlpha(
                            slices[0],
                            outlineAlpha,
                        )
                    }
                }
                // With only an alpha override, a shader rim takes it as paint alpha, while a flat
                // rim has its colour's alpha replaced. 0 clears the rim, and draw then skips it as
                // invisible.
                outlineAlphaByte != null -> {
                    val a = outlineAlphaByte.coerceIn(0, 255)
                    when {
                        a <= 0 -> {
                            rimPaint.shader = null
                            rimPaint.color = Color.TRANSPARENT
                        }
                        rimPaint.shader != null -> rimPaint.alpha = a
                        else -> rimPaint.color = FrameworkUiHooks.withAlpha(rimPaint.color, a)
                    }
                }
            }
        }
    }

    /**
     * Returns early when fully transparent or empty. It then computes the same capped corner
     * radius as prepareGeometry, which the inset strokes reduce further.
     */
    override fun draw(canvas: Canvas) {
        if (drawableAlpha <= 0) return
        val b = bounds
        if (b.isEmpty) return
        prepareGeometry(b)
        val currentStyle = normalizeStyle(style)
        val width = b.width().toFloat()
        val height = b.height().toFloat()
        val cornerRadius = if (oval) {
            min(width, height) * 0.5f
        } else {
            cornerRadiusPx.coerceAtMost(min(width, height) * 0.5f)
        }

        // Partial alpha draws into a layer faded as a whole, so fill, rings and rim do not show
        // through one another; otherwise a plain save is enough. Either way, the final
        // restoreToCount also undoes the clip.
        val layer = if (drawableAlpha < 255) {
            canvas.saveLayerAlpha(rectF, drawableAlpha)
        } else {
            canvas.save()
        }
        // Everything after this is confined to the shape, which also trims the outer half of any
        // stroke drawn on the clip path.
        canvas.clipPath(clipPath)

        // Base fill — every style gets one
        canvas.drawPath(clipPath, fillPaint)

        // Soft interior light (drawn over the fill, inside the clip)
        if (causticPaint.shader != null) {
            canvas.drawPath(clipPath, causticPaint)
        }

        if (
            currentStyle == STYLE_GLASS &&
            width > 12f &&
            height > 12f
        ) {
            // The glass sheen is added only when both sides exceed 12 px.
            drawDiagonalGlassSheen(canvas, rectF, night)
        }

        if (glowPaint.shader != null) {
            // The glow is inset by half its width so its outer edge meets the shape edge before
            // clipping.
            drawInsetShape(canvas, inset = glowPaint.strokeWidth * 0.5f, radius = cornerRadius, paint = glowPaint)
        }
        if (innerRingPaint.shader != null) {
            // The inner ring sits just inside the rim. With a 3 px rim and a 2.4 px ring, inset =
            // 3 + 1.56 = 4.56 px, and the corner radius shrinks by the same amount so the ring
            // follows the outer curve.
            val innerInset = rimPaint.strokeWidth + innerRingPaint.strokeWidth * 0.65f
            drawInsetShape(canvas, inset = innerInset, radius = (cornerRadius - innerInset).coerceAtLeast(0f), paint = innerRingPaint)
        }
        if (rimPaint.strokeWidth > 0f) {
            // A rim counts as visible only with a shader or a non-zero colour alpha, so a rim
            // cleared by the outline overrides is not stroked.
            val rimVisible = rimPaint.shader != null ||
                Color.alpha(rimPaint.color) > 0
            if (rimVisible) {
                // Custom-path outlined rims are stroked on clipPath, pairing with the doubled
                // width set in rebuildShaders. Every other rim is inset by half its width so the
                // whole stroke stays inside the shape.
                val isCustomOutlined = currentStyle == STYLE_OUTLINED && customPathProvider != null
                if (isCustomOutlined) {
                    canvas.drawPath(clipPath, rimPaint)
                } else {
                    val inset = rimPaint.strokeWidth * 0.5f
                    drawInsetShape(canvas, inset = inset, radius = (cornerRadius - inset).coerceAtLeast(0f), paint = rimPaint)
                }
            }
        }

        // Liquid glass adds a bright line across the top that fades to transparent 14% in from
        // each side. It appears only on plain rounded rectangles larger than 24 × 16 px.
        if (
            currentStyle == STYLE_LIQUID_GLASS &&
            !oval &&
            customPathProvider == null &&
            width > 24f &&
            height > 16f
        ) {
            val sheen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    rectF.left + width * 0.14f,
                    rectF.top,
                    rectF.right - width * 0.14f,
                    rectF.top,
                    intArrayOf(
                        0x00FFFFFF,
                        FrameworkUiHooks.withAlpha(Color.WHITE, if (night) 165 else 210),
                        0x00FFFFFF,
                    ),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP,
                )
                style = Paint.Style.STROKE
                strokeWidth = 2f
            }
            // The line sits half a rim width below the top, at least 1.2 px, so it runs along the
            // rim rather than at the clipped edge.
            val lineY = rectF.top + (rimPaint.strokeWidth * 0.5f).coerceAtLeast(1.2f)
            canvas.drawLine(
                rectF.left + width * 0.14f,
                lineY,
                rectF.right - width * 0.14f,
                lineY,
                sheen,
            )
        }

        canvas.restoreToCount(layer)
    }

    /**
     * Strokes the shape shrunk by inset on every side and returns when the inset consumes the
     * rect. A custom provider is called again with insetRect, so it must build a path for any
     * rect, not only the full bounds.
     */
    private fun drawInsetShape(canvas: Canvas, inset: Float, radius: Float, paint: Paint) {
        insetRect.set(
            rectF.left + inset,
            rectF.top + inset,
            rectF.right - inset,
            rectF.bottom - inset,
        )
        if (insetRect.width() <= 0f || insetRect.height() <= 0f) return
        val custom = customPathProvider?.invoke(insetRect)
        if (custom != null) {
            canvas.drawPath(custom, paint)
        } else {
            when {
                oval -> canvas.drawOval(insetRect, paint)
                else -> canvas.drawRoundRect(insetRect, radius, radius, paint)
            }
        }
    }

    /**
     * The value takes effect on the next draw through the layer alpha, and also sets the outline
     * alpha.
     */
    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha.coerceIn(0, 255)
        invalidateSelf()
    }

    /**
     * With ignoreTint the filter is dropped entirely. Otherwise only the fill and rim paints take
     * it, and the caustic, glow and inner ring keep their own colours.
     */
    override fun setColorFilter(colorFilter: ColorFilter?) {
        if (ignoreTint) return
        fillPaint.colorFilter = colorFilter
        rimPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * With ignoreTint each tint setter returns without calling the base Drawable, so tint requests
     * leave the surface unchanged.
     */
    override fun setTint(tintColor: Int) {
        if (ignoreTint) return
        super.setTint(tintColor)
    }

    override fun setTintList(tint: ColorStateList?) {
        if (ignoreTint) return
        super.setTintList(tint)
    }

    override fun setTintMode(tintMode: PorterDuff.Mode?) {
        if (ignoreTint) return
        super.setTintMode(tintMode)
    }

    override fun setTintBlendMode(blendMode: BlendMode?) {
        if (ignoreTint) return
        super.setTintBlendMode(blendMode)
    }

    /**
     * Always reported as translucent, since several styles fill with partial alpha and the shaped
     * clip leaves the corners uncovered.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Matches the drawn shape so shadows and view clipping follow it. A custom path needs the
     * cached clipPath, hence the prepareGeometry call, while oval and rounded rect are built from
     * bounds with the same half-side radius cap. Drawable alpha 128 gives an outline alpha of
     * about 0.5.
     */
    override fun getOutline(outline: Outline) {
        val b = bounds
        if (b.isEmpty) {
            super.getOutline(outline)
            return
        }
        if (customPathProvider != null) {
            prepareGeometry(b)
            outline.setPath(clipPath)
        } else if (oval) {
            outline.setOval(b)
        } else {
            val r = cornerRadiusPx.coerceAtMost(min(b.width(), b.height()) * 0.5f)
            outline.setRoundRect(b, r)
        }
        outline.alpha = drawableAlpha / 255f
    }

    /**
     * Passes the raw constructor arguments, not the derived paints, so each copy rebuilds its
     * geometry on its first draw. The provider and the outlineColors array are shared by
     * reference.
     */
    override fun getConstantState(): ConstantState = State(
        style = style,
        surface = surface,
        accent = accent,
        secondary = secondary,
        strokePx = strokePx,
        cornerRadiusPx = cornerRadiusPx,
        night = night,
        oval = oval,
        customPathProvider = customPathProvider,
        outlineColors = outlineColors,
        outlineAlphaByte = outlineAlphaByte,
        ignoreTint = ignoreTint,
    )

    /**
     * Constant state for system drawable reuse.
     */
    private class State(
        val style: String,
        val surface: Int,
        val accent: Int,
        val secondary: Int,
        val strokePx: Float,
        val cornerRadiusPx: Float,
        val night: Boolean,
        val oval: Boolean,
        val customPathProvider: ((RectF) -> Path)?,
        val outlineColors: IntArray?,
        val outlineAlphaByte: Int?,
        val ignoreTint: Boolean,
    ) : Drawable.ConstantState() {
        // Each call creates a fresh instance with its own paints and an empty size cache.
        override fun newDrawable(): Drawable = HookSurfaceDrawable(
            style = style,
            surface = surface,
            accent = accent,
            secondary = secondary,
            strokePx = strokePx,
            cornerRadiusPx = cornerRadiusPx,
            night = night,
            oval = oval,
            customPathProvider = customPathProvider,
            outlineColors = outlineColors,
            outlineAlphaByte = outlineAlphaByte,
            ignoreTint = ignoreTint,
        )

        // Returns 0, so no configuration change is reported as affecting this state.
        override fun getChangingConfigurations(): Int = 0
    }
}
