// Stand-in for System UI's tile base class and its icon holders (the hooked host app's classes).
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class QSTileImpl {
    public static class ResourceIcon {
        private final int mResId;

        public ResourceIcon(int resId) {
            mResId = resId;
        }
    }

    /** A toggle icon that animates between its states; the animation is what it hands out. */
    public static class AnimationIcon extends ResourceIcon {
        private final Drawable animation;

        public AnimationIcon(int resId, Drawable animation) {
            super(resId);
            this.animation = animation;
        }

        public Drawable getDrawable(Context context) {
            return animation;
        }
    }
}
