/*
 * Redraws status bar icon bitmaps from original colour art in place of the system tint, but only
 * when the icon's host is known. install wires everything up. Constructor hooks on the icon
 * managers record each icon group's host, and hooks on the view models' shadow getters record how
 * each shadow drawable was made. A hook on ImageView.onDraw pushes a per-thread frame holding the
 * icon id, resources and host hook. A hook on BitmapDrawable.draw reads that frame and, when a
 * painter draws the original art, skips the normal draw.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.ImageView

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Draws SystemUI status bar icons with their original colours instead of
 * Samsung's tint, for icons whose host (closed bar, shade or keyguard) is
 * known and whose art has an original colour bitmap.
 */
internal object OriginalStatusIcons {

    /**
     * Package of the hooked process; groups, owners and views from other packages are ignored.
     */
    private const val SYS = "com.android.systemui"

    /** Return type of the view models' shadow getters. */
    private const val SHADOW =
        "$SYS.statusbar.phone.DoubleShadowStatusBarIconDrawable"

    /** The keyguard's own status bar view. */
    private const val KEYGUARD_BAR = "$SYS.statusbar.phone.KeyguardStatusBarView"

    /** Icon groups registered by the icon managers, with the host their location names. */
    private val hosts = WeakHashMap<ViewGroup, Host>()

    /** Where an icon view lives, and the hook it reports. */
    enum class Host(val hook: String?) {
        // The non-null names are added to ThemeLinkReader.installedHooks the first time an
        // attached icon is found in that host; OTHER has no name, so its icons are never coloured.
        CLOSED("statusrgba"),
        SHADE("shadergba"),
        KEYGUARD("keyguardrgba"),
        OTHER(null)
    }

    /** Maps a StatusBarLocation name to its host. */
    internal fun hostForLocation(location: String?): Host = when (location) {
        "HOME" -> Host.CLOSED
        "QS" -> Host.SHADE
        "KEYGUARD" -> Host.KEYGUARD
        else -> Host.OTHER
    }

    /** One painter per icon view. */
    private val painters = WeakHashMap<ImageView, StatusBitmapPainter>()

    /**
     * Resource ids of the icons group and of the header, keyguard and keyguard-area ancestors;
     * getIdentifier yields 0 for a missing name, which turns that check off in hostOf.
     */
    private data class HeaderIds(
        val icons: Int,
        val header: Int,
        val keyguard: Int,
        val keyguardArea: Int,
    )

    /**
     * Keyed by Resources so the ids are looked up once per resources object.
     */
    private val headers = WeakHashMap<Resources, HeaderIds>()

    /** Keys of the lines already logged. */
    private val logged = ConcurrentHashMap.newKeySet<String>()

    /**
     * Stays false until both draw hooks are installed, so the onDraw hook does nothing before
     * then.
     */
    @Volatile
    private var observesDraw = false

    /** The ImageView.onDraw calls in progress on this thread, innermost first. */
    private val drawing = ThreadLocal<Draw>()

    /**
     * One stack frame: call identifies the onDraw invocation that pushed it, and previous links to
     * the enclosing frame.
     */
    private data class Draw(
        val call: XC_MethodHook.MethodHookParam,
        val view: ImageView,
        val id: Int,
        val resources: Resources,
        val hook: String?,
        val previous: Draw?
    )

    /** The getter, model and owner view a shadow drawable was made by, to rebuild it later. */
    private data class Shadow(
        val method: Method,
        val model: WeakReference<Any>,
        val owner: WeakReference<View>,
        val id: Int,
    )

    /**
     * Weak keys, so entries disappear once a shadow drawable is no longer referenced elsewhere.
     */
    private val shadows = WeakHashMap<Drawable, Shadow>()

    /** Logs a line once per key. */
    private fun once(key: String, line: () -> String) {
        // Set.add returns false for a key seen before, so each message is printed at most once per
        // process.
        if (logged.add(key)) {
            // A failing message builder or log call is swallowed so that logging never breaks
            // drawing.
            runCatching {
                XposedBridge.log("Tintwell status colours: " + line())
            }
        }
    }

    /** The icon id a shadow drawable was made for, 0 for others. */
    fun shadowId(picture: Drawable): Int =
        synchronized(shadows) { shadows[picture]?.id } ?: 0

