/*
 * Decides whether tile hooking counts as working: any painter or view hook suffices, but compose
 * tiles need a painter hook, so (0, 3, true) is false.
 */
package com.ralveto.qstiles

object TileCoverage {
    const val COMPOSE_TILE_ICON =
        "com.android.systemui.samsung.quicksetting.ui.tiles.QSIconKt"

    // Some tile hook has to have landed; with compose tiles it has to be a painter hook.
    fun reportsTiles(painterHooks: Int, viewHooks: Int, composeTiles: Boolean) =
        (painterHooks > 0 || viewHooks > 0) &&
            (!composeTiles || painterHooks > 0)
}
