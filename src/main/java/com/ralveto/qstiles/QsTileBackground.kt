/*
 * hooks the tile drawing call of the quick settings panel and, for the round background of an on
 * or off tile, replaces the flat circle colour with a gradient brush built from theme stops.
 * install resolves the compose classes, methods and fields by reflection and stores them in
 * volatile fields that the hook and the brush builders read on every draw, so install has to
 * finish before a tile is drawn. on each call OnTile works out the tile state from resource
 * colours, picks stops through stopsFor or offStopsFor, converts them with gradientColours and
 * rewrites the modifier, colour and $changed arguments. it also records each tile's recompose
 * scope in a weak set, so refresh can make the tiles redraw when the palette changes.
 */
package com.ralveto.qstiles

import android.content.Context
import com.ralveto.qstiles.hooks.FrameworkUiHooks
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * repaints the round background of the quick settings tiles.
 *
 * Samsung draws a tile through BoxWithOutline,
 *   BoxWithOutline(modifier, boolean, float, long, colour, shape, content,
 *                  composer, $changed, $default)
 * with a flat compose colour behind the circle shape. when that colour is the round
 * background of an on or off tile, the modifier gets a gradient brush instead and the
 * flat colour is cleared.
 */
object QsTileBackground {

  private const val BOX_WITH_OUTLINE =
    "com.android.systemui.samsung.quicksetting.ui.common.uielement.BoxWithOutlineKt"

  /**
   * resource colour names, looked up in the hooked app's own package by colourOf.
   */
  private const val ON = "qs_tile_round_background_on"
  private const val OFF = "qs_tile_round_background_off"
  private const val DIM = "qs_tile_round_background_dim"

  private const val BACKGROUND = "androidx.compose.foundation.BackgroundKt"
  private const val MODIFIER = "androidx.compose.ui.Modifier"
  private const val BRUSH = "androidx.compose.ui.graphics.Brush"
  private const val LINEAR_GRADIENT = "androidx.compose.ui.graphics.LinearGradient"
  private const val RADIAL_GRADIENT = "androidx.compose.ui.graphics.RadialGradient"
  private const val OFFSET = "androidx.compose.ui.geometry.Offset"
  private const val COLOR = "androidx.compose.ui.graphics.Color"
  private const val SHAPES = "androidx.compose.foundation.shape.RoundedCornerShapeKt"
  private const val SHAPE = "androidx.compose.ui.graphics.Shape"
  private const val LIST = "java.util.List"

  /* argument positions in BoxWithOutline, and the number of bits every parameter
   * takes in the $changed mask. */
  private const val PARAMS = 10
  /**
   * compareItself, stateShift and OnTile use these.
   */
  private const val STATE_BITS = 3
  private const val MODIFIER_SLOT = 0
  private const val COLOUR_SLOT = 4
  private const val SHAPE_SLOT = 5
  private const val COMPOSER_SLOT = 7
  private const val CHANGED_SLOT = 8
  private const val DEFAULTS_SLOT = 9
  private const val MARKER = "kotlin.jvm.internal.DefaultConstructorMarker"
  private const val FUNCTION2 = "kotlin.jvm.functions.Function2"
  private const val COMPOSER = "androidx.compose.runtime.Composer"

  /* packed compose values: an offset with both halves NaN, an offset with both halves
   * +Infinity, and a fully transparent colour. */
  const val UNSPECIFIED = 0x7fc000007fc00000L
  const val INFINITE = 0x7f8000007f800000L
  const val TRANSPARENT = 0L

  /**
   * once failures reaches this count, OnTile returns at its first line and the tiles keep their
   * stock drawing.
   */
  private const val MAX_FAILURES = 20
  /**
   * resource ids per colour name, with 0 kept for a missing resource, so a failed lookup is not
   * repeated.
   */
  private val ids = ConcurrentHashMap<String, Int>()
  /**
   * weak keys let a scope go once compose drops it, and every access is synchronized on the set
   * itself because a WeakHashMap is not thread safe.
   */
  private val scopes: MutableSet<Any> =
    Collections.newSetFromMap(WeakHashMap())

