package com.ralveto.qstiles

/**
 * Pure helpers for tile artwork.
 *
 * Every branch of the tile pipeline rests on one judgement:
 * *does this icon have colour, or is it monochrome?*
 *
 * Those decisions live here as plain data-in, value-out functions:
 * no Android types, no framework calls, so they stay unit-testable
 * on the host.
 */
internal object TileArt {

    /** Minimum opaque pixels before a bitmap is judged at all. */
    const val MIN_VISIBLE = 16

    /** Opaqueness needed for a pixel to count. */
    const val MIN_ALPHA = 128

    /**
     * RGB spread that makes a pixel *coloured*. Greys sit inside
     * anti-aliasing noise; anything beyond it was drawn with
     * intent.
     */
    const val MIN_CHROMA = 40

    /**
     * Fraction of visible pixels that must be coloured before
     * anything is baked into a layer.
     */
    const val MIN_COLOURED_SHARE = 0.08

    /** Largest edge treated as icon-sized. */
    const val MAX_ICON_PX = 320

    /** Default depth to look through wrappers before giving up. */
    const val MAX_WRAP_DEPTH = 4

    /** Simple-name suffix of the volume-row icon views. */
    private const val VOLUME_ICON = "VolumeIcon"

    /**
     * Judge a bitmap's pixels: coloured enough to bake, or not?
     *
     * [pixels] are ARGB ints.
     */
    fun hasColour(pixels: IntArray): Boolean {
        var considered = 0
        var coloured = 0
        for (argb in pixels) {
            // ushr keeps the alpha byte unsigned. An opaque pixel is a negative Int, so shr would
            // yield -1 and fail the test. Pixels below MIN_ALPHA count as neither visible nor
            // coloured.
            if ((argb ushr 24) < MIN_ALPHA) continue
            considered++
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // Chroma is the channel spread. (200,180,170) spreads 30 and counts as grey;
            // (200,120,100) spreads 100 and counts as coloured.
            if (maxOf(r, g, b) - minOf(r, g, b) >= MIN_CHROMA) coloured++
        }
        // An empty array, or fewer than 16 visible pixels, is never judged coloured.
        if (considered < MIN_VISIBLE) return false
        // With 100 visible pixels, 8 must be coloured (100 × 0.08 = 8.0).
        return coloured >= considered * MIN_COLOURED_SHARE
    }

    /**
     * Dig through wrappers from [start], at most [maxDepth] steps.
     *
     * [inner] unwraps one level at a time; the walk stops when it
     * yields null or the same object, keeping the last one found.
     */
    fun <T : Any> innermost(start: T, maxDepth: Int = MAX_WRAP_DEPTH, inner: (T) -> T?): T {
        var current = start
        repeat(maxDepth) {
            val next = inner(current) ?: return current
            // A wrapper that returns itself ends the walk here instead of spinning until maxDepth.
            // A maxDepth of 0 or less returns start untouched.
            if (next === current) return current
            current = next
        }
        return current
    }

    /**
     * Should the platform tint be skipped? Only while tinting, with
     * the tile enabled and its art known to be colour ([colourArt]).
     */
    fun skipsTint(tinting: Boolean, enabled: Boolean, colourArt: () -> Boolean?): Boolean =
        tinting && enabled && colourArt() == true

    /**
     * Is [className] one of the SystemUI volume-row icon views?
     *
     * Only classes under `com.android.systemui.` whose simple name
     * ends in `VolumeIcon` match.
     */
    fun isVolumeIconView(className: String): Boolean =
        className.startsWith("com.android.systemui.") &&
            className.substringAfterLast('.').endsWith(VOLUME_ICON)

    /**
     * Pixel coordinates to sample, spread evenly across the bitmap
     * on a grid of at most [grid] × [grid] points, so the cost
     * stays flat at any resolution.
     */
    fun samplePoints(width: Int, height: Int, grid: Int = 48): List<Pair<Int, Int>> {
        if (width <= 0 || height <= 0) return emptyList()
        // Capping steps at the dimension keeps every coordinate distinct and inside 0 until width.
        val stepsX = minOf(grid, width)
        val stepsY = minOf(grid, height)
        return buildList(stepsX * stepsY) {
            for (sy in 0 until stepsY) {
                for (sx in 0 until stepsX) {
                    // Integer division spreads points evenly. At width 100 and grid 48, x runs 0,
                    // 2, 4, 6 … 97.
                    add(Pair(sx * width / stepsX, sy * height / stepsY))
                }
            }
        }
    }

    /** Is this bitmap glyph-sized rather than a container? */
    fun isIconSized(width: Int, height: Int): Boolean =
        width in 1..MAX_ICON_PX && height in 1..MAX_ICON_PX

    /** A toggle is treated like its still only when the still is a Bitmap. */
    fun togglesAsStill(stillIsBitmap: Boolean): Boolean = stillIsBitmap
}
