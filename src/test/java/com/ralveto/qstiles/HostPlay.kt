/*
 * What the detail, Now Bar and lock screen tests share: the host's own resources naming its view
 * ids, the host attaching a view through the hooks on View, and the reader telling its listeners
 * of a new link.
 */
package com.ralveto.qstiles

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import de.robv.android.xposed.XposedBridge

/** The hooked app's context: its resources name the ids its layouts give their views. */
class HostIds(base: Context) : ContextWrapper(base) {
    private val names = HashMap<Int, String>()
    private val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
        override fun getResourceEntryName(resid: Int): String = names[resid] ?: super.getResourceEntryName(resid)
    }

    override fun getResources(): Resources = res

    /** The host's id for [name]. */
    fun id(name: String): Int = names.entries.firstOrNull { it.value == name }?.key
        ?: (0x7f3f0000 + names.size).also { names[it] = name }
}

/** The host attaching [view]: View.onAttachedToWindow runs through its hooks. */
fun attach(view: View) {
    XposedBridge.invokeHooked(View::class.java.getDeclaredMethod("onAttachedToWindow"), view)
}

/** The reader shows a new [link] and tells its change listeners, as after a read from the companion. */
fun changeTheme(link: ThemeLink) {
    setLink(link)
    ThemeLinkReader::class.java.getDeclaredMethod("notifyChanged").apply { isAccessible = true }.invoke(ThemeLinkReader)
    idleMain()
}
