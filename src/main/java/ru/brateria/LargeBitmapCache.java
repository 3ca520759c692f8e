/*
 * Bitmap LRU cache capped at 12582912 bytes (12 MiB), since sizeOf counts each bitmap's byte size;
 * a null bitmap counts as zero.
 */
package ru.brateria;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class LargeBitmapCache extends LruCache<String, Bitmap> {
	final MediaCache cache;

	public LargeBitmapCache(MediaCache cache) {
		super(12582912);
		this.cache = cache;
	}

	@Override
	public final int sizeOf(String key, Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}
}
