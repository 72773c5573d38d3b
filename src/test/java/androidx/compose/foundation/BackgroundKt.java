// Stand-in for Compose's BackgroundKt (a library class of the hooked host app, System UI): the brush and colour background modifiers.
package androidx.compose.foundation;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Shape;

public final class BackgroundKt {
    public static Modifier background(Modifier modifier, Brush brush, Shape shape, float alpha) {
        return new BackgroundElement(brush, shape, alpha);
    }

    /** Stands for the modifier that paints [shape] in [color]; returns the colour it paints. */
    public static long background(Object modifier, long color, Object shape) {
        return color;
    }
}
