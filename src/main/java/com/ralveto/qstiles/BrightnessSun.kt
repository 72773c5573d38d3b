package com.ralveto.qstiles

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap

/**
 * Draws SystemUI's brightness bitmaps in place of the Lottie brightness animation.
 *
 * Every composition loaded from a brightness asset, or handed out by SystemUI's
 * composition holder, is tagged. When the root composition layer of a tagged
 * composition is drawn, the bitmap for the current level is drawn instead and
 * Lottie's own drawing is skipped.
 */
object BrightnessSun {

    private const val SYSTEM_UI = "com.android.systemui"
    private const val FACTORY = "com.airbnb.lottie.LottieCompositionFactory"
    private const val RESULT = "com.airbnb.lottie.LottieResult"
    private const val HOLDER = SYSTEM_UI +
        ".samsung.quicksetting.ui.common.util.BrightnessLottieCompositionHolder"
    private const val DRAWABLE = "com.airbnb.lottie.LottieDrawable"
    private const val COMPOSITION = "com.airbnb.lottie.LottieComposition"
    private const val COMPOSITION_LAYER = "com.airbnb.lottie.model.layer.CompositionLayer"
    private const val BASE_LAYER = "com.airbnb.lottie.model.layer.BaseLayer"

    /**
     * Held weakly so tagging never keeps a composition alive. The set is not thread-safe, so every
     * access locks on it.
     */
    private val suns = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    /** Application context of the first tagged load, used to resolve SystemUI's drawables. */
    @Volatile private var context: Context? = null

    /**
     * Hooks the composition loads and the composition layer draw. Returns the
     * number of hooks placed, or 0 when either the loads or the draw could not be hooked.
     */
    fun install(loader: ClassLoader): Int {
        // Every reflected field is resolved before any hook is placed, so a missing field throws
        // out of install with nothing hooked, and the hooks never read an uninitialised lateinit.
        resultValue = Class.forName(RESULT, false, loader).getDeclaredField("value")
            .apply { isAccessible = true }
        bounds = Class.forName(COMPOSITION, false, loader).getDeclaredField("bounds")
            .apply { isAccessible = true }

        layerDrawable = Class.forName(BASE_LAYER, false, loader).getDeclaredField("lottieDrawable")
            .apply { isAccessible = true }
        val drawableClass = Class.forName(DRAWABLE, false, loader)
        drawableComposition = drawableClass.getDeclaredField("composition")
            .apply { isAccessible = true }
        rootLayer = drawableClass.getDeclaredField("compositionLayer")
            .apply { isAccessible = true }

        progress = Class.forName(COMPOSITION_LAYER, false, loader).getDeclaredField("progress")
            .apply { isAccessible = true }

        var hooked = 0
        hooked += XposedBridge.hookAllMethods(
            Class.forName(FACTORY, false, loader), "fromAssetSync", TagLoad,
        ).size
        // The holder hook is optional: a missing holder class counts as 0 instead of failing
        // install.
        hooked += runCatching {
            XposedBridge.hookAllMethods(
                Class.forName(HOLDER, false, loader), "getComposition", TagHolder,
            ).size
        }.getOrDefault(0)
        // Without any tagging hook no composition could ever be a sun, so the draw hook is not
        // placed. Load hooks already placed stay in place when 0 is returned.
        if (hooked == 0) return 0
        val drew = XposedBridge.hookAllMethods(
            Class.forName(COMPOSITION_LAYER, false, loader), "drawLayer", DrawSun,
        ).size
        return if (drew == 0) 0 else hooked + drew
    }

    private lateinit var resultValue: Field
    private lateinit var bounds: Field
    private lateinit var layerDrawable: Field
    private lateinit var drawableComposition: Field
    private lateinit var rootLayer: Field
    private lateinit var progress: Field

    private fun tag(composition: Any?, from: Context?) {
        if (composition == null) return
        synchronized(suns) { suns.add(composition) }
        // The first non-null context wins. applicationContext can be null, so the given context is
        // kept then.
        if (context == null && from != null) context = from.applicationContext ?: from
    }

    internal fun isSun(composition: Any) = synchronized(suns) { composition in suns }

