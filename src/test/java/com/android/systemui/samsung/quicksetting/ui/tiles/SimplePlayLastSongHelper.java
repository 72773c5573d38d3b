// Stand-in for System UI's play-last-song helper (the hooked host app's class).
package com.android.systemui.samsung.quicksetting.ui.tiles;

public class SimplePlayLastSongHelper {
}
