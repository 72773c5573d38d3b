/*
 * Restyles launcher UI inside the hooked process. A hook on View.onAttachedToWindow checks each
 * attached view's class and resource id names, then swaps in card backgrounds or badge styling
 * after saving the view's original state in a weak map. A second hook replaces the launcher's
 * notification-dot drawing with a custom shape and paint. A third returns the unwrapped bitmap
 * from icon normalization. Every hook reads ThemeLinkReader.link at call time, and on a settings
 * change every tracked view is restored from its snapshot and restyled if still attached.
 */
package com.ralveto.qstiles.hooks

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.TextView
import com.ralveto.qstiles.EnhancementLink
import com.ralveto.qstiles.ThemeLinkReader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

object LauncherHooks {

    /**
     * Snapshot of every property applyViewStyle may overwrite, taken before the first change so
     * restoreView can put the view back exactly.
     */
    private class SavedViewState(
        val background: Drawable?,
        val textColors: ColorStateList?,
        val scaleX: Float,
        val scaleY: Float
    )

    /**
     * Weak keys let detached views be collected without explicit removal; callers also lock the
     * map itself so the containsKey/put pair and the entry snapshot are atomic.
     */
    private val trackedViews = Collections.synchronizedMap(WeakHashMap<View, SavedViewState>())

    /**
     * Each hook group sits in its own runCatching, so a missing class or a signature mismatch
     * drops only that group; the return value counts the methods actually hooked.
     */
    fun install(classLoader: ClassLoader): Int {
        var hooked = 0
        runCatching {
            // Hooks View's own onAttachedToWindow, so any view that reaches it, including
            // subclasses calling super, is styled when it attaches.
            hooked += XposedBridge.hookAllMethods(View::class.java, "onAttachedToWindow", LauncherViewHook).size
        }

        /**
         * The listener is registered even if no hook succeeded; it undoes and reapplies styling
         * for every tracked view on each settings change.
         */
        ThemeLinkReader.addChangeListener { refreshTrackedViews() }

        runCatching {
            val rendererClass = Class.forName(
                "com.android.launcher3.icons.DotRenderer",
                false,
                classLoader
            )
            // The nested DrawParams class is looked up by its binary name, with '$' separating
            // outer and inner class.
            val paramsClass = Class.forName("${rendererClass.name}\$DrawParams", false, classLoader)
            val draw = rendererClass.getDeclaredMethod("draw", Canvas::class.java, paramsClass)
            val iconBounds = paramsClass.getField("iconBounds")
            val scale = paramsClass.getField("scale")
            // The hook is installed only when the shapes match what BadgeDrawHook reads: a void
            // draw, a Rect iconBounds and a primitive float scale, so Field.get and getFloat
            // cannot fail later on a type mismatch.
            if (draw.returnType == Void.TYPE &&
                iconBounds.type == Rect::class.java &&
                scale.type == java.lang.Float.TYPE
            ) {
                XposedBridge.hookMethod(draw, BadgeDrawHook(iconBounds, scale))
                hooked++
            }
        }

        /**
         * Either class may be missing in a given launcher; getOrDefault turns that into a count of
         * 0 instead of an exception.
         */
        listOf(
            "com.honeyspace.ui.common.iconview.IconViewImpl",
            "com.android.launcher3.icons.BaseIconFactory"
        ).forEach { className ->
            hooked += runCatching {
                val cls = Class.forName(className, false, classLoader)
                XposedBridge.hookAllMethods(
                    cls, "normalizeAndWrapToAdaptiveIcon", SkipForcedTrayHook
                ).size
            }.getOrDefault(0)
        }
        return hooked
    }

