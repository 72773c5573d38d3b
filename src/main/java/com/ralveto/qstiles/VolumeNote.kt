package com.ralveto.qstiles

import android.view.ViewGroup

/**
 * Pure helpers for the volume slider's mode note.
 *
 * This decides *which* feature owns the note surface; the geometry
 * of placing a drawable on it is ArtFit's job.
 */
internal object VolumeNote {

    /** Id name of the note view. */
    const val NOTE = "volume_media_icon_note"

    /** The upstream mode stills that sit beside the note. */
    val SIBLINGS = listOf("volume_media_icon_wave_s", "volume_media_icon_wave_l",
        "volume_media_icon_mute", "volume_icon_mute_splash")

    /** Slider fill colour (opaque white). */
    private const val FILL = 0xFFFFFFFF.toInt()

    /** Icon alpha while muted. */
    const val MUTED_ALPHA = 0.4f

    /** Fade duration in milliseconds. */
    const val FADE_MS = 150L

    /** The note takes over only when the link carries media text. */
    fun takesOver(link: ThemeLink): Boolean = link.mediaText != null

    /**
     * Fit a drawable of ([drawableWidth], [drawableHeight]) into a
     * view of ([width], [height]) via [ArtFit.place].
     *
     * @return a scale relative to the drawable width followed by two
     *   offsets, or null when the drawable has no size or cannot be placed.
     */
    fun fitMatrix(drawableWidth: Int, drawableHeight: Int, content: FloatArray, width: Int, height: Int): FloatArray? {
        // Rejecting empty sizes here also keeps the division below away from zero.
        if (drawableWidth <= 0 || drawableHeight <= 0) return null
        val m = ArtFit.place(0f, 0f, width.toFloat(), height.toFloat(), drawableWidth, drawableHeight, content) ?: return null
        // The first entry divides m[2] - m[0] by the drawable width, so a span of 96 over a 48 px
        // drawable gives 2.0. m[0] and m[1] pass through unchanged as the offsets.
        return floatArrayOf((m[2] - m[0]) / drawableWidth, m[0], m[1])
    }

    /** Is either dimension something other than MATCH_PARENT? */
    fun needsWidening(width: Int, height: Int): Boolean =
        width != ViewGroup.LayoutParams.MATCH_PARENT ||
            height != ViewGroup.LayoutParams.MATCH_PARENT
}
