package com.ralveto.qstiles

import android.content.res.ColorStateList
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.view.View
import android.widget.ImageView
import com.ralveto.qstiles.hooks.FrameworkUiHooks
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.Collections
import java.util.WeakHashMap

/**
 * Paints the background circle of the quick settings tile views with the
 * theme's gradient stops.
 *
 * The circle is found through the tile view's fields: SecQSTileBaseView
 * keeps it as mBg with its colour in mCircleColor, SecQSCommonTileView as
 * tileBg with circleColor. A hook on handleStateChanged records each tile's
 * state and repaints it.
 */
object QsTileViewBackground {

    /**
     * Once this many paint calls have thrown, paint returns at once for the rest of the process,
     * because nothing ever resets the counter.
     */
    private const val MAX_FAILURES = 20

    /**
     * Raised in paint's catch block and checked at the start of every paint call.
     */
    @Volatile private var failures = 0
    /**
     * A one-time flag, so that only the first painted tile logs its view class, drawable class,
     * state and stop count.
     */
    @Volatile private var described = false
    /**
     * A one-time flag for logging the first active tile that gets a gradient; loggedOff plays the
     * same role for inactive tiles.
     */
    @Volatile private var logged = false

    /** The reflected fields of one tile view class. */
    private class Fields(val circle: Field, val colour: Field?, val noCircle: Field?)

    /**
     * Every tile seen so far with its fields and last state, kept so a
     * theme change can repaint the tiles already on the shade.
     */
    private val tiles =
        Collections.synchronizedMap(WeakHashMap<Any, Pair<Fields, Int>>())

    // A tile view class to hook: its circle, colour and no-circle field
    // names and the parameter count of its handleStateChanged.
    data class Kind(
        val className: String,
        val circle: String,
        val colour: String,
        val noCircle: String?,
        val params: Int,
    )

    /**
     * install tries both kinds on their own, so either may be hooked when the other's class or
     * circle field is absent. The first kind's handleStateChanged takes one parameter and has no
     * no-circle flag, while the second's takes two.
     */
    val KINDS =
        listOf(
            Kind("com.android.systemui.qs.tileimpl.SecQSTileBaseView",
                "mBg", "mCircleColor", null, 1),
            Kind("com.android.systemui.qs.tileimpl.SecQSCommonTileView",
                "tileBg", "circleColor", "isNoBgLargeTile", 2),
        )

    /**
     * Returns how many handleStateChanged methods were hooked across all kinds. When none were
     * hooked, it rethrows the last failure, or returns 0 if nothing threw, for example when the
     * classes load but no method matches.
     */
    fun install(loader: ClassLoader): Int {
        var hooked = 0
        var last: Throwable? = null
        for (target in KINDS) {
            try {
                // Passing false loads the class without running its static initialisers.
                val klass = Class.forName(target.className, false, loader)
                // Only the circle field is required: if it is missing, this kind is skipped, while
                // a missing colour or no-circle field just becomes null.
                val circle = findField(klass, target.circle)
                val colour = runCatching { findField(klass, target.colour) }.getOrNull()
                val noCircle = target.noCircle?.let { runCatching { findField(klass, it) }.getOrNull() }
                val fields = Fields(circle, colour, noCircle)

                // Only methods declared on this exact class are matched, and the parameter count
                // picks the overload the kind names.
                val methods = klass.declaredMethods.filter {
                    it.name == "handleStateChanged" && it.parameterTypes.size == target.params
                }
                // One hook instance serves every matched method of this kind and carries the
                // kind's fields into each call.
                val hook = AfterState(fields)
                for (method in methods) XposedBridge.hookMethod(method, hook)
                hooked += methods.size
            } catch (t: Throwable) {
                // Only the most recent failure is kept, and it is rethrown only if no kind was
                // hooked at all.
                last = t
            }
        }
        /**
         * When nothing was hooked and nothing threw, the elvis operator returns 0, so KeepTint is
         * installed only after at least one tile method is hooked.
         */
        if (hooked == 0) throw (last ?: return 0)
        // keep a later tint from covering a painted circle
        XposedBridge.hookMethod(
            ImageView::class.java.getDeclaredMethod("setImageTintList", ColorStateList::class.java),
            KeepTint,
        )
        return hooked
    }

