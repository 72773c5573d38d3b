// Stand-in for System UI's notification entry (the hooked host app's class), with the member the small-icon hooks read.
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public class NotificationEntry {
    private final StatusBarNotification mSbn;

    public NotificationEntry(StatusBarNotification sbn) {
        mSbn = sbn;
    }
}
