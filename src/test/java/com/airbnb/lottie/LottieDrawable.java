// Stand-in for Lottie's drawable inside System UI (the hooked host app's library class).
package com.airbnb.lottie;

import com.airbnb.lottie.model.layer.CompositionLayer;

public class LottieDrawable {
    private LottieComposition composition;
    private CompositionLayer compositionLayer;

    /** Shows [composition], drawn through a root layer of its own. */
    public void setComposition(LottieComposition composition) {
        this.composition = composition;
        this.compositionLayer = new CompositionLayer(this);
    }

    public CompositionLayer getCompositionLayer() {
        return compositionLayer;
    }
}
