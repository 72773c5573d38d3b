// Stand-in for System UI's notification background view (the hooked host app's class), with the members the card hooks read.
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class NotificationBackgroundView extends View {
    private int mClipTopAmount;
    private int mClipBottomAmount;
    private boolean mExpandAnimationRunning;
    private int mActualHeight;
    /**
     * Eight floats, the layout that Path and RoundRectShape expect: an x and y radius for each of
     * the four corners, starting at top-left.
     */
    private final float[] mCornerRadii = new float[8];

    public NotificationBackgroundView(Context context) {
        super(context);
    }

    public void setActualHeight(int actualHeight) {
        mActualHeight = actualHeight;
    }

    public void setRadius(float top, float bottom) {
        // Indices 0 to 3 cover the two top corners and 4 to 7 the two bottom ones, so
        // setRadius(12, 4) stores four 12s, then four 4s.
        java.util.Arrays.fill(mCornerRadii, 0, 4, top);
        java.util.Arrays.fill(mCornerRadii, 4, 8, bottom);
    }

    public int getActualHeight() {
        return mActualHeight;
    }

    private void draw(Canvas canvas, Drawable drawable) {
        if (drawable != null) {
            // The drawable spans the view's width but only mActualHeight of its height, not the
            // view's own height; a null drawable is skipped.
            drawable.setBounds(0, 0, getWidth(), mActualHeight);
            drawable.draw(canvas);
        }
    }
}
