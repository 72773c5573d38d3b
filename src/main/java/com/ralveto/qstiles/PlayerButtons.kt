package com.ralveto.qstiles

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XC_MethodHook.MethodHookParam
import de.robv.android.xposed.XposedBridge
import java.lang.reflect.Field
import java.util.ArrayDeque
import java.util.WeakHashMap

/** Recolours the media player's action buttons and the empty player's icon row
 *  with the theme's media accent. */
object PlayerButtons {

  private const val BUTTONS =
    "com.android.systemui.samsung.quicksetting.ui.media.components.OneUI90MediaActionButtonsKt"
  private const val PLAY_PAUSE_BUTTON = "OneUI90SemanticActionPlayPauseButton"
  private const val ACTION_BUTTON = "OneUI90SemanticActionButton"

  private const val BACKGROUND = "androidx.compose.foundation.BackgroundKt"
  private const val FILTERS = "androidx.compose.ui.graphics.ColorFilter\$Companion"
  private const val SHAPES = "androidx.compose.foundation.shape.RoundedCornerShapeKt"
  private const val LOTTIE_DRAWABLE = "com.airbnb.lottie.LottieDrawable"
  private const val MEDIA_ACTION = "MediaAction"
  private const val PLAYBACK_FIELD = "playBackStateAction"

  private const val BITMAP_PAINTER = "androidx.compose.ui.graphics.painter.BitmapPainter"

  private const val PLAY_PAUSE = 0
  private const val OTHER = 1
  private const val EMPTY = 2

  /** The empty player's synthetic lambda classes are probed by index up to this bound. */
  private const val EMPTY_PLAYER = "com.android.systemui.samsung.quicksetting.ui.tiles.OneUI90EmptyMediaPlayerKt"
  private const val PAINTER_RESOURCES = "androidx.compose.ui.res.PainterResources_androidKt"
  private const val MAX_LAMBDAS = 40

  /** Empty-player icons drawn as artwork; their tint is cleared when tile colours are on. */
  private val ART_NAMES = setOf("sec_media_player", "sec_media_preview", "sec_media_next")

  /** State of one hooked composable call, kept on a per-thread stack. */
  private class Scope(
    val kind: Int,
    val call: Array<Any?>,
    val accent: Int?,
    val playbackAction: Long,
    val lottie: Any?,
  ) {
    // Set by Fill or Tint once either runs inside this call.
    var ran = false
    var circled = false
    // The glyph ink applies only when circled is true.
    var ink = Color.BLACK
    var lastId = 0
    var lastArt = false
  }

  /**
   * Each thread keeps its own stack, so nested hooked calls pair up per thread.
   */
  private val scopes = object : ThreadLocal<ArrayDeque<Scope>>() {
    override fun initialValue() = ArrayDeque<Scope>()
  }

  /** Glyph ink per Lottie drawable whose button got a recoloured circle. Weak keys. */
  private val inks = WeakHashMap<Any, Int>()

  /** Resource entry names by id, cached. */
  private val names = HashMap<Int, String?>()

