/*
 * Computes a centered crop rectangle with the target aspect ratio, for cover art, from the bitmap
 * and target sizes.
 */
package com.ralveto.shared

import kotlin.math.roundToInt

/**
 * Crop for the notification cover art: the largest region of a [bw]×[bh] bitmap that has
 * the [w]:[h] aspect, centered in the bitmap.
 *
 * @return `[left, top, right, bottom)` in bitmap pixels; the whole bitmap (sizes clamped to 0)
 *         when any dimension is not positive.
 */
fun notificationCoverCrop(bw: Int, bh: Int, w: Int, h: Int): IntArray {
    if (bw <= 0 || bh <= 0 || w <= 0 || h <= 0) return intArrayOf(0, 0, bw.coerceAtLeast(0), bh.coerceAtLeast(0))
    // Taking the larger ratio makes the crop fill the bitmap along its tighter axis; for example,
    // a 400×300 bitmap with a 1:1 target gives a scale of 1/300, a 300×300 crop, left 50 and top
    // 0.
    val scale = maxOf(w.toFloat() / bw, h.toFloat() / bh)
    val cw = (w / scale).roundToInt().coerceIn(1, bw)
    val ch = (h / scale).roundToInt().coerceIn(1, bh)
    val left = (bw - cw) / 2   // centered, x and y alike
    val top = (bh - ch) / 2
    return intArrayOf(left, top, left + cw, top + ch)
}
