/*
 * Traces hexagon or diamond outlines into an Android Path and maps string keys to those shapes.
 * trace rewinds the path first, so one Path can be reused across draws, and both shapes finish
 * through the left midpoint before closing.
 */
package com.ralveto.shared

import android.graphics.Path

/**
 * The shapes a pin key can take.
 */
enum class PinKeyPolygon {
    HEXAGON, DIAMOND;

    /**
     * Fills [path] with this polygon over the rect `[left, left + width) × [top, top + height)`.
     * The hexagon's top and bottom edges span the middle half of the rect; the diamond's
     * corners sit at the midpoints of the rect's sides.
     */
    fun trace(path: Path, left: Float, top: Float, width: Float, height: Float) {
        path.rewind()
        // A degenerate rect leaves the path empty.
        if (width <= 0f || height <= 0f) return
        val right = left + width
        val bottom = top + height
        val vMid = top + height / 2f
        when (this) {
            HEXAGON -> {
                // For width 40, the top edge runs from left+10 to left+30, leaving points at the
                // left and right midpoints.
                val q = width * 0.25f
                path.moveTo(left + q, top); path.lineTo(left + 3f * q, top)
                path.lineTo(right, vMid)
                path.lineTo(left + 3f * q, bottom); path.lineTo(left + q, bottom)
            }
            DIAMOND -> {
                val hMid = left + width / 2f
                path.moveTo(hMid, top); path.lineTo(right, vMid)
                path.lineTo(hMid, bottom)
            }
        }
        path.lineTo(left, vMid)
        path.close()
    }

    companion object {
        /**
         * Matching is exact and case-sensitive; any other key gives null.
         */
        fun fromKey(key: String): PinKeyPolygon? = when (key) {
            "hexagon" -> HEXAGON
            "diamond" -> DIAMOND
            else -> null
        }
    }
}
