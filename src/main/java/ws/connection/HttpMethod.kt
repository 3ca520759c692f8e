package ws.connection

/** The HTTP method of a request; the wire value is the ordinal plus one. */
enum class HttpMethod {
    /**
     * GET has ordinal 0 and POST 1; inserting or reordering constants shifts every later ordinal.
     */
    GET,
    POST;
}
