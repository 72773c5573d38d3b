// Stand-in for Compose's background modifier inside System UI (the hooked host app's library class).
package androidx.compose.foundation;

public final class BackgroundKt {
    /** Stands for the modifier that paints [shape] in [color]; returns the colour it paints. */
    public static long background(Object modifier, long color, Object shape) {
        return color;
    }
}
