// Stand-in for Compose's RoundedCornerShapeKt (a library class of the hooked host app, System UI): its shared CircleShape.
package androidx.compose.foundation.shape;

import androidx.compose.ui.graphics.Shape;

public final class RoundedCornerShapeKt {
    private static final Shape CircleShape = new Shape() {};

    public static Shape getCircleShape() {
        return CircleShape;
    }
}
