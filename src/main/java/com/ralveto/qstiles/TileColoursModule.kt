package com.ralveto.qstiles

import android.app.Application
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.view.View
import android.widget.ImageView
import com.ralveto.qstiles.hooks.DeviceCareHooks
import com.ralveto.qstiles.hooks.FrameworkUiHooks
import com.ralveto.qstiles.hooks.LauncherHooks
import com.ralveto.qstiles.hooks.LockscreenAodHooks
import com.ralveto.qstiles.hooks.PermissionControllerHooks
import com.ralveto.qstiles.hooks.SamsungCameraHooks
import com.ralveto.qstiles.hooks.SamsungWeatherHooks
import com.ralveto.qstiles.hooks.SettingsAppHooks
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.lang.reflect.Field
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * RalveTo: keeps icons drawn in full colour in System UI's Quick panel from being painted over with a
 * single tint. It stops the mechanisms that tint tile icons from applying that tint to an icon that
 * is colour art.
 *
 * Monochrome glyphs are untouched and keep receiving the tint as before.
 */
class TileColoursModule : IXposedHookLoadPackage {

    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        val pkg = lpparam.packageName
        val cl = lpparam.classLoader
        // Set before any install: FrameworkUiHooks reads it while installing.
        ThemeLinkReader.processPackage = pkg
        startReaderOnAppCreate(pkg)
        installed("framework UI") { FrameworkUiHooks.install() }
        when (pkg) {
            SYSTEM_UI -> Unit
            "com.sec.android.app.launcher" -> installed("launcher") { LauncherHooks.install(cl) }
            "com.sec.android.app.camera" -> installed("camera") { SamsungCameraHooks.install(cl) }
            "com.sec.android.daemonapp" -> installed("weather") { SamsungWeatherHooks.install(cl) }
            "com.samsung.android.lool" -> installed("Device Care") { DeviceCareHooks.install(cl) }
            "com.google.android.permissioncontroller" ->
                installed("permission screens") { PermissionControllerHooks.install() }
            "com.samsung.android.app.aodservice" -> installed("AOD") { LockscreenAodHooks.install(cl, true) }
            "com.samsung.android.biometrics.app.setting" ->
                installed("biometrics") { LockscreenAodHooks.install(cl, false, true) }
            else -> if (SettingsAppHooks.isHideSurfacesPkg(pkg)) installed("settings") { SettingsAppHooks.install(pkg, cl) }
        }
        // Every hook below targets System UI classes, so other packages stop here.
        if (pkg != SYSTEM_UI) return

        // Compose tiles tint their icon through DrawablePainter.applyColorFilter. The class is looked up
        // by name and a missing one is only logged.
        try {
            // Passing false looks up the class without running its static initialisers.
            val painter = Class.forName(PAINTER, false, lpparam.classLoader)
            val drawable = painter.getDeclaredField("drawable").apply { isAccessible = true }
            val hooks = XposedBridge.hookAllMethods(painter, "applyColorFilter", SkipTint(drawable))
            XposedBridge.log("RalveTo tile colours: ${hooks.size} hook(s) on ${PAINTER}")
            if (hooks.isNotEmpty()) ThemeLinkReader.installedHooks.add("tiles")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: not active on this System UI ($t)")
        }

        // Single-row tiles and volume icons tint their ImageView directly. We remember what each setter
        // asked for, strip it while the view shows colour art, and put it back once it no longer does.
        try {
            val skip = SkipViewTint()
            val clearOn = ClearOnArt()
            // These hooks fire for every ImageView in System UI, so each hook filters with
            // isTileIcon before acting.
            val hooks = XposedBridge.hookAllMethods(ImageView::class.java, "setColorFilter", skip).size +
                XposedBridge.hookAllMethods(ImageView::class.java, "setImageTintList", skip).size +
                XposedBridge.hookAllMethods(ImageView::class.java, "setImageDrawable", clearOn).size +
                XposedBridge.hookAllMethods(ImageView::class.java, "setImageResource", clearOn).size +
                XposedBridge.hookAllMethods(ImageView::class.java, "onAttachedToWindow", clearOn).size
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on single-row tile and volume icons")
            if (hooks > 0) ThemeLinkReader.installedHooks.add("tiles")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: single-row tiles not hooked ($t)")
        }

