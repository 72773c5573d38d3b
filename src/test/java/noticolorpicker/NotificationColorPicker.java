// Stand-in for Samsung System UI's notification colour picker (the hooked host app's class), with the members the small-icon hooks read.
package noticolorpicker;

import android.view.View;
import com.android.systemui.statusbar.notification.row.ExpandableNotificationRow;

public class NotificationColorPicker {
    public void updateHeader(View header, ExpandableNotificationRow row, boolean expanded) {}

    public void updateIconTag(View header, ExpandableNotificationRow row) {}

    public static boolean isCustom(ExpandableNotificationRow row) {
        return false;
    }
}
