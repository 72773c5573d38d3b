/*
 * Recolours the media player's transport symbols in the quick panel by hooking two renderers with
 * Xposed. For the view renderer, a hook after bind walks the expanded button container and sets
 * each ImageButton's tint. For the Compose renderer, a before/after pair on the semantic buttons
 * function pushes and pops a per-thread Scope. The painter hook stores the drawable about to be
 * drawn into the innermost scope, and the tint hook reads that scope to rewrite the colour
 * argument. The playing state reaches Compose through a weak map that is filled before
 * MediaActionButtons runs and keyed by the semantic actions object.
 */
package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.ArrayDeque
import java.util.WeakHashMap

/**
 * Media transport symbols on the quick panel's player. While the theme link uses
 * glyph art, every symbol is drawn in its accent, except play/pause, which is red
 * while playing and green otherwise.
 *
 * Two renderers draw the symbols. The classic one uses views; the Compose one
 * filters its icons through ColorFilter.tint(...). Hooking that call rewrites the
 * tint colour, so the Compose glyphs change with the rest of the transport. The
 * hook only acts while the filter call stands inside the semantic player buttons,
 * so every other tinted icon in the quick panel is left alone.
 */
object PlayerSymbols {
    /**
     * ORed into the accent so the tint is always fully opaque; an accent of 0x00336699 becomes
     * 0xFF336699.
     */
    private const val OPAQUE = 0xFF000000.toInt()

    /**
     * Symbols other than play/pause always take the accent, while play/pause ignores the accent
     * and uses one of two fixed colours. The playing colour is used only when playing is exactly
     * true, so an unknown (null) state falls to the other colour.
     */
    fun symbolTint(playPause: Boolean, playing: Boolean?, accent: Int): Int =
        when {
            !playPause -> OPAQUE or accent
            playing == true -> PlayerLook.PAUSE_RED
            else -> PlayerLook.PLAY_GREEN
        }

    /**
     * Compares text content, so different CharSequence types with the same text match. A null or
     * empty value on either side never matches, so a button without a description is not mistaken
     * for play/pause when that description is absent too.
     */
    fun isPlayPause(button: CharSequence?, playPause: CharSequence?): Boolean {
        if (button.isNullOrEmpty() || playPause.isNullOrEmpty()) return false
        return button.toString() == playPause.toString()
    }

    /**
     * Each renderer installs on its own: a failure such as a missing class counts that side as 0
     * without stopping the other. Returns the total number of hooks placed.
     */
    fun install(loader: ClassLoader): Int {
        val view = runCatching { installViews(loader) }.getOrDefault(0)
        val compose = runCatching { installCompose(loader) }.getOrDefault(0)
        XposedBridge.log(
            "RalveTo music player symbols (One UI 7 to 8.5): $view view hook(s), $compose Compose hook(s)",
        )
        return view + compose
    }

    private fun installViews(loader: ClassLoader): Int {
        val panelClass = Class.forName(PANEL, false, loader)
        var hooks = 0
        for (method in panelClass.declaredMethods) {
            if (method.name != "bind") continue
            val params = method.parameterTypes
            if (params.size != 2) continue
            // Matches the first parameter by simple name only, so the hook does not depend on the
            // package of that type.
            if (params[0].simpleName != MEDIA_DATA) continue
            if (runCatching { XposedBridge.hookMethod(method, Bind) }.isSuccess) hooks++
        }
        return hooks
    }

    private fun installCompose(loader: ClassLoader): Int {
        val buttonsClass = Class.forName(COMPOSE_BUTTONS, false, loader)
        var buttonHooks = 0
        var playingHooks = 0
        for (method in buttonsClass.declaredMethods) {
            val params = method.parameterTypes
            // Semantic buttons methods get the scope hook together with the index of their
            // MediaButton parameter, so the scope can hold the buttons object; methods without
            // that parameter are skipped.
            if ((PlayerButtons.isComposable(method.name, SEMANTIC_BUTTONS) || method.name == SEMANTIC_BUTTONS)) {
                val index = params.indexOfFirst { it.simpleName == MEDIA_BUTTON }
                if (index < 0) continue
                if (runCatching { XposedBridge.hookMethod(method, Semantic(index)) }.isSuccess) buttonHooks++
            } else if (method.name == ALL_BUTTONS && params.firstOrNull()?.simpleName == MEDIA_DATA) {
                if (runCatching { XposedBridge.hookMethod(method, Playing) }.isSuccess) playingHooks++
            }
        }
        // Without a semantic buttons scope the tint hook never acts, so nothing else is hooked.
        if (buttonHooks == 0) return 0

        val painterClass = Class.forName(DRAWABLE_PAINTER, false, loader)
        // hookAllMethods hooks every overload and returns the set of hooks placed, so its size is
        // the count.
        val painterHooks = XposedBridge.hookAllMethods(painterClass, "rememberDrawablePainter", Painter).size

        val filtersClass = Class.forName(FILTERS, false, loader)
        var tintHooks = 0
        for (method in filtersClass.declaredMethods) {
            val params = method.parameterTypes
            // The colour is taken to be the first primitive long parameter; a tint method without
            // one is not hooked.
            val colourAt = params.indexOfFirst { it == Long::class.javaPrimitiveType }
            if (method.name.startsWith("tint") && colourAt >= 0) {
                if (runCatching { XposedBridge.hookMethod(method, Tint(colourAt)) }.isSuccess) tintHooks++
            }
        }
        return buttonHooks + playingHooks + painterHooks + tintHooks
    }

