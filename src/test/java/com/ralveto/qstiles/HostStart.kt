/*
 * The start: plays the Xposed host's part under Robolectric (the Android host). It loads the class
 * that assets/xposed_init names, hands it each package of R.array.xposed_scope, and opens the
 * module app's launcher screen. Run by the README's start command; left out of the test run.
 */
package com.ralveto.qstiles

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralveto.qstiles.settings.ModuleSettingsActivity
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.callbacks.XC_LoadPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val entry = app.assets.open("xposed_init").bufferedReader().use { it.readLine().trim() }
        val module = Class.forName(entry).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        for (pkg in app.resources.getStringArray(R.array.xposed_scope)) {
            println("== Xposed host: loading $pkg")
            module.handleLoadPackage(XC_LoadPackage.LoadPackageParam(pkg, app.classLoader))
        }
        println("== Launcher: ${ModuleSettingsActivity::class.java.name}")
        val screen = Robolectric.buildActivity(ModuleSettingsActivity::class.java).setup().get()
        printTexts(screen.window.decorView)
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
