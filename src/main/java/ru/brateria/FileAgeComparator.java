/*
 * Orders files oldest first by last-modified time; a missing file reports 0 and so sorts before
 * the rest.
 */
package ru.brateria;

import java.io.File;
import java.util.Comparator;

public final class FileAgeComparator implements Comparator {
	final MediaCache cache;

	public FileAgeComparator(MediaCache cache) {
		this.cache = cache;
	}

	@Override
	public final int compare(Object first, Object second) {
		File firstFile = (File) first;
		File secondFile = (File) second;
		return Long.compare(firstFile.lastModified(), secondFile.lastModified());
	}
}
