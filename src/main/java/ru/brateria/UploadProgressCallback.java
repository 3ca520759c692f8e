package ru.brateria;

/**
 * Progress target of one upload: UploadRequestBody reports each chunk for the activity (first) and
 * the pending file being sent (second).
 */
public final class UploadProgressCallback implements CallObserver {
    public final int kind;
    public final Object first;
    public final Object second;

    public UploadProgressCallback(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
