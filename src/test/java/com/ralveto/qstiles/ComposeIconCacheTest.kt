/*
 * Checks a painterResource hook that removes an id's cached path from ResourceIdCache instances.
 * With a composer, only the cache its CompositionLocals hold loses the id. With none, every cache
 * built so far loses it. builtCache runs the cache constructor through the hooks so the module
 * learns of each cache. paths reads the private map and remembering seeds it with ids.
 */
package com.ralveto.qstiles

import android.util.SparseArray
import android.util.TypedValue
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocal
import androidx.compose.ui.res.PainterResources_androidKt
import androidx.compose.ui.res.ResourceIdCache
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposeIconCacheTest {
    /**
     * Looked up by this exact signature so it can be invoked through the hooks.
     */
    private val painterResource = PainterResources_androidKt::class.java.getMethod(
        "painterResource", Int::class.javaPrimitiveType, Composer::class.java, Int::class.javaPrimitiveType,
    )

    /** A cache System UI builds; the host call hands the hooks the cache being built, as Xposed does. */
    private fun builtCache(): ResourceIdCache =
        ResourceIdCache().also { XposedBridge.invokeHooked(ResourceIdCache::class.java.getDeclaredConstructor(), it) }

    @Suppress("UNCHECKED_CAST")
    private fun paths(cache: ResourceIdCache) = ResourceIdCache::class.java.getDeclaredField("resIdPathMap")
        .apply { isAccessible = true }.get(cache) as SparseArray<TypedValue>

    /**
     * Each seeded id gets an empty TypedValue, so only the key's presence matters.
     */
    private fun remembering(cache: ResourceIdCache, vararg ids: Int) = cache.also { ids.forEach { id -> paths(it).put(id, TypedValue()) } }

    /** The composition whose CompositionLocals hold [cache]. */
    private fun composing(cache: ResourceIdCache) = object : Composer {
        @Suppress("UNCHECKED_CAST")
        override fun <T> consume(key: CompositionLocal<T>): T = cache as T
    }

    @Test
    fun painterResourceLoadsItsIdAgainFromTheCompositionsCache() {
        loadPackage("com.android.systemui")
        setLink(ThemeLink(tileColours = true))
        // Confirms the painters hook was installed for this link.
        assertTrue("painters" in ThemeLinkReader.installedHooks)
        val own = remembering(builtCache(), 1, 2)
        val other = remembering(builtCache(), 1)

        // painterResource is static, so the receiver is null. The id is 1 and the last argument is
        // 0.
        XposedBridge.invokeHooked(painterResource, null, 1, composing(own), 0)

        // Id 1 leaves the composition's cache only. Id 2 stays there, and the other cache keeps
        // its own id 1.
        assertNull(paths(own).get(1))
        assertNotNull(paths(own).get(2))
        assertNotNull(paths(other).get(1))
    }

    @Test
    fun withoutAComposerTheIdLeavesEveryCacheBuilt() {
        loadPackage("com.android.systemui")
        val first = remembering(builtCache(), 1, 2)
        val second = remembering(builtCache(), 1)
        // With a null composer, no single cache can be chosen.
        XposedBridge.invokeHooked(painterResource, null, 1, null, 0)
        assertNull(paths(first).get(1))
        assertNull(paths(second).get(1))
        // The first cache keeps only id 2.
        assertEquals(1, paths(first).size())
    }
}
