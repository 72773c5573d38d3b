// Stands for the hooked launcher's icon factory (absent here): the one method LauncherHooks hooks.
package com.android.launcher3.icons;

import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class BaseIconFactory {
    /** The stock factory puts a legacy icon on a tray. */
    public Drawable normalizeAndWrapToAdaptiveIcon(Drawable icon) {
        return new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), icon);
    }
}
