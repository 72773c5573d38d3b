/*
 * Restyles a set of detail-panel views (switches, action buttons, the container card and the
 * header title) with the accent palette from ThemeLinkReader, using Xposed hooks. install hooks
 * show, setup, update and inflate methods on the listed detail classes, plus every View's
 * onAttachedToWindow. Every hook ends in styleDetailTree, which records the root and walks its
 * subtree. Before a view is first changed, its stock background, text colours and switch tints are
 * saved in a weak map. When the theme link changes, those values are put back, the map is cleared,
 * and the tracked roots are styled again from the new palette.
 */
package com.ralveto.qstiles.hooks

import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import com.ralveto.qstiles.ThemeLinkReader

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.util.ArrayList
import java.util.Collections
import java.util.WeakHashMap

/**
 * Holds only weakly keyed state, so views that are garbage-collected drop out of both the
 * tracked-root set and the saved-original map without explicit removal.
 */
object QsDetailPopupHooks {

    /**
     * Each name is loaded on its own inside install, so a class missing on a given build is
     * skipped without affecting the others.
     */
    private val DETAIL_CLASSES = listOf(
        "com.android.systemui.qs.SecQSDetailController",
        "com.android.systemui.qs.SecQSDetail",
        "com.android.systemui.qs.QSDetail",
    )

    /**
     * Returns the total number of hooked methods across all names. Class.forName is called with
     * initialize=false, so no target class is initialized here. A zero return means nothing
     * matched, because every lookup or hook failure is swallowed.
     */
    fun install(classLoader: ClassLoader): Int {
        var n = 0
        for (name in DETAIL_CLASSES) {
            try {
                val clazz = Class.forName(name, false, classLoader)
                // hookAllMethods hooks every overload of the name on that class and returns one
                // unhook handle per method. Adding the sizes counts methods, not names.
                n += XposedBridge.hookAllMethods(clazz, "handleShowingDetail", DetailShowHook).size
                n += XposedBridge.hookAllMethods(clazz, "setupDetailHeader", DetailShowHook).size
                n += XposedBridge.hookAllMethods(clazz, "setupDetailFooter", DetailShowHook).size
                n += XposedBridge.hookAllMethods(clazz, "updateDetailHeader", DetailShowHook).size
                n += XposedBridge.hookAllMethods(clazz, "onFinishInflate", DetailInflateHook).size
            } catch (_: Throwable) { }
        }
        try {
            // Hooks attach for every View in the process. DetailViewAttachHook filters by resource
            // entry name, which catches detail views whose classes are not in DETAIL_CLASSES.
            n += XposedBridge.hookAllMethods(View::class.java, "onAttachedToWindow", DetailViewAttachHook).size
        } catch (_: Throwable) { }
        // Registered here so that any later link change first reverts and then restyles everything
        // styled through these hooks.
        ThemeLinkReader.addChangeListener { refreshTrackedDetails() }
        return n
    }

    // Keep original padding when swapping backgrounds.
    private fun setBackgroundPreservingPadding(view: View, drawable: Drawable?) {
        val pl = view.paddingLeft
        val pt = view.paddingTop
        val pr = view.paddingRight
        val pb = view.paddingBottom
        view.background = drawable
        // The padding is only rewritten when the new background actually changed it, so an
        // unchanged view does not get an extra setPadding call.
        if (view.paddingLeft != pl || view.paddingTop != pt || view.paddingRight != pr || view.paddingBottom != pb) {
            view.setPadding(pl, pt, pr, pb)
        }
    }

    // Original (stock) per-view state we may have overwritten, so it can be put back verbatim.
    private class SavedDetailView(
        val background: Drawable?,
        val textColors: ColorStateList?,
        val trackTint: ColorStateList?,
        val thumbDrawable: Drawable?,
        val thumbTint: ColorStateList?,
        val buttonTint: ColorStateList?,
    )

