// Stand-in for System UI's shade pill button (the hooked host app's class), with the background update the hooks follow.
package com.android.systemui.qs.common;

import android.content.Context;
import android.widget.TextView;

public class BasicButton extends TextView {
    public BasicButton(Context context) {
        super(context);
    }

    public void updateBackground() {}
}