    /**
     * Returns null when the theme link does not use glyph art or has no media text colour, and
     * every hook treats null as "leave the stock tint alone". Night mode is read from the system
     * configuration on each call, so every bind or scope picks the current light or dark value.
     */
    private fun accentNow(): Int? {
        val link = ThemeLinkReader.link
        if (!link.usesGlyphArt) return null
        val night = Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return link.mediaText?.pick(night)
    }

    // Bitmap art counts as the pack's own while the theme link uses tile colours.
    private fun isPackArt(drawable: Drawable?) = drawable is BitmapDrawable && ThemeLinkReader.link.tileColours

    /**
     * Reads a field reflectively, searching the class and then each superclass, so inherited
     * fields are found. It returns null for a null owner or a name no class declares, which lets
     * calls be chained as field(field(a, x), y).
     */
    private fun field(owner: Any?, name: String): Any? {
        if (owner == null) return null
        var c: Class<*>? = owner.javaClass
        while (c != null) {
            val f = runCatching { c.getDeclaredField(name) }.getOrNull()
            if (f != null) {
                f.isAccessible = true
                return f.get(owner)
            }
            c = c.superclass
        }
        return null
    }

    /**
     * Breadth-first walk that collects every ImageButton under root, including root itself; a null
     * root gives an empty list.
     */
    private fun buttonsOf(root: View?): List<ImageButton> {
        val out = mutableListOf<ImageButton>()
        val queue = ArrayDeque<View>()
        root?.let { queue.add(it) }
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            if (view is ImageButton) out.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) view.getChildAt(i)?.let(queue::add)
        }
        return out
    }

    /**
     * After SecMediaControlPanel.bind. Tints every button of the expanded transport
     * with the accent, play/pause (found by its content description) by the playing
     * state. Pack art, or no accent, gets the button's stock tint back.
     */
    private object Bind : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) = runCatching {
            val data = param.args.firstOrNull() ?: return@runCatching
            val holder = field(param.thisObject, "mViewHolder") ?: return@runCatching
            val container = field(holder, "expandedActionButtonsContainer") as? View ?: return@runCatching
            val buttons = buttonsOf(container)
            if (buttons.isEmpty()) return@runCatching

            val accent = accentNow()
            // Stays null if the field is absent or not a Boolean, and symbolTint then gives
            // play/pause the not-playing colour.
            val isPlaying = field(data, "isPlaying") as? Boolean
            val playPauseDescription = field(
                field(field(data, "semanticActions"), "playOrPause"),
                "contentDescription",
            ) as? CharSequence

            for (button in buttons) {
                // The first tint seen for a button is kept as its stock tint and never
                // overwritten, so later binds that recolour it can still restore the original. The
                // map is weak, so buttons that are no longer referenced drop out.
                val stock = synchronized(stock) {
                    if (!stock.containsKey(button)) stock[button] = button.imageTintList
                    stock[button]
                }
                if (accent != null && !isPackArt(button.drawable)) {
                    val isPlayPause = isPlayPause(button.contentDescription, playPauseDescription)
                    button.imageTintList = ColorStateList.valueOf(symbolTint(isPlayPause, isPlaying, accent))
                } else if (button.imageTintList != stock) {
                    button.imageTintList = stock
                }
            }
        }.let {}
    }

    /**
     * beforeHookedMethod on rememberDrawablePainter. Remembers the drawable the
     * buttons are about to draw, so the tint hook can tell whose art it is deciding
     * for.
     */
    private object Painter : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) = runCatching {
            // Only the innermost open scope on this thread is updated; with no open scope nothing
            // is recorded.
            scopes.get()?.peekLast()?.drawable = param.args.firstOrNull() as? Drawable
        }.let {}
    }

    /**
     * Before MediaActionButtons. Records whether the media is playing, keyed by its
     * semantic actions, for the tint hook.
     */
    private object Playing : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) = runCatching {
            val data = param.args.firstOrNull() ?: return@runCatching
            val actions = field(data, "semanticActions") ?: return@runCatching
            val playing = field(data, "isPlaying") as? Boolean ?: return@runCatching
            // The key is the same semantic actions object that Semantic stores as Scope.buttons,
            // which lets Tint look it up. The weak map lets entries go once that object is no
            // longer referenced.
            synchronized(playingByButtons) { playingByButtons[actions] = playing }
        }.let {}
    }

    /**
     * call identifies the hooked invocation's argument array so the after hook closes only its own
     * scope; accent is captured once, when the scope opens.
     */
    private class Scope(val call: Array<Any?>, val buttons: Any?, val accent: Int?) {
        var drawable: Drawable? = null
    }

    private val stock = WeakHashMap<ImageButton, ColorStateList?>()
    private val playingByButtons = WeakHashMap<Any, Boolean>()
    /**
     * A stack per thread, because these calls nest during composition; the last element is the
     * innermost scope that the painter and tint hooks read.
     */
    private val scopes = object : ThreadLocal<ArrayDeque<Scope>>() {
        override fun initialValue() = ArrayDeque<Scope>()
    }

    /** Opens a scope for each semantic buttons call and closes it when the call returns. */
    private class Semantic(private val at: Int) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) = runCatching {
            scopes.get()?.addLast(Scope(param.args, param.args.getOrNull(at), accentNow()))
        }.let {}

        override fun afterHookedMethod(param: MethodHookParam) = runCatching {
            // Pops only if the top scope belongs to this call, compared by array identity, since
            // the before and after hooks share the same param and args array.
            scopes.get()?.let { if (it.peekLast()?.call === param.args) it.removeLast() }
        }.let {}
    }

    /**
     * Inside a semantic buttons scope with an accent, every tint colour is
     * redecided: the accent, or the playing colour for the play/pause icon. Pack
     * art gets no filter at all.
     */
    private class Tint(private val at: Int) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) = runCatching {
            val scope = scopes.get()?.peekLast() ?: return@runCatching
            val accent = scope.accent ?: return@runCatching
            // Calls whose colour slot does not hold a Long at runtime are left unchanged.
            if (param.args.getOrNull(at) !is Long) return@runCatching

            val icon = scope.drawable
            if (isPackArt(icon)) {
                // Setting the result before the call skips the tint factory and returns null, so
                // pack art is drawn with no filter.
                param.result = null
                return@runCatching
            }

            val playPause = field(field(scope.buttons, "playOrPause"), "icon") as? Drawable
            // Play/pause is matched by identity or by a shared constantState, so a separate
            // instance from the same source still counts. A null constantState on the play/pause
            // icon never matches by state, which keeps two null states from matching.
            val isPlayPause = icon != null && playPause != null &&
                (icon === playPause ||
                    (playPause.constantState != null && icon.constantState == playPause.constantState))
            // Without a recorded entry, isPlaying is null and play/pause takes the not-playing
            // colour. For example, an accent of 0x2196F3 on a skip icon gives 0xFF2196F3, which
            // ThemeLink.composeColor turns into the long that replaces the colour argument.
            val isPlaying = scope.buttons?.let { synchronized(playingByButtons) { playingByButtons[it] } }
            param.args[at] = ThemeLink.composeColor(symbolTint(isPlayPause, isPlaying, accent))
        }.let {}
    }

    const val PANEL = "com.android.systemui.media.SecMediaControlPanel"
    const val COMPOSE_BUTTONS = "com.android.systemui.samsung.quicksetting.ui.media.components.MediaActionButtonsKt"
    const val SEMANTIC_BUTTONS = "SemanticActionButtons"
    const val ALL_BUTTONS = "MediaActionButtons"

    private const val MEDIA_DATA = "MediaData"
    private const val MEDIA_BUTTON = "MediaButton"
    private const val DRAWABLE_PAINTER = "com.android.compose.ui.graphics.painter.DrawablePainterKt"
    private const val FILTERS = "androidx.compose.ui.graphics.ColorFilter\$Companion"
}
