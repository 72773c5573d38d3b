// Stand-in for System UI's media player semantic actions (the hooked host app's class).
package com.android.systemui.media.controls.shared.model;

public final class MediaButton {
    private final MediaAction playOrPause;

    public MediaButton(MediaAction playOrPause) {
        this.playOrPause = playOrPause;
    }
}
