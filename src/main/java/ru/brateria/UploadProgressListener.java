package ru.brateria;

/**
 * Receives upload progress from UploadRequestBody: the bytes sent so far and the total size.
 */
public interface UploadProgressListener {
	/**
	 * Both values are byte counts; sent is the running total so far, not the size of one chunk.
	 */
	void onProgress(long sent, long total);
}
