// Stand-in for System UI's tile icon holder (the hooked host app's class), named as the hooks match it.
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.widget.FrameLayout;

public class QSIconViewImpl extends FrameLayout {
    public QSIconViewImpl(Context context) {
        super(context);
    }
}
