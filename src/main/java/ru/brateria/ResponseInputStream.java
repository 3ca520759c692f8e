/*
 * Input stream over an HTTP response body that also closes the OkHttp Response when the stream is
 * closed.
 */
package ru.brateria;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public final class ResponseInputStream extends FilterInputStream {
    final BrateRiaClient client;
    final Response response;

    public ResponseInputStream(BrateRiaClient brateRiaClient, InputStream inputStream, Response response) {
        super(inputStream);
        this.client = brateRiaClient;
        this.response = response;
    }

    @Override // java.io.FilterInputStream, java.io.Closeable, java.lang.AutoCloseable
    public final void close() throws IOException {
        try {
            super.close();
        } finally {
            // Placed in finally so the response is released even when closing the wrapped stream
            // throws.
            this.response.close();
        }
    }
}
