package com.ralveto.qstiles

import androidx.compose.foundation.BorderKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import com.android.systemui.SystemUIApplication
import com.ralveto.qstiles.settings.ModuleSettings
import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = SystemUIApplication::class)
class QsOutlineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val border = BorderKt::class.java.getMethod(
        "border", Modifier::class.java, Float::class.javaPrimitiveType, Long::class.javaPrimitiveType, Shape::class.java,
    )

    private fun field(name: String) = QsOutline::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** A new System UI process: the outline reader has not started, holds no width and no colours. */
    private fun freshProcess() {
        field("started").set(null, false)
        field("width").set(null, null)
        field("coloursMode").set(null, -1)
    }

    /** Waits until the reads the hook handed to its worker thread have run. */
    private fun awaitReads() {
        (field("worker").get(null) as ScheduledExecutorService).submit {}.get(10, TimeUnit.SECONDS)
    }

    /** A Compose border call in System UI, through every hook on it. */
    private fun drawBorder(width: Float, colour: Long) =
        XposedBridge.invokeHooked(border, null, null, width, colour, null) as BorderKt.Drawn

    @Test
    fun systemUiDrawsThePanelOutlineAtTheModulesStoredWidth() {
        freshProcess()
        ModuleSettings.setOutlineWidth(context, 2.5f)
        loadPackage("com.android.systemui")
        assertTrue(XposedBridge.hooksOf(border).isNotEmpty())
        val panel = ThemeLink.composeColor(SystemUIApplication.TILE_OUTLINE)

        // The first border starts the settings read; the next ones draw at the stored width.
        drawBorder(1f, panel)
        awaitReads()
        assertEquals(2.5f, drawBorder(1f, panel).width)
        assertEquals(panel, drawBorder(1f, panel).color)
        // Borders in other colours are not the tile outline.
        assertEquals(1f, drawBorder(1f, ThemeLink.composeColor(0xFF00FF00.toInt())).width)

        // A change in the module's screen reaches System UI without a restart.
        ModuleSettings.setOutlineWidth(context, 3f)
        idleMain()
        awaitReads()
        assertEquals(3f, drawBorder(1f, panel).width)
    }

    @Test
    fun onlyTheComposeBorderOverloadIsRewrittenAndOnlyFromTheModulesProvider() {
        val modifier = "androidx.compose.ui.Modifier"
        val shape = "androidx.compose.ui.graphics.Shape"
        assertEquals(1 to 2, QsOutline.slotsOf(listOf(modifier, "float", "long", shape)))
        assertNull(QsOutline.slotsOf(listOf(modifier, "androidx.compose.foundation.BorderStroke", shape)))
        assertNull(QsOutline.slotsOf(listOf(modifier, "float", "androidx.compose.ui.graphics.Brush", shape)))
        assertNull(QsOutline.slotsOf(listOf(modifier, "float", "long", "java.lang.Object")))

        // A zero width hides the outline and leaves the stock width; any other width replaces it.
        assertEquals(1f to 0L, QsOutline.outline(0f, 1f, 7L shl 32))
        assertEquals(2f to (7L shl 32), QsOutline.outline(2f, 1f, 7L shl 32))

        // A provider of another package, or no answer, gives no width and asks again.
        assertEquals(null to true, QsOutline.outcome("com.example.settings", true, 2f))
        assertEquals(null to true, QsOutline.outcome("com.ralveto.qstiles", false, null))
        assertEquals(null to false, QsOutline.outcome("com.ralveto.qstiles", true, ModuleSettings.STOCK_OUTLINE_DP))
        assertEquals(2f to false, QsOutline.outcome("com.ralveto.qstiles", true, 2f))
    }
}
