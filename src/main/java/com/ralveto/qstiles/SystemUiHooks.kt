/*
 * Installs the System UI hooks that TileColoursModule does not install itself, each in its own try
 * with a log line of its count, and registers the one change listener that refreshes them when the
 * theme link changes.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.hooks.LockscreenAodHooks
import com.ralveto.qstiles.hooks.NowBarHooks
import com.ralveto.qstiles.hooks.QsDetailPopupHooks
import com.ralveto.qstiles.TileColoursModule.Companion.installed
import de.robv.android.xposed.XposedBridge

object SystemUiHooks {

    fun install(loader: ClassLoader) {
        // Each installed call names a group and runs a block that returns how many hooks it
        // placed.
        installed("app tile art") { AppTileArt.install(loader) }
        installed("overlay tile art") { TileArtSwap.install() }
        installed("tile backgrounds") { QsTileBackground.install(loader) }
        installed("tile view backgrounds") { QsTileViewBackground.install(loader) }
        installed("bars") { QsBars.install(loader) }
        installed("brightness slider") { BrightnessSliderStops.install(loader) }
        installed("brightness volume track") { BrightnessSliderStops.installVolumeTrack(loader) }
        installed("volume bar") { VolumeBarStops.install(loader) }
        installed("volume track") { VolumeBarStops.installTrack(loader) }
        installed("music player symbols") { PlayerSymbols.install(loader) }
        // BatteryMarkArt reports success as a Boolean, turned here into a count of 1 or 0;
        // NotificationSmallIcons below is handled the same way.
        installed("battery marks") { if (BatteryMarkArt.install(loader)) 1 else 0 }
        installed("status bar art") { StatusBarArt.install(loader) }
        installed("lock screen status bar") { LockStatusBar.install(loader) }
        installed("notification small icons") { if (NotificationSmallIcons.install(loader)) 1 else 0 }
        installed("shade pill outlines") { ShadePillHooks.install(loader) }
        installed("QS detail popups") { QsDetailPopupHooks.install(loader) }
        installed("Now Bar") { NowBarHooks.install(loader) }
        installed("lock screen") {
            // The lock screen is recorded in ThemeLinkReader.installedHooks only when at least one
            // of its hooks was placed.
            LockscreenAodHooks.install(loader, false).also { if (it > 0) ThemeLinkReader.installedHooks.add("lockscreen") }
        }
        installed("Quick panel header") { QsHeader.install(loader) }
        // NotificationCardHooks has no refresh below, because its hook reads ThemeLinkReader on
        // every draw.
        installed("notification cards") { NotificationCardHooks.install(loader) }

        // Registered once, after every install has run; on each link change the refreshes below
        // run in list order.
        ThemeLinkReader.addChangeListener {
            for (refresh in listOf(
                AppTileArt::refresh, QsTileBackground::refresh, QsTileViewBackground::refresh,
                QsBars::refresh, BrightnessSliderStops::refresh, VolumeBarStops::refresh,
                VolumeNoteArt::refresh, BatteryMarkArt::refresh, StatusBarArt::refresh,
                LockStatusBar::refresh, NotificationSmallIcons::refresh, ShadePillHooks::refresh,
                QsHeader::refresh,
            )) {
                // Each refresh has its own try, so one that throws is logged and the rest still
                // run.
                try { refresh() } catch (t: Throwable) {
                    XposedBridge.log("RalveTo theme link: refresh failed ($t)")
                }
            }
        }
    }
}
