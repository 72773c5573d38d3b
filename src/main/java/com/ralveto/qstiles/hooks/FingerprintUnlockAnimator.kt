/*
 * Plays a short burst of a soft bloom, expanding rings and orbiting particles over a view, drawn
 * in that view's root overlay. parseSpec builds a Spec from optional JSON, clamping counts and
 * timing and falling back to default colors, and that Spec drives all drawing. playOver sizes and
 * centres a BurstDrawable on the anchor and records it per root, so a new burst cancels the old
 * one. It then starts a ValueAnimator whose progress (0 to 1) feeds draw. Both the drawable and
 * the public drawFrame go through drawFrameInternal, which derives every alpha, radius and width
 * from progress alone. Cleanup runs once, when the animator ends or is cancelled.
 */
package com.ralveto.qstiles.hooks

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import org.json.JSONObject

internal object FingerprintUnlockAnimator {

    /**
     * Keys are held weakly, so a root view that is no longer referenced elsewhere drops out on its
     * own. The map is synchronized for single calls, and the end callback also locks it so its
     * check and its remove happen together.
     */
    private val activeBursts = Collections.synchronizedMap(WeakHashMap<View, BurstDrawable>())

    /**
     * Colors are ARGB ints. The count, duration and rotation defaults match the defaults parseSpec
     * uses for missing JSON keys.
     */
    data class Spec(
        val packId: String,
        val style: String,
        val name: String,
        val primary: Int,
        val secondary: Int,
        val glow: Int,
        val particleCount: Int = 12,
        val ringCount: Int = 2,
        val durationMs: Long = 680L,
        val rotationDeg: Float = 90f,
        val shape: String = "circle"
    )

    fun parseSpec(
        json: String?,
        fallbackPackId: String,
        accent: Int,
        secondary: Int
    ): Spec {
        // An accent or secondary of 0 counts as unset and is replaced by a fixed color; glow has
        // no input of its own and copies the accent.
        val defaultAccent = accent.takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        val defaultSecondary = secondary.takeIf { it != 0 } ?: 0xFF63E2FF.toInt()
        // Null or blank JSON gives an all-default Spec. Only in this branch does an empty
        // fallbackPackId produce the name "Ripple".
        if (json.isNullOrBlank()) {
            return Spec(
                packId = fallbackPackId,
                style = defaultStyleFor(fallbackPackId),
                name = fallbackPackId.ifEmpty { "Ripple" },
                primary = defaultAccent,
                secondary = defaultSecondary,
                glow = defaultAccent
            )
        }
        // Malformed JSON throws inside runCatching and falls through to the same defaults, keeping
        // an empty name as is. Clamping examples: particleCount 40 becomes 28 and 0 becomes 4;
        // durationMs 5000 becomes 1400. A NaN or infinite rotation falls back to 90. style and
        // shape are not checked; unknown values later draw as plain circles.
        return runCatching {
            val json = JSONObject(json)
            Spec(
                packId = json.optString("packId", fallbackPackId),
                style = json.optString("style", defaultStyleFor(fallbackPackId)),
                name = json.optString("name", fallbackPackId),
                primary = parseHex(json.optString("primaryColor", ""), defaultAccent),
                secondary = parseHex(json.optString("secondaryColor", ""), defaultSecondary),
                glow = parseHex(json.optString("glowColor", ""), defaultAccent),
                particleCount = json.optInt("particleCount", 12).coerceIn(4, 28),
                ringCount = json.optInt("ringCount", 2).coerceIn(1, 5),
                durationMs = json.optLong("durationMs", 680L).coerceIn(320L, 1400L),
                rotationDeg = json.optDouble("rotationDeg", 90.0).toFloat().takeIf { it.isFinite() } ?: 90f,
                shape = json.optString("shape", "circle")
            )
        }.getOrElse {
            // Same values as the blank-input branch, but the name stays fallbackPackId even when
            // it is empty.
            Spec(
                packId = fallbackPackId,
                style = defaultStyleFor(fallbackPackId),
                name = fallbackPackId,
                primary = defaultAccent,
                secondary = defaultSecondary,
                glow = defaultAccent
            )
        }
    }

