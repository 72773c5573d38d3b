package com.ralveto.qstiles

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import org.robolectric.RuntimeEnvironment

/**
 * System UI's context as the hooked app holds it: its resources name System UI's drawables (here
 * the pack's bitmaps) and view ids, which the module's own resources do not hold.
 */
class SystemUiContext(drawables: Map<String, Bitmap> = emptyMap(), ids: List<String> = emptyList()) :
    ContextWrapper(RuntimeEnvironment.getApplication()) {
    private val res = SystemUiResources(baseContext.resources, drawables, ids)

    override fun getResources(): Resources = res
    override fun getApplicationContext(): Context = this

    /** The id System UI gives [name]. */
    fun id(name: String): Int = SystemUiResources.id(name)
}

@Suppress("DEPRECATION")
private class SystemUiResources(base: Resources, private val drawables: Map<String, Bitmap>, ids: List<String>) :
    Resources(base.assets, base.displayMetrics, base.configuration) {
    private val names = (drawables.keys + ids).toSet()

    override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        if (defPackage == "com.android.systemui" && name in names) id(name) else 0

    override fun getResourceEntryName(resid: Int): String =
        NAMES.getOrNull(resid - FIRST)?.takeIf { it in names } ?: super.getResourceEntryName(resid)

    override fun getDrawable(id: Int, theme: Theme?): Drawable =
        drawables[NAMES.getOrNull(id - FIRST)]?.let { BitmapDrawable(this, it) } ?: super.getDrawable(id, theme)

    companion object {
        const val FIRST = 0x7f7e0000

        /** System UI's names in the order they got their ids: one id per name in the process. */
        private val NAMES = mutableListOf<String>()

        fun id(name: String): Int = synchronized(NAMES) {
            FIRST + NAMES.indexOf(name).takeIf { it >= 0 }.let { it ?: NAMES.size.also { NAMES += name } }
        }
    }
}
