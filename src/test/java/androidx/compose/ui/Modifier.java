// Stand-in for Compose's Modifier (a library class of the hooked host app), as the tile hooks name it.
package androidx.compose.ui;

public interface Modifier {
    Modifier Companion = new Modifier() {};
}