    /**
     * Adds a leading '#' when missing, so "FF8800" and "#FF8800" parse the same way. Empty text
     * after trimming, or anything Color.parseColor rejects, returns the fallback.
     */
    private fun parseHex(raw: String, fallback: Int): Int {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return fallback
        return runCatching {
            Color.parseColor(if (trimmed.startsWith("#")) trimmed else "#$trimmed")
        }.getOrDefault(fallback)
    }

    /**
     * Lowercases with Locale.ROOT so the match does not depend on the device locale. Unknown ids,
     * including the empty string, map to "aurora_ripple". The drawing code only uses the style to
     * choose polygon sides for the rings.
     */
    internal fun defaultStyleFor(packId: String): String = when (packId.lowercase(Locale.ROOT)) {
        "computer" -> "cyber_matrix"
        "galaxy" -> "comet_orbit"
        "future" -> "hologram_scan"
        "fantasy" -> "runic_circle"
        "heroes" -> "lightning_arc"
        "galactica" -> "nebula_vortex"
        "magical" -> "gold_filigree"
        "medieval" -> "flame_ring"
        "stoneage" -> "stone_runes"
        "earth" -> "bamboo_mist"
        "rainforest" -> "vine_bloom"
        "sky" -> "cloud_halo"
        "ff" -> "crystal_shatter"
        "mmo" -> "ember_drift"
        "junkfood" -> "spore_glow"
        "autumn" -> "leaf_vortex"
        "oz" -> "emerald_shards"
        "fruity" -> "candy_swirl"
        "overdrive" -> "neon_hex_grid"
        "luxurycars" -> "chrome_sweep"
        "kameha" -> "energy_kameha"
        "upsetbirds" -> "feather_burst"
        "safari" -> "lava_pulse"
        "pocketmonsters" -> "plasma_ring"
        "steroids" -> "steel_shockwave"
        "athletics" -> "sonic_wave"
        "mac" -> "liquid_mercury"
        "heartattack" -> "heart_pulse"
        "videogames1" -> "arcade_rings"
        "videogames2" -> "meteor_shower"
        "anime" -> "comic_boom"
        "afterglow" -> "aurora_ripple"
        "bluedudes" -> "bubble_rise"
        "fluffkins" -> "confetti_pop"
        "nostalgia" -> "pixel_burst"
        "zombieplanters" -> "gem_facets"
        "pixelized" -> "gear_pulse"
        "america" -> "starburst_nova"
        "arcticfreeze" -> "frost_crystals"
        "hyper" -> "laser_lattice"
        "oceanlife" -> "raindrop_ripples"
        "rockpaperscissors" -> "radar_sweep"
        "titanium" -> "prism_diamonds"
        "color" -> "rainbow_prism"
        "apples" -> "prism_rings"
        "beachday" -> "tidal_spiral"
        "beanie" -> "velvet_wave"
        "weather" -> "petal_bloom"
        "aquatica" -> "water_caustics"
        "miui" -> "solar_flare"
        else -> "aurora_ripple"
    }

    /**
     * Returns quietly when the anchor is not in a window. It touches views, the overlay and a
     * ValueAnimator, so it belongs on the anchor's UI thread.
     */
    fun playOver(anchorView: View, spec: Spec) {
        if (!anchorView.isAttachedToWindow) return
        val context = anchorView.context ?: return
        val root = anchorView.rootView ?: return
        val anchorLoc = IntArray(2)
        val rootLoc = IntArray(2)
        anchorView.getLocationInWindow(anchorLoc)
        root.getLocationInWindow(rootLoc)

        // Square side is 2.4 times the anchor's larger dimension, with dpInt(context, 180f) as the
        // minimum. For example, a 100×60 px anchor gives 240 px unless that minimum is larger.
        val size = (max(anchorView.width, anchorView.height) * 2.4f)
            .toInt()
            .coerceAtLeast(FrameworkUiHooks.dpInt(context, 180f))
        // Centre of the anchor in the root's coordinates, found by subtracting the two window
        // locations, because the overlay draws in the root's space.
        val cx = anchorLoc[0] - rootLoc[0] + anchorView.width / 2
        val cy = anchorLoc[1] - rootLoc[1] + anchorView.height / 2
        val half = size / 2

        // Only one burst per root view; a new one replaces the running one.
        activeBursts.remove(root)?.cancel()

        val bd = BurstDrawable(spec)
        // Square bounds centred on the anchor. For example, size 240 and centre (300, 500) give
        // left 180, top 380, right 420, bottom 620.
        bd.setBounds(cx - half, cy - half, cx - half + size, cy - half + size)
        activeBursts[root] = bd
        val overlay = root.overlay
        overlay.add(bd)

        // If the anchor leaves the window mid-burst, cancelling the animator still reaches the end
        // callback below, so the overlay and map entry are cleared.
        val detachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit
            override fun onViewDetachedFromWindow(v: View) {
                bd.cancel()
            }
        }
        anchorView.addOnAttachStateChangeListener(detachListener)