    /** Tags the composition of every load whose asset name is a brightness asset. */
    private object TagLoad : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // Argument 0 is the Context and argument 1 the asset name. Other loads stay
                // untagged.
                if (!SunArt.isSunAsset(param.args.getOrNull(1) as? String)) return
                // The composition is the LottieResult's value. A failed load has a null value,
                // which tag ignores.
                tag(resultValue.get(param.result ?: return), param.args.getOrNull(0) as? Context)
            }
        }
    }

    /** Tags the composition SystemUI's brightness composition holder returns. */
    private object TagHolder : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching { tag(param.result, param.args.getOrNull(0) as? Context) }
        }
    }

    private object DrawSun : XC_MethodHook() {

        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val link = ThemeLinkReader.link
                if (!link.tileColours || !SunArt.drawsArt(link)) return

                val layer = param.thisObject ?: return
                val drawable = layerDrawable.get(layer) ?: return

                // Only the drawable's root composition layer draws the art.
                if (rootLayer.get(drawable) !== layer) return
                val composition = drawableComposition.get(drawable) ?: return
                if (!isSun(composition)) return

                // levelFor must give an index into the three bitmaps. A larger one throws inside
                // runCatching, and Lottie then draws as usual.
                val art = Art.forLevel(SunArt.levelFor(progress.getFloat(layer))) ?: return
                val canvas = param.args.getOrNull(0) as? Canvas ?: return
                val matrix = param.args.getOrNull(1) as? Matrix ?: return
                val bounds = (bounds.get(composition) as? Rect) ?: return

                // The layer's alpha is passed on to the bitmap.
                val alpha = (param.args.getOrNull(2) as? Int)?.coerceIn(0, 255) ?: 255

                val slot = SunArt.artBox(bounds.width(), bounds.height()) ?: return
                val bitmap = art.bitmap ?: return
                val square = ArtFit.placeRounded(
                    slot[0], slot[1], slot[2], slot[3], bitmap.width, bitmap.height, Art.content(),
                ) ?: return

                // Restoring to the saved count undoes the concat even when draw throws, so later
                // draws on this canvas keep their matrix.
                val save = canvas.save()
                try {
                    canvas.concat(matrix)
                    // The bitmap is shared by every draw at this level, and its bounds and alpha
                    // are set just before drawing, so two draws must not interleave.
                    synchronized(art) {
                        art.setBounds(square[0], square[1], square[2], square[3])
                        art.alpha = alpha
                        art.draw(canvas)
                    }
                } finally {
                    canvas.restoreToCount(save)
                }
                // A null result skips Lottie's drawLayer. Any early return above leaves Lottie to
                // draw instead.
                param.result = null
            }
        }
    }

    /** SystemUI's brightness bitmaps, one per level. */
    private object Art {

        private val names = arrayOf(
            "ic_brightness_low", "ic_brightness_medium", "ic_brightness_full",
        )
        private val ids = IntArray(names.size)
        private val loaded = arrayOfNulls<BitmapDrawable>(names.size)

        /** Union of the drawn content of all loaded bitmaps. */
        private var visible = ArtFit.union(emptyList())

        /**
         * Locked so a refresh on one thread cannot replace the bitmaps while another reads them.
         */
        fun forLevel(level: Int): BitmapDrawable? = synchronized(this) {
            if (!refresh()) return null
            return loaded[level]
        }

        @Synchronized
        fun content(): FloatArray = visible

        /** The bitmaps are reloaded when the assets, the night mode or the density change. */
        private var assets: AssetManager? = null
        private var night = -1
        private var density = -1
        private var ready = false

        private fun refresh(): Boolean {
            val app = context ?: return false
            val resources = app.resources
            val configuration = resources.configuration
            val uiMode = configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK

            // A new AssetManager instance, night mode or density means the cached bitmaps may be
            // stale.
            if (resources.assets !== assets ||
                uiMode != night ||
                configuration.densityDpi != density
            ) {
                assets = resources.assets
                night = uiMode
                density = configuration.densityDpi
                ready = false
            }
            if (ready) return true

            for (i in names.indices) {
                // A found id is kept across reloads. 0 means not found and is looked up again on
                // the next reload.
                if (ids[i] == 0) ids[i] = resources.getIdentifier(names[i], "drawable", SYSTEM_UI)
                // Mutated so the bounds and alpha set when drawing do not change the drawables
                // SystemUI uses. A drawable that is not a bitmap stays null.
                loaded[i] = if (ids[i] == 0) null
                else runCatching {
                    (resources.getDrawable(ids[i], null) as? BitmapDrawable)?.mutate() as? BitmapDrawable
                }.getOrNull()
            }
            visible = ArtFit.union(
                loaded.mapNotNull { it?.bitmap?.let(ArtPixels::contentOf) },
            )
            // Set even when some bitmaps are null. Missing ones are not retried until the assets,
            // night mode or density change.
            ready = true
            return true
        }
    }
}
