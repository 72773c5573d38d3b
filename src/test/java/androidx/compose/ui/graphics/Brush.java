// Stand-in for Compose's Brush (a library class of the hooked host app), as the tile hooks name it.
package androidx.compose.ui.graphics;

public abstract class Brush {}
