/*
 * Reapplies a chosen clipboard panel column count on every layout pass of a weakly held root view.
 * It reads the count from preferences each time, so a changed setting takes effect without
 * registering again.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import android.view.View
import java.lang.ref.WeakReference

// View tag key under which the clipboard layout listener is stored
private const val TAG_CLIPBOARD_LAYOUT_LISTENER = 1846188337

internal class ClipboardLayoutListener(
    private val rootRef: WeakReference<View>,
    private val appCtx: Context,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Skips the pass when the root has been garbage-collected or is no longer attached to a
        // window.
        val rootView = rootRef.get() ?: return
        if (!rootView.isAttachedToWindow) return

        val columns =
            if (SamsungKeyboardHooks.isCompanionActive()) {
                val sp = SamsungKeyboardHooks.safePrefs(appCtx)
                SamsungKeyboardHooks.normalizeClipboardColumns(
                    sp?.getInt("clipboard_panel_columns", 0) ?: 0,
                )
            } else {
                0
            }
        // Missing prefs, an unset key or an inactive companion all yield 0. That unregisters this
        // listener, clears its tag and passes 0 to applyClipboardSpanCount.
        if (columns <= 0) {
            rootView.removeOnLayoutChangeListener(this)
            rootView.setTag(TAG_CLIPBOARD_LAYOUT_LISTENER, null)
            SamsungKeyboardHooks.applyClipboardSpanCount(rootView, 0)
            return
        }
        SamsungKeyboardHooks.applyClipboardSpanCount(rootView, columns)
    }
}
