// Stand-in for the empty media player's "play music" text lambda in System UI (the hooked host app's class).
package com.android.systemui.samsung.quicksetting.ui.tiles;

import kotlin.jvm.functions.Function2;

public final class OneUI90EmptyMediaPlayerKt$$ExternalSyntheticLambda1 implements Function2<Object, Object, Object> {
    private final SimplePlayLastSongHelper helper;
    private final long color;

    public OneUI90EmptyMediaPlayerKt$$ExternalSyntheticLambda1(SimplePlayLastSongHelper helper, long color) {
        this.helper = helper;
        this.color = color;
    }

    /** Draws the text; returns the colour it is drawn in. */
    @Override
    public Object invoke(Object composer, Object changed) {
        return color;
    }
}
