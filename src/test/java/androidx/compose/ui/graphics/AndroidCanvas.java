// Stand-in for Compose's AndroidCanvas (a library class of the hooked host app): its rect and round-rect draws
// onto the platform canvas it wraps.
package androidx.compose.ui.graphics;

public final class AndroidCanvas {
    private final android.graphics.Canvas internalCanvas;

    public AndroidCanvas(android.graphics.Canvas canvas) {
        internalCanvas = canvas;
    }

    public void drawRect(float left, float top, float right, float bottom, Paint paint) {
        internalCanvas.drawRect(left, top, right, bottom, paint.internalPaint);
    }

    public void drawRoundRect(float left, float top, float right, float bottom, float radiusX, float radiusY, Paint paint) {
        internalCanvas.drawRoundRect(left, top, right, bottom, radiusX, radiusY, paint.internalPaint);
    }
}
