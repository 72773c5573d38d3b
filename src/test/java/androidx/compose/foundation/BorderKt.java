// Stand-in for Compose foundation's BorderKt (a library class of the hooked host app, System UI):
// the border(Modifier, Dp, Color, Shape) overload as the JVM sees it, returning what it would draw.
package androidx.compose.foundation;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;

public final class BorderKt {
    private BorderKt() {}

    /** The border a call draws: width in dp, colour as Compose packs it. */
    public static final class Drawn implements Modifier {
        public final float width;
        public final long color;

        Drawn(float width, long color) {
            this.width = width;
            this.color = color;
        }
    }

    public static Modifier border(Modifier modifier, float width, long color, Shape shape) {
        return new Drawn(width, color);
    }
}
