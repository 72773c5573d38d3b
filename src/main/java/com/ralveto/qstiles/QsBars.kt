/*
 * Recolours the One UI quick-settings volume and brightness bars and draws the theme's bitmap art
 * over their tracks by hooking SystemUI's compiled Compose code through Xposed. While one of the
 * icon progress bar's content lambdas runs, it sets a thread-local Kind, and the BidirectionalBar
 * hook ties that bar's value callback to the Kind in a weak map. When the bar's fill draw later
 * receives the same callback, Fill replaces its two colour longs with the theme's end stops. For
 * three or more stops, Fill also parks boxed colours in a thread-local that the
 * Brush.linearGradient hook substitutes. Fill also opens a TrackDraws frame, so the canvas rect
 * and round-rect hooks that run inside that draw on the same thread can dim the track and swap the
 * gradient shader for the bitmap, and Fill's after-hook closes the frame.
 */
package com.ralveto.qstiles

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.lang.reflect.Member
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max

/**
 * Colours the One UI quick-settings volume and brightness bars and draws the theme's track
 * art under them.
 */
internal object QsBars {
    private const val TILES = "com.android.systemui.samsung.quicksetting.ui.tiles"
    private const val BIDIRECTIONAL_BAR = "$TILES.BidirectionalBarKt"
    private const val ICON_PROGRESS_BAR = "$TILES.IconProgressBarKt"
    private const val LOTTIE_COMPOSITION = "com.airbnb.lottie.LottieComposition"

    /**
     * Matched as a prefix by isFillDraw, so suffixed compiled names of the draw also qualify.
     */
    private const val FILL_DRAW = "drawBidirectionalBarTrackProgressThumbContent"

    /** How many synthetic lambda classes of the icon progress bar are probed. */
    private const val MAX_LAMBDAS = 40
    private const val FUNCTION0 = "kotlin.jvm.functions.Function0"
    /**
     * Prefix used by fieldsOf, so captured fields of any FunctionN type are read.
     */
    private const val FUNCTION = "kotlin.jvm.functions.Function"

    /** androidx.compose.ui.graphics.Color is a value class; its static box-impl is the boundary. */
    private const val COLOR = "androidx.compose.ui.graphics.Color"
    /**
     * Holds the linearGradient factories whose List parameter ColourList overwrites.
     */
    private const val BRUSH_COMPANION = "androidx.compose.ui.graphics.Brush\$Companion"

    private const val COMPOSE_PAINT = "androidx.compose.ui.graphics.Paint"
    private const val ANDROID_CANVAS = "androidx.compose.ui.graphics.AndroidCanvas"
    private const val DRAW_NODE = "androidx.compose.ui.node.DrawModifierNode"

    /** Fragments of captured callback class names that tell the bars apart. */
    private val BRIGHTNESS_HINTS = listOf("BrightBar", "Brightness")
    private val VOLUME_HINTS = listOf("VolumeBar", "SoundCraft")

    /** The bar whose content lambda is running on this thread. */
    private val composing = ThreadLocal<Kind?>()

    /** What the brush-factory hook must hand back for the fill draw of this thread. */
    private val gradient = ThreadLocal<List<Any>?>()

    /** Bar kind per value callback, looked up by the fill draw that receives it. */
    private val bars: MutableMap<Any, Kind> = Collections.synchronizedMap(WeakHashMap())

    /** Cached per class: the field sets never change. */
    private val fields = ConcurrentHashMap<Class<*>, Array<Field>>()

    /** Kinds already logged once. */
    private val painted: MutableSet<Kind> = ConcurrentHashMap.newKeySet()

    /**
     * Keys the bars map and selects both the colour stops and the track bitmap.
     */
    enum class Kind { VOLUME, BRIGHTNESS }

