// Stand-in for Compose's Android composition locals inside System UI (the hooked host app's library class).
package androidx.compose.ui.platform;

import androidx.compose.runtime.CompositionLocal;
import androidx.compose.ui.res.ResourceIdCache;

public final class AndroidCompositionLocals_androidKt {
    private static final CompositionLocal<ResourceIdCache> LocalResourceIdCache = new CompositionLocal<>();
}