  /**
   * filled by install and read by the hook, so none of these is set before install returns.
   */
  @Volatile private var background: Method? = null
  @Volatile private var gradient: Constructor<*>? = null
  @Volatile private var radial: Constructor<*>? = null
  @Volatile private var box: Method? = null
  @Volatile private var circleField: Field? = null
  @Volatile private var circle: Any? = null
  @Volatile private var endField: Field? = null
  @Volatile private var end: Long? = null
  @Volatile private var app: Context? = null
  @Volatile private var failures = 0
  @Volatile private var logged = false
  @Volatile private var loggedOff = false

  /**
   * returns the number of hooked overloads, or 0 when no tile overload, brush background or linear
   * constructor is found. a missing class or CircleShape field throws out of install instead of
   * returning 0.
   */
  fun install(loader: ClassLoader): Int {
    val tiles = Class.forName(BOX_WITH_OUTLINE, false, loader)
      .declaredMethods.filter { isBoxWithOutline(it.name, it.parameterTypes.map(Class<*>::getName)) }
    if (tiles.isEmpty()) return 0
    val shapes = Class.forName(SHAPES, false, loader)
    val circleShape = shapes.getDeclaredField("CircleShape").apply { isAccessible = true }
    val brush = Class.forName(BACKGROUND, false, loader)
      .declaredMethods.firstOrNull { isBrushBackground(it.name, it.parameterTypes.map(Class<*>::getName)) }
      ?: return 0
    val ctor = Class.forName(LINEAR_GRADIENT, false, loader)
      .declaredConstructors.filter { isGradientConstructor(it.parameterTypes.map(Class<*>::getName)) }
      .minByOrNull { it.parameterTypes.size }
      ?: return 0
    // Color.box-impl wraps a packed long in a Color object, because the gradient constructors take
    // a List of boxed colours.
    val boxed = Class.forName(COLOR, false, loader).getDeclaredMethod("box-impl", java.lang.Long.TYPE)
    val infinite = try {
      Class.forName(OFFSET, false, loader).getDeclaredField("Infinite").apply { isAccessible = true }
    } catch (_: Throwable) { null }
    // may stay null, in which case endOffset falls back to the INFINITE constant.
    endField = infinite
    /* same signature shape as the linear one with a float radius as the fourth
     * parameter. optional, without it tiles fall back to the linear brush. */
    val radialCtor = try {
      Class.forName(RADIAL_GRADIENT, false, loader)
        .declaredConstructors
        .filter { isRadialConstructor(it.parameterTypes.map(Class<*>::getName)) }
        .minByOrNull { it.parameterTypes.size }
        ?.apply { isAccessible = true }
    } catch (_: Throwable) { null }
    radial = radialCtor
    if (radialCtor == null) {
      XposedBridge.log("RalveTo QS tiles: no radial gradient here, the circular blend draws diagonally")
    }
    // every handle is made accessible and stored before the hooks go in, so the first hooked draw
    // already finds them.
    brush.isAccessible = true
    ctor.isAccessible = true
    boxed.isAccessible = true
    circleField = circleShape
    background = brush
    gradient = ctor
    box = boxed
    tiles.forEach { XposedBridge.hookMethod(it, OnTile) }
    return tiles.size
  }

  /**
   * the BoxWithOutline overload that draws a tile: modifier, boolean, float, two
   * colours, a shape, the content lambda, the composer and the two int masks.
   */
  fun isBoxWithOutline(name: String, params: List<String>): Boolean {
    // a plain name and a name with a dash suffix both match, and the float, the boolean and the
    // two longs have to line up exactly.
    if (name != "BoxWithOutline" && !name.startsWith("BoxWithOutline-")) return false
    if (params.size != PARAMS) return false
    if (params[0] != MODIFIER) return false
    if (params[1] != "boolean" || params[2] != "float") return false
    if (params[3] != "long" || params[4] != "long") return false
    // any parameter type whose name ends in Shape is accepted here, and the hook narrows it later
    // by comparing the argument with the CircleShape instance.
    if (!params[5].endsWith("Shape")) return false
    return params[6] == FUNCTION2 &&
      params[7] == COMPOSER &&
      params[8] == "int" &&
      params[9] == "int"
  }

  /* Modifier.background(brush, shape, alpha). */
  fun isBrushBackground(name: String, params: List<String>): Boolean =
    name.startsWith("background") && params ==
      listOf(MODIFIER, BRUSH, SHAPE, "float")

