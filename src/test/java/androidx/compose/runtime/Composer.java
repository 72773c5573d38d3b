// Stand-in for Compose's Composer (a library class of the hooked host app, System UI), as the hooks name it.
package androidx.compose.runtime;

public interface Composer {
    <T> T consume(CompositionLocal<T> key);
}
