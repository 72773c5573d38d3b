// Stand-in for Compose's BackgroundKt (a library class of the hooked host app): Modifier.background(brush, shape, alpha).
package androidx.compose.foundation;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Shape;

public final class BackgroundKt {
    public static Modifier background(Modifier modifier, Brush brush, Shape shape, float alpha) {
        return new BackgroundElement(brush, shape, alpha);
    }
}
