// Stand-in for Compose's shapes inside System UI (the hooked host app's library class).
package androidx.compose.foundation.shape;

public final class RoundedCornerShapeKt {
    private static final Object CircleShape = new Object();
}
