/*
 * Changes how the SystemUI battery meter draws some marks, such as charging or power saving, so
 * that marks with original status art skip the meter's cut-out or tint. install reads the SEM
 * platform version and may hook the Compose battery. It then hooks three methods: the meter's draw
 * pushes a per-thread record, Resources.getDrawable inside that draw remembers the last bitmap
 * fetched, and getChargingIconBounds uses that bitmap to change the paint or colour filter through
 * BatteryMarkBinding. The draw's after-hook runs the undo callback and pops the record, and a weak
 * set of live meters lets refresh redraw them.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.Collections
import java.util.WeakHashMap

/**
 * Keeps battery marks that have original status art intact in the SystemUI battery meter, hooking
 * the legacy meter drawable and, from One UI 9.0, the Compose battery.
 */
internal object BatteryMarkArt {

    /** How the meter renders its marks: cut out of the battery (One UI 7 and 8) or tinted (One UI 9). */
    enum class MarkContract { CUT_OUT, TINTED }

    /** Maps a SEM platform version to the meter's mark contract, or null when it is unsupported. */
    internal fun contractOf(platform: Int): MarkContract? = when (platform / 10_000 - 9) { // One UI major version
        7, 8 -> MarkContract.CUT_OUT
        9 -> MarkContract.TINTED
        else -> null
    }

    private const val ONE_UI_9_0 = 180_000
    private const val PACKAGE = "com.android.systemui"
    private const val OWNER = "com.android.systemui.battery.SamsungBatteryMeterDrawable"

    /** Weak set of live meter drawables, so [refresh] can invalidate them. */
    private val meters: MutableSet<Drawable> = Collections.newSetFromMap(WeakHashMap())

    /** Invalidates every live meter and the Compose battery mark. */
    fun refresh() {
        // The set is copied under its lock and each meter is invalidated outside it, so no
        // drawable callback runs while meters is held.
        val snapshot = synchronized(meters) { meters.toList() }
        snapshot.forEach { it.invalidateSelf() }
        ComposeBatteryMark.refresh()
    }

    /**
     * Installs the battery mark hooks. A failure to hook the meter only propagates when the
     * Compose battery isn't hooked.
     *
     * @return whether any mark replacement is active.
     */
    fun install(loader: ClassLoader): Boolean {
        // If the field is missing, nothing is hooked and install returns false without throwing.
        val platformInt = try {
            Build.VERSION::class.java.getField("SEM_PLATFORM_INT").getInt(null)
        } catch (_: ReflectiveOperationException) {
            return false
        }
        // The Compose battery is only tried from ONE_UI_9_0 up, and a failure there is logged and
        // counted as inactive.
        val composeActive = if (platformInt >= ONE_UI_9_0) {
            try {
                ComposeBatteryMark.install(loader)
            } catch (failure: Throwable) {
                XposedBridge.log("RalveTo battery mark: Compose battery not hooked ($failure)")
                false
            }
        } else {
            false
        }
        // The meter is hooked on every supported contract, One UI 9 included, so both paths can be
        // active at once.
        val legacyActive = try {
            installMeter(loader, platformInt)
        } catch (failure: Throwable) {
            // When Compose isn't active, the meter failure is the caller's only signal, so it is
            // rethrown.
            if (!composeActive) {
                throw failure
            }
            XposedBridge.log("RalveTo battery mark: meter not hooked ($failure)")
            false
        }
        return legacyActive || composeActive
    }

