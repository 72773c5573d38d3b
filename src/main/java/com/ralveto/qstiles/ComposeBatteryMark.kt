/*
 * Swaps the bitmap that a Compose status-bar battery composable draws for a tinted mark with a
 * freshly rendered one. install hooks the composable, Resources.getDrawable, the
 * AndroidImageBitmap constructor and DrawScope's drawImage default methods. While the composable
 * runs, a thread-local Scope records the last drawable loaded. When that drawable's bitmap is
 * wrapped, the wrapper is mapped to a Mark, and each later draw of that wrapper gets a cached or
 * newly built image keyed by theme link and configuration hash. Host views found through LocalView
 * are held weakly so refresh and configuration changes can invalidate them.
 */
package com.ralveto.qstiles

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap

object ComposeBatteryMark {

    private const val VIEW = "com.android.systemui.battery.view.SamsungBatteryComposeViewKt"
    private const val COMPOSER = "androidx.compose.runtime.Composer"
    private const val IMAGE_TYPE = "androidx.compose.ui.graphics.ImageBitmap"
    private const val IMAGE = "androidx.compose.ui.graphics.AndroidImageBitmap"
    private const val DRAW_SCOPE = "androidx.compose.ui.graphics.drawscope.DrawScope"
    private const val COMPOSABLE = "SamsungBatteryComposeView"
    private const val COMPOSE_VIEW = "androidx.compose.ui.platform.AndroidComposeView"
    private const val COMPOSITION_LOCAL = "androidx.compose.runtime.CompositionLocal"
    private const val LOCALS = "androidx.compose.ui.platform.AndroidCompositionLocals_androidKt"
    private const val LAYOUT_NODE = "androidx.compose.ui.node.LayoutNode"

    /**
     * Set only while a hooked composable runs, so Loaded and Remembered ignore drawable loads and
     * bitmap wraps made by any other code.
     */
    private val scopes = ThreadLocal<Scope?>()
    /**
     * Keyed by the image wrapper instance with weak keys, so an entry goes away with its wrapper;
     * every access synchronizes on the map itself.
     */
    private val marks = WeakHashMap<Any, Mark>()
    /**
     * A Swap may hold a null image when rendering gave nothing; the draw then keeps its original
     * argument until the link or configuration hash changes.
     */
    private val swaps = WeakHashMap<Any, Swap>()
    /**
     * Weak set of the compose views that host the composable, filled by host() and read by
     * refreshHosts and Reconfigured.
     */
    private val hosts = Collections.newSetFromMap(WeakHashMap<View, Boolean>())

    /**
     * Becomes true once the first mark is recorded; until then Drawn, Reconfigured and refresh
     * return at once.
     */
    @Volatile
    private var seen = false

    @Volatile
    private var told = false

    @Volatile
    private var composer: Class<*>? = null

    @Volatile
    private var wrap: Constructor<*>? = null

    @Volatile
    private var consume: Method? = null

    @Volatile
    private var localView: Any? = null

    @Volatile
    private var root: Field? = null

    /**
     * Used only together with root in invalidate; if either is null, only the plain view
     * invalidation runs.
     */
    @Volatile
    private var invalidateLayers: Method? = null

    private val main by lazy { Handler(Looper.getMainLooper()) }

    /**
     * The delayed second pass that refresh schedules.
     */
    private val again = Runnable { refreshHosts() }

