/*
 * Replaces bitmap drawables whose resource value is an frro picture URI with a colour bitmap taken
 * from that overlay file. Every Resources.loadDrawable result passes through AfterLoad, which
 * checks the theme settings and the resource name. It then asks artFor for art matching the
 * original bitmap. artFor tries a per-bitmap weak map, then a byte-bounded cache keyed by
 * TileArtKey, and only then load. load reads the picture range, extracts the embedded PNG, decodes
 * and scales it, and drops art that fails the colour check. Settings app-info buttons get a state
 * list around the art; everything else gets a plain BitmapDrawable.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.StateListDrawable
import android.util.StateSet
import android.util.TypedValue
import com.ralveto.qstiles.hooks.SettingsAppHooks
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.io.File
import java.io.RandomAccessFile
import java.util.WeakHashMap

object TileArtSwap {
    /**
     * Values are a Bitmap or NONE, keyed weakly by the clean bitmap; every access holds the map's
     * own lock.
     */
    private val arts = WeakHashMap<Bitmap, Any>()
    /**
     * Marks a picture known to give no usable art.
     */
    private val NONE = Any()
    /**
     * Weighs a bitmap by its allocation bytes and anything else, such as NONE, as 64 bytes,
     * against an 8 MiB budget.
     */
    private val byPicture = BoundedCache<TileArtKey, Any>(CACHE_BYTES) { value ->
        (value as? Bitmap)?.allocationByteCount?.toLong() ?: 64L
    }

    fun install(settingsAppInfo: Boolean = false): Int {
        // Returns how many loadDrawable overloads got the hook.
        return XposedBridge.hookAllMethods(Resources::class.java, "loadDrawable", AfterLoad(settingsAppInfo)).size
    }

    private class AfterLoad(private val settingsAppInfo: Boolean) : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Any throwable is swallowed, so the load keeps its original drawable.
            try {
                val clean = param.result as? BitmapDrawable ?: return
                // The TypedValue's string holds the frro URI.
                val value = param.args.filterIsInstance<TypedValue>().firstOrNull() ?: return
                val picture = TileArtChunk.ralveToPicture(value.string) ?: return
                val allowed = if (settingsAppInfo) {
                    SettingsAppHooks.allowsStyling(ThemeLinkReader.link.enhancements, "com.android.settings")
                } else {
                    wanted()
                }
                if (!allowed) return
                val resources = param.thisObject as? Resources ?: return
                // The resource id is taken from the second argument.
                val id = param.args.getOrNull(1) as? Int ?: return
                if (!acceptsResource(settingsAppInfo, resources.getResourceName(id))) return
                val art = artFor(clean.bitmap ?: return, picture) ?: return
                param.result = if (settingsAppInfo) settingsButton(resources, clean, art)
                else BitmapDrawable(resources, art)
            } catch (e: Throwable) {
            }
        }
    }

    /**
     * Needs tile colours on, flat bar icons off and the "tiles" hook installed.
     */
    private fun wanted() =
        ThemeLinkReader.link.tileColours &&
            !ThemeLinkReader.link.barFlatIcons &&
            "tiles" in ThemeLinkReader.installedHooks

    // Disabled and pressed states show the clean bitmap; every other state
    // shows the art, which ignores tints and colour filters.
    internal fun settingsButton(res: Resources, clean: BitmapDrawable, art: Bitmap): Drawable {
        val colour = BitmapDrawable(res, art)
        val tint = object : DrawableWrapper(colour) {
            // With no constant state, the wrapper can't be duplicated into a copy that drops these
            // overrides.
            override fun getConstantState(): Drawable.ConstantState? = null
            override fun setTintList(tint: ColorStateList?) {}
            override fun setColorFilter(colorFilter: ColorFilter?) {}
        }
        return StateListDrawable().apply {
            // The states are matched in order, so the wildcard must stay last or it would hide the
            // disabled and pressed states.
            addState(intArrayOf(-android.R.attr.state_enabled), cutout(clean, res))
            addState(intArrayOf(android.R.attr.state_pressed), cutout(clean, res))
            addState(StateSet.WILD_CARD, tint)
        }
    }

    // A fresh mutable copy of the clean drawable for each state.
    private fun cutout(base: BitmapDrawable, res: Resources): Drawable =
        base.constantState?.newDrawable(res)?.mutate() ?: BitmapDrawable(res, base.bitmap)

    // A picture that can't be used is remembered as NONE, so it isn't read
    // again for the same bitmap.
    private fun artFor(clean: Bitmap, picture: TileArtChunk.Picture): Bitmap? {
        // A hit, including NONE, returns without touching the file.
        synchronized(arts) { arts[clean]?.let { return it as? Bitmap } }
        // Loaded outside the lock.
        val key = runCatching {
            val file = File(picture.path)
            TileArtKey.of(picture, file.lastModified(), file.length(), clean.width, clean.height, clean.density)
        }.getOrNull()
        // A NONE result is cached under the key too. A load that threw gives null, which is left
        // out of byPicture but still stored as NONE for this bitmap.
        val value = key?.let { byPicture.get(it) } ?: load(clean, picture).also {
            if (key != null && it != null) byPicture.put(key, it)
        } ?: NONE
        synchronized(arts) { arts[clean] = value }
        return value as? Bitmap
    }

    private fun load(clean: Bitmap, picture: TileArtChunk.Picture): Any? =
        runCatching {
            read(picture)?.let { TileArtChunk.extract(it) }?.let { decode(it, clean) }
                ?.also { art ->
                    val sampled = TileArt.samplePoints(art.width, art.height)
                        .map { art.getPixel(it.first, it.second) }.toIntArray()
                    if (!TileArt.hasColour(sampled)) {
                        art.recycle()
                        return@runCatching NONE
                    }
                } ?: NONE
        }.getOrNull()

    // Reads only the picture's range, after checking it lies within the file.
    private fun read(picture: TileArtChunk.Picture): ByteArray? =
        RandomAccessFile(picture.path, "r").use { file ->
            if (!TileArtChunk.fits(picture.offset, picture.size, file.length())) return null
            // readFully throws on a short read, and load's runCatching turns that into null.
            ByteArray(picture.size).also {
                file.seek(picture.offset)
                file.readFully(it)
            }
        }

    private fun decode(png: ByteArray, clean: Bitmap): Bitmap? {
        if (clean.width <= 0 || clean.height <= 0) return null
        val options = BitmapFactory.Options().apply {
            // Decodes at the file's pixel size, ignoring density; the clean bitmap's density is
            // applied afterwards.
            inScaled = false
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var art = BitmapFactory.decodeByteArray(png, 0, png.size, options) ?: return null
        if (art.width != clean.width || art.height != clean.height) {
            // For example, 192x192 art for a 96x96 clean bitmap passes (192*96 - 192*96 = 0) and
            // is scaled down, while 192x96 art is dropped.
            if (!TileArtChunk.sameAspect(art.width, art.height, clean.width, clean.height)) {
                art.recycle()
                return null
            }
            // Same shape at a different size: scale to the clean bitmap's size.
            val scaled = Bitmap.createScaledBitmap(art, clean.width, clean.height, true)
            // Recycles the source only when a separate bitmap came back.
            if (scaled != art) art.recycle()
            art = scaled
        }
        // Matching the density keeps the art drawing at the clean bitmap's size.
        art.setDensity(clean.density)
        return art
    }

    /**
     * The same 8 MiB figure as byPicture's budget.
     */
    const val CACHE_BYTES = 8 * 1024 * 1024L

    // The Settings hook only takes Settings' app info buttons; the tiles hook
    // takes everything else.
    internal fun acceptsResource(settingsAppInfo: Boolean, resourceName: String) =
        resourceName.startsWith("com.android.settings:drawable/sec_app_info_button_") ==
            settingsAppInfo
}
