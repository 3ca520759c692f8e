/*
 * Image-load completion callback: onLoaded on success, onError with the failure.
 */
package ru.brateria;

public interface LoadCallback {
	void onLoaded();
	void onError(Exception e);
}
