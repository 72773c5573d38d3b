/*
 * Restyles a view each time it is attached to a window, using one of two NowBarHooks routines
 * picked by the flag fixed at construction: one for blur nodes and one for guiding views. It then
 * looks for the enclosing now-bar card and, if there is one, schedules an update for it. Detaching
 * does nothing.
 */
package com.ralveto.qstiles.hooks;

import android.view.View;

public final class GenUiAttachListener implements View.OnAttachStateChangeListener {
    final boolean isBlurNode;

    GenUiAttachListener(boolean isBlurNode) {
        this.isBlurNode = isBlurNode;
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        if (this.isBlurNode) {
            NowBarHooks.INSTANCE.applyOrRestoreGenUiBlurView(view);
        } else {
            NowBarHooks.INSTANCE.applyOrRestoreGenUiGuidingView(view);
        }
        View card = NowBarHooks.INSTANCE.findEnclosingNowBarCard$qstiles_release(view);
        if (card != null) {
            NowBarHooks.INSTANCE.scheduleCardUpdate(card);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
    }
}