    /** Rebuilds a recorded shadow drawable through its original getter and
     *  sets it on the view. False when the view has no known host, the
     *  owner, model or result is gone, or the view's drawable changed. */
    fun reloadShadow(view: ImageView, previous: Drawable): Boolean {
        // Gives up unless the view still sits in a host that has a hook name.
        hostOf(view)?.hook ?: return false
        val recorded = synchronized(shadows) { shadows[previous] } ?: return false
        val owner = recorded.owner.get() ?: return false
        // A collected model is tolerated only for a static getter, which is invoked with a null
        // receiver.
        val model = recorded.model.get()
            ?: if (Modifier.isStatic(recorded.method.modifiers)) null
            else return false
        // Calls the getter again with the recorded owner and icon id; a result that is not a
        // Drawable means failure.
        val fresh = recorded.method.invoke(model, owner, recorded.id) as? Drawable
            ?: return false
        // The view got another drawable meanwhile: keep that one.
        if (view.drawable !== previous) return false
        view.setImageDrawable(fresh)
        return true
    }

    /**
     * idOf gives a view's icon id (0 for none). resourcesOf may supply other resources for looking
     * up the art, and falls back to the view's own resources.
     */
    fun install(
        loader: ClassLoader,
        idOf: (ImageView) -> Int,
        resourcesOf: (ImageView) -> Resources? = { null },
    ) {
        // Art that OriginalStatusArt rejects is logged once per name and reason.
        OriginalStatusArt.rejected = { name, why ->
            once("reject $name $why") { "$name keeps Samsung's tint: $why" }
        }
        installManagers(loader)
        installShadowSources(loader)
        // Both targets are resolved before any hook goes in, so a missing method throws here while
        // observesDraw is still false.
        val onDraw = ImageView::class.java.getDeclaredMethod(
            "onDraw", Canvas::class.java
        )
        val draw = BitmapDrawable::class.java.getDeclaredMethod(
            "draw", Canvas::class.java
        )
        val before = object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                // Nothing happens until install has finished, and nothing happens when there is no
                // active frame and no original art is configured.
                if (!observesDraw) return
                val armed = drawing.get()
                if (armed == null && ThemeLinkReader.link.originalStatusArt.isEmpty())
                    return
                val view = param.thisObject as? ImageView ?: return
                // Only icons with an id and a known host are drawn in colour.
                var hook: String? = null
                // An id of 0, a host with no hook, or an exception all give id 0, which later
                // means "draw normally".
                val id = runCatching {
                    val raw = idOf(view)
                    hook = if (raw != 0) reportHost(view) else null
                    if (hook == null) 0 else raw
                }.getOrDefault(0)
                val resources = if (id != 0)
                    // A null or throwing resourcesOf falls back to the view's own resources.
                    runCatching { resourcesOf(view) }.getOrNull() ?: view.resources
                else view.resources
                // Nested draws keep a frame so the outer one is restored afterwards.
                if (id != 0 || armed != null)
                    // Inside an active frame, even an uncoloured view pushes a frame with id 0.
                    // Bitmaps drawn by that nested view are then left tinted, and the outer frame
                    // returns when it ends.
                    drawing.set(Draw(param, view, id, resources, hook, armed))
            }