        // Each removal is wrapped on its own, so one failure does not skip the rest. The identity
        // check keeps a replacing burst's map entry when an older burst finishes.
        bd.start {
            runCatching { anchorView.removeOnAttachStateChangeListener(detachListener) }
            runCatching { overlay.remove(bd) }
            synchronized(activeBursts) {
                if (activeBursts[root] === bd) activeBursts.remove(root)
            }
        }
    }

    /**
     * Renders a single frame at progress t without an animator or overlay. It builds fresh paints
     * and a fresh path on every call, while BurstDrawable reuses its own.
     */
    fun drawFrame(canvas: Canvas, cx: Float, cy: Float, maxR: Float, t: Float, spec: Spec) {
        val bloomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        drawFrameInternal(canvas, cx, cy, maxR, t, spec, bloomPaint, ringPaint, particlePaint, Path())
    }

    /**
     * Owns the mutable paints and path that drawFrameInternal rewrites each frame, so each burst
     * has its own set.
     */
    private class BurstDrawable(private val spec: Spec) : Drawable() {
        private val bloomPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        private val particlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        private val scratchPath = Path()
        /**
         * Latest animated value, read by draw(); it stays 0 until the first update.
         */
        private var progress = 0f
        private var animator: ValueAnimator? = null
        /**
         * Keeps onEnd from running more than once.
         */
        private var ended = false

        /**
         * DecelerateInterpolator(1.6f) makes progress rise quickly and then slow. Since every
         * visual is derived from progress, this easing shapes the bloom, the rings and the
         * particles together.
         */
        fun start(onEnd: () -> Unit) {
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = spec.durationMs
                interpolator = DecelerateInterpolator(1.6f)
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidateSelf()
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        finishOnce(onEnd)
                    }
                })
            }
            this.animator = animator
            animator.start()
        }

        /**
         * Cancelling a running ValueAnimator also dispatches onAnimationEnd, so finishOnce and the
         * caller's cleanup run. After the end, animator is null and this does nothing.
         */
        fun cancel() {
            animator?.cancel()
        }

        /**
         * Clearing animator makes later cancel() calls no-ops once the burst has finished.
         */
        private fun finishOnce(onEnd: () -> Unit) {
            if (ended) return
            ended = true
            animator = null
            onEnd()
        }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val w = b.width()
            val h = b.height()
            if (w <= 0 || h <= 0) return
            val cx = b.exactCenterX()
            val cy = b.exactCenterY()
            // 48% of the smaller side keeps the outermost ring (up to 0.98 of this radius) near
            // the bounds. For example, 240 px bounds give maxR 115.2.
            val maxR = min(w, h) * 0.48f
            drawFrameInternal(canvas, cx, cy, maxR, progress, spec, bloomPaint, ringPaint, particlePaint, scratchPath)
        }

        /**
         * Alpha and color filter requests are ignored; transparency comes only from progress.
         */
        override fun setAlpha(alpha: Int) = Unit
        override fun setColorFilter(colorFilter: ColorFilter?) = Unit
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    /**
     * Mutates the shaders, strokeWidth, color and path it is given, so callers must not share
     * these between frames drawn at the same time.
     */
    private fun drawFrameInternal(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        maxR: Float,
        t: Float,
        spec: Spec,
        bloomPaint: Paint,
        ringPaint: Paint,
        particlePaint: Paint,
        scratchPath: Path
    ) {
        if (maxR <= 1f || !maxR.isFinite()) return
        val p = t.coerceIn(0f, 1f)
        val fadeIn = 0.15f
        // The envelope rises linearly over the first 15% of progress, then falls linearly to 0 at
        // p = 1. For example, p = 0.075 gives 0.5, and p = 0.575 gives 0.425 / 0.85 = 0.5, so
        // baseAlpha is 122. At p = 0 and p = 1 nothing is drawn.
        val alphaF = when {
            p < fadeIn -> (p / fadeIn)
            else -> ((1f - p) / (1f - fadeIn)).coerceIn(0f, 1f)
        }
        val baseAlpha = (alphaF * 245f).toInt().coerceIn(0, 255)
        if (baseAlpha <= 0) return

        // Bloom radius grows from 0.28 to 0.86 of maxR, with a 4 px floor. The gradient goes from
        // glow at 62% of baseAlpha, to secondary at 25% at 55% of the radius, to transparent at
        // the edge.
        val bloomRadius = (maxR * (0.28f + p * 0.58f)).coerceAtLeast(4f)
        bloomPaint.shader = RadialGradient(
            cx,
            cy,
            bloomRadius,
            intArrayOf(
                FrameworkUiHooks.withAlpha(spec.glow, (baseAlpha * 0.62f).toInt()),
                FrameworkUiHooks.withAlpha(spec.secondary, (baseAlpha * 0.25f).toInt()),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(cx, cy, bloomRadius, bloomPaint)

        // Styles that draw their rings as regular polygons; 0 means plain circles.
        val polySides = when (spec.style) {
            "hologram_scan" -> 6
            "frost_crystals" -> 4
            "prism_diamonds" -> 4
            "emerald_shards" -> 4
            "crystal_shatter" -> 4
            "neon_hex_grid" -> 6
            "pixel_burst" -> 8
            "cyber_matrix" -> 6
            "laser_lattice" -> 6
            "arcade_rings" -> 8
            "gem_facets" -> 4
            "gear_pulse" -> 8
            "steel_shockwave" -> 6
            else -> 0
        }

        // Each ring starts a little later than the previous one.
        for (i in 0 until spec.ringCount) {
            // Ring i starts at p = 0.14·i and spreads its own 0 to 1 over the remaining range. For
            // example, i = 4 starts at 0.56 with a denominator of 0.44, reaching ringP 1 exactly
            // at p = 1.
            val ringPhase = p - i * 0.14f
            val ringP = (ringPhase / (1f - 0.14f * i).coerceAtLeast(0.2f)).coerceIn(0f, 1f)
            if (ringP <= 0f) continue
            // Radius grows from 0.2 to 0.98 of maxR while alpha fades with (1 − ringP). Stroke
            // narrows from 5.5% of maxR to 35% of that, never below 1.8 px.
            val rr = (maxR * (0.2f + ringP * 0.78f)).coerceAtLeast(1f)
            val ra = ((1f - ringP) * baseAlpha).toInt().coerceIn(0, 255)
            ringPaint.strokeWidth = (maxR * 0.055f * (1f - ringP * 0.65f)).coerceAtLeast(1.8f)
            // Even rings use primary and odd rings use secondary; both blend diagonally toward
            // secondary at 70% alpha.
            val ringColor = if (i % 2 == 0) spec.primary else spec.secondary
            ringPaint.shader = LinearGradient(
                cx - rr,
                cy - rr,
                cx + rr,
                cy + rr,
                intArrayOf(
                    FrameworkUiHooks.withAlpha(ringColor, ra),
                    FrameworkUiHooks.withAlpha(spec.secondary, (ra * 0.7f).toInt())
                ),
                null,
                Shader.TileMode.CLAMP
            )
            // Each ring turns rotationDeg over its own life, plus 24° per index, so stacked
            // polygons do not line up.
            val rot = Math.toRadians((spec.rotationDeg * ringP + i * 24.0f).toDouble()).toFloat()
            // Any nonzero polySides from the table is at least 4; a value of 0 draws a circle.
            if (polySides >= 4) {
                fillPolygonPath(scratchPath, cx, cy, rr, polySides, rot)
                canvas.drawPath(scratchPath, ringPaint)
            } else {
                canvas.drawCircle(cx, cy, rr, ringPaint)
            }
        }

        // Particles sit evenly around the centre, and the whole set turns rotationDeg over the
        // burst.
        val baseAngle = Math.toRadians((spec.rotationDeg * p).toDouble())
        for (i in 0 until spec.particleCount) {
            val frac = i.toFloat() / spec.particleCount.coerceAtLeast(1)
            val angle = baseAngle + frac * Math.PI * 2.0
            // Even particles travel farther than odd ones. At p = 1, even particles sit at
            // 0.94·maxR and odd ones at (0.24 + 0.532)·maxR = 0.772·maxR.
            val dist = maxR * (0.24f + p * 0.7f * if (i % 2 == 0) 1f else 0.76f)
            val px = cx + (cos(angle) * dist).toFloat()
            val py = cy + (sin(angle) * dist).toFloat()
            // Particles shrink to 45% of 7.5% of maxR by the end, never below 2.2 px.
            val size = (maxR * 0.075f * (1f - 0.55f * p)).coerceAtLeast(2.2f)
            val c = if (i % 2 == 0) spec.primary else spec.secondary
            particlePaint.color = FrameworkUiHooks.withAlpha(c, baseAlpha)
            drawParticle(canvas, scratchPath, px, py, size, angle.toFloat(), spec.shape, particlePaint)
        }
    }

    /**
     * Resets the path so it holds only this polygon. The first vertex sits at rotRad, and the rest
     * follow at equal angles.
     */
    private fun fillPolygonPath(path: Path, cx: Float, cy: Float, radius: Float, sides: Int, rotRad: Float) {
        path.reset()
        for (i in 0 until sides) {
            val a = rotRad + (i.toDouble() / sides) * Math.PI * 2.0
            val x = cx + (cos(a) * radius).toFloat()
            val y = cy + (sin(a) * radius).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    private fun drawParticle(
        canvas: Canvas,
        scratchPath: Path,
        x: Float,
        y: Float,
        size: Float,
        angleRad: Float,
        shape: String,
        paint: Paint
    ) {
        // Shape names are matched exactly; any other value, including "circle", draws a filled dot
        // of radius size.
        when (shape) {
            "diamond", "crystal" -> {
                fillPolygonPath(scratchPath, x, y, size * 1.25f, 4, angleRad)
                canvas.drawPath(scratchPath, paint)
            }
            "star", "spark" -> {
                // Four-pointed star: alternating outer and inner vertices.
                scratchPath.reset()
                // Eight vertices at 45° steps alternate between the 1.45 and 0.48 radii, giving
                // four points.
                val outer = size * 1.45f
                val inner = size * 0.48f
                for (i in 0 until 8) {
                    val r = if (i % 2 == 0) outer else inner
                    val a = angleRad + i * (Math.PI / 4.0)
                    val sx = x + (cos(a) * r).toFloat()
                    val sy = y + (sin(a) * r).toFloat()
                    if (i == 0) scratchPath.moveTo(sx, sy) else scratchPath.lineTo(sx, sy)
                }
                scratchPath.close()
                canvas.drawPath(scratchPath, paint)
            }
            "hex" -> {
                fillPolygonPath(scratchPath, x, y, size * 1.15f, 6, angleRad)
                canvas.drawPath(scratchPath, paint)
            }
            "pixel" -> {
                val half = size * 0.8f
                canvas.drawRect(x - half, y - half, x + half, y + half, paint)
            }
            "bolt" -> {
                // The shared particle paint is switched to a stroke for this line and then
                // restored, because the next particles expect a fill at the old width. The line is
                // 1.6·size long, centred on the particle and pointing radially along its angle.
                val prevStyle = paint.style
                val prevWidth = paint.strokeWidth
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = (size * 0.55f).coerceAtLeast(2f)
                val len = size * 1.6f
                val dx = (cos(angleRad) * len).toFloat()
                val dy = (sin(angleRad) * len).toFloat()
                canvas.drawLine(x - dx * 0.5f, y - dy * 0.5f, x + dx * 0.5f, y + dy * 0.5f, paint)
                paint.style = prevStyle
                paint.strokeWidth = prevWidth
            }
            else -> canvas.drawCircle(x, y, size, paint)
        }
    }
}
