package com.ralveto.qstiles

import android.animation.Animator
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.WeakHashMap

/**
 * Shows the album art in place of the music-note glyph (`volume_media_icon_note`) of the
 * QS volume icon while [VolumeNote.takesOver] the current theme link.
 *
 * While taken over:
 *  - before-hooks on the `QPVolumeIconMotion` steps stop the stock motion, put the art on
 *    the note and hide its siblings; when the note has art but no takeover applies yet,
 *    the note is kept in `waiting`;
 *  - [refresh] takes over each waiting note, or undoes every takeover when it no longer
 *    applies;
 *  - `ImageView.setImageDrawable`/`setImageResource` after-hooks re-fit the art on a
 *    taken-over note, and a layout listener re-fits it when its size changes;
 *  - an after-hook on `QPVolumeIcon.updateLayout` re-widens taken-over notes.
 *
 * [restore] puts the saved stock state back.
 */
object VolumeNoteArt {

    private const val MOTION = "com.android.systemui.volume.view.icon.QPVolumeIconMotion"
    private const val MUTE_STEP = "startMuteAnimation"
    private val STEPS = listOf("startMaxAnimation", "startMidAnimation", "startMinAnimation", MUTE_STEP)
    private const val ICON = "com.android.systemui.volume.view.icon.QPVolumeIcon"

    /**
     * This map's monitor also guards waiting. Every read or write of either map happens under
     * synchronized(saved), so the two stay consistent.
     */
    private val saved = WeakHashMap<ImageView, Saved>()
    private val idNames = HashMap<Int, String?>()
    /** Notes with art that wait for a takeover — see [refresh]. */
    private val waiting = WeakHashMap<ImageView, Waiting>()

    /** Fields we cancel to silence the stock motion. */
    @Volatile private var lastAnimator: Field? = null
    @Volatile private var iconRunnable: Field? = null
    @Volatile private var handler: Field? = null

    fun install(cl: ClassLoader): Int {
        val motionCls = Class.forName(MOTION, false, cl)
        lastAnimator = runCatching { motionCls.getDeclaredField("lastAnimator").apply { isAccessible = true } }.getOrNull()
        iconRunnable = runCatching { motionCls.getDeclaredField("iconRunnable").apply { isAccessible = true } }.getOrNull()
        handler = runCatching { motionCls.getDeclaredField("handler").apply { isAccessible = true } }.getOrNull()

        // Each step must resolve to at least one method. If any step comes back empty, all step
        // hooks are undone and 0 is returned, so no step keeps stock motion while another is taken
        // over.
        val steps = STEPS.map { XposedBridge.hookAllMethods(motionCls, it, Step) }
        if (steps.any { it.isEmpty() }) {
            steps.flatten().forEach { runCatching { it.unhook() } }
            return 0
        }
        val redraws = XposedBridge.hookAllMethods(android.widget.ImageView::class.java, "setImageDrawable", Swap).size +
            XposedBridge.hookAllMethods(android.widget.ImageView::class.java, "setImageResource", Swap).size
        // Re-widen taken-over notes after stock's updateLayout; optional, 0 hooks when missing.
        val relayout = runCatching {
            XposedBridge.hookAllMethods(Class.forName(ICON, false, cl), "updateLayout", Relayout).size
        }.getOrDefault(0)
        return steps.sumOf { it.size } + redraws + relayout
    }

    /**
     * Resource entry name of [v]'s id, cached per id; null when the view has no id or the
     * name can't be read.
     */
    private fun nameOf(v: View): String? {
        val id = v.id
        if (id == View.NO_ID) return null
        synchronized(idNames) {
            // containsKey also hits cached nulls, so an unreadable id is not looked up again.
            if (idNames.containsKey(id)) return idNames[id]
        }
        // Resolved outside the lock. A race only resolves the same id twice and stores the same
        // name.
        val n = runCatching { v.resources.getResourceEntryName(id) }.getOrNull()
        synchronized(idNames) { idNames[id] = n }
        return n
    }

    /**
     * (Re)evaluates the takeover. When it applies, every waiting note that still shows art
     * has its stock motion stopped and is taken over at once; otherwise every taken-over note
     * is restored. Wrapped — a failure must never break the QS panel.
     */
    fun refresh() {
        runCatching {
            if (!VolumeNote.takesOver(ThemeLinkReader.link)) {
                // Settings flipped off while we held art → put the stock note back. Snapshot
                // under the lock (the saved map is mutated on the hook threads).
                val held = synchronized(saved) { saved.keys.toList() }
                for (note in held) restore(note)
                return@runCatching
            }
            // Snapshot under the lock: the waiting map is mutated on the hook threads.
            val drain = synchronized(saved) { waiting.toList().also { waiting.clear() } }
            for ((note, w) in drain) {
                // no art on the note → leave it alone
                val bmp = ArtPixels.artBitmap(note.drawable) ?: continue

                // Stop the stock motion so it can't repaint the note, then put the art in place.
                stopStock(w.motion.get())
                // Queued notes are applied at once, with no crossfade.
                takeOver(note, bmp, w.others.mapNotNull { it.get() }, muted = w.muted, immediate = true)
            }
        }
    }

