/*
 * Colours the Quick panel header with the link's header colour (ThemeLink.qsHeader) on the rules in
 * QsHeaderRules: the date TextView after HeaderContainer$applyStyle, the Compose header buttons
 * through their content lambdas' tint, and the view buttons of com.android.systemui.qs.buttons on
 * their lifecycle methods. The Compose header classes carry no stable names, so install looks for
 * them among System UI's header classes in its dex files. refresh paints the known views again, and
 * puts the stock colour back where the link has none.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.widget.ImageView
import android.widget.TextView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.WeakHashMap

object QsHeader {

    private const val SYSTEM_UI = "com.android.systemui."

    /** The night bit the header was last painted for; NightModeListener compares against it. */
    @Volatile
    var lastNight: Boolean? = null

    /** What was painted on a date view, and the stock colours it had before. */
    private class DateState(var painted: Int? = null, var stock: ColorStateList? = null)

    /** Date views seen by the hook; each map locks itself. */
    private val dates = WeakHashMap<TextView, DateState>()
    /** View buttons with their stock tint (null when they had none). */
    private val buttons = WeakHashMap<ImageView, ColorStateList?>()
    /** Every view button seen, also those met before the link had a colour; locked with buttons. */
    private val seenButtons = WeakHashMap<ImageView, Unit>()
    /** The stock tint of each Compose button lambda. */
    private val tints = WeakHashMap<Any, Long>()

    fun install(loader: ClassLoader): Int {
        var hooks = 0
        for (name in QsHeaderRules.BUTTON_VIEWS) {
            hooks += runCatching {
                val cls = Class.forName("${QsHeaderRules.BUTTON_VIEW_PACKAGE}.$name", false, loader)
                QsHeaderRules.BUTTON_VIEW_METHODS.sumOf { XposedBridge.hookAllMethods(cls, it, ButtonView).size }
            }.getOrElse { 0 }
        }
        for (name in headerClasses(loader)) hooks += runCatching {
            hookHeaderClass(Class.forName(name, false, loader))
        }.getOrElse { 0 }
        return hooks
    }

    /** Hooks what the rules accept in one class: applyStyle methods and button content lambdas. */
    internal fun hookHeaderClass(cls: Class<*>): Int {
        var hooks = 0
        for (m in cls.declaredMethods) {
            if (QsHeaderRules.isApplyStyle(m.name, m.parameterTypes.map { it.name })) {
                XposedBridge.hookMethod(m, Date)
                hooks++
            }
        }
        val fields = cls.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        if (QsHeaderRules.isButtonContent(cls.interfaces.map { it.name }, fields.map { it.type.name })) {
            val tint = fields.first { it.type == Long::class.javaPrimitiveType }.apply { isAccessible = true }
            hooks += XposedBridge.hookAllMethods(cls, "invoke", ButtonContent(tint)).size
        }
        return hooks
    }

    /** System UI's classes whose name speaks of a header, read from the loader's dex files. */
    private fun headerClasses(loader: ClassLoader): List<String> = runCatching {
        val pathList = Class.forName("dalvik.system.BaseDexClassLoader").getDeclaredField("pathList")
            .apply { isAccessible = true }.get(loader) ?: return emptyList()
        val elements = pathList.javaClass.getDeclaredField("dexElements").apply { isAccessible = true }
            .get(pathList) as Array<*>
        elements.flatMap { element ->
            val dex = element?.javaClass?.getDeclaredField("dexFile")?.apply { isAccessible = true }?.get(element)
            val entries = dex?.javaClass?.getMethod("entries")?.invoke(dex) as? java.util.Enumeration<*>
            entries?.toList()?.map { it.toString() }.orEmpty()
        }.filter { it.startsWith(SYSTEM_UI) && it.substringAfterLast('.').contains("Header") }
    }.getOrElse { emptyList() }

    private fun night(resources: Resources): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** The link's header colour for this mode, or null for stock. */
    private fun ours(resources: Resources): Int? {
        val night = night(resources)
        lastNight = night
        return ThemeLinkReader.link.qsHeader?.pick(night)
    }

    /** Paints the date, restores its stock colours, or leaves it, as the rules say. */
    private fun paintDate(view: TextView) {
        val ours = ours(view.resources)
        val state = synchronized(dates) { dates.getOrPut(view) { DateState() } }
        val shown = view.currentTextColor
        val showsOurs = QsHeaderRules.showsOurs(view.textColors.isStateful, shown, state.painted)
        when (QsHeaderRules.dateStep(showsOurs, shown, ours)) {
            QsHeaderRules.DateStep.PAINT -> {
                // The stock colours are kept only from a view that isn't showing ours.
                if (!showsOurs) state.stock = view.textColors
                view.setTextColor(ours!!)
                state.painted = ours
            }
            QsHeaderRules.DateStep.RESTORE -> {
                state.stock?.let(view::setTextColor)
                state.painted = null
                state.stock = null
            }
            QsHeaderRules.DateStep.KEEP -> Unit
        }
    }

    private fun paintButton(view: ImageView) {
        val ours = ours(view.resources)
        synchronized(buttons) {
            seenButtons[view] = Unit
            if (ours != null) {
                if (view !in buttons) buttons[view] = view.imageTintList
                view.imageTintList = ColorStateList.valueOf(ours)
            } else if (view in buttons) {
                view.imageTintList = buttons.remove(view)
            }
        }
    }

    /** Paints every known date and view button again, on the main thread. */
    fun refresh() {
        runCatching {
            synchronized(dates) { dates.keys.toList() }.forEach { runCatching { paintDate(it) } }
            synchronized(buttons) { seenButtons.keys.toList() }.forEach { runCatching { paintButton(it) } }
        }.onFailure { XposedBridge.log("RalveTo Quick panel header: refresh failed ($it)") }
    }

    private object Date : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            val view = param.args.firstOrNull() as? TextView ?: return
            runCatching { paintDate(view) }
        }
    }

    private object ButtonView : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            val view = param.thisObject as? ImageView ?: return
            runCatching { paintButton(view) }
        }
    }

    /** Sets the lambda's tint before it draws the button: ours, or the stock one it came with. */
    private class ButtonContent(private val tint: Field) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            val lambda = param.thisObject ?: return
            runCatching {
                val stock = synchronized(tints) { tints.getOrPut(lambda) { tint.getLong(lambda) } }
                val ours = ours(Resources.getSystem())?.let(ThemeLink::composeColor)
                tint.setLong(lambda, QsHeaderRules.buttonTint(stock, ours))
            }
        }
    }
}
