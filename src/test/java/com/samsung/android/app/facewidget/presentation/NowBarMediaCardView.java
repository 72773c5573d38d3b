// Stand-in for the face widget plugin's media Now Bar card (the hooked host app's class), named as the hooks match it.
package com.samsung.android.app.facewidget.presentation;

import android.content.Context;
import android.widget.FrameLayout;

public class NowBarMediaCardView extends FrameLayout {
    public NowBarMediaCardView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