    // Walks up the superclasses, since a subclass need not declare the field itself.
    private fun findField(start: Class<*>, name: String): Field {
        // Starts at the given class and moves to each superclass until the field is found or the
        // chain ends past Object.
        var klass: Class<*>? = start
        while (klass != null) {
            try {
                // getDeclaredField sees private fields of one class only, which is why the walk is
                // needed, and isAccessible lets them be read.
                return klass.getDeclaredField(name).apply { isAccessible = true }
            } catch (_: NoSuchFieldException) {
                klass = klass.superclass
            }
        }
        // Reached only when no class in the chain declares the name.
        throw NoSuchFieldException(name)
    }

    /**
     * Gives every stop the alpha of the tile's own colour. For example, with own 0x80112233 and
     * stops [A, B, C], keepFirstStop false yields [own, B, C], with B and C at alpha 0x80. With
     * keepFirstStop true it yields [A, B, C], all at alpha 0x80. Empty stops give [own] or an
     * empty array.
     */
    fun gradientColours(own: Int, stops: List<Int>, keepFirstStop: Boolean = false): IntArray {
        // ushr keeps the alpha between 0 and 255 instead of sign-extending it.
        val alpha = own ushr 24
        return if (keepFirstStop) {
            // every stop is kept, only given the tile's own alpha
            stops.map { (it and 0xffffff) or (alpha shl 24) }.toIntArray()
        } else {
            (listOf(own) + stops.drop(1).map { (it and 0xffffff) or (alpha shl 24) }).toIntArray()
        }
    }

    /**
     * Whether the circle shows the given colour, which must be visible and
     * differ from the other two state colours.
     */
    fun paints(circle: Int, on: Int, off: Int?, dim: Int?) =
        circle == on && on ushr 24 != 0 && circle != off && circle != dim

    /**
     * An explicit state decides where there is one; otherwise the colour
     * read answers.
     */
    fun isOn(state: Int?, byColour: Boolean) = if (state != null) state == 2 else byColour

    // 2 active, 1 inactive, 0 unavailable; guessed from the circle colour
    // when the tile state is not known
    fun stateOf(
        state: Int?, circle: Int?, on: Int?, off: Int?, dim: Int?,
    ): Int = when {
        // A known state is returned as it is, even if it is not 0, 1 or 2.
        state != null -> state
        // Guessing needs both the circle colour and the on colour; without either, the tile counts
        // as unavailable.
        circle != null && on != null -> when {
            // For example, a circle equal to a visible on colour that differs from off and dim
            // yields 2.
            paints(circle, on, off, dim) -> 2
            // The same test with roles swapped; if on equals off, neither test passes, since each
            // needs the circle to differ from the other colour, and the result is 0.
            off != null && paints(circle, off, on, dim) -> 1
            else -> 0
        }
        else -> 0
    }

    /**
     * The stops a tile state paints and whether they are radial: the on
     * stops for an active tile, the off stops for an inactive one, and
     * nothing otherwise.
     */
    fun stopsFor(state: Int, link: ThemeLink, night: Boolean): Pair<List<Int>, Boolean>? = when (state) {
        // A null stop list from QsTileBackground turns into null here, which makes paint take its
        // revert path; the radial flag comes from the link's own on or off setting.
        2 -> QsTileBackground.stopsFor(link, night)?.let { it to link.qsTileRadial }
        1 -> QsTileBackground.offStopsFor(link, night)?.let { it to link.qsTileOffRadial }
        else -> null
    }

