// Stand-in for Compose's Shape (a library class of the hooked host app, System UI), as the border and tile hooks name it.
package androidx.compose.ui.graphics;

public interface Shape {}
