/*
 * Caches bitmaps by string key, with a size limit counted in kilobytes.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.util.LruCache;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapLruCache extends LruCache {

    /**
     * @param maxSizeKb The size of the cache in kilobytes
     */
    public BitmapLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        String key = (String) obj;
        Bitmap value = (Bitmap) obj2;
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "bitmap");
        // Integer division: a 100x100 ARGB_8888 bitmap (40,000 bytes) counts as 39, and a bitmap
        // under 1024 bytes counts as 0.
        return value.getByteCount() / 1024;
    }
}
