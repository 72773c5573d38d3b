// Stand-in for System UI's media player data (the hooked host app's class).
package com.android.systemui.media.controls.shared.model;

public final class MediaData {
    private final Boolean isPlaying;
    private final MediaButton semanticActions;

    public MediaData(Boolean isPlaying, MediaButton semanticActions) {
        this.isPlaying = isPlaying;
        this.semanticActions = semanticActions;
    }
}
