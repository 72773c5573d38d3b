/*
 * Finds a tile picture reference in a resource string and reads the PNG embedded inside a PNG
 * file. ralveToPicture turns an frro URI into a path, offset and size, and accepts only in-range
 * sizes inside OVERLAY_DIR. extract walks the outer PNG's chunks to the hxAr chunk and checks its
 * CRC. It then checks the embedded PNG against the outer PNG's IHDR size, which size reads. fits
 * and sameAspect are range and shape checks that callers apply before reading and scaling.
 */
package com.ralveto.qstiles

import java.util.zip.CRC32

object TileArtChunk {
    const val TYPE = "hxAr"
    const val OVERLAY_DIR = "/data/resource-cache/"
    const val MAX_PICTURE_BYTES = 2 * 1024 * 1024
    const val OVERLAY_MARK = "-RalveTo_"
    private val SIGNATURE = byteArrayOf(
        0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
        '\r'.code.toByte(), '\n'.code.toByte(), 0x1A, '\n'.code.toByte(),
    )
    /**
     * The whole string must match: one or more slashes, a path up to the first '?', then decimal
     * offset and size parameters in that order.
     */
    private val URI = Regex("^frro:/+([^?]+)\\?offset=(\\d+)&size=(\\d+)$")

    data class Picture(val path: String, val offset: Long, val size: Int)

    fun ralveToPicture(value: CharSequence?): Picture? {
        val uri = value?.toString() ?: return null
        if (!uri.startsWith("frro:/")) return null
        val m = URI.matchEntire(uri) ?: return null
        val path = "/" + m.groupValues[1]
        if (!path.startsWith(OVERLAY_DIR) || !path.endsWith(".frro") || path.contains("..")) return null
        if (!path.substring(OVERLAY_DIR.length).contains(OVERLAY_MARK)) return null
        val offset = m.groupValues[2].toLongOrNull() ?: return null
        val size = m.groupValues[3].toLongOrNull() ?: return null
        // Size must be 1 to 2097152 bytes; for example, size=3000000 returns null.
        if (size <= 0 || size > MAX_PICTURE_BYTES) return null
        return Picture(path, offset, size.toInt())
    }

    // The png held in the hxAr chunk, if there is one. Its crc has to match
    // and it has to have the same size as the containing png.
    fun extract(png: ByteArray): ByteArray? {
        val fixed = size(png) ?: return null
        // Chunks start after the 8-byte signature; each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence the 12 bytes of overhead.
        var at = SIGNATURE.size
        while (at + 12 <= png.size) {
            val length = int(png, at).toLong()
            // A length with its top bit set reads as a negative int and is rejected, as is a chunk
            // running past the array.
            if (length < 0 || at + 12 + length > png.size) return null
            val type = String(png, at + 4, 4, Charsets.US_ASCII)
            if (type == TYPE) {
                // The CRC covers the type and the data, not the length; for a 100-byte chunk at
                // 33, it covers 37..140 and is stored at 141.
                val crc = CRC32().apply { update(png, at + 4, 4 + length.toInt()) }
                val body = at + 8 + length.toInt()
                if (crc.value.toInt() != int(png, body)) return null
                return png.copyOfRange(at + 8, body).takeIf { size(it) == fixed }
            }
            if (type == "IEND") return null
            at += 12 + length.toInt()
        }
        return null
    }

    fun size(png: ByteArray): Pair<Int, Int>? {
        // 33 bytes are the signature plus the whole IHDR chunk; width sits at 16 and height at 20.
        if (png.size < SIGNATURE.size + 25) return null
        if (!SIGNATURE.indices.all { png[it] == SIGNATURE[it] }) return null
        if (int(png, 8) != 13 || String(png, 12, 4, Charsets.US_ASCII) != "IHDR") return null
        val width = int(png, 16)
        val height = int(png, 20)
        return (width to height).takeIf { width > 0 && height > 0 }
    }

    // Same aspect ratio, allowing one pixel of rounding.
    fun sameAspect(w: Int, h: Int, scaledW: Int, scaledH: Int): Boolean {
        if (w <= 0 || h <= 0 || scaledW <= 0 || scaledH <= 0) return false
        // Cross-multiplies instead of dividing. With 100x50 against 201x100, |201*50 - 100*100| =
        // 50 <= 100, so true.
        return kotlin.math.abs(scaledW.toLong() * h - scaledH.toLong() * w) <=
            maxOf(w, h).toLong()
    }

    /**
     * Big-endian: four unsigned bytes packed into a signed int.
     */
    private fun int(b: ByteArray, at: Int) =
        ((b[at].toInt() and 255) shl 24) or ((b[at + 1].toInt() and 255) shl 16) or
            ((b[at + 2].toInt() and 255) shl 8) or (b[at + 3].toInt() and 255)

    /**
     * Compares against length - size so offset + size can't overflow; offset 10, size 20 and
     * length 25 give 10 <= 5, false.
     */
    fun fits(offset: Long, size: Int, length: Long): Boolean =
        offset >= 0 && size >= 0 && length >= 0 && offset <= length - size
}
