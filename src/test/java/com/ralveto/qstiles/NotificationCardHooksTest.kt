package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import com.android.systemui.statusbar.notification.row.NotificationBackgroundView
import com.ralveto.qstiles.SystemUiHost.colourArt
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCardHooksTest {
    private val context = RuntimeEnvironment.getApplication()
    private val cardDay = ThemeLinkReader::class.java.getDeclaredField("cardDay").apply { isAccessible = true }

    @After
    fun noCardPicture() = cardDay.set(null, null)

    @Test
    fun cardBackgroundDrawsTheArtWithinItsBoundsAndTheOutlineOnItsEdge() {
        loadPackage("com.android.systemui")
        val outline = 0xFFE04040.toInt()
        setLink(ThemeLink(cardArt = true, cardAlpha = 200,
            cardOutline = CardOutlineStyle(thicknessDp = 2, colours = ThemeLink.DayNight(outline, 0))))
        // The reader keeps the decoded card picture beside the link.
        cardDay.set(null, colourArt(64))
        val view = NotificationBackgroundView(context).apply {
            setActualHeight(100)
            setRadius(16f, 16f)
            measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY))
            layout(0, 0, 200, 120)
        }
        val canvas = SystemUiHost.HostCanvas(Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888))

        hostCall(view, "draw", canvas, ColorDrawable(Color.DKGRAY), types = arrayOf(Canvas::class.java, Drawable::class.java))

        val drawn = shadowOf(canvas).description
        assertTrue(drawn, drawn.contains("Bitmap (64 x 64) at (0.0,0.0) with height=100.0 and width=200.0 taken from Rect(0, 16 - 64, 48)"))
        val shadow = shadowOf(canvas)
        assertEquals(1, shadow.pathPaintHistoryCount)
        val paint = shadow.getDrawnPathPaint(0)
        assertEquals(outline, paint.color)
        assertEquals(Paint.Style.STROKE, paint.style)
        val edge = RectF().also { shadow.getDrawnPath(0).computeBounds(it, true) }
        // A 2 px stroke on a line 1 px inside the card: its outer edge is the card's edge.
        assertEquals(RectF(1f, 1f, 199f, 99f), edge)
        assertEquals(2f, paint.strokeWidth)
    }
}
