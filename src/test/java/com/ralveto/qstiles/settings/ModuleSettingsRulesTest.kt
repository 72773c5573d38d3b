/*
 * Pins the pure rules that the screen and the provider share. These rules are the half-dp snapping
 * and clamping of widths, the mapping between slider positions and widths, and the exact-name
 * check on writer packages.
 */
package com.ralveto.qstiles.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModuleSettingsRulesTest {
    @Test
    fun widthsSnapToTheHalfDpGridWithinRangeAndStockMeansNoOverride() {
        // Rounds to the nearest half dp: 1.3 goes to 1.5 and 1.2 to 1.0. Values out of range clamp
        // to 0 or 4.
        assertEquals(1.5f, ModuleSettings.clampOutline(1.3f))
        assertEquals(1f, ModuleSettings.clampOutline(1.2f))
        assertEquals(4f, ModuleSettings.clampOutline(7f))
        assertEquals(0f, ModuleSettings.clampOutline(-0.3f))
        // Non-finite input falls back to the stock width instead of clamping to an end.
        for (odd in floatArrayOf(Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY)) {
            assertEquals(ModuleSettings.STOCK_OUTLINE_DP, ModuleSettings.clampOutline(odd))
        }

        assertNull(ModuleSettings.outlineOverride(null))
        // 1.2 snaps to the stock 1 dp, so no override is applied. Zero is a real override that
        // turns the outline off.
        assertNull(ModuleSettings.outlineOverride(1.2f))
        assertEquals(0f, ModuleSettings.outlineOverride(0f))
        assertEquals(4f, ModuleSettings.outlineOverride(9f))
    }

    @Test
    fun sliderPositionsCoverTheRangeAndRoundTrip() {
        assertEquals(8, ModuleSettings.steps)
        assertEquals(ModuleSettings.MIN_OUTLINE_DP, ModuleSettings.dpAt(0))
        assertEquals(ModuleSettings.MAX_OUTLINE_DP, ModuleSettings.dpAt(ModuleSettings.steps))
        // Every position maps to a width that maps back to the same position, so the slider never
        // drifts when it is redrawn from storage.
        for (p in 0..ModuleSettings.steps) assertEquals(p, ModuleSettings.position(ModuleSettings.dpAt(p)))
        assertEquals(ModuleSettings.position(ModuleSettings.STOCK_OUTLINE_DP), ModuleSettings.position(Float.NaN))
        assertEquals(ModuleSettings.steps, ModuleSettings.position(12f))
        // Positions below 0 clamp to the minimum width, and widths above 4 dp clamp to the top
        // position.
        assertEquals(0f, ModuleSettings.dpAt(-3))
    }

    @Test
    fun onlyTheCompanionPackagesMayWrite() {
        // Only the exact package name passes. This app itself, a name with an extra suffix and a
        // missing name are all refused.
        assertTrue(ModuleSettings.acceptsWriter("com.ralveto.themer"))
        assertFalse(ModuleSettings.acceptsWriter("com.ralveto.qstiles"))
        assertFalse(ModuleSettings.acceptsWriter("com.ralveto.themer.fake"))
        assertFalse(ModuleSettings.acceptsWriter(null))
    }
}
