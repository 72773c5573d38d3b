/*
 * Holds up to four optional bitmap references, one per bar kind in day and night, read from a
 * key-value lookup that keeps only 64-character lowercase hex values. `ref` picks the reference
 * for one bar and theme, and `pictures` turns the set references into bitmaps.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap

internal data class BarTrackRefs(
		val brightnessDay: String? = null,
		val brightnessNight: String? = null,
		val volumeDay: String? = null,
		val volumeNight: String? = null
) {
	/**
	 * Returns null when that slot was never set or its stored value failed the pattern.
	 */
	internal fun ref(kind: QsBars.Kind, night: Boolean): String? = when (kind) {
		QsBars.Kind.BRIGHTNESS -> if (night) brightnessNight else brightnessDay
		QsBars.Kind.VOLUME -> if (night) volumeNight else volumeDay
	}

	/**
	 * Resolve each referenced sha to its bitmap, taking it from [previous] when present and
	 * otherwise via [read]. Slots sharing a sha share one bitmap, so a null read leaves every
	 * consuming slot unset.
	 */
	internal fun pictures(previous: Map<String, Bitmap> = emptyMap(), read: (String) -> Bitmap?): Map<String, Bitmap> = buildMap {
		// The set drops duplicate and null references, so each distinct sha is looked up once;
		// with all four null the map is empty.
		for (sha in setOfNotNull(brightnessDay, brightnessNight, volumeDay, volumeNight)) {
			(previous[sha] ?: read(sha))?.let { put(sha, it) }
		}
	}

	companion object {
		/**
		 * `matches` must cover the whole value, so uppercase hex, whitespace or any other length
		 * is rejected.
		 */
		private val sha = Regex("[0-9a-f]{64}")

		/**
		 * For key "brightness_day" this looks up "bar_track_brightness_day"; a value that fails
		 * the pattern counts as absent.
		 */
		private fun read(text: (String) -> String?, key: String): String? =
			text("bar_track_$key")?.takeIf { it.matches(sha) }

		/**
		 * @param text key → stored value, or null when absent.
		 */
		internal fun read(text: (String) -> String?) =
			BarTrackRefs(
				read(text, "brightness_day"),
				read(text, "brightness_night"),
				read(text, "volume_day"),
				read(text, "volume_night")
			)
	}
}
