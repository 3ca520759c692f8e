/*
 * OkHttp request body that streams an in-memory byte stream in chunks of up to 16384 bytes,
 * reporting the running byte count to an optional progress listener.
 */
package ru.brateria;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public final class UploadRequestBody extends RequestBody {
    final BrateRiaClient client;
    final MediaType contentType;
    final long size;
    final InputStream input;
    final UploadProgressListener listener;

    public UploadRequestBody(BrateRiaClient brateRiaClient, MediaType contentType, long size, ByteArrayInputStream byteArrayInputStream, UploadProgressListener listener) {
        this.client = brateRiaClient;
        this.contentType = contentType;
        this.size = size;
        this.input = byteArrayInputStream;
        this.listener = listener;
    }

    @Override
    public final long contentLength() {
        return this.size;
    }

    @Override
    public final MediaType contentType() {
        return this.contentType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        // The source, and with it the input stream, is closed when writing ends or fails.
        try (Source source = Okio.source(this.input)) {
            Buffer buffer = new Buffer();
            long written = 0;
            while (true) {
                buffer.clear();
                // With 40000 bytes and each read filling its chunk, reads of 16384, 16384 and 7232
                // report progress as 16384, 32768 and 40000 of 40000.
                long read = source.read(buffer, 16384L);
                if (read != -1) {
                    sink.write(buffer, read);
                    written += read;
                    UploadProgressListener listener = this.listener;
                    if (listener != null) {
                        listener.onProgress(written, this.size);
                    }
                } else {
                    // End of stream flushes the sink and returns.
                    sink.flush();
                    return;
                }
            }
        }
    }
}
