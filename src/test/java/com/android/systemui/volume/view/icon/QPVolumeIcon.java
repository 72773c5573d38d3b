// Stand-in for System UI's Quick panel volume icon (the hooked host app's class).
package com.android.systemui.volume.view.icon;

import android.content.Context;
import android.widget.FrameLayout;

public class QPVolumeIcon extends FrameLayout {
    public QPVolumeIcon(Context context) {
        super(context);
    }

    public void updateLayout() {}
}
