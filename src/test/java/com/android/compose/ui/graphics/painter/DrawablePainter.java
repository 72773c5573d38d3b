// Stand-in for System UI's Compose painter of a tile icon drawable (the hooked host app's class).
package com.android.compose.ui.graphics.painter;

import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class DrawablePainter {
    private final Drawable drawable;

    public DrawablePainter(Drawable drawable) {
        this.drawable = drawable;
    }

    protected boolean applyColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
        return true;
    }
}
