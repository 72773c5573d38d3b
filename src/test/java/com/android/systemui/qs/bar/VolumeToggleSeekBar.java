// Stand-in for System UI's Quick panel volume slider (the hooked host app's class), the seek bar class the draw hook picks.
package com.android.systemui.qs.bar;

import android.content.Context;
import android.widget.SeekBar;

public class VolumeToggleSeekBar extends SeekBar {
    public VolumeToggleSeekBar(Context context) {
        super(context);
    }
}
