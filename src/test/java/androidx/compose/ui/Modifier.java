// Stand-in for Compose's Modifier (a library class of the hooked host app, System UI), as the border and tile hooks name it.
package androidx.compose.ui;

public interface Modifier {
    Modifier Companion = new Modifier() {};
}
