/*
 * Tests the shade header hooks and the rules behind them. The date text, the settings button and a
 * Compose header button first show their stock colours. They then take the link's day colour, move
 * to its night colour on a night configuration change, and return to stock when the link goes back
 * to NONE. A second test checks QsHeaderRules: how hook targets are matched by name and parameter
 * types, and how each draw chooses between keeping, painting and restoring.
 */
package com.ralveto.qstiles

import android.graphics.Color
import android.widget.TextView
import androidx.compose.material3.TooltipState
import com.android.systemui.qs.buttons.QSSettingsButton
import com.android.systemui.shade.ui.composable.ShadeHeaderKt
import com.ralveto.qstiles.SystemUiHost.field
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QsHeaderTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The reader shows [link] and tells its change listeners, on the main thread. */
    private fun linkChanged(link: ThemeLink) {
        setLink(link)
        // notifyChanged is private, so it is reached by reflection; idleMain then runs whatever it
        // posted to the main thread.
        ThemeLinkReader::class.java.getDeclaredMethod("notifyChanged").apply { isAccessible = true }.invoke(ThemeLinkReader)
        idleMain()
    }

    @Test
    fun headerDateAndButtonsTakeTheLinksColourFollowNightAndGetStockBack() {
        loadPackage("com.android.systemui")
        // What QsHeader's scan of System UI's dex hands over; the dex is absent here.
        QsHeader.hookHeaderClass(ShadeHeaderKt::class.java)
        QsHeader.hookHeaderClass(ShadeHeaderKt.`HeaderButton$1`::class.java)
        // Played through the hooks so that the module's start runs in this process before the
        // header views exist.
        hostCall(app, "onCreate")
        val day = 0xFFFF8000.toInt()
        val night = 0xFF80C0FF.toInt()

        // System UI builds its header before the reader has read the link.
        val stock = Color.WHITE
        val date = TextView(app)
        val applyStyle = ShadeHeaderKt::class.java.getDeclaredMethod("HeaderContainer\$applyStyle", TextView::class.java, Int::class.javaPrimitiveType)
        // The static applyStyle is called through its hooks with stock white, as System UI would
        // when styling the date; under the stock link the date stays white.
        XposedBridge.invokeHooked(applyStyle, null, date, stock)
        val settings = QSSettingsButton(app)
        hostCall(settings, "onFinishInflate")
        val stockTint = ThemeLink.composeColor(Color.LTGRAY)
        val content = ShadeHeaderKt.`HeaderButton$1`(stockTint, object : TooltipState {})
        // Each invoke stands for the button being composed again; after each one, the $tint field
        // shows the tint the hooks left, so the test invokes again after every link or mode change
        // before reading it.
        hostCall(content, "invoke", null, 0)
        assertEquals(stock, date.currentTextColor)
        assertEquals(stockTint, content.field("\$tint"))

        linkChanged(ThemeLink(qsHeader = ThemeLink.DayNight(day, night)))
        hostCall(content, "invoke", null, 0)
        assertEquals(day, date.currentTextColor)
        assertEquals(day, settings.imageTintList?.defaultColor)
        assertEquals(ThemeLink.composeColor(day), content.field("\$tint"))

        // Robolectric is switched to night and the app is told of the new configuration; idleMain
        // runs what that change posted, and only then do the views show the night colour.
        RuntimeEnvironment.setQualifiers("+night")
        hostCall(app, "onConfigurationChanged", app.resources.configuration)
        idleMain()
        hostCall(content, "invoke", null, 0)
        assertEquals(night, date.currentTextColor)
        assertEquals(night, settings.imageTintList?.defaultColor)
        assertEquals(ThemeLink.composeColor(night), content.field("\$tint"))

        linkChanged(ThemeLink.NONE)
        hostCall(content, "invoke", null, 0)
        assertEquals(stock, date.currentTextColor)
        // The settings button had no tint list at the start, so giving back the stock look means
        // clearing it to null.
        assertNull(settings.imageTintList)
        assertEquals(stockTint, content.field("\$tint"))
    }

    @Test
    fun headerRules() {
        // applyStyle matches only by its full inner name together with the exact parameter order
        // TextView then int.
        assertTrue(QsHeaderRules.isApplyStyle("HeaderContainer\$applyStyle", listOf("android.widget.TextView", "int")))
        assertFalse(QsHeaderRules.isApplyStyle("applyStyle", listOf("android.widget.TextView")))
        assertFalse(QsHeaderRules.isApplyStyle("HeaderContainer\$applyStyle", listOf("int", "android.widget.TextView")))

        val function2 = listOf("kotlin.jvm.functions.Function2")
        val tooltip = "androidx.compose.material3.TooltipState"
        // Button content matches only a Function2 with exactly one long and a TooltipState; each
        // failing case below breaks exactly one of those.
        assertTrue(QsHeaderRules.isButtonContent(function2, listOf("long", tooltip)))
        assertFalse("two longs", QsHeaderRules.isButtonContent(function2, listOf("long", "long", tooltip)))
        assertFalse("no tooltip", QsHeaderRules.isButtonContent(function2, listOf("long")))
        assertFalse("not a two-argument lambda", QsHeaderRules.isButtonContent(listOf("kotlin.jvm.functions.Function1"), listOf("long", tooltip)))

        val ours = 0xFFFF8000.toInt()
        val other = 0xFF102030.toInt()
        // showsOurs holds only when the colour is not stateful and equals the link's colour; a
        // null link colour never counts as ours.
        assertTrue(QsHeaderRules.showsOurs(false, ours, ours))
        assertFalse("stateful colours are the host's", QsHeaderRules.showsOurs(true, ours, ours))
        assertFalse(QsHeaderRules.showsOurs(false, ours, null))
        // dateStep traced: a date already ours with an unchanged link colour is kept; a date
        // showing stock, or showing an older link colour, is painted; a painted date with no link
        // colour is restored; a date never painted with no link is kept.
        assertEquals(QsHeaderRules.DateStep.KEEP, QsHeaderRules.dateStep(true, ours, ours))
        assertEquals("stock shown", QsHeaderRules.DateStep.PAINT, QsHeaderRules.dateStep(false, Color.WHITE, ours))
        assertEquals("the link's colour changed", QsHeaderRules.DateStep.PAINT, QsHeaderRules.dateStep(true, other, ours))
        assertEquals("link gone", QsHeaderRules.DateStep.RESTORE, QsHeaderRules.dateStep(true, ours, null))
        assertEquals("never painted", QsHeaderRules.DateStep.KEEP, QsHeaderRules.dateStep(false, Color.WHITE, null))

        // buttonTint gives the link's tint when there is one, else the stock tint passed in: 7
        // stays 7, and a link of 9 gives 9.
        assertEquals(7L, QsHeaderRules.buttonTint(7L, null))
        assertEquals(9L, QsHeaderRules.buttonTint(7L, 9L))
    }
}
