/*
 * What the Device Care, launcher, camera and weather tests share: a walk over a view tree, and the
 * hooked app's own context and widget manager as its widget code sees them.
 */
package com.ralveto.qstiles.hooks

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

/** This view and every view below it, in tree order. */
fun View.tree(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

/** The hooked app's context: its package's resources name its widget views [ids]. */
class HostAppContext(base: Context, private val ids: Map<String, Int>) : ContextWrapper(base) {
    @Suppress("DEPRECATION")
    private val res = object : Resources(base.assets, base.resources.displayMetrics, base.resources.configuration) {
        override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
            ids[name].takeIf { defType == "id" } ?: super.getIdentifier(name, defType, defPackage)
    }

    override fun getResources(): Resources = res
}

/**
 * The app's widget manager. The framework's manager keeps the app's context in mContext; the
 * Robolectric shadow leaves it unset, so it is set here as the host would have it.
 */
fun widgetManager(host: Context): AppWidgetManager =
    AppWidgetManager.getInstance(host.applicationContext).also {
        AppWidgetManager::class.java.getDeclaredField("mContext").apply { isAccessible = true }.set(it, host)
    }
