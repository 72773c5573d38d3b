// Stand-in for Samsung System UI's lock-screen status bar colour helper (the hooked host app's class).
package com.android.systemui.statusbar.phone;

public class KeyguardStatusBarWallpaperHelper {
    /** Told when the colours taken from the wallpaper change. */
    public interface Listener {
        void onWallpaperUpdated();
    }

    private int fontColorFromWallPaper;
    private final Listener listener;
    private final int wallpaperFontColor;

    public KeyguardStatusBarWallpaperHelper(int wallpaperFontColor, Listener listener) {
        this.wallpaperFontColor = wallpaperFontColor;
        this.listener = listener;
    }

    public void updateIconsAndTextColors() {
        fontColorFromWallPaper = wallpaperFontColor;
        listener.onWallpaperUpdated();
    }
}
