// Stand-in for System UI's Quick panel detail view (the hooked host app's class), named as the hooks match it.
package com.android.systemui.qs;

import android.content.Context;
import android.widget.LinearLayout;

public class QSDetail extends LinearLayout {
    public QSDetail(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
