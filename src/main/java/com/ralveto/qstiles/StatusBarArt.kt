/*
 * Hooks SystemUI so that status-bar ImageViews showing SystemUI's own status indicator art are
 * collected, then redrawn from their resources when refresh is called. install runs with
 * SystemUI's class loader and hooks the classic icon bind method and the wifi and mobile pipeline
 * binders; those hooks add views to the weak sets classic and network. OriginalStatusIcons and the
 * downscale hook are set up only if at least one bind hook took, and they are given currentId and
 * pictureResources as callbacks over those same sets. refresh reloads the attached tracked views
 * at once, then again after a delay on the main thread.
 */
package com.ralveto.qstiles

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

/**
 * Tracks status-bar [ImageView] icons drawn from SystemUI's own status
 * indicator art and reloads them on [refresh]. Two routes:
 *
 *  - Classic slots: views bound through `StatusIconBinding.bind`.
 *  - New wifi / mobile cluster: child views of the pipeline view binders,
 *    whose current drawable is read from `ImageView.mResource`.
 */
object StatusBarArt {

    private const val PACKAGE = "com.android.systemui"

    /**
     * Set only after its bind hook installs. While it is null, classic views are never reloaded
     * and pictureResources returns null.
     */
    private var classicApi: StatusIconBinding? = null
    /**
     * Reflective handle to ImageView's private resource id. While it is null the pipeline binders
     * are not hooked, so network stays empty.
     */
    private var currentResource: Field? = null