  /**
   * matches (List, List, long, long, int) and the same with a trailing DefaultConstructorMarker.
   * install keeps the shorter match, so the five parameter form wins when both exist.
   */
  fun isGradientConstructor(params: List<String>): Boolean =
    params.take(5) == listOf(LIST, LIST, "long", "long", "int") &&
      (params.size == 5 || (params.size == 6 &&
        params[5] == MARKER))

  /**
   * like isGradientConstructor, but with a float radius in fourth place instead of the end offset.
   */
  fun isRadialConstructor(params: List<String>): Boolean =
    params.take(5) == listOf(LIST, LIST, "long", "float", "int") &&
      (params.size == 5 || (params.size == 6 &&
        params[5] == MARKER))

  /* an unspecified centre and an infinite radius leave both to the brush, which
   * places them on the bounds it is drawn in. */
  fun radialPlacement(): Pair<Long, Float> =
    UNSPECIFIED to Float.POSITIVE_INFINITY

  /* the on tile is told apart by the round colour it asked for. */
  fun paints(circle: Long, on: Long, off: Long, dim: Long?): Boolean =
    circle == on && on != TRANSPARENT && on != off &&
      (dim == null || on != dim)

  /* the same for a tile that is off. */
  fun paintsOff(circle: Long, on: Long, off: Long, dim: Long?): Boolean =
    circle == off && off != TRANSPARENT && off != on &&
      (dim == null || off != dim)

  /**
   * the base colour is forced opaque by OR-ing in a full alpha byte, a zero secondary falls back
   * to the base, and an unknown style gives null, which leaves the tile unpainted. for example
   * "gradient" with a zero secondary returns two equal opaque stops.
   */
  fun styleStops(style: String, base: Int, secondary: Int, night: Boolean): List<Int>? {
    val a = base or 0xff000000.toInt()
    val b = (if (secondary != 0) secondary else a) or 0xff000000.toInt()
    fun lift(from: Int, to: Int, amount: Float) = FrameworkUiHooks.blend(from, to, amount)
    return when (style) {
      "gradient" ->
        listOf(a, b)
      "liquid_glass" ->
        listOf(lift(a, 0xffffffff.toInt(), if (night) 0.42f else 0.56f), a, lift(a, b, 0.36f))
      "glass" ->
        listOf(lift(a, 0xffffffff.toInt(), if (night) 0.24f else 0.38f), lift(a, 0xff000000.toInt(), if (night) 0.1f else 0.04f))
      "neon" ->
        if (night || ThemeLink.luminance(a) <= 0.45f) {
          // the dark branch starts from a fixed near black stop, moves through a blend toward the
          // accent and ends on the accent itself.
          listOf(0xff0a0d16.toInt(), lift(0xff0a0d16.toInt(), a, 0.45f), a)
        } else {
          listOf(lift(a, 0xffffffff.toInt(), 0.22f), a, lift(a, b, 0.35f))
        }
      "sculpted" ->
        listOf(lift(a, 0xffffffff.toInt(), 0.28f), a, lift(a, 0xff000000.toInt(), 0.3f))
      "elevated" ->
        listOf(lift(a, 0xffffffff.toInt(), 0.18f), lift(a, 0xff000000.toInt(), 0.14f))
      "outlined" ->
        listOf(lift(a, 0xffffffff.toInt(), 0.1f), lift(a, 0xff000000.toInt(), 0.14f))
      "dark_glow" ->
        /* a light accent by day is sunk toward black, otherwise the accent is mixed into
         * a near black base. */
        if (night || ThemeLink.luminance(a) <= 0.45f) {
          listOf(lift(0xff0a0d16.toInt(), a, 0.34f), lift(0xff0a0d16.toInt(), b, 0.26f))
        } else {
          listOf(lift(a, 0xff000000.toInt(), 0.14f), lift(b, 0xff000000.toInt(), 0.18f))
        }
      else -> null
    }
  }

