package ru.brateria;

/**
 * Progress target of one upload: each chunk that UploadRequestBody sends is reported for the
 * pending file being sent.
 */
public final class UploadProgressCallback implements UploadProgressListener {
    public final int kind;
    public final MainActivity activity;
    public final PendingFile file;

    /**
     * kind is stored, but onProgress does not read it.
     */
    public UploadProgressCallback(MainActivity activity, int kind, PendingFile file) {
        this.kind = kind;
        this.activity = activity;
        this.file = file;
    }

    @Override
    public final void onProgress(long sent, long total) {
        // The file is fixed at construction, so one callback reports for exactly one pending file.
        MainActivity.onUploadProgress(this.activity, this.file, sent, total);
    }
}