    // Detail roots that have been styled (synchronized, weakly held).
    private val trackedRoots = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap<View, Boolean>()),
    )

    // Views whose stock (pre-accent) look we've overwritten; restored verbatim on link change.
    private val savedViews = Collections.synchronizedMap(WeakHashMap<View, SavedDetailView>())

    /**
     * The first snapshot wins. Because later passes return early, a view that is already accented
     * is never recorded as its own original. Views lacking public getters for track tint, thumb
     * drawable or thumb tint get null for those fields.
     */
    private fun saveOriginalIfNeeded(v: View) {
        synchronized(savedViews) {
            if (savedViews.containsKey(v)) return
            val trackTint = if (v is Switch) {
                v.trackTintList
            } else {
                try { v.javaClass.getMethod("getTrackTintList").invoke(v) as? ColorStateList } catch (_: Throwable) { null }
            }
            val thumbDrawable = if (v is Switch) {
                v.thumbDrawable
            } else {
                try { v.javaClass.getMethod("getThumbDrawable").invoke(v) as? Drawable } catch (_: Throwable) { null }
            }
            val thumbTint = if (v is Switch) {
                v.thumbTintList
            } else {
                try { v.javaClass.getMethod("getThumbTintList").invoke(v) as? ColorStateList } catch (_: Throwable) { null }
            }
            // textColors is null for views that are not TextViews, and buttonTint is null for
            // views that are not CompoundButtons. restoreView uses these nulls to decide what to
            // skip.
            savedViews[v] = SavedDetailView(
                background = v.background,
                textColors = (v as? TextView)?.textColors,
                trackTint = trackTint,
                thumbDrawable = thumbDrawable,
                thumbTint = thumbTint,
                buttonTint = (v as? CompoundButton)?.buttonTintList,
            )
        }
    }

    /**
     * Mirrors saveOriginalIfNeeded. It uses direct setters for Switch and reflection for other
     * switch-like classes, and each reflective setter fails on its own without stopping the rest.
     */
    private fun restoreView(v: View, saved: SavedDetailView) {
        setBackgroundPreservingPadding(v, saved.background)
        // Text colour is only put back when one was captured, so a non-TextView snapshot never
        // touches text.
        if (v is TextView && saved.textColors != null) {
            v.setTextColor(saved.textColors)
        }
        if (v is Switch) {
            v.trackTintList = saved.trackTint
            // A null saved thumb leaves the current thumb in place, while both tint lists are
            // assigned even when null.
            saved.thumbDrawable?.let { v.thumbDrawable = it }
            v.thumbTintList = saved.thumbTint
        } else {
            try {
                v.javaClass.getMethod("setTrackTintList", ColorStateList::class.java)
                    .invoke(v, saved.trackTint)
            } catch (_: Throwable) { }
            saved.thumbDrawable?.let {
                try {
                    v.javaClass.getMethod("setThumbDrawable", Drawable::class.java).invoke(v, it)
                } catch (_: Throwable) { }
            }
            try {
                v.javaClass.getMethod("setThumbTintList", ColorStateList::class.java)
                    .invoke(v, saved.thumbTint)
            } catch (_: Throwable) { }
            if (v is CompoundButton) {
                v.buttonTintList = saved.buttonTint
            }
        }
    }

    // Link change => revert all styling to the saved originals, then re-derive from the
    // new palette.
    private fun refreshTrackedDetails() {
        // The snapshot and clear happen together under the lock, and the restore runs afterwards
        // outside it. Because the map is empty, the styling pass below re-saves the just-restored
        // stock look, not the old accented one.
        val stocks = synchronized(savedViews) {
            savedViews.map { it.key to it.value }.also { savedViews.clear() }
        }
        // Each view is restored in its own try, so one failure does not stop the others.
        stocks.forEach { (v, s) -> try { restoreView(v, s) } catch (_: Throwable) { } }
        val link = ThemeLinkReader.link
        // With detail theming now off, views stay in their restored stock look while their roots
        // remain tracked for a later re-enable.
        if (!link.themesQsDetails) return
        // Iterates over a copy, because styleDetailTree adds to trackedRoots while the loop runs.
        val roots = synchronized(trackedRoots) { trackedRoots.toList() }
        for (root in roots) {
            try { styleDetailTree(root) } catch (_: Throwable) { }
        }
    }

    /**
     * Reads every declared field of the object's class and its superclasses, stopping before
     * Object. Only fields whose declared type is View or a subclass are read; null values and
     * fields that cannot be read are skipped.
     */
    private fun collectViewFields(obj: Any): List<View> {
        val out = ArrayList<View>(4)
        var c: Class<*>? = obj.javaClass
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (View::class.java.isAssignableFrom(f.type)) {
                    try {
                        f.isAccessible = true
                        (f.get(obj) as? View)?.let { out.add(it) }
                    } catch (_: Throwable) { }
                }
            }
            c = c.superclass
        }
        return out
    }

    // (Re)apply the detail-panel style to a freshly (re)built detail container.
    private fun styleDetailTree(root: View) {
        // The root is recorded before the theming check, so roots seen while theming is off can
        // still be styled by refreshTrackedDetails once it is turned on.
        trackedRoots.add(root)
        val link = ThemeLinkReader.link
        val enhancements = link.enhancements
        if (!link.themesQsDetails) return
        val night = FrameworkUiHooks.isNight(root.context)
        // A zero accent means there is no palette, and walking stops. A zero switch colour falls
        // back to the accent. surface and textPri may stay 0, and walk treats 0 as "not set".
        val accent = enhancements.accent(night).takeIf { it != 0 } ?: return
        val swColor = enhancements.switchColor(night).takeIf { it != 0 } ?: accent
        val surface = enhancements.surface(night)
        val textPri = enhancements.textPrimary(night)
        walk(
            root,
            accent,
            swColor,
            surface,
            textPri,
            enhancements.switchThumbOutlineDp,
            night,
            0,
        )
    }

    /**
     * Handles switch-like views that are not android.widget.Switch. It returns false only when the
     * class has no public setTrackTintList, which lets walk fall back to tintCompoundButton. It
     * returns true even if a later reflective call throws.
     */
    private fun styleCompatSwitch(v: View, swColor: Int, offTrack: Int, thumbOutlineDp: Float, night: Boolean): Boolean {
        val setTrack = try {
            v.javaClass.getMethod("setTrackTintList", ColorStateList::class.java)
        } catch (_: Throwable) { null } ?: return false
        // The states are matched in order. The empty set matches everything, so it must come last:
        // checked gives swColor, and anything else gives offTrack.
        val tintList = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(swColor, offTrack),
        )
        try { setTrack.invoke(v, tintList) } catch (_: Throwable) {}
        // The outline width is clamped to 1–3 dp. For example, 0.5 draws 1 dp and 4 draws 3 dp
        // around a 22 dp oval thumb. A width of 0 or less keeps the existing thumb and only tints
        // it.
        if (thumbOutlineDp > 0f) {
            val sizePx = FrameworkUiHooks.dpInt(v.context, 22f)
            val thumb = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setSize(sizePx, sizePx)
                setColor(if (night) 0xFFF5F7FA.toInt() else 0xFFFFFFFF.toInt())
                setStroke(
                    FrameworkUiHooks.dpInt(v.context, thumbOutlineDp.coerceIn(1f, 3f)),
                    swColor,
                )
            }
            try {
                v.javaClass.getMethod("setThumbDrawable", Drawable::class.java).invoke(v, thumb)
            } catch (_: Throwable) {}
        } else {
            val thumbTint = ColorStateList.valueOf(if (night) 0xFFF5F7FA.toInt() else 0xFFFFFFFF.toInt())
            try {
                v.javaClass.getMethod("setThumbTintList", ColorStateList::class.java).invoke(v, thumbTint)
            } catch (_: Throwable) {}
        }
        return true
    }

    private fun walk(
        v: View,
        accent: Int,
        swColor: Int,
        surface: Int,
        textPri: Int,
        thumbOutlineDp: Float,
        night: Boolean,
        depth: Int,
    ) {
        // Limits recursion to 16 levels below the styled root. Deeper descendants are left
        // unstyled.
        if (depth > 16) return
        // The lowercase entry name drives the button, container and title matching below. Views
        // with no id, or with an id that has no resource name, get an empty string and match none
        // of those names.
        val entry = if (v.id != View.NO_ID) {
            runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull().orEmpty().lowercase()
        } else ""
        // Matching "Switch" in the simple class name also routes compat and vendor switch classes
        // here. The original is saved before any tint is changed.
        val isSwitch = v is Switch || v.javaClass.simpleName.contains("Switch", ignoreCase = true)
        if (isSwitch) {
            saveOriginalIfNeeded(v)
            // Off-track colour: muted gray, darker at night.
            val offTrack = if (night) 0xFF555962.toInt() else 0xFFB8BDC7.toInt()
            if (v is Switch) {
                // Leave bitmap track/thumb drawables untouched.
                val hasBitmapThumb = v.thumbDrawable is BitmapDrawable
                // Bitmap tracks and thumbs are skipped because a tint or a replacement shape would
                // alter a custom image.
                if (v.trackDrawable !is BitmapDrawable) {
                    v.trackTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(swColor, offTrack),
                    )
                }
                if (!hasBitmapThumb) {
                    if (thumbOutlineDp > 0f) {
                        val sizePx = FrameworkUiHooks.dpInt(v.context, 22f)
                        v.thumbDrawable = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL
                            setSize(sizePx, sizePx)
                            setColor(if (night) 0xFFF5F7FA.toInt() else 0xFFFFFFFF.toInt())
                            setStroke(
                                FrameworkUiHooks.dpInt(v.context, thumbOutlineDp.coerceIn(1f, 3f)),
                                swColor,
                            )
                        }
                    } else {
                        v.thumbTintList = ColorStateList.valueOf(
                            if (night) 0xFFF5F7FA.toInt() else 0xFFFFFFFF.toInt(),
                        )
                    }
                }
            } else {
                // tintCompoundButton runs only when reflection found no track-tint setter and the
                // view is a CompoundButton. Other views without that setter are left as they are.
                if (!styleCompatSwitch(v, swColor, offTrack, thumbOutlineDp, night) && v is CompoundButton) {
                    FrameworkUiHooks.tintCompoundButton(v, swColor, night)
                }
            }
        } else if (v is Button || entry.contains("detail_action_button") ||
            entry == "button1" || entry == "button2" || entry.contains("qs_detail_button") ||
            entry.contains("done_button") || entry.contains("details_button")
        ) {
            if (v is TextView) {
                saveOriginalIfNeeded(v)
                // Uses the accent unless both surface and textPri are set and the accent's
                // contrast against the surface is below 3.0. For example, a ratio of 2.4 switches
                // the label to textPri, while 4.5 keeps the accent.
                val label = if (surface != 0 && FrameworkUiHooks.contrastRatio(accent, surface) < 3.0 && textPri != 0) {
                    textPri
                } else {
                    accent
                }
                v.setTextColor(label)
                val oldBg = v.background
                // The background is cloned from its constant state and mutated, so the stroke does
                // not bleed into other views sharing the same drawable. A view with no background,
                // or one whose background has no GradientDrawable, gets only the text colour.
                val newBg = oldBg?.constantState?.newDrawable(v.resources)?.mutate()
                // Outline target: the background itself or the first GradientDrawable inside a RippleDrawable.
                val gd = when (newBg) {
                    is GradientDrawable -> newBg
                    is RippleDrawable -> (0 until newBg.numberOfLayers).firstNotNullOfOrNull { i ->
                        newBg.getDrawable(i)?.mutate() as? GradientDrawable
                    }
                    else -> null
                }
                if (newBg != null && gd != null) {
                    // The stroke is 1.25 dp in the label colour at alpha 140 of 255, so the
                    // outline follows whichever label colour was chosen above.
                    gd.setStroke(
                        FrameworkUiHooks.dpInt(v.context, 1.25f),
                        FrameworkUiHooks.withAlpha(label, 140),
                    )
                    setBackgroundPreservingPadding(v, newBg)
                }
            }
        } else if (entry == "qs_detail_container" || entry == "sec_qs_detail_container") {
            val enhancements = ThemeLinkReader.link.enhancements
            val style = enhancements.effectiveQsContainerStyle()
            // The card is only drawn when a surface colour is set and the effective container
            // style is non-empty. The secondary colour falls back to the accent when it is 0.
            if (surface != 0 && style.isNotEmpty()) {
                saveOriginalIfNeeded(v)
                val bg = FrameworkUiHooks.makeCardDrawable(
                    v.context,
                    surface,
                    accent,
                    enhancements.secondary(night).takeIf { it != 0 } ?: accent,
                    style,
                    1.5f,
                    26f,
                    night,
                )
                setBackgroundPreservingPadding(v, bg)
            }
        } else if (entry.contains("qs_detail_header_title") && v is TextView) {
            // Without a primary text colour, the title keeps its stock colour and nothing is saved
            // for it.
            if (textPri != 0) {
                saveOriginalIfNeeded(v)
                v.setTextColor(textPri)
            }
        }
        // Children are walked whichever branch matched above, so nested buttons or switches inside
        // a styled container are reached too.
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                walk(v.getChildAt(i), accent, swColor, surface, textPri, thumbOutlineDp, night, depth + 1)
            }
        }
    }

    // Re-style after the detail panel shows or rebuilds a detail; for non-View owners,
    // style the View fields they hold.
    private object DetailShowHook : XC_MethodHook() {
        /**
         * thisObject is null for static methods, which are skipped. View owners are styled
         * directly. Controller objects have each View they hold in a field styled as its own root,
         * so the same subtree may be walked more than once.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                if (!ThemeLinkReader.link.themesQsDetails) return
                val target = param.thisObject ?: return
                if (target is View) {
                    styleDetailTree(target)
                } else {
                    for (view in collectViewFields(target)) {
                        styleDetailTree(view)
                    }
                }
            } catch (_: Throwable) { }
        }
    }

    private object DetailInflateHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // There is no theming check here, but styleDetailTree still records the view and then
            // returns early when detail theming is off.
            val self = param.thisObject as? View ?: return
            try {
                styleDetailTree(self)
            } catch (_: Throwable) { }
        }
    }

    /**
     * Fires for every attached view in the process, so it returns early unless theming is on and
     * the view has an id.
     */
    private object DetailViewAttachHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                if (!ThemeLinkReader.link.themesQsDetails) return
                val self = param.thisObject as? View ?: return
                if (self.id == View.NO_ID) return
                val entry = runCatching { self.resources.getResourceEntryName(self.id) }.getOrNull().orEmpty()
                // Unlike walk, the match is exact and case-sensitive on the raw entry name, and
                // only these root-level detail ids start a styling pass.
                when (entry) {
                    "sec_qs_detail", "qs_detail",
                    "sec_qs_detail_buttons", "sec_qs_detail_switch", "qs_detail_header",
                    "qs_detail_buttons",
                    -> styleDetailTree(self)
                }
            } catch (_: Throwable) { }
        }
    }
}
