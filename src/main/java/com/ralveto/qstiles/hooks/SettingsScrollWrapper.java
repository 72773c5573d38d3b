/*
 * A ScrollView whose measured height is limited by a fixed pixel cap given at construction, so
 * content taller than the cap scrolls inside it.
 */
package com.ralveto.qstiles.hooks;

import android.app.Activity;
import android.view.View;
import android.widget.ScrollView;

// Caps the measured height at maxFallbackHeight, or at the parent's limit when that is smaller.
public final class SettingsScrollWrapper extends ScrollView {
    final int maxFallbackHeight;

    SettingsScrollWrapper(Activity context, int maxFallbackHeight) {
        super(context);
        this.maxFallbackHeight = maxFallbackHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // An UNSPECIFIED mode or a size of 0 carries no limit, so only the cap applies in those
        // cases; for example, an 800 px spec with a cap of 600 yields 600.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED && size > 0) {
            height = Math.min(size, this.maxFallbackHeight);
        } else {
            height = this.maxFallbackHeight;
        }
        // AT_MOST lets the view still measure shorter than height when its content is smaller.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }
}
