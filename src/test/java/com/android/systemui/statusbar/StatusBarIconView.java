// Stand-in for System UI's status bar icon view (the hooked host app's class), with the members the status art hooks read.
package com.android.systemui.statusbar;

import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;
import com.android.internal.statusbar.StatusBarIcon;

public class StatusBarIconView extends ImageView {
    private StatusBarIcon mIcon;

    public StatusBarIconView(Context context) {
        super(context);
    }

    public StatusBarIcon getStatusBarIcon() {
        return mIcon;
    }

    public StatusBarNotification getNotification() {
        return null;
    }

    public boolean set(StatusBarIcon icon) {
        mIcon = icon;
        updateDrawable();
        return true;
    }

    public void updateDrawable() {
        setImageDrawable(mIcon.icon.loadDrawable(getContext()));
    }
}
