// Stand-in for Compose's RadialGradient brush (a library class of the hooked host app): the constructor the tile
// hook calls, keeping the colours it spreads from the centre.
package androidx.compose.ui.graphics;

import java.util.List;

public final class RadialGradient extends Brush {
    public final List<Color> colors;

    public RadialGradient(List<Color> colors, List<Float> stops, long center, float radius, int tileMode) {
        this.colors = colors;
    }
}