    private object SkipForcedTrayHook : XC_MethodHook() {
        /**
         * Runs after the original method, replacing its wrapped adaptive result with the plain
         * BitmapDrawable argument when launcherUnclipped is enabled.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val link = ThemeLinkReader.link
                if (!link.enhancements.active || !link.enhancements.launcherUnclipped) return
                // A thrown exception or a null result is passed through untouched, so the hook
                // never hides a failure of the original.
                if (param.hasThrowable() || param.result == null) return
                val method = param.method as? Method ?: return
                val bitmapDrawable = param.args.firstOrNull() as? BitmapDrawable ?: return
                // Возвращаем исходный BitmapDrawable вместо обёртки,
                // если возвращаемый тип метода это допускает.
                if (method.returnType.isInstance(bitmapDrawable)) {
                    param.result = bitmapDrawable
                }
            }
        }
    }

    private object LauncherViewHook : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            // Errors are swallowed so a styling failure can never break the view's attach path.
            runCatching {
                val view = param.thisObject as? View ?: return
                applyViewStyle(view)
            }
        }
    }

    private class BadgeDrawHook(
        private val iconBounds: Field,
        private val animationScale: Field
    ) : XC_MethodHook() {
        /**
         * Draws the custom badge first and then sets a null result, which makes Xposed skip the
         * original draw so the stock dot is not painted; any early return leaves the stock drawing
         * in place.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val link = ThemeLinkReader.link
                val e = link.enhancements
                if (!e.active || !e.badgeEnabled) return
                val canvas = param.args[0] as? Canvas ?: return
                val params = param.args[1] ?: return
                val bounds = iconBounds.get(params) as? Rect ?: return
                val scale = animationScale.getFloat(params)
                // Empty bounds or a non-finite, negative or above-2.5 scale falls back to the
                // stock draw.
                if (bounds.isEmpty || scale.isInfinite() || scale.isNaN() || scale < 0f || scale > 2.5f) {
                    return
                }
                // Night mode comes from the system configuration here, because the draw call gives
                // no view context.
                val night = (Resources.getSystem().configuration.uiMode and
                    Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                // A zero accent falls back to a fixed blue; secondary and the two fill
                // colours then fall back along the chain accent, then secondary.
                val accent =
                    e.accent(night).takeIf { it != 0 } ?: 0xFF4D8BFF.toInt()
                val secondary =
                    e.secondary(night).takeIf { it != 0 } ?: accent
                val fill = e.badgeBgColor.takeIf { it != 0 } ?: accent
                val fill2 = e.badgeBgColor2.takeIf { it != 0 } ?: secondary
                // The percent is clamped before use, e.g. 200 gives 1.4 and 50 gives 0.7.
                val scalePercent = e.badgeScalePercent.coerceIn(70, 140) / 100f
                // Radius is 14% of the shorter icon side, e.g. bounds 100x120 at 100% gives r =
                // 14.
                val r = minOf(bounds.width(), bounds.height()) * 0.14f * scalePercent
                // The centre sits 1.35r in from the chosen corner, e.g. r = 14 with the default
                // top-right gives right - 18.9 and top + 18.9; unknown positions resolve to
                // top-right.
                val cx = when (e.badgePosition) {
                    "bottom_left", "top_left" -> bounds.left + r * 1.35f
                    else -> bounds.right - r * 1.35f
                }
                val cy = when (e.badgePosition) {
                    "bottom_left", "bottom_right" -> bounds.bottom - r * 1.35f
                    else -> bounds.top + r * 1.35f
                }
                // At scale 0 nothing is drawn, yet the stock dot is still suppressed by the null
                // result below.
                if (scale > 0f) {
                    drawCustomBadgeShape(canvas, cx, cy, r * scale, e, fill, fill2)
                }
                param.result = null
            }
        }
    }

    /**
     * Рисует бейдж в выбранной форме вместо стокового кружка.
     * (cx,cy) - центр, r - радиус (уже умноженный на анимационный scale снаружи).
     */
    internal fun drawCustomBadgeShape(
        canvas: Canvas,
        cx: Float,
        cy: Float,
        r: Float,
        e: EnhancementLink,
        fill: Int,
        fill2: Int
    ) {
        // Non-finite or sub-pixel radii draw nothing, which also covers the start of the appear
        // animation.
        if (r.isInfinite() || r.isNaN() || r <= 0.5f) return
        val path = buildBadgePath(e.badgeShape, cx, cy, r)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
        // Each style sets either a flat colour or a diagonal gradient across the bounding square
        // from (cx-r, cy-r) to (cx+r, cy+r); unknown styles fall back to a solid fill.
        when (e.badgeStyle) {
            "solid" -> { paint.color = fill }
            "outlined" -> { paint.color = FrameworkUiHooks.withAlpha(fill, 95) }
            "gradient" -> {
                paint.shader = LinearGradient(
                    cx - r, cy - r, cx + r, cy + r,
                    fill,
                    fill2,
                    Shader.TileMode.CLAMP
                )
            }
            "glass" -> { paint.color = FrameworkUiHooks.withAlpha(fill, 205) }
            "neon" -> {
                // Neon uses a near-black body and gets its colour from a glow shadow in the fill
                // colour.
                paint.color = 0xE80A0D14.toInt()
                paint.setShadowLayer(r * 0.6f, 0f, 0f, fill)
            }
            "elevated" -> {
                paint.color = FrameworkUiHooks.blend(fill, Color.WHITE, 0.14f)
                paint.setShadowLayer(r * 0.45f, 0f, r * 0.2f, 0x66000000)
            }
            "dark_glow" -> {
                paint.shader = LinearGradient(
                    cx - r, cy - r, cx + r, cy + r,
                    FrameworkUiHooks.blend(0xFF0A0D16.toInt(), fill, 0.32f),
                    FrameworkUiHooks.blend(0xFF0A0D16.toInt(), fill2, 0.24f),
                    Shader.TileMode.CLAMP
                )
                paint.setShadowLayer(r * 0.55f, 0f, 0f, FrameworkUiHooks.withAlpha(fill, 0xC8))
            }
            "liquid_glass" -> {
                paint.shader = LinearGradient(
                    cx - r, cy - r, cx + r, cy + r,
                    intArrayOf(
                        FrameworkUiHooks.withAlpha(FrameworkUiHooks.blend(fill, Color.WHITE, 0.35f), 0xE1),
                        FrameworkUiHooks.withAlpha(fill, 0xC8),
                        FrameworkUiHooks.withAlpha(fill2, 0xDC)
                    ),
                    floatArrayOf(0f, 0.48f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            "sculpted" -> {
                paint.shader = LinearGradient(
                    cx - r, cy - r, cx + r, cy + r,
                    FrameworkUiHooks.blend(fill, Color.WHITE, 0.25f),
                    FrameworkUiHooks.blend(fill, Color.BLACK, 0.28f),
                    Shader.TileMode.CLAMP
                )
            }
            else -> { paint.color = fill }
        }
        canvas.drawPath(path, paint)
        // The liquid-glass highlight is a radial white fade offset toward the upper left and
        // clipped to the badge path. restoreToCount in finally keeps the canvas save stack
        // balanced even if drawing throws.
        if (e.badgeStyle == "liquid_glass") {
            val highlightR = (r * 0.72f).coerceAtLeast(0.5f)
            val save = canvas.save()
            try {
                canvas.clipPath(path)
                canvas.drawCircle(
                    cx - r * 0.28f,
                    cy - r * 0.32f,
                    highlightR,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        shader = RadialGradient(
                            cx - r * 0.28f, cy - r * 0.32f, highlightR,
                            intArrayOf(0xAAFFFFFF.toInt(), 0x22FFFFFF.toInt(), 0x00FFFFFF),
                            floatArrayOf(0f, 0.5f, 1f),
                            Shader.TileMode.CLAMP
                        )
                    }
                )
            } finally {
                canvas.restoreToCount(save)
            }
        }
        // Density is clamped to at least 1, so the border never shrinks below its dp value in
        // pixels.
        val densityScale = Resources.getSystem().displayMetrics.density.coerceAtLeast(1f)
        // Negative widths become 0, and some styles enforce a minimum outline, e.g. outlined with
        // 0 dp at density 2.75 still strokes 2.75 px.
        val strokeWidthPx = e.badgeBorderWidthDp.coerceAtLeast(0f).let {
            when (e.badgeStyle) {
                "outlined" -> maxOf(1f, it)
                "neon" -> maxOf(1f, it)
                "dark_glow" -> maxOf(0.8f, it)
                "liquid_glass" -> maxOf(0.8f, it)
                else -> it
            } * densityScale
        }
        val solidStrokeColor = e.badgeBorderColor.takeIf { it != 0 }
        // Branch order matters: styles with their own default outline colour are checked before
        // the generic configured-colour and glass cases.
        val strokePaintColor = when {
            e.badgeStyle == "neon" || e.badgeStyle == "outlined" -> solidStrokeColor ?: fill
            e.badgeStyle == "dark_glow" -> solidStrokeColor ?: FrameworkUiHooks.withAlpha(fill, 215)
            e.badgeStyle == "liquid_glass" -> solidStrokeColor ?: FrameworkUiHooks.withAlpha(Color.WHITE, 215)
            e.badgeBorderColor != 0 -> e.badgeBorderColor
            e.badgeStyle == "glass" -> FrameworkUiHooks.withAlpha(Color.WHITE, 160)
            else -> Color.TRANSPARENT
        }
        // The outline is drawn over the fill only when it has width and a non-transparent colour.
        if (strokeWidthPx > 0f && strokePaintColor != Color.TRANSPARENT) {
            canvas.drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = strokeWidthPx
                color = strokePaintColor
            })
        }
    }

