// Stand-in for System UI's Quick panel volume icon motion (the hooked host app's class).
package com.android.systemui.volume.view.icon;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

public class QPVolumeIconMotion {
    private Animator lastAnimator;
    private Runnable iconRunnable;
    private Handler handler;

    // Each step moves the note and its sibling glyphs to a volume state; the last argument asks
    // for no animation.
    public void startMaxAnimation(View note, View waveS, View waveL, View mute, View splash, boolean immediate) {}

    public void startMidAnimation(View note, View waveS, View waveL, View mute, View splash, boolean immediate) {}

    public void startMinAnimation(View note, View waveS, View waveL, View mute, View splash, boolean immediate) {}

    public void startMuteAnimation(View note, View waveS, View waveL, View mute, View splash, boolean immediate) {}
}
