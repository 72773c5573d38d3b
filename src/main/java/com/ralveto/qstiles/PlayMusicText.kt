package com.ralveto.qstiles

import android.content.res.Configuration
import android.content.res.Resources
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Constructor

/**
 * Recolours the text of the empty media player. The colour is a constructor argument of one of the
 * player's synthetic lambdas, so that lambda is found by its parameter types rather than by a fixed
 * name: it takes the play-last-song helper and exactly one long.
 */
object PlayMusicText {

    /**
     * The synthetic lambdas of this class are probed by index, since their numbering is not fixed.
     */
    private const val PLAYER =
        "com.android.systemui.samsung.quicksetting.ui.tiles.OneUI90EmptyMediaPlayerKt"
    private const val HELPER = "SimplePlayLastSongHelper"
    /**
     * Indices 0 to 39 are tried. A missing index is skipped, not treated as the end.
     */
    private const val MAX_LAMBDAS = 40

    fun install(loader: ClassLoader): Int {
        var placed = 0
        for (index in 0 until MAX_LAMBDAS) {
            val type = runCatching {
                // The class is loaded without initialisation, so probing runs none of its static
                // code.
                Class.forName("$PLAYER\$\$ExternalSyntheticLambda$index", false, loader)
            }.getOrNull() ?: continue
            for (ctor in type.declaredConstructors) {
                val slot = colourSlot(ctor) ?: continue
                XposedBridge.hookMethod(ctor, Recolour(slot))
                placed++
            }
        }
        // The number of constructors hooked. 0 means no lambda matched.
        return placed
    }

    /** The 0-based slot of the colour, or null if this is not the empty player's lambda. */
    private fun colourSlot(ctor: Constructor<*>): Int? {
        val params = ctor.parameterTypes
        // The helper is matched by simple name, so its package does not matter.
        if (params.none { it.simpleName == HELPER }) return null
        return slotOf(params.map { it.name })
    }

    /** The colour is the only long among the parameters; any other count means not this lambda. */
    fun slotOf(typeNames: List<String>): Int? =
        typeNames.indices.filter { typeNames[it] == "long" }.singleOrNull()

    private class Recolour(private val slot: Int) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                // Night mode is read from the system configuration, not from the view's own
                // context.
                val dark = (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
                val colour = ThemeLinkReader.link.mediaTextColor(dark) ?: return
                // The argument is replaced only when it holds a Long. With no colour, the original
                // is kept.
                if (param.args.getOrNull(slot) is Long) param.args[slot] = colour
            }
        }
    }
}
