// Stand-in for System UI's app-provided quick settings tile (the hooked host app's class), with the fields the hooks read.
package com.android.systemui.qs.external;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import de.robv.android.xposed.XposedBridge;

public class CustomTile {
    private final Context mContext;
    private final ComponentName mComponent;
    private final Tile mTile;
    private final CharSequence mDefaultLabel;

    public CustomTile(Context context, ComponentName component, Tile tile, CharSequence defaultLabel) {
        mContext = context;
        mComponent = component;
        mTile = tile;
        mDefaultLabel = defaultLabel;
    }

    /** Loads the tile's icon; under Xposed that load passes the Icon hooks, so it goes through the host stand-in. */
    public Drawable getTileIconDrawable() throws Throwable {
        return (Drawable) XposedBridge.invokeHooked(
                Icon.class.getMethod("loadDrawable", Context.class), mTile.getIcon(), mContext);
    }
}