            override fun afterHookedMethod(param: MethodHookParam) {
                val current = drawing.get()
                // Pops only the frame this call pushed, matched by its MethodHookParam identity;
                // calls that pushed nothing leave the stack alone.
                if (current == null || current.call !== param) return
                if (current.previous == null) drawing.remove()
                else drawing.set(current.previous)
            }
        }
        XposedBridge.hookMethod(onDraw, before)

        XposedBridge.hookMethod(draw, object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                // Only bitmaps drawn inside an onDraw that pushed a frame with a non-zero id are
                // replaced.
                val call = drawing.get() ?: return
                val id = call.id
                if (id == 0) return
                val picture = param.thisObject as? BitmapDrawable ?: return
                val canvas = param.args[0] as? Canvas ?: return
                runCatching {
                    // With no original bitmap for this id and drawable, this returns from
                    // beforeHookedMethod and the tinted draw runs unchanged.
                    OriginalStatusArt.bitmap(call.resources, id, picture) ?: return
                    val painter = synchronized(painters) {
                        // Painters are created lazily, one per ImageView, and dropped with the
                        // view because of the weak map.
                        painters[call.view] ?: StatusBitmapPainter()
                            .also { painters[call.view] = it }
                    }
                    // Tries the frame's resources first and then the view's own; distinct drops
                    // the duplicate when both are the same object.
                    val candidates = listOf(call.resources, call.view.resources).distinct()
                    val drawn = painter.draw(candidates, picture, canvas)
                    if (drawn) {
                        // Setting a result in a before hook skips the original
                        // BitmapDrawable.draw, so only the painter's output appears.
                        param.result = null
                        once("draw ${call.hook}") { "original colors drawn (${call.hook})" }
                    }
                }
            }
        })

        observesDraw = true
    }

    /**
     * Hooks the icon managers' constructors, which receive an icon group and
     * its StatusBarLocation, to register the host of each group.
     */
    private fun installManagers(loader: ClassLoader) {
        // Two possible class names are tried; a name that fails to load is skipped.
        val managers = listOf(
            "$SYS.statusbar.phone.ui.IconManager",
            "$SYS.statusbar.phone.StatusBarIconController\$IconManager"
        )
        val hook = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                // Constructors that threw register nothing.
                if (param.hasThrowable()) return
                val group = param.args[0] as? ViewGroup ?: return
                if (group.context.packageName != SYS) return
                // A null or non-enum location name maps to Host.OTHER.
                val location = (param.args[1] as? Enum<*>)?.name
                once("manager $location") { "icon group $location registered" }
                synchronized(hosts) { hosts[group] = hostForLocation(location) }
            }
        }
        for (name in managers) {
            val manager = runCatching { loader.loadClass(name) }.getOrNull() ?: continue
            val constructors = runCatching {
                manager.declaredConstructors
            }.getOrDefault(emptyArray()).filter { constructor ->
                val parameters = constructor.parameterTypes
                // Only constructors that take a ViewGroup followed by the StatusBarLocation enum
                // are hooked, which guarantees args[0] and args[1] in the hook above.
                parameters.size >= 2
                    && parameters[0] == ViewGroup::class.java
                    && parameters[1].isEnum
                    && parameters[1].name == "$SYS.statusbar.phone.StatusBarLocation"
            }
            for (constructor in constructors) runCatching {
                XposedBridge.hookMethod(constructor, hook)
            }
        }
    }

    /** Reports the icon's host once it is attached, while not every host hook is known yet. */
    fun checkHost(view: ImageView, idOf: (ImageView) -> Int) {
        // Runs only while at least one of the three host hooks is still unreported; after that,
        // checking is skipped.
        if (observesDraw && (!ThemeLinkReader.installedHooks.contains("statusrgba")
                || !ThemeLinkReader.installedHooks.contains("shadergba")
                || !ThemeLinkReader.installedHooks.contains("keyguardrgba"))
        ) {
            // Posting defers the check until the view is likely attached and parented, so the
            // ancestor walk in hostOf can see its host.
            view.post {
                if (view.isAttachedToWindow) {
                    runCatching {
                        if (idOf(view) != 0) reportHost(view)
                    }
                }
            }
        }
    }

    /** The hook of the view's host; a newly seen hook is reported while the view is attached. */
    private fun reportHost(view: View): String? {
        val hook = hostOf(view)?.hook ?: return null
        // installedHooks.add is true only for a hook not seen before, so reportNewHooks runs once
        // per newly found host.
        if (view.isAttachedToWindow && ThemeLinkReader.installedHooks.add(hook)) {
            ThemeLinkReader.reportNewHooks(view.context)
        }
        return hook
    }

    /** The host of a view, with the header ids resolved from its own resources. */
    private fun hostOf(view: View): Host? {
        // Synchronized because several threads may share the per-Resources cache.
        val ids = synchronized(headers) {
            headers.getOrPut(view.resources) {
                HeaderIds(
                    view.resources.getIdentifier("statusIcons", "id", SYS),
                    view.resources.getIdentifier("split_shade_status_bar", "id", SYS),
                    view.resources.getIdentifier("keyguard_header", "id", SYS),
                    view.resources.getIdentifier("keyguard_status_bar_area", "id", SYS)
                )
            }
        }
        return hostOf(
            view, ids.icons, ids.header, ids.keyguard, ids.keyguardArea,
            statusBarWindow = {
                inStatusBarWindow(view).also {
                    // Logged once, the first time the window check identifies the closed bar.
                    if (it) once("window") { "closed bar found by its window" }
                }
            }
        )
    }

    /** Whether the view's root is a TYPE_STATUS_BAR window. */
    internal fun inStatusBarWindow(view: View): Boolean {
        // The root's layout params are WindowManager.LayoutParams only for a window root; any
        // other type counts as false.
        val params = view.rootView.layoutParams
            as? WindowManager.LayoutParams
        return params != null && params.type == WindowManager.LayoutParams.TYPE_STATUS_BAR
    }

    /**
     * A registered ancestor group decides the host. Otherwise, above the
     * status icons group, a header ancestor means the shade and a keyguard
     * ancestor the keyguard; with neither, [statusBarWindow] decides whether
     * it is the closed bar.
     */
    internal fun hostOf(
        view: View,
        icons: Int,
        header: Int,
        keyguard: Int = 0,
        keyguardArea: Int = 0,
        statusBarWindow: () -> Boolean = { false },
        isKeyguardBar: (ViewGroup) -> Boolean =
            { it.javaClass.name == KEYGUARD_BAR },
        registered: (ViewGroup) -> Host? =
            { synchronized(hosts) { hosts[it] } },
    ): Host? {
        // The flags are set while walking up from the view's parent. A registered group
        // short-circuits the walk. Precedence is SHADE, then KEYGUARD, then CLOSED.
        var shade = false
        var keyguardBar = false
        var inIcons = false
        var parent: ViewParent? = view.parent
        while (parent is ViewGroup) {
            registered(parent)?.let { return it }
            // inIcons is tested before this parent can set it, so a header or keyguard match
            // counts only strictly above the icons group. Example: ImageView → statusIcons →
            // split_shade_status_bar gives SHADE.
            if (inIcons && header != 0 && parent.id == header)
                shade = true
            if (inIcons && (keyguard != 0 && parent.id == keyguard
                    || keyguardArea != 0 && parent.id == keyguardArea
                    || isKeyguardBar(parent))
            )
                keyguardBar = true
            // An id of 0 disables the match, which leaves only registered groups to decide the
            // host.
            if (icons != 0 && parent.id == icons)
                inIcons = true
            parent = parent.parent
        }
        if (shade) return Host.SHADE
        if (keyguardBar) return Host.KEYGUARD
        // The window check runs last and only for views inside the icons group, so a header or
        // keyguard ancestor overrides it.
        if (inIcons && statusBarWindow()) return Host.CLOSED
        return null
    }

    /** Records the drawables made by the view models' shadow getters. */
    private fun installShadowSources(loader: ClassLoader) {
        for (name in listOf(
            "$SYS.statusbar.pipeline.wifi.ui.viewmodel.LocationBasedWifiViewModel",
            "$SYS.statusbar.pipeline.mobile.ui.viewmodel.CellularIconViewModel",
            "$SYS.statusbar.pipeline.mobile.ui.viewmodel.CarrierBasedSatelliteViewModelImpl",
        )) {
            val source = runCatching { loader.loadClass(name) }.getOrNull() ?: continue
            // Only a getShadowDrawable taking (View, int) and returning the shadow drawable type
            // is hooked; a class without one is skipped.
            val method = source.declaredMethods.firstOrNull {
                it.name == "getShadowDrawable"
                    && it.returnType.name == SHADOW
                    && it.parameterTypes.contentEquals(arrayOf(View::class.java, Int::class.java))
            } ?: continue
            runCatching {
                XposedBridge.hookMethod(method, object : XC_MethodHook() {
                    override fun afterHookedMethod(param: MethodHookParam) {
                        val drawable = param.result as? Drawable ?: return
                        val owner = param.args[0] as? View ?: return
                        // Reads the icon id; an id of 0 or an owner from another package is not
                        // recorded.
                        val id = param.args[1] as Int
                        if (id != 0 && owner.context.packageName == SYS) {
                            synchronized(shadows) {
                                // The model and owner are held weakly, so a record never keeps
                                // them alive, and reloadShadow fails once either is collected.
                                shadows[drawable] = Shadow(
                                    method,
                                    WeakReference(param.thisObject),
                                    WeakReference(owner),
                                    id
                                )
                            }
                        }
                    }
                })
            }
        }
    }
}
