// Stand-in for System UI's Compose bar (the hooked host app's class): the BidirectionalBar composable and its fill
// draw, which paints the bar in a gradient between its two colours; under Xposed the draw's brush and round-rect
// calls pass the bar hooks, so they go through the host stand-ins.
package com.android.systemui.samsung.quicksetting.ui.tiles;

import androidx.compose.ui.graphics.Brush;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope;
import de.robv.android.xposed.XposedBridge;
import java.util.List;
import kotlin.jvm.functions.Function0;

public final class BidirectionalBarKt {
    /** Offset.Infinite, packed as Compose packs it. */
    private static final long INFINITE = 0x7f8000007f800000L;

    public static void BidirectionalBar(Object modifier, Function0<?> onValue, Object composer, int changed) {}

    public static void drawBidirectionalBarTrackProgressThumbContent(Object scope, Function0<?> onValue,
            float fraction, Object layoutDirection, long startColor, long endColor, Object thumb) throws Throwable {
        Object brush = XposedBridge.invokeHooked(
                Brush.Companion.class.getMethod("linearGradient", List.class, long.class, long.class, int.class),
                Brush.Companion, List.of(new Color(startColor), new Color(endColor)), 0L, INFINITE, 0);
        long size = ((CanvasDrawScope) scope).getSize();
        // Round ends: both corner radii are the bar's height.
        XposedBridge.invokeHooked(
                CanvasDrawScope.class.getMethod("drawRoundRect-ZuiqVtQ", Brush.class, long.class, long.class, long.class),
                scope, brush, 0L, size, size << 32 | size & 0xffffffffL);
    }
}
