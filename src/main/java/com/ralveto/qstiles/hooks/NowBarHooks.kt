/*
 * Installs Xposed hooks that wait for a plugin class loader to load one of the trigger classes,
 * then watch card construction, lifecycle, state setters and bind calls, and queue a restyle of
 * the affected card on the main thread. Each restyle reads the active settings through
 * ThemeLinkReader, classifies the card into a category and resolves its colors, blur and opacity.
 * It then paints the card's background surfaces, border and foreground contrast, or undoes all of
 * that once the card expands, leaves the collapsed lock-screen state or its category is disabled.
 * Per-card and per-GenUI-node metadata, the sets of styled surfaces and the saved text colors and
 * icon tints live in weakly keyed synchronized collections. Guard hooks read those collections to
 * block or neutralise the app's own background and blur writes, and the restore paths read them to
 * undo the changes. install must run first; everything after it is driven by hooked calls or by
 * the theme change listener.
 */
package com.ralveto.qstiles.hooks

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.ralveto.qstiles.NowBarLink
import com.ralveto.qstiles.ThemeLinkReader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Restyles the lock-screen Now Bar cards loaded through the plugin class loader.
 */
object NowBarHooks {

    /**
     * Every name found through the plugin loader gets its own hooks, and the superclass of the
     * first one found becomes the shared base class in resolveCardClasses, so the order of this
     * list decides which class is inspected for the signature-matched base hooks.
     */
    private val KNOWN_CARD_CLASS_NAMES = listOf(
        "com.samsung.android.app.facewidget.presentation.NowBarMediaCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarBatteryCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarBriefCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarOngoingCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarExternalViewCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarAppSearchCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarCallCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarModeCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarContactCardView",
    )

    /**
     * Compared by exact name against the first argument of loadClass(String, boolean); a match
     * makes the loader that defined the loaded class a candidate for hookPluginClassLoader.
     */
    private val TRIGGER_CLASSES = setOf(
        "com.samsung.android.app.facewidget.pages.music.FaceWidgetMusicViewModel",
        "com.samsung.android.app.facewidget.presentation.NowBarBriefCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarMediaCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarOngoingCardView",
        "com.samsung.android.app.facewidget.presentation.NowBarExternalViewCardView",
        "com.samsung.android.app.facewidget.utils.NowBarCardStackView",
    )

    /**
     * Holds strong references; add returning false on a repeat is what keeps each loader from
     * being hooked twice, and PluginLoaderHook checks it early so it doesn't post redundant work.
     */
    private val hookedClassLoaders = Collections.synchronizedSet(HashSet<ClassLoader>())
    /**
     * Every view passed to scheduleCardUpdate lands here; weak keys let discarded cards drop out
     * without explicit removal, and readers copy or iterate it only while holding its lock.
     */
    private val activeCards: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /**
     * Views passed to StyleBox.updateBlur; they are removed when detached from the window and
     * re-styled on every theme refresh.
     */
    private val activeGenUiBlurViews: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /**
     * GuidingLightEffectLayout instances seen by GenUiGuidingLightHook, tracked the same way as
     * the blur nodes.
     */
    private val activeGenUiGuidingViews: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /**
     * Media backdrop and setting-background views whose background and blur writes are always
     * neutralised by CardBgGuardHook and SemBlurGuardHook while media styling is active; filled
     * and emptied by syncMediaSurfaceProtection.
     */
    private val mediaBackdropSurfaces: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /**
     * Media pill views; unlike backdrops, a pill may keep the module's blur while the card is a
     * collapsed capsule with blur enabled and visible.
     */
    private val mediaPillSurfaces: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
    /**
     * Container, MPSM or card views painted by applyToStandardCard; SemBlurGuardHook blocks the
     * app's blur writes to them until restoreCardIfNeeded removes them or their category is
     * disabled.
     */
    private val standardCardSurfaces: MutableSet<View> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

    /**
     * Per-card state. The nullable fields mirror the last values passed to the hooked setters,
     * with null meaning no call has been seen yet, and serve as fallbacks when the card exposes no
     * getter.
     */
    private class CardMeta {
        // Collapses many schedule requests into one posted update; cleared at the start of the
        // posted runnable.
        var updateQueued: Boolean = false
        // Tells restoreCardIfNeeded that the collapsed-capsule styling was applied and must be
        // undone.
        var customApplied: Boolean = false
        var contrastApplied: Boolean = false
        // Set only while the border view's alpha was lowered, so applyBorderStroke writes alpha 1
        // just once when the card becomes fully visible again.
        var borderFaded: Boolean = false
        // Marks that clearExpandedMediaBackdropIfNeeded changed an expanded media card, which also
        // makes restoreCardIfNeeded run for it.
        var expandedMediaModified: Boolean = false
        // True while restoreCardIfNeeded runs, so BaseBlurHook and BaseColorHook let the app's own
        // blur and color calls through during that window.
        var restoring: Boolean = false
        // Re-entrancy flag: a nested applyOrRestoreCardBackground call for the same card returns
        // at once while one is running.
        var applying: Boolean = false
        var dozing: Boolean? = null
        var lockscreenMode: Boolean? = null
        var initialDozing: Boolean? = null
        var darkAmount: Float? = null
        // Written by ExpandHook and used by isCardExpanded only when the card has no expanded
        // getter that answers.
        var expanded: Boolean? = null
        var cardState: Int? = null
        // The item argument captured from the signature-matched bind and blur methods;
        // resolveCardItem falls back to it when the card has no item getter.
        var cachedItem: Any? = null
    }

    private val cardMeta: MutableMap<View, CardMeta> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * Creates an entry on first use; restore paths use peekMeta instead so cards that were never
     * styled get no entry.
     */
    private fun metaOf(card: View): CardMeta =
        synchronized(cardMeta) { cardMeta.getOrPut(card) { CardMeta() } }

    private fun peekMeta(card: View): CardMeta? =
        synchronized(cardMeta) { cardMeta[card] }

    /**
     * Per-node GenUI state. styleBox and baseStyle come from the last updateBlur call so the
     * restore path can invoke it again, and restoringBlur stops GenUiStyleBoxHook from reacting to
     * that nested call.
     */
    private class GenUiMeta {
        var styleBox: Any? = null
        var baseStyle: Any? = null
        var attachListenerAdded: Boolean = false
        var blurApplied: Boolean = false
        var restoringBlur: Boolean = false
        var glApplied: Boolean = false
    }

    private val genUiMeta: MutableMap<View, GenUiMeta> =
        Collections.synchronizedMap(WeakHashMap())

    private fun genUiMetaOf(view: View): GenUiMeta =
        synchronized(genUiMeta) { genUiMeta.getOrPut(view) { GenUiMeta() } }

    /**
     * The color a TextView had before the first contrast override; kept until contrast is turned
     * off, then written back and removed.
     */
    private val textOrigColors: MutableMap<TextView, ColorStateList> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * The image tint an ImageView had before the first override, handled the same way as
     * textOrigColors.
     */
    private val imgOrigTints: MutableMap<ImageView, ColorStateList?> =
        Collections.synchronizedMap(WeakHashMap())
    /**
     * The foreground a media card, or the surface painted in its place, had before it was first
     * cleared; written back and removed when the card is restored.
     */
    private val cardOrigForegrounds: MutableMap<View, Drawable?> =
        Collections.synchronizedMap(WeakHashMap())

    /**
     * Keyed "package:entryName"; identifiers of 0 are cached too, so names that don't resolve are
     * never looked up again.
     */
    private val resIdCache = ConcurrentHashMap<String, Int>()
    /**
     * Keyed "ClassName#method"; misses are remembered separately in missingMethods.
     */
    private val methodCache = ConcurrentHashMap<String, Method>()

    /**
     * Process-wide once-only guards: the loadClass hook, the blur setter hook and the theme
     * listener are installed a single time no matter how many loaders appear.
     */
    private val loadClassHooked = AtomicBoolean(false)
    private val semBlurHooked = AtomicBoolean(false)
    private val changeListenerRegistered = AtomicBoolean(false)
    /**
     * Coalesces refreshAllActiveCards calls into one pending main-thread pass.
     */
    private val refreshPosted = AtomicBoolean(false)

    /**
     * Returns null when the main looper or handler can't be obtained; callers then run their work
     * inline on the current thread.
     */
    private fun mainHandler(): Handler? =
        try { Handler(Looper.getMainLooper()) } catch (_: Throwable) { null }

    /**
     * Returns the number of hooks installed by this call; the listener and loadClass hook count
     * only on the first call, later calls just try the given loader.
     */
    fun install(classLoader: ClassLoader): Int {
        var installed = 0

        if (changeListenerRegistered.compareAndSet(false, true)) {
            ThemeLinkReader.addChangeListener { refreshAllActiveCards() }
        }

        if (loadClassHooked.compareAndSet(false, true)) {
            try {
                // The one-argument loadClass is looked up and passed reflectively to
                // deoptimizeMethod; if either the method or the bridge call is unavailable the
                // exception is swallowed and hooking continues.
                val loadClassMethod = ClassLoader::class.java.getDeclaredMethod(
                    "loadClass",
                    String::class.java,
                )
                XposedBridge::class.java
                    .getDeclaredMethod("deoptimizeMethod", Member::class.java)
                    .invoke(null, loadClassMethod)
            } catch (_: Throwable) {
            }

            try {
                // The hook sits on the two-argument overload; a non-null unhook handle counts as
                // one installed hook.
                XposedBridge.hookMethod(
                    ClassLoader::class.java.getDeclaredMethod(
                        "loadClass",
                        String::class.java,
                        java.lang.Boolean.TYPE,
                    ),
                    PluginLoaderHook(),
                )?.let { installed++ }
            } catch (_: Throwable) {
            }
        }

        // The loader passed in is tried directly as well, covering card classes already loadable
        // through it before any trigger class is seen.
        installed += hookPluginClassLoader(classLoader)
        return installed
    }

