// Stand-in for System UI's Application (the hooked host app's class): its resources hold the
// Quick panel colours that the hooks resolve by name (the tile outline and the round tile colours).
package com.android.systemui;

import android.app.Application;
import android.content.res.Resources;

/**
 * Hands out a Resources wrapper that resolves the four colour names in NAMES to the fixed colours
 * here and sends every other lookup to the base resources.
 */
public class SystemUIApplication extends Application {
    public static final int TILE_OUTLINE = 0xFF3D4A5C;
    public static final int ON = 0xFF3D5AFE;
    public static final int OFF = 0xFF3A3A3C;
    public static final int DIM = 0xFF1C1C1E;
    private static final String[] NAMES = {
        "qs_tile_container_bg_border_color",
        "qs_tile_round_background_on", "qs_tile_round_background_off", "qs_tile_round_background_dim"
    };
    /**
     * COLOURS runs parallel to NAMES: the name at index i gets id FIRST_ID + i and colour
     * COLOURS[i], so reordering one array without the other swaps colours.
     */
    private static final int[] COLOURS = {TILE_OUTLINE, ON, OFF, DIM};
    private static final int FIRST_ID = 0x7f0c0f00;

    private Resources resources;

    @Override
    public Resources getResources() {
        Resources base = super.getResources();
        // The wrapper is rebuilt when none exists yet or the base's AssetManager has changed;
        // otherwise each call returns the same instance.
        if (resources == null || resources.getAssets() != base.getAssets()) {
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    for (int i = 0; i < NAMES.length; i++) {
                        // Only the type "color" matches, so "qs_tile_round_background_off" as a
                        // color gives FIRST_ID + 2, while the same name as another type goes to
                        // the base lookup.
                        if (NAMES[i].equals(name) && "color".equals(defType)) return FIRST_ID + i;
                    }
                    return super.getIdentifier(name, defType, defPackage);
                }

                @Override
                public int getColor(int id, Resources.Theme theme) {
                    // For example, FIRST_ID + 2 gives i = 2 and so OFF; an id below FIRST_ID or
                    // past the table falls through to the base getColor.
                    int i = id - FIRST_ID;
                    return i >= 0 && i < COLOURS.length ? COLOURS[i] : super.getColor(id, theme);
                }
            };
        }
        return resources;
    }
}
