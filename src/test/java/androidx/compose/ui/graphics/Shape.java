// Stand-in for Compose's Shape (a library class of the hooked host app), as the tile hooks name it.
package androidx.compose.ui.graphics;

public interface Shape {}
