// Stand-in for Compose's Brush (a library class of the hooked host app), as the tile hooks name it, with the
// companion's linear gradient factory that the bar hooks reach.
package androidx.compose.ui.graphics;

import java.util.List;

public abstract class Brush {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** Brush.linearGradient(colors, start, end, tileMode), the offsets packed as Compose packs them. */
        public Brush linearGradient(List<Color> colors, long start, long end, int tileMode) {
            return new LinearGradient(colors, null, start, end, tileMode);
        }
    }
}
