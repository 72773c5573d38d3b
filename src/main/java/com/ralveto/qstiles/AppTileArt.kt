/*
 * Hooks run around SystemUI's custom tile code and push a frame for the tile being worked on onto
 * a per-thread stack, then pop it when the call returns. The Icon load hooks read the top frame
 * while it is there and replace the loaded drawable with theme art for that tile. Rules and
 * decoded pictures come from load() and are published as one immutable State through a volatile
 * field, and every hook reads that field once. Tiles seen by the hooks are kept weakly, so
 * refresh() can make them redraw after a new load. Reflection lookups are cached by class name and
 * member name.
 */
package com.ralveto.qstiles

import android.content.ComponentName
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableWrapper
import android.graphics.drawable.Icon
import android.net.Uri
import android.service.quicksettings.Tile

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Swaps theme art into the icons of app-provided quick settings tiles in SystemUI.
 *
 * The tile whose icon is loading is tracked per thread from the CustomTile and
 * mapper hooks; the Icon load hooks then replace the loaded drawable with the
 * matching picture from the theme, sized for the tile.
 */
object AppTileArt {
    /**
     * Looked up only by name, so the mapper is hooked where the class exists and skipped quietly
     * where it does not.
     */
    private const val TILE_MAPPER = "com.android.systemui.qs.tiles.impl.custom.ui.mapper.CustomTileMapper"

    private const val CUSTOM_TILE = "com.android.systemui.qs.external.CustomTile"

    /** What one load produced, swapped in whole so a reader never sees half of it. */
    private class State(val rules: List<AppTileRules.Rule>, val art: Map<String, Bitmap>) {
        /** Art sized per density, kept up to 2 MiB. */
        val sized = BoundedCache<String, Bitmap>(2L * 1024 * 1024) { it.allocationByteCount.toLong() }

        /**
         * Maps "component|entry|label" to a rule's art name, or to NO_ART when no rule matched. It
         * lives in State, so a new load drops every cached match.
         */
        val matches = ConcurrentHashMap<String, String>()
    }

    /** Most bytes of decoded art kept at once. */
    const val MAX_BYTES = 6L * 1024 * 1024

    /** Longest edge art is decoded to and sized against. */
    const val MAX_EDGE = 192

    /**
     * Volatile so hook threads see a State swapped in by load() or clear(). Readers take it into a
     * local once, so one call never mixes two loads.
     */
    @Volatile
    private var state = State(emptyList(), emptyMap())

    /** Cached match meaning no rule matched. */
    private val NO_ART = ""
    /**
     * Limit on decoded pixel area, checked by ThemeLinkGuards.boundsAccepted against header-only
     * bounds before any full decode.
     */
    private const val MAX_PIXELS = 1024L * 1024

    /** Cap on cached matches and entry names, and on tiles logged. */
    private const val MAX_MATCHES = 512

    /** The custom tile whose icon is loading on this thread. */
    private class Loading(val component: ComponentName, val label: CharSequence?) {
        /** The art drawable last handed out for this load. */
        var made: Drawable? = null
    }

    /**
     * Marker frame for hooked calls that are not a wanted tile. It keeps every push matched by a
     * pop, and it hides any outer tile frame, so AfterLoad's "as? Loading" gives nothing.
     */
    private val NOT_A_TILE = Any()

    /**
     * Per-thread frame stack. Nested hooked calls push more frames, and the last one is the
     * innermost call.
     */
    private val loading = ThreadLocal.withInitial { ArrayList<Any>(2) }

    /** Tiles seen so far, held weakly, for refresh. */
    private val tiles = WeakHashMap<Any, Boolean>()

