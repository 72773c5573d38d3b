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

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height;
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        // Mode 0 is UNSPECIFIED, and a size of 0 carries no limit, so only the cap applies in
        // those cases; for example, an 800 px spec with a cap of 600 yields 600.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != 0 && size > 0) {
            height = Math.min(size, this.maxFallbackHeight);
        } else {
            height = this.maxFallbackHeight;
        }
        // Integer.MIN_VALUE is the AT_MOST mode, so the view can still measure shorter than height
        // when its content is smaller.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(height, Integer.MIN_VALUE));
    }
}