    // Hooks a plugin class loader once one of the Now Bar trigger classes is loaded through it.
    private class PluginLoaderHook : XC_MethodHook() {
        /**
         * Runs after every two-argument class load in the process, so it filters cheaply by name
         * first and uses the loader that defined the class, which may differ from the loader that
         * was called.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val loadedClass = param.result as? Class<*> ?: return
                val className = param.args.firstOrNull() as? String ?: return
                if (className !in TRIGGER_CLASSES) return
                val loader = loadedClass.classLoader ?: return
                if (hookedClassLoaders.contains(loader)) return

                // Hooking is posted to the main thread so the class-loading call returns first;
                // with no handler it runs inline.
                val handler = mainHandler()
                if (handler != null) {
                    handler.post {
                        try { hookPluginClassLoader(loader) } catch (_: Throwable) {}
                    }
                } else {
                    hookPluginClassLoader(loader)
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Gives up without marking the loader when none of the card classes, StyleBox or the stack
     * class resolves, so a later trigger can retry the same loader.
     */
    private fun hookPluginClassLoader(cl: ClassLoader?): Int {
        if (cl == null) return 0

        val cards = resolveCardClasses(cl)
        if (cards.all { it == null }
            && findClassSafe("com.samsung.android.genui.kit.nodes.StyleBox", cl) == null
            && findClassSafe("com.samsung.android.app.facewidget.utils.NowBarCardStackView", cl) == null
        ) {
            return 0
        }
        // Marked before any hook is placed, so posted duplicates of this call return 0.
        if (!hookedClassLoaders.add(cl)) return 0

        var installed = 0
        // One stateless instance of each hook is shared by every class hooked below.
        val updateHook = CardUpdateHook()
        val expandHook = ExpandHook()
        // hookAllSafe hooks every overload a class declares under each name, and names a class
        // doesn't declare simply add 0.
        val lifecycleMethods = arrayOf(
            "onLayout",
            "onAttachedToWindow",
            "onFinishInflate",
            "onVisibilityChanged",
            "setViewMode",
        )

        // Index 0 is the base class slot, so the shared base gets the same hooks as each concrete
        // card; subclasses that override a method are hooked on their own declaration.
        for (cls in cards) {
            if (cls == null) continue
            // Constructors are hooked so a new card is registered and queued at once; the posted
            // update runs later, after the constructor has returned.
            cls.declaredConstructors.forEach { ctor ->
                try { if (XposedBridge.hookMethod(ctor, updateHook) != null) installed++ } catch (_: Throwable) {}
            }
            installed += hookAllSafe(cls, "setExpanded", expandHook)
            for (methodName in lifecycleMethods) {
                installed += hookAllSafe(cls, methodName, updateHook)
            }
            // Each setter records its argument into the CardMeta slot named by the string, which
            // cardAodVisibility and isCollapsedLockscreenCapsule read later.
            installed += hookAllSafe(cls, "setLockscreenViewMode", AodStateHook("lockscreenMode"))
            installed += hookAllSafe(cls, "setInitialDozing", AodStateHook("initialDozing"))
            installed += hookAllSafe(cls, "setDozing", AodStateHook("dozing"))
            installed += hookAllSafe(cls, "setDarkAmount", AodStateHook("darkAmount"))
        }

        // firstOrNull returns the element at index 0 even when it is null, so the
        // signature-matched hooks are skipped whenever no non-framework base class was found.
        cards.firstOrNull()?.let { baseCls ->
            installed += installDynamicBaseCardHooks(baseCls, cards)
        }

        findClassSafe("com.samsung.android.app.facewidget.utils.NowBarCardStackView", cl)?.let { stackCls ->
            installed += hookAllSafe(stackCls, "addView", StackAddViewHook())
        }
        // CardView is resolved through the plugin loader, so the guard applies to the CardView
        // class that loader actually uses.
        findClassSafe("androidx.cardview.widget.CardView", cl)?.let { cardViewCls ->
            installed += hookAllSafe(cardViewCls, "setCardBackgroundColor", CardBgGuardHook())
        }
        // The blur setter is hooked once per process because the same method serves every loader.
        if (semBlurHooked.compareAndSet(false, true)) {
            NowBarCapsuleStyle.blurSetterMethod?.let { setter ->
                try { if (XposedBridge.hookMethod(setter, SemBlurGuardHook()) != null) installed++ } catch (_: Throwable) {}
            }
        }

        installed += installGenUiHooks(cl)

        XposedBridge.log("RalveTo NowBar: installed $installed hook(s) in $cl")
        return installed
    }

    // The shared base class of the known cards (if it isn't a framework class) goes first, possibly null.
    private fun resolveCardClasses(cl: ClassLoader): List<Class<*>?> {
        // Only the first resolved class is asked for its superclass; the other cards are assumed
        // to share it.
        val named = KNOWN_CARD_CLASS_NAMES.map { findClassSafe(it, cl) }
        val base = named.firstOrNull { it != null }?.superclass
            ?.takeUnless { it.name.startsWith("android.") || it.name.startsWith("androidx.") }
        return listOf<Class<*>?>(base) + named
    }

    /**
     * Methods are picked by signature because their names can't be relied on: a void (NowBarItem,
     * int) is the bind method, a void (NowBarItem, View or CardView, float, int) is the blur
     * method, a public int (float, float) is the color method, and a public void (boolean,
     * boolean, boolean) is the update method.
     */
    private fun installDynamicBaseCardHooks(baseCls: Class<*>, allCards: List<Class<*>?>): Int {
        var bindMethod: Method? = null
        var blurMethod: Method? = null
        var colorMethod: Method? = null
        var updateMethod: Method? = null
        val colorCandidates = mutableListOf<Method>()

        // Abstract methods have no body to run and static ones have no view receiver, and every
        // hook below reads the card from thisObject.
        baseCls.declaredMethods.forEach { method ->
            if (Modifier.isAbstract(method.modifiers) || Modifier.isStatic(method.modifiers)) return@forEach
            val params = method.parameterTypes
            val returnType = method.returnType
            // The first matching branch decides; for bind, blur and update a later match
            // overwrites an earlier one.
            when {
                returnType == Void.TYPE && params.size == 2 &&
                    params[0].name == "com.android.systemui.plugins.keyguardstatusview.NowBarItem" &&
                    (params[1] == Int::class.javaPrimitiveType || params[1] == Int::class.javaObjectType) -> {
                    bindMethod = method
                }
                returnType == Void.TYPE && params.size == 4 &&
                    params[0].name == "com.android.systemui.plugins.keyguardstatusview.NowBarItem" &&
                    (params[1] == View::class.java || params[1].name == "androidx.cardview.widget.CardView") &&
                    params[2] == Float::class.javaPrimitiveType &&
                    params[3] == Int::class.javaPrimitiveType -> {
                    blurMethod = method
                }
                Modifier.isPublic(method.modifiers) && returnType == Int::class.javaPrimitiveType &&
                    params.size == 2 &&
                    params[0] == Float::class.javaPrimitiveType &&
                    params[1] == Float::class.javaPrimitiveType -> {
                    colorCandidates.add(method)
                }
                Modifier.isPublic(method.modifiers) && returnType == Void.TYPE && params.size == 3 &&
                    params[0] == Boolean::class.javaPrimitiveType &&
                    params[1] == Boolean::class.javaPrimitiveType &&
                    params[2] == Boolean::class.javaPrimitiveType -> {
                    updateMethod = method
                }
            }
        }
        // The color hook is installed only when exactly one public (float, float) -> int method
        // exists; with two or more, none is hooked.
        if (colorCandidates.size == 1) colorMethod = colorCandidates[0]

        var installed = 0
        bindMethod?.let { m ->
            try { if (XposedBridge.hookMethod(m, BaseBindHook()) != null) installed++ } catch (_: Throwable) {}
        }
        blurMethod?.let { m ->
            try { if (XposedBridge.hookMethod(m, BaseBlurHook()) != null) installed++ } catch (_: Throwable) {}
        }
        colorMethod?.let { m ->
            try { if (XposedBridge.hookMethod(m, BaseColorHook()) != null) installed++ } catch (_: Throwable) {}
        }
        // The update method is hooked by name on every card class, which also catches subclass
        // overrides but hooks every overload with that name, not only the matched signature.
        updateMethod?.let { m ->
            val updateHook = CardUpdateHook()
            for (cls in allCards) {
                if (cls == null) continue
                installed += hookAllSafe(cls, m.name, updateHook)
            }
        }
        return installed
    }

    /**
     * Each GenUI class is optional; a missing class adds 0 hooks.
     */
    private fun installGenUiHooks(cl: ClassLoader): Int {
        var installed = 0
        findClassSafe("com.samsung.android.genui.kit.nodes.StyleBox", cl)?.let { styleBoxCls ->
            installed += hookAllSafe(styleBoxCls, "updateBlur", GenUiStyleBoxHook())
        }
        findClassSafe("com.samsung.android.genui.kit.nodes.GuidingLightEffectLayout", cl)?.let { glCls ->
            val hook = GenUiGuidingLightHook()
            for (name in arrayOf("setConfig", "updateAnimationState", "onAttachedToWindow")) {
                installed += hookAllSafe(glCls, name, hook)
            }
        }
        findClassSafe("com.samsung.android.genui.model.style.BaseStyle", cl)?.let { baseStyleCls ->
            val bgColorHook = GenUiBaseStyleBgColorHook()
            installed += hookAllSafe(baseStyleCls, "getBackgroundColor", bgColorHook)
            installed += hookAllSafe(baseStyleCls, "getBackgroundDarkColor", bgColorHook)
            installed += hookAllSafe(baseStyleCls, "getBackgroundStyle", GenUiBaseStyleBgStyleHook())
            installed += hookAllSafe(baseStyleCls, "getBackgroundAlpha", GenUiBaseStyleBgAlphaHook())
            installed += hookAllSafe(baseStyleCls, "getStrokeStyle", GenUiBaseStyleStrokeStyleHook())
            val strokeHook = GenUiBaseStyleStrokeColorHook()
            installed += hookAllSafe(baseStyleCls, "getStrokeColor", strokeHook)
            installed += hookAllSafe(baseStyleCls, "getStrokeDarkColor", strokeHook)
        }
        return installed
    }