    /** Repaints every known tile with its last recorded state. */
    fun refresh() {
        // Copies the entries while holding the map's lock, so paint runs without the lock. Tiles
        // that have been garbage-collected have already dropped out of the weak map, and if the
        // copy throws, refresh quietly does nothing.
        for ((tile, meta) in runCatching { synchronized(tiles) { tiles.entries.map { it.key to it.value } } }.getOrElse { return }) {
            // Uses the state AfterState last recorded, but reads the current theme link, so a
            // theme change takes effect.
            paint(tile, meta.first, meta.second)
        }
    }

    /**
     * The tile's stored colour, else the image tint, else the framework's
     * colour resource for the state.
     */
    private fun ownColour(tile: Any, f: Fields, bg: ImageView, state: Int): Int =
        (f.colour?.runCatching { getInt(tile) }?.getOrNull())
            ?: bg.imageTintList?.defaultColor
            ?: colourOf(
                bg,
                when (state) { 0 -> DIM; 1 -> OFF; else -> ON },
            )
            ?: -0xc16e01

    @Volatile private var loggedOff = false

    /**
     * Circle views that currently hold a gradient, in a weak map so discarded views are not kept
     * alive. KeepTint reads it, and the revert path clears an entry.
     */
    private val painted = Collections.synchronizedMap(WeakHashMap<ImageView, Boolean>())

