// Stand-in for Compose's BackgroundElement (a library class of the hooked host app): the modifier background() returns.
package androidx.compose.foundation;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Shape;

public final class BackgroundElement implements Modifier {
    public final Brush brush;
    public final Shape shape;
    public final float alpha;

    BackgroundElement(Brush brush, Shape shape, float alpha) {
        this.brush = brush;
        this.shape = shape;
        this.alpha = alpha;
    }
}