    /**
     * Reads updateBlur's arguments as (view, context, baseStyle), the same order the restore path
     * uses when it invokes updateBlur again.
     */
    private class GenUiStyleBoxHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.args.firstOrNull() as? View ?: return
                val meta = genUiMetaOf(view)
                // Ignores the nested updateBlur call made by applyOrRestoreGenUiBlurView while
                // restoring, which would otherwise re-apply the module's style right after it was
                // removed.
                if (meta.restoringBlur) return
                activeGenUiBlurViews.add(view)
                meta.styleBox = param.thisObject
                meta.baseStyle = param.args.getOrNull(2)
                ensureGenUiAttachListener(view, true)
                applyOrRestoreGenUiBlurView(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Hooked on setConfig, updateAnimationState and onAttachedToWindow, so the guiding light is
     * re-checked every time the layer reconfigures or re-attaches.
     */
    private class GenUiGuidingLightHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                activeGenUiGuidingViews.add(view)
                ensureGenUiAttachListener(view, false)
                applyOrRestoreGenUiGuidingView(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The getter returns a two-element color list; it is replaced only for the capsule root style
     * of a collapsed brief card while brief styling is enabled.
     */
    private class GenUiBaseStyleBgColorHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val pair = param.result as? List<*> ?: return
                if (pair.isEmpty()) return
                val cfg = activeNowBar() ?: return
                if (!cfg.category(CAT_BRIEF).enabled) return
                if (!isCapsuleRootBaseStyle(param.thisObject)) return
                if (!isAnyBriefCardCollapsed()) return
                val card = findCollapsedBriefCard()
                val vis = if (card != null) cardAodVisibility(card, cfg) else 1f
                // The style's own background is made transparent whenever another layer paints the
                // capsule (blur, or any attached GenUI node) or the AOD fade has started:
                // visibility 0.99 already counts, since anything under 0.995 does.
                if (cfg.useBlur || (cfg.hideBgOnAod && vis < 0.995f) || hasAnyAttachedGenUiView()) {
                    param.result = listOf(0, 0)
                    return
                }
                val style = resolveStyle(cfg, CAT_BRIEF, isNight(card))
                    ?: return
                param.result = listOf(style.startArgb, style.endArgb)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Under the same three conditions as the color hook, the alpha getter's result becomes null.
     */
    private class GenUiBaseStyleBgAlphaHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val cfg = activeNowBar() ?: return
                if (!cfg.category(CAT_BRIEF).enabled) return
                if (!isCapsuleRootBaseStyle(param.thisObject)) return
                if (!isAnyBriefCardCollapsed()) return
                param.result = null
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Switches the background style only when the resolved brief style is a gradient; a solid
     * style keeps the original value.
     */
    private class GenUiBaseStyleBgStyleHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val cfg = activeNowBar() ?: return
                if (!cfg.category(CAT_BRIEF).enabled) return
                if (!isCapsuleRootBaseStyle(param.thisObject)) return
                if (!isAnyBriefCardCollapsed()) return
                val style = resolveStyle(
                    cfg,
                    CAT_BRIEF,
                    isNight(findCollapsedBriefCard()),
                ) ?: return
                if (style.isGradient) {
                    param.result = "background_gradient"
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Acts only when hiding on AOD is enabled: once visibility drops below 0.995 the stroke colors
     * become a transparent pair.
     */
    private class GenUiBaseStyleStrokeColorHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val pair = param.result as? List<*> ?: return
                if (pair.isEmpty()) return
                val cfg = activeNowBar() ?: return
                if (!cfg.hideBgOnAod || !cfg.category(CAT_BRIEF).enabled) return
                if (!isCapsuleRootBaseStyle(param.thisObject)) return
                if (!isAnyBriefCardCollapsed()) return
                val card = findCollapsedBriefCard()
                val vis = if (card != null) cardAodVisibility(card, cfg) else 1f
                if (vis < 0.995f) param.result = listOf(0, 0)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Companion to the stroke color hook with the same threshold, switching the stroke style off
     * while the capsule fades on AOD.
     */
    private class GenUiBaseStyleStrokeStyleHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val cfg = activeNowBar() ?: return
                if (!cfg.hideBgOnAod || !cfg.category(CAT_BRIEF).enabled) return
                if (!isCapsuleRootBaseStyle(param.thisObject)) return
                if (!isAnyBriefCardCollapsed()) return
                val card = findCollapsedBriefCard()
                val vis = if (card != null) cardAodVisibility(card, cfg) else 1f
                if (vis < 0.995f) param.result = "without_stroke"
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Registers at most one listener per view. Attaching re-runs apply-or-restore for the node.
     * Detaching drops the node from its active set and queues the enclosing card, because that
     * card's styling depends on whether GenUI nodes are attached.
     */
    private fun ensureGenUiAttachListener(view: View, isBlurNode: Boolean) {
        val meta = genUiMetaOf(view)
        if (meta.attachListenerAdded) return
        meta.attachListenerAdded = true
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                if (isBlurNode) applyOrRestoreGenUiBlurView(v)
                else applyOrRestoreGenUiGuidingView(v)
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (isBlurNode) {
                    activeGenUiBlurViews.remove(v)
                    val card = findEnclosingNowBarCard(v)
                    if (card != null) scheduleCardUpdate(card)
                } else {
                    activeGenUiGuidingViews.remove(v)
                    val card = findEnclosingNowBarCard(v)
                    if (card != null) scheduleCardUpdate(card)
                }
            }
        })
    }

