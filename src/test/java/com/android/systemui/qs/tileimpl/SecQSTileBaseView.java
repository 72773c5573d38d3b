// Stand-in for System UI's tile view (the hooked host app's class): the circle view, its colour and the state change.
package com.android.systemui.qs.tileimpl;

import android.content.res.ColorStateList;
import android.widget.ImageView;
import com.android.systemui.plugins.qs.QSTile;

public class SecQSTileBaseView {
    private final ImageView mBg;
    private int mCircleColor;

    public SecQSTileBaseView(ImageView bg, int circleColor) {
        mBg = bg;
        mCircleColor = circleColor;
    }

    /** System UI tints the circle with the state's colour. */
    protected void handleStateChanged(QSTile.State state) {
        mBg.setImageTintList(ColorStateList.valueOf(mCircleColor));
    }
}