    /**
     * Builds a closed path centred on (cx, cy) with extent about r; unknown shape names give a
     * circle. The pill is the exception and spans 2.48r by 1.8r.
     */
    internal fun buildBadgePath(shape: String, cx: Float, cy: Float, r: Float): Path {
        val path = Path()
        when (shape) {
            "shield" -> {
                path.moveTo(cx, cy - r)
                path.lineTo(cx + r * 0.9f, cy - r * 0.55f)
                path.lineTo(cx + r * 0.8f, cy + r * 0.3f)
                path.quadTo(cx + r * 0.4f, cy + r * 0.85f, cx, cy + r)
                path.quadTo(cx - r * 0.4f, cy + r * 0.85f, cx - r * 0.8f, cy + r * 0.3f)
                path.lineTo(cx - r * 0.9f, cy - r * 0.55f)
                path.close()
            }
            "rounded_square" -> {
                val rect = RectF(cx - r, cy - r, cx + r, cy + r)
                path.addRoundRect(rect, r * 0.35f, r * 0.35f, Path.Direction.CW)
            }
            "squircle" -> {
                val rect = RectF(cx - r, cy - r, cx + r, cy + r)
                path.addRoundRect(rect, r * 0.62f, r * 0.62f, Path.Direction.CW)
            }
            "pill" -> {
                val rect = RectF(cx - r * 1.24f, cy - r * 0.9f, cx + r * 1.24f, cy + r * 0.9f)
                path.addRoundRect(rect, r * 0.9f, r * 0.9f, Path.Direction.CW)
            }
            "diamond" -> {
                path.moveTo(cx, cy - r)
                path.lineTo(cx + r, cy)
                path.lineTo(cx, cy + r)
                path.lineTo(cx - r, cy)
                path.close()
            }
            "star" -> {
                // The star alternates ten vertices between radius r and 0.48r, 36 degrees apart,
                // starting straight up at -90 degrees; i = 1 lands at -54 degrees on the inner
                // radius.
                val spikes = 5
                for (i in 0 until spikes * 2) {
                    val angle = Math.toRadians(-90.0 + (360.0 / (spikes * 2)) * i)
                    val rad = if (i % 2 == 0) r else r * 0.48f
                    val x = cx + (rad * kotlin.math.cos(angle)).toFloat()
                    val y = cy + (rad * kotlin.math.sin(angle)).toFloat()
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                path.close()
            }
            else -> path.addCircle(cx, cy, r, Path.Direction.CW)
        }
        return path
    }

    /**
     * Assigning a background can replace the view's padding with the drawable's own, so the old
     * padding is put back to keep the layout unchanged.
     */
    private fun setBackgroundPreservingPadding(view: View, drawable: Drawable?) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        view.background = drawable
        if (view.paddingLeft != left || view.paddingTop != top ||
            view.paddingRight != right || view.paddingBottom != bottom
        ) {
            view.setPadding(left, top, right, bottom)
        }
    }