    /**
     * Returns false without hooking anything when the view class is missing, no static composable
     * takes a Composer, or no drawImage default method matches drawsImage.
     */
    fun install(loader: ClassLoader): Boolean {
        val view = try {
            Class.forName(VIEW, false, loader)
        } catch (_: ClassNotFoundException) {
            return false
        }
        val composerClass = Class.forName(COMPOSER, false, loader)
        val composables = view.declaredMethods.filter { method ->
            method.name == COMPOSABLE && Modifier.isStatic(method.modifiers) &&
                method.parameterTypes.contains(composerClass)
        }
        if (composables.isEmpty()) {
            return false
        }

        val image = Class.forName(IMAGE_TYPE, false, loader)
        val scope = Class.forName(DRAW_SCOPE, false, loader)
        val androidImageClass = Class.forName(IMAGE, false, loader)
        val imageConstructor = androidImageClass.getDeclaredConstructor(Bitmap::class.java)
        imageConstructor.isAccessible = true
        val draws = scope.declaredMethods.filter { method ->
            drawsImage(method.name, Modifier.isStatic(method.modifiers), method.parameterTypes, scope, image)
        }
        if (draws.isEmpty()) {
            return false
        }

        // Stored before any hook is installed, because host() and swapFor read them from inside
        // the hooks.
        composer = composerClass
        wrap = imageConstructor

        val composeViewClass = runCatching { Class.forName(COMPOSE_VIEW, false, loader) }.getOrNull()
        // Optional: if any lookup fails, consume or localView stays null and host() becomes a
        // no-op, so no hosts are ever registered.
        runCatching {
            consume = composerClass.getMethod("consume", Class.forName(COMPOSITION_LOCAL, false, loader))
            localView = Class.forName(LOCALS, false, loader).getDeclaredField("LocalView").let {
                it.isAccessible = true
                it.get(null)
            }
        }.getOrNull()
        runCatching {
            val layout = Class.forName(LAYOUT_NODE, false, loader)
            // root is kept only when its type is LayoutNode, and invalidateLayers only with the
            // exact single LayoutNode parameter.
            root = composeViewClass!!.getDeclaredField("root")
                .takeIf { it.type == layout }
                ?.also { it.isAccessible = true }
            invalidateLayers = composeViewClass.declaredMethods.firstOrNull { method ->
                method.name == "invalidateLayers" && method.parameterTypes.contentEquals(arrayOf(layout))
            }?.also { it.isAccessible = true }
        }

        val hooks = ArrayList<XC_MethodHook.Unhook>()
        // If any hook call throws, the hooks already placed are removed before rethrowing, so a
        // failed install never leaves a partial set active.
        runCatching {
            composables.forEach { method -> hooks += XposedBridge.hookMethod(method, Watch) }

            val fetch = Resources::class.java.getDeclaredMethod(
                "getDrawable",
                Int::class.javaPrimitiveType,
                Resources.Theme::class.java
            )
            hooks += XposedBridge.hookMethod(fetch, Loaded)
            hooks += XposedBridge.hookMethod(imageConstructor, Remembered)
            draws.forEach { method -> hooks += XposedBridge.hookMethod(method, Drawn) }
        }.onFailure { error ->
            hooks.forEach { hook -> runCatching { hook.unhook() } }
            throw error
        }

        // Deoptimizing goes through reflection and is skipped silently when the bridge has no
        // deoptimizeMethod.
        composables.forEach(::deoptimize)
        lambdas(view, loader).forEach(::deoptimize)

        // Only decides the last flag in the log line; a failure here does not stop install.
        val themed = runCatching {
            XposedBridge.hookMethod(
                composeViewClass!!.getDeclaredMethod("onConfigurationChanged", Configuration::class.java),
                Reconfigured
            )
        }.isSuccess

        XposedBridge.log(
            "RalveTo battery mark: closed bar battery watched (" +
                "${draws.size} draw hook(s), refresh ${consume != null && localView != null}/" +
                "${root != null && invalidateLayers != null}/$themed)"
        )
        return true
    }

    /**
     * Probes synthetic lambda classes numbered 0 to 9 and skips missing indices instead of
     * stopping, so gaps are fine; only non-static invoke methods are collected.
     */
    private fun lambdas(view: Class<*>, loader: ClassLoader): List<Member> {
        val found = mutableListOf<Member>()
        for (index in 0 until 10) {
            val lambda = try {
                Class.forName("${view.name}\$\$ExternalSyntheticLambda$index", false, loader)
            } catch (_: ClassNotFoundException) {
                continue
            }
            lambda.declaredMethods
                .filter { method -> method.name == "invoke" && !Modifier.isStatic(method.modifiers) }
                .forEach(found::add)
        }
        return found
    }

    private fun deoptimize(member: Member) {
        runCatching {
            XposedBridge::class.java.getMethod("deoptimizeMethod", Member::class.java).invoke(null, member)
        }
    }

