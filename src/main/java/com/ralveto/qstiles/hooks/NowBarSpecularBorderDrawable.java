/*
 * A standalone Drawable that strokes a rounded-rect outline with NowBarBlurSpec's specular border
 * gradient at full visibility. configure sets the corner radius and stroke width. Alpha and the
 * color filter are applied to the paint on every draw. The shader and stroke width are rebuilt
 * only when the position or size of the bounds changes or configure changes a value. Opacity is
 * always reported as translucent.
 */
package com.ralveto.qstiles.hooks;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class NowBarSpecularBorderDrawable extends Drawable {
    private ColorFilter filter;
    private int alphaVal = 255;
    private final Paint paint;
    private float strokeWidthPx;
    private float cornerRadius;
    private final RectF strokeRect;
    private int cachedW = -1;
    private int cachedH = -1;
    private int cachedL;
    private int cachedT;

    public NowBarSpecularBorderDrawable() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        this.paint = paint;
        // This default is also used whenever configure receives a stroke width of zero or less.
        this.strokeWidthPx = 3f;
        this.strokeRect = new RectF();
    }

    public final void configure(float corner, float strokePx) {
        float stroke = strokePx > 0f ? strokePx : 3f;
        // When both values change by less than 0.05 px the call returns early, so repeated calls
        // neither reset the cache nor invalidate.
        if (Math.abs(cornerRadius - corner) < 0.05f && Math.abs(strokeWidthPx - stroke) < 0.05f) {
            return;
        }
        cornerRadius = corner;
        strokeWidthPx = stroke;
        // Resetting cachedW makes draw apply the new stroke width and rebuild the shader.
        cachedW = -1;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int width = b.width();
        int height = b.height();
        if (width <= 0 || height <= 0 || strokeWidthPx <= 0f) {
            return;
        }
        if (cachedW != width || cachedH != height || cachedL != b.left || cachedT != b.top) {
            cachedW = width;
            cachedH = height;
            cachedL = b.left;
            cachedT = b.top;
            // The stroke width reaches the paint only here, which is why configure resets cachedW.
            paint.setStrokeWidth(strokeWidthPx);
            paint.setShader(
                NowBarBlurSpec.INSTANCE.createSpecularBorderShader(
                    b.left,
                    b.top,
                    b.right,
                    b.bottom,
                    1f
                )
            );
        }
        // Filter and alpha are set on every draw because they can change without touching the
        // cache.
        paint.setColorFilter(filter);
        paint.setAlpha(alphaVal);
        float half = strokeWidthPx * 0.5f;
        strokeRect.set(
            b.left + half,
            b.top + half,
            b.right - half,
            b.bottom - half
        );
        // The radius is capped at half the shorter side, and a corner of 0 or less gives a pill;
        // with 100×40 bounds, corner 0 and stroke 3, the stroke radius is 20 − 1.5 = 18.5.
        float radius = Math.min(width, height) * 0.5f;
        if (cornerRadius > 0f) {
            radius = Math.min(cornerRadius, radius);
        }
        float strokeRadius = Math.max(0f, radius - half);
        canvas.drawRoundRect(strokeRect, strokeRadius, strokeRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Out-of-range alpha is clamped rather than rejected, and only a real change invalidates.
        int clamped = Math.max(0, Math.min(alpha, 255));
        if (this.alphaVal != clamped) {
            this.alphaVal = clamped;
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return this.alphaVal;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Unlike setAlpha, this invalidates even when the same filter is set again.
        filter = colorFilter;
        invalidateSelf();
    }

    @Override
    @Deprecated
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
