// Stand-in for System UI's Application (the hooked host app's class): its resources hold the
// Quick panel's tile outline colour, which the outline hook resolves by name.
package com.android.systemui;

import android.app.Application;
import android.content.res.Resources;

public class SystemUIApplication extends Application {
    public static final int TILE_OUTLINE = 0xFF3D4A5C;
    private static final int TILE_OUTLINE_ID = 0x7f7f0001;
    private Resources resources;

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    return name.equals("qs_tile_container_bg_border_color") && defType.equals("color")
                            ? TILE_OUTLINE_ID : super.getIdentifier(name, defType, defPackage);
                }

                @Override
                public int getColor(int id, Theme theme) {
                    return id == TILE_OUTLINE_ID ? TILE_OUTLINE : super.getColor(id, theme);
                }
            };
        }
        return resources;
    }
}
