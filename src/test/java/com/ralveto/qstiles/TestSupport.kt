/*
 * What the tests share: they begin behind the companion's trust check by setting the reader's link
 * directly, and play the hooked app through the Xposed stand-in's host call.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Sets the link the reader shows, as a read from a trusted companion would. */
fun setLink(link: ThemeLink) {
    ThemeLinkReader::class.java.getDeclaredField("link").apply { isAccessible = true }.set(null, link)
}

/** Sets the bar-track pictures the reader shows, as read from a trusted companion: their refs and the decoded pictures. */
internal fun setBarTracks(refs: BarTrackRefs, pictures: Map<String, Bitmap>) {
    ThemeLinkReader::class.java.getDeclaredField("trackRefs").apply { isAccessible = true }.set(null, refs)
    ThemeLinkReader::class.java.getDeclaredField("tracks").apply { isAccessible = true }.set(null, pictures)
}

/** A fresh process: no hooks, the stock link with no bar tracks; then the host loads [pkg] into it. */
fun loadPackage(pkg: String) {
    XposedBridge.clearHooks()
    (TileColoursModule::class.java.getDeclaredField("appHooked").apply { isAccessible = true }
        .get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
    setLink(ThemeLink.NONE)
    setBarTracks(BarTrackRefs(), emptyMap())
    val app = RuntimeEnvironment.getApplication()
    TileColoursModule().handleLoadPackage(XC_LoadPackage.LoadPackageParam(pkg, app.classLoader))
}

/** Calls [name] on [target] as the hooked app would, through every hook on it. */
fun hostCall(target: Any, name: String, vararg args: Any?, types: Array<Class<*>>? = null): Any? {
    var cls: Class<*>? = target.javaClass
    while (cls != null) {
        val m = cls.declaredMethods.firstOrNull {
            it.name == name && (types?.contentEquals(it.parameterTypes) ?: (it.parameterCount == args.size))
        }
        if (m != null) return XposedBridge.invokeHooked(m, target, *args)
        cls = cls.superclass
    }
    error("no method $name on ${target.javaClass}")
}

/** Calls [member] through its hooks with [args] kept, so the arguments the original got can be read. */
fun invokeKeeping(member: java.lang.reflect.Member, args: Array<Any?>) {
    // Called through reflection: a spread would hand the hooks a copy of the array.
    XposedBridge::class.java.getMethod("invokeHooked", java.lang.reflect.Member::class.java, Any::class.java, Array<Any>::class.java)
        .invoke(null, member, null, args)
}

/** Runs what the hooks posted to the main thread. */
fun idleMain() = ShadowLooper.idleMainLooper()