    /**
     * Returns false for an unsupported platform, a missing class or unresolved members. If a hook
     * fails, it undoes the hooks already placed and rethrows.
     */
    private fun installMeter(loader: ClassLoader, platformInt: Int): Boolean {
        val tintedMarks = when (contractOf(platformInt)) {
            MarkContract.CUT_OUT -> false
            MarkContract.TINTED -> true
            else -> return false
        }
        val clazz = try {
            Class.forName(OWNER, false, loader)
        } catch (_: ClassNotFoundException) {
            return false
        }
        val binding = BatteryMarkBinding.find(clazz) ?: return false
        // Per-thread stack of the meter draws in progress.
        val tracker = ThreadLocal<BatteryMarkDraw>()
        // The hook covers every getDrawable(int, Theme) call in the process, but it only records
        // anything while the current thread is inside a tracked meter draw.
        val getDrawable = Resources::class.java.getDeclaredMethod(
            "getDrawable", Int::class.javaPrimitiveType!!, Resources.Theme::class.java,
        )
        val fetch = XposedBridge.hookMethod(
            getDrawable,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val draw = tracker.get() ?: return
                    if (draw.checking || draw.restore != null) {
                        return // re-entrancy; status art already known
                    }
                    runCatching {
                        val drawable = param.result as? BitmapDrawable
                        val res = param.thisObject as? Resources
                        val id = param.args.firstOrNull() as? Int
                        if (res != null && id != null) {
                            // A fetch that isn't a BitmapDrawable clears the picture, so picture
                            // always reflects the latest fetch in this draw.
                            draw.picture = drawable?.let { Picture(res, id, it) }
                        }
                    }
                }
            },
        )
        var bounds: XC_MethodHook.Unhook? = null
        try {
            bounds = XposedBridge.hookMethod(
                binding.bounds,
                object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        val draw = tracker.get() ?: return
                        // The hook skips a bounds call on a drawable other than the one on top of
                        // the stack, a draw whose mark has already been changed, and a call that
                        // threw.
                        if (draw.owner !== param.thisObject || draw.restore != null || param.hasThrowable()) {
                            return
                        }
                        val bounds = param.result as? Rect ?: return
                        // Empty bounds means no mark is drawn, so no paint is changed.
                        if (bounds.isEmpty) {
                            return
                        }
                        val picture = draw.picture ?: return
                        // While checking is set, fetches made inside the status lambda can't
                        // overwrite the picture being judged. The finally block clears the flag
                        // even if the lookup throws.
                        draw.checking = true
                        try {
                            // The entry name, not the numeric id, is what the binding matches
                            // against its mark sets.
                            val entryName = picture.resources.getResourceEntryName(picture.id)
                            // The lambda is lazy, so the binding only looks up original art after
                            // its cheaper checks pass.
                            val status = {
                                OriginalStatusArt.bitmap(
                                    picture.resources, picture.id, picture.drawable,
                                ) != null
                            }
                            // A null result leaves the draw untouched, while a non-null one blocks
                            // any further capture or change until draw returns.
                            draw.restore = if (tintedMarks) {
                                binding.untintMark(draw.owner, picture.drawable, entryName, status)
                            } else {
                                binding.beginMark(draw.owner, entryName, status)
                            }
                        } catch (_: Throwable) {
                        } finally {
                            draw.checking = false
                        }
                    }
                },
            )
            XposedBridge.hookMethod(
                binding.draw,
                object : XC_MethodHook() {
                    override fun beforeHookedMethod(param: MethodHookParam) {
                        runCatching {
                            val owner = param.thisObject as? Drawable ?: return
                            val context = binding.contextOf(owner) ?: return
                            // The meter is added to the weak set before the filters below, so
                            // refresh also reaches meters that are never tracked, and
                            // ThemeLinkReader.start runs only on a meter's first sighting.
                            val firstSighting = synchronized(meters) { meters.add(owner) }
                            if (firstSighting) {
                                ThemeLinkReader.start(context)
                            }
                            if (ThemeLinkReader.link.originalStatusArt.isEmpty()) {
                                return
                            }
                            if (context.packageName != PACKAGE) {
                                return
                            }
                            // The current top becomes the parent, so nested draws on the same
                            // thread restore the outer record when they finish.
                            tracker.set(BatteryMarkDraw(owner, param, tracker.get()))
                        }
                    }

                    override fun afterHookedMethod(param: MethodHookParam) {
                        val draw = tracker.get() ?: return
                        // Only the invocation that pushed this draw pops it.
                        if (draw.invocation !== param) {
                            return
                        }
                        // runCatching keeps a failing restore from skipping the pop, which would
                        // leave a stale record on this thread.
                        runCatching { draw.restore?.invoke() }
                        when (val parent = draw.parent) {
                            null -> tracker.remove()
                            else -> tracker.set(parent)
                        }
                    }
                },
            )
        } catch (failure: Throwable) {
            // Roll back the hooks installed so far.
            bounds?.unhook()
            fetch.unhook()
            throw failure
        }
        return true
    }

    /**
     * The last bitmap fetched during a draw, with the resources and id it came from.
     */
    private class Picture(val resources: Resources, val id: Int, val drawable: BitmapDrawable)

    /**
     * One frame of the per-thread stack: owner is the meter being drawn, invocation identifies the
     * draw call that pushed it, and parent is the enclosing draw, if any.
     */
    private class BatteryMarkDraw(
        val owner: Any,
        val invocation: XC_MethodHook.MethodHookParam,
        val parent: BatteryMarkDraw?,
    ) {
        var checking: Boolean = false
        var picture: Picture? = null
        /**
         * Undo callback from the binding, run after the draw; once it is set, the fetch and bounds
         * hooks ignore this draw.
         */
        var restore: (() -> Unit)? = null
    }
}
