/*
 * A GradientDrawable for the now-bar capsule that draws a left-to-right two-color gradient and can
 * add a top sheen and a gradient stroke border from NowBarBlurSpec. configure is the one place
 * that sets state, and it rewrites the whole drawable only when a parameter changed or the
 * drawable is marked damaged. Every overridden setter marks damage when it is called from outside
 * configure. needsRepair therefore tells callers that other code has changed the alpha, colors,
 * tint, filter, visibility or shape, and that configure should run again. draw paints the base
 * gradient and then the overlays, using cached shaders.
 */
package com.ralveto.qstiles.hooks;

import android.content.res.ColorStateList;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import java.util.Objects;

public final class NowBarCapsuleGradient extends GradientDrawable {
    private int startColor;
    private int endColor;
    private float corner;
    private boolean glassHighlight;
    private boolean glassBorder;
    private float strokeWidthPx;
    private float glassVisibility = 1.0f;
    /**
     * Starts true so the first configure call always applies, even when its arguments equal the
     * zero defaults of the fields.
     */
    private boolean damaged = true;
    /**
     * These hold the last filter and tint passed in, so that repeating an identical call is not
     * counted as damage.
     */
    private ColorFilter lastFilter;
    private ColorStateList lastTint;
    /**
     * True only while configure makes its own setter calls, so markChanged ignores them.
     */
    private boolean configuring;
    private final RectF rectF = new RectF();
    private final RectF strokeRectF = new RectF();
    private Paint sheenPaint;
    private Paint borderPaint;
    /**
     * These form the shader cache key in draw: the shaders are rebuilt when the position or size
     * differs, and a cachedW of -1, which configure sets on every reapply, forces a rebuild.
     */
    private int cachedW = -1;
    private int cachedH = -1;
    private int cachedL;
    private int cachedT;

    public final boolean needsRepair() {
        return this.damaged;
    }

    private void markChanged() {
        if (this.configuring) {
            return;
        }
        this.damaged = true;
    }

