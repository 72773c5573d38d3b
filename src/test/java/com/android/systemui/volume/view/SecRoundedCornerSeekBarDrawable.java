// Stand-in for System UI's volume popup bar drawable (the hooked host app's class): the colour and level fields the hooks read.
package com.android.systemui.volume.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

public class SecRoundedCornerSeekBarDrawable extends InsetDrawable {
    private Context context;
    public int level;
    public int startColor;
    public int gradientColor;
    public int endColor;
    public int buttonColor;

    public SecRoundedCornerSeekBarDrawable(Drawable drawable, int startColor, int gradientColor, int endColor) {
        super(drawable, 0);
        this.startColor = startColor;
        this.gradientColor = gradientColor;
        this.endColor = endColor;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onLevelChange(int level) {
        this.level = level;
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
