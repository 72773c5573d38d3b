// Stand-in for the face widget plugin's ongoing Now Bar card (the hooked host app's class), named as the hooks match it.
package com.samsung.android.app.facewidget.presentation;

import android.content.Context;
import android.widget.FrameLayout;
import com.android.systemui.plugins.keyguardstatusview.NowBarItem;

public class NowBarOngoingCardView extends FrameLayout {
    private final NowBarItem item;

    public NowBarOngoingCardView(Context context, NowBarItem item) {
        super(context);
        this.item = item;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public NowBarItem getItem() {
        return item;
    }
}
