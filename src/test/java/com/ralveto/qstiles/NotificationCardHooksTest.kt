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
import com.ralveto.shared.NotificationOutlinePath
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

        val shadow = shadowOf(canvas)
        // The picture, cover-cropped, fills the card's bounds and nothing below them.
        assertTrue(shadow.description, shadow.description.contains("Bitmap (64 x 64) at (0.0,0.0) with height=100.0 and width=200.0 taken from Rect(0, 16 - 64, 48)"))
        assertEquals(1, shadow.pathPaintHistoryCount)
        val paint = shadow.getDrawnPathPaint(0)
        assertEquals(outline, paint.color)
        assertEquals(Paint.Style.STROKE, paint.style)
        val edge = RectF().also { shadow.getDrawnPath(0).computeBounds(it, true) }
        // A 2 px stroke on a line 1 px inside the card: its outer edge is the card's edge.
        assertEquals(RectF(1f, 1f, 199f, 99f), edge)
        assertEquals(2f, paint.strokeWidth)
    }

    @Test
    fun outlineStyleReadFromTheConfigRow() {
        val row = mapOf(
            "card_outline_source" to 2, "card_outline_edges" to 3, "card_outline_dp" to 4, "card_outline_transparency" to 30,
            "card_outline_day" to 0x80FF0000.toInt(), "card_outline_night" to 0xFF0000FF.toInt(),
            "card_outline_day_1" to 0xFF00FF00.toInt(), "card_outline_day_2" to 0,
        )
        val style = CardOutlineStyle.read(row::get)
        assertEquals(CardOutlineEdges.TOP_BOTTOM, style.edges)
        assertEquals(4, style.thicknessDp)
        assertEquals(30, style.transparency)
        // A day stop takes the day colour's alpha; an unset stop is dropped; night has no stops, so it borrows day's.
        assertEquals(listOf(0x80FF0000.toInt(), 0x8000FF00.toInt()), style.colours(false))
        assertEquals(listOf(0xFF0000FF.toInt(), 0xFF00FF00.toInt()), style.colours(true))

        // A missing or odd value gives the whole default group, never a mix.
        for ((key, value) in listOf("card_outline_source" to null, "card_outline_source" to 4, "card_outline_edges" to 5,
            "card_outline_dp" to 0, "card_outline_dp" to 13, "card_outline_transparency" to 101, "card_outline_night" to null)) {
            val odd = CardOutlineStyle.read((row + (key to value))::get)
            assertEquals("$key=$value", CardOutlineStyle(), odd)
            assertNull(odd.colours(false))
        }
    }

    @Test
    fun outlinePathStaysOnTheCardAndDrawsOnlyWhatItCan() {
        val card = RectF(0f, 0f, 200f, 100f)
        val radii = FloatArray(8) { 16f }
        fun drawn(placement: String, thickness: Float = 4f, corners: FloatArray = radii, colours: List<Int> = listOf(Color.RED),
                  path: NotificationOutlinePath = NotificationOutlinePath()): List<Pair<RectF, Paint.Style>> {
            val canvas = Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
            path.set(card, corners, thickness, placement)
            path.draw(canvas, colours)
            val shadow = shadowOf(canvas)
            return List(shadow.pathPaintHistoryCount) { i ->
                RectF().also { shadow.getDrawnPath(i).computeBounds(it, true) } to shadow.getDrawnPathPaint(i).style
            }
        }

        assertEquals(listOf(RectF(2f, 2f, 198f, 98f) to Paint.Style.STROKE), drawn("FULL"))
        assertEquals("a ring this thick is the whole card", listOf(card to Paint.Style.FILL), drawn("FULL", thickness = 60f))
        // Ribbons are filled and stay on their edge: the top one within the top half, the sides within the card.
        val (top, topStyle) = drawn("TOP").single()
        assertEquals(Paint.Style.FILL, topStyle)
        assertTrue("$top", top.top == 0f && top.bottom <= 50f && top.left >= 0f && top.right <= 200f)
        val (sides, _) = drawn("SIDES").single()
        assertTrue("$sides", card.contains(sides) && sides.height() > 50f)
        // Corners too large for the card are scaled down together, so the stroke still fits it.
        assertEquals(RectF(2f, 2f, 198f, 98f), drawn("FULL", corners = FloatArray(8) { 400f }).single().first)

        // Nothing is drawn from bad input, nor in transparent colours; a good set after a bad one draws again.
        val path = NotificationOutlinePath()
        assertEquals(emptyList<Any>(), drawn("FULL", corners = FloatArray(7) { 16f }, path = path))
        assertEquals(1, drawn("FULL", path = path).size)
        for (bad in listOf(drawn("FULL", thickness = Float.NaN), drawn("FULL", corners = FloatArray(8) { -1f }), drawn("RING"),
            drawn("FULL", colours = listOf(Color.TRANSPARENT, Color.TRANSPARENT)), drawn("FULL", colours = emptyList())))
            assertEquals(emptyList<Any>(), bad)
        assertEquals("a blend of colours draws once", 1, drawn("SIDES", colours = listOf(Color.RED, Color.BLUE)).size)
    }
}