    // Keeps a per-thread stack of running composable calls so nested loads are attributed correctly.
    private object Watch : XC_MethodHook() {
        /**
         * The new Scope links to the current one, so nested composable calls form a stack; a
         * failed host lookup is ignored.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            scopes.set(Scope(param, scopes.get()))
            runCatching { host(param.args) }
        }

        /**
         * Pops only when the top scope belongs to this same call, leaving an unmatched stack as it
         * is.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            scopes.get()?.let { scope ->
                if (scope.call === param) {
                    if (scope.previous == null) scopes.remove() else scopes.set(scope.previous)
                }
            }
        }
    }

    private object Loaded : XC_MethodHook() {
        /**
         * Each load overwrites the scope's fields, so the last successful load before a wrap is
         * the one paired with it; a non-Int id becomes 0, which markOf rejects.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            val scope = scopes.get() ?: return
            if (param.hasThrowable()) {
                return
            }
            scope.resources = param.thisObject as? Resources
            scope.theme = param.args[1] as? Resources.Theme
            scope.id = param.args[0] as? Int ?: 0
            scope.drawable = param.result as? Drawable
        }
    }

    private object Remembered : XC_MethodHook() {
        /**
         * The drawable is cleared before the other checks, so each load is paired with at most one
         * wrapper construction; args[0] is the Bitmap given to the constructor and thisObject is
         * the new wrapper.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            val scope = scopes.get() ?: return
            val drawable = scope.drawable ?: return
            scope.drawable = null
            val store = scope.resources ?: return
            if (param.hasThrowable()) {
                return
            }
            val mark = runCatching {
                markOf(store, scope.theme, scope.id, drawable, param.args[0] as? Bitmap, ThemeLinkReader.link)
            }.getOrNull() ?: return
            synchronized(marks) { marks[param.thisObject] = mark }
            seen = true
        }
    }

    // Swaps the drawn image argument for a freshly rendered copy of the remembered mark.
    private object Drawn : XC_MethodHook() {
        /**
         * args[1] is the ImageBitmap, matching the parameter that drawsImage checks; when swapFor
         * returns null, the original argument is drawn.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            if (!seen) {
                return
            }
            val image = param.args.getOrNull(1) ?: return
            val mark = synchronized(marks) { marks[image] } ?: return
            param.args[1] = swapFor(image, mark) ?: return
            if (!told) {
                told = true
                XposedBridge.log("RalveTo battery mark: closed bar mark redrawn")
            }
        }
    }

    private object Reconfigured : XC_MethodHook() {
        /**
         * Only registered hosts react; the invalidation is posted to the main looper.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            if (!seen) {
                return
            }
            val view = param.thisObject as? View ?: return
            if (!synchronized(hosts) { view in hosts }) {
                return
            }
            main.post { invalidate(view) }
        }
    }

    private fun refreshHosts() {
        val views = synchronized(hosts) { hosts.toList() }
        views.forEach(::invalidate)
    }

    /**
     * Detached views are skipped. Layer invalidation on the root node is attempted first and its
     * errors are ignored; view.invalidate then runs in every case. A static invalidateLayers is
     * invoked with a null receiver.
     */
    private fun invalidate(view: View) {
        if (!view.isAttachedToWindow) {
            return
        }
        runCatching {
            val node = root?.get(view)
            val refresh = invalidateLayers
            if (node != null && refresh != null) {
                refresh.invoke(if (Modifier.isStatic(refresh.modifiers)) null else view, node)
            }
        }
        view.invalidate()
    }

    /**
     * Example: a static drawImage$default whose first two parameters are DrawScope and ImageBitmap
     * matches; an instance method, or a name without the $default suffix, does not.
     */
    internal fun drawsImage(
        name: String,
        static: Boolean,
        types: Array<Class<*>>,
        scope: Class<*>,
        image: Class<*>
    ): Boolean {
        return static && name.startsWith("drawImage") && name.endsWith("\$default") &&
            types.size >= 2 && types[0] == scope && types[1] == image
    }

    private class Scope(val call: XC_MethodHook.MethodHookParam, val previous: Scope?) {
        var resources: Resources? = null
        var theme: Resources.Theme? = null
        var id = 0
        var drawable: Drawable? = null
    }

