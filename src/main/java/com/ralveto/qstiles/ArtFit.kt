package com.ralveto.qstiles

/**
 * How big to draw a piece of art so its visible artwork fills its space.
 *
 * Each picture's opaque bounds get measured, and that rectangle - the artwork with its empty
 * margin cut away - is what gets fitted.
 *
 * Every rectangle these functions speak is laid out as left, top, right, bottom.
 */
object ArtFit {

    /** Below this a pixel is near enough invisible that it should not weigh in. */
    const val MIN_VISIBLE = 16

    /** What "the whole painted area" means where nothing has been measured yet. */
    private val WHOLE = floatArrayOf(0f, 0f, 1f, 1f)

    /**
     * The smallest rectangle holding every pixel of [pixels] (a [width] x [height] picture) whose
     * alpha is at least [minAlpha], with exclusive right and bottom edges, or null when nothing
     * is visible at all.
     */
    fun opaqueBounds(pixels: IntArray, width: Int, height: Int, minAlpha: Int = MIN_VISIBLE): IntArray? {
        // A buffer shorter than width x height would index past its end, so it counts as nothing
        // measured.
        if (width <= 0 || height <= 0 || pixels.size < width * height) return null
        // Edges start inverted so the first visible pixel replaces all four; right stays -1 only
        // when nothing was visible.
        var right = -1
        var bottom = -1
        var left = width
        var top = height
        for (y in 0 until height) {
            val row = y * width
            for (x in 0 until width) {
                // ushr, not shr, brings the alpha byte down as 0..255; with shr an alpha of 128 or
                // more would come out negative and never count as visible.
                if ((pixels[row + x] ushr 24) >= minAlpha) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }
        if (right < 0) return null
        // Right and bottom are made exclusive, so a lone visible pixel at (3, 5) gives 3, 5, 4, 6.
        return intArrayOf(left, top, right + 1, bottom + 1)
    }

    /** [bounds] as fractions of the picture, so a measurement survives the picture being scaled. */
    fun fractions(bounds: IntArray?, width: Int, height: Int): FloatArray {
        // A copy is returned so a caller writing into the result cannot change WHOLE for everyone.
        if (bounds == null || bounds.size < 4 || width <= 0 || height <= 0) return WHOLE.copyOf()
        return floatArrayOf(
            bounds[0] / width.toFloat(), bounds[1] / height.toFloat(),
            bounds[2] / width.toFloat(), bounds[3] / height.toFloat()
        )
    }

    /** The rectangle holding every one of [parts]. */
    fun union(parts: List<FloatArray>): FloatArray {
        if (parts.isEmpty()) return WHOLE.copyOf()
        return floatArrayOf(
            parts.minOf { it[0] }, parts.minOf { it[1] },
            parts.maxOf { it[2] }, parts.maxOf { it[3] }
        )
    }

    /**
     * Where to draw a picture of [pictureWidth] x [pictureHeight] pixels so that [content] (as
     * fractions of it) fits inside the box from ([boxLeft], [boxTop]) to ([boxRight],
     * [boxBottom]), centred there and not bigger than the box. The rectangle is in whatever
     * units you give it.
     *
     * The whole canvas is used when [content] is null.
     */
    fun place(
        boxLeft: Float, boxTop: Float, boxRight: Float, boxBottom: Float,
        pictureWidth: Int, pictureHeight: Int,
        content: FloatArray? = null
    ): FloatArray? {
        val widthPx = boxRight - boxLeft
        val heightPx = boxBottom - boxTop
        // Written as !(> 0f) so NaN sizes are refused too.
        if (!(widthPx > 0f) || !(heightPx > 0f) || pictureWidth <= 0 || pictureHeight <= 0) return null
        val area = when {
            content == null || content.size < 4 -> WHOLE
            else -> content
        }
        val px = pictureWidth.toFloat()
        val py = pictureHeight.toFloat()
        val areaLeft = area[0] * px
        val areaTop = area[1] * py
        val areaWidth = (area[2] - area[0]) * px
        val areaHeight = (area[3] - area[1]) * py
        if (!(areaWidth > 0f) || !(areaHeight > 0f)) return null
        // The smaller ratio keeps both sides inside the box: content 200 x 200 in a 100 x 50 box
        // gives min(0.5, 0.25) = 0.25.
        val scale = minOf(widthPx / areaWidth, heightPx / areaHeight)
        // The content, not the picture, is centred, so the picture's margins may reach past the
        // box; with no margin the example above lands at 25, 0, 75, 50.
        val x = boxLeft + (widthPx - areaWidth * scale) / 2f - areaLeft * scale
        val y = boxTop + (heightPx - areaHeight * scale) / 2f - areaTop * scale
        return floatArrayOf(x, y, x + px * scale, y + py * scale)
    }

    /** [place] for a destination that wants whole pixels. */
    fun placeRounded(
        boxLeft: Int, boxTop: Int, boxRight: Int, boxBottom: Int,
        pictureWidth: Int, pictureHeight: Int,
        content: FloatArray? = null
    ): IntArray? = place(
        boxLeft.toFloat(), boxTop.toFloat(), boxRight.toFloat(), boxBottom.toFloat(),
        pictureWidth, pictureHeight, content
    )?.let { IntArray(4) { i -> Math.round(it[i]) } }

    /**
     * Grow (or shrink) [box] about its centre by [factor]. A factor that is not positive and
     * finite, or is exactly 1, leaves a plain copy.
     */
    fun scaleAboutCentre(box: IntArray, factor: Float): IntArray {
        // !(factor > 0f) also catches NaN.
        if (!(factor > 0f) || factor.isInfinite() || factor == 1f) return box.copyOf()
        val cx = (box[0] + box[2]) / 2f
        val cy = (box[1] + box[3]) / 2f
        val halfW = (box[2] - box[0]) * factor / 2f
        val halfH = (box[3] - box[1]) * factor / 2f
        return intArrayOf(
            Math.round(cx - halfW), Math.round(cy - halfH),
            Math.round(cx + halfW), Math.round(cy + halfH)
        )
    }
}
