// Stand-in for Lottie's layer base inside System UI (the hooked host app's library class).
package com.airbnb.lottie.model.layer;

import com.airbnb.lottie.LottieDrawable;

public abstract class BaseLayer {
    final LottieDrawable lottieDrawable;

    BaseLayer(LottieDrawable lottieDrawable) {
        this.lottieDrawable = lottieDrawable;
    }
}