    /**
     * config is the configuration hash taken when the mark was recorded; the theme link is held
     * weakly so the mark does not keep it alive.
     */
    class Mark(
        val resources: Resources,
        val theme: Resources.Theme?,
        val id: Int,
        val width: Int,
        val height: Int,
        val filter: ColorFilter,
        link: ThemeLink,
        val config: Int
    ) {
        val link = WeakReference(link)
    }

    private class Swap(link: ThemeLink, val config: Int, val image: Any?) {
        val link = WeakReference(link)
    }

    /**
     * Returns null for id 0, a missing drawable or bitmap, a zero-sized bitmap, a drawable with no
     * color filter, an unknown resource id, or an entry name outside TINTED_MARKS.
     */
    internal fun markOf(
        resources: Resources,
        theme: Resources.Theme?,
        id: Int,
        drawable: Drawable?,
        bitmap: Bitmap?,
        link: ThemeLink
    ): Mark? {
        if (id == 0 || drawable == null || bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            return null
        }
        val filter = drawable.colorFilter ?: return null
        val name = try {
            resources.getResourceEntryName(id)
        } catch (_: Resources.NotFoundException) {
            return null
        }
        if (name !in BatteryMarkBinding.TINTED_MARKS) {
            return null
        }
        return Mark(resources, theme, id, bitmap.width, bitmap.height, filter, link, resources.configuration.hashCode())
    }

    /**
     * An OriginalStatusArt bitmap wins when present: it is used if its size equals the mark's,
     * otherwise the freshly loaded drawable is painted at that size. Without one, an unchanged
     * link and config mean null, so the original is kept. Otherwise a mutated copy with full alpha
     * and the recorded filter is used: its own bitmap if it is a BitmapDrawable of the same size,
     * else painted. For example, an 80x40 bitmap for a 40x20 mark is painted into a new 40x20
     * bitmap.
     */
    internal fun picture(mark: Mark, resources: Resources, link: ThemeLink, config: Int): Bitmap? {
        val drawable = resources.getDrawable(mark.id, mark.theme)
        OriginalStatusArt.bitmap(resources, mark.id, drawable, link)?.let { bitmap ->
            val usable = bitmap.takeIf { it.width == mark.width && it.height == mark.height }
            return usable ?: paint(drawable, mark)
        }
        if (mark.link.get() === link && mark.config == config) {
            return null
        }
        val copy = drawable.mutate().apply {
            alpha = 255
            colorFilter = mark.filter
        }
        return (copy as? BitmapDrawable)?.bitmap
            ?.takeIf { it.width == mark.width && it.height == mark.height }
            ?: paint(copy, mark)
    }

    /**
     * Always produces a bitmap at the recorded width and height, whatever the drawable's own size.
     */
    private fun paint(drawable: Drawable, mark: Mark): Bitmap {
        val bitmap = Bitmap.createBitmap(mark.width, mark.height, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, mark.width, mark.height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * Invalidates the hosts now and again after 600 ms; removing the pending pass first collapses
     * rapid calls into one delayed pass.
     */
    fun refresh() {
        if (!seen) {
            return
        }
        main.removeCallbacks(again)
        refreshHosts()
        main.postDelayed(again, 600L)
    }

    /**
     * A cached Swap is reused only for the same link object and the same configuration hash.
     * Otherwise the result is rebuilt and cached, including a null result, which stays cached
     * until either key changes.
     */
    private fun swapFor(image: Any, mark: Mark): Any? {
        val link = ThemeLinkReader.link
        val config = mark.resources.configuration.hashCode()
        val kept = synchronized(swaps) { swaps[image] }
        if (kept != null && kept.link.get() === link && kept.config == config) {
            return kept.image
        }
        val swap = runCatching {
            picture(mark, mark.resources, link, config)
                ?.let { bitmap -> wrap?.newInstance(bitmap) }
        }.getOrNull()
        synchronized(swaps) { swaps[image] = Swap(link, config, swap) }
        return swap
    }

    /**
     * Uses the first argument that is a Composer to read LocalView; a non-View result or any
     * missing piece registers nothing.
     */
    private fun host(args: Array<Any?>) {
        val find = consume ?: return
        val key = localView ?: return
        val holder = composer ?: return
        val view = find.invoke(args.firstOrNull(holder::isInstance) ?: return, key) as? View ?: return
        synchronized(hosts) { hosts.add(view) }
    }
}
