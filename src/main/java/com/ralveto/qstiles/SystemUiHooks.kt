/*
 * Installs the System UI hooks that TileColoursModule does not install itself, each in its own try
 * with a log line of its count, and registers the one change listener that refreshes them when the
 * theme link changes.
 */
package com.ralveto.qstiles

import com.ralveto.qstiles.hooks.LockscreenAodHooks
import com.ralveto.qstiles.hooks.NowBarHooks
import com.ralveto.qstiles.hooks.QsDetailPopupHooks
import de.robv.android.xposed.XposedBridge

object SystemUiHooks {

    fun install(loader: ClassLoader) {
        hook("app tile art") { AppTileArt.install(loader) }
        hook("overlay tile art") { TileArtSwap.install() }
        hook("tile backgrounds") { QsTileBackground.install(loader) }
        hook("tile view backgrounds") { QsTileViewBackground.install(loader) }
        hook("bars") { QsBars.install(loader) }
        hook("brightness slider") { BrightnessSliderStops.install(loader) }
        hook("brightness volume track") { BrightnessSliderStops.installVolumeTrack(loader) }
        hook("volume bar") { VolumeBarStops.install(loader) }
        hook("volume track") { VolumeBarStops.installTrack(loader) }
        hook("music player symbols") { PlayerSymbols.install(loader) }
        hook("battery marks") { if (BatteryMarkArt.install(loader)) 1 else 0 }
        hook("status bar art") { StatusBarArt.install(loader) }
        hook("lock screen status bar") { LockStatusBar.install(loader) }
        hook("notification small icons") { if (NotificationSmallIcons.install(loader)) 1 else 0 }
        hook("shade pill outlines") { ShadePillHooks.install(loader) }
        hook("QS detail popups") { QsDetailPopupHooks.install(loader) }
        hook("Now Bar") { NowBarHooks.install(loader) }
        hook("lock screen") {
            LockscreenAodHooks.install(loader, false).also { ThemeLinkReader.installedHooks.add("lockscreen") }
        }
        hook("Quick panel header") { QsHeader.install(loader) }
        hook("notification cards") { NotificationCardHooks.install(loader) }

        ThemeLinkReader.addChangeListener {
            for (refresh in listOf(
                AppTileArt::refresh, QsTileBackground::refresh, QsTileViewBackground::refresh,
                QsBars::refresh, BrightnessSliderStops::refresh, VolumeBarStops::refresh,
                VolumeNoteArt::refresh, BatteryMarkArt::refresh, StatusBarArt::refresh,
                LockStatusBar::refresh, NotificationSmallIcons::refresh, ShadePillHooks::refresh,
                QsHeader::refresh,
            )) {
                try { refresh() } catch (t: Throwable) {
                    XposedBridge.log("RalveTo theme link: refresh failed ($t)")
                }
            }
        }
    }

    private fun hook(what: String, install: () -> Int) {
        try {
            XposedBridge.log("RalveTo $what: ${install()} hook(s)")
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo $what: not hooked ($t)")
        }
    }
}
