// Stand-in for System UI's Compose tile box (the hooked host app's class): the BoxWithOutline composable the tile hook matches.
package com.android.systemui.samsung.quicksetting.ui.common.uielement;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import kotlin.jvm.functions.Function2;

public final class BoxWithOutlineKt {
    public static void BoxWithOutline(Modifier modifier, boolean outlined, float outlineWidth, long outlineColor,
            long color, Shape shape, Function2<Composer, Integer, ?> content, Composer composer, int changed,
            int defaults) {}
}
