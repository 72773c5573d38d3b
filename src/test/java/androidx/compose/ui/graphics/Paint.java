// Stand-in for Compose's Paint (a library class of the hooked host app): it holds the platform paint a draw uses.
package androidx.compose.ui.graphics;

public final class Paint {
    public final android.graphics.Paint internalPaint = new android.graphics.Paint();
}
