// Stand-in for Samsung System UI's Quick panel settings button (the hooked host app's class), with the lifecycle methods the header hooks.
package com.android.systemui.qs.buttons;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.ImageView;

public class QSSettingsButton extends ImageView {
    public QSSettingsButton(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