    /** Hooks the bars; returns the number of hooks installed, or 0 when the bars are not found. */
    fun install(loader: ClassLoader): Int {
        // A missing bar class throws to the caller; only the later sections catch their own
        // failures.
        val bar = Class.forName(BIDIRECTIONAL_BAR, false, loader)
        val barHooks = bar.declaredMethods
            .filter { isBar(it.name, it.parameterTypes.map(Class<*>::getName)) }
        val fillHooks = bar.declaredMethods
            .filter { isFillDraw(it.name, it.parameterTypes.map(Class<*>::getName)) }
        // Both the composable and its fill draw must exist, or the callback tie would have nothing
        // to feed.
        if (barHooks.isEmpty() || fillHooks.isEmpty()) return 0

        /** Hook every content lambda that captures a Lottie composition. */
        var framed = 0
        // Missing indexes are skipped rather than ending the scan, so numbering gaps below
        // MAX_LAMBDAS are tolerated.
        for (i in 0 until MAX_LAMBDAS) {
            val lambda = runCatching {
                Class.forName("$ICON_PROGRESS_BAR\$\$ExternalSyntheticLambda$i", false, loader)
            }.getOrNull() ?: continue
            // Only lambdas capturing a Lottie composition are treated as bar content; kindOf reads
            // that same field to spot the brightness sun.
            if (lambda.declaredFields.none { it.type.name == LOTTIE_COMPOSITION }) continue
            // Tie records a callback only while this invoke runs on the same thread, so the bar
            // must be composed inside it.
            lambda.declaredMethods
                .filter { it.name == "invoke" && it.parameterTypes.size == 3 }
                .forEach {
                    XposedBridge.hookMethod(it, Content)
                    framed++
                }
        }
        // Returning here, before the bar and fill hooks are placed, leaves the bars fully stock.
        if (framed == 0) return 0

        barHooks.forEach { XposedBridge.hookMethod(it, Tie) }
        fillHooks.forEach { XposedBridge.hookMethod(it, Fill) }

        /**
         * Brush.linearGradient takes its colours as a List, so that argument is swapped for
         * bars with three or more stops.
         */
        var banded = 0
        runCatching {
            // box-impl turns a packed colour long into the Color object a colour list holds; it is
            // published through the volatile field so Fill can read it on any thread.
            box = Class.forName(COLOR, false, loader).getDeclaredMethod("box-impl", Long::class.java)
                .apply { isAccessible = true }
            val companion = Class.forName(BRUSH_COMPANION, false, loader)
            for (factory in companion.declaredMethods) {
                if (!factory.name.startsWith("linearGradient")) continue
                // The List parameter sits at a different index in each overload, so each hook gets
                // its own slot; overloads without a List are left alone.
                val colours = factory.parameterTypes.indexOf(List::class.java)
                if (colours < 0) continue
                XposedBridge.hookMethod(factory, ColourList(colours))
                banded++
            }
            // The fill draw calls the hooked factory, so it is deoptimized to keep that call going
            // through the hook. If this block fails, bars still get their first and last colours.
            fillHooks.forEach(::deoptimize)
        }.onFailure { XposedBridge.log("RalveTo QS bars: two stops only ($it)") }

        /** Track art: the theme's bitmap drawn into the bars' round-rect and rect draws. */
        try {
            // Construction throws if the Compose Paint class, AndroidCanvas.drawRoundRect or the
            // Brush round-rect draws are missing, and the catches below then skip all track art.
            val draws = TrackDraws(loader)
            XposedBridge.hookMethod(draws.roundRect, draws)
            draws.brushDraws.forEach(::deoptimize)
            // The solid-rect hook is optional: without it, the track is dimmed only by the first
            // gradient round-rect.
            draws.trackRect?.let { track ->
                if (runCatching { XposedBridge.hookMethod(track, draws.track) }.isSuccess) {
                    draws.solidDraws.forEach(::deoptimize)
                }
            }
            // Published only after the required hook is in, so Fill and refresh see either a ready
            // instance or null.
            trackDraws = draws
            fillHooks.forEach(::deoptimize)
            ThemeLinkReader.installedHooks.add("qsbartrack")
        } catch (e: ReflectiveOperationException) {
            // Track art is optional; the bars keep their colours without it.
        } catch (e: RuntimeException) {
            // Track art is optional; the bars keep their colours without it.
        } catch (e: LinkageError) {
            // Track art is optional; the bars keep their colours without it.
        }

        // Track-art hooks are not counted, so a non-zero result covers only the colouring hooks.
        return framed + barHooks.size + fillHooks.size + banded
    }

