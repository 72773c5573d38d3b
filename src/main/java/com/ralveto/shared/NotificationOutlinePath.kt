/*
 * Builds and draws a notification border from a box, per-corner radii, a thickness and a placement
 * name. set() memoises its inputs and scales the radii to fit. It then fills outer with the
 * rounded box and rebuilds stroke, either as a stroked centre line (FULL, or any placement with
 * hooks off) or as closed filled ribbon contours that taper to a point around hooked corners.
 * draw() clips to outer and paints stroke with a solid colour or with a memoised linear gradient
 * whose axis follows the last placement. set() must succeed with valid input before draw() paints
 * anything, since stroke starts empty.
 */
package com.ralveto.shared

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import kotlin.math.hypot
import kotlin.math.min

/**
 * Notification border, drawn as [stroke] clipped to [outer]. FULL is a plain rounded ring.
 * TOP, BOTTOM and SIDES with hooks are filled ribbons that curl part way around the rounded
 * corners and taper to a point. Without hooks they are plain stroked edges. [capsule] makes
 * the SIDES corners use the full quarter arc.
 */
class NotificationOutlinePath {
    /**
     * Rounded box with the scaled radii; draw clips to it, cutting off any part of stroke that
     * falls outside the rounded box.
     */
    private val outer = Path()
    /**
     * What draw paints: a centre line for the uniform stroke, or one or more closed ribbon
     * contours to be filled. It is rewound on every accepted set call.
     */
    private val stroke = Path()
    /**
     * set switches its style between STROKE and FILL to match how stroke was built, so draw
     * depends on the last set call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bounds = RectF()
    /**
     * Caller's radii as last accepted, kept only to detect unchanged input. The layout is the
     * addRoundRect one: x then y for top-left, top-right, bottom-right and bottom-left.
     */
    private val sourceRadii = FloatArray(8)
    private val outerRadii = FloatArray(8)
    /**
     * Scratch copy of outerRadii shrunk by half the stroke width, used only by the uniform stroke.
     */
    private val radii = FloatArray(8)
    /**
     * Memo of the last accepted arguments; lastPlacement also picks the gradient axis in draw.
     */
    private var lastWidth = 0f
    private var lastPlacement = ""
    private var lastCapsule = false
    private var lastHooks = true

    // Gradient shader memo (per-frame reuse): valid while colors/direction/bounds hold.
    private var gradient: LinearGradient? = null
    /**
     * Holds a copy of the list, so later changes to the caller's list can't make the memo match
     * falsely.
     */
    private var gradientColors: List<Int> = emptyList()
    private val gradientBounds = RectF()
    private var gradientDirection = Blend.DIAGONAL

