/*
 * Handles the refresh alarm broadcast. It cancels periodic refresh when the companion is inactive;
 * otherwise it dispatches a legacy and widget refresh, throttled through a shared timestamp.
 */
package com.ralveto.qstiles.hooks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class WeatherAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Falls back to the given context when it has no application context, and ignores a null
        // context.
        val appCtx = context?.applicationContext ?: context ?: return
        if (!SamsungWeatherHooks.isCompanionActive()) {
            SamsungWeatherHooks.cancelPeriodicRefresh(appCtx)
            return
        }
        val now = System.currentTimeMillis()
        // At most one dispatch per minute
        if (now - SamsungWeatherHooks.lastDispatchedRefreshMs < 60000L) {
            return
        }
        SamsungWeatherHooks.lastDispatchedRefreshMs = now
        SamsungWeatherHooks.dispatchLegacyAndWidgetRefresh(appCtx, now)
    }
}
