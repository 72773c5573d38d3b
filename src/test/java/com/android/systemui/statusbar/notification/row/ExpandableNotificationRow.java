// Stand-in for System UI's notification row (the hooked host app's class), with the member the small-icon hooks read.
package com.android.systemui.statusbar.notification.row;

import com.android.systemui.statusbar.notification.collection.NotificationEntry;

public class ExpandableNotificationRow {
    private final NotificationEntry mEntry;

    public ExpandableNotificationRow(NotificationEntry entry) {
        mEntry = entry;
    }
}