    /**
     * Only the first capture is kept, so restyling never overwrites the true original with an
     * already styled state.
     */
    private fun captureOriginalIfNeeded(view: View) {
        synchronized(trackedViews) {
            if (trackedViews.containsKey(view)) return
            trackedViews[view] = SavedViewState(
                background = view.background,
                textColors = (view as? TextView)?.textColors,
                scaleX = view.scaleX,
                scaleY = view.scaleY
            )
        }
    }

    /**
     * Text colours are restored only for TextViews that had colours captured; background and scale
     * are always reset.
     */
    private fun restoreView(view: View, saved: SavedViewState) {
        setBackgroundPreservingPadding(view, saved.background)
        if (view is TextView && saved.textColors != null) {
            view.setTextColor(saved.textColors)
        }
        view.scaleX = saved.scaleX
        view.scaleY = saved.scaleY
    }

    /**
     * Entries are copied under the lock and processed outside it, so iteration never races with
     * captures. Detached views are restored but restyled only when the attach hook sees them
     * again.
     */
    private fun refreshTrackedViews() {
        val views = synchronized(trackedViews) {
            trackedViews.entries.map { it.key to it.value }
        }
        views.forEach { (view, saved) ->
            runCatching {
                restoreView(view, saved)
                if (view.isAttachedToWindow) applyViewStyle(view)
            }
        }
    }

