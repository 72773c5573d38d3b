// Stand-in for Lottie's composition inside System UI (the hooked host app's library class).
package com.airbnb.lottie;

import android.graphics.Rect;

public class LottieComposition {
    private final Rect bounds;

    public LottieComposition(Rect bounds) {
        this.bounds = bounds;
    }
}
