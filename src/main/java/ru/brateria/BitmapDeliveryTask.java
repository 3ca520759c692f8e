/*
 * Delivers a decoded bitmap to views and then fires load callbacks, in one of two modes fixed by
 * the constructor used. Mode 0 serves one ImageView and one callback. Mode 1 serves a list of
 * weakly held thumbnail views and a list of callbacks, either of which may be null.
 */
package ru.brateria;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.List;

public final class BitmapDeliveryTask implements Runnable {
	public final int mode;
	public final MediaCache cache;
	public final String key;
	public final Object target;
	public final Bitmap bitmap;
	public final Object callback;

	public BitmapDeliveryTask(MediaCache cache, String key, ImageView imageView, Bitmap bitmap, LoadCallback callback) {
		mode = 0;
		this.cache = cache;
		this.key = key;
		this.target = imageView;
		this.bitmap = bitmap;
		this.callback = callback;
	}

	/**
	 * Parameter order differs from the single-view constructor: the view list comes before the key
	 * here.
	 */
	public BitmapDeliveryTask(MediaCache cache, List views, String key, Bitmap bitmap, List callbacks) {
		mode = 1;
		this.cache = cache;
		this.target = views;
		this.key = key;
		this.bitmap = bitmap;
		this.callback = callbacks;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0: {
				ImageView imageView = (ImageView) target;
				// The tag check skips a view that has since been given another key, so a late
				// bitmap never overwrites it; the callback fires either way and must be non-null
				// in this mode.
				if (key.equals(imageView.getTag())) {
					MediaCache.bindImageView(imageView, key, bitmap);
				}
				((LoadCallback) callback).onLoaded();
				return;
			}
			default: {
				MediaCache mediaCache = cache;
				if (target != null) {
					for (Object obj : (List<?>) target) {
						WeakReference item = (WeakReference) obj;
						ImageView imageView = (ImageView) item.get();
						if (imageView == null) continue;
						// Thumbnail views are matched by a tag of "thumb:" plus the key, and views
						// already collected through their weak reference are skipped.
						if ("thumb:".concat(key).equals(imageView.getTag())) {
							mediaCache.applyThumbnail(imageView, key, bitmap);
						}
					}
				}
				if (callback != null) {
					for (Object obj : (List<?>) callback) {
						LoadCallback loadCallback = (LoadCallback) obj;
						loadCallback.onLoaded();
					}
				}
				return;
			}
		}
	}
}