    /**
     * Returns the total number of methods hooked, or 0 when no tile or mapper hook took, or no
     * Icon load hook took. For example, 2 tile hooks, 1 mapper hook and 1 icon hook give 4; 3 tile
     * hooks and no icon hook give 0. Each failed lookup or hook counts as 0.
     */
    fun install(classLoader: ClassLoader): Int {
        var hooks = 0
        // CustomTile's own state update and icon lookup.
        val tile = runCatching { Class.forName(CUSTOM_TILE, false, classLoader) }.getOrNull()
        if (tile != null) {
            // hookAllMethods covers every overload of each name.
            for (name in listOf("handleUpdateState", "getTileIconDrawable")) {
                hooks += runCatching { XposedBridge.hookAllMethods(tile, name, TileContext).size }
                    .getOrDefault(0)
            }
        }
        // The mapper that builds custom tile state where it exists.
        val mapper = runCatching { Class.forName(TILE_MAPPER, false, classLoader) }.getOrNull()
        if (mapper != null) {
            hooks += runCatching { XposedBridge.hookAllMethods(mapper, "map", MapperContext).size }
                .getOrDefault(0)
        }
        // Without a tile hook the Icon loads have nothing to be attributed to.
        if (hooks == 0) return 0
        // Both Icon load paths are hooked, and either one alone is enough.
        val icon = runCatching {
            XposedBridge.hookAllMethods(
                Icon::class.java,
                "loadDrawableCheckingUriGrant",
                AfterLoad
            ).size
        }.getOrDefault(0) + runCatching {
            XposedBridge.hookAllMethods(
                Icon::class.java,
                "loadDrawable",
                AfterLoad
            ).size
        }.getOrDefault(0)
        // Without an Icon hook the tile hooks would only push frames, so the caller is told
        // nothing works.
        return if (icon == 0) 0 else hooks + icon
    }

    /** Whether there is art, tile colours are on, flat bar icons are off and the tiles hook is installed. */
    private fun wanted(): Boolean {
        // Read on every hooked call, so theme link changes take effect without reinstalling.
        return state.art.isNotEmpty() && ThemeLinkReader.link.tileColours &&
                !ThemeLinkReader.link.barFlatIcons &&
                ThemeLinkReader.installedHooks.contains("tiles")
    }

    /**
     * Untrusted links, or links with no pictures, get no rules, and then no pictures are decoded.
     * Pictures are taken in loadOrder against the MAX_BYTES budget. One that would go over is
     * recycled and skipped, but a later smaller one can still fit. For example, with 6,200,000
     * bytes used, a 192x192 ARGB picture (147,456 bytes) would reach 6,347,456, which is over
     * 6,291,456, so it is dropped. A 96x96 one (36,864 bytes) still fits.
     */
    fun load(context: Context, auth: String, link: ThemeLink, trusted: Boolean) {
        runCatching {
            val pictures = AppTileRules.keys(link.appTileArt)
            val rules = if (!trusted || pictures.isEmpty()) emptyList()
            else AppTileRules.parse(link.appTileRules)
            val art = LinkedHashMap<String, Bitmap>()
            // Pictures are only read when there are rules to use them.
            var total = 0L
            if (rules.isNotEmpty()) for (key in AppTileRules.loadOrder(pictures)) {
                val bitmap = decode(context, auth, key) ?: continue
                val next = total + bitmap.allocationByteCount
                if (next > MAX_BYTES) {
                    bitmap.recycle()
                    continue
                }
                art[key] = bitmap
                total = next
            }
            set(State(rules, art))
            // Logs only when the theme offers pictures or art.
            if (art.isNotEmpty() || pictures.isNotEmpty()) {
                XposedBridge.log("RalveTo app tiles: ${rules.size} rules, ${art.size} of ${pictures.size} pictures")
            }
        }.onFailure {
            set(State(emptyList(), emptyMap()))
            // Any failure leaves the empty state, so no art is swapped in.
            XposedBridge.log("RalveTo app tiles: not read ($it)")
        }
    }

    fun clear() {
        set(State(emptyList(), emptyMap()))
    }

    /** Swaps in a new state; tiles may be logged again under it. */
    private fun set(next: State) {
        // Clearing logged lets each tile report once again under the new rules.
        state = next
        logged.clear()
    }

    /** Asks every live tile for its state again. */
    fun refresh() {
        runCatching {
            // WeakHashMap is not thread-safe and hooks add to it, so the keys are copied under the
            // lock. refreshState is then called outside the lock.
            val snapshot = synchronized(tiles) { tiles.keys.toList() }
            for (tile in snapshot) runCatching {
                // A tile that has no refreshState method gives null and is skipped. A tile that
                // throws only stops its own refresh.
                tile.javaClass.method("refreshState")?.invoke(tile)
            }
        }.onFailure { XposedBridge.log("RalveTo app tiles: refresh failed ($it)") }
    }

