/*
 * Draws the link's card art and card outline on System UI's notification background view, right
 * after the view draws its background drawable. The art is ThemeLinkReader.cardDay or cardNight at
 * link.cardAlpha, the outline link.cardOutline.
 */
package com.ralveto.qstiles

import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.view.View
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field

/**
 * Paints the theme link's card art and outline over each notification background by hooking that
 * view's draw.
 */
internal object NotificationCardHooks {

    private const val BACKGROUND_VIEW =
        "com.android.systemui.statusbar.notification.row.NotificationBackgroundView"

    /**
     * Loads the class uninitialised and hooks its draw(Canvas, Drawable); a missing class or
     * method throws out of install. Returns the hook count, which is 1.
     */
    fun install(loader: ClassLoader): Int {
        val cls = Class.forName(BACKGROUND_VIEW, false, loader)
        // Optional: without mCornerRadii, radii is null and the art is drawn with null radii.
        val radii = cls.declaredFields.firstOrNull { it.name == "mCornerRadii" }?.apply { isAccessible = true }
        val draw = cls.declaredMethods.first {
            it.name == "draw" && it.parameterTypes.contentEquals(arrayOf(Canvas::class.java, Drawable::class.java))
        }
        XposedBridge.hookMethod(draw, Draw(NotificationCardFrame.bind(cls, radii), radii))
        return 1
    }

    private class Draw(private val frame: NotificationCardFrame?, private val radii: Field?) : XC_MethodHook() {
        private val artwork = NotificationCardArtwork()

        override fun afterHookedMethod(param: MethodHookParam) {
            // Nothing is added over a background whose own draw threw.
            if (param.hasThrowable()) return
            val view = param.thisObject as? View ?: return
            val canvas = param.args[0] as? Canvas ?: return
            val background = param.args[1] as? Drawable ?: return
            try {
                val link = ThemeLinkReader.link
                // Read from the view on every draw, so a switch to or from night picks the other
                // art without a refresh.
                val night = (view.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
                val art = if (night) ThemeLinkReader.cardNight else ThemeLinkReader.cardDay
                // Art needs both the cardArt switch and a bitmap for this mode; the outline below
                // is drawn either way when a frame was bound.
                if (link.cardArt && art != null) {
                    artwork.draw(view, canvas, background, art, link.cardAlpha, frame, radii?.get(view) as? FloatArray)
                }
                // Drawn after the art, so the outline lies on top of it.
                frame?.draw(view, canvas, background, link.cardOutline, night)
            } catch (t: Throwable) {
                // Failures are only logged, so System UI's own draw still completes.
                XposedBridge.log("RalveTo notification cards: not drawn ($t)")
            }
        }
    }
}
