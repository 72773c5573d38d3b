// Stand-in for Lottie's composition loader inside System UI (the hooked host app's library class).
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.Rect;

public final class LottieCompositionFactory {
    /** Loads the animation of an asset file; every composition here is 100 by 100. */
    public static LottieResult<LottieComposition> fromAssetSync(Context context, String fileName) {
        return new LottieResult<>(new LottieComposition(new Rect(0, 0, 100, 100)));
    }

    /** Loads the animation of a raw resource; every composition here is 100 by 100. */
    public static LottieResult<LottieComposition> fromRawResSync(Context context, int rawRes) {
        return new LottieResult<>(new LottieComposition(new Rect(0, 0, 100, 100)));
    }
}