    /**
     * When the node belongs to a collapsed brief capsule (or, with no enclosing card, when any
     * brief is collapsed), the module's surface style is painted on it; otherwise styling that was
     * applied before is undone and the StyleBox's own blur is reinstated.
     */
    private fun applyOrRestoreGenUiBlurView(blurView: View) {
        try {
            val cfg = activeNowBar()
            val card = findEnclosingNowBarCard(blurView)
            val applyBrief = cfg != null &&
                cfg.category(CAT_BRIEF).enabled &&
                isBriefViewCollapsed(blurView)
            val meta = genUiMetaOf(blurView)

            if (applyBrief) {
                val style = resolveStyle(cfg, CAT_BRIEF, isNight(blurView))
                    ?: return
                // With no enclosing card, the AOD fade of the first attached collapsed brief card
                // is used instead; with neither, visibility is 1.
                val visCard = card ?: findCollapsedBriefCard()
                val vis = if (visCard != null) cardAodVisibility(visCard, cfg) else 1f
                // Corner radius comes from the base style's getRadius, then getCornerRadius, then
                // 34, and is multiplied by the display density (3 if unavailable); a radius of 20
                // at density 2.75 gives 55 px.
                val cornerRadius = (callNoArgs(meta.baseStyle, "getRadius") as? Number)?.toFloat()
                    ?.takeIf { it > 0f }
                    ?: (callNoArgs(meta.baseStyle, "getCornerRadius") as? Number)?.toFloat()
                        ?.takeIf { it > 0f }
                    ?: 34f
                val density = try { blurView.resources.displayMetrics.density.takeIf { it > 0f } } catch (_: Throwable) { null } ?: 3f
                val cornerPx = (cornerRadius * density).takeIf { it > 0f } ?: 100f
                // The border is drawn into the foreground only when there is no separate border
                // stroke view, which includes the case of no enclosing card.
                val drawBorderInFg = card?.let { resolveBorderStrokeView(it) } == null
                meta.blurApplied = true
                applySurfaceStyle(blurView, style, cornerPx, vis, drawBorderInFg)
                // Foreground contrast is adjusted only for a card in the collapsed lock-screen
                // state, matching applyOrRestoreCardBackground.
                if (card != null && isCollapsedLockscreenCapsule(card)) {
                    applyAdaptiveContentContrast(card, style.startArgb, style.endArgb, style.useBlur, vis)
                }
                return
            }

            // Nothing to undo unless this node was styled; the flag is cleared before restoring so
            // a failure part-way isn't retried endlessly.
            if (!meta.blurApplied) return
            meta.blurApplied = false
            meta.restoringBlur = true
            try {
                NowBarCapsuleStyle.restoreElevation(blurView)
                NowBarCapsuleStyle.restoreGradient(blurView)
                val styleBox = meta.styleBox
                val baseStyle = meta.baseStyle
                if (styleBox != null && baseStyle != null) {
                    // Let the StyleBox re-apply its own blur.
                    try {
                        // Only public methods are searched; the first public updateBlur with three
                        // parameters is invoked with the stored base style, letting the StyleBox
                        // rebuild its own blur.
                        styleBox.javaClass.methods.firstOrNull {
                            it.name == "updateBlur" && it.parameterCount == 3
                        }?.invoke(styleBox, blurView, blurView.context, baseStyle)
                    } catch (_: Throwable) {
                    }
                } else {
                    NowBarCapsuleStyle.clearBlur(blurView)
                }
            } finally {
                meta.restoringBlur = false
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Same flow as the blur node, but with a fixed 34 dp corner radius; at density 3 that is 102
     * px.
     */
    private fun applyOrRestoreGenUiGuidingView(glView: View) {
        try {
            val cfg = activeNowBar()
            val card = findEnclosingNowBarCard(glView)
            val applyBrief = cfg != null &&
                cfg.category(CAT_BRIEF).enabled &&
                isBriefViewCollapsed(glView)
            val meta = genUiMetaOf(glView)

            if (applyBrief) {
                val style = resolveStyle(cfg, CAT_BRIEF, isNight(glView))
                    ?: return
                val visCard = card ?: findCollapsedBriefCard()
                val vis = if (visCard != null) cardAodVisibility(visCard, cfg) else 1f
                val density = try { glView.resources.displayMetrics.density.takeIf { it > 0f } } catch (_: Throwable) { null } ?: 3f
                val pillCorner = 34f * density
                meta.glApplied = true
                // Any render effect the layer set on itself is removed before the module's surface
                // is drawn.
                try { glView.setRenderEffect(null) } catch (_: Throwable) {}

                // A styled blur node already draws the capsule; hide the guiding light layer.
                if (hasAttachedGenUiView(activeGenUiBlurViews, card)) {
                    // With no enclosing card, hasAttachedGenUiView matches attached blur nodes in
                    // any card, so the layer is hidden whenever one exists.
                    glView.alpha = 0f
                    NowBarCapsuleStyle.transparent(glView)
                    return
                }

                glView.alpha = 1f
                val drawBorderInFg = card?.let { resolveBorderStrokeView(it) } == null
                applySurfaceStyle(glView, style, pillCorner, vis, drawBorderInFg)
                return
            }

            // The restore path resets alpha to 1 because the apply path may have set it to 0.
            if (!meta.glApplied) return
            meta.glApplied = false
            NowBarCapsuleStyle.restoreElevation(glView)
            glView.alpha = 1f
            NowBarCapsuleStyle.restoreGradient(glView)
            NowBarCapsuleStyle.clearBlur(glView)
        } catch (_: Throwable) {
        }
    }

    /**
     * Re-styles every attached GenUI node inside rootCard and reports whether any was found;
     * applyToStandardCard then leaves the native brief background transparent so the two layers
     * don't both paint the capsule.
     */
    private fun updateChildGenUiViews(rootCard: View): Boolean {
        var changed = false
        // A copy taken under the lock is iterated, so detach listeners that remove views during
        // styling can't disturb the iteration.
        synchronized(activeGenUiBlurViews) { ArrayList(activeGenUiBlurViews) }.forEach { view ->
            if (view.isAttachedToWindow && findEnclosingNowBarCard(view) === rootCard) {
                applyOrRestoreGenUiBlurView(view)
                changed = true
            }
        }
        synchronized(activeGenUiGuidingViews) { ArrayList(activeGenUiGuidingViews) }.forEach { view ->
            if (view.isAttachedToWindow && findEnclosingNowBarCard(view) === rootCard) {
                applyOrRestoreGenUiGuidingView(view)
                changed = true
            }
        }
        return changed
    }

    /**
     * Uses the hooked object when it is a View, otherwise the first argument, then queues that
     * view.
     */
    private class CardUpdateHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val target = (param.thisObject as? View)
                    ?: (param.args.firstOrNull() as? View)
                    ?: return
                scheduleCardUpdate(target)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The flag is recorded before as well as after setExpanded so that anything read while
     * setExpanded is still running already sees the new state.
     */
    private class ExpandHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                (param.args.firstOrNull() as? Boolean)?.let { metaOf(view).expanded = it }
            } catch (_: Throwable) {
            }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                (param.args.firstOrNull() as? Boolean)?.let { metaOf(view).expanded = it }
                scheduleCardUpdate(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Only children whose class name contains "NowBar" are queued; other views added to the stack
     * are ignored.
     */
    private class StackAddViewHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.args.firstOrNull() as? View ?: return
                if (view.javaClass.name.contains("NowBar")) scheduleCardUpdate(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * An argument of the wrong type is ignored, but the card is still queued for an update.
     */
    private class AodStateHook(private val field: String) : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                val meta = metaOf(view)
                val arg = param.args.firstOrNull()
                when (field) {
                    "dozing" -> (arg as? Boolean)?.let { meta.dozing = it }
                    "lockscreenMode" -> (arg as? Boolean)?.let { meta.lockscreenMode = it }
                    "initialDozing" -> (arg as? Boolean)?.let { meta.initialDozing = it }
                    "darkAmount" -> (arg as? Float)?.let { meta.darkAmount = it }
                }
                scheduleCardUpdate(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Registers the card and posts at most one pending update per card. For example, setDozing and
     * setDarkAmount arriving in the same frame produce one restyle. The flag is cleared at the
     * start of the runnable, so a change made while it runs queues another pass.
     */
    private fun scheduleCardUpdate(card: View) {
        activeCards.add(card)
        NowBarCapsuleStyle.refreshAccessibility(card.context)
        val meta = metaOf(card)
        if (meta.updateQueued) return
        meta.updateQueued = true

        val runnable = Runnable {
            meta.updateQueued = false
            try { applyOrRestoreCardBackground(card) } catch (_: Throwable) {}
        }

        val handler = mainHandler()
        if (handler != null) {
            handler.post(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * Re-applies every attached card and GenUI node after a settings change; it does nothing when
     * no main handler exists, and the flag is cleared before the pass so a change arriving during
     * it posts a fresh one.
     */
    fun refreshAllActiveCards() {
        val handler = mainHandler() ?: return
        if (!refreshPosted.compareAndSet(false, true)) return
        handler.post {
            refreshPosted.set(false)
            synchronized(activeCards) { ArrayList(activeCards) }.forEach { view ->
                try {
                    if (view.isAttachedToWindow) applyOrRestoreCardBackground(view)
                } catch (_: Throwable) {
                }
            }
            synchronized(activeGenUiBlurViews) { ArrayList(activeGenUiBlurViews) }.forEach { view ->
                try {
                    if (view.isAttachedToWindow) applyOrRestoreGenUiBlurView(view)
                } catch (_: Throwable) {
                }
            }
            synchronized(activeGenUiGuidingViews) { ArrayList(activeGenUiGuidingViews) }.forEach { view ->
                try {
                    if (view.isAttachedToWindow) applyOrRestoreGenUiGuidingView(view)
                } catch (_: Throwable) {
                }
            }
        }
    }

    /**
     * Central decision per card. A collapsed lock-screen card gets its category style, or is
     * restored when that category is disabled. Any other card is restored, except a media card
     * with media styling enabled and not in setting mode: its expanded backdrop stays cleared, and
     * if capsule styling was applied it is first undone and then the expanded changes are
     * re-applied.
     */
    internal fun applyOrRestoreCardBackground(card: View) {
        val meta = metaOf(card)
        if (meta.applying) return
        meta.applying = true
        try {
            val cfg = activeNowBar()
            if (cfg != null && isCollapsedLockscreenCapsule(card)) {
                val categoryId = resolveCategoryForCard(card)
                val style = resolveStyle(cfg, categoryId, isNight(card))
                if (style == null) {
                    restoreCardIfNeeded(card)
                    return
                }
                var vis = cardAodVisibility(card, cfg)
                // 100 is used when the card reports no positive radius from any of the three
                // radius getters.
                val cornerRadius = resolveCardRadius(card, 100f)
                meta.customApplied = true

                // The glass border is enabled only for blur styles that are at least slightly
                // visible, and border and contrast are set before the surfaces so all three follow
                // the same visibility value.
                applyBorderStroke(card, style.useBlur && vis > 0.005f, cornerRadius, vis)
                applyAdaptiveContentContrast(card, style.startArgb, style.endArgb, style.useBlur, vis)

                val drawBorderInFg = resolveBorderStrokeView(card) == null
                val cls = card.javaClass.name
                if (cls.endsWith("NowBarMediaCardView")) {
                    applyToMediaCard(card, style, cornerRadius, vis, drawBorderInFg)
                } else {
                    applyToStandardCard(card, cls, style, cornerRadius, vis, drawBorderInFg)
                }
                return
            }

            val cls = card.javaClass.name
            val isMedia = cls.endsWith("NowBarMediaCardView")
            // Restoration is the default; only an enabled media category for a media card outside
            // setting mode avoids it.
            val shouldRestore = cfg == null || !isMedia ||
                !cfg.category(CAT_MEDIA).enabled ||
                isCardInSettingMode(card)

            if (shouldRestore || meta.customApplied) {
                restoreCardIfNeeded(card)
            }

            if (!shouldRestore) {
                clearExpandedMediaBackdropIfNeeded(card)
            }
        } catch (_: Throwable) {
        } finally {
            meta.applying = false
        }
    }

    /**
     * At visibility 0.005 or below the surface becomes transparent. Blur styles pass visibility to
     * the glass effect. Gradient and solid styles get their colors' alpha scaled by visibility and
     * their elevation scaled to match.
     */
    private fun applySurfaceStyle(
        view: View,
        style: ResolvedStyle,
        cornerRadius: Float,
        vis: Float,
        drawBorderInFg: Boolean,
    ) {
        if (vis <= 0.005f) {
            NowBarCapsuleStyle.transparent(view)
            return
        }
        if (style.useBlur) {
            NowBarCapsuleStyle.glass(
                view,
                style.startArgb,
                style.endArgb,
                style.blurRadiusPx,
                cornerRadius,
                vis,
                drawBorderInFg,
            )
        } else if (style.isGradient) {
            NowBarCapsuleStyle.gradient(
                view,
                NowBarBlurSpec.scaleAlpha(style.startArgb, vis),
                NowBarBlurSpec.scaleAlpha(style.endArgb, vis),
                cornerRadius,
            )
            NowBarCapsuleStyle.setElevationScale(view, vis)
        } else {
            NowBarCapsuleStyle.solid(
                view,
                NowBarBlurSpec.scaleAlpha(style.startArgb, vis),
                cornerRadius,
            )
            NowBarCapsuleStyle.setElevationScale(view, vis)
        }
    }

    /**
     * Paints the pill when present, otherwise the backdrop, otherwise the card. The card's
     * foreground and the shader layers are cleared. The backdrop is cleared only when a pill
     * exists to take its place, and the setting background is always cleared.
     */
    private fun applyToMediaCard(
        card: View,
        style: ResolvedStyle,
        cornerRadius: Float,
        vis: Float,
        drawBorderInFg: Boolean,
    ) {
        synchronized(cardOrigForegrounds) {
            if (card !in cardOrigForegrounds) cardOrigForegrounds[card] = card.foreground
        }
        card.foreground = null
        syncMediaSurfaceProtection(card, true)
        val pill = resolveMediaPillSurface(card)
        val backdrop = resolveMediaBackdropSurface(card)
        val settingBg = resolveMediaSettingBgSurface(card)
        resolveMediaShaderView(card)?.alpha = 0f
        resolveMediaShaderParent(card)?.alpha = 0f
        if (backdrop != null && pill != null) clearBackdropSurface(backdrop, vis <= 0.005f)
        settingBg?.let { clearBackdropSurface(it, vis <= 0.005f) }

        val target = pill ?: backdrop ?: card
        synchronized(cardOrigForegrounds) {
            if (target !in cardOrigForegrounds) cardOrigForegrounds[target] = target.foreground
        }
        // The foreground is kept only for a visible blur style, where the glass effect may draw
        // the border into it.
        if (vis <= 0.005f || !style.useBlur) {
            target.foreground = null
        }
        applySurfaceStyle(target, style, cornerRadius, vis, drawBorderInFg)
    }

    /**
     * Hides guiding, gradient and glow overlays unless one of them is itself a surface being
     * painted, then paints the MPSM background and the container. The card itself is painted only
     * when neither exists and it isn't a brief card, whose background is handled separately below.
     */
    private fun applyToStandardCard(
        card: View,
        clsName: String,
        style: ResolvedStyle,
        cornerRadius: Float,
        vis: Float,
        drawBorderInFg: Boolean,
    ) {
        val container = resolveCardContainer(card)
        val mpsm = resolveMpsmContainer(card)
        val guidingBg = resolveGuidingBgView(card)
        val gradientBg = resolveGradientBgView(card)
        val outerGlow = resolveOuterGlowView(card)

        if (isDistinctOverlay(guidingBg, card, container, mpsm)) guidingBg?.alpha = 0f
        if (isDistinctOverlay(gradientBg, card, container, mpsm)) {
            gradientBg?.apply { alpha = 0f; visibility = View.GONE }
        }
        if (isDistinctOverlay(outerGlow, card, container, mpsm)) outerGlow?.alpha = 0f

        // MPSM is painted while it is visible, and also at zero visibility so a hidden MPSM is
        // still made transparent.
        if (mpsm != null && (mpsm.visibility == View.VISIBLE || vis <= 0.005f)) {
            standardCardSurfaces.add(mpsm)
            applySurfaceStyle(mpsm, style, cornerRadius, vis, drawBorderInFg)
        }
        if (container != null) {
            standardCardSurfaces.add(container)
            applySurfaceStyle(container, style, cornerRadius, vis, drawBorderInFg)
        } else if (mpsm == null && !clsName.endsWith("NowBarBriefCardView")) {
            standardCardSurfaces.add(card)
            applySurfaceStyle(card, style, cornerRadius, vis, drawBorderInFg)
        }

        when {
            clsName.endsWith("NowBarBatteryCardView") -> {
                // The progress bar is dimmed to 28% of visibility: 0.28 when fully shown, 0.14 at
                // visibility 0.5, and 0 once hidden.
                findByEntryName(card, "battery_progressbar")?.alpha =
                    if (vis <= 0.005f) 0f else vis * 0.28f
            }
            clsName.endsWith("NowBarOngoingCardView") -> {
                // Text and chronometer are raised back to full alpha, while the nudge container
                // and presence views are hidden.
                findByEntryName(card, "normal_text_container")?.let { v ->
                    if (v.alpha < 1f) v.alpha = 1f
                }
                resolveChronometerView(card)?.let { if (it.alpha < 1f) it.alpha = 1f }
                resolveNudgeContainer(card)?.alpha = 0f
                findByEntryName(card, "ai_presence_container")?.alpha = 0f
                findByEntryName(card, "ai_presence_view")?.let {
                    // The running animation is cancelled first so it can't fade the presence view
                    // back in after alpha is set to 0.
                    try { it.animate().cancel() } catch (_: Throwable) {}
                    it.alpha = 0f
                }
            }
            clsName.endsWith("NowBarBriefCardView") -> {
                // GenUI children are handled first because their presence decides whether the
                // native brief background paints the capsule or stays transparent.
                val handledGenUiChildren = updateChildGenUiViews(card)
                findByEntryName(card, "nowbar_cardview_background_for_now_brief")?.let { briefBg ->
                    try { callMethod(briefBg, "setRadius", cornerRadius) } catch (_: Throwable) {}
                    if (vis <= 0.005f) {
                        NowBarCapsuleStyle.restoreGradient(briefBg)
                        NowBarCapsuleStyle.transparent(briefBg)
                    } else {
                        if (handledGenUiChildren) {
                            NowBarCapsuleStyle.restoreElevation(briefBg)
                            NowBarCapsuleStyle.restoreGradient(briefBg)
                            NowBarCapsuleStyle.clearBlur(briefBg)
                            NowBarCapsuleStyle.setNativeCardColor(briefBg, Color.TRANSPARENT)
                        } else {
                            // A background with non-positive layout size (MATCH_PARENT or
                            // WRAP_CONTENT) is given the card's normal size and anchored
                            // bottom-centre; a normal width of 320.0 turns width -1 into 320. Only
                            // Float results from the getters count, anything else falls back to 0
                            // and skips the resize.
                            val lp = briefBg.layoutParams
                            val normalWidth = callFloatGetter(card, "getNormalCardWidth", 0f).toInt()
                            val normalHeight = callFloatGetter(card, "getNormalCardHeight", 0f).toInt()
                            if (lp != null && normalWidth > 0 && normalHeight > 0 &&
                                (lp.width <= 0 || lp.height <= 0)
                            ) {
                                lp.width = normalWidth
                                lp.height = normalHeight
                                if (lp is FrameLayout.LayoutParams) lp.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                                briefBg.layoutParams = lp
                            }
                            applySurfaceStyle(briefBg, style, cornerRadius, vis, drawBorderInFg)
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs only for cards that have metadata and were styled. The flags are cleared first, and
     * restoring is held true throughout, so the app's blur and color calls triggered by the
     * restore pass through BaseBlurHook and BaseColorHook unchanged.
     */
    private fun restoreCardIfNeeded(card: View) {
        val meta = peekMeta(card) ?: return
        if (!meta.customApplied && !meta.expandedMediaModified) return
        meta.customApplied = false
        meta.expandedMediaModified = false
        meta.restoring = true
        try {
        // Border is switched off with full alpha, which also resets a border that was faded for
        // AOD.
        applyBorderStroke(card, false, 100f, 1f)
        restoreAdaptiveContentContrast(card)
        syncMediaSurfaceProtection(card, false)
        val cls = card.javaClass.name
        if (cls.endsWith("NowBarMediaCardView")) {
            resolveMediaShaderView(card)?.alpha = 1f
            resolveMediaShaderParent(card)?.alpha = 1f
            // For media cards, pill, backdrop, setting background and the card itself get
            // elevation, blur, gradient and any cleared foreground restored; the standard-card
            // steps below are skipped.
            listOfNotNull(
                resolveMediaPillSurface(card),
                resolveMediaBackdropSurface(card),
                resolveMediaSettingBgSurface(card),
                card,
            ).forEach {
                NowBarCapsuleStyle.restoreElevation(it); NowBarCapsuleStyle.releaseBlur(it); NowBarCapsuleStyle.restoreGradient(it)
                synchronized(cardOrigForegrounds) {
                    if (it in cardOrigForegrounds) it.foreground = cardOrigForegrounds.remove(it)
                }
            }
            return
        }

        val targets = listOfNotNull(
            resolveCardContainer(card),
            resolveMpsmContainer(card),
            findByEntryName(card, "nowbar_cardview_background_for_now_brief"),
            card,
        )
        // Each target also leaves standardCardSurfaces, so SemBlurGuardHook stops intercepting its
        // blur.
        targets.forEach {
            standardCardSurfaces.remove(it)
            NowBarCapsuleStyle.restoreElevation(it)
            NowBarCapsuleStyle.releaseBlur(it)
            NowBarCapsuleStyle.restoreGradient(it)
        }

        resolveGuidingBgView(card)?.alpha = 1f
        resolveGradientBgView(card)?.apply { alpha = 1f; visibility = View.VISIBLE }
        resolveOuterGlowView(card)?.alpha = 1f

        when {
            cls.endsWith("NowBarBatteryCardView") -> findByEntryName(card, "battery_progressbar")?.alpha = 1f
            cls.endsWith("NowBarOngoingCardView") -> {
                resolveNudgeContainer(card)?.alpha = 1f
                findByEntryName(card, "ai_presence_container")?.alpha = 1f
                findByEntryName(card, "ai_presence_view")?.alpha = 1f
            }
        }
        } finally {
            meta.restoring = false
        }
    }

    /**
     * Adds the media surfaces to the guard sets only while active is true, media styling is
     * enabled and the card isn't in setting mode; in every other case they are removed. Non-media
     * cards are ignored.
     */
    private fun syncMediaSurfaceProtection(card: View, active: Boolean) {
        if (!card.javaClass.name.endsWith("NowBarMediaCardView")) return
        val pill = resolveMediaPillSurface(card)
        val backdrop = resolveMediaBackdropSurface(card)
        val settingBg = resolveMediaSettingBgSurface(card)
        val shouldProtect = active && activeNowBar()?.let { cfg ->
            val media = cfg.category(CAT_MEDIA)
            media.enabled && !isCardInSettingMode(card)
        } == true
        if (shouldProtect) {
            backdrop?.let { mediaBackdropSurfaces.add(it) }
            settingBg?.let { mediaBackdropSurfaces.add(it) }
            pill?.let { mediaPillSurfaces.add(it) }
        } else {
            backdrop?.let { mediaBackdropSurfaces.remove(it) }
            settingBg?.let { mediaBackdropSurfaces.remove(it) }
            pill?.let { mediaPillSurfaces.remove(it) }
        }
    }

    /**
     * Keeps an expanded media card free of its backdrop, shader and setting background while media
     * styling is enabled, and flags the card so restoreCardIfNeeded later undoes these changes.
     */
    private fun clearExpandedMediaBackdropIfNeeded(card: View) {
        val cfg = activeNowBar() ?: return
        if (!card.javaClass.name.endsWith("NowBarMediaCardView")) return
        if (!cfg.category(CAT_MEDIA).enabled) return
        if (isCardInSettingMode(card)) return

        metaOf(card).expandedMediaModified = true
        syncMediaSurfaceProtection(card, true)
        resolveMediaShaderView(card)?.alpha = 0f
        resolveMediaShaderParent(card)?.alpha = 0f

        val pill = resolveMediaPillSurface(card)
        val backdrop = resolveMediaBackdropSurface(card)
        val settingBg = resolveMediaSettingBgSurface(card)

        if (backdrop != null && pill != null) clearBackdropSurface(backdrop, false)
        settingBg?.let { clearBackdropSurface(it, false) }

        // The pill is cleared here only when the card isn't a collapsed capsule; in the capsule
        // state it carries the painted style instead.
        if (pill != null && !isCollapsedLockscreenCapsule(card)) {
            NowBarCapsuleStyle.transparent(pill)
        }
    }

    private fun clearBackdropSurface(surface: View, aodHidden: Boolean) {
        NowBarCapsuleStyle.transparent(surface)
    }

    /**
     * Alpha is snapped to 0 at or below 0.005 and to 1 at or above 0.995. An alpha of 0.6 is
     * written and marks the border faded; a later 1.0 writes 1 and clears the mark. While the
     * border is not faded, its alpha is left to the app.
     */
    private fun applyBorderStroke(
        card: View,
        enableGlassBorder: Boolean,
        corner: Float,
        alpha: Float,
    ) {
        val view = resolveBorderStrokeView(card) ?: return
        NowBarCapsuleStyle.applyGlassBorder(view, enableGlassBorder, corner)
        val a = when {
            alpha <= 0.005f -> 0f
            alpha >= 0.995f -> 1f
            else -> alpha
        }
        val meta = metaOf(card)
        if (a >= 0.995f) {
            if (meta.borderFaded) {
                view.alpha = 1f
                meta.borderFaded = false
            }
        } else {
            view.alpha = a
            meta.borderFaded = true
        }
    }

    /**
     * Chooses dark or light foreground from the surface colors, with a shadow only on light text
     * over colors that need it, and walks the normal content root (or the whole card) with that
     * choice; at zero visibility it restores instead.
     */
    internal fun applyAdaptiveContentContrast(
        card: View,
        startArgb: Int,
        endArgb: Int,
        useBlur: Boolean,
        vis: Float,
    ) {
        if (vis <= 0.005f) {
            restoreAdaptiveContentContrast(card)
            return
        }

        val needsDark = NowBarBlurSpec.needsDarkForeground(startArgb, endArgb, useBlur)
        val applyLight = !needsDark
        val applyShadow = !needsDark && NowBarBlurSpec.needsContrastShadow(startArgb, endArgb, useBlur)
        metaOf(card).contrastApplied = true

        val root = findByEntryName(card, "normal_content_rootview") ?: card
        val density = try {
            card.resources.displayMetrics.density.takeIf { it > 0f }
        } catch (_: Throwable) {
            null
        } ?: 3f
        // Icons get the same dark color used for text, or white when light content is chosen.
        val imgTint = ColorStateList.valueOf(
            if (needsDark) NowBarBlurSpec.DARK_CONTENT_COLOR else Color.WHITE,
        )

        applyContrastRecursive(root, 0, needsDark, applyLight, applyShadow, density, imgTint)
    }

    /**
     * Walks the same root with every flag off, which writes the saved colors and tints back and
     * drops them from the maps.
     */
    internal fun restoreAdaptiveContentContrast(card: View) {
        val meta = peekMeta(card) ?: return
        if (!meta.contrastApplied) return
        meta.contrastApplied = false
        val root = findByEntryName(card, "normal_content_rootview") ?: card
        applyContrastRecursive(root, 0, false, false, false, 3f, null)
    }

    /**
     * These subtrees, including all their descendants, keep their own colors during both apply and
     * restore.
     */
    private fun shouldSkipContrastSubtree(entry: String): Boolean =
        entry == "expand_content_rootview" ||
            entry == "setting_content_rootview" ||
            entry == "album_art_container" ||
            entry == "stack_pip_app_icon_parent_layout" ||
            entry == "background_shader_parent"

    /**
     * The walk stops below depth 12. A TextView's original color is saved only the first time, so
     * repeated passes don't overwrite it with an overridden color. Light text gets a shadow of 2.2
     * dp radius and 0.7 dp downward offset, which at density 3 is 6.6 px and 2.1 px. ImageViews
     * are touched only down to depth 5 and only for control-like names.
     */
    private fun applyContrastRecursive(
        v: View,
        depth: Int,
        applyDark: Boolean,
        applyLight: Boolean,
        applyShadow: Boolean,
        density: Float,
        imgTint: ColorStateList?,
    ) {
        if (depth > 12) return

        val resName = resourceEntryNameSafe(v)
        if (shouldSkipContrastSubtree(resName)) {
            return
        }

        val applying = applyDark || applyLight
        if (v is TextView) {
            synchronized(textOrigColors) {
                if (applying && v !in textOrigColors) textOrigColors[v] = v.textColors
            }
            when {
                applyDark -> {
                    v.setTextColor(NowBarBlurSpec.DARK_CONTENT_COLOR)
                    v.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                }
                applyLight -> {
                    v.setTextColor(Color.WHITE)
                    if (applyShadow) {
                        v.setShadowLayer(
                            2.2f * density,
                            0f,
                            0.7f * density,
                            NowBarBlurSpec.CONTRAST_SHADOW_COLOR,
                        )
                    } else {
                        v.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                    }
                }
                else -> {
                    // With both flags off, the saved color is written back and removed, and the
                    // shadow is always cleared.
                    synchronized(textOrigColors) { textOrigColors.remove(v) }?.let { v.setTextColor(it) }
                    v.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                }
            }
        } else if (depth <= 5 && v is ImageView && isMonochromeControlImage(resName)) {
            if (applying) {
                synchronized(imgOrigTints) {
                    if (v !in imgOrigTints) imgOrigTints[v] = v.imageTintList
                }
                v.imageTintList = imgTint
            } else if (synchronized(imgOrigTints) { v in imgOrigTints }) {
                v.imageTintList = synchronized(imgOrigTints) { imgOrigTints.remove(v) }
            }
        }

        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                applyContrastRecursive(
                    v.getChildAt(i),
                    depth + 1,
                    applyDark,
                    applyLight,
                    applyShadow,
                    density,
                    imgTint,
                )
            }
        }
    }

    // Icons, artwork and badges keep their colors; only playback/action controls get tinted.
    private fun isMonochromeControlImage(resName: String): Boolean {
        // Views without an id give an empty name and are never tinted; the exclusions are tested
        // first, so "play_icon" stays untouched because it contains "icon".
        if (resName.isEmpty()) return false
        if (resName.containsAny(
                "album",
                "app_icon",
                "battery_icon",
                "icon",
                "torch",
                "flashlight",
                "weather",
                "brief",
                "logo",
                "badge",
                "avatar",
                "thumb",
            )
        ) {
            return false
        }
        return resName.containsAny("button", "play", "pause", "prev", "next", "skip") ||
            resName == "ongoing_action" ||
            resName == "ongoing_sec_action"
    }

    /**
     * Case-sensitive substring test; callers lowercase their inputs first.
     */
    private fun String.containsAny(vararg parts: String): Boolean = parts.any { contains(it) }

    /**
     * Media cards return at once; for all others it gathers the bound item's package, notification
     * id parts, key, info strings, call type, view style and media data, joins them with the
     * card's visible text, and lets classifyCategory decide.
     */
    internal fun resolveCategoryForCard(card: View): String {
        val cls = card.javaClass.name
        if (cls.endsWith("NowBarMediaCardView")) return CAT_MEDIA

        val item = resolveCardItem(card)
        var pkg = ""
        var notiId = ""
        var notiPkg = ""
        var notiNumId = ""
        var notiTag = ""
        var actualPkg = ""
        var nowBarKey = ""
        var primaryInfo = ""
        var secondaryInfo = ""
        var nowbarPrimary = ""
        var nowbarSecondary = ""
        var isCallFlag = false
        var viewStyle = -1
        var hasMediaData = false

        if (item != null) {
            pkg = (callNoArgs(item, "getNowBarPackage") as? String)?.lowercase()?.trim().orEmpty()
            (callNoArgs(item, "getNotiID") as? String)?.trim()?.let {
                notiId = it
                notiPkg = notificationPart(it, 1)
                notiNumId = notificationPart(it, 2)
                notiTag = notificationPart(it, 3)
            }
            nowBarKey = (callNoArgs(item, "getNowBarKey") as? String)?.lowercase()?.trim().orEmpty()
            primaryInfo = (callNoArgs(item, "getPrimaryInfo") as? String)?.lowercase()?.trim().orEmpty()
            secondaryInfo = (callNoArgs(item, "getSecondaryInfo") as? String)?.lowercase()?.trim().orEmpty()
            nowbarPrimary = (callNoArgs(item, "getNowbarPrimaryInfo") as? String)?.lowercase()?.trim().orEmpty()
            nowbarSecondary = (callNoArgs(item, "getNowbarSecondaryInfo") as? String)?.lowercase()?.trim().orEmpty()

            val extra = callNoArgs(item, "getExtraData") as? Bundle
            if (extra != null) {
                try {
                    extra.getString("nowbar_key_actual_package_name")?.let {
                        actualPkg = it.lowercase().trim()
                    }
                    // Call type 1 or 2 in the extras marks the card as a call, as does an isCall
                    // getter returning true.
                    val callType = extra.getInt("nowbar_key_call_type", 0)
                    if (callType == 1 || callType == 2) isCallFlag = true
                } catch (_: Throwable) {
                }
            }
            (callNoArgs(item, "getNowBarViewStyle") as? Int)?.let { viewStyle = it }
            if (callNoArgs(item, "isCall") as? Boolean == true) isCallFlag = true
            hasMediaData = callNoArgs(item, "getFaceWidgetMediaData") != null
        }

        // Visible text is included so keywords shown on the card also steer the category.
        val ownText = collectCardText(card).lowercase()
        val allMeta = "$pkg ${notiId.lowercase()} $notiPkg $notiTag $actualPkg $nowBarKey $primaryInfo $secondaryInfo $nowbarPrimary $nowbarSecondary $ownText".trim()
        return classifyCategory(
            clsName = cls,
            viewStyle = viewStyle,
            hasMediaData = hasMediaData,
            isCall = isCallFlag,
            pkg = pkg,
            notiPkg = notiPkg,
            notiNumId = notiNumId,
            notiTag = notiTag,
            actualPkg = actualPkg,
            nowBarKey = nowBarKey,
            nbPrimary = nowbarPrimary,
            allMeta = allMeta,
        )
    }

    /**
     * Branches are tested in order and the first match wins, so a card whose metadata contains
     * both "brief" and "timer" is classified as brief. All metadata tests are substring matches
     * ("routin" also matches "routines"), and the defaults let callers pass just the class name.
     */
    internal fun classifyCategory(
        clsName: String,
        viewStyle: Int = -1,
        hasMediaData: Boolean = false,
        isCall: Boolean = false,
        pkg: String = "",
        notiPkg: String = "",
        notiNumId: String = "",
        notiTag: String = "",
        actualPkg: String = "",
        nowBarKey: String = "",
        nbPrimary: String = "",
        allMeta: String = "",
    ): String = when {
        clsName.endsWith("NowBarMediaCardView") || viewStyle == 1 || hasMediaData ->
            CAT_MEDIA
        clsName.endsWith("NowBarBatteryCardView") || viewStyle == 4 || viewStyle == 6 ->
            CAT_BATTERY
        clsName.endsWith("NowBarBriefCardView") ||
            clsName.endsWith("NowBarAppSearchCardView") ||
            clsName.endsWith("NowBarExternalViewCardView") ||
            viewStyle == 3 || viewStyle == 7 || viewStyle == 8 ||
            nowBarKey.contains("now_brief") ||
            allMeta.containsAny("smartsuggestions", "aisuggestion", "brief", "intelligence", "bixby", "gemini") ->
            CAT_BRIEF
        clsName.endsWith("NowBarCallCardView") || isCall -> CAT_CALL
        notiPkg.containsAny("incallui", "dialer", "telecom") ||
            actualPkg.containsAny("incallui", "dialer") ||
            allMeta.containsAny("incallui", "dialer") ->
            CAT_CALL
        clsName.endsWith("NowBarModeCardView") || viewStyle == 2 ||
            notiPkg.containsAny("routines") || actualPkg.containsAny("routines") ||
            allMeta.containsAny("routin", "modes") ->
            CAT_MODES
        // Notification id 4660 posted by SystemUI counts as the flashlight card.
        notiTag.containsAny("flashlight", "torch") ||
            (
                notiNumId == "4660" &&
                    (
                        notiPkg == "com.android.systemui" ||
                            actualPkg == "com.android.systemui" ||
                            pkg == "com.android.systemui"
                        )
                ) ||
            allMeta.containsAny("flashlight", "torch", "linterna") ->
            CAT_FLASHLIGHT
        notiPkg.containsAny("voicenote", "voicerecorder", "soundrecorder") ||
            actualPkg.containsAny("voicenote", "voicerecorder") ||
            allMeta.containsAny("voicenote", "voicerecorder", "soundrecorder") ->
            CAT_RECORDER
        nbPrimary.containsAny("sports", "commute", "finance") ||
            notiPkg.containsAny("shealth", "health", "fitness", "maps") ||
            actualPkg.containsAny("shealth", "health", "maps") ||
            allMeta.containsAny("shealth", "samsung health", "google maps", "sports", "navigation") ->
            CAT_SPORTS_MAPS_HEALTH
        notiPkg.containsAny("clockpackage", "deskclock") ||
            actualPkg.containsAny("clockpackage", "deskclock") ||
            pkg.containsAny("clock", "timer", "stopwatch") ||
            allMeta.containsAny("clockpackage", "deskclock", "timer", "stopwatch", "alarm") ->
            CAT_TIMER_CLOCK
        else -> CAT_OTHER_ONGOING
    }

    // 1 when fully shown, 0 when hidden on AOD.
    private fun cardAodVisibility(card: View, cfg: NowBarLink): Float {
        // Always 1 when hiding on AOD is off. Otherwise the card's getDarkAmount is used, then the
        // recorded dark amount, then the dozing flags (either one true counts as fully dark); a
        // dark amount of 0.3 gives 0.7.
        if (!cfg.hideBgOnAod) return 1f
        val meta = peekMeta(card)
        val dark = callFloatGetter(card, "getDarkAmount", -1f)
        val darkLevel = when {
            dark >= 0f -> dark.coerceIn(0f, 1f)
            meta?.darkAmount != null -> meta.darkAmount!!.coerceIn(0f, 1f)
            (meta?.dozing != true) && (meta?.initialDozing != true) -> 0f
            else -> 1f
        }
        return (1f - darkLevel).coerceIn(0f, 1f)
    }

    /**
     * The final colors, with opacity already applied, for one category and day/night mode.
     */
    private data class ResolvedStyle(
        val useBlur: Boolean,
        val startArgb: Int,
        val endArgb: Int,
        val isGradient: Boolean,
        val blurRadiusPx: Int,
        val hideBgOnAod: Boolean,
    )

    /**
     * Returns null for a disabled category. A color of 0 counts as unset throughout. "solid" uses
     * the category color for both ends, "gradient" takes both category colors, and any other mode
     * follows the global colors and global mode. Blur applies the tint opacity, otherwise the
     * category opacity or the global one. Equal final colors never count as a gradient.
     */
    private fun resolveStyle(cfg: NowBarLink, categoryId: String, night: Boolean): ResolvedStyle? {
        val category = cfg.category(categoryId)
        if (!category.enabled) return null

        val enhancement = ThemeLinkReader.link.enhancements
        /**
         * Accent and secondary colors from the theme fill in when the Now Bar colors are unset; a
         * zero accent falls back to a fixed constant.
         */
        val accentFallback = enhancement.accent(night).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
        val secondaryFallback = enhancement.secondary(night).takeIf { it != 0 } ?: accentFallback

        var startArgb = cfg.color(night)?.takeIf { it != 0 } ?: accentFallback
        var endArgb = cfg.color2(night)?.takeIf { it != 0 } ?: secondaryFallback

        val isGradient = when (category.colorMode) {
            "solid" -> {
                category.color(night)?.takeIf { it != 0 }?.let { startArgb = it }
                endArgb = startArgb
                false
            }
            "gradient" -> {
                category.color(night)?.takeIf { it != 0 }?.let { startArgb = it }
                category.color2(night)?.takeIf { it != 0 }?.let { endArgb = it }
                true
            }
            else -> {
                val gradient = cfg.colorMode == "gradient"
                if (!gradient) endArgb = startArgb
                gradient
            }
        }

        val useBlur = cfg.useBlur
        if (useBlur) {
            startArgb = NowBarBlurSpec.applyTintOpacity(startArgb, cfg.tintOpacity)
            endArgb = NowBarBlurSpec.applyTintOpacity(endArgb, cfg.tintOpacity)
        } else {
            val opacity = category.opacity ?: cfg.opacity
            startArgb = NowBarBlurSpec.applyOpacityPercent(startArgb, opacity)
            endArgb = NowBarBlurSpec.applyOpacityPercent(endArgb, opacity)
        }

        return ResolvedStyle(
            useBlur = useBlur,
            startArgb = startArgb,
            endArgb = endArgb,
            isGradient = isGradient && startArgb != endArgb,
            blurRadiusPx = if (useBlur) NowBarBlurSpec.radiusPxFromPercent(cfg.blurIntensity) else 0,
            hideBgOnAod = cfg.hideBgOnAod,
        )
    }

    /**
     * Runs before setCardBackgroundColor on any CardView from the plugin loader, and ignores calls
     * made while NowBarCapsuleStyle applies its own style.
     */
    private class CardBgGuardHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                if (NowBarCapsuleStyle.isApplyingInternalStyle) return
                val view = param.thisObject as? View ?: return
                val isBackdrop = view in mediaBackdropSurfaces
                val isPill = !isBackdrop && view in mediaPillSurfaces
                val customActive = !isBackdrop && !isPill &&
                    NowBarCapsuleStyle.isCustomBackgroundActive(view)
                if (!isBackdrop && !isPill && !customActive) return
                val card = findEnclosingNowBarCard(view)
                val cfg = activeNowBar()

                // Protected media surfaces are released when their card is gone, media styling is
                // off or the card is in setting mode; the app's color then applies again.
                if (isBackdrop || isPill) {
                    if (card == null || cfg == null || !cfg.category(CAT_MEDIA).enabled || isCardInSettingMode(card)) {
                        mediaBackdropSurfaces.remove(view)
                        mediaPillSurfaces.remove(view)
                        return
                    }
                } else {
                    if (card == null || cfg == null ||
                        !cfg.category(resolveCategoryForCard(card)).enabled ||
                        !isCollapsedLockscreenCapsule(card)
                    ) {
                        return
                    }
                }

                if (param.args.isEmpty()) return
                // A pill in the capsule state and any view with an active custom background (which
                // here is always in the capsule state) skip the call entirely. A backdrop, or a
                // pill outside the capsule state, gets a transparent color of the same argument
                // type instead.
                if (!isBackdrop && (customActive || isCollapsedLockscreenCapsule(card))) {
                    param.result = null
                    return
                }
                param.args[0] = if (param.args[0] is ColorStateList) {
                    ColorStateList.valueOf(Color.TRANSPARENT)
                } else {
                    Color.TRANSPARENT
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Captures the bound item so classification works even for cards without an item getter, then
     * queues the card.
     */
    private class BaseBindHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                param.args.firstOrNull()?.let { metaOf(view).cachedItem = it }
                scheduleCardUpdate(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The item is cached before any other check so resolveCategoryForCard below can use it.
     */
    private class BaseBlurHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                param.args.firstOrNull()?.let { metaOf(view).cachedItem = it }
                if (peekMeta(view)?.restoring == true) return
                val cfg = activeNowBar() ?: return
                if (!cfg.category(resolveCategoryForCard(view)).enabled) return
                val blurView = param.args.getOrNull(1) as? View
                // In the capsule state the app's blur call is skipped, and when module blur is off
                // any blur left on the target view is cleared as well.
                if (isCollapsedLockscreenCapsule(view)) {
                    if (!cfg.useBlur && blurView != null) NowBarCapsuleStyle.clearBlur(blurView)
                    param.result = null
                    return
                }
                // For media cards outside setting mode, the blur call is skipped only when aimed
                // at the card's own backdrop, pill or setting background.
                if (view.javaClass.name.endsWith("NowBarMediaCardView") &&
                    !isCardInSettingMode(view) &&
                    blurView != null &&
                    (
                        blurView === resolveMediaBackdropSurface(view) ||
                            blurView === resolveMediaPillSurface(view) ||
                            blurView === resolveMediaSettingBgSurface(view)
                        )
                ) {
                    NowBarCapsuleStyle.clearBlur(blurView)
                    param.result = null
                }
            } catch (_: Throwable) {
            }
        }

        /**
         * Queued after every call so the module's style is re-applied over whatever the method
         * changed.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                scheduleCardUpdate(view)
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * The signature-matched color getter returns transparent for capsule cards and for media cards
     * outside setting mode, provided their category is enabled and no restore is running.
     */
    private class BaseColorHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                val view = param.thisObject as? View ?: return
                if (peekMeta(view)?.restoring == true) return
                val cfg = activeNowBar() ?: return
                if (!cfg.category(resolveCategoryForCard(view)).enabled) return
                when {
                    isCollapsedLockscreenCapsule(view) -> param.result = Color.TRANSPARENT
                    view.javaClass.name.endsWith("NowBarMediaCardView") && !isCardInSettingMode(view) ->
                        param.result = Color.TRANSPARENT
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Runs before the blur setter on any view in the process, so it returns early when nothing is
     * tracked and ignores calls made while NowBarCapsuleStyle applies its own style.
     */
    private class SemBlurGuardHook : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            try {
                if (NowBarCapsuleStyle.isApplyingInternalStyle) return
                if (mediaBackdropSurfaces.isEmpty() &&
                    mediaPillSurfaces.isEmpty() &&
                    standardCardSurfaces.isEmpty()
                ) {
                    return
                }

                val view = param.thisObject as? View ?: return
                val isBackdrop = view in mediaBackdropSurfaces
                val isPill = !isBackdrop && view in mediaPillSurfaces
                val isStandard = !isBackdrop && !isPill && view in standardCardSurfaces
                if (!isBackdrop && !isPill && !isStandard) return

                val card = findEnclosingNowBarCard(view)
                val cfg = activeNowBar()

                if (isStandard) {
                    if (card == null || cfg == null || !cfg.category(resolveCategoryForCard(card)).enabled) {
                        standardCardSurfaces.remove(view)
                        return
                    }
                    // A capsule with module blur enabled and still visible keeps its blur by
                    // skipping the app's call; otherwise the blur argument becomes null.
                    if (isCollapsedLockscreenCapsule(card)) {
                        if (param.args.isNotEmpty()) {
                            if (cfg.useBlur && cardAodVisibility(card, cfg) > 0.005f) {
                                param.result = null
                            } else {
                                param.args[0] = null
                            }
                        }
                    }
                    return
                }

                // Media surfaces are released when their card is gone, media styling is off or the
                // card is in setting mode, and the app's blur then goes through.
                if (card == null || cfg == null || !cfg.category(CAT_MEDIA).enabled || isCardInSettingMode(card)) {
                    mediaBackdropSurfaces.remove(view)
                    mediaPillSurfaces.remove(view)
                    return
                }
                if (param.args.isNotEmpty()) {
                    // Backdrops always lose the app's blur. A pill keeps the module's blur (the
                    // app call is skipped) only while it is a visible collapsed capsule with blur
                    // enabled.
                    val shouldStripExpandedMediaBlur =
                        isBackdrop || !isCollapsedLockscreenCapsule(card) || !cfg.useBlur || cardAodVisibility(card, cfg) <= 0.005f
                    if (shouldStripExpandedMediaBlur) {
                        param.args[0] = null
                    } else {
                        param.result = null
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Guesses whether a GenUI base style is the capsule's root box. Guiding light, nudge glow or
     * any blur style qualifies at once; otherwise the radius must be at least 16 and the box must
     * not be icon-sized. Radius 20 with 40x40 fails, while radius 20 with 300x60, or with an
     * unknown size of 0, passes.
     */
    private fun isCapsuleRootBaseStyle(baseStyle: Any?): Boolean {
        if (baseStyle == null) return false
        if (callNoArgs(baseStyle, "getGuidingLightEffect") == true) return true
        if (callNoArgs(baseStyle, "getNudgeGlowEffect") == true) return true
        if (callNoArgs(baseStyle, "getBlurStyle") != null) return true
        val radius = (callNoArgs(baseStyle, "getRadius") as? Number)?.toFloat()
            ?: (callNoArgs(baseStyle, "getCornerRadius") as? Number)?.toFloat()
            ?: 0f
        val width = (callNoArgs(baseStyle, "getWidth") as? Number)?.toFloat() ?: 0f
        val height = (callNoArgs(baseStyle, "getHeight") as? Number)?.toFloat() ?: 0f
        return radius >= 16f &&
            !(width > 0f && width <= 46f && height > 0f && height <= 46f)
    }

    /**
     * Returns the view itself when it is a card, otherwise the nearest card ancestor; the walk
     * ends at the first parent that isn't a View.
     */
    internal fun findEnclosingNowBarCard(view: View?): View? {
        if (view?.javaClass?.name?.let(::isNowBarCardClass) == true) return view
        var parent: ViewParent? = view?.parent
        while (parent is View) {
            if (isNowBarCardClass(parent.javaClass.name)) return parent
            parent = parent.parent
        }
        return null
    }

    /**
     * A prefix test on the presentation package; the stack view lives in a different package, so
     * it never counts as a card.
     */
    private fun isNowBarCardClass(name: String): Boolean =
        name.startsWith("com.samsung.android.app.facewidget.presentation.NowBar") ||
            name == "com.samsung.android.app.facewidget.presentation.a"

    /**
     * A node outside any card falls back to the global brief check, which is also true when no
     * brief card is attached.
     */
    private fun isBriefViewCollapsed(view: View): Boolean {
        val card = findEnclosingNowBarCard(view)
        return if (card != null) isCollapsedLockscreenCapsule(card) else isAnyBriefCardCollapsed()
    }

    /**
     * Returns the first attached collapsed brief card; the set is weakly keyed, so which one comes
     * first when there are several isn't defined.
     */
    private fun findCollapsedBriefCard(): View? = synchronized(activeCards) {
        activeCards.firstOrNull { view ->
            view.isAttachedToWindow &&
                view.javaClass.name.endsWith("NowBarBriefCardView") &&
                isCollapsedLockscreenCapsule(view)
        }
    }

    // Also true when no brief card is attached at all.
    private fun isAnyBriefCardCollapsed(): Boolean = synchronized(activeCards) {
        // Returns as soon as any attached brief card is collapsed; if attached brief cards exist
        // but none is collapsed, the result is false.
        var sawAttachedBrief = false
        for (view in activeCards) {
            if (!view.isAttachedToWindow) continue
            if (!view.javaClass.name.endsWith("NowBarBriefCardView")) continue
            sawAttachedBrief = true
            if (isCollapsedLockscreenCapsule(view)) return true
        }
        !sawAttachedBrief
    }

    /**
     * Collapsed means not expanded and card state 0; a null card never counts.
     */
    private fun isCollapsedLockscreenCapsule(card: View?): Boolean {
        if (card == null || isCardExpanded(card)) return false
        return getCardStateValue(card) == 0
    }

    /**
     * Order: the card's getter, then a recorded state, then 0, so a card exposing no state is
     * treated as collapsed unless expanded.
     */
    private fun getCardStateValue(card: View): Int {
        (callNoArgs(card, "getCardState") as? Int)?.let { return it }
        peekMeta(card)?.cardState?.let { return it }
        return 0
    }

    /**
     * State 2 is treated as setting mode, which disables media styling.
     */
    private fun isCardInSettingMode(card: View): Boolean = getCardStateValue(card) == 2

    /**
     * A true getter answer wins. Battery cards also count as expanded while their expand content
     * is visible with alpha above 0.05 or non-zero height, even if the getter says false. Only
     * then does a false getter answer apply, and without any getter the value recorded by
     * ExpandHook decides.
     */
    private fun isCardExpanded(card: View): Boolean {
        val direct = callNoArgs(card, "isExpanded") as? Boolean
            ?: callNoArgs(card, "getExpanded") as? Boolean
        if (direct == true) return true

        if (card.javaClass.name.endsWith("NowBarBatteryCardView")) {
            findByEntryName(card, "expand_content_rootview")?.let { expanded ->
                if (expanded.visibility == View.VISIBLE &&
                    (expanded.alpha > 0.05f || expanded.height > 0)
                ) {
                    return true
                }
            }
        }

        direct?.let { return it }
        return peekMeta(card)?.expanded == true
    }

    private fun hasAnyAttachedGenUiView(): Boolean =
        hasAttachedGenUiView(activeGenUiBlurViews, null) ||
            hasAttachedGenUiView(activeGenUiGuidingViews, null)

    /**
     * A null rootCard matches an attached view in any card.
     */
    private fun hasAttachedGenUiView(views: Set<View>, rootCard: View?): Boolean = synchronized(views) {
        views.any { view ->
            view.isAttachedToWindow &&
                (rootCard == null || findEnclosingNowBarCard(view) === rootCard)
        }
    }

    /**
     * Each resolver asks the card's getter first and falls back to the resource entry name.
     */
    private fun resolveCardContainer(card: View): View? =
        resolveByGetterOrEntry(card, "getCardViewContainer", "nowbar_cardview_background")

    private fun resolveMpsmContainer(card: View): View? =
        resolveByGetterOrEntry(
            card,
            "getCardViewMpsmBackground",
            "nowbar_cardview_mpsm_background",
        )

    private fun resolveGuidingBgView(card: View): View? = resolveByGetterOrEntry(
        card,
        "getCardBGViewForGuidingEffect",
        "nowbar_cardview_bgview_for_guidingeffect",
    )

    private fun resolveGradientBgView(card: View): View? =
        resolveByGetterOrEntry(card, "getGradientBgView", "gradient_view")

    private fun resolveOuterGlowView(card: View): View? =
        (callNoArgs(card, "getCardOuterGlowView") as? View)
            ?: (callNoArgs(card, "getCardGuidingEffectView") as? View)
            ?: findByEntryName(card, "nowbar_cardview_guidingeffect_view")

    private fun resolveBorderStrokeView(card: View): View? =
        resolveByGetterOrEntry(card, "getBorderStrokeView", "nowbar_card_border_stroke_view")

    private fun resolveNudgeContainer(card: View): View? =
        (callNoArgs(card, "getNudgeContianer") as? View)
            ?: (callNoArgs(card, "getNudgeContainer") as? View)
            ?: findByEntryName(card, "nudge_container")

    /**
     * Media surfaces are found by entry name only; the backdrop's name is the same one
     * resolveCardContainer falls back to.
     */
    private fun resolveMediaPillSurface(card: View): View? =
        findByEntryName(card, "stack_background_cardview")

    private fun resolveMediaBackdropSurface(card: View): View? =
        findByEntryName(card, "nowbar_cardview_background")

    private fun resolveMediaSettingBgSurface(card: View): View? =
        findByEntryName(card, "nowbar_cardview_bgview_for_media_setting")

    private fun resolveMediaShaderView(card: View): View? =
        findByEntryName(card, "background_shader_view")

    private fun resolveMediaShaderParent(card: View): View? =
        findByEntryName(card, "background_shader_parent")

    /**
     * Inside the chronometer root, the first Chronometer found within 4 levels and the first 8
     * children of each group wins, else the root itself; with no root, a view named "chronometer"
     * is tried.
     */
    private fun resolveChronometerView(card: View): View? {
        findByEntryName(card, "ongoing_card_chronometer_root_view")?.let { root ->
            return findFirstChronometer(root, 0) ?: root
        }
        return findByEntryName(card, "chronometer")
    }

    private fun findFirstChronometer(node: View, depth: Int): Chronometer? {
        if (node is Chronometer) return node
        if (node is ViewGroup && depth < 4) {
            val childCount = min(node.childCount, 8)
            for (i in 0 until childCount) {
                findFirstChronometer(node.getChildAt(i), depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * The card's getters are tried before the item cached by the bind and blur hooks.
     */
    private fun resolveCardItem(card: View): Any? =
        callNoArgs(card, "getItem")
            ?: callNoArgs(card, "getNowbarItem")
            ?: peekMeta(card)?.cachedItem

    /**
     * The first positive value among the three radius getters wins; -1 marks a getter that is
     * missing or doesn't return a Float.
     */
    private fun resolveCardRadius(card: View, fallback: Float): Float {
        for (name in listOf("getCardRadius", "getNormalCardRadius", "getCurrentRadius")) {
            val value = callFloatGetter(card, name, -1f)
            if (value > 0f) return value
        }
        return fallback
    }

    /**
     * Concatenates the text of every TextView, reading at most 15 children per group, separated by
     * spaces.
     */
    private fun collectCardText(view: View): String =
        StringBuilder().also { appendCardText(view, it) }.toString()

    private fun appendCardText(view: View, out: StringBuilder) {
        if (view is TextView) {
            val text = view.text
            if (!text.isNullOrEmpty()) out.append(text).append(' ')
        }
        if (view is ViewGroup) {
            val childCount = min(view.childCount, 15)
            for (i in 0 until childCount) appendCardText(view.getChildAt(i), out)
        }
    }

    // Returns the '|'-separated field at the given index, lowercased and trimmed.
    private fun notificationPart(id: String, index: Int): String {
        // Skips index separators: "x|y|z" with index 2 gives "z", index 0 gives "x", and an index
        // beyond the last separator gives "".
        var start = 0
        repeat(index) {
            start = id.indexOf('|', start)
            if (start < 0) return ""
            start++
        }
        val end = id.indexOf('|', start).takeIf { it >= 0 } ?: id.length
        return id.substring(start, end).lowercase().trim()
    }

    private fun resolveByGetterOrEntry(card: View, getter: String, entry: String): View? =
        (callNoArgs(card, getter) as? View) ?: findByEntryName(card, entry)

    /**
     * Resolves the id in the view's own package first, then in a fixed fallback package, and
     * caches the result (0 included). putIfAbsent keeps whichever value was stored first if two
     * threads race.
     */
    private fun findByEntryName(root: View, entryName: String): View? {
        return try {
            val resources = root.resources ?: return null
            val pkg = root.context?.packageName ?: "com.samsung.android.app.aodservice"
            val cacheKey = "$pkg:$entryName"
            val resId = resIdCache[cacheKey] ?: run {
                var identifier = resources.getIdentifier(entryName, "id", pkg)
                if (identifier == 0) {
                    identifier = resources.getIdentifier(
                        entryName,
                        "id",
                        "com.samsung.android.app.aodservice",
                    )
                }
                resIdCache.putIfAbsent(cacheKey, identifier) ?: identifier
            }
            // findViewById searches the root and its descendants and returns the first match.
            if (resId != 0) root.findViewById<View>(resId) else null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * True only for an existing view that isn't also one of the surfaces being painted, so hiding
     * overlays can't hide the painted surface.
     */
    private fun isDistinctOverlay(v: View?, card: View, container: View?, mpsm: View?): Boolean =
        v != null && v !== card && v !== container && v !== mpsm

    /**
     * Looks for a declared no-argument method on the class and each superclass, so private and
     * protected getters are found. Hits and misses are cached per class name, and any exception
     * during invocation yields null.
     */
    private fun callNoArgs(obj: Any?, name: String): Any? {
        if (obj == null) return null
        val key = "${obj.javaClass.name}#$name"
        if (key in missingMethods) return null
        val method = methodCache[key] ?: run {
            var cls: Class<*>? = obj.javaClass
            var found: Method? = null
            while (cls != null && found == null) {
                found = try { cls.getDeclaredMethod(name).apply { isAccessible = true } } catch (_: Throwable) { null }
                cls = cls.superclass
            }
            if (found == null) {
                missingMethods.add(key)
                return null
            }
            methodCache[key] = found
            found
        }
        return try { method.invoke(obj) } catch (_: Throwable) { null }
    }

    /**
     * Uncached: the first declared single-float method with that name up the hierarchy is invoked,
     * and errors are swallowed.
     */
    private fun callMethod(obj: Any, name: String, arg: Float) {
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            val method = try {
                cls.getDeclaredMethod(name, Float::class.javaPrimitiveType).apply { isAccessible = true }
            } catch (_: Throwable) {
                null
            }
            if (method != null) {
                try { method.invoke(obj, arg) } catch (_: Throwable) {}
                return
            }
            cls = cls.superclass
        }
    }

    private val missingMethods: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Only a boxed Float result counts; a getter returning an Int or Double yields the fallback.
     */
    private fun callFloatGetter(obj: Any?, name: String, fallback: Float): Float =
        (callNoArgs(obj, name) as? Float) ?: fallback

    /**
     * Night means the uiMode night bits equal UI_MODE_NIGHT_YES; a null view or any failure counts
     * as day.
     */
    private fun isNight(view: View?): Boolean {
        return try {
            val cfg = view?.resources?.configuration ?: return false
            (cfg.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Returns "" for views without an id or whose id has no entry name, which makes the contrast
     * checks skip them.
     */
    private fun resourceEntryNameSafe(v: View): String {
        val id = v.id
        if (id == View.NO_ID) return ""
        return try { v.resources.getResourceEntryName(v.id) } catch (_: Throwable) { "" }
    }

    /**
     * Loads without running static initializers, so probing for classes has no side effects on the
     * app.
     */
    private fun findClassSafe(name: String, cl: ClassLoader): Class<*>? =
        try { Class.forName(name, false, cl) } catch (_: Throwable) { null }

    /**
     * hookAllMethods hooks the methods that class declares under that name, not inherited ones;
     * failures count as 0.
     */
    private fun hookAllSafe(cls: Class<*>, method: String, hook: XC_MethodHook): Int =
        try { XposedBridge.hookAllMethods(cls, method, hook).size } catch (_: Throwable) { 0 }

    /**
     * Styling is active only when enhancements are active, the companion is unlocked and the Now
     * Bar section is enabled; every hook treats null as leaving the app's behaviour untouched.
     */
    private fun activeNowBar(): NowBarLink? {
        val enhancements = ThemeLinkReader.link.enhancements
        return enhancements
            .takeIf { it.active && it.companionUnlocked && it.nowBar.enabled }
            ?.nowBar
    }

    /**
     * Category ids passed to NowBarLink.category; classifyCategory always returns one of these.
     */
    const val CAT_MEDIA = "media"
    const val CAT_BATTERY = "battery"
    const val CAT_BRIEF = "brief"
    const val CAT_CALL = "call"
    const val CAT_MODES = "modes"
    const val CAT_FLASHLIGHT = "flashlight"
    const val CAT_RECORDER = "recorder"
    const val CAT_SPORTS_MAPS_HEALTH = "sports_maps_health"
    const val CAT_TIMER_CLOCK = "timer_clock"
    const val CAT_OTHER_ONGOING = "other_ongoing"
}
