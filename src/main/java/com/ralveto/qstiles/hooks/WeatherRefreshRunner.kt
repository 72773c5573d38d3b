/*
 * Runs one weather refresh, then reposts itself on the main handler at the currently selected
 * interval. It stops periodic refresh once the companion is inactive.
 */
package com.ralveto.qstiles.hooks

import android.content.Context

internal class WeatherRefreshRunner(
    private val appCtx: Context,
) : Runnable {
    override fun run() {
        if (!SamsungWeatherHooks.isCompanionActive()) {
            SamsungWeatherHooks.cancelPeriodicRefresh(appCtx)
            return
        }
        runCatching { SamsungWeatherHooks.triggerWeatherRefresh(appCtx) }
        val minutes = SamsungWeatherHooks.selectedRefreshIntervalMinutes(appCtx)
        val intervalMs = SamsungWeatherHooks.refreshIntervalMs(minutes)
        synchronized(SamsungWeatherHooks.refreshLock) {
            // Under the shared lock, it reposts only if it is still the registered runnable, so a
            // replaced or cancelled runner ends its own chain.
            if (SamsungWeatherHooks.scheduledRefreshRunnable === this) {
                SamsungWeatherHooks.scheduledIntervalMinutes = minutes
                SamsungWeatherHooks.mainHandler.postDelayed(this, intervalMs)
            }
        }
    }
}
