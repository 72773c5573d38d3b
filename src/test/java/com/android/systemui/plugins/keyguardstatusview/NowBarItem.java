// Stand-in for System UI's Now Bar item (the hooked host app's class), named as the hooks match it.
package com.android.systemui.plugins.keyguardstatusview;

public class NowBarItem {
    private final String nowBarPackage;

    public NowBarItem(String nowBarPackage) {
        this.nowBarPackage = nowBarPackage;
    }

    public String getNowBarPackage() {
        return nowBarPackage;
    }
}