  /** The media text accent for the current day/night mode, or null when none is set. */
  private fun accentNow(): Int? {
    // Day or night is taken from the system configuration, not the calling context.
    val night = (Resources.getSystem().configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    return ThemeLinkReader.link.mediaText?.pick(night)
  }

  fun install(loader: ClassLoader): Int {
    circleShape = runCatching {
      Class.forName(SHAPES, false, loader).getDeclaredField("CircleShape")
        .apply { isAccessible = true }.get(null)
    }.getOrNull()

    var hooked = 0
    Class.forName(BUTTONS, false, loader).declaredMethods.forEach { method ->
      val kind = when {
        isComposable(method.name, PLAY_PAUSE_BUTTON) -> PLAY_PAUSE
        isComposable(method.name, ACTION_BUTTON) -> OTHER
        else -> return@forEach
      }
      val actionAt = method.parameterTypes.indexOfFirst { it.simpleName == MEDIA_ACTION }
      val lottieAt = method.parameterTypes.indexOfFirst { it.name == LOTTIE_DRAWABLE }
      XposedBridge.hookMethod(method, Button(kind, actionAt, lottieAt))
      hooked++
    }
    // No button hooks means the remaining hooks would never find a scope, so install reports
    // nothing.
    if (hooked == 0) return 0

    var surfaces = 0
    Class.forName(BACKGROUND, false, loader).declaredMethods.forEach { method ->
      val params = method.parameterTypes
      // Only background overloads with a long colour at index 1 are hooked; Fill also reads the
      // shape at index 2.
      if (!method.name.startsWith("background") || params.size < 3 || params[1] != Long::class.javaPrimitiveType) return@forEach
      if (runCatching { XposedBridge.hookMethod(method, Fill) }.isSuccess) surfaces++
    }
    // Without a background hook no circle is ever recoloured, so install reports nothing.
    if (surfaces == 0) return 0

    var tints = 0
    Class.forName(FILTERS, false, loader).declaredMethods.forEach { method ->
      val params = method.parameterTypes
      // The first long parameter is taken as the packed colour.
      val colour = params.indexOfFirst { it == Long::class.javaPrimitiveType }
      if (!method.name.startsWith("tint") || colour < 0) return@forEach
      if (runCatching { XposedBridge.hookMethod(method, Tint(colour)) }.isSuccess) tints++
    }

    return hooked + surfaces + tints + installEmptyPlayer(loader)
  }

  private class Button(
    private val kind: Int,
    private val actionAt: Int,
    private val lottieAt: Int,
  ) : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      // The scope is pushed even without an accent, so afterHookedMethod always finds its own.
      var preference: Int? = null
      var state = 0L
      var lottie: Any? = null
      try {
        preference = accentNow()
        if (preference != null) {
          if (kind == PLAY_PAUSE) {
            state = playbackOf(param.args.getOrNull(actionAt))
          }
          lottie = param.args.getOrNull(lottieAt)
        }
      } catch (e: Throwable) {
        // A failure while reading the accent or playback state leaves this call unrecoloured, yet
        // its scope is still pushed.
        preference = null
      }
      runCatching { push(Scope(kind, param.args, preference, state, lottie)) }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
      runCatching {
        val scope = pop(param.args) ?: return
        // When neither Fill nor Tint ran inside this call, any ink already stored for the drawable
        // is kept.
        if (!scope.ran) return
        scope.lottie?.let { lottie ->
          synchronized(inks) {
            // A stored ink left over from an earlier recoloured pass is dropped once the circle
            // keeps its stock colour.
            if (scope.circled) inks[lottie] = scope.ink else inks.remove(lottie)
          }
        }
      }
    }
  }

  private object Fill : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      runCatching {
        val scope = top() ?: return
        // Empty-player rows have no circles to recolour.
        if (scope.kind == EMPTY) return
        scope.ran = true
        val preference = scope.accent ?: return
        val colour = param.args.getOrNull(1) as? Long ?: return
        // Only the stock circle colour, and only on CircleShape when that is known.
        if (!PlayerLook.isStockCircle(colour)) return
        // CircleShape is compared by identity; when it could not be read, any shape carrying the
        // stock circle colour is recoloured.
        circleShape?.let { if (param.args.getOrNull(2) !== it) return }
        val accented = PlayerLook.circleColour(scope.kind == PLAY_PAUSE, scope.playbackAction, preference)
        param.args[1] = ThemeLink.composeColor(accented)
        scope.ink = PlayerLook.inkOn(accented)
        scope.circled = true
      }
    }
  }

  private class Tint(private val at: Int) : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      runCatching {
        val scope = top() ?: return
        scope.ran = true
        val preference = scope.accent ?: return
        val colour = param.args.getOrNull(at) as? Long ?: return
        if (scope.kind == EMPTY) {
          val key = entryName(scope.lastId)
          if (key == null) return
          if (scope.lastArt && key in ART_NAMES && ThemeLinkReader.link.tileColours) {
            // Dropping the colour filter leaves the bitmap as drawn.
            param.result = null
            return
          }
          val tint = PlayerLook.emptyPlayerTint(key, preference) ?: return
          param.args[at] = ThemeLink.composeColor(tint)
          return
        }
        // A white glyph on a recoloured circle takes the circle's ink.
        if (!scope.circled || !PlayerLook.isWhite(colour)) return
        param.args[at] = ThemeLink.composeColor(scope.ink)
      }
    }
  }

  private object Row : XC_MethodHook() {
    override fun beforeHookedMethod(param: MethodHookParam) {
      val accent = runCatching { accentNow() }.getOrNull()
      runCatching { push(Scope(EMPTY, param.args, accent, 0L, null)) }
    }

    override fun afterHookedMethod(param: MethodHookParam) {
      runCatching { pop(param.args) }
    }
  }

  /** Records which resource the empty player's row just painted, and whether it was a bitmap. */
  private object TrackIcon : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
      runCatching {
        val scope = top() ?: return
        if (scope.kind != EMPTY) return
        // A missing or non-Int first argument records id 0, which makes Tint leave the colour
        // alone.
        val id = param.args.firstOrNull() as? Int ?: 0
        scope.lastId = id
        scope.lastArt = param.result?.javaClass?.name == BITMAP_PAINTER
      }
    }
  }

  /** Hooks the empty player's icon-row lambdas, then painterResource to track the icons they draw. */
  private fun installEmptyPlayer(loader: ClassLoader): Int {
    var rows = 0
    // Missing lambda indices are skipped, so gaps in the numbering are fine.
    for (at in 0 until MAX_LAMBDAS) {
      val cls = runCatching { Class.forName("$EMPTY_PLAYER\$\$ExternalSyntheticLambda$at", false, loader) }.getOrNull()
        ?: continue
      if (!isIconRow(cls.declaredFields.map { it.type.name })) continue
      cls.declaredMethods.forEach { method ->
        if (method.name == "invoke" && method.parameterTypes.size == 2) {
          XposedBridge.hookMethod(method, Row)
          rows++
        }
      }
    }
    // painterResource is hooked only when at least one icon row was found.
    if (rows == 0) return 0

    return rows + XposedBridge.hookAllMethods(
      Class.forName(PAINTER_RESOURCES, false, loader), "painterResource", TrackIcon,
    ).size
  }

  /** A List field and exactly one long field among the lambda's captures. */
  fun isIconRow(fieldTypes: List<String>): Boolean =
    "java.util.List" in fieldTypes && fieldTypes.count { it == "long" } == 1

  /** The ink for a Lottie glyph whose button got a recoloured circle, or null. */
  fun inkFor(lottie: Any): Int? = synchronized(inks) { inks[lottie] }

  /**
   * A name matches only with a hyphen suffix after the base and no '$', e.g.
   * "OneUI90SemanticActionButton-x1" but not "OneUI90SemanticActionButton$lambda".
   */
  fun isComposable(name: String, base: String): Boolean =
    name.startsWith("$base-") && '$' !in name

  /** Cached reflective access to the action's private playback field. */
  @Volatile
  private var playback: Field? = null

  private fun playbackOf(action: Any?): Long {
    if (action == null) return 0
    // The field is taken from the first action's class and reused for every later action.
    return (playback ?: action.javaClass.getDeclaredField(PLAYBACK_FIELD)
      .apply { isAccessible = true }.also { playback = it })
      .getLong(action)
  }

  /** Compose's CircleShape, or null when it could not be read. */
  @Volatile
  private var circleShape: Any? = null

  private fun top(): Scope? = scopes.get()?.peekLast()

  private fun push(scope: Scope) {
    scopes.get()?.addLast(scope)
  }

  private fun pop(call: Array<Any?>): Scope? {
    val stack = scopes.get() ?: return null
    val scope = stack.peekLast() ?: return null
    // Only the scope this call pushed is removed; if its push failed, the top belongs to an outer
    // call and is left in place.
    if (scope.call !== call) return null
    return stack.removeLast()
  }

  private fun entryName(id: Int): String? {
    // Id 0 means no icon has been tracked in this row yet.
    if (id == 0) return null
    // Null results are cached too, so an id whose name could not be read is never looked up again.
    synchronized(names) { if (id in names) return names[id] }
    val name = runCatching { application()?.resources?.getResourceEntryName(id) }.getOrNull()
    synchronized(names) { names[id] = name }
    return name
  }

  private fun application(): Context? = runCatching {
    // Reached through reflection; yields null when no application is available.
    Class.forName("android.app.ActivityThread").getMethod("currentApplication")
      .invoke(null) as? Context
  }.getOrNull()
}