    /**
     * Views are matched by substrings of the lowercase simple class name and resource entry name;
     * nothing is styled unless a non-zero accent exists for the current mode.
     */
    private fun applyViewStyle(view: View) {
        val link = ThemeLinkReader.link
        val e = link.enhancements
        if (!e.active) return

        val cls = view.javaClass.simpleName.lowercase(Locale.ROOT)
        val idName = if (view.id != View.NO_ID) {
            // Ids missing from the view's resources throw here, and that case becomes an empty
            // name.
            runCatching { view.resources.getResourceEntryName(view.id) }
                .getOrNull().orEmpty().lowercase(Locale.ROOT)
        } else {
            ""
        }
        val night = FrameworkUiHooks.isNight(view.context)
        val accent = e.accent(night).takeIf { it != 0 } ?: return
        val secondary = e.secondary(night).takeIf { it != 0 } ?: accent
        // Without a configured surface, a fixed dark or light base is chosen by night mode.
        val surface = e.surface(night).takeIf { it != 0 }
            ?: if (night) 0xFF171B24.toInt() else 0xFFF4F6FA.toInt()
        val companionStyle = e.effectiveCompanionSurfaceStyle()
        val outlineColors = e.cardOutlineColors(night)
        val outlineColor = outlineColors?.firstOrNull() ?: accent
        val outlineWidth = e.settingsCardOutlineWidthDp.takeIf { it > 0f } ?: 1.5f

        // Folder backgrounds also require launcherDynamicIcons and get a 28 dp corner radius.
        if (e.launcherDynamicIcons &&
            HookSurfaceDrawable.isSupportedStyle(companionStyle) &&
            (cls.contains("folderbackground") || idName.contains("folder_container"))
        ) {
            captureOriginalIfNeeded(view)
            setBackgroundPreservingPadding(
                view,
                FrameworkUiHooks.makeCardDrawable(
                    view.context, surface, outlineColor, secondary, companionStyle, outlineWidth, 28f, night, outlineColors
                )
            )
        }

        // Search bars, dock backgrounds and widget cards get the same card treatment with a 24 dp
        // radius.
        if (HookSurfaceDrawable.isSupportedStyle(companionStyle) && (
                idName.contains("finder_search") ||
                    idName.contains("apps_search") ||
                    idName.contains("search_bar") ||
                    idName.contains("hotseat_bg") ||
                    idName.contains("dock_bg") ||
                    idName.contains("stacked_widget") ||
                    idName.contains("widget_card")
                )
        ) {
            captureOriginalIfNeeded(view)
            setBackgroundPreservingPadding(
                view,
                FrameworkUiHooks.makeCardDrawable(
                    view.context, surface, outlineColor, secondary, companionStyle, outlineWidth, 24f, night, outlineColors
                )
            )
        }

        // Badge text views are styled only when badges are enabled, and only after their original
        // state is captured.
        if (e.badgeEnabled &&
            view is TextView &&
            (idName.contains("badge") || cls.contains("badgeview"))
        ) {
            captureOriginalIfNeeded(view)
            styleBadgeTextView(view, e, accent, secondary, night)
        }
    }