    /**
     * Weak keys let views that are gone be collected without being removed here. Every read and
     * write locks the set itself.
     */
    internal val classic = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())
    internal val network = Collections.newSetFromMap(WeakHashMap<ImageView, Boolean>())

    /**
     * Lazy, so the Handler is only built when refresh first needs it.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * A single shared instance, so removeCallbacks in refresh can cancel a pending second pass
     * before a new one is posted.
     */
    private val retry = Runnable { reloadAttached() }

    fun install(loader: ClassLoader): Int {
        var bindHooks = 0
        // The class is loaded without initializing it. If it is absent, binding stays null and
        // only the pipeline route is tried.
        val statusIcon = runCatching {
            Class.forName("com.android.systemui.statusbar.StatusBarIconView", false, loader)
        }.getOrNull()
        val binding = statusIcon?.let(StatusIconBinding::find)
        if (binding != null) {
            val hook = object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val view = param.thisObject as? ImageView ?: return
                    runCatching {
                        // A bind that threw, or one that bound art not owned by SystemUI, removes
                        // the view, so a reused view stops being reloaded once it shows foreign
                        // art.
                        val eligible = !param.hasThrowable() && binding.eligible(view) {
                            ownedIcon(view, it)
                        }
                        synchronized(classic) { if (eligible) classic += view else classic -= view }
                        if (eligible) {
                            ThemeLinkReader.start(view.context)
                            OriginalStatusIcons.checkHost(view, ::currentId)
                        }
                    }
                }
            }
            // Only a successful hook sets classicApi and counts toward the result.
            if (runCatching { XposedBridge.hookMethod(binding.bind, hook) }.isSuccess) {
                classicApi = binding
                bindHooks++
            }
        }

        // ImageView keeps in mResource the id last passed to setImageResource; the code reads 0 as
        // the view having no resource id.
        currentResource = runCatching {
            ImageView::class.java.getDeclaredField("mResource").apply { isAccessible = true }
        }.getOrNull()
        if (currentResource != null) {
            // Each call adds the number of bind methods hooked in that binder; a class that fails
            // to load adds 0.
            bindHooks += hookBinder(
                loader,
                "com.android.systemui.statusbar.pipeline.wifi.ui.binder.WifiViewBinder",
                listOf("wifi_signal", "wifi_in", "wifi_out", "wifi_activity"),
            )
            bindHooks += hookBinder(
                loader,
                "com.android.systemui.statusbar.pipeline.mobile.ui.binder.MobileIconBinder",
                listOf(
                    "mobile_signal",
                    "mobile_type",
                    "mobile_roaming",
                    "mobile_roaming_updated",
                    "mobile_in",
                    "mobile_out",
                    "data_activity",
                    "voice_no_service",
                ),
            )
        }
        // Returns the number of status icon bind hooks installed.
        if (bindHooks > 0) runCatching {
            // Reached only when at least one bind hook is in place. It is wrapped in runCatching,
            // so a failure here leaves the returned count unchanged.
            OriginalStatusIcons.install(loader, ::currentId, ::pictureResources)
            // Record each downscaled drawable as a copy of its source.
            hookDownscale(loader)
        }
        return bindHooks
    }

    /**
     * Searches both the class and its Kotlin Companion, so downscaleToSize is found whichever one
     * declares it. Returns how many methods were hooked.
     */
    private fun hookDownscale(loader: ClassLoader): Int {
        val hook = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                if (!param.hasThrowable()) runCatching {
                    // By the signature that downscales requires (Resources, Drawable, Int, Int),
                    // args[1] is the source drawable and result is the scaled one.
                    OriginalStatusArt.copied(param.args[1], param.result)
                }
            }
        }
        var installed = 0
        for (name in listOf(
            "com.android.systemui.util.drawable.DrawableSize",
            "com.android.systemui.util.drawable.DrawableSize\$Companion",
        )) {
            val owner = runCatching {
                Class.forName(name, false, loader)
            }.getOrNull() ?: continue
            for (method in owner.declaredMethods) {
                if (downscales(method) &&
                    runCatching { XposedBridge.hookMethod(method, hook) }.isSuccess
                ) installed++
            }
        }
        return installed
    }

    /**
     * Matches the exact parameter list only; an overload with an extra parameter is not hooked.
     */
    internal fun downscales(method: Method) = method.name == "downscaleToSize" &&
        Drawable::class.java.isAssignableFrom(method.returnType) &&
        method.parameterTypes.contentEquals(
            arrayOf(Resources::class.java, Drawable::class.java, Int::class.java, Int::class.java),
        )

    // Resources of the icon a tracked classic view currently shows.
    internal fun pictureResources(view: ImageView) = synchronized(classic) { view in classic }.let { owned ->
        if (!owned) null else (classicApi?.source(view) as? Icon)?.let(::resourcesOf)
    }

    /**
     * Built once, on first use, so the reflective lookups run only once.
     */
    private val iconResources: (Icon) -> Resources? by lazy { iconResourcesReader() }

    /**
     * Tries Icon's getResources method first; if it is missing or its call fails, reads the field
     * mObj1. Anything that is not a Resources gives null.
     */
    private fun iconResourcesReader(): (Icon) -> Resources? {
        val direct = runCatching {
            Icon::class.java.getDeclaredMethod("getResources").apply { isAccessible = true }
        }.getOrNull()
        val field = runCatching {
            Icon::class.java.getDeclaredField("mObj1").apply { isAccessible = true }
        }.getOrNull()
        return { icon ->
            (direct?.let { runCatching { it(icon) }.getOrNull() } ?: field?.get(icon)) as? Resources
        }
    }

    /**
     * Bitmap, URI and other non-resource icons give null without any reflection.
     */
    internal fun resourcesOf(icon: Icon) =
        if (icon.type == Icon.TYPE_RESOURCE) runCatching { iconResources(icon) }.getOrNull() else null

    /**
     * Network views are checked first. Their id comes from mResource, or, when that is 0, from
     * OriginalStatusIcons.shadowId of the current drawable. Classic views use the resId of their
     * bound Icon. The result is 0 for untracked views and for any id that is not owned status art.
     */
    internal fun currentId(view: ImageView): Int {
        if (synchronized(network) { view in network }) {
            val id = currentResource?.getInt(view) ?: 0
            val resolved = id.takeIf { it != 0 } ?: OriginalStatusIcons.shadowId(view.drawable)
            return resolved.takeIf { ownedDrawable(view, it) } ?: 0
        }
        if (!synchronized(classic) { view in classic }) return 0
        val icon = classicApi?.source(view) as? Icon ?: return 0
        return icon.resId.takeIf { ownedIcon(view, icon) } ?: 0
    }

    private fun hookBinder(
        loader: ClassLoader,
        className: String,
        children: List<String>,
    ): Int {
        val owner = runCatching {
            Class.forName(className, false, loader)
        }.getOrNull() ?: return 0
        val hook = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                val root = param.args.firstOrNull() as? ViewGroup ?: return
                // Views whose context is not SystemUI's are skipped, so child ids are looked up
                // only in SystemUI.
                if (param.hasThrowable() || root.context.packageName != PACKAGE) return
                runCatching {
                    ThemeLinkReader.start(root.context)
                    for (child in children) {
                        // Ids resolve in the SystemUI package.
                        val id = root.resources.getIdentifier(child, "id", PACKAGE)
                        // getIdentifier gives 0 for a name this build does not define, so that
                        // child is skipped.
                        if (id == 0) continue
                        val view = root.findViewById<View>(id) as? ImageView ?: continue
                        // Added without an ownership check; currentId and reloadAttached check
                        // ownership each time they read the view.
                        synchronized(network) { network += view }
                        OriginalStatusIcons.checkHost(view, ::currentId)
                    }
                }
            }
        }
        var installed = 0
        // Every matching bind and bind$default is hooked with the same hook, so a call through
        // either one records the children.
        for (method in binderMethods(owner)) {
            if (runCatching { XposedBridge.hookMethod(method, hook) }.isSuccess) installed++
        }
        return installed
    }

    // Both `bind` and `bind$default`, whenever the first parameter is the root ViewGroup.
    internal fun binderMethods(cls: Class<*>) = cls.declaredMethods.filter { m ->
        (m.name == "bind" || m.name == "bind\$default") &&
            ViewGroup::class.java.isAssignableFrom(m.parameterTypes.firstOrNull() ?: return@filter false)
    }

    fun refresh() {
        // Both sets empty means no bound view has been recorded yet, so neither a pass nor a retry
        // is scheduled.
        if (synchronized(classic) { classic.isEmpty() } &&
            synchronized(network) { network.isEmpty() }
        ) return
        // Cancelling first keeps at most one delayed pass, 600 ms after the latest refresh call.
        main.removeCallbacks(retry)
        // This pass runs on the caller's thread; only the retry is posted to the main looper.
        reloadAttached()
        // Reload once more shortly after, in case SystemUI rebinds the views.
        main.postDelayed(retry, 600L)
    }

    private fun reloadAttached() {
        classicApi?.let { api ->
            synchronized(classic) { classic.toList() }.forEach {
                // Iterate a snapshot: reloading can change the set.
                runCatching {
                    // Eligibility is checked again, since the view may have been rebound since it
                    // was recorded. Detached views stay in the set but are skipped.
                    if (it.isAttachedToWindow &&
                        api.eligible(it) { icon -> ownedIcon(it, icon) }
                    ) api.reload(it)
                }
            }
        }
        currentResource?.let { getter ->
            synchronized(network) { network.toList() }.forEach {
                runCatching {
                    if (!it.isAttachedToWindow) return@runCatching
                    val old = it.drawable ?: return@runCatching
                    // A 0 here means the drawable was not set from an id, for example one set
                    // through setImageDrawable.
                    val id = getter.getInt(it)
                    if (id == 0) {
                        // No resource id: reload from the shadow copy.
                        if (ownedDrawable(it, OriginalStatusIcons.shadowId(old))) {
                            OriginalStatusIcons.reloadShadow(it, old)
                        }
                        return@runCatching
                    }
                    if (!ownedDrawable(it, id)) return@runCatching
                    // Level and state are read before setImageResource replaces the drawable, so a
                    // level-based signal icon keeps showing the same level after the reload.
                    val level = old.level
                    val state = old.state
                    it.setImageResource(id)
                    val drawable = it.drawable ?: run {
                        // Keep the old drawable rather than leaving the view blank.
                        it.setImageDrawable(old)
                        return@runCatching
                    }
                    drawable.level = level
                    // Only stateful drawables are given the saved state.
                    if (drawable.isStateful) drawable.state = state
                }
            }
        }
    }

    /**
     * Only resource icons count. Their package must be empty or SystemUI, and the id must pass
     * ownedDrawable.
     */
    private fun ownedIcon(view: ImageView, source: Any?): Boolean {
        val icon = source as? Icon ?: return false
        return icon.type == Icon.TYPE_RESOURCE &&
                (icon.resPackage.isEmpty() || icon.resPackage == PACKAGE) &&
                ownedDrawable(view, icon.resId)
    }

    /**
     * Needs a nonzero id and a SystemUI context. statusIndicatorArt then judges the id by the
     * package, type and entry names taken from the view's own resources.
     */
    private fun ownedDrawable(view: ImageView, id: Int): Boolean =
        id != 0 && view.context.packageName == PACKAGE &&
                view.resources.let {
                    statusIndicatorArt(
                        it.getResourcePackageName(id),
                        it.getResourceTypeName(id),
                        it.getResourceEntryName(id),
                    )
                }

    /**
     * Accepts only SystemUI drawables whose names start with a known status indicator prefix, and
     * rejects every name containing "battery".
     */
    internal fun statusIndicatorArt(owner: String, type: String, name: String): Boolean =
        owner == PACKAGE &&
            type == "drawable" &&
            !name.contains("battery") &&
            (name.startsWith("stat_sys_") ||
                name.startsWith("sec_stat_sys_") ||
                name.startsWith("samsung_stat_sys_") ||
                name.startsWith("sec_ic_wifi_signal_") ||
                name.startsWith("ic_stat_sys_") ||
                name.startsWith("ic_wifi_call_strength_") ||
                name.startsWith("car_stat_sys_"))
}
