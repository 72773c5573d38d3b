// Stand-in for System UI's brightness slider (the hooked host app's class), the seek bar class the draw hook picks.
package com.android.systemui.settings.brightness;

import android.content.Context;
import android.widget.SeekBar;

public class ToggleSeekBar extends SeekBar {
    public ToggleSeekBar(Context context) {
        super(context);
    }
}
