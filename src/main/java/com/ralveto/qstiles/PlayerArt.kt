/*
 * Swaps the media player's Lottie play/pause and other tagged animations for artwork, or tints
 * them. It hooks Lottie's synchronous raw-resource loader to tag each composition with its
 * resource name, and hooks the composition layer's drawLayer to check each root layer's
 * composition against those tags. When artwork is allowed and every picture loads, the art is
 * drawn and the real frame is skipped. Otherwise a tinted offscreen layer is opened before the
 * frame and closed after it, through a per-thread stack. install must run before any hook fires,
 * because the hooks read its reflected fields.
 */
package com.ralveto.qstiles

import android.content.Context
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.WeakHashMap

/**
 * Draws custom artwork in place of the media player's Lottie animations. Where no artwork is drawn,
 * the animation's root layer is drawn into an offscreen layer and tinted with the button ink, if
 * there is one.
 */
object PlayerArt {

    private const val SYSTEM_UI = "com.android.systemui"

    // Lottie classes inside SystemUI.
    private const val FACTORY = "com.airbnb.lottie.LottieCompositionFactory"
    private const val RESULT = "com.airbnb.lottie.LottieResult"
    private const val COMPOSITION = "com.airbnb.lottie.LottieComposition"
    private const val DRAWABLE = "com.airbnb.lottie.LottieDrawable"
    private const val BASE_LAYER = "com.airbnb.lottie.model.layer.BaseLayer"
    private const val COMPOSITION_LAYER = "com.airbnb.lottie.model.layer.CompositionLayer"

    /**
     * Weak keys let tags disappear with their compositions. Every read and write holds this map's
     * own lock.
     */
    private val animations = WeakHashMap<Any, String>()
    private lateinit var resultValue: Field
    private lateinit var bounds: Field
    private lateinit var layerDrawable: Field
    private lateinit var drawableComposition: Field
    private lateinit var rootLayer: Field
    private lateinit var progress: Field

    /**
     * Written by the load hook and read on the drawing path, so it is volatile.
     */
    @Volatile
    private var context: Context? = null
    /**
     * Per-thread stack of open tint layers, so each before hook is paired with the after hook of
     * the same drawLayer call even when drawLayer nests.
     */
    private val inkLayers =
        object : ThreadLocal<ArrayDeque<Ink>>() {
            override fun initialValue() = ArrayDeque<Ink>()
        }

    fun install(loader: ClassLoader): Int {
        // The fields are set before any hook is placed. A missing class or field throws out of
        // install before anything is hooked.
        resultValue = Class.forName(RESULT, false, loader).getDeclaredField("value").apply { isAccessible = true }
        bounds = Class.forName(COMPOSITION, false, loader).getDeclaredField("bounds").apply { isAccessible = true }
        layerDrawable = Class.forName(BASE_LAYER, false, loader).getDeclaredField("lottieDrawable").apply { isAccessible = true }
        val drawable = Class.forName(DRAWABLE, false, loader)
        drawableComposition = drawable.getDeclaredField("composition").apply { isAccessible = true }
        rootLayer = drawable.getDeclaredField("compositionLayer").apply { isAccessible = true }
        progress = Class.forName(COMPOSITION_LAYER, false, loader).getDeclaredField("progress").apply { isAccessible = true }

        val factory = Class.forName(FACTORY, false, loader)
        val tagged = XposedBridge.hookAllMethods(factory, "fromRawResSync", TagLoad).size
        // Without a load hook nothing is ever tagged, so the draw hook is not placed and 0 is
        // returned.
        if (tagged == 0) return 0
        val drew = XposedBridge.hookAllMethods(progress.declaringClass, "drawLayer", DrawPlayer).size
        if (drew == 0) return 0
        return tagged + drew
    }

    /** The animation the composition was loaded from, or null if it was not tagged. */
    private fun animationOf(composition: Any): String? =
        synchronized(animations) { animations[composition] }

    private fun openInk(layer: Any, canvas: Canvas, matrix: Matrix, area: Rect, ink: Int) {
        // The layer covers the composition bounds mapped into canvas coordinates.
        val region = RectF(area).also(matrix::mapRect)
        // When the layer is composited back, the SRC_IN filter turns every drawn pixel into the
        // ink colour and keeps its alpha.
        val paint = Paint().apply { colorFilter = PorterDuffColorFilter(ink, PorterDuff.Mode.SRC_IN) }
        // The entry is pushed before saveLayer runs. If saveLayer throws, the after hook still
        // pops the entry, and it restores nothing while the count is still SaveNone.
        val entry = Ink(layer, SaveNone)
        inkLayers.get()?.let {
            it.addLast(entry)
            entry.saveCount = canvas.saveLayer(region, paint)
        }
    }

    /**
     * False when any picture or the symbol box cannot be had, which leaves the frame to the real
     * file.
     */
    private fun drawArt(
        animation: String,
        canvas: Canvas,
        matrix: Matrix,
        alpha: Int,
        area: Rect,
        p: Float,
    ): Boolean {
        // The return inside map leaves drawArt, so one missing picture fails the whole draw.
        val pictures = PlayerLook.artFor(animation).map { Art.get(it) ?: return false }
        val window = PlayerLook.symbolBox(area.width(), area.height()) ?: return false
        // Every picture is fitted against one shared content box.
        val content = ArtFit.union(pictures.map(Art.Picture::content))

        val saved = canvas.save()
        try {
            canvas.concat(matrix)
            if (animation == PlayerLook.PLAY_PAUSE_ANIMATION) {
                val pause = PlayerLook.pauseShare(p)
                // The two pictures crossfade. With a pause share of 0.25, the first gets 0.75 of
                // the alpha and the second gets 0.25.
                draw(canvas, pictures[0], window, content, PlayerLook.shareOf(alpha, 1f - pause))
                draw(canvas, pictures[1], window, content, PlayerLook.shareOf(alpha, pause))
            } else {
                // One draw over the whole glyph, scaled about its centre.
                draw(canvas, pictures[0], ArtFit.scaleAboutCentre(window, PlayerLook.pulseScale(p)), content, alpha)
            }
        } finally {
            // The restore runs in finally, so the concatenated matrix never outlives this call,
            // even if a draw throws.
            canvas.restoreToCount(saved)
        }
        return true
    }

