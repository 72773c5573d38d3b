// Stand-in for System UI's quick settings tile plugin interface (the hooked host app's class): its State's state field.
package com.android.systemui.plugins.qs;

public interface QSTile {
    class State {
        /** 0 unavailable, 1 inactive, 2 active. */
        public int state;
    }
}
