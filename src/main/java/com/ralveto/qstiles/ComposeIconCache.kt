package com.ralveto.qstiles

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

/**
 * Evicts a resource id from Compose's ResourceIdCache before painterResource
 * reads it, so a drawable that changed behind the same id is loaded again.
 *
 * The cache of the calling composition is used when it can be consumed from
 * the Composer; otherwise the id is evicted from every cache constructed so far.
 */
object ComposeIconCache {

    private const val COMPOSER = "androidx.compose.runtime.Composer"
    private const val COMPOSITION_LOCAL = "androidx.compose.runtime.CompositionLocal"
    private const val PAINTER_RESOURCES = "androidx.compose.ui.res.PainterResources_androidKt"
    private const val LOCALS = "androidx.compose.ui.platform.AndroidCompositionLocals_androidKt"
    private const val LOCAL_FIELD = "LocalResourceIdCache"
    private const val CACHE = "androidx.compose.ui.res.ResourceIdCache"
    private const val MAP_FIELD = "resIdPathMap"

    @Volatile private var mapField: Field? = null
    @Volatile private var remove: Method? = null
    @Volatile private var clear: Method? = null
    @Volatile private var consume: Method? = null
    @Volatile private var local: Any? = null

    /** Every ResourceIdCache constructed, held weakly. */
    private val built = Collections.newSetFromMap(WeakHashMap<Any, Boolean>())

    fun install(loader: ClassLoader): Boolean {
        val cache = Class.forName(CACHE, false, loader)
        mapField = cache.getDeclaredField(MAP_FIELD).apply { isAccessible = true }

        // Evicting by id is preferred; clearing the whole cache is the fallback.
        remove = runCatching {
            // Looks up remove(int) on the map's own type. A map without it falls back to clearing
            // the whole cache.
            mapField!!.type.getMethod("remove", Int::class.javaPrimitiveType!!)
        }.getOrNull()
        clear = runCatching { cache.getMethod("clear") }.getOrNull()

        consume = runCatching {
            Class.forName(COMPOSER, false, loader).getMethod(
                "consume", Class.forName(COMPOSITION_LOCAL, false, loader),
            )
        }.getOrNull()
        local = runCatching {
            Class.forName(LOCALS, false, loader).getDeclaredField(LOCAL_FIELD)
                .apply { isAccessible = true }.get(null)
        }.getOrNull()

        var constructors = 0
        cache.declaredConstructors.forEach {
            runCatching { XposedBridge.hookMethod(it, Track) }.onSuccess { constructors++ }
        }

        val painters = XposedBridge.hookAllMethods(
            Class.forName(PAINTER_RESOURCES, false, loader), "painterResource", Evict,
        ).size

        // Eviction from the calling composition's cache is required. The tracked caches only cover
        // calls where that lookup fails. Hooks placed before this stay placed when false is
        // returned.
        val enabled = painters > 0 && (remove != null || clear != null) &&
            consume != null && local != null
        XposedBridge.log(
            "RalveTo painters: $painters painterResource hook(s), own cache " +
                "${consume != null && local != null}, by id ${remove != null}, " +
                "$constructors constructor hook(s)",
        )
        return enabled
    }

    /** The resource id painterResource was called with, for any overload. */
    fun idOf(args: Array<Any?>?): Int? = args?.firstOrNull() as? Int

    /** The Composer of any painterResource overload. */
    fun composerOf(args: Array<Any?>?): Any? = args?.getOrNull(1)

    private fun ownCache(composer: Any?): Any? {
        val consume = consume ?: return null
        val local = local ?: return null
        // Consuming the CompositionLocal on the Composer yields the cache of the composition being
        // composed.
        return consume(composer ?: return null, local)
    }

    private fun forget(cache: Any, id: Int) {
        val remove = remove
        // Locked on the cache itself so two evictions on one cache do not run at once.
        synchronized(cache) {
            if (remove != null) {
                // When the map reads null, nothing is cleared, even if clear exists.
                val map = mapField?.get(cache) ?: return
                remove.invoke(map, id)
                return
            }
            clear?.invoke(cache)
        }
    }

    private object Evict : XC_MethodHook() {

        override fun beforeHookedMethod(param: MethodHookParam) {
            val id = idOf(param.args) ?: return

            // The calling composition's own cache first.
            runCatching {
                val cache = ownCache(composerOf(param.args))
                if (cache != null) {
                    forget(cache, id)
                    return
                }
            }

            // Otherwise every tracked cache, copied under the lock.
            runCatching {
                // Copied so a constructor adding a cache during eviction cannot break the
                // iteration, and forget runs without holding this lock.
                val caches = synchronized(built) { built.toList() }
                caches.forEach { forget(it, id) }
            }
        }
    }

    private object Track : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Added after the constructor returns, so only caches that finished constructing are
            // tracked.
            runCatching { synchronized(built) { built.add(param.thisObject ?: return) } }
        }
    }
}
