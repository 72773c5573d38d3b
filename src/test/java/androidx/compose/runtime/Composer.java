// Stand-in for Compose's Composer (a library class of the hooked host app), as the tile hooks name it.
package androidx.compose.runtime;

public interface Composer {}
