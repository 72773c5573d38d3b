// Stand-in for Lottie's composition (a library class of the hooked host app, System UI), as the sun, player and bar hooks name it.
package com.airbnb.lottie;

import android.graphics.Rect;

public class LottieComposition {
    private final Rect bounds;

    public LottieComposition() {
        this(new Rect());
    }

    public LottieComposition(Rect bounds) {
        this.bounds = bounds;
    }
}
