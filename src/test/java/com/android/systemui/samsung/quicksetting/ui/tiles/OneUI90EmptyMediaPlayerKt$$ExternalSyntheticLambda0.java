// Stand-in for the empty media player's icon row lambda in System UI (the hooked host app's class).
package com.android.systemui.samsung.quicksetting.ui.tiles;

import java.util.List;
import kotlin.jvm.functions.Function2;

public final class OneUI90EmptyMediaPlayerKt$$ExternalSyntheticLambda0 implements Function2<Object, Object, Object> {
    private final List<Runnable> icons;
    private final long color;

    public OneUI90EmptyMediaPlayerKt$$ExternalSyntheticLambda0(List<Runnable> icons, long color) {
        this.icons = icons;
        this.color = color;
    }

    /** Draws the row: here each icon stands for its own drawing. */
    @Override
    public Object invoke(Object composer, Object changed) {
        for (Runnable icon : icons) icon.run();
        return null;
    }
}
