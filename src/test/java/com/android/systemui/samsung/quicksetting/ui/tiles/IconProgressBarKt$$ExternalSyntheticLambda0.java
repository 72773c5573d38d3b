// Stand-in for a content lambda of System UI's icon progress bar (the hooked host app's class): it captures the
// bar's Lottie composition and value callback and composes the bar; under Xposed that call passes the bar hooks,
// so it goes through the host stand-in.
package com.android.systemui.samsung.quicksetting.ui.tiles;

import com.airbnb.lottie.LottieComposition;
import de.robv.android.xposed.XposedBridge;
import kotlin.jvm.functions.Function0;

public final class IconProgressBarKt$$ExternalSyntheticLambda0 {
    private final LottieComposition f0;
    private final Function0<?> f1;

    public IconProgressBarKt$$ExternalSyntheticLambda0(LottieComposition composition, Function0<?> onValue) {
        f0 = composition;
        f1 = onValue;
    }

    public Object invoke(Object modifier, Object composer, Object changed) throws Throwable {
        XposedBridge.invokeHooked(
                BidirectionalBarKt.class.getMethod("BidirectionalBar", Object.class, Function0.class, Object.class, int.class),
                null, modifier, f1, composer, 0);
        return null;
    }
}