    /** The art name the rules give a tile, or null when none does. */
    private fun artName(state: State, tile: Loading, icon: Icon, drawnName: String?): String? {
        // Matches are cached per component, entry name and label.
        val key = "${tile.component.flattenToShortString()}|${drawnName ?: NO_ART}|${tile.label ?: ""}"
        // A miss runs the rules once. A missing name is cached as NO_ART so the rules are not run
        // again for that key.
        var name = state.matches[key]
        if (name == null) {
            name = AppTileRules.match(
                state.rules,
                tile.component.packageName,
                tile.component.className,
                drawnName,
                tile.label
            ) ?: NO_ART
            // The cache is bounded by clearing all of it once it passes MAX_MATCHES, then adding
            // the new entry.
            if (state.matches.size > MAX_MATCHES) state.matches.clear()
            state.matches[key] = name
        }
        if (name == NO_ART) logOnce(tile, icon, "no rule")
        return name.takeIf { it != NO_ART }
    }

    /** Whether the drawable's innermost bitmap already shows colour. */
    private fun showsColourArt(drawable: Drawable): Boolean {
        // Unwraps DrawableWrapper layers down to the innermost drawable. Only a BitmapDrawable can
        // be sampled. Hardware bitmaps cannot be read with getPixel, so they count as showing no
        // colour.
        return runCatching {
            val bitmap = TileArt.innermost(drawable) { (it as? DrawableWrapper)?.drawable }
                .let { (it as? BitmapDrawable)?.bitmap }
                ?: return@runCatching false
            if (bitmap.config == Bitmap.Config.HARDWARE) return@runCatching false
            val points = TileArt.samplePoints(bitmap.width, bitmap.height)
            TileArt.hasColour(IntArray(points.size) { bitmap.getPixel(points[it].first, points[it].second) })
        }.getOrDefault(false)
    }

    /**
     * Logs each component once per State, and only while the set holds at most MAX_MATCHES keys.
     * The icon name comes from the entries cache and is never resolved here.
     */
    private fun logOnce(tile: Loading, icon: Icon, why: String) {
        val key = tile.component.flattenToShortString()
        if (logged.add(key) && logged.size <= MAX_MATCHES) {
            val name = runCatching {
                if (icon.type == Icon.TYPE_RESOURCE) entries["${icon.resPackage}:${icon.resId}"]
                else null
            }.getOrNull()
            XposedBridge.log("RalveTo app tiles: no art for $key (icon ${if (name.isNullOrEmpty()) "-" else name}, $why)")
        }
    }

    /** Resource entry names by package and id, "" where none was found. */
    private val entries = ConcurrentHashMap<String, String>()
    /**
     * Concurrent set, because hooks log from any thread. set() empties it.
     */
    private val logged: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The resource entry name of a resource icon, or null. */
    private fun entryName(icon: Icon, context: Context): String? {
        if (icon.type != Icon.TYPE_RESOURCE) return null
        val pkg = icon.resPackage ?: return null
        val id = icon.resId
        // 0 is never a valid resource id.
        if (id == 0) return null
        val key = "$pkg:$id"
        entries[key]?.let { return it.takeIf { n -> n.isNotEmpty() } }
        val name = runCatching {
            resourcesOf(icon, pkg, context)?.getResourceEntryName(id)
        }.getOrNull()
        // Same clear-all bound as the match cache.
        if (entries.size > MAX_MATCHES) entries.clear()
        entries[key] = name ?: ""
        return name
    }

    /** The icon's own resources, else the owner's from the package manager. */
    private fun resourcesOf(icon: Icon, pkg: String, context: Context): Resources? {
        // Icon's getResources is reached through reflection. When it is absent or returns nothing,
        // the owning package's resources are fetched instead.
        return runCatching {
            icon.javaClass.method("getResources")?.invoke(icon) as? Resources
        }.getOrNull() ?: runCatching {
            context.packageManager.getResourcesForApplication(pkg)
        }.getOrNull()
    }

    /** Density decoded art is given. */
    private const val ART_DENSITY = 480

