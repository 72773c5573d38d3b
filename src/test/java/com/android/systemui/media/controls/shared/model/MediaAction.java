// Stand-in for System UI's media action (the hooked host app's class).
package com.android.systemui.media.controls.shared.model;

import android.graphics.drawable.Drawable;

public final class MediaAction {
    private final Drawable icon;
    private final CharSequence contentDescription;
    private final long playBackStateAction;

    public MediaAction(Drawable icon, CharSequence contentDescription, long playBackStateAction) {
        this.icon = icon;
        this.contentDescription = contentDescription;
        this.playBackStateAction = playBackStateAction;
    }
}