    private fun draw(canvas: Canvas, picture: Art.Picture, box: IntArray, content: FloatArray, alpha: Int) {
        // A share of zero, such as the pause picture at the start, draws nothing.
        if (alpha <= 0) return
        val rect = ArtFit.placeRounded(box[0], box[1], box[2], box[3], picture.width, picture.height, content) ?: return
        // Cached drawables are shared, so bounds, alpha and draw are locked together. Otherwise
        // another thread could move them between the set and the draw.
        synchronized(picture.drawable) {
            picture.drawable.setBounds(rect[0], rect[1], rect[2], rect[3])
            picture.drawable.alpha = alpha
            picture.drawable.draw(canvas)
        }
    }

    /** Every access is on the drawing path, so the cache is synchronised. */
    private object Art {
        class Picture(val drawable: BitmapDrawable, val width: Int, val height: Int, val content: FloatArray)

        private val loaded = HashMap<String, Picture?>()
        private var assets: AssetManager? = null
        /**
         * Starting at -1 forces a reset on the first call, because a masked night mode and a
         * density are never -1.
         */
        private var night = -1
        private var density = -1

        @Synchronized
        fun get(name: String): Picture? {
            // Stays null until a tagged animation has loaded.
            val c = context ?: return null
            val resources = c.resources
            val config = resources.configuration
            // The cache is dropped when the assets, night mode or density change.
            val mode = config.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (resources.assets != assets || mode != night || config.densityDpi != density) {
                loaded.clear()
                assets = resources.assets
                night = mode
                density = config.densityDpi
            }
            if (name in loaded) return loaded[name]

            val id = resources.getIdentifier(name, "drawable", SYSTEM_UI)
            // A missing or unreadable asset is cached as no picture, so it is not looked up again.
            val picture = if (id == 0) {
                // A missing asset is stored as null.
                null
            } else {
                // Only bitmaps with a size are used.
                runCatching {
                    (resources.getDrawable(id, null) as? BitmapDrawable)
                        ?.mutate() as? BitmapDrawable
                }.getOrNull()
                    ?.takeIf { (it.bitmap?.run { width > 0 && height > 0 }) == true }
                    ?.let { it.bitmap.run { Picture(it, width, height, ArtPixels.contentOf(this)) } }
            }
            loaded[name] = picture
            return picture
        }
    }

    /** Tags each loaded composition with the name of the animation it was loaded from. */
    private object TagLoad : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val result = param.result ?: return
                // Arguments are found by type, not position, so every overload is handled alike.
                val ctx = param.args.firstOrNull { it is Context } as Context? ?: return
                val resId = param.args.firstOrNull { it is Int } as? Int ?: return
                val name = ctx.resources.getResourceEntryName(resId)
                // Only names that have artwork are tagged.
                if (PlayerLook.artFor(name).isEmpty()) return
                val composition = resultValue.get(result) ?: return

                synchronized(animations) {
                    animations[composition] = name
                }
                // The first context wins, and its application context is preferred.
                if (context == null) context = ctx.applicationContext ?: ctx
            }
        }
    }

    /** Decides each layer's handling before it is drawn, and undoes that decision as it ends. */
    private object DrawPlayer : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val layer = param.thisObject ?: return
                val drawable = layerDrawable.get(layer) ?: return
                // Only the drawable's root layer is handled.
                if (rootLayer.get(drawable) !== layer) return
                val composition = drawableComposition.get(drawable) ?: return
                val animation = animationOf(composition) ?: return
                val link = ThemeLinkReader.link
                // Without media text colours, the animation draws unchanged.
                if (link.mediaText == null) return

                val canvas = param.args.getOrNull(0) as? Canvas ?: return
                val matrix = param.args.getOrNull(1) as? Matrix ?: return
                // A missing alpha counts as fully opaque.
                val alpha = ((param.args.getOrNull(2) as? Int) ?: 255).coerceIn(0, 255)
                val area = bounds.get(composition) as? Rect ?: return

                // The play position comes from the root layer's progress field.
                if (link.tileColours &&
                    drawArt(animation, canvas, matrix, alpha, area, progress.getFloat(layer))
                ) {
                    // A null result skips the real drawLayer, so only the artwork shows.
                    param.result = null
                    return
                }

                // Otherwise the real file is drawn, tinted with the button ink if there is one.
                PlayerButtons.inkFor(drawable)?.let { openInk(layer, canvas, matrix, area, it) }
            }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                // Only the entry opened for this same layer is closed. An after hook for a nested
                // layer finds another layer on top and leaves it.
                val ink = inkLayers.get()?.peekLast() ?: return
                if (ink.layer !== param.thisObject) return
                inkLayers.get()?.removeLast()
                val saveCount = ink.saveCount
                (param.args.getOrNull(0) as? Canvas)?.let { if (saveCount > 0) it.restoreToCount(saveCount) }
            }
        }
    }

    /**
     * saveCount is filled in only after the entry is pushed.
     */
    private class Ink(val layer: Any, var saveCount: Int)
}

/**
 * Marks an entry whose saveLayer has not returned a count.
 */
private const val SaveNone = -1
