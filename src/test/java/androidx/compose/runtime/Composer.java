// Stand-in for Compose's composer inside System UI (the hooked host app's library class).
package androidx.compose.runtime;

public interface Composer {
    <T> T consume(CompositionLocal<T> key);
}
