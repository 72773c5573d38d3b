/*
 * Decides whether a bitmap that a drawable shows for a System UI resource is one of the theme's
 * own named status pictures, and remembers the answer per bitmap. names parses the theme's list of
 * entry names. bitmap first rejects cheaply, then consults its cache, then runs the resource
 * checks in order, reporting each refusal through rejected. copied records which source bitmap a
 * copied drawable's bitmap came from, so a later bitmap call compares the copy against the
 * original picture. Both maps are WeakHashMaps keyed by Bitmap, and each is guarded by
 * synchronizing on the map itself.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * The theme's own status art: System UI pictures the theme names.
 *
 * [bitmap] proves each named picture: a System UI drawable, taken from the
 * RalveTo overlay, the same picture the resource loads now, and with colour
 * in it. Only a proved picture is handed back.
 */
object OriginalStatusArt {

    /**
     * Told the name of each refused picture and why. [bitmap] may be called
     * from several threads.
     */
    @Volatile
    var rejected: ((name: String, why: String) -> Unit)? = null

    /**
     * The names of the theme's status art: a comma-separated list of
     * resource entry names. An empty, overlong or malformed list gives none.
     */
    fun names(text: String): Set<String> {
        if (text.isEmpty() || text.length > 65_536) return emptySet()
        val found = text.split(',', limit = MAX_SOURCE + 1)
        if (found.size > MAX_SOURCE) return emptySet()
        // An empty piece fails entryName, so "a,,b" or a trailing comma refuses the whole list
        // rather than dropping one name.
        if (!found.all { entryName.matches(it) }) return emptySet()
        return found.toSet()
    }

    /** True when [value] names a picture from a RalveTo System UI overlay. */
    fun ownsPicture(value: CharSequence?): Boolean {
        val path = TileArtChunk.ralveToPicture(value)?.path ?: return false
        // A path without the prefix is matched whole and its slashes fail the regex, so only a
        // path like "/data/resource-cache/android-RalveTo_com_android_systemui-x.frro" is
        // accepted.
        return overlay.matches(path.removePrefix(overlayPrefix))
    }

    /**
     * The bitmap behind [drawable] when it is one of the theme's named
     * status pictures and has been proved; null otherwise.
     *
     * A drawable that is not exactly a [BitmapDrawable] cannot be proved,
     * and is left alone. Each bitmap's outcome is remembered for the same
     * id, link and resources.
     */
    fun bitmap(
        resources: Resources,
        id: Int,
        drawable: Drawable?,
        link: ThemeLink = ThemeLinkReader.link,
    ): Bitmap? {
        if (id == 0) return null
        if (link.originalStatusArt.isEmpty()) return null
        // Comparing exact classes turns away every BitmapDrawable subclass as well.
        if (drawable?.javaClass != BitmapDrawable::class.java) return null
        val image = (drawable as BitmapDrawable).bitmap ?: return null
        if (image.isRecycled) return null
        // Only small pictures are read.
        if (image.width !in 1..512 || image.height !in 1..512) return null

        synchronized(checked) { checked[image] }?.let { seen ->
            if (seen.id == id && seen.link.get() === link && seen.resources.get() === resources) {
                return if (seen.owned) image else null
            }
        }

        // A copy is compared against the picture it was made from.
        val source = synchronized(copies) { copies[image] } ?: image

        // The name check comes first, so pictures outside the theme's list are never reported.
        // Only named pictures reach reject, and only in this order.
        val owned = try {
            val name = resources.getResourceEntryName(id)
            when {
                // Not one of the theme's names: left alone.
                name !in link.originalStatusArt -> false
                // Only System UI's own drawables.
                resources.getResourcePackageName(id) != systemUi ||
                    resources.getResourceTypeName(id) != "drawable" ->
                    reject(name, "not a System UI picture")
                // The resolved value must come from the RalveTo overlay.
                !ownsPicture(TypedValue().also { resources.getValue(id, it, true) }.string) ->
                    reject(name, "not from the Hex overlay")
                // What the resource loads now must be this picture.
                !sameAsLoaded(resources.getDrawable(id, null), source) ->
                    reject(
                        name,
                        if (source === image) "a different picture" else "a copy of a different picture"
                    )
                // Nothing to recolour in a picture that has no colour.
                !hasColour(image) -> reject(name, "one color")
                else -> true
            }
        } catch (_: RuntimeException) {
            // A RuntimeException, such as Resources.NotFoundException for an unknown id, is not
            // reported. It is still cached as not owned.
            false
        }
        synchronized(checked) {
            // The weak references keep a cached entry from holding the link or the resources in
            // memory.
            checked[image] = Checked(id, WeakReference(link), WeakReference(resources), owned)
        }
        return if (owned) image else null
    }

