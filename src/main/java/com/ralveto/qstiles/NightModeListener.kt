/*
 * Follows light/dark switches from configuration changes. Only a change in the night bit, compared
 * with QsHeader.lastNight, triggers a header refresh, and that refresh is posted to the main
 * looper.
 */
package com.ralveto.qstiles

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import de.robv.android.xposed.XposedBridge

/**
 * Watches the device's light↔dark switch and refreshes the quick panel header on
 * the main thread when it changes.
 */
class NightModeListener : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) {
        try {
            val night = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            // Other configuration changes, such as rotation, keep the same night value and return
            // here. lastNight is updated before the post, so a repeated callback with the same
            // mode does not refresh twice.
            if (night == QsHeader.lastNight) return
            QsHeader.lastNight = night
            Handler(Looper.getMainLooper()).post { QsHeader.refresh() }
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo Quick panel header: mode switch not followed ($t)")
        }
    }

    override fun onLowMemory() {}
}
