// Stand-in for Lottie's composition layer inside System UI (the hooked host app's library class).
package com.airbnb.lottie.model.layer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import com.airbnb.lottie.LottieDrawable;

public class CompositionLayer extends BaseLayer {
    private float progress;

    public CompositionLayer(LottieDrawable lottieDrawable) {
        super(lottieDrawable);
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /** Lottie's own frame: here a plain fill, so a frame Lottie drew is told apart from art. */
    void drawLayer(Canvas canvas, Matrix parentMatrix, int parentAlpha) {
        canvas.drawColor(Color.MAGENTA);
    }
}
