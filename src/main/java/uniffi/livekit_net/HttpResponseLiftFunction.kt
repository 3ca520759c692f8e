/*
 * Wraps HttpResponse lifting in a function object, with one shared instance exposed as a static
 * field for Java callers.
 */
package uniffi.livekit_net

import ws.connection.HttpResponse

class HttpResponseLiftFunction : (RustBuffer.ByValue) -> HttpResponse {
    override operator fun invoke(value: RustBuffer.ByValue): HttpResponse = ConverterHelper.lift(HttpResponseConverter, value)
    companion object {
        @JvmField
        val LIFT_HTTP_RESPONSE = HttpResponseLiftFunction()
    }
}
