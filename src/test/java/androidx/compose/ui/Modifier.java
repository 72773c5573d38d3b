// Stand-in for Compose's Modifier (a library class of the hooked host app, System UI), named as the border hook matches it.
package androidx.compose.ui;

public interface Modifier {
}
