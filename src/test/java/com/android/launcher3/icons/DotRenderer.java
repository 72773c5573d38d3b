// Stands for the hooked launcher's notification-dot renderer (absent here): the draw call and the two DrawParams fields LauncherHooks reads.
package com.android.launcher3.icons;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class DotRenderer {
    /** The stock dot: a plain circle at the icon's top-right corner. */
    public void draw(Canvas canvas, DrawParams params) {
        canvas.drawCircle(params.iconBounds.right, params.iconBounds.top, 8f * params.scale, new Paint());
    }

    public static class DrawParams {
        public Rect iconBounds = new Rect();
        public float scale;
    }
}
