/*
 * Applies SRC_IN colour filters to an icon's drawable and background and remembers each drawable's
 * previous filter so it can be restored. Each Role weakly tracks one drawable together with the
 * filter it installed and that filter's colour. Passing a null colour or a different drawable
 * first puts the prior filter back on the old target. Only drawables whose callback is the icon
 * are handed to a role.
 */
package com.ralveto.qstiles

import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.widget.ImageView
import java.lang.ref.WeakReference

/**
 * Binds glyph and badge colours to the concrete drawables they were applied to.
 * Only drawables whose callback is the icon itself are tinted.
 */
internal class NotificationIconTint {
    private class Role {
        private var target = WeakReference<Drawable>(null)
        private var ours: ColorFilter? = null
        private var nativeFilter: ColorFilter? = null
        private var color: Int? = null

        fun apply(drawable: Drawable?, wanted: Int?) {
            val current = target.get()
            // A different drawable or no colour: restore the previous target and forget it.
            if (drawable !== current || wanted == null) {
                // The old filter is restored only if ours is still installed; a filter set by
                // someone else since then is left in place.
                if (current != null && ours != null && current.colorFilter === ours) {
                    current.colorFilter = nativeFilter
                }
                target.clear()
                nativeFilter = null
                ours = null
                color = null
            }
            if (
                drawable == null ||
                wanted == null ||
                (drawable.colorFilter === ours && color == wanted)
            ) {
                return
            }
            // Remember the drawable's own filter unless it is the one we set.
            if (ours == null || drawable.colorFilter !== ours) nativeFilter = drawable.colorFilter
            val filter = PorterDuffColorFilter(wanted, PorterDuff.Mode.SRC_IN)
            // mutate() gives the drawable its own state, so the filter does not reach other
            // drawables that share it.
            drawable.mutate().colorFilter = filter
            target = WeakReference(drawable)
            ours = filter
            color = wanted
        }
    }

    private val glyph = Role()
    private val badge = Role()

    fun apply(icon: ImageView, glyphColor: Int?, badgeColor: Int?) {
        glyph.apply(icon.drawable?.takeIf { it.callback === icon }, glyphColor)
        badge.apply(icon.background?.takeIf { it.callback === icon }, badgeColor)
    }
}
