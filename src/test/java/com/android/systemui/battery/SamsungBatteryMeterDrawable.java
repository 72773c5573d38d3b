// Stand-in for Samsung System UI's battery meter (the hooked host app's class), with the members the battery mark hooks read.
package com.android.systemui.battery;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws nothing itself; it holds a context, a text paint, a warning-text flag and a fixed
 * charging-icon rect for other code to read.
 */
public class SamsungBatteryMeterDrawable extends Drawable {
    private final Context context;
    private final Paint textPaint = new Paint();
    private boolean showWarningText;
    private final Rect chargingIconBounds = new Rect(4, 2, 20, 14);

    public SamsungBatteryMeterDrawable(Context context) {
        this.context = context;
        // With DST_OUT, text drawn with this paint erases the pixels under it, cutting into the
        // meter instead of covering it.
        textPaint.setBlendMode(BlendMode.DST_OUT);
    }

    public Rect getChargingIconBounds() {
        // Returns the held Rect itself, so a caller that changes it changes this drawable's
        // bounds.
        return chargingIconBounds;
    }

    @Override
    public void draw(Canvas canvas) {}

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