    /**
     * Decodes in two passes, each on a freshly opened stream, because the first pass reads the
     * stream to its end. inScaled is off, so pixels are not resized for density, and ART_DENSITY
     * is set afterwards.
     */
    private fun decode(context: Context, auth: String, key: String): Bitmap? {
        return runCatching {
            // The key is checked before it becomes part of the content URI path.
            if (!AppTileRules.validKey(key)) return@runCatching null
            val uri = Uri.parse("content://$auth/tiles/$key")
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // If the stream cannot be opened, bounds keep their defaults and boundsAccepted
            // decides.
            context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, bounds) }
            if (!ThemeLinkGuards.boundsAccepted(bounds.outWidth, bounds.outHeight, MAX_PIXELS)) {
                return@runCatching null
            }
            val options = BitmapFactory.Options().apply {
                // The sample size is chosen from the longer edge against MAX_EDGE.
                inSampleSize = ThemeLinkGuards.sampleSize(
                    maxOf(
                        bounds.outWidth,
                        bounds.outHeight
                    ), MAX_EDGE
                )
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            }
            val bitmap = context.contentResolver.openInputStream(uri)
                ?.use { BitmapFactory.decodeStream(it, null, options) } ?: return@runCatching null
            bitmap.also { it.density = ART_DENSITY }
        }.getOrNull()
    }

    /**
     * Around CustomTileMapper.map, whose second argument is the tile's input. Its componentName
     * and label fields identify the tile.
     */
    private object MapperContext : XC_MethodHook() {
        override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
            val frames = loading.get()
            // Every call pushes one frame, which afterHookedMethod pops.
            val frame = try {
                val input = param.args.getOrNull(1)
                if (input == null || !wanted()) NOT_A_TILE else {
                    val component = field(input, "componentName") as? ComponentName
                    if (component == null) NOT_A_TILE else {
                        // The tile's own label, else its default label.
                        val asked = (field(input, "tile") as? Tile)?.label
                            ?: field(input, "defaultTileLabel") as? CharSequence
                        Loading(component, asked)
                    }
                }
            } catch (_: Throwable) {
                frames.add(NOT_A_TILE); return
            }
            frames.add(frame)
        }

        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            runCatching {
                val frames = loading.get()
                // The guard keeps a stray pop from throwing on an empty stack.
                if (frames.isNotEmpty()) frames.removeAt(frames.size - 1)
            }
        }
    }

    /** Around a CustomTile's update and icon lookup: records the tile and which tile is loading. */
    private object TileContext : XC_MethodHook() {
        override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
            val frames = loading.get()
            val frame = try {
                val tile = param.thisObject
                if (tile == null) NOT_A_TILE else {
                    // The tile is recorded before the wanted() check, so a later load() followed
                    // by refresh() still reaches it.
                    synchronized(tiles) { tiles[tile] = true }
                    if (!wanted()) NOT_A_TILE else {
                        val component = field(tile, "mComponent") as? ComponentName
                        if (component == null) NOT_A_TILE else {
                            val asked = (field(tile, "mTile") as? Tile)?.label
                                ?: field(tile, "mDefaultLabel") as? CharSequence
                            Loading(component, asked)
                        }
                    }
                }
            } catch (_: Throwable) {
                frames.add(NOT_A_TILE); return
            }
            frames.add(frame)
        }

        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            runCatching {
                val frames = loading.get()
                if (frames.isNotEmpty()) frames.removeAt(frames.size - 1)
            }
        }
    }

    /**
     * After either Icon load method: when the innermost frame is a tile, the result may be
     * replaced with theme art.
     */
    private object AfterLoad : XC_MethodHook() {
        override fun afterHookedMethod(param: XC_MethodHook.MethodHookParam) {
            runCatching {
                val tile = loading.get().lastOrNull() as? Loading ?: return@runCatching
                // A drawable we already handed out is not replaced again.
                val made = param.result as? Drawable ?: return@runCatching
                if (made === tile.made) return@runCatching
                val icon = param.thisObject as? Icon ?: return@runCatching
                // Both hooked load methods take a Context first. Without one the result is left
                // alone.
                val context = param.args.getOrNull(0) as? Context ?: return@runCatching
                // One read gives rules, matches, art and sized cache from the same load, even if
                // load() swaps state meanwhile.
                val state = state
                val drawnName = entryName(icon, context)
                val name = artName(state, tile, icon, drawnName) ?: return@runCatching
                // Night mode picks the night picture where there is one.
                val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                // With no picture for the name and mode, the event is logged and the loaded
                // drawable stays.
                val pick = AppTileRules.pick(name, night, state.art.keys) ?: run {
                    logOnce(tile, icon, "no picture for $name"); return
                }
                val bitmap = state.art[pick] ?: return
                // Where overlay art may show and the loaded icon already has colour, it stays.
                if (
                    AppTileRules.mayShowOverlayArt(drawnName, name) && showsColourArt(made)
                ) return
                val resources = context.resources
                // The drawable is stored on the frame, so if it comes back through another load
                // under this frame it is kept as it is.
                drawable(state, resources, pick, bitmap, made)?.also {
                    tile.made = it; param.result = it
                }
            }
        }
    }

    /**
     * The art sized for the loaded drawable at these resources' density, or
     * null when no sizing fits or the sized art shows no colour.
     */
    private fun drawable(state: State, resources: Resources, key: String, art: Bitmap, made: Drawable): Drawable? {
        // The density in dpi, which AppTileRules.sizing uses together with the drawable's
        // intrinsic size.
        val scale = resources.displayMetrics.densityDpi
        val size = AppTileRules.sizing(
            made.intrinsicWidth,
            made.intrinsicHeight,
            MAX_EDGE,
            scale
        ) ?: return null
        // The key includes all three sizing values, so the same art at another size or density is
        // cached separately.
        val cacheKey = "$key|${size.first}|${size.second}|${size.third}"
        val bitmap = state.sized.get(cacheKey) ?: run {
            // Art that already fits is copied, so setting the density below does not change the
            // stored art's ART_DENSITY.
            val sized = if (art.width == size.first && art.height == size.second) art.copy(Bitmap.Config.ARGB_8888, false)
            else Bitmap.createScaledBitmap(art, size.first, size.second, true)
            // The sized art carries the density it was sized for.
            sized.density = size.third
            // Art that shows no colour once sized is not used.
            val points = TileArt.samplePoints(sized.width, sized.height)
            // Colourless results are returned as null without caching, so the check runs again on
            // every later load.
            if (!TileArt.hasColour(IntArray(points.size) { sized.getPixel(points[it].first, points[it].second) })) {
                return null
            }
            // The cache is bounded at 2 MiB by allocationByteCount.
            sized.also { state.sized.put(cacheKey, it) }
        }
        return BitmapDrawable(resources, bitmap)
    }

    // ---- reflection, cached per class and name -----------------------------

    private val fields = ConcurrentHashMap<String, Any>()
    /**
     * Cached for names not found, so a failed lookup is not walked again. method() uses it the
     * same way.
     */
    private val NO_FIELD = Any()

    /**
     * Walks the class and then its superclasses for a declared field with this name and makes it
     * accessible. When two threads race, putIfAbsent keeps whichever lookup landed first. Returns
     * null when no class declares the field.
     */
    private fun field(value: Any, name: String): Any? {
        val key = value.javaClass.name + "#" + name
        val field = fields[key] ?: run {
            var found: Any = NO_FIELD
            var cls: Class<*>? = value.javaClass
            while (cls != null && found === NO_FIELD) {
                val current: Class<*> = cls
                found = runCatching {
                    current.getDeclaredField(name).apply { isAccessible = true }
                }.getOrElse { NO_FIELD }
                cls = current.superclass
            }
            fields.putIfAbsent(key, found) ?: found
        }
        return (field as? Field)?.get(value)
    }

    private val methods = ConcurrentHashMap<String, Any>()

    /**
     * Only methods with no parameters are found. A public method, inherited ones included, is
     * tried first. After that, the declared methods of each class up the hierarchy are tried and
     * made accessible.
     */
    private fun Class<*>.method(name: String): Method? {
        val key = this.name + "#" + name
        val found = this@AppTileArt.methods[key] ?: run {
            var m: Any = runCatching { getMethod(name) }.getOrElse { NO_FIELD }
            var cls: Class<*>? = this
            while (m === NO_FIELD && cls != null) {
                val current: Class<*> = cls
                m = runCatching { current.getDeclaredMethod(name).apply { isAccessible = true } }
                    .getOrElse { NO_FIELD }
                cls = current.superclass
            }
            this@AppTileArt.methods.putIfAbsent(key, m) ?: m
        }
        return found as? Method
    }
}
