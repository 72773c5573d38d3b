// Stand-in for Compose's Color value class (a library class of the hooked host app): its static box-impl.
package androidx.compose.ui.graphics

class Color(val value: Long) {
    companion object {
        @JvmStatic
        fun `box-impl`(value: Long): Color = Color(value)
    }
}
