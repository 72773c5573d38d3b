// Stand-in for Compose's bitmap painter inside System UI (the hooked host app's library class).
package androidx.compose.ui.graphics.painter;

import android.graphics.ColorFilter;
import androidx.compose.ui.graphics.AndroidImageBitmap;

public class BitmapPainter {
    private final AndroidImageBitmap image;
    /** The filter the painter draws with. */
    public ColorFilter colorFilter;

    public BitmapPainter(AndroidImageBitmap image) {
        this.image = image;
    }

    protected boolean applyColorFilter(ColorFilter colorFilter) {
        this.colorFilter = colorFilter;
        return true;
    }
}