    /**
     * Cancels the stock motion's last animator and removes its pending icon runnable.
     */
    private fun stopStock(motion: Any?) {
        if (motion == null) return
        runCatching { (lastAnimator?.get(motion) as? Animator)?.cancel() }
        runCatching {
            (iconRunnable?.get(motion) as? Runnable)?.let { r ->
                (handler?.get(motion) as? Handler)?.removeCallbacks(r)
            }
        }
    }

    /**
     * Before-hook on the stock motion's state steps — `max`/`mid`/`min` and `mute`: our
     * takeover point. Stops the stock motion and puts the art there instead, or only waits.
     */
    private object Step : XC_MethodHook() {
        override fun beforeHookedMethod(param: XC_MethodHook.MethodHookParam) {
            val byName = runCatching {
                // A later view with the same name replaces an earlier one. Views without a
                // readable name all share the null key.
                param.args.filterIsInstance<View>().associateBy { nameOf(it) }
            }.getOrNull() ?: return
            val note = byName[VolumeNote.NOTE] as? ImageView ?: return
            try {
                val bmp = ArtPixels.artBitmap(note.drawable)
                val others = VolumeNote.SIBLINGS.mapNotNull { byName[it] }
                val muted = param.method.name == MUTE_STEP
                // No art, or no takeover: put stock back and let the stock step run. With art, the
                // note is held until refresh.
                if (bmp == null || !VolumeNote.takesOver(ThemeLinkReader.link)) {
                    restore(note)
                    synchronized(saved) {
                        if (bmp == null) waiting.remove(note)
                        else waiting[note] = Waiting(param.thisObject, others, muted) // art, no takeover yet → hold
                    }
                    return
                }

                // Dropped from waiting before the takeover, so a later refresh can't apply it
                // again.
                synchronized(saved) { waiting.remove(note) }
                stopStock(param.thisObject)
                // A true last argument means apply at once, without the crossfade.
                val immediate = (param.args.lastOrNull() as? Boolean) == true // apply without the crossfade

                takeOver(note, bmp, others, muted, immediate)

                // Only reached after a successful takeover. On an early return or a throw, the
                // stock step still runs.
                param.setResult(null) // skip the stock step
            } catch (_: Throwable) {
                runCatching { restore(note) }
            }
        }
    }

    /**
     * Weak references, so a waiting entry doesn't keep the motion or siblings alive.
     */
    private class Waiting(motion: Any?, others: List<View>, val muted: Boolean) {
        val motion = WeakReference(motion)
        val others = others.map { WeakReference(it) }
    }

    /**
     * Paints [note] with [bmp] and hides its [others]. The first time, the stock state is
     * saved so [restore] can put it back. The mute state shows as a resting alpha — 0.4
     * (muted) / 1.0 (on) — set at once when [immediate], faded to otherwise.
     */
    private fun takeOver(note: ImageView, bmp: Bitmap, others: List<View>, muted: Boolean, immediate: Boolean) {
        // Stock state is saved and the layout listener added only on the first takeover. Later
        // takeovers must not record our own geometry or alpha as the stock state.
        val firstTakeover = synchronized(saved) { !saved.containsKey(note) }
        if (firstTakeover) {
            val lp0 = note.layoutParams
            synchronized(saved) {
                saved[note] = Saved(
                    width = lp0?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                    height = lp0?.height ?: ViewGroup.LayoutParams.MATCH_PARENT,
                    scaleType = note.scaleType,
                    matrix = if (note.scaleType == ImageView.ScaleType.MATRIX) Matrix(note.imageMatrix) else null,
                    translationX = note.translationX,
                    alpha = note.alpha,
                    visibility = note.visibility,
                    others = others.map { Other(it) },
                )
            }
            note.addOnLayoutChangeListener(refit)
        }
        widen(note)
        // Cancel any running fade; the alpha set below gives the resting value.
        note.animate().cancel()
        note.translationX = 0f // centre the note
        note.visibility = View.VISIBLE
        fit(note, bmp) // scale the art to the note's box

        // Hide the sibling glyphs while the art shows.
        for (o in others) {
            o.animate().cancel()
            o.visibility = View.INVISIBLE
        }
        val resting = if (muted) VolumeNote.MUTED_ALPHA else 1f
        // Already at rest means nothing to fade. For example, a muted note sitting at 0.4 is set
        // to 0.4 directly.
        if (immediate || note.alpha == resting) note.alpha = resting
        else note.animate().alpha(resting).setDuration(VolumeNote.FADE_MS).start()
    }

