// Stand-in for System UI's Compose Quick panel header file class (the hooked host app's class): the date's
// HeaderContainer$applyStyle and a header button's content lambda, which QsHeader's dex scan hands to hookHeaderClass.
package com.android.systemui.shade.ui.composable;

import android.widget.TextView;
import androidx.compose.material3.TooltipState;
import kotlin.jvm.functions.Function2;

public final class ShadeHeaderKt {
    private ShadeHeaderKt() {}

    /** Gives the date its stock style. */
    public static void HeaderContainer$applyStyle(TextView date, int stockColor) {
        date.setTextColor(stockColor);
    }

    /** A header button's content lambda: draws the icon with $tint. */
    public static final class HeaderButton$1 implements Function2<Object, Object, Object> {
        final long $tint;
        final TooltipState $tooltipState;

        public HeaderButton$1(long tint, TooltipState tooltipState) {
            $tint = tint;
            $tooltipState = tooltipState;
        }

        @Override
        public Object invoke(Object composer, Object changed) {
            return null;
        }
    }
}
