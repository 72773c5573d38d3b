// Stand-in for System UI's media/device bar (the hooked host app's class): its root view, its two buttons and its inflate.
package com.android.systemui.qs.bar;

import android.view.ViewGroup;
import com.android.systemui.qs.common.BasicButton;

public class MediaDevicesBar {
    private ViewGroup mBarRootView;
    private BasicButton mDevicesTitleText;
    private BasicButton mMediaTitleText;

    public MediaDevicesBar(BasicButton devices, BasicButton media) {
        mDevicesTitleText = devices;
        mMediaTitleText = media;
    }

    public void inflateViews(ViewGroup root) {
        mBarRootView = root;
    }
}