    public final void configure(
        int start,
        int end,
        float radius,
        boolean withGlassHighlight,
        boolean withGlassBorder,
        float borderStrokePx,
        float visibility
    ) {
        // Visibility is clamped before the comparison, so 1.5 and 1.0 count as the same value.
        float vis = Math.max(0.0f, Math.min(visibility, 1.0f));
        // Stroke width and visibility are compared with tolerances (0.05 px and 0.005), so tiny
        // float drift does not trigger a full reapply; colors, radius and flags must match
        // exactly.
        if (this.damaged
            || this.startColor != start
            || this.endColor != end
            || this.corner != radius
            || this.glassHighlight != withGlassHighlight
            || this.glassBorder != withGlassBorder
            || !(Math.abs(this.strokeWidthPx - borderStrokePx) < 0.05f)
            || !(Math.abs(this.glassVisibility - vis) < 0.005f)) {
            // This stays set while the reset runs so the setters below do not mark damage, and
            // finally clears it even if a setter throws.
            this.configuring = true;
            try {
                // Alpha, visibility, tint and filter are reset too, which undoes any outside
                // change that marked damage.
                setAlpha(255);
                setVisible(true, false);
                setTintList(null);
                clearColorFilter();
                // The rounding comes from setCornerRadius.
                setShape(GradientDrawable.RECTANGLE);
                setGradientType(GradientDrawable.LINEAR_GRADIENT);
                setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
                setColors(new int[]{start, end});
                setCornerRadius(radius);
                this.startColor = start;
                this.endColor = end;
                this.corner = radius;
                this.glassHighlight = withGlassHighlight;
                this.glassBorder = withGlassBorder;
                this.strokeWidthPx = borderStrokePx;
                this.glassVisibility = vis;
                // Any reapplied change resets cachedW, so draw rebuilds the overlay shaders on
                // its next pass.
                cachedW = -1;
                // Cleared only after every setter has run, so needsRepair returns false until an
                // outside setter call.
                this.damaged = false;
            } finally {
                this.configuring = false;
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // When both colors are 0 the base gradient is skipped, but the glass overlays can still
        // draw.
        if (startColor != 0 || endColor != 0) {
            super.draw(canvas);
        }
        if (!glassHighlight && !glassBorder) {
            return;
        }
        // Visibility at or below 0.005 skips every overlay, matching the tolerance used in
        // configure.
        if (glassVisibility <= 0.005f) {
            return;
        }
        Rect b = getBounds();
        int width = b.width();
        int height = b.height();
        if (width <= 0 || height <= 0) {
            return;
        }
        rectF.set(b);
        // The radius is capped at half the shorter side, and a corner of 0 or less gives a full
        // pill; for example, 200×60 bounds with corner 40 give r = 30.
        float r = Math.min(width, height) * 0.5f;
        if (corner > 0f) {
            r = Math.min(corner, r);
        }
        // Rebuilding only on a cache-key change avoids creating new LinearGradient objects on
        // every frame.
        if (cachedW != width || cachedH != height
            || cachedL != b.left || cachedT != b.top) {
            cachedW = width;
            cachedH = height;
            cachedL = b.left;
            cachedT = b.top;
            if (glassHighlight) {
                Paint paint = sheenPaint;
                if (paint == null) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    sheenPaint = paint;
                }
                paint.setShader(
                    NowBarBlurSpec.INSTANCE.createTopSheenShader(
                        b.top,
                        height,
                        glassVisibility
                    )
                );
            }
            // A stroke width of zero or less creates no border paint, and the border step below is
            // then skipped.
            if (glassBorder && strokeWidthPx > 0f) {
                Paint paint = borderPaint;
                if (paint == null) {
                    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    paint.setStyle(Paint.Style.STROKE);
                    borderPaint = paint;
                }
                paint.setStrokeWidth(strokeWidthPx);
                paint.setShader(
                    NowBarBlurSpec.INSTANCE.createSpecularBorderShader(
                        b.left,
                        b.top,
                        b.right,
                        b.bottom,
                        glassVisibility
                    )
                );
            }
        }
        if (glassHighlight && sheenPaint != null) {
            canvas.drawRoundRect(rectF, r, r, sheenPaint);
        }
        if (glassBorder && strokeWidthPx > 0f && borderPaint != null) {
            // The stroke rect is inset by half the stroke so the whole stroke lies inside the
            // bounds, and its radius shrinks by the same amount; r = 30 with a 2 px stroke gives
            // 29.
            float half = strokeWidthPx * 0.5f;
            strokeRectF.set(
                b.left + half,
                b.top + half,
                b.right - half,
                b.bottom - half
            );
            float strokeRadius = Math.max(0f, r - half);
            canvas.drawRoundRect(strokeRectF, strokeRadius, strokeRadius, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Only a real alpha change counts as outside damage.
        if (getAlpha() != alpha) markChanged();
        super.setAlpha(alpha);
    }

    @Override
    public void setColor(int color) {
        // The color setters mark damage even when the value is unchanged.
        markChanged();
        super.setColor(color);
    }

    @Override
    public void setColor(ColorStateList colorStateList) {
        markChanged();
        super.setColor(colorStateList);
    }

    @Override
    public void setColors(int[] colors) {
        markChanged();
        super.setColors(colors);
    }

    @Override
    public void setColors(int[] colors, float[] offsets) {
        markChanged();
        super.setColors(colors, offsets);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        // Objects.equals accepts null, so clearing a tint that is already null is not counted as a
        // change.
        if (!Objects.equals(lastTint, tint)) markChanged();
        super.setTintList(tint);
        lastTint = tint;
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        // Tint mode, blend mode, orientation, shape and gradient type mark damage on every call.
        markChanged();
        super.setTintMode(tintMode);
    }

    @Override
    public void setTintBlendMode(BlendMode blendMode) {
        markChanged();
        super.setTintBlendMode(blendMode);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (!Objects.equals(lastFilter, colorFilter)) markChanged();
        super.setColorFilter(colorFilter);
        lastFilter = colorFilter;
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        if (isVisible() != visible) markChanged();
        return super.setVisible(visible, restart);
    }

    @Override
    public void setCornerRadius(float radius) {
        // Repeating the current radius leaves the damage flag alone.
        if (getCornerRadius() != radius) markChanged();
        super.setCornerRadius(radius);
    }

    @Override
    public void setOrientation(GradientDrawable.Orientation orientation) {
        markChanged();
        super.setOrientation(orientation);
    }

    @Override
    public void setShape(int shape) {
        markChanged();
        super.setShape(shape);
    }

    @Override
    public void setGradientType(int gradientType) {
        markChanged();
        super.setGradientType(gradientType);
    }
}
