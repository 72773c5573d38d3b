/*
 * Draws a one-colour microphone glyph: a filled rounded capsule, a half-ring stroke under it, a
 * stem and a base bar. Every size comes from the shorter side of the bounds, so the icon scales
 * and stays square inside non-square bounds. Alpha and colour filter changes go to both paints and
 * trigger a redraw.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

/** 麦克风矢量图标，使用传入的颜色绘制 */
@Suppress("DEPRECATION")
internal class MicIconDrawable(
    tintColor: Int,
    private val sizePx: Int,
    private val context: Context,
) : Drawable() {
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = tintColor
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = tintColor
    }

    override fun getIntrinsicWidth(): Int = sizePx

    override fun getIntrinsicHeight(): Int = sizePx

    override fun draw(canvas: Canvas) {
        // 以边界较短边为基准，在边界内垂直居中绘制
        val b = bounds
        // Clamping to 1 avoids a zero-sized box when the bounds are empty.
        val bw = b.width().toFloat().coerceAtLeast(1f)
        val bh = b.height().toFloat().coerceAtLeast(1f)
        val box = min(bw, bh)
        val cx = b.exactCenterX()
        val yTop = b.top.toFloat()
        // The stroke is 10.5% of the box but never thinner than 1.5dp. For example, a 24px box
        // gives about 2.5px before the floor applies.
        strokePaint.strokeWidth = (box * 0.105f).coerceAtLeast(FrameworkUiHooks.dp(context, 1.5f))
        val capW = box * 0.30f
        val capH = box * 0.46f
        // Centres the box vertically. With 40x60 bounds the box is 40, so the capsule starts 10 +
        // 4.4 = 14.4px below the top.
        val capTop = yTop + (bh - box) * 0.5f + box * 0.11f
        val capLeft = cx - capW / 2f
        canvas.drawRoundRect(RectF(capLeft, capTop, capLeft + capW, capTop + capH), capW / 2f, capW / 2f, fillPaint)
        val archW = box * 0.56f
        val archH = box * 0.42f
        val archTop = capTop + capH * 0.40f
        val arcR = RectF(cx - archW / 2f, archTop, cx + archW / 2f, archTop + archH)
        // Sweeps from 0 to 180 degrees clockwise, which draws the lower half of the oval as the
        // cradle under the capsule.
        canvas.drawArc(arcR, 0f, 180f, false, strokePaint)
        canvas.drawLine(cx, arcR.bottom, cx, yTop + bh * 0.5f + box * 0.37f, strokePaint)
        val baseY = yTop + bh * 0.5f + box * 0.37f
        val baseHalf = box * 0.20f
        canvas.drawLine(cx - baseHalf, baseY, cx + baseHalf, baseY, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        fillPaint.alpha = alpha
        strokePaint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
