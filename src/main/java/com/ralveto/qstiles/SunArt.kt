package com.ralveto.qstiles

/** Sun (brightness) art: asset matching, level choice and layout. */
object SunArt {
    /** Art levels. */
    const val LOW = 0
    const val MEDIUM = 1
    const val FULL = 2

    fun isSunAsset(name: String?): Boolean =
        name?.substringAfterLast('/')?.startsWith("brightness_icon") == true

    /**
     * Art is drawn only when mediaText holds a value.
     */
    fun drawsArt(link: ThemeLink): Boolean = link.mediaText !== null

    /**
     * At or below 0.2 is low and at or above 0.8 is full; NaN counts as low.
     */
    fun levelFor(p: Float): Int = when {
        p.isNaN() -> LOW
        p <= 0.2f -> LOW
        p >= 0.8f -> FULL
        else -> MEDIUM
    }

    /** Centred square with the short side as its side. */
    fun artBox(width: Int, height: Int): IntArray? {
        if (width <= 0 || height <= 0) return null
        // For example, 100 by 60 gives side 60 and box 20, 0, 80, 60.
        val side = minOf(width, height)
        val x = (width - side) / 2
        val y = (height - side) / 2
        return intArrayOf(x, y, x + side, y + side)
    }
}
