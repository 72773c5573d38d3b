package com.ralveto.qstiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

/**
 * The Android host's BitmapFactory names a PNG's type ("image/png") when it decodes bytes; the
 * test host's legacy one leaves it unset for byte arrays. This one names it from the PNG signature.
 */
@Implements(BitmapFactory.class)
public class PngTypeBitmapFactory extends ShadowBitmapFactory {
    @Implementation
    protected static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        Bitmap bitmap = ShadowBitmapFactory.decodeByteArray(data, offset, length, opts);
        if (opts != null && length > 8 && data[offset] == (byte) 0x89 && data[offset + 1] == 'P'
                && data[offset + 2] == 'N' && data[offset + 3] == 'G') {
            opts.outMimeType = "image/png";
        }
        return bitmap;
    }
}
