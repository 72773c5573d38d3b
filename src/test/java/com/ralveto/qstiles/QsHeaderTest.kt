package com.ralveto.qstiles

import android.graphics.Color
import android.widget.TextView
import androidx.compose.material3.TooltipState
import com.android.systemui.qs.buttons.QSSettingsButton
import com.android.systemui.shade.ui.composable.ShadeHeaderKt
import com.ralveto.qstiles.SystemUiHost.field
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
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
        ThemeLinkReader::class.java.getDeclaredMethod("notifyChanged").apply { isAccessible = true }.invoke(ThemeLinkReader)
        idleMain()
    }

    @Test
    fun headerDateAndButtonsTakeTheLinksColourFollowNightAndGetStockBack() {
        loadPackage("com.android.systemui")
        // What QsHeader's scan of System UI's dex hands over; the dex is absent here.
        QsHeader.hookHeaderClass(ShadeHeaderKt::class.java)
        QsHeader.hookHeaderClass(ShadeHeaderKt.`HeaderButton$1`::class.java)
        hostCall(app, "onCreate")
        val day = 0xFFFF8000.toInt()
        val night = 0xFF80C0FF.toInt()
        setLink(ThemeLink(qsHeader = ThemeLink.DayNight(day, night)))

        val stock = Color.WHITE
        val date = TextView(app)
        val applyStyle = ShadeHeaderKt::class.java.getDeclaredMethod("HeaderContainer\$applyStyle", TextView::class.java, Int::class.javaPrimitiveType)
        XposedBridge.invokeHooked(applyStyle, null, date, stock)
        val settings = QSSettingsButton(app)
        hostCall(settings, "onFinishInflate")
        val stockTint = ThemeLink.composeColor(Color.LTGRAY)
        val content = ShadeHeaderKt.`HeaderButton$1`(stockTint, object : TooltipState {})
        hostCall(content, "invoke", null, 0)
        assertEquals(day, date.currentTextColor)
        assertEquals(day, settings.imageTintList?.defaultColor)
        assertEquals(ThemeLink.composeColor(day), content.field("\$tint"))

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
        assertNull(settings.imageTintList)
        assertEquals(stockTint, content.field("\$tint"))
    }
}