    /**
     * Remember that the bitmap of [to] was copied from the bitmap of [from],
     * so [bitmap] can compare the copy against the picture it came from.
     */
    fun copied(from: Any?, to: Any?, link: ThemeLink = ThemeLinkReader.link) {
        if (link.originalStatusArt.isEmpty()) return
        if (from === to) return
        if (from?.javaClass != BitmapDrawable::class.java) return
        if (to?.javaClass != BitmapDrawable::class.java) return
        val source = (from as BitmapDrawable).bitmap ?: return
        val copy = (to as BitmapDrawable).bitmap ?: return
        if (source === copy || source.isRecycled) return
        if (source.width !in 1..MAX_SOURCE || source.height !in 1..MAX_SOURCE) return
        synchronized(copies) { copies[copy] = source }
    }

    // True when [current] draws [loaded] itself, or a bitmap of the same
    // size and pixels.
    private fun sameAsLoaded(current: Drawable?, loaded: Bitmap): Boolean {
        // A drawable that is not a BitmapDrawable, or has no bitmap, never matches.
        val image = (current as? BitmapDrawable)?.bitmap ?: return false
        if (image === loaded) return true
        if (image.width != loaded.width || image.height != loaded.height) return false
        // Bitmap.sameAs also compares the config, so equal pixels in different configs still
        // differ.
        return image.sameAs(loaded)
    }

    /**
     * Always returns false, so a call can stand as a when branch's outcome.
     */
    private fun reject(name: String, why: String): Boolean {
        try {
            rejected?.invoke(name, why)
        } catch (_: Throwable) {
            // A failing listener is ignored.
        }
        return false
    }

    private fun hasColour(image: Bitmap): Boolean {
        // getPixel cannot read a HARDWARE bitmap, so one is always read through a software copy.
        if (image.config == Bitmap.Config.HARDWARE) {
            // Hardware pixels cannot be read directly: a software copy is
            // read and then recycled. A picture that cannot be copied
            // cannot be proved.
            val copy = image.copy(Bitmap.Config.ARGB_8888, false) ?: return false
            try {
                return hasColour(copy)
            } finally {
                copy.recycle()
            }
        }
        val points = TileArt.samplePoints(image.width, image.height)
        // Only the points TileArt picks are read, not every pixel.
        val pixels = IntArray(points.size) { image.getPixel(points[it].first, points[it].second) }
        return TileArt.hasColour(pixels)
    }

    /**
     * The outcome of one proof, with the id and the objects it was proved for.
     */
    private data class Checked(
        val id: Int,
        val link: WeakReference<ThemeLink>,
        val resources: WeakReference<Resources>,
        val owned: Boolean,
    )

    // The most names read, and the largest copied picture per side.
    private const val MAX_SOURCE = 1024
    private const val systemUi = "com.android.systemui"
    private const val overlayPrefix = "/data/resource-cache/"
    /**
     * Entry names start with a lowercase letter and run to at most 121 characters.
     */
    private val entryName = Regex("[a-z][a-z0-9_]{0,120}")
    private val overlay = Regex("(?:android|com\\.android\\.shell)-RalveTo_com_android_systemui-[A-Za-z0-9_-]+\\.frro")

    // Keyed weakly by bitmap: what each was found to be, and the picture
    // each copy was made from.
    private val checked = WeakHashMap<Bitmap, Checked>()
    /**
     * Each copy maps to the bitmap it came from. The value is held strongly for as long as the
     * copy is alive.
     */
    private val copies = WeakHashMap<Bitmap, Bitmap>()
}
