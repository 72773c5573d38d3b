/*
 * Outlines the media/device bar's two buttons through Xposed hooks. `install` reflects the bar's
 * root field and fallback button fields, then hooks the bar's inflate and resource methods to run
 * `bind`, and the button's background methods to run `updateButton`. `bind` finds each button,
 * gets or creates its outline in a shared weak map, and applies the current style. `refresh`
 * reapplies that style to every outline in the map. Every map access locks the map itself.
 */
package com.ralveto.qstiles

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.WeakHashMap

internal object ShadePillHooks {

    private const val SYSTEM_UI = "com.android.systemui"
    private const val CONTROLLER = "com.android.systemui.qs.bar.MediaDevicesBar"
    // The class of the pill's buttons.
    private const val BUTTON = "com.android.systemui.qs.common.BasicButton"

    // The pill's outlines, per button. A WeakHashMap so that rebuilt buttons aren't kept alive.
    private val buttons = WeakHashMap<TextView, ShadePillOutline>()

    /**
     * WeakHashMap isn't synchronized, so each lookup and insert holds the map's lock.
     */
    private fun outlineFor(button: TextView): ShadePillOutline =
        synchronized(buttons) { buttons.getOrPut(button) { ShadePillOutline(button) } }

    // Hooks the bar's bind points and the button's background updates; returns how many bind
    // points were hooked, or 0 when the bar's root field isn't found.
    fun install(loader: ClassLoader): Int {
        // Loading without initializing avoids running the class's static initializers here. A
        // missing class throws out of `install`.
        val controller = Class.forName(CONTROLLER, false, loader)
        val button = Class.forName(BUTTON, false, loader).asSubclass(TextView::class.java)

        // Fields of the class and its superclasses, once.
        val fields = generateSequence(controller) { it.superclass }
            .flatMap { it.declaredFields.asSequence() }
            .toList()

        // The type check skips a same-named field that doesn't hold a View.
        val root = fields.firstOrNull {
            it.name == "mBarRootView" && View::class.java.isAssignableFrom(it.type)
        }?.apply { isAccessible = true } ?: return 0
        // Fallbacks for buttons the id lookup doesn't find.
        val held = ShadePill.entries.associateWith { pill ->
            fields.firstOrNull { it.name == pill.field && TextView::class.java.isAssignableFrom(it.type) }
                ?.apply { isAccessible = true }
        }

        // Only methods declared by the bar class itself are searched, not inherited ones.
        val points = bindPoints(controller.declaredMethods.toList())
        val hook = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                // When the hooked method threw, the bar may be half-built, so nothing is bound.
                if (param.throwable != null) return
                try {
                    bind(param.thisObject, root, held, button)
                } catch (t: Throwable) {
                    XposedBridge.log("RalveTo shade pill outlines: could not bind ($t)")
                }
            }
        }
        points.forEach { XposedBridge.hookMethod(it, hook) }
        // The button hook reaches only buttons that already have an outline; see `updateButton`.
        val buttonPoints = buttonBindPoints(button.declaredMethods.toList())
        val buttonHook = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                if (param.throwable != null) return
                val host = param.thisObject as? TextView ?: return
                try {
                    updateButton(host)
                } catch (t: Throwable) {
                    XposedBridge.log("RalveTo shade pill outlines: could not update button ($t)")
                }
            }
        }
        buttonPoints.forEach { XposedBridge.hookMethod(it, buttonHook) }
        // Button hooks aren't counted, so 0 can also mean the root field was found but no bind
        // point matched.
        return points.size
    }

    // The bar's methods after which the buttons are looked up again.
    fun bindPoints(methods: List<Method>): List<Method> = methods.filter { method ->
        when (val name = method.name) {
            "inflateViews" -> method.parameterTypes.toList() == listOf(ViewGroup::class.java)
            else -> when {
                // A prefix match also catches suffixed variants, as long as they take no
                // arguments.
                name.startsWith("updateResources") -> method.parameterCount == 0
                name == "onUiModeChanged" -> method.parameterCount == 0
                name == "onConfigChanged" -> method.parameterCount == 1 // Configuration
                else -> false
            }
        }
    }

    // The button's methods after which its outline is updated.
    fun buttonBindPoints(methods: List<Method>): List<Method> = methods.filter { method ->
        when {
            // Zero or one argument covers both the plain and the parameterized update forms.
            method.name.startsWith("updateBackground") -> method.parameterCount <= 1
            method.name == "updateButtonBackground" -> method.parameterCount <= 1
            else -> method.name == "updateResources" && method.parameterCount == 0
        }
    }

    /**
     * Each pill's button comes from the id lookup first and falls back to the bar's field. A
     * missing field gives null, so `held` gets null and the pill is skipped.
     */
    fun bind(controller: Any, root: Field, held: Map<ShadePill, Field?>, button: Class<out TextView>) {
        val bar = root.get(controller) as? ViewGroup ?: return
        val res = bar.context.resources
        var journaled = false
        for (pill in ShadePill.entries) {
            val view = pill.find(bar, button) { res.getIdentifier(it, "id", SYSTEM_UI) }
                ?: pill.held(bar, button, held[pill]?.get(controller)) ?: continue
            outlineFor(view).update(style())
            // `or` doesn't short-circuit, so `add` runs for every pill even after an earlier one
            // already returned true.
            journaled = journaled or ThemeLinkReader.installedHooks.add(pill.capability)
        }
        // Report only when a capability was newly added.
        if (journaled) ThemeLinkReader.reportNewHooks(bar.context)
    }

    // Does nothing for a button we haven't put an outline on.
    fun updateButton(button: TextView) {
        // The outline is fetched under the lock but updated outside it.
        synchronized(buttons) { buttons[button] }?.update(style())
    }

    /**
     * Read on every call, so each update uses the link's style as it stands at that moment.
     */
    private fun style() = ThemeLinkReader.link.cardOutline

    // Re-applies the current style to every known outline.
    fun refresh() {
        val style = style()
        // The values are copied under the lock, so updates run unlocked and map changes during the
        // pass can't break the iteration.
        val known = synchronized(buttons) { buttons.values.toList() }
        known.forEach {
            // One dead or mid-update view mustn't take the rest of this pass out with it.
            try { it.update(style) } catch (t: Throwable) {
                // The failure is logged, and the loop moves on to the next outline.
                XposedBridge.log("RalveTo shade pill outlines: could not refresh ($t)")
            }
        }
    }

}
