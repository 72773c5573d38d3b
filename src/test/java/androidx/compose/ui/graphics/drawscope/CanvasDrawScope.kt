// Stand-in for Compose's CanvasDrawScope (a library class of the hooked host app): its size, its draw context's
// canvas and its brush round-rect draw, under the compiled names the bar hooks match; under Xposed the draw's call
// to the canvas passes the bar hooks, so it goes through the host stand-in. Open, so a test can see the brush drawn.
package androidx.compose.ui.graphics.drawscope

import android.graphics.Shader
import androidx.compose.ui.graphics.AndroidCanvas
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.LinearGradient
import androidx.compose.ui.graphics.Paint
import de.robv.android.xposed.XposedBridge

open class CanvasDrawScope(canvas: AndroidCanvas, val size: Long) {
    class DrawContext(val canvas: AndroidCanvas)

    val drawContext = DrawContext(canvas)
    private val paint = Paint()

    /**
     * Fills the round rect at [topLeft] of [size] with [brush]; offsets, sizes and radii are packed as Compose packs
     * them; the gradient runs from the rect's top left to its bottom right, where one to Offset.Infinite ends, at the
     * draw's default full alpha.
     */
    open fun `drawRoundRect-ZuiqVtQ`(brush: Brush, topLeft: Long, size: Long, cornerRadius: Long) {
        val left = x(topLeft)
        val top = y(topLeft)
        val right = left + x(size)
        val bottom = top + y(size)
        val gradient = brush as LinearGradient
        paint.internalPaint.shader = android.graphics.LinearGradient(
            left, top, right, bottom, gradient.colors.map { (it.value ushr 32).toInt() }.toIntArray(),
            gradient.stops?.toFloatArray(), Shader.TileMode.CLAMP,
        )
        paint.internalPaint.alpha = 255
        val px = Float::class.javaPrimitiveType
        XposedBridge.invokeHooked(
            AndroidCanvas::class.java.getMethod("drawRoundRect", px, px, px, px, px, px, Paint::class.java),
            drawContext.canvas, left, top, right, bottom, x(cornerRadius), y(cornerRadius), paint,
        )
    }

    private fun x(packed: Long) = Float.fromBits((packed ushr 32).toInt())

    private fun y(packed: Long) = Float.fromBits(packed.toInt())
}
