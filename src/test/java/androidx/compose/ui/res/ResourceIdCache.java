// Stand-in for Compose's resource id cache inside System UI (the hooked host app's library class).
package androidx.compose.ui.res;

import android.util.SparseArray;
import android.util.TypedValue;

public final class ResourceIdCache {
    private final SparseArray<TypedValue> resIdPathMap = new SparseArray<>();

    public void clear() {
        resIdPathMap.clear();
    }
}