    /**
     * Paints the circle with the state's gradient, or, when there are no stops, turns a circle
     * painted earlier back into its flat colour. It is called from AfterState after each state
     * change and from refresh for every known tile.
     */
    private fun paint(tile: Any, f: Fields, state: Int) {
        if (failures >= MAX_FAILURES) return
        try {
            // A null circle, or one that is not an ImageView, is left alone.
            val bg = f.circle.get(tile) as? ImageView ?: return
            val drawable = bg.drawable ?: return
            // Night mode is read from the circle view's own configuration.
            val night = bg.context.resources.configuration.uiMode and
                    android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
                    android.content.res.Configuration.UI_MODE_NIGHT_YES
            val link = ThemeLinkReader.link
            // A missing or unreadable no-circle flag counts as false; a tile without a circle gets
            // null stops and so takes the revert path.
            val noCircle =
                f.noCircle?.runCatching { getBoolean(tile) }?.getOrDefault(false) ?: false
            val stops = if (noCircle) null else stopsFor(state, link, night)
            if (!described) {
                described = true
                XposedBridge.log(
                    "RalveTo QS tiles: ${tile.javaClass.simpleName} circle is " +
                            "${drawable.javaClass.simpleName}, state $state, stops ${stops?.first?.size ?: 0}"
                )
            }
            if (stops == null) {
                // undo an earlier gradient and give the circle its flat colour back
                if (painted.remove(bg) == true) {
                    // Worked out before the gradient is taken down, from the colour field, the
                    // current tint or the colour resource for the state.
                    val own = ownColour(tile, f, bg, state)
                    when (drawable) {
                        is GradientDrawable -> {
                            // mutate keeps the change from reaching other drawables that share
                            // this one's constant state.
                            val gradient = drawable.mutate() as GradientDrawable
                            gradient.setStroke(0, 0)
                            gradient.setColors(null)
                            gradient.setColor(own)
                        }
                        is ShapeDrawable -> {
                            // A ShapeDrawable only loses its shader here; its flat colour comes
                            // back through the tint set below.
                            val shape = drawable.mutate() as ShapeDrawable
                            shape.setShaderFactory(null)
                            shape.paint.setShader(null)
                        }
                    }
                    // KeepTint lets this tint through, because the painted entry was removed just
                    // above.
                    bg.setImageTintList(ColorStateList.valueOf(own))
                    drawable.invalidateSelf()
                }
                return
            }
            val (list, radial) = stops
            // without explicit stops the first stop is kept as well
            val keepFirstStop = !QsTileBackground.hasExplicitStops(
                link, state == 2, night,
            )
            // When the link has explicit stops, the first colour is the tile's own colour and the
            // rest are stops two onwards. For example, own 0xff3366cc with stops [A, B] gives
            // [0xff3366cc, B at alpha 0xff].
            val topStops = gradientColours(ownColour(tile, f, bg, state), list, keepFirstStop)
            when (drawable) {
                is GradientDrawable -> {
                    val gradient = drawable.mutate() as GradientDrawable
                    gradient.setGradientType(
                        if (radial) GradientDrawable.RADIAL_GRADIENT
                        else GradientDrawable.LINEAR_GRADIENT,
                    )
                    if (radial) {
                        // a radial gradient needs a radius; before layout there is
                        // no size, so set it once the view has one
                        val size = maxOf(gradient.bounds.width(), gradient.bounds.height(),
                            bg.width, bg.height)
                        // For example, empty drawable bounds on a 96 by 96 view give a radius of
                        // 48.
                        if (size > 0) gradient.setGradientRadius(size / 2f)
                        else {
                            // A placeholder radius of 1 until the first layout gives the view a
                            // size.
                            gradient.setGradientRadius(1f)
                            // The listener waits for a layout where the width or height is
                            // positive, removes itself so it runs only once, and then sets the
                            // real radius.
                            bg.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                                override fun onLayoutChange(
                                    v: View, l: Int, t: Int, r: Int, b: Int,
                                    ol: Int, ot: Int, or_: Int, ob: Int,
                                ) {
                                    val w = r - l; val h = b - t
                                    if (w <= 0 && h <= 0) return
                                    v.removeOnLayoutChangeListener(this)
                                    // The floor of 2 keeps the radius at least 1; for example, a
                                    // width of 120 and a height of 0 give 60.
                                    gradient.setGradientRadius(maxOf(w, h, 2) / 2f)
                                    gradient.invalidateSelf()
                                }
                            })
                        }
                    } else gradient.setOrientation(GradientDrawable.Orientation.TL_BR)
                    gradient.setColors(topStops)
                    // the enhancement tile style draws a rim as the gradient's stroke
                    val style = link.enhancements.takeIf { it.active }?.qsTileStyle.orEmpty()
                    // Glass-like styles get white at a fixed alpha, while glow styles get the
                    // accent, or fall back to the first gradient colour when the accent is missing
                    // or 0.
                    val rim = when (style) {
                        "liquid_glass" -> FrameworkUiHooks
                            .withAlpha(0xffffffff.toInt(), if (night) 0xaf else 0xdc)
                        "glass" -> FrameworkUiHooks
                            .withAlpha(0xffffffff.toInt(), 0x7d)
                        "sculpted" -> FrameworkUiHooks
                            .withAlpha(0xffffffff.toInt(), 0x5f)
                        "dark_glow", "neon", "outlined" ->
                            link.enhancements.accent(night).takeIf { it != 0 } ?: topStops.first()
                        else -> 0
                    }
                    // A rim of 0 clears any stroke left from an earlier paint with a different
                    // style.
                    if (rim != 0) {
                        // Widths are in dp and are converted to pixels for the circle's context.
                        val line = when (style) {
                            "outlined" -> 2f
                            "neon" -> 2f
                            else -> 1.25f
                        }
                        gradient.setStroke(
                            FrameworkUiHooks
                                .dpInt(bg.context, line),
                            rim,
                        )
                    } else gradient.setStroke(0, 0)
                }
                is ShapeDrawable -> {
                    val shape = drawable.mutate() as ShapeDrawable
                    shape.paint.style = Paint.Style.FILL
                    // the factory receives the live size of the circle
                    shape.shaderFactory = object : ShapeDrawable.ShaderFactory() {
                        // ShapeDrawable calls this with its bounds size; sizes below 1 become 1,
                        // so the gradient never has a zero extent.
                        override fun resize(w: Int, h: Int): Shader {
                            val width = w.coerceAtLeast(1).toFloat()
                            val height = h.coerceAtLeast(1).toFloat()
                            // The radial gradient is centred with a radius of half the larger
                            // side, and the linear one runs from the top-left to the bottom-right
                            // corner, matching the TL_BR orientation used for GradientDrawable.
                            return if (radial) RadialGradient(
                                width / 2f, height / 2f, maxOf(width, height) / 2f,
                                topStops, null, Shader.TileMode.CLAMP,
                            ) else LinearGradient(
                                0f, 0f, width, height,
                                topStops, null, Shader.TileMode.CLAMP,
                            )
                        }
                    }
                    // the factory runs on a bounds change, so reset the bounds
                    // to make it build the shader now
                    val bounds = shape.copyBounds()
                    // Setting an empty rectangle first means that restoring the old bounds always
                    // counts as a change, even when they are unchanged.
                    shape.bounds = android.graphics.Rect(0, 0, 0, 0)
                    shape.bounds = bounds
                }
                else -> return
            }
            // Marks the view so KeepTint turns later tints into null.
            painted[bg] = true
            // the stored tint would keep the gradient off the disc
            bg.setImageTintList(null)
            drawable.invalidateSelf()
            if (state == 2 && !logged) {
                logged = true
                XposedBridge.log(
                    "RalveTo QS tiles: view tiles that are on in ${topStops.size} colours" +
                            if (radial) ", circular" else "",
                )
            }
            if (state == 1 && !loggedOff) {
                loggedOff = true
                XposedBridge.log(
                    "RalveTo QS tiles: view tiles that are off in ${topStops.size} " +
                            "colours" + if (radial) ", circular" else "",
                )
            }
        } catch (t: Throwable) {
            // The counter is raised before the comparison, so the switch-off message is logged
            // exactly once, when the limit is reached.
            if (++failures == MAX_FAILURES) {
                XposedBridge.log("RalveTo QS tiles: view tiles switched off after errors ($t)")
            }
        }
    }

    private const val ON = "qs_tile_round_background_on"
    private const val OFF = "qs_tile_round_background_off"
    private const val DIM = "qs_tile_round_background_dim"

    /**
     * getIdentifier returns 0 for a name the view's package does not define, which becomes null;
     * otherwise the colour is resolved against the view's theme.
     */
    private fun colourOf(view: View, name: String): Int? {
        val id = view.resources.getIdentifier(name, "color", view.context.packageName)
        return if (id == 0) null else view.resources.getColor(id, view.context.theme)
    }

    // Records the tile's state after each change and repaints it.
    private class AfterState(private val f: Fields) : XC_MethodHook() {
        /**
         * Runs after the original handleStateChanged, so whatever the framework drew for the new
         * state is then covered by the gradient.
         */
        override fun afterHookedMethod(param: MethodHookParam) {
            // Static calls have no instance, and those are skipped.
            val tile = param.thisObject ?: return
            // Reads an int field named state from the first argument's class chain; any failure,
            // including a null argument, gives null.
            val argState = runCatching {
                val arg = param.args[0] ?: return@runCatching null
                val field = findField(arg.javaClass, "state")
                field.getInt(arg)
            }.getOrNull()
            val state = when {
                argState != null -> argState
                else -> runCatching {
                    // Any exception from reading the fields or resources makes the guessed state
                    // 0.
                    val bg = f.circle.get(tile) as? View
                    stateOf(
                        null,
                        f.colour?.getInt(tile),
                        bg?.let { colourOf(it, ON) },
                        bg?.let { colourOf(it, OFF) },
                        bg?.let { colourOf(it, DIM) })
                }.getOrDefault(0)
            }
            // Stores the newest fields and state for this tile so refresh can repaint it later.
            tiles[tile] = f to state
            paint(tile, f, state)
        }
    }

    /**
     * Hooked on every ImageView's setImageTintList, not only on tile circles.
     */
    private object KeepTint : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            val bg = param.thisObject as? ImageView ?: return
            // Only non-null tints on painted circles are replaced with null, while calls that
            // clear a tint, and calls on other views, pass through unchanged.
            if (param.args[0] != null && painted[bg] == true) param.args[0] = null
        }
    }
}