    /**
     * Rebuilds both paths unless every argument equals the last call's. placement is one of FULL,
     * TOP, BOTTOM, TOP_BOTTOM or SIDES; any other string builds an empty stroke.
     */
    fun set(bounds: RectF, cornerRadii: FloatArray, thicknessPx: Float, placement: String, capsule: Boolean = false, hooks: Boolean = true) {
        // Equality is exact: RectF equality for the box and contentEquals for the float radii.
        if (
            this.bounds == bounds &&
            sourceRadii.contentEquals(cornerRadii) &&
            lastWidth == thicknessPx &&
            lastPlacement == placement &&
            lastCapsule == capsule &&
            lastHooks == hooks
        ) return
        this.bounds.set(bounds)
        lastWidth = thicknessPx
        lastPlacement = placement
        lastCapsule = capsule
        lastHooks = hooks
        outer.rewind()
        stroke.rewind()
        // Rejected input leaves both paths empty, so draw paints nothing. Clearing lastPlacement
        // keeps the next call with a real placement from matching the memo, because sourceRadii
        // was not updated.
        if (bounds.isEmpty || thicknessPx <= 0f || thicknessPx.isInfinite() || thicknessPx.isNaN() || cornerRadii.size != 8 || cornerRadii.any { it.isInfinite() || it.isNaN() || it < 0f }) {
            lastPlacement = ""
            return
        }
        cornerRadii.copyInto(sourceRadii)
        val width = bounds.width()
        val height = bounds.height()
        // Scale all radii down by one factor so that neighbouring corners never overlap.
        val factor = minOf(1f, width / (sourceRadii[0] + sourceRadii[2]), width / (sourceRadii[4] + sourceRadii[6]), height / (sourceRadii[1] + sourceRadii[7]), height / (sourceRadii[3] + sourceRadii[5]))
        // Example: width 100 with top radii 80 and 80 gives 100 / 160 = 0.625, so every radius on
        // every corner shrinks to 0.625 of its value and the top ones become 50. A pair summing to
        // zero divides to infinity, which minOf ignores.
        for (i in outerRadii.indices) outerRadii[i] = sourceRadii[i] * factor
        outer.addRoundRect(bounds, outerRadii, Path.Direction.CW)
        // The width can't exceed the box's short side: a thickness of 30 on a 100 × 20 box becomes
        // 20.
        val thick = min(thicknessPx, min(width, height))
        // Example: a 40 × 20 box with thickness 10 reaches 20 / 2, so stroke becomes the filled
        // box rather than a ring.
        if (placement == "FULL" && thick >= min(width, height) / 2f) {
            // A ring this thick swallows its own hole, so the whole shape is filled.
            paint.style = Paint.Style.FILL
            stroke.set(outer)
            return
        }
        // With hooks, each edge named by the placement becomes its own closed filled contour. A
        // placement that matches none of the branches below leaves stroke empty.
        if (placement != "FULL" && hooks) {
            paint.style = Paint.Style.FILL
            val left = bounds.left
            val top = bounds.top
            val right = bounds.right
            val bottom = bounds.bottom
            if (placement == "TOP" || placement == "TOP_BOTTOM") {
                // TOP and BOTTOM hooks reach down a sixth of the height, for example 20 px on a
                // 120 px box.
                addTopRibbon(left, top, right, bottom, thick, height / HOOK_SHARE)
            }
            if (placement == "BOTTOM" || placement == "TOP_BOTTOM") {
                addBottomRibbon(left, top, right, bottom, thick, height / HOOK_SHARE)
            }
            if (placement == "SIDES") {
                // SIDES hooks reach sideways instead, a sixth of the width.
                val reach = width / HOOK_SHARE
                addLeftRibbon(left, top, right, bottom, thick, reach, capsule)
                addRightRibbon(left, top, right, bottom, thick, reach, capsule)
            }
            return
        }
        // Reached by FULL below the fill threshold and by every placement with hooks off.
        buildUniformStroke(thick, placement, capsule)
    }

    /**
     * Strokes a centre line inset by half the width, so the stroke's outer edge lies on the box
     * edge. The arcs use outerRadii minus that inset so they stay concentric with the clip.
     * Example: width 4 turns radius 12 into 10 and radius 1 into 0.
     */
    private fun buildUniformStroke(thick: Float, placement: String, capsule: Boolean) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thick
        val inset = thick / 2f
        val l = bounds.left + inset
        val t = bounds.top + inset
        val r = bounds.right - inset
        val b = bounds.bottom - inset
        for (i in radii.indices) radii[i] = (outerRadii[i] - inset).coerceAtLeast(0f)
        if (placement == "FULL") {
            stroke.addRoundRect(l, t, r, b, radii, Path.Direction.CW)
            return
        }

