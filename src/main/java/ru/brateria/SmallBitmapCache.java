/*
 * Bitmap LRU cache capped at 4194304 bytes (4 MiB), since sizeOf counts each bitmap's byte size; a
 * null bitmap counts as zero.
 */
package ru.brateria;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class SmallBitmapCache extends LruCache<String, Bitmap> {
	final MediaCache cache;

	public SmallBitmapCache(MediaCache cache) {
		super(4194304);
		this.cache = cache;
	}

	@Override
	public final int sizeOf(String key, Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}
}
