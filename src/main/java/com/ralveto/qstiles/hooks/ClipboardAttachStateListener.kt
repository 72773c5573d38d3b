/*
 * Detaches the clipboard layout listener from a view when the view leaves its window, and
 * unregisters itself too.
 */
package com.ralveto.qstiles.hooks

import android.view.View

// View tag key under which the clipboard layout listener is stored
private const val TAG_CLIPBOARD_LAYOUT_LISTENER = 1846188337

internal class ClipboardAttachStateListener(
    private val layoutListener: ClipboardLayoutListener,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        v.removeOnLayoutChangeListener(layoutListener)
        v.removeOnAttachStateChangeListener(this)
        // Clears the tag only while it still holds this listener, so a newer listener stored under
        // the same key is kept.
        if (v.getTag(TAG_CLIPBOARD_LAYOUT_LISTENER) === layoutListener) {
            v.setTag(TAG_CLIPBOARD_LAYOUT_LISTENER, null)
        }
    }
}
