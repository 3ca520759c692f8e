package ru.brateria;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams an in-memory upload and reports progress after every chunk.
 */
public final class UploadRequestBody extends v2.B_2 {
    final BrateRiaClient client;
    final v2.r_2 contentType;
    final long size;
    final InputStream input;
    final CallObserver listener;

    public UploadRequestBody(BrateRiaClient brateRiaClient, v2.r_2 contentType, long size, ByteArrayInputStream byteArrayInputStream, UploadProgressCallback uploadProgressCallback) {
        this.client = brateRiaClient;
        this.contentType = contentType;
        this.size = size;
        this.input = byteArrayInputStream;
        this.listener = uploadProgressCallback;
    }

    @Override // v2.B_2
    public final long a() {
        return this.size;
    }

    @Override // v2.B_2
    public final v2.r_2 b() {
        return this.contentType;
    }

    /**
     * Copies in reads of at most 16384 bytes and reports the running total after each one. A
     * 40000-byte body read in full chunks reports 16384, 32768 and 40000. With a null listener, no
     * progress is reported. The source is closed by try-with-resources even when a write throws.
     */
    @Override // v2.B_2
    public final void c(J2.j sink) throws IOException {
        try (J2.e_2 source = J2.b_2.g(this.input)) {
            J2.i_2 buffer = new J2.i_2();
            long written = 0;
            while (true) {
                buffer.a();
                long read = source.p(buffer, 16384L);
                if (read != -1) {
                    sink.f(buffer, read);
                    written += read;
                    CallObserver callObserver = this.listener;
                    if (callObserver != null) {
                        UploadProgressCallback callback = (UploadProgressCallback) callObserver;
                        MainActivity.reportUploadProgress((MainActivity) callback.first, (PendingFile) callback.second, written, this.size);
                    }
                } else {
                    sink.flush();
                    return;
                }
            }
        }
    }
}
