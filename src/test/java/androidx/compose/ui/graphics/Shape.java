// Stand-in for Compose's Shape (a library class of the hooked host app, System UI), named as the border hook matches it.
package androidx.compose.ui.graphics;

public interface Shape {
}
