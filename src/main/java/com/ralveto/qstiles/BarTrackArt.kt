/*
 * Accepts image bytes only if their lowercase hex SHA-256 equals `id`, they are no larger than
 * MAX_BYTES, and the header reports a PNG whose sides are within MAX_EDGE; any failure yields
 * null.
 */
package com.ralveto.qstiles

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest

object BarTrackArt {
    const val MAX_BYTES = 1 shl 20
    const val MAX_EDGE = 1024

    @Throws(IOException::class)
    fun decode(id: String, input: InputStream): Bitmap? {
        val bytes = try {
            // Reading one byte past the limit shows whether the stream is larger than the limit.
            input.readNBytes(MAX_BYTES + 1)
        } catch (_: IOException) {
            return null
        }
        if (bytes.size !in 1..MAX_BYTES) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val actual = digest.joinToString("") { "%02x".format(it) }
        if (actual != id) return null
        // A bounds-only decode reads the header without allocating pixels, so the size checks run
        // before the full decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outMimeType != "image/png" || bounds.outWidth !in 1..MAX_EDGE || bounds.outHeight !in 1..MAX_EDGE) return null
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
