package ru.brateria;

import android.net.Uri;

/**
 * A file picked for the next message: its URI and the name, MIME type and size read from the
 * provider when it was added.
 */
public final class PendingFile {
    public final Uri uri;
    public final String name;
    public final String mime;
    public final long size;

    /**
     * Values are stored as given; the constructor checks none of them.
     */
    public PendingFile(Uri uri, String name, String mime, long size) {
        this.uri = uri;
        this.name = name;
        this.mime = mime;
        this.size = size;
    }
}
