/*
 * Recolours SystemUI's volume-popup seekbar drawable through Xposed hooks. The onLevelChange and
 * setContext hooks both lead to paint. paint picks colours from the theme link, or from SystemUI's
 * stock colour resources, and writes them into three int fields and the progress GradientDrawable.
 * The stock values are recorded in originals so that restore and refresh can undo the change. A
 * separate draw hook, from installTrack, textures the progress fill and the background around each
 * draw call. It calls begin before the draw and restore or finish after it. All shared state is
 * held in weak maps keyed by drawable or Resources, so released drawables drop out.
 */
package com.ralveto.qstiles

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.Collections
import java.util.HashMap
import java.util.WeakHashMap

/**
 * Volume popup bar gradient control.
 *
 * Hooks the SecRoundedCornerSeekBarDrawable in SystemUI and recolours its
 * three track colour fields and its progress gradient from the linked theme.
 */
object VolumeBarStops {
  const val DRAWABLE = "com.android.systemui.volume.view.SecRoundedCornerSeekBarDrawable"

  private const val SYSTEM_UI = "com.android.systemui"
  private const val START = "volume_seekbar_progress_color_start"
  private const val END = "volume_seekbar_progress_color"
  private const val MID = "volume_seekbar_progress_color_start_blur"
  private const val PROGRESS = "volume_seekbar_progress"

  /**
   * Entries are created on the first successful paint of a drawable and removed by restore.
   * Iteration takes the map's own lock, because a synchronized wrapper does not guard iteration.
   */
  private val originals = Collections.synchronizedMap(WeakHashMap<Any, Original>())