    private fun styleBadgeTextView(
        tv: TextView,
        e: EnhancementLink,
        accent: Int,
        secondary: Int,
        night: Boolean
    ) {
        val ctx = tv.context
        val fill = (e.badgeBgColor.takeIf { it != 0 }) ?: accent
        val fill2 = (e.badgeBgColor2.takeIf { it != 0 }) ?: secondary
        val textColor = (e.badgeTextColor.takeIf { it != 0 }) ?: bestContrastText(fill)
        val strokeColor = (e.badgeBorderColor.takeIf { it != 0 }) ?: fill

        // Shapes other than the two square forms use 99 dp, which rounds a small badge into a pill
        // or circle.
        val radiusDp = when (e.badgeShape) {
            "rounded_square" -> 6f
            "squircle" -> 8f
            else -> 99f
        }
        // A positive width is clamped to 0.5–3 dp, e.g. 5 becomes 3; zero or negative uses 1.25
        // dp.
        val strokeW = e.badgeBorderWidthDp.takeIf { it > 0f }?.coerceIn(0.5f, 3f) ?: 1.25f
        val bg: Drawable = if (HookSurfaceDrawable.isSupportedStyle(e.badgeStyle)) {
            HookSurfaceDrawable.create(
                ctx, fill, strokeColor, fill2, e.badgeStyle, strokeW, radiusDp, night
            )
        } else {
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = FrameworkUiHooks.dp(ctx, radiusDp)
                setColor(fill)
                if (e.badgeBorderColor != 0 && e.badgeBorderWidthDp > 0f) {
                    setStroke(FrameworkUiHooks.dpInt(ctx, strokeW), e.badgeBorderColor)
                }
            }
        }
        setBackgroundPreservingPadding(tv, bg)

        // For neon and dark_glow with a text colour set to exactly 0, the fill colour is used as
        // text if it reaches a 4.5 contrast ratio against the dark base; otherwise white.
        val finalText = when {
            (e.badgeStyle == "neon" || e.badgeStyle == "dark_glow") && e.badgeTextColor == 0 -> {
                if (FrameworkUiHooks.contrastRatio(fill, 0xFF0A0D14.toInt()) >= 4.5) fill else 0xFFFFFFFF.toInt()
            }
            else -> textColor
        }
        tv.setTextColor(finalText)

        // Uses the same 70–140% clamp as the drawn badge, so both badge paths scale alike.
        val scale = e.badgeScalePercent.coerceIn(70, 140) / 100f
        tv.scaleX = scale
        tv.scaleY = scale
    }

    /**
     * Rec. 709 luma weights on 0–255 channels; above 150 gives dark text. Yellow (255, 255, 0)
     * scores about 237 and gets dark text, while blue (0, 0, 255) scores about 18 and gets white.
     */
    private fun bestContrastText(bg: Int): Int {
        val lum = 0.2126f * Color.red(bg) + 0.7152f * Color.green(bg) + 0.0722f * Color.blue(bg)
        return if (lum > 150f) 0xFF121418.toInt() else 0xFFFFFFFF.toInt()
    }
}
