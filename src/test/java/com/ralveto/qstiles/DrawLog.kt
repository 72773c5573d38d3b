package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * A canvas that notes what is drawn on it: each bitmap with its paint's alpha, each plain fill, and
 * the colour filter of each layer saved.
 */
class DrawLog : Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
    class Drawn(val bitmap: Bitmap, val alpha: Int)

    val bitmaps = mutableListOf<Drawn>()
    val fills = mutableListOf<Int>()
    val layerFilters = mutableListOf<ColorFilter?>()

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: Rect, paint: Paint?) {
        bitmaps += Drawn(bitmap, paint?.alpha ?: 255)
        super.drawBitmap(bitmap, src, dst, paint)
    }

    override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
        bitmaps += Drawn(bitmap, paint?.alpha ?: 255)
        super.drawBitmap(bitmap, src, dst, paint)
    }

    // Robolectric's legacy graphics draw a BitmapDrawable through this one.
    override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
        bitmaps += Drawn(bitmap, paint?.alpha ?: 255)
        super.drawBitmap(bitmap, left, top, paint)
    }

    override fun saveLayer(bounds: RectF?, paint: Paint?): Int {
        layerFilters += paint?.colorFilter
        return super.saveLayer(bounds, paint)
    }

    override fun drawColor(color: Int) {
        fills += color
        super.drawColor(color)
    }
}