  // Track drawables seen drawing, so refresh() can invalidate them.
  private val tracks =
      Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Drawable, Boolean>()))

  // Cached layer id of the progress fill, per Resources.
  private val progressIds = Collections.synchronizedMap(WeakHashMap<Resources, Int>())

  /**
   * 2-stop or 3-stop track gradient, or null when the start colour is not
   * opaque.
   */
  fun stops(end: Int, start: Int, mid: Int? = null): IntArray? {
    // ushr makes the alpha test independent of the sign bit. A start of 0x80FF0000 gives 0x80, not
    // 0xFF, so it returns null.
    if (start ushr 24 != 0xFF) return null
    val first = start or 0xFF000000.toInt()
    // The end colour is forced opaque whatever its alpha: 0x00123456 becomes 0xFF123456.
    val last = end or 0xFF000000.toInt()
    val midStop = mid?.takeIf { it ushr 24 == 0xFF }?.or(0xFF000000.toInt())
    // The middle stop is dropped when it is translucent or equal to either end. A mid equal to the
    // start colour therefore yields only two stops.
    return if (midStop == null || midStop == first || midStop == last) {
      intArrayOf(first, last)
    } else {
      intArrayOf(first, midStop, last)
    }
  }

  /**
   * Convert a linked gradient into replacement track colours: 2 or 3 stops,
   * or a one-stop gradient that becomes a flat colour.
   */
  fun linked(colours: List<Int>?): IntArray? =
      if (colours.isNullOrEmpty()) null else if (colours.size == 1) intArrayOf(colours[0], colours[0])
      else colours.take(3).toIntArray()

  /**
   * Select the popup-bar gradient for a state.  `nativeVolume` gets no
   * regradient at all, not even the stock-colour path; otherwise the linked
   * popup-bar colours are used, or [fallback] when there are none.
   */
  internal fun selected(
      link: ThemeLink,
      night: Boolean,
      fallback: () -> IntArray?,
  ): IntArray? = if (link.nativeVolume) null else linked(link.popupBar?.pick(night)) ?: fallback()

  /**
   * Redraw every tracked seekbar, and give back the stock colours when the
   * popup bar is no longer linked.
   */
  fun refresh() {
    // The set is copied under its lock and invalidated outside it. Each drawable gets its own
    // runCatching, so one failure does not stop the rest.
    synchronized(tracks) { tracks.toList() }.forEach { runCatching { it.invalidateSelf() } }
    // These are the same conditions under which selected stops returning linked colours for an
    // unlinked popup bar, so every painted drawable gets its stock colours back.
    if (ThemeLinkReader.link.popupBar == null || ThemeLinkReader.link.nativeVolume) {
      synchronized(originals) { originals.keys.toList() }.forEach { runCatching { restore(it) } }
    }
  }

  /** Return one seekbar drawable to its stock gradient and forget its state. */
  internal fun restore(self: Any) {
    // Removing the entry before restoring makes a second restore of the same drawable a no-op.
    val original = synchronized(originals) { originals.remove(self) } ?: return
    original.restore(self)
    (self as? Drawable)?.invalidateSelf()
  }

  /** Register the hooks against [loader]; returns the number installed. */
  fun install(loader: ClassLoader): Int {
    // Passing false loads the class without running its static initialisers.
    val drawable = Class.forName(DRAWABLE, false, loader)
    val hook = Apply()
    // This counts hooked overloads across both names, so 0 means neither method was found.
    return XposedBridge.hookAllMethods(drawable, "onLevelChange", hook).size +
        XposedBridge.hookAllMethods(drawable, "setContext", hook).size
  }

  /**
   * Replace the volume bar's lower fill with a progress bitmap by hooking the
   * track's `draw`; returns 1 when the hook is installed, else 0.
   */
  fun installTrack(loader: ClassLoader): Int {
    // Track casts the hooked object to InsetDrawable and reads its inner LayerDrawable, so any
    // class that is not an InsetDrawable is refused.
    if (!ViewProgressTexture.supported) return 0
    val inset = InsetDrawable::class.java
    val drawable = Class.forName(DRAWABLE, false, loader)
    if (!inset.isAssignableFrom(drawable)) return 0
    val low = LowVolumeTrack.bind(drawable) ?: return 0
    // Unlike contextOf, only a field named context or mContext is accepted here, and only on the
    // class itself.
    val field =
        drawable.declaredFields.firstOrNull {
          Context::class.java.isAssignableFrom(it.type) &&
              (it.name == "context" || it.name == "mContext")
        } ?: return 0
    field.isAccessible = true
    val draw = drawable.getDeclaredMethod("draw", Canvas::class.java)
    XposedBridge.hookMethod(draw, Track(low, field))
    return 1
  }

  private class Track(private val low: LowVolumeTrack, private val contextField: Field) :
      XC_MethodHook() {
    /**
     * State is keyed by the hook parameter of one draw call, so afterHookedMethod finds exactly
     * what its own beforeHookedMethod started.
     */
    private val frames = Collections.synchronizedMap(HashMap<MethodHookParam, ViewProgressTexture.Frame>())
    private val caps = Collections.synchronizedMap(HashMap<MethodHookParam, LowVolumeTrack.Frame>())

    override fun beforeHookedMethod(param: MethodHookParam) {
      runCatching {
            val self = param.thisObject as? InsetDrawable ?: return@runCatching
            // The track is registered before any early return, so refresh can invalidate it even
            // when nothing is textured yet.
            tracks.add(self)
            val canvas = param.args.firstOrNull() as? Canvas ?: return@runCatching
            val context = contextField.get(self) as? Context ?: return@runCatching
            val resources = context.resources
            val night =
                (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                    Configuration.UI_MODE_NIGHT_YES
            // A null result means no linked texture for this mode, so the draw proceeds untouched.
            val link = ThemeLinkReader.barTrack(QsBars.Kind.VOLUME, night, true) ?: return@runCatching
            val layer = self.drawable as? LayerDrawable ?: return@runCatching
            val progress =
                synchronized(progressIds) {
                  // The identifier is resolved once per Resources, and a 0 (not found) result is
                  // cached as well.
                  progressIds.getOrPut(resources) {
                    resources.getIdentifier(PROGRESS, "id", SYSTEM_UI)
                  }
                }
            val fill = layer.findDrawableByLayerId(progress) as? GradientDrawable ?: return@runCatching
            // Empty bounds give a null inset rather than a zero-sized rectangle.
            val inset = self.bounds.takeIf { !it.isEmpty }?.let(::RectF)
            // Also overdraw the background layer of the enclosing drawable
            // with the bitmap.
            val backdrop = (self.callback as? LayerDrawable)
                ?.findDrawableByLayerId(android.R.id.background)
            // The backdrop is overdrawn in both the cap and the fill branch. Its own runCatching
            // keeps a failure here from skipping the fill texturing below.
            if (backdrop != null) {
              val stops = ArrayList<GradientDrawable>(2)
              BrightnessSliderStops.collect(backdrop, stops, 0)
              runCatching { ViewProgressTexture.overdraw(canvas, stops, link, inset) }
            }
            // The low-volume cap gets its own frame; every other track draw
            // textures the progress fill.
            if (low.isCap(self)) {
              // Only non-null frames are stored, so the after hook has nothing to finish when
              // begin declined.
              low.begin(self, canvas, link)?.let { caps[param] = it }
            } else {
              ViewProgressTexture.begin(listOf(fill), link, span = inset)
                  ?.let { frames[param] = it }
            }
          }
          .onFailure { XposedBridge.log("RalveTo volume track draw: $it") }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
      // Restore and finish each have their own runCatching, so a failed restore still lets the cap
      // finish.
      runCatching { frames.remove(param)?.restore() }
          .onFailure { XposedBridge.log("RalveTo volume track restore: $it") }
      // finish is told whether the original draw returned without throwing.
      runCatching { caps.remove(param)?.finish(!param.hasThrowable()) }
          .onFailure { XposedBridge.log("RalveTo volume cap finish: $it") }
    }
  }

  private class Apply : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      // This runs before onLevelChange, so the colours are in place before the stock method runs.
      // Because that method has no context argument, paint looks the context up from the fields.
      if (param.method.name == "onLevelChange") paint(param.thisObject, null)
    }

    override fun afterHookedMethod(param: MethodHookParam) {
      // This runs after setContext and uses the argument directly, rather than reading the context
      // from the drawable's fields.
      if (param.method.name == "setContext") paint(param.thisObject, param.args.firstOrNull() as? Context)
    }
  }

  private fun paint(self: Any?, given: Context?) {
    runCatching {
      // Because runCatching is inline, these returns leave paint itself.
      self ?: return
      val context = given ?: contextOf(self) ?: return
      val resources = context.resources
      val night =
          (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
              Configuration.UI_MODE_NIGHT_YES
      // The fallback lambda runs only when the link is not nativeVolume and has no popup-bar
      // colours.
      val colours = selected(ThemeLinkReader.link, night) {
        val end = resources.getIdentifier(END, "color", SYSTEM_UI)
        val start = resources.getIdentifier(START, "color", SYSTEM_UI)
        // Start and end must both exist. The mid colour is optional and is passed as null when its
        // id is 0.
        if (end == 0 || start == 0) return@selected null
        val midId = resources.getIdentifier(MID, "color", SYSTEM_UI)
        stops(context.getColor(end), context.getColor(start), midId.takeIf { it != 0 }?.let(context::getColor))
      }
      // Nothing to paint: give back the stock colours.
      if (colours == null) {
        // Both a nativeVolume link and missing or translucent stock colours end up here.
        restore(self)
        return
      }
      val layers = drawableOf(self) as? LayerDrawable
      // A 0 id leaves progress null, so only the three colour fields are painted.
      val progressId = resources.getIdentifier(PROGRESS, "id", SYSTEM_UI)
      val progress =
          if (progressId != 0) layers?.findDrawableByLayerId(progressId) as? GradientDrawable else null
      paintColours(self, progress, colours)
    }.onFailure { XposedBridge.log("RalveTo volume bar: $it") }
  }

  /**
   * Write [colours] into the drawable's start, gradient and end colour fields
   * and, when given, into the [progress] gradient, remembering the stock
   * values on first use.
   */
  internal fun paintColours(self: Any, progress: GradientDrawable?, colours: IntArray) {
    // If any of the three fields is missing or not an int, the return leaves paintColours before
    // anything is stored or painted.
    val original = originals.getOrPut(self) {
      Original(
          listOf("startColor", "gradientColor", "endColor").map {
            FieldValue(intField(self, it) ?: return, self)
          })
    }
    original.fields[0].paint(self, colours[0])
    // Two stops [A, B] paint A, A, B across the start, gradient and end fields. Three stops [A, M,
    // B] paint A, M, B.
    original.fields[1].paint(self, if (colours.size == 3) colours[1] else colours[0])
    original.fields[2].paint(self, colours.last())
    if (progress != null) original.paint(progress, colours)
  }

  // Stock colour fields and progress gradient of one seekbar drawable, kept
  // so they can be restored.
  private class Original(val fields: List<FieldValue>) {
    /**
     * The gradient is held weakly so this record does not keep the progress drawable alive.
     */
    var gradient = WeakReference<GradientDrawable>(null)
    var colours: IntArray? = null
    var solid: ColorStateList? = null

    fun paint(progress: GradientDrawable, stops: IntArray) {
      // Stock colours are captured only when a different gradient object appears. Repeated paints
      // therefore never record painted colours as stock.
      if (progress !== gradient.get()) {
        gradient = WeakReference(progress)
        // colors is null for a solid-colour gradient, and in that case the ColorStateList kept in
        // solid is what restore uses.
        colours = progress.colors?.clone()
        solid = progress.color
      }
      progress.colors = stops
    }

    fun restore(self: Any) {
      fields.forEach { it.restore(self) }
      gradient.get()?.let {
        val gradientColours = colours
        // The saved colour array wins. Otherwise the solid colour is reapplied, and with neither
        // the gradient is left as it is.
        if (gradientColours != null) it.colors = gradientColours else solid?.let(it::setColor)
      }
    }
  }

  private class FieldValue(val field: Field, self: Any) {
    /**
     * The stock value is read when the record is built, which is at the drawable's first paint.
     */
    var stock: Int = field.getInt(self)
    var painted: Int = stock

    fun paint(self: Any, value: Int) {
      // Re-baseline if something else wrote the field since the last paint.
      val current = field.getInt(self)
      // If the last paint wrote 5 and the field now holds 7, then 7 becomes the stock value and
      // restore puts 7 back.
      if (current != painted) stock = current
      field.setInt(self, value)
      painted = value
    }

    fun restore(self: Any) {
      // Only undo our own paint: a newer value written since must survive.
      if (field.getInt(self) == painted) field.setInt(self, stock)
    }
  }

  /**
   * The search walks from the class up through its superclasses. A field named context or mContext
   * wins at once; otherwise the first non-null Context field found, subclass first, is returned.
   */
  private fun contextOf(self: Any): Context? {
    var type: Class<*>? = self.javaClass
    var fallback: Context? = null
    while (type != null) {
      type.declaredFields.forEach {
        if (Context::class.java.isAssignableFrom(it.type)) {
          it.isAccessible = true
          // Context-typed fields that hold null are skipped rather than chosen.
          val context = it.get(self) as? Context ?: return@forEach
          if (it.name == "context" || it.name == "mContext") return context
          if (fallback == null) fallback = context
        }
      }
      type = type.superclass
    }
    return fallback
  }

  private fun intField(self: Any, name: String): Field? {
    var type: Class<*>? = self.javaClass
    while (type != null) {
      // The nearest declaration with this name decides. If it is not a primitive int, the result
      // is null and superclasses are not searched further.
      val field = runCatching { type.getDeclaredField(name) }.getOrNull()
      if (field != null) {
        field.isAccessible = true
        return field.takeIf { it.type == Int::class.javaPrimitiveType }
      }
      type = type.superclass
    }
    return null
  }

  private fun drawableOf(self: Any): Drawable? {
    // A public no-argument getDrawable is preferred. Failing that, the first non-null Drawable
    // field up the hierarchy is used.
    self.javaClass.methods.firstOrNull {
      it.name == "getDrawable" && it.parameterCount == 0
    }?.let { return it.invoke(self) as? Drawable }

    var type: Class<*>? = self.javaClass
    while (type != null) {
      type.declaredFields.forEach {
        if (Drawable::class.java.isAssignableFrom(it.type)) {
          it.isAccessible = true
          (it.get(self) as? Drawable)?.let { value -> return value }
        }
      }
      type = type.superclass
    }
    return null
  }
}
