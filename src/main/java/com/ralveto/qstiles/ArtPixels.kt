package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import java.util.WeakHashMap

/**
 * The Android half of looking at art: finding the artwork inside a drawable, and turning its
 * pixels into numbers [ArtFit] works with.
 */
object ArtPixels {

    /** The ceiling for scanning; bigger bitmaps are not scanned. */
    private const val MAX_SCANNED_PIXELS = 1_048_576

    /**
     * Where the art's own content sits in its picture, as fractions matching the picture's
     * size. Scanned once per bitmap. Keyed weakly, so art that is released is not held here.
     */
    private val contents = WeakHashMap<Bitmap, FloatArray>()

    /**
     * Where [bitmap]'s content sits. A bitmap that cannot be scanned is reported as whole.
     */
    fun contentOf(bitmap: Bitmap): FloatArray {
        // Lookup and store take the lock separately, so two threads may both scan one bitmap; the
        // later store replaces the earlier.
        synchronized(contents) { contents[bitmap] }?.let { return it }
        val fractions = ArtFit.fractions(scan(bitmap), bitmap.width, bitmap.height)
        // Unscannable bitmaps are stored as whole too, so they are not scanned again.
        synchronized(contents) { contents[bitmap] = fractions }
        return fractions
    }

    /**
     * The bitmap at the bottom of [drawable], with any wrappers round it undone, or null when
     * there is none or it has been recycled.
     */
    fun artBitmap(drawable: Drawable?): Bitmap? {
        if (drawable == null) return null
        val inner = TileArt.innermost(drawable) { (it as? DrawableWrapper)?.drawable }
        return (inner as? BitmapDrawable)?.bitmap?.takeUnless { it.isRecycled }
    }

    private fun scan(bitmap: Bitmap): IntArray? {
        val width = bitmap.width
        val height = bitmap.height
        if (bitmap.isRecycled || width <= 0 || height <= 0) return null
        // The product is taken in Long so very large dimensions cannot overflow Int and slip under
        // the ceiling.
        if (width.toLong() * height > MAX_SCANNED_PIXELS) return null
        // getPixels cannot read a hardware bitmap, so it is read through a software copy.
        val source = if (bitmap.config == Bitmap.Config.HARDWARE) {
            bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return null
        } else bitmap
        try {
            val pixels = IntArray(width * height)
            source.getPixels(pixels, 0, width, 0, 0, width, height)
            return ArtFit.opaqueBounds(pixels, width, height)
        } finally {
            // Only the copy made here is recycled; the caller's bitmap is left alone.
            if (source != bitmap) source.recycle()
        }
    }
}
