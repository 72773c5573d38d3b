/*
 * Identifies one art load by the picture's location, the overlay file's modification time and
 * length, and the target bitmap's size and density, so a changed file or bitmap gives a new key.
 */
package com.ralveto.qstiles

data class TileArtKey(
    val path: String,
    val offset: Long,
    val size: Int,
    val modified: Long,
    val length: Long,
    val width: Int,
    val height: Int,
    val density: Int,
) {
    companion object {
        fun of(
            picture: TileArtChunk.Picture,
            modified: Long,
            length: Long,
            width: Int,
            height: Int,
            density: Int,
        ): TileArtKey? =
            if (modified <= 0 || length <= 0 || width <= 0 || height <= 0) null
            else TileArtKey(picture.path, picture.offset, picture.size, modified, length, width, height, density)
    }
}
