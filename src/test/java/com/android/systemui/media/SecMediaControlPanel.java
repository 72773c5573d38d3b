// Stand-in for System UI's view-based media player panel (the hooked host app's class).
package com.android.systemui.media;

import android.view.ViewGroup;
import com.android.systemui.media.controls.shared.model.MediaData;

/**
 * Keeps a ViewHolder that holds only the expanded action buttons container; bind takes the media
 * data and key but changes no state.
 */
public class SecMediaControlPanel {
    public static final class ViewHolder {
        private final ViewGroup expandedActionButtonsContainer;

        public ViewHolder(ViewGroup expandedActionButtonsContainer) {
            this.expandedActionButtonsContainer = expandedActionButtonsContainer;
        }
    }

    private final ViewHolder mViewHolder;

    public SecMediaControlPanel(ViewHolder viewHolder) {
        mViewHolder = viewHolder;
    }

    public void bind(MediaData data, String key) {}
}
