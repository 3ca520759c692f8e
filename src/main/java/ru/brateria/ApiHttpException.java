/*
 * Checked exception holding an HTTP status code and response body; a null body is stored and
 * reported as empty.
 */
package ru.brateria;

public final class ApiHttpException extends Exception {

    public final int status;

    public final String body;

    public ApiHttpException(int statusCode, String responseBody) {
        super(responseBody == null ? "" : responseBody);
        this.status = statusCode;
        this.body = (responseBody == null ? "" : responseBody);
    }
}