  /* explicit stops for the state win, the enhancement style derived from the accent
   * is the fallback. */
  fun stopsFor(link: ThemeLink, night: Boolean): List<Int>? {
    // an explicit list needs at least two entries. a single entry falls through to the derived
    // style.
    link.qsTiles?.pick(night)?.takeIf { it.size >= 2 }?.let { return it }
    val enh = link.enhancements
    if (!enh.active || enh.qsTileStyle.isEmpty()) return null
    val accent = enh.accent(night)
    // a zero accent gives null, and OnTile then leaves the stock flat colour in place.
    if (accent == 0) return null
    return styleStops(enh.qsTileStyle, accent, enh.secondary(night), night)
  }

  /**
   * mirrors stopsFor, with the surface colour as the base in place of the accent.
   */
  fun offStopsFor(link: ThemeLink, night: Boolean): List<Int>? {
    link.qsTilesOff?.pick(night)?.takeIf { it.size >= 2 }?.let { return it }
    val enh = link.enhancements
    if (!enh.active || enh.qsTileStyle.isEmpty()) return null
    val surface = enh.surface(night)
    if (surface == 0) return null
    /* the surface is the base, the accent is the second colour when there is one. */
    return styleStops(
      enh.qsTileStyle,
      surface,
      enh.accent(night).takeIf { it != 0 } ?: surface,
      night,
    )
  }

  /**
   * uses the same two-entry threshold as stopsFor and offStopsFor, so it is true exactly when
   * those returned the explicit list.
   */
  fun hasExplicitStops(link: ThemeLink, isOn: Boolean, night: Boolean): Boolean =
    (if (isOn) link.qsTiles else link.qsTilesOff)?.pick(night)?.size?.let { it >= 2 } ?: false

  /* every stop takes the alpha of the tile's own colour. unless keepFirstStop is set,
   * the own colour replaces the first stop. */
  fun gradientColours(own: Long, stops: List<Int>, keepFirstStop: Boolean = false): List<Long> {
    // the top byte of the packed compose colour is its alpha. with own alpha 0x80 and stops [x,
    // y], keepFirstStop false gives [own, y carrying alpha 0x80], and true gives both x and y
    // carrying alpha 0x80.
    val alpha = ((own ushr 56) and 0xff).toInt()
    val rest = stops.drop(1).map { ThemeLink.composeColor((it and 0x00ffffff) or (alpha shl 24)) }
    if (keepFirstStop) return stops.map { ThemeLink.composeColor((it and 0x00ffffff) or (alpha shl 24)) }
    return listOf(own) + rest
  }

  /* invalidates every recorded tile scope so the tiles recompose with the new palette. */
  fun refresh() {
    // the set is copied under the lock, so scopes are invalidated without holding it and without
    // iterating a map that the hook may change at the same time.
    val snapshot = runCatching { synchronized(scopes) { scopes.toList() } }
      .getOrNull() ?: return
    for (scope in snapshot) {
      // a scope that fails is skipped, and the remaining scopes are still invalidated.
      runCatching {
        val invalidate = invalidatorOf(scope.javaClass) ?: return@runCatching
        if (invalidate.parameterTypes.isEmpty()) invalidate.invoke(scope)
        else invalidate.invoke(scope, null)
      }
    }
  }

  @Volatile private var invalidate: Method? = null

  /**
   * only one method is cached, so scopes of unrelated classes replace each other's entry and
   * trigger a fresh lookup.
   */
  private fun invalidatorOf(type: Class<*>): Method? {
    /* the cached method is reused while its declaring class fits the scope. */
    val found = invalidate
    if (found != null && found.declaringClass.isAssignableFrom(type)) return found
    /* invalidate() first, invalidateForResult(value) otherwise. */
    val method = type.methods.firstOrNull {
      it.name == "invalidate" && it.parameterTypes.isEmpty()
    } ?: type.methods.firstOrNull {
      it.name == "invalidateForResult" && it.parameterTypes.size == 1
    }
    invalidate = method
    return method
  }

  private fun noteScope(composer: Any?) {
    // once a composer without getRecomposeScope is seen, noScopes stays true and no scope is
    // recorded again.
    if (noScopes || composer == null) return
    runCatching {
      val getter = scopeOf?.takeIf { it.declaringClass.isInstance(composer) }
        ?: composer.javaClass.methods.firstOrNull {
          it.name == "getRecomposeScope" && it.parameterTypes.isEmpty()
        }?.also { scopeOf = it }
      if (getter == null) { noScopes = true; return }
      getter.invoke(composer)?.also {
        /* the scope is marked used so the composer keeps it around. */
        markUsed(composer, it)
        synchronized(scopes) { scopes.add(it) }
      }
    }
  }

