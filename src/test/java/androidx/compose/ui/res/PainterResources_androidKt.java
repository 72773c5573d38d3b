// Stand-in for Compose's painterResource inside System UI (the hooked host app's library class).
package androidx.compose.ui.res;

import androidx.compose.runtime.Composer;

public final class PainterResources_androidKt {
    /** Stands for the painter of the drawable behind [id]; returns what it would load it from. */
    public static Object painterResource(int id, Composer composer, int changed) {
        return null;
    }
}