    /**
     * Fill depends on these exact positions: the callback at 1 to find the kind, and colours at 4
     * and 5 to replace them.
     */
    fun isFillDraw(name: String, params: List<String>): Boolean =
        name.startsWith(FILL_DRAW) &&
            params.size == 7 &&
            params[1] == FUNCTION0 &&
            params[4] == "long" &&
            params[5] == "long"

    /** The composable, under its plain or mangled name, with a callback second. */
    fun isBar(name: String, params: List<String>): Boolean =
        (name == "BidirectionalBar" || name.startsWith("BidirectionalBar-")) &&
            params.getOrNull(1) == FUNCTION0

    /**
     * Order sets priority: a sun composition beats names, and a name matching both hint lists,
     * such as one containing SoundCraft and Brightness, gives BRIGHTNESS. No match gives null, and
     * the bar stays stock.
     */
    fun kindFromNames(callbacks: List<String>, sun: Boolean): Kind? {
        if (sun) return Kind.BRIGHTNESS
        if (callbacks.any { name -> BRIGHTNESS_HINTS.any(name::contains) }) return Kind.BRIGHTNESS
        if (callbacks.any { name -> VOLUME_HINTS.any(name::contains) }) return Kind.VOLUME
        return null
    }

    /** The stops a bar paints in, or null to leave it stock. */
    fun stopsFor(link: ThemeLink, kind: Kind, night: Boolean): List<Int>? {
        // A native panel keeps every bar stock before any stops are consulted.
        if (link.nativePanel) return null
        val carved = when (kind) {
            Kind.VOLUME -> link.qsVolumeBar
            Kind.BRIGHTNESS -> link.qsBrightnessBar
        }?.pick(night)?.takeIf { it.isNotEmpty() }
        if (carved != null) return carved
        /** Without explicit stops, the enhancement bar style supplies them. */
        val enhancements = link.enhancements
        if (!enhancements.active || enhancements.barStyle.isEmpty()) return null
        // A zero accent yields null rather than stops built from it.
        val accent = enhancements.accent(night).takeIf { it != 0 } ?: return null
        return QsTileBackground.styleStops(enhancements.barStyle, accent, enhancements.secondary(night), night)
    }

    /**
     * Lottie compositions are tested for the sun, and every other captured value contributes its
     * runtime class name to the hint match.
     */
    private fun kindOf(lambda: Any): Kind? {
        val names = mutableListOf<String>()
        var sun = false
        for (field in fieldsOf(lambda.javaClass)) {
            val captured = field.get(lambda) ?: continue
            if (field.type.name == LOTTIE_COMPOSITION) sun = sun || BrightnessSun.isSun(captured)
            else names += captured.javaClass.name
        }
        return kindFromNames(names, sun)
    }

    /**
     * Keeps instance fields of Lottie or FunctionN type and makes them accessible once;
     * putIfAbsent keeps the first array when two threads race, so all callers share one copy.
     */
    private fun fieldsOf(type: Class<*>): Array<Field> = fields[type] ?: type.declaredFields
        .filter { !Modifier.isStatic(it.modifiers) && (it.type.name == LOTTIE_COMPOSITION || it.type.name.startsWith(FUNCTION)) }
        .onEach { it.isAccessible = true }
        .toTypedArray()
        .let { fields.putIfAbsent(type, it) ?: it }

    /**
     * Read from the system resources on each fill draw, so a mode switch picks day or night stops
     * and art at the next draw.
     */
    private fun night(): Boolean =
        Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /** Records which bar the running content lambda belongs to. */
    private object Content : XC_MethodHook() {
        /**
         * A failed lookup stores null, so Tie ignores bars composed under this lambda instead of
         * guessing a kind.
         */
        override fun beforeHookedMethod(param: MethodHookParam) {
            composing.set(runCatching { param.thisObject?.let(::kindOf) }.getOrNull())
        }

