/*
 * Tracks which notification header icons are tinted, pairing each ImageView with the header root
 * it was bound under and a NotificationIconTint. bind registers the icon, adds an attach-state
 * listener once and calls the paint callback; beforeBind releases whatever the root held before it
 * is rebound. Both maps use weak keys and hold roots and icons through WeakReference, so they keep
 * no view alive. On attach and on refresh(), an icon is repainted only while it is still its
 * root's android.R.id.icon and its tag under the bound key is exactly false; otherwise it is
 * released and its native filters are restored.
 */
package com.ralveto.qstiles

import android.view.View
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Keeps the tint roles for every notification header icon bound by this process.
 */
internal class NotificationIconBindings(
    private val paint: (ImageView, NotificationIconTint) -> Unit
) {
    private class Binding(root: View, val tag: Int) {
        val root = WeakReference(root)
        val tint = NotificationIconTint()
    }

    private val bindings = WeakHashMap<ImageView, Binding>()
    /**
     * Reverse map from root to icon, so beforeBind can find the old icon even after it has left
     * the hierarchy.
     */
    private val headers = WeakHashMap<View, WeakReference<ImageView>>()
    private val attachment = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            val icon = view as? ImageView ?: return
            try {
                refresh(icon)
            } catch (throwable: Exception) {
                // Any failure while repainting drops the binding; runCatching keeps a second
                // failure from escaping the listener.
                runCatching { release(icon) }
            }
        }

        override fun onViewDetachedFromWindow(view: View) {
            val icon = view as? ImageView ?: return
            try {
                // Restore the native filters while the icon is off screen.
                bindings[icon]?.tint?.apply(icon, glyphColor = null, badgeColor = null)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Drops managed icons before the header under [root] is rebound.
     */
    fun beforeBind(root: View) {
        // Releases both the remembered icon and the root's current icon, which covers an icon that
        // was never recorded for this root.
        headers.remove(root)?.get()?.let(::release)
        (root.findViewById<View>(android.R.id.icon) as? ImageView)?.let(::release)
    }

    /**
     * Binds [icon] to the header [root] and paints it.
     */
    fun bind(root: View, icon: ImageView, tag: Int) {
        // An icon moved to another root must not keep the old binding.
        if (bindings[icon]?.root?.get() !== root) release(icon)
        // Reusing an existing binding keeps its tint state, and the listener is added only for a
        // new binding, so repeated binds never stack listeners.
        val binding = bindings[icon] ?: Binding(root, tag).also {
            icon.addOnAttachStateChangeListener(attachment)
            bindings[icon] = it
        }
        headers[root] = WeakReference(icon)
        paint(icon, binding.tint)
    }

    private fun release(icon: ImageView) {
        val binding = bindings.remove(icon) ?: return
        // The root entry is removed only if it still points at this icon, so a newer icon bound
        // under the same root keeps its entry.
        binding.root.get()?.let { if (headers[it]?.get() === icon) headers.remove(it) }
        icon.removeOnAttachStateChangeListener(attachment)
        binding.tint.apply(icon, glyphColor = null, badgeColor = null)
    }

    private fun refresh(icon: ImageView) {
        val binding = bindings[icon] ?: return
        val root = binding.root.get()
        // A tag that is null, true or any other value counts as not false and releases the icon.
        if (root == null ||
            icon.getTag(binding.tag) != false ||
            !root.findViewById<View>(android.R.id.icon).let { it === icon }
        ) {
            release(icon)
        } else {
            paint(icon, binding.tint)
        }
    }

    fun refresh() {
        // Iterates over a copy of the keys because release() removes entries during the loop.
        for (icon in bindings.keys.toList()) {
            try {
                refresh(icon)
            } catch (_: Exception) {
                runCatching { release(icon) }
            }
        }
    }
}