  /**
   * a missing recordUsed sets noUse for good, and later scopes are still added to the set without
   * being marked.
   */
  private fun markUsed(composer: Any, scope: Any) {
    if (noUse) return
    runCatching {
      val record = use?.takeIf { it.declaringClass.isInstance(composer) }
        ?: composer.javaClass.methods.firstOrNull {
          it.name == "recordUsed" && it.parameterTypes.size == 1 &&
            it.parameterTypes[0].isInstance(scope)
        }?.also { use = it }
      if (record == null) { noUse = true; return }
      record.invoke(composer, scope)
    }
  }

  @Volatile private var scopeOf: Method? = null
  @Volatile private var use: Method? = null
  @Volatile private var noScopes = false
  @Volatile private var noUse = false

  /**
   * true only when the night bits of uiMode equal UI_MODE_NIGHT_YES, so an undefined night mode
   * counts as day.
   */
  private fun night(context: Context): Boolean =
    context.resources.configuration.uiMode and
      android.content.res.Configuration.UI_MODE_NIGHT_MASK ==
      android.content.res.Configuration.UI_MODE_NIGHT_YES

  private object OnTile : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      // any exception in the body counts toward MAX_FAILURES.
      if (failures >= MAX_FAILURES) return
      try {
        val a = param.args
        if (a.size != PARAMS) return
        val shape = circleShape() ?: return
        // an identity check, so only the shared CircleShape instance matches, not an equal shape
        // built elsewhere.
        if (a[SHAPE_SLOT] !== shape) return
        val colour = a[COLOUR_SLOT] as? Long ?: return
        val defaults = a[DEFAULTS_SLOT] as? Int ?: return
        val app = application() ?: return

        val on = colourOf(app, ON) ?: return
        val off = colourOf(app, OFF) ?: return
        // a cheap early exit for the many boxes whose colour is neither tile background, before
        // the dim colour is looked up.
        if (colour != on && colour != off) return
        val dim = colourOf(app, DIM)
        val isOn = paints(colour, on, off, dim)
        val isOff = paintsOff(colour, on, off, dim)
        // when on equals off, or either equals dim, both checks fail and the tile is left as it
        // is.
        if (!isOn && !isOff) return
        // the scope is recorded and $changed is rewritten even when the modifier was defaulted, so
        // refresh can still reach this tile.
        noteScope(a[COMPOSER_SLOT])

        (a[CHANGED_SLOT] as? Int)?.let { a[CHANGED_SLOT] = compareItself(it) }

        /* only a modifier that was passed in, not the defaulted one, gets the brush. */
        if (!modifierUsed(defaults)) return

        val link = ThemeLinkReader.link
        val night = night(app)
        val stops = (if (isOn) stopsFor(link, night) else offStopsFor(link, night)) ?: return
        val useRadial = if (isOn) link.qsTileRadial else link.qsTileOffRadial
        // explicit theme stops give up their first stop to the tile's own colour, while stops
        // derived from a style keep all of theirs and only take on its alpha.
        val own = gradientColours(colour, stops, !hasExplicitStops(link, isOn, night))
        // a null modifier or a failed brush leaves every argument unchanged, so the stock colour
        // is still drawn.
        val modified = painted(a[MODIFIER_SLOT] ?: return, own, useRadial) ?: return
        a[MODIFIER_SLOT] = modified
        a[COLOUR_SLOT] = TRANSPARENT

        if (isOn && !logged) {
          logged = true
          XposedBridge.log(
            "RalveTo QS tiles: tiles that are on in ${stops.size} colours${if (useRadial && radial != null) ", circular" else ""}"
          )
        }
        if (isOff && !loggedOff) {
          loggedOff = true
          XposedBridge.log(
            "RalveTo QS tiles: tiles that are off in ${stops.size} colours${if (useRadial && radial != null) ", circular" else ""}"
          )
        }
      } catch (t: Throwable) {
        // the message is logged only at the exact count, so it appears once.
        if (++failures == MAX_FAILURES)
          XposedBridge.log("RalveTo QS tiles: switched off after errors ($t)")
      }
    }
  }

  /* Modifier.background with a gradient through the boxed colours, clipped to the
   * circle shape. radial when asked for and available, linear otherwise. */
  private fun painted(modifier: Any, colours: List<Long>, useRadial: Boolean): Any? {
    val boxColor = box ?: return null
    val brush = background ?: return null
    val circle = circleShape() ?: return null
    // a null from box-impl makes painted return null as a whole, so no partial colour list reaches
    // a brush.
    val boxed = colours.map { boxColor.invoke(null, it) ?: return null }
    // a radial brush that is missing or fails falls through to the linear one.
    val gradient = (if (useRadial) radialBrush(boxed) else null) ?: linearBrush(boxed) ?: return null
    return brush.invoke(null, modifier, gradient, circle, 1.0f)
  }

  /* LinearGradient(colors, stops, start, end, tileMode[, marker]), from the origin
   * to the end offset with the default tile mode. */
  private fun linearBrush(boxed: List<Any>): Any? =
    gradient?.let { ctor ->
      val args = arrayOf<Any?>(boxed, null, 0L, endOffset(), 0)
      // the argument array is padded with nulls up to the constructor's parameter count, so a six
      // parameter form gets a null marker. null stops spread the colours evenly, and 0L is the
      // origin offset.
      ctor.newInstance(*args.copyOf(ctor.parameterTypes.size))
    }

  /* RadialGradient(colors, stops, center, radius, tileMode[, marker]). a failure turns
   * the radial brush off for good and the tiles fall back to the linear one. */
  private fun radialBrush(boxed: List<Any>): Any? {
    // radial is shared, so after one failure every later tile goes straight to the linear brush.
    val ctor = radial ?: return null
    return runCatching {
      val (center, radius) = radialPlacement()
      val all = arrayOf<Any?>(boxed, null, center, radius, 0)
      ctor.newInstance(*all.copyOf(ctor.parameterTypes.size))
    }.getOrElse {
      radial = null
      XposedBridge.log("RalveTo QS tiles: circular blend switched off ($it)")
      null
    }
  }

  /* clears the $changed state of the modifier and the colour, so the composer compares
   * them itself instead of trusting the caller. */
  fun compareItself(changed: Int): Int =
    changed and ((0b11 shl stateShift(MODIFIER_SLOT)) or (0b11 shl stateShift(COLOUR_SLOT))).inv()

  /**
   * the +1 skips bit 0 of $changed, which is not a per-parameter state. the modifier uses bits 1
   * and 2, and the colour bits 13 and 14, so compareItself on 0x7fff gives 0x1ff9.
   */
  private fun stateShift(index: Int): Int = STATE_BITS * index + 1

  /**
   * bit 0 of $default set means the modifier was left to its default. for example defaults 1 gives
   * false.
   */
  fun modifierUsed(defaults: Int) =
    (defaults and (1 shl MODIFIER_SLOT)) == 0

  /**
   * a failed or null lookup is not cached, so the next call tries again.
   */
  private fun application(): Context? {
    app?.let { return it }
    return runCatching {
      Class.forName("android.app.ActivityThread")
        .getMethod("currentApplication").invoke(null) as? Context
    }.getOrNull()?.also { app = it }
  }

  private fun colourOf(app: Context, name: String): Long? {
    val res = app.resources
    // the id for a name is fetched once and cached even when it is 0, so a missing colour keeps
    // returning null.
    val id = ids.getOrPut(name) { res.getIdentifier(name, "color", app.packageName) }
      .takeIf { it != 0 } ?: return null
    return ThemeLink.composeColor(res.getColor(id, app.theme))
  }

  /**
   * the shape is cached only once the static field yields a non-null value, and read errors count
   * as not yet available.
   */
  private fun circleShape(): Any? {
    circle?.let { return it }
    try {
      circleField?.let { field ->
        (field.get(null))?.let { circle = it; return it }
      }
    } catch (_: Throwable) {
    }
    return null
  }

  /* Offset.Infinite when the field is there, the packed constant otherwise. */
  private fun endOffset(): Long =
    end ?: ((try { endField?.getLong(null) } catch (_: Throwable) { null }) ?: INFINITE).also { end = it }
}
