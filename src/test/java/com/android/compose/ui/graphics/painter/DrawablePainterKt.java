// Stand-in for System UI's Compose painter factory for drawables (the hooked host app's class).
package com.android.compose.ui.graphics.painter;

import android.graphics.drawable.Drawable;

public final class DrawablePainterKt {
    public static DrawablePainter rememberDrawablePainter(Drawable drawable, Object composer, int changed) {
        return new DrawablePainter(drawable);
    }
}
