// Stand-in for Compose's composition local inside System UI (the hooked host app's library class).
package androidx.compose.runtime;

public class CompositionLocal<T> {
}