        if (placement == "TOP" || placement == "TOP_BOTTOM") {
            // forceMoveTo true starts a new open contour at the left end of the top-left arc, so
            // in TOP_BOTTOM the two edges stay separate strokes and are not joined down the sides.
            if (radii[0] > 0f && radii[1] > 0f) {
                stroke.arcTo(l, t, l + radii[0] * 2f, t + radii[1] * 2f, 180f, 90f, true)
            } else {
                // When only one radius of the pair is zero, the corner becomes a straight
                // diagonal. When both are zero, it collapses to the corner point.
                stroke.moveTo(l, t + radii[1])
                stroke.lineTo(l + radii[0], t)
            }
            stroke.lineTo(r - radii[2], t)
            // Sweeps clockwise from the top (270°) to the right side and ends at (r, t +
            // radii[3]). corner falls back to a straight line when the arc box is flat.
            corner(r - radii[2] * 2f, t, r, t + radii[3] * 2f, 270f, r, t + radii[3])
        }
        if (placement == "BOTTOM" || placement == "TOP_BOTTOM") {
            if (radii[4] > 0f && radii[5] > 0f) {
                // Mirrors the top edge: it starts on the right side at 0° and ends on the bottom.
                stroke.arcTo(r - radii[4] * 2f, b - radii[5] * 2f, r, b, 0f, 90f, true)
            } else {
                stroke.moveTo(r, b - radii[5])
                stroke.lineTo(r - radii[4], b)
            }
            stroke.lineTo(l + radii[6], b)
            corner(l, b - radii[7] * 2f, l + radii[6] * 2f, b, 90f, l, b - radii[7])
        }
        // The left contour starts on the top edge where the top-left arc meets it and sweeps −90°
        // to the left side. It runs down, then sweeps −90° from 180° to the bottom edge. The right
        // contour does the same with positive sweeps, so each side covers both of its quarter
        // arcs.
        if (placement == "SIDES" && capsule) {
            stroke.moveTo(l + radii[0], t)
            corner(l, t, l + radii[0] * 2f, t + radii[1] * 2f, 270f, l, t + radii[1], -90f)
            stroke.lineTo(l, b - radii[7])
            corner(l, b - radii[7] * 2f, l + radii[6] * 2f, b, 180f, l + radii[6], b, -90f)
            stroke.moveTo(r - radii[2], t)
            corner(r - radii[2] * 2f, t, r, t + radii[3] * 2f, 270f, r, t + radii[3])
            stroke.lineTo(r, b - radii[5])
            corner(r - radii[4] * 2f, b - radii[5] * 2f, r, b, 0f, r - radii[4], b)
            return
        }
        if (placement == "SIDES") {
            // Without capsule only the straight parts between the arcs are stroked; with zero
            // radii they run the full inset height.
            stroke.moveTo(l, t + radii[1])
            stroke.lineTo(l, b - radii[7])
            stroke.moveTo(r, t + radii[3])
            stroke.lineTo(r, b - radii[5])
        }
    }

    /**
     * Adds a line to the point on the corner ellipse at angle [rad], moved inward along the
     * ellipse's normal by [w] and clamped to the given box.
     */
    private fun innerCornerPoint(
        arcCx: Float,
        arcCy: Float,
        rx: Float,
        ry: Float,
        rad: Double,
        w: Float,
        minX: Float,
        maxX: Float,
        minY: Float,
        maxY: Float,
    ) {
        val cosA = kotlin.math.cos(rad).toFloat()
        val sinA = kotlin.math.sin(rad).toFloat()
        // Point on the corner arc.
        val paintX = arcCx + rx * cosA
        // Example for a circle of radius 10 at 270°: cos is 0 and sin is −1, so the arc point is
        // (cx, cy − 10) on the top edge. The normal is (0, 1), which moves the point w straight
        // down.
        val paintY = arcCy + ry * sinA
        // Inward normal of the arc at rad: (-ry cosA, -rx sinA), normalised; falls back to
        // the radial direction when the ellipse degenerates.
        val extX = -ry * cosA
        val extY = -rx * sinA
        val extLen = hypot(extX.toDouble(), extY.toDouble()).toFloat()
        val jx: Float
        val jy: Float
        if (extLen > 1e-6f) {
            jx = extX / extLen
            jy = extY / extLen
        } else {
            jx = -cosA
            jy = -sinA
        }
        // The box keeps each hook in its own half of the run, for example x ≥ runCenter for a
        // right hook. On a short run the inner edges of two hooks therefore can't cross, and every
        // point stays inside the bounds.
        stroke.lineTo((paintX + jx * w).coerceIn(minX, maxX), (paintY + jy * w).coerceIn(minY, maxY))
    }

    /**
     * Length of the straight run over which the ribbon narrows before a corner whose radius
     * is small compared with the stroke width; zero when no narrowing is needed.
     */
    private fun leadInLength(thick: Float, radius: Float, straightSpan: Float): Float {
        // Example: width 20 at a corner of radius 10 exceeds 10 × 0.6 = 6. The lead-in is then (20
        // − 6) × 1.1 = 15.4, capped at 0.35 of the straight span (35 for a span of 100).
        if (radius <= 0f || straightSpan <= 0f || thick <= radius * HIGH_WIDTH_RATIO) return 0f
        return min((thick - radius * HIGH_WIDTH_RATIO) * LEAD_IN_FACTOR, straightSpan * MAX_LEAD_SHARE)
    }

    /** Ribbon width where it enters the corner arc. */
    private fun cornerEntryWidth(thick: Float, radius: Float, lead: Float): Float =
        if (lead > 0f) thick * (radius / thick).coerceIn(MIN_CORNER_WIDTH_SHARE, 1f) else thick

    /**
     * Builds one closed filled contour for the top edge. The outer side is traced left to right
     * along the top-left hook, the top edge and the top-right hook. The inner side then comes back
     * right to left, narrowing to a point at each hook tip, so the band fades out around the
     * corners.
     */
    private fun addTopRibbon(l: Float, t: Float, r: Float, b: Float, thick: Float, reachY: Float) {
        // A corner counts as rounded only if both of its radii are positive; otherwise its x and y
        // are treated as zero.
        val tlHas = outerRadii[0] > 0f && outerRadii[1] > 0f
        val trHas = outerRadii[2] > 0f && outerRadii[3] > 0f
        val tlX = if (tlHas) outerRadii[0] else 0f
        val tlY = if (tlHas) outerRadii[1] else 0f
        val trX = if (trHas) outerRadii[2] else 0f
        val trY = if (trHas) outerRadii[3] else 0f
        // The sweep follows the vertical radius, because the hook has to come reachY down the
        // side.
        val tlSweep = if (tlHas) hookSweep(tlY, reachY) else 0f
        val trSweep = if (trHas) hookSweep(trY, reachY) else 0f
        val nearRunLeft = l + tlX
        val nearRunRight = r - trX
        // Midpoint of the straight run; neither end's inner points may pass it.
        val runCenter = (nearRunLeft + nearRunRight) / 2f
        val innerRun = (nearRunRight - nearRunLeft).coerceAtLeast(0f)
        // Example: width 8 gives a square-end taper of 12, unless the straight run is shorter than
        // 24.
        val walkLimit = min(thick * SQUARE_TAPER_RATIO, innerRun / 2f)
        val trLead = if (trHas) leadInLength(thick, min(trX, trY), innerRun) else 0f
        val tlLead = if (tlHas) leadInLength(thick, min(tlX, tlY), innerRun) else 0f
        // With a lead-in, the entry width shrinks toward the radius but not below 0.55 of the
        // stroke: width 20 at radius 10 enters the corner 11 wide. Without a lead-in it enters at
        // full width.
        val trReach = if (trHas) cornerEntryWidth(thick, min(trX, trY), trLead) else thick
        val tlReach = if (tlHas) cornerEntryWidth(thick, min(tlX, tlY), tlLead) else thick
        // Outer edge: left hook, top run, right hook.
        if (tlHas) {
            // Starts a new contour at the hook tip, angle 270° − tlSweep, and sweeps up to the top
            // of the arc.
            stroke.arcTo(l, t, l + 2f * tlX, t + 2f * tlY, 270f - tlSweep, tlSweep, true)
        } else {
            stroke.moveTo(l, t)
        }
        stroke.lineTo(nearRunRight, t)
        if (trHas) {
            // forceMoveTo false keeps the arc joined to the top run, continuing clockwise down to
            // the right hook tip.
            stroke.arcTo(r - 2f * trX, t, r, t + 2f * trY, 270f, trSweep, false)
        }
        // Inner edge back from the right end.
        if (trHas) {
            // u runs from 23/24 down to 0, going from near the hook tip back to the top, and
            // taper(u) grows the offset from almost nothing to trReach. u = 1 is skipped because
            // the outer arc already ends at the tip, where the width is zero.
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                val hw = trReach * taper(u)
                innerCornerPoint(nearRunRight, t + trY, trX, trY, Math.toRadians((u * trSweep + 270f).toDouble()), hw, runCenter, r, t, b)
            }
            // Widens back from the corner entry width to the full stroke width over trLead, moving
            // left from the corner; smoothStep flattens both ends of the change.
            if (trLead > 0f) {
                val n = LEAD_STEPS
                for (i in 1..n) {
                    val u = i.toFloat() / n
                    val hw = trReach + (thick - trReach) * smoothStep(u)
                    stroke.lineTo((nearRunRight - u * trLead).coerceAtLeast(runCenter), (t + hw).coerceAtMost(b))
                }
            }
        } else if (walkLimit > 0f) {
            // Square right end: the inner edge walks back from r by walkLimit while the width
            // grows from near zero to thick, so the end comes to a point at the box corner.
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                stroke.lineTo(r - (1f - u) * walkLimit, (t + taper(u) * thick).coerceAtMost(b))
            }
        } else {
            // No room to taper: square end.
            stroke.lineTo(r, (t + thick).coerceAtMost(b))
        }
        if (tlHas) {
            if (tlLead > 0f) {
                val n = LEAD_STEPS
                // Narrows from full width to tlReach as it nears the left arc. u stops short of 1
                // because the taper below starts at that same point.
                for (i in 0 until n) {
                    val u = i.toFloat() / n
                    val hw = thick - (thick - tlReach) * smoothStep(u)
                    stroke.lineTo((nearRunLeft + (1f - u) * tlLead).coerceAtMost(runCenter), (t + hw).coerceAtMost(b))
                }
            }
            val steps = TAPER_STEPS
            // Includes u = 1, whose offset is zero, so the last point lands on the hook tip where
            // the contour began and close() seals it without a step.
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                val hw = tlReach * taper(u)
                innerCornerPoint(nearRunLeft, t + tlY, tlX, tlY, Math.toRadians((270f - u * tlSweep).toDouble()), hw, l, runCenter, t, b)
            }
        } else if (walkLimit > 0f) {
            // Mirror of the square right end, finishing at the left box corner.
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                stroke.lineTo(l + (1f - u) * walkLimit, (t + taper(u) * thick).coerceAtMost(b))
            }
        } else {
            // No room to taper, so the ribbon's full width ends flat at the left edge.
            stroke.lineTo(l, (t + thick).coerceAtMost(b))
        }
        stroke.close()
    }

    /**
     * Mirror of addTopRibbon for the bottom edge. The outer side runs right to left along the
     * bottom-right hook, the bottom edge and the bottom-left hook. The inner side returns left to
     * right, with offsets going up from b.
     */
    private fun addBottomRibbon(l: Float, t: Float, r: Float, b: Float, thick: Float, reachY: Float) {
        val brHas = outerRadii[4] > 0f && outerRadii[5] > 0f
        val blHas = outerRadii[6] > 0f && outerRadii[7] > 0f
        val brX = if (brHas) outerRadii[4] else 0f
        val brY = if (brHas) outerRadii[5] else 0f
        val blX = if (blHas) outerRadii[6] else 0f
        val blY = if (blHas) outerRadii[7] else 0f
        val brSweep = if (brHas) hookSweep(brY, reachY) else 0f
        val blSweep = if (blHas) hookSweep(blY, reachY) else 0f
        val nearRunLeft = l + blX
        val nearRunRight = r - brX
        val runCenter = (nearRunLeft + nearRunRight) / 2f
        val innerRun = (nearRunRight - nearRunLeft).coerceAtLeast(0f)
        val walkLimit = min(thick * SQUARE_TAPER_RATIO, innerRun / 2f)
        val blLead = if (blHas) leadInLength(thick, min(blX, blY), innerRun) else 0f
        val brLead = if (brHas) leadInLength(thick, min(brX, brY), innerRun) else 0f
        val blReach = if (blHas) cornerEntryWidth(thick, min(blX, blY), blLead) else thick
        val brReach = if (brHas) cornerEntryWidth(thick, min(brX, brY), brLead) else thick
        // Outer edge: right hook, bottom run, left hook.
        if (brHas) {
            // Starts at the bottom-right hook tip, angle 90° − brSweep, and sweeps clockwise to
            // the bottom of the arc.
            stroke.arcTo(r - 2f * brX, b - 2f * brY, r, b, 90f - brSweep, brSweep, true)
        } else {
            stroke.moveTo(r, b)
        }
        stroke.lineTo(nearRunLeft, b)
        if (blHas) {
            // Continues clockwise from the bottom toward the left side, ending at the hook tip at
            // 90° + blSweep.
            stroke.arcTo(l, b - 2f * blY, l + 2f * blX, b, 90f, blSweep, false)
        }
        // Inner edge back from the left end.
        if (blHas) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                val hw = blReach * taper(u)
                // The arc centre sits blY above the bottom, and points are kept in the left half
                // of the run and within the box height.
                innerCornerPoint(nearRunLeft, b - blY, blX, blY, Math.toRadians((u * blSweep + 90f).toDouble()), hw, l, runCenter, t, b)
            }
            if (blLead > 0f) {
                val n = LEAD_STEPS
                for (i in 1..n) {
                    val u = i.toFloat() / n
                    val hw = blReach + (thick - blReach) * smoothStep(u)
                    stroke.lineTo((nearRunLeft + u * blLead).coerceAtMost(runCenter), (b - hw).coerceAtLeast(t))
                }
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                stroke.lineTo(l + (1f - u) * walkLimit, (b - taper(u) * thick).coerceAtLeast(t))
            }
        } else {
            stroke.lineTo(l, (b - thick).coerceAtLeast(t))
        }
        if (brHas) {
            if (brLead > 0f) {
                val n = LEAD_STEPS
                for (i in 0 until n) {
                    val u = i.toFloat() / n
                    val hw = thick - (thick - brReach) * smoothStep(u)
                    stroke.lineTo((nearRunRight - (1f - u) * brLead).coerceAtLeast(runCenter), (b - hw).coerceAtLeast(t))
                }
            }
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                val hw = brReach * taper(u)
                innerCornerPoint(nearRunRight, b - brY, brX, brY, Math.toRadians((90f - u * brSweep).toDouble()), hw, runCenter, r, t, b)
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                stroke.lineTo(r - (1f - u) * walkLimit, (b - taper(u) * thick).coerceAtLeast(t))
            }
        } else {
            stroke.lineTo(r, (b - thick).coerceAtLeast(t))
        }
        stroke.close()
    }

    /**
     * SIDES ribbon for the left edge. The outer side runs from the bottom-left hook up the left
     * edge to the top-left hook. The inner side returns downward, with offsets moving right from
     * l.
     */
    private fun addLeftRibbon(l: Float, t: Float, r: Float, b: Float, thick: Float, reachX: Float, capsule: Boolean) {
        val tlHas = outerRadii[0] > 0f && outerRadii[1] > 0f
        val blHas = outerRadii[6] > 0f && outerRadii[7] > 0f
        val tlX = if (tlHas) outerRadii[0] else 0f
        val tlY = if (tlHas) outerRadii[1] else 0f
        val blX = if (blHas) outerRadii[6] else 0f
        val blY = if (blHas) outerRadii[7] else 0f
        // Here the sweep follows the horizontal radius, because the hook has to reach reachX
        // across. capsule forces the full 90°, so the tip lands on the top or bottom edge.
        val tlSweep = if (!tlHas) 0f else if (capsule) 90f else hookSweep(tlX, reachX)
        val blSweep = if (!blHas) 0f else if (capsule) 90f else hookSweep(blX, reachX)
        val nearRunTop = t + tlY
        val nearRunBottom = b - blY
        val runCenter = (nearRunTop + nearRunBottom) / 2f
        val innerRun = (nearRunBottom - nearRunTop).coerceAtLeast(0f)
        val walkLimit = min(thick * SQUARE_TAPER_RATIO, innerRun / 2f)
        val tlLead = if (tlHas) leadInLength(thick, min(tlX, tlY), innerRun) else 0f
        val blLead = if (blHas) leadInLength(thick, min(blX, blY), innerRun) else 0f
        val tlReach = if (tlHas) cornerEntryWidth(thick, min(tlX, tlY), tlLead) else thick
        val blReach = if (blHas) cornerEntryWidth(thick, min(blX, blY), blLead) else thick
        // Outer edge: bottom hook, left run, top hook.
        if (blHas) {
            // Angle 180° − blSweep lies between the bottom (90°) and the left side (180°); the arc
            // sweeps clockwise to the left side.
            stroke.arcTo(l, b - 2f * blY, l + 2f * blX, b, 180f - blSweep, blSweep, true)
        } else {
            stroke.moveTo(l, b)
        }
        stroke.lineTo(l, nearRunTop)
        if (tlHas) {
            stroke.arcTo(l, t, l + 2f * tlX, t + 2f * tlY, 180f, tlSweep, false)
        }
        // Inner edge back from the top end.
        if (tlHas) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                val hw = tlReach * taper(u)
                innerCornerPoint(l + tlX, nearRunTop, tlX, tlY, Math.toRadians((u * tlSweep + 180f).toDouble()), hw, l, r, t, runCenter)
            }
            if (tlLead > 0f) {
                val n = LEAD_STEPS
                for (i in 1..n) {
                    val u = i.toFloat() / n
                    val hw = tlReach + (thick - tlReach) * smoothStep(u)
                    stroke.lineTo((l + hw).coerceAtMost(r), (nearRunTop + u * tlLead).coerceAtMost(runCenter))
                }
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                stroke.lineTo((l + taper(u) * thick).coerceAtMost(r), t + (1f - u) * walkLimit)
            }
        } else {
            stroke.lineTo((l + thick).coerceAtMost(r), t)
        }
        if (blHas) {
            if (blLead > 0f) {
                val n = LEAD_STEPS
                for (i in 0 until n) {
                    val u = i.toFloat() / n
                    val hw = thick - (thick - blReach) * smoothStep(u)
                    stroke.lineTo((l + hw).coerceAtMost(r), (nearRunBottom - (1f - u) * blLead).coerceAtLeast(runCenter))
                }
            }
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                val hw = blReach * taper(u)
                innerCornerPoint(l + blX, nearRunBottom, blX, blY, Math.toRadians((180f - u * blSweep).toDouble()), hw, l, r, runCenter, b)
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                stroke.lineTo((l + taper(u) * thick).coerceAtMost(r), b - (1f - u) * walkLimit)
            }
        } else {
            stroke.lineTo((l + thick).coerceAtMost(r), b)
        }
        stroke.close()
    }

    /**
     * Right-edge counterpart of addLeftRibbon. The outer side runs top to bottom and the inner
     * side returns upward, with offsets moving left from r.
     */
    private fun addRightRibbon(l: Float, t: Float, r: Float, b: Float, thick: Float, reachX: Float, capsule: Boolean) {
        val trHas = outerRadii[2] > 0f && outerRadii[3] > 0f
        val brHas = outerRadii[4] > 0f && outerRadii[5] > 0f
        val trX = if (trHas) outerRadii[2] else 0f
        val trY = if (trHas) outerRadii[3] else 0f
        val brX = if (brHas) outerRadii[4] else 0f
        val brY = if (brHas) outerRadii[5] else 0f
        val trSweep = if (!trHas) 0f else if (capsule) 90f else hookSweep(trX, reachX)
        val brSweep = if (!brHas) 0f else if (capsule) 90f else hookSweep(brX, reachX)
        val nearRunTop = t + trY
        val nearRunBottom = b - brY
        val runCenter = (nearRunTop + nearRunBottom) / 2f
        val innerRun = (nearRunBottom - nearRunTop).coerceAtLeast(0f)
        val walkLimit = min(thick * SQUARE_TAPER_RATIO, innerRun / 2f)
        val brLead = if (brHas) leadInLength(thick, min(brX, brY), innerRun) else 0f
        val trLead = if (trHas) leadInLength(thick, min(trX, trY), innerRun) else 0f
        val brReach = if (brHas) cornerEntryWidth(thick, min(brX, brY), brLead) else thick
        val trReach = if (trHas) cornerEntryWidth(thick, min(trX, trY), trLead) else thick
        // Outer edge: top hook, right run, bottom hook.
        if (trHas) {
            // Uses 360° rather than 0°, so 360° − trSweep is a start angle above the right side.
            stroke.arcTo(r - 2f * trX, t, r, t + 2f * trY, 360f - trSweep, trSweep, true)
        } else {
            stroke.moveTo(r, t)
        }
        stroke.lineTo(r, nearRunBottom)
        if (brHas) {
            stroke.arcTo(r - 2f * brX, b - 2f * brY, r, b, 0f, brSweep, false)
        }
        // Inner edge back from the bottom end.
        if (brHas) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                val hw = brReach * taper(u)
                // Angles run from near brSweep back to 0°, the right side of the bottom-right arc.
                innerCornerPoint(r - brX, nearRunBottom, brX, brY, Math.toRadians((u * brSweep).toDouble()), hw, l, r, runCenter, b)
            }
            if (brLead > 0f) {
                val n = LEAD_STEPS
                for (i in 1..n) {
                    val u = i.toFloat() / n
                    val hw = brReach + (thick - brReach) * smoothStep(u)
                    stroke.lineTo((r - hw).coerceAtLeast(l), (nearRunBottom - u * brLead).coerceAtLeast(runCenter))
                }
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in steps - 1 downTo 0) {
                val u = i.toFloat() / steps
                stroke.lineTo((r - taper(u) * thick).coerceAtLeast(l), b - (1f - u) * walkLimit)
            }
        } else {
            stroke.lineTo((r - thick).coerceAtLeast(l), b)
        }
        if (trHas) {
            if (trLead > 0f) {
                val n = LEAD_STEPS
                for (i in 0 until n) {
                    val u = i.toFloat() / n
                    val hw = thick - (thick - trReach) * smoothStep(u)
                    stroke.lineTo((r - hw).coerceAtLeast(l), (nearRunTop + (1f - u) * trLead).coerceAtMost(runCenter))
                }
            }
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                val hw = trReach * taper(u)
                innerCornerPoint(r - trX, nearRunTop, trX, trY, Math.toRadians((360f - u * trSweep).toDouble()), hw, l, r, t, runCenter)
            }
        } else if (walkLimit > 0f) {
            val steps = TAPER_STEPS
            for (i in 0..steps) {
                val u = i.toFloat() / steps
                stroke.lineTo((r - taper(u) * thick).coerceAtLeast(l), t + (1f - u) * walkLimit)
            }
        } else {
            stroke.lineTo((r - thick).coerceAtLeast(l), t)
        }
        stroke.close()
    }

    /**
     * Appends a connected arc to stroke. When the arc box has no width or height, such as a radius
     * that became zero after the inset, it draws a straight line to (endX, endY) instead.
     */
    private fun corner(l: Float, t: Float, r: Float, b: Float, start: Float, endX: Float, endY: Float, sweep: Float = 90f) {
        if (r > l && b > t) {
            stroke.arcTo(l, t, r, b, start, sweep, false)
        } else {
            stroke.lineTo(endX, endY)
        }
    }

    /** Arc angle, in degrees, a hook covers so that it reaches [reach] into a corner of [radius]. */
    private fun hookSweep(radius: Float, reach: Float): Float {
        // A radius at or below the reach is covered entirely, so the hook turns the whole quarter.
        if (radius <= reach) return 90f
        // At sweep θ the arc has moved radius × (1 − cos θ) away from the straight run, and
        // solving for reach gives acos(1 − reach / radius). Example: radius 30 and reach 15 give
        // acos(0.5) = 60°.
        return Math.toDegrees(kotlin.math.acos(1.0 - reach / radius)).toFloat()
    }

    fun draw(canvas: Canvas, color: Int) {
        // A fully transparent colour, or an empty path before a valid set, draws nothing.
        if (Color.alpha(color) == 0 || stroke.isEmpty) return
        paint.color = color
        drawStroke(canvas)
    }

    /**
     * Two or more colours with at least one visible draw a gradient. Otherwise the first colour is
     * drawn solid, which for an all-transparent list draws nothing. An empty list draws nothing.
     */
    fun draw(canvas: Canvas, colors: List<Int>) {
        when {
            colors.size >= 2 && colors.any { Color.alpha(it) != 0 } -> {
                if (stroke.isEmpty) return
                // Placement picks the gradient axis.
                paint.shader = gradient(colors)
                // Opaque paint colour, so the paint's own alpha does not scale the gradient's
                // colours.
                paint.color = Color.BLACK
                try {
                    drawStroke(canvas)
                } finally {
                    // Clearing the shader in finally keeps a later solid draw from reusing the
                    // gradient, even if drawing throws.
                    paint.shader = null
                }
            }
            colors.isNotEmpty() -> draw(canvas, colors.first())
        }
    }

    /**
     * Returns the memoised shader while the colours, axis and bounds are unchanged; otherwise it
     * builds a new one spanning bounds.
     */
    private fun gradient(colors: List<Int>): LinearGradient {
        val direction = when (lastPlacement) {
            "SIDES" -> Blend.DOWN    // top to bottom
            "FULL" -> Blend.DIAGONAL // top-left to bottom-right
            else -> Blend.ACROSS     // left to right
        }
        gradient?.let {
            if (colors == gradientColors && direction == gradientDirection && bounds == gradientBounds) return it
        }
        // DOWN keeps x fixed and runs top to bottom, ACROSS keeps y fixed and runs left to right,
        // and DIAGONAL runs corner to corner.
        val endX = if (direction == Blend.DOWN) bounds.left else bounds.right
        val endY = if (direction == Blend.ACROSS) bounds.top else bounds.bottom
        // Null positions spread the colours evenly; CLAMP extends the end colours past the span.
        return LinearGradient(bounds.left, bounds.top, endX, endY, colors.toIntArray(), null, Shader.TileMode.CLAMP).also {
            gradient = it
            gradientColors = colors.toList()
            gradientDirection = direction
            gradientBounds.set(bounds)
        }
    }

    /**
     * Clips to the rounded box before painting, so parts of the ribbon or stroke outside it are
     * cut off. Restoring to the saved count in finally undoes the clip even if drawing throws.
     */
    private fun drawStroke(canvas: Canvas) {
        val saved = canvas.save()
        try {
            canvas.clipPath(outer)
            canvas.drawPath(stroke, paint)
        } finally {
            canvas.restoreToCount(saved)
        }
    }

    /**
     * Eases from 0 to 1 with zero slope at both ends, for example 0.25 gives 0.156 and 0.5 gives
     * 0.5.
     */
    private fun smoothStep(t: Float): Float = t * t * (3f - 2f * t)

    // Falls from 1 at u = 0 to 0 at u = 1.
    private fun taper(u: Float): Float {
        // Example: u = 0.5 gives (1 − 0.25)² = 0.5625, so a hook keeps over half its width midway
        // and thins fast near the tip.
        val base = 1f - u * u
        return base * base
    }

    /**
     * Gradient axis, chosen from the placement.
     */
    private enum class Blend { DIAGONAL, ACROSS, DOWN }

    private companion object {
        // Hooks reach a sixth of the box height (TOP/BOTTOM) or width (SIDES).
        const val HOOK_SHARE = 6f
        // A ribbon end without a rounded corner tapers over up to 1.5× the stroke width.
        const val SQUARE_TAPER_RATIO = 1.5f
        // Points along a lead-in.
        const val LEAD_STEPS = 10
        // Points along a corner taper.
        const val TAPER_STEPS = 24
        /**
         * Turns the stroke width in excess of the radius share into the lead-in length.
         */
        const val LEAD_IN_FACTOR = 1.1f
        /**
         * Caps each lead-in at this share of the straight run, so the two lead-ins of one run, at
         * most 0.7 of it together, never overlap.
         */
        const val MAX_LEAD_SHARE = 0.35f
        // Narrowest corner entry width, as a share of the stroke width.
        const val MIN_CORNER_WIDTH_SHARE = 0.55f
        // A lead-in is needed once the stroke is wider than this share of the corner radius.
        const val HIGH_WIDTH_RATIO = 0.6f
    }
}