        /**
         * Cleared after the body, including when it throws, so no kind leaks into later
         * composition on this thread.
         */
        override fun afterHookedMethod(param: MethodHookParam) = composing.set(null)
    }

    /** Ties a bar's callback to the bar being composed. */
    private object Tie : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                val kind = composing.get() ?: return
                // The callback is the key the fill draw later receives; the weak map lets the
                // entry drop once nothing else holds the callback.
                bars[param.args.getOrNull(1) ?: return] = kind
            }
        }
    }

    /** Redraws every bar track seen so far. */
    fun refresh() {
        trackDraws?.invalidate()
    }

    /** Color.box-impl, used to hand boxed colours to Brush.linearGradient. */
    @Volatile
    private var box: Method? = null

    /** Reflective, so Xposed builds without deoptimizeMethod still work. */
    private fun deoptimize(method: Member) {
        runCatching {
            // Any failure, including a bridge without the method, is swallowed, and the method
            // keeps its compiled code.
            XposedBridge::class.java.getMethod("deoptimizeMethod", Member::class.java).invoke(null, method)
        }
    }

    @Volatile
    private var trackDraws: TrackDraws? = null

    /**
     * Draws the theme's track bitmap under a bar and into its gradient fill, for the canvas
     * draws made while the bar's fill draw runs.
     */
    private class TrackDraws(loader: ClassLoader) : XC_MethodHook() {
        /** One fill draw in progress; nested draws chain to the outer one. */
        private class Frame(
            val call: MethodHookParam,
            val previous: Frame?,
            val canvas: Any? = null,
            val bitmap: Bitmap? = null,
            val width: Float = 0f,
            val height: Float = 0f,
            val rtl: Boolean = false,
        ) {
            /**
             * Spans the whole measured bar from the origin; both the dim and the shader use it
             * rather than the drawn rect.
             */
            val art = RectF(0f, 0f, width, height)
            val vertical get() = height > width
            val length get() = max(width, height)
            /**
             * Set by whichever hook dims first, so the track is dimmed at most once per frame.
             */
            var dimmed = false
            /**
             * Decided by the first hook that needs a direction, then reused for the rest of the
             * frame.
             */
            var reversed: Boolean? = null
        }

        /** Dims the track under a solid rect that covers it whole, at most once per frame. */
        val track = object : XC_MethodHook() {
            override fun afterHookedMethod(param: MethodHookParam) {
                // Placeholder frames for nested draws carry no bitmap and stop here.
                val frame = current.get() ?: return
                val bitmap = frame.bitmap ?: return
                // Skipped once the track is dimmed, when the rect draw threw, or when the draw
                // went to a canvas other than the bar's own.
                if (frame.dimmed || param.hasThrowable() ||
                    (frame.canvas != null && param.thisObject !== frame.canvas)
                ) return
                try {
                    val paint = ComposeDraw.nativePaint(param.args[4] ?: return) ?: return
                    // A shaded paint is not the solid track, so only plain-colour rects are
                    // dimmed.
                    if (paint.shader != null) return
                    val left = param.args[0] as Float
                    val top = param.args[1] as Float
                    val right = param.args[2] as Float
                    val bottom = param.args[3] as Float
                    // For example, on a 300 by 40 track, a rect of 0.2, 0, 299.7, 40 covers it,
                    // while a 0 to 150 rect does not.
                    if (!coversTrack(frame.width, frame.height, left, top, right, bottom)) return
                    val canvas = ComposeDraw.nativeCanvas(param.thisObject) ?: return
                    // No fill extent is known here, so a vertical or RTL bar is taken as reversed.
                    val reversed = frame.reversed ?: (frame.vertical || frame.rtl)
                        .also { frame.reversed = it }
                    frame.dimmed = true
                    // Drawn after the solid rect, so the dim lies on top of it, with zero corner
                    // radii to match a square rect.
                    dim.get().draw(canvas, bitmap, frame.art, 0f, 0f, frame.art, frame.vertical, reversed)
                } catch (e: ReflectiveOperationException) {
                    // A draw that cannot be read is left stock.
                } catch (e: RuntimeException) {
                    // A draw that cannot be read is left stock.
                }
            }
        }
        private val paintType = Class.forName(COMPOSE_PAINT, false, loader)
        private val px: Class<Float> = Float::class.javaPrimitiveType!!

        /**
         * One helper of each kind per thread, reused across frames and never shared between
         * drawing threads.
         */
        private val shader = ThreadLocal.withInitial { BarTrackShader() }
        private val dim = ThreadLocal.withInitial { BarTrackDim() }

        /** Fill draws in progress on this thread; each end closes its own. */
        private val current = ThreadLocal<Frame?>()
        /**
         * Stack of shader swaps on this thread, chained through previous like the frames.
         */
        private val swapped = ThreadLocal<Swapped?>()

        /** A shader swapped into a paint for one call, put back after it. */
        private class Swapped(
            val call: MethodHookParam,
            val paint: Paint,
            val original: Shader,
            val previous: Swapped?,
        )

        /** The draw modifier node of each bar, invalidated on refresh. */
        private val drawNode = runCatching {
            // single() throws on zero or several matching fields; runCatching turns that into
            // null, and refresh then does nothing.
            Class.forName("androidx.compose.ui.node.LayoutNodeDrawScope", false, loader)
                .declaredFields.single { it.type.name == DRAW_NODE }
                .apply { isAccessible = true }
        }.getOrNull()
        /**
         * Static extension taking the node; looked up only when the field was found.
         */
        private val invalidateDraw = drawNode?.let {
            runCatching {
                Class.forName("androidx.compose.ui.node.DrawModifierNodeKt", false, loader)
                    .getDeclaredMethod("invalidateDraw", it.type)
            }.getOrNull()
        }
        /**
         * Weakly held so discarded bars drop out; guarded by synchronizing on the set itself.
         */
        private val nodes: MutableSet<Any> = Collections.newSetFromMap(WeakHashMap())

        /** Asks every bar seen so far to redraw. */
        fun invalidate() {
            val invalidate = invalidateDraw ?: return
            // The set is copied under the lock and the nodes are invoked outside it; one failing
            // node does not stop the rest.
            val live = synchronized(nodes) { nodes.toList() }
            live.forEach { node -> runCatching { invalidate.invoke(null, node) } }
        }

        override fun beforeHookedMethod(param: MethodHookParam) {
            val frame = current.get() ?: return
            val bitmap = frame.bitmap ?: return
            // A frame without a recorded canvas accepts any canvas.
            if (frame.canvas != null && param.thisObject !== frame.canvas) return
            try {
                val paint = ComposeDraw.nativePaint(param.args[6] ?: return) ?: return
                // Only the gradient-painted round-rect is taken as the fill; other round-rects in
                // the draw stay untouched.
                if (paint.shader !is LinearGradient) return

                val left = param.args[0] as Float
                val top = param.args[1] as Float
                val right = param.args[2] as Float
                val bottom = param.args[3] as Float
                val vertical = frame.vertical
                // Compares the fill's gaps along the bar's axis; for example, a 300-long
                // horizontal fill from 100 to 300 hugs the far end and is reversed.
                val reversed = frame.reversed ?: anchoredAtEnd(
                    frame.length,
                    if (vertical) top else left,
                    if (vertical) bottom else right,
                    fullReversed = vertical || frame.rtl,
                ).also { frame.reversed = it }

                val art = frame.art
                // The first fill round-rect dims the whole track, using its own corner radii from
                // arguments 4 and 5, before the art shader goes in.
                if (!frame.dimmed) {
                    frame.dimmed = true
                    val canvas = ComposeDraw.nativeCanvas(param.thisObject)
                    if (canvas != null) {
                        dim.get().draw(
                            canvas, bitmap, art,
                            param.args[4] as Float, param.args[5] as Float,
                            art, vertical, reversed,
                        )
                    }
                }

                // Returns the displaced shader, or null when nothing was swapped; the art is laid
                // out over the whole track rect rather than the fill rect.
                val original = shader.get().replaceGradient(
                    paint, bitmap, art.left, art.top, art.right, art.bottom,
                    vertical, reversed,
                ) ?: return
                // Keyed by this call, so the after-hook restores exactly this paint even when
                // draws nest.
                swapped.set(Swapped(param, paint, original, swapped.get()))
            } catch (e: ReflectiveOperationException) {
                // A draw that cannot be read is left stock.
            } catch (e: RuntimeException) {
                // A draw that cannot be read is left stock.
            }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            val s = swapped.get() ?: return
            // A call that swapped nothing finds another call's entry, or none, and leaves it
            // alone.
            if (s.call !== param) return
            try {
                s.paint.shader = s.original
            } finally {
                // Popped in finally, so a failed restore still unwinds the stack.
                if (s.previous == null) swapped.remove() else swapped.set(s.previous)
            }
        }

        /** Closes the frame the matching [begin] opened. */
        fun end(param: MethodHookParam) {
            val frame = current.get() ?: return
            // Only the call that opened the top frame closes it; a fill draw that opened nothing
            // leaves the outer frame in place.
            if (frame.call !== param) return
            if (frame.previous == null) current.remove() else current.set(frame.previous)
        }

        /** Opens a frame for a fill draw; a nested draw without art still gets one. */
        fun begin(param: MethodHookParam, kind: Kind?, night: Boolean) {
            val outer = current.get()
            // A nested fill draw first gets an empty frame, so its canvas draws never pick up the
            // outer bar's art.
            if (outer != null) current.set(Frame(param, outer))
            // Unknown bars get neither art nor refresh registration.
            if (kind == null) return
            val target = param.args[0] ?: return
            // The node behind the draw scope is kept for refresh, even when the bar has no track
            // bitmap.
            if (invalidateDraw != null && drawNode != null && drawNode.declaringClass.isInstance(target)) {
                drawNode.get(target)?.let { node -> synchronized(nodes) { nodes += node } }
            }
            val bitmap = ThemeLinkReader.barTrack(kind, night) ?: return
            val size = ComposeDraw.size(target) ?: return
            // The packed size holds the width's float bits in the high 32 bits and the height's in
            // the low 32; a 300 by 40 bar decodes to width 300 and height 40.
            val width = Float.fromBits((size ushr 32).toInt())
            val height = Float.fromBits(size.toInt())
            /** Empty or non-finite sizes get no art. */
            if (width <= 0f || height <= 0f || width.isInfinite() || width.isNaN() ||
                height.isInfinite() || height.isNaN()
            ) return
            // Read by enum name, so only an Rtl value flips the bar.
            val rtl = (param.args[3] as? Enum<*>)?.name == "Rtl"
            // Replaces any placeholder pushed above while still chaining to the outer frame.
            current.set(
                Frame(
                    param, outer,
                    canvas = ComposeDraw.canvas(target),
                    bitmap = bitmap, width = width, height = height, rtl = rtl,
                ),
            )
        }

        /**
         * A missing drawRect disables only the solid-track dim.
         */
        val trackRect: Method? = runCatching {
            Class.forName(ANDROID_CANVAS, false, loader)
                .getDeclaredMethod("drawRect", px, px, px, px, paintType)
        }.getOrNull()

        /**
         * Required: its absence throws here, and install skips all track art.
         */
        val roundRect: Method = Class.forName(ANDROID_CANVAS, false, loader)
            .getDeclaredMethod("drawRoundRect", px, px, px, px, px, px, paintType)

        /** Deoptimized so calls into the hooked canvas draw are not inlined past the hook. */
        val brushDraws: List<Method> = Class.forName(
            "androidx.compose.ui.graphics.drawscope.CanvasDrawScope", false, loader,
        ).declaredMethods
            .filter {
                it.name.startsWith("drawRoundRect-") &&
                    it.parameterTypes.firstOrNull()?.name == "androidx.compose.ui.graphics.Brush"
            }.ifEmpty { throw NoSuchMethodException("CanvasDrawScope.drawRoundRect(Brush)") }

        /**
         * Deoptimized only once the drawRect hook is actually in.
         */
        val solidDraws: List<Method> = runCatching {
            Class.forName("androidx.compose.ui.graphics.drawscope.CanvasDrawScope", false, loader).declaredMethods
                .filter { it.name.startsWith("drawRect-") }
        }.getOrDefault(emptyList())
    }

    /** Hands this thread's colour list to Brush.linearGradient. */
    private class ColourList(private val slot: Int) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                // Null outside a fill draw with three or more stops, so every other gradient keeps
                // its own colours.
                val contents = gradient.get() ?: return
                if (param.args.getOrNull(slot) is List<*>) param.args[slot] = contents
            }
        }
    }

    /** Recolours a bar's fill draw and opens its track frame. */
    private object Fill : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            // Cleared first, so a list left over from an earlier draw is never applied.
            gradient.set(null)
            runCatching {
                // A callback Tie never saw maps to null; the frame is still opened so that nested
                // draws stay separated.
                val kind = bars[param.args.getOrNull(1)]
                val night = night()
                // Its own runCatching, so a track-art failure does not stop the recolouring.
                runCatching { trackDraws?.begin(param, kind, night) }
                if (kind == null) return
                val band = stopsFor(ThemeLinkReader.link, kind, night) ?: return
                // Colours are replaced only when both slots hold Longs.
                if (param.args.getOrNull(4) !is Long || param.args.getOrNull(5) !is Long) return
                param.args[4] = ThemeLink.composeColor(band.first())
                param.args[5] = ThemeLink.composeColor(band.last())
                // painted is never cleared here, so each kind is logged once.
                if (painted.add(kind)) {
                    XposedBridge.log("RalveTo QS bars: ${kind.name.lowercase()} bar in ${band.size} colour(s)")
                }
                /** Three or more stops need the full colour list in the brush. */
                if (band.size < 3) return
                // Without box-impl, the bar keeps only the two end colours set above.
                val boxer = box ?: return
                // If any colour fails to box, the hook returns with the list still null, and the
                // two end colours stand.
                val colours = band.map { colour ->
                    boxer.invoke(null, ThemeLink.composeColor(colour)) ?: return
                }
                // Lives until the after-hook, so the linearGradient call made inside this draw on
                // this thread picks it up.
                gradient.set(colours)
            }.onFailure { gradient.set(null) }
        }

        override fun afterHookedMethod(param: MethodHookParam) {
            // Closes this draw's frame, then clears the list so gradients outside a fill draw keep
            // their arguments.
            trackDraws?.end(param)
            gradient.set(null)
        }
    }

    /** Whether a fill rect hugs the far end of the track; a centred or full one gives [fullReversed]. */
    internal fun anchoredAtEnd(length: Float, start: Float, end: Float, fullReversed: Boolean): Boolean {
        // empty is the gap before the fill minus the gap after it; on length 300, a fill of 0 to
        // 200 gives -100 (false) and a fill of 100 to 300 gives 100 (true).
        val empty = start - (length - end)
        return when {
            // Within half a pixel, the fill is full or centred, such as 50 to 250 on 300, so the
            // caller's default direction is used.
            abs(empty) < 0.5f -> fullReversed
            else -> empty > 0f
        }
    }

    /** Whether a rect covers the whole track, within half a pixel. */
    internal fun coversTrack(width: Float, height: Float, left: Float, top: Float, right: Float, bottom: Float) =
        left <= 0.5f && top <= 0.5f && right >= width - 0.5f && bottom >= height - 0.5f
}
