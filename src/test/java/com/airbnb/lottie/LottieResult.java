// Stand-in for Lottie's load result inside System UI (the hooked host app's library class).
package com.airbnb.lottie;

public final class LottieResult<V> {
    private final V value;

    public LottieResult(V value) {
        this.value = value;
    }
}
