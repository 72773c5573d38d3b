/*
 * What the status bar, notification and header tests share: System UI's own resources and context
 * (absent here), a canvas whose clips answer as a drawing host's do, and host calls that reach a
 * hooked inner call the way the hooked app's own code would.
 */
package com.ralveto.qstiles

import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPackageManager
import java.lang.reflect.Member

/** System UI's side of the stage, absent here. */
object SystemUiHost {
    const val PACKAGE = "com.android.systemui"

    /** A value as a RalveTo System UI overlay resolves it. */
    const val OVERLAY_VALUE = "frro:///data/resource-cache/android-RalveTo_com_android_systemui-1.frro?offset=0&size=64"

    /**
     * Stands for System UI's resource table, absent here: named drawables and ids of com.android.systemui,
     * each drawable's value resolved from [overlay].
     */
    class Resources(base: android.content.res.Resources = RuntimeEnvironment.getApplication().resources) :
        android.content.res.Resources(base.assets, base.displayMetrics, base.configuration) {
        private val entries = HashMap<Int, Pair<String, String>>()
        private val pictures = HashMap<Int, Bitmap>()
        var overlay: String = OVERLAY_VALUE

        fun drawable(name: String, picture: Bitmap): Int = add("drawable", name).also { pictures[it] = picture }

        fun id(name: String): Int = add("id", name)

        private fun add(type: String, name: String): Int = (0x7f7f0001 + entries.size).also { entries[it] = type to name }

        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
            if (defPackage != PACKAGE) super.getIdentifier(name, defType, defPackage)
            else entries.entries.firstOrNull { it.value == defType to name }?.key ?: 0

        override fun getResourcePackageName(resid: Int): String =
            if (resid in entries) PACKAGE else super.getResourcePackageName(resid)
        override fun getResourceTypeName(resid: Int): String = entries[resid]?.first ?: super.getResourceTypeName(resid)
        override fun getResourceEntryName(resid: Int): String = entries[resid]?.second ?: super.getResourceEntryName(resid)

        override fun getValue(id: Int, outValue: TypedValue, resolveRefs: Boolean) {
            if (id !in pictures) return super.getValue(id, outValue, resolveRefs)
            outValue.type = TypedValue.TYPE_STRING
            outValue.string = overlay
        }

        override fun getDrawable(id: Int, theme: Theme?): Drawable =
            pictures[id]?.let { BitmapDrawable(this, it) } ?: super.getDrawable(id, theme)
    }

    /** System UI's context: its package name and resources, the package installed with them. */
    fun context(resources: android.content.res.Resources): Context {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = PACKAGE }
        })
        ShadowPackageManager.resources[PACKAGE] = resources
        return object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getPackageName() = PACKAGE
            override fun getResources() = resources
        }
    }

    /** A colourful picture, [size] square. */
    fun colourArt(size: Int = 24): Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
        val colours = intArrayOf(0xFFFF0000.toInt(), 0xFF00C000.toInt(), 0xFF0000FF.toInt(), 0xFFFFC000.toInt())
        for (x in 0 until size) for (y in 0 until size) setPixel(x, y, colours[(x * 4 / size + y * 4 / size) % 4])
    }

    /** Legacy graphics answers every clip as empty; a drawing host's canvas answers whether any area is left. */
    class HostCanvas(bitmap: Bitmap) : Canvas(bitmap) {
        override fun clipPath(path: Path): Boolean = super.clipPath(path).let { !path.isEmpty }
        override fun clipRect(left: Int, top: Int, right: Int, bottom: Int): Boolean =
            super.clipRect(left, top, right, bottom).let { right > left && bottom > top }
    }

    /**
     * Calls [outer] on [target] through its hooks, with [inner] in place of its own body: the stand-in host
     * reaches only the call it is handed, so the calls the hooked app makes inside are played here, through
     * their hooks too.
     */
    fun hostCallWithin(outer: Member, target: Any, vararg args: Any?, inner: () -> Unit): Any? {
        val body = object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                inner()
                param.result = null
            }
        }
        XposedBridge.hookMethod(outer, body)
        try {
            return XposedBridge.invokeHooked(outer, target, *args)
        } finally {
            XposedBridge.unhookMethod(outer, body)
        }
    }

    /** A field of a host stand-in, read as the test's eyes. */
    fun Any.field(name: String): Any? = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
}