        // Quick settings toggles animate between states. Where TileArt asks for it, the toggle shows the
        // still resource drawable instead of the animation. Holders missing on a build count as zero hooks.
        try {
            val resource = Class.forName(RESOURCE_ICON, false, lpparam.classLoader)
            val id = resource.getDeclaredField("mResId").apply { isAccessible = true }
            val still = StillArtOnToggle(id)
            var hooks = 0
            for (holder in TOGGLE_ICONS) {
                // Each holder is looked up on its own, so a build lacking one still hooks the
                // other.
                hooks += runCatching {
                    XposedBridge.hookAllMethods(Class.forName(holder, false, lpparam.classLoader), "getDrawable", still).size
                }.getOrElse { 0 }
            }
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on toggle animations")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: toggle animations not hooked ($t)")
        }

        // The brightness slider and the media player icons draw through a Compose BitmapPainter, which
        // applies its own colour filter. The bitmap is reached through AndroidImageBitmap's field.
        try {
            val painter = Class.forName(BITMAP_PAINTER, false, lpparam.classLoader)
            val image = painter.getDeclaredField("image").apply { isAccessible = true }
            val bitmap = Class.forName(ANDROID_IMAGE_BITMAP, false, lpparam.classLoader)
                .getDeclaredField("bitmap").apply { isAccessible = true }
            val hooks = XposedBridge.hookAllMethods(painter, "applyColorFilter", SkipBitmapTint(image, bitmap))
            XposedBridge.log("RalveTo tile colours: ${hooks.size} hook(s) on $BITMAP_PAINTER")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: slider and player icons not hooked ($t)")
        }

        try {
            if (ComposeIconCache.install(lpparam.classLoader)) ThemeLinkReader.installedHooks.add("painters")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo painters: not hooked ($t)")
        }

        try {
            val hooks = BrightnessSun.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on the brightness sun")
            if (hooks > 0) ThemeLinkReader.installedHooks.add("sun")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: brightness sun not hooked ($t)")
        }

        try {
            val hooks = VolumeNoteArt.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on the volume note")
            if (hooks > 0) ThemeLinkReader.installedHooks.add("volume")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: volume note not hooked ($t)")
        }

        try {
            val hooks = PlayerButtons.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on the music player buttons")
            if (hooks > 0) ThemeLinkReader.installedHooks.add("player")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: music player buttons not hooked ($t)")
        }

        try {
            val hooks = PlayerArt.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on the music player symbols")
            if (hooks > 0) ThemeLinkReader.installedHooks.add("playerart")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: music player symbols not hooked ($t)")
        }

        try {
            val hooks = PlayMusicText.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on the music player header")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: music player header not hooked ($t)")
        }

        try {
            val hooks = QsOutline.install(lpparam.classLoader)
            XposedBridge.log("RalveTo tile colours: $hooks hook(s) on Quick panel outlines")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo tile colours: Quick panel outlines not hooked ($t)")
        }

        // Installed last and on its own, so a failure here leaves the icon hooks above in place.
        try {
            SystemUiHooks.install(lpparam.classLoader)
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo theme link: not installed ($t)")
        }
    }

    /**
     * Starts the theme link reader once the app's Application exists; launcher, AOD and System UI
     * have no other starter. System UI also follows light/dark switches for the header.
     */
    private fun startReaderOnAppCreate(pkg: String) {
        if (!appHooked.compareAndSet(false, true)) return
        try {
            XposedBridge.hookAllMethods(Application::class.java, "onCreate", object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val app = param.thisObject as? Application ?: return
                    ThemeLinkReader.start(app)
                    if (pkg == SYSTEM_UI) app.registerComponentCallbacks(NightModeListener())
                }
            })
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo theme link: start not hooked ($t)")
        }
    }

    /** Drops a pending colour filter and tint so they do not apply to art we are about to show as is. */
    private class SkipTint(private val drawableField: Field) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                // With no drawable to inspect, the filter is applied as usual.
                val live = drawableField.get(param.thisObject) as? Drawable ?: return
                if (!TileArt.skipsTint(param.args.firstOrNull() != null, ThemeLinkReader.link.tileColours) {
                        glyphBitmap(live)?.let { isColourArt(it) }
                    }
                ) return

                // Both are cleared, because the drawable may already carry a filter or tint from
                // an earlier pass.
                live.colorFilter = null
                live.setTintList(null)
                // Report the filter as handled so the painter does not apply it.
                param.setResult(true)
            } catch (_: Throwable) {
                // Never disturb an icon change over a guess.
            }
        }
    }

    /**
     * After an icon view gets a new drawable or is attached, strips its tint and filter while it shows
     * colour art, and hands back the remembered ones once it shows a monochrome glyph again.
     */
    private class ClearOnArt : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                // Calls made inside quietly are this module's own and must not be handled as
                // requests.
                if (quiet.get() == true) return
                val icon = param.thisObject as? ImageView ?: return
                if (!isTileIcon(icon)) return

                if (ThemeLinkReader.link.tileColours && showsColourArt(icon)) {
                    // getOrPut keeps the first values seen. The nulls this module writes next
                    // never overwrite the view's real tint and filter.
                    synchronized(wanted) { wanted.getOrPut(icon) { Wanted(icon.imageTintList, icon.colorFilter) } }

                    // Strip through quiet so that our own calls are not intercepted as requests.
                    quietly {
                        if (icon.colorFilter != null) icon.colorFilter = null
                        if (icon.imageTintList != null) icon.imageTintList = null
                    }

                    // The drawable may carry a tint of its own; clear it on a private mutation.
                    (icon.drawable?.mutate())?.setTintList(null)
                } else {
                    // Restores happen only once per stored entry. A monochrome view that was never
                    // stripped has nothing stored and is left alone.
                    val prior = synchronized(wanted) { wanted.remove(icon) } ?: return

                    // Restoring through quiet keeps SkipViewTint from recording the restored
                    // values as fresh requests.
                    quietly {
                        icon.imageTintList = prior.tint
                        icon.colorFilter = prior.filter
                    }
                }
            } catch (_: Throwable) {
                // Never disturb an icon change over a guess.
            }
        }
    }

    /**
     * Intercepts tint and colour filter requests on tile icon views. While the view shows colour art the
     * request is remembered and not applied; otherwise it is remembered and let through.
     */
    private class SkipViewTint : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                if (quiet.get() == true) return
                val icon = param.thisObject as? ImageView ?: return
                if (!isTileIcon(icon)) return

                val tint = param.args.firstOrNull()
                // False means one of the setColorFilter overloads was called.
                val apply = param.method.name == "setImageTintList"
                if (ThemeLinkReader.link.tileColours && showsColourArt(icon)) {
                    synchronized(wanted) {
                        val w = wanted.getOrPut(icon) { Wanted(icon.imageTintList, icon.colorFilter) }
                        if (apply) {
                            w.tint = tint as? ColorStateList
                        } else {
                            w.filter = requestedFilter(param.args)
                        }
                    }
                    // The int overloads take a primitive colour, so nulling the argument would
                    // fail on unboxing. This covers both setColorFilter(int) and
                    // setColorFilter(int, Mode).
                    if (tint is Int) {
                        // A colour int cannot be replaced by null, so skip the call and clear the filter.
                        param.setResult(null)
                        quietly {
                            if (icon.colorFilter != null) icon.colorFilter = null
                        }
                    } else {
                        // Passing null to setColorFilter(ColorFilter) or setImageTintList clears
                        // the view's filter or tint instead of applying the request.
                        param.args[0] = null
                    }
                } else {
                    synchronized(wanted) {
                        // Only views that already have an entry are updated. Other monochrome
                        // views pass through untouched.
                        wanted[icon]?.also {
                            if (apply) {
                                it.tint = tint as? ColorStateList
                            } else {
                                it.filter = requestedFilter(param.args)
                            }
                        }
                    } ?: return
                    // Monochrome: the request is recorded and the call goes through.
                }
            } catch (_: Throwable) {
                // Never disturb an icon change over a guess.
            }
        }
    }

    /** Skips a BitmapPainter's colour filter when it paints an icon-sized colour bitmap. */
    private class SkipBitmapTint(private val imageField: Field, private val bitmapField: Field) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                // A null filter has nothing to skip. With tile colours off, the painter behaves as
                // it always did.
                if (param.args.firstOrNull() == null || !ThemeLinkReader.link.tileColours) return
                val image = imageField.get(param.thisObject) ?: return
                val bitmap = bitmapField.get(image) as? Bitmap ?: return
                // The size check runs first, so pixels are sampled only from icon-sized bitmaps.
                if (TileArt.isIconSized(bitmap.width, bitmap.height) && isColourArt(bitmap)) {
                    param.setResult(true)
                }
            } catch (_: Throwable) {
                // Never disturb an icon change over a guess.
            }
        }
    }

    /** Serves the still resource drawable of a toggle icon instead of its animation, where TileArt asks for it. */
    private class StillArtOnToggle(private val resId: Field) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val context = param.args.firstOrNull() as? Context ?: return
                // An id with no resource throws, and the catch below leaves the call unchanged.
                val drawable = context.getDrawable(resId.getInt(param.thisObject)) ?: return
                if (!TileArt.togglesAsStill(glyphBitmap(drawable) != null)) return
                // Returns a separate instance sharing the resource's constant state, or the
                // inspected drawable itself if it has no constant state.
                param.setResult(drawable.constantState?.newDrawable() ?: drawable)
            } catch (_: Throwable) {
                // Never disturb an icon change over a guess.
            }
        }
    }

    internal companion object {
        /** Application.onCreate is hooked once per process. */
        private val appHooked = AtomicBoolean(false)

        /** Logs one install's count; a failing install is only logged. */
        fun installed(what: String, install: () -> Int) {
            try {
                XposedBridge.log("RalveTo $what: ${install()} hook(s)")
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo $what: not hooked ($t)")
            }
        }
        const val SYSTEM_UI = "com" + ".android" + ".systemui"
        const val PAINTER = "com" + ".android" + ".compose.ui.graphics.painter.DrawablePainter"
        const val BITMAP_PAINTER = "androidx" + ".compose.ui.graphics.painter.BitmapPainter"
        const val ANDROID_IMAGE_BITMAP = "androidx" + ".compose.ui.graphics.AndroidImageBitmap"
        const val RESOURCE_ICON = "com" + ".android" + ".systemui.qs.tileimpl.QSTileImpl\$ResourceIcon"

        /** The Quick settings icon holders that animate a tile's on/off transition. */
        val TOGGLE_ICONS = listOf(
            "com" + ".android" + ".systemui.qs.tileimpl.QSTileImpl\$AnimationIcon",
            "com" + ".android" + ".systemui.qs.tileimpl.QSTileImpl\$LottieIcon",
        )

        /** Class name fragments of the Quick settings views that hold a tile icon. */
        private val TILE_VIEWS = listOf("QSIconView", "QSTileBaseView", "QSTileView", "QSCommonTileView")

        /** Set while this module changes a view itself, so its own calls are not taken for requests. */
        private val quiet = ThreadLocal<Boolean>()

        /** The tint and filter each icon view was last asked for, to give back once it shows no colour art. */
        private val wanted = WeakHashMap<ImageView, Wanted>()

        /** Colour art verdicts per bitmap, so each bitmap is inspected once. */
        private val verdicts = WeakHashMap<Bitmap, Boolean>()

        /**
         * The finally resets the flag even if the block throws. Otherwise the thread would stay
         * quiet and every later request on it would slip past the hooks.
         */
        private inline fun quietly(block: () -> Unit) {
            // This sets true and then false, not the earlier value, so a nested quietly would end
            // the outer quiet stretch early.
            quiet.set(true)
            try { block() } finally { quiet.set(false) }
        }

        /** The ColorFilter a setImageTintList or setColorFilter call was asked to give the view. */
        fun requestedFilter(args: Array<Any?>): ColorFilter? = when (val first = args.firstOrNull()) {
            is ColorFilter -> first
            is Int -> PorterDuffColorFilter(first, args.getOrNull(1) as? PorterDuff.Mode ?: PorterDuff.Mode.SRC_ATOP)
            else -> null
        }

        /** Whether this view sits within a few levels of a Quick settings tile or volume icon view. */
        fun isTileIcon(view: View): Boolean {
            var parent = view.parent
            var depth = 0
            // At most four ancestors are checked: the parent and three more above it.
            while (parent != null && depth < 4) {
                val name = parent.javaClass.name
                // Both the package prefix and a name fragment must match. contains() also accepts
                // subclasses and inner classes whose names include the fragment.
                if (name.startsWith("com.android.systemui.qs") &&
                    TILE_VIEWS.any { name.contains(it) }
                ) return true

                if (TileArt.isVolumeIconView(name)) return true

                parent = parent.parent
                depth++
            }
            return false
        }

        /** Whether the view currently shows a colour bitmap. */
        fun showsColourArt(icon: ImageView): Boolean {
            val top = icon.drawable ?: return false
            // Drawables with no bitmap inside, such as vectors, count as monochrome.
            return isColourArt(glyphBitmap(top) ?: return false)
        }

        /** The bitmap inside any DrawableWrappers, if the glyph is a BitmapDrawable. */
        fun glyphBitmap(drawable: Drawable): Bitmap? {
            val kept = TileArt.innermost(drawable) { (it as? DrawableWrapper)?.drawable }
            return (kept as? BitmapDrawable)?.bitmap
        }

        /** Whether this bitmap is colour art, judged once and then remembered. */
        fun isColourArt(bitmap: Bitmap): Boolean = synchronized(verdicts) {
            // The lock covers inspect as well, since WeakHashMap is not thread-safe. A bitmap
            // keeps its first verdict even if its pixels change later. Weak keys let dropped
            // bitmaps leave the cache.
            verdicts.getOrPut(bitmap) { inspect(bitmap) }
        }

        /** Samples the bitmap's pixels and lets TileArt decide whether they carry colour. */
        private fun inspect(bitmap: Bitmap): Boolean {
            // A recycled bitmap cannot be read. It counts as not colour art, and that verdict is
            // cached.
            if (bitmap.isRecycled) return false

            // Hardware bitmaps cannot be read pixel by pixel, so a software copy is sampled instead.
            val cpu = if (bitmap.config == Bitmap.Config.HARDWARE) {
                // A copy that fails returns null, which also counts as not colour art.
                bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return false
            } else bitmap

            return try {
                val points = TileArt.samplePoints(cpu.width, cpu.height)
                // Only the points TileArt picks are read, not every pixel.
                TileArt.hasColour(IntArray(points.size) { i -> cpu.getPixel(points[i].first, points[i].second) })
            } finally {
                // Only the temporary copy is recycled, never the caller's bitmap.
                if (cpu !== bitmap) cpu.recycle()
            }
        }

        /** The tint and colour filter an icon view was asked for. */
        class Wanted(var tint: ColorStateList?, var filter: ColorFilter?)
    }
}