    /** Stretches the note to fill its parent when [VolumeNote.needsWidening] says so. */
    private fun widen(note: ImageView) {
        val lp = note.layoutParams ?: return
        if (!VolumeNote.needsWidening(lp.width, lp.height)) return
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        note.layoutParams = lp
    }

    /**
     * The re-fit worker: scale [bmp]'s showing content (see [ArtPixels.contentOf]) to the
     * note's inner box inside its parent. No-op without a drawable, a parent or a laid-out box.
     */
    private fun fit(note: ImageView, bmp: Bitmap) {
        val d = note.drawable ?: return
        val parent = note.parent as? android.view.View ?: return
        // Inner box of the parent less the note's padding. For example, a 100-wide parent with 8 +
        // 8 padding and a note with 4 + 4 padding gives 76.
        val aw = parent.width - parent.paddingLeft - parent.paddingRight - note.paddingLeft - note.paddingRight
        val ah = parent.height - parent.paddingTop - parent.paddingBottom - note.paddingTop - note.paddingBottom
        if (aw <= 0 || ah <= 0) return  // not laid out yet
        // fit holds [scale, dx, dy].
        val fit = VolumeNote.fitMatrix(d.intrinsicWidth, d.intrinsicHeight, ArtPixels.contentOf(bmp), aw, ah) ?: return
        val m = Matrix().apply {
            setScale(fit[0], fit[0])
            postTranslate(fit[1], fit[2])
        }
        // The image matrix takes effect only under MATRIX.
        if (note.scaleType != ImageView.ScaleType.MATRIX) note.scaleType = ImageView.ScaleType.MATRIX
        note.imageMatrix = m
    }

    private fun restore(note: ImageView) {
        // Removal under the lock makes each takeover restorable once. A second call returns here.
        val s = synchronized(saved) { saved.remove(note) } ?: return
        note.removeOnLayoutChangeListener(refit)
        note.animate().cancel() // stop our fades so they can't repaint mid-restore
        note.layoutParams?.let { lp ->
            lp.width = s.width
            lp.height = s.height
            note.layoutParams = lp
        }
        // A null scale type falls back to FIT_CENTER, ImageView's default.
        note.scaleType = s.scaleType ?: ImageView.ScaleType.FIT_CENTER
        note.imageMatrix = s.matrix
        note.translationX = s.translationX
        note.alpha = s.alpha
        note.visibility = s.visibility
        // Put the siblings back as they were.
        for (o in s.others) o.ref.get()?.let { it.visibility = o.visibility; it.alpha = o.alpha }
    }

    /**
     * Re-fits the art of a taken-over note when the note's size changes; position-only
     * layout passes are ignored.
     */
    private val refit = View.OnLayoutChangeListener { v, l, t, r, b, ol, ot, or2, ob ->
        if (r - l == or2 - ol && b - t == ob - ot) return@OnLayoutChangeListener  // position-only
        runCatching {
            val note = v as? ImageView ?: return@runCatching
            if (!synchronized(saved) { saved.containsKey(note) }) return@runCatching
            ArtPixels.artBitmap(note.drawable)?.let { fit(note, it) }
        }
    }

    /**
     * After-hooks on `ImageView.setImageDrawable` / `setImageResource`: re-fit a taken-over
     * note that still shows art while the takeover applies, restore it otherwise. No-op until
     * we've owned at least one note; never recursive (we set the matrix, not the drawable).
     */
    private object Swap : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                val note = param.thisObject as? ImageView ?: return@runCatching
                // Every ImageView in the process passes through here, so the empty check skips the
                // lookup until a note is owned.
                if (synchronized(saved) { saved.isEmpty() || !saved.containsKey(note) }) return@runCatching
                val bmp = ArtPixels.artBitmap(note.drawable)
                if (bmp == null || !VolumeNote.takesOver(ThemeLinkReader.link)) restore(note)
                else fit(note, bmp)
            }
        }
    }

    /**
     * After-hook on `QPVolumeIcon.updateLayout`: while the takeover applies, re-widen every
     * taken-over note that still shows art.
     */
    private object Relayout : XC_MethodHook() {
        override fun afterHookedMethod(param: MethodHookParam) {
            runCatching {
                if (!VolumeNote.takesOver(ThemeLinkReader.link)) return@runCatching
                val held = synchronized(saved) {
                    if (saved.isEmpty()) return@runCatching
                    saved.keys.toList()
                }
                for (note in held) {
                    if (ArtPixels.artBitmap(note.drawable) != null) widen(note)
                }
            }
        }
    }

    /** Saved stock geometry + sibling visibility — put back on restore. */
    private class Saved(
        val width: Int,
        val height: Int,
        val scaleType: ImageView.ScaleType?,
        val matrix: Matrix?,
        val translationX: Float,
        val alpha: Float,
        val visibility: Int,
        val others: List<Other>,
    )

    private class Other(view: View) {
        val ref = WeakReference(view)
        val visibility = view.visibility
        val alpha = view.alpha
    }
}
