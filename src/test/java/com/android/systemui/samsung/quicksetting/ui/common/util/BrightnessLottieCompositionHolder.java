// Stand-in for System UI's holder of the brightness animation (the hooked host app's class).
package com.android.systemui.samsung.quicksetting.ui.common.util;

import android.content.Context;
import android.graphics.Rect;
import com.airbnb.lottie.LottieComposition;

public class BrightnessLottieCompositionHolder {
    /** Hands out the brightness animation, here one 100 by 100 composition per call. */
    public LottieComposition getComposition(Context context) {
        return new LottieComposition(new Rect(0, 0, 100, 100));
    }
}
