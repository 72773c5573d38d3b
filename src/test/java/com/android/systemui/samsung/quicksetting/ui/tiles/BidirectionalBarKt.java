// Stand-in for System UI's Compose bar (the hooked host app's class): the BidirectionalBar composable and its fill draw.
package com.android.systemui.samsung.quicksetting.ui.tiles;

import kotlin.jvm.functions.Function0;

public final class BidirectionalBarKt {
    public static void BidirectionalBar(Object modifier, Function0<?> onValue, Object composer, int changed) {}

    public static void drawBidirectionalBarTrackProgressThumbContent(Object scope, Function0<?> onValue,
            float fraction, Object layoutDirection, long trackColor, long progressColor, Object thumb) {}
}
