// Stand-in for Compose's colour filter inside System UI (the hooked host app's library class).
package androidx.compose.ui.graphics;

public final class ColorFilter {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        /** Stands for the filter that tints in [color]; returns the colour it tints with. */
        public Object tint(long color, int blendMode) {
            return color;
        }
    }
}
