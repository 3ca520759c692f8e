/*
 * Builds, for each transport method Rust invokes on a host object, a suspend lambda that performs
 * the call and a coroutine body that routes its outcome to an error or success callback. The Call
 * builders capture the raw RustBuffer arguments and defer any decoding until the lambda actually
 * runs. The Task builders wrap a Call lambda in one of the shared continuation helpers. Every
 * builder accepts a completion parameter that no body here reads.
 */
package uniffi.livekit_net

import bindings.ConnectResult
import kotlinx.coroutines.CoroutineScope
import ws.connection.HttpResponse
import ws.connection.WsConnection

// Calls of the foreign transport methods: each callback entry point builds the call (…Call) and
// the coroutine body that runs it and completes Rust's future exactly once (…Task).

internal fun HttpClientRequestCall(
    uniffiObj: HttpClient,
    method: RustBuffer.ByValue,
    url: RustBuffer.ByValue,
    headers: RustBuffer.ByValue,
    body: RustBuffer.ByValue,
    completion: Any?,
): suspend () -> HttpResponse = { decodeBuffersContinuation(uniffiObj, method, url, headers, body) }

/**
 * Send and close reuse this same ffiCallErrorContinuation path, while connect uses its own connect
 * helper.
 */
internal fun HttpClientRequestTask(
    makeCall: suspend () -> HttpResponse,
    onError: (UniffiRustCallStatus.ByValue) -> Unit,
    onSuccess: (HttpResponse) -> Unit,
    completion: Any?,
): suspend CoroutineScope.() -> Unit = { ffiCallErrorContinuation(makeCall, onError, onSuccess) }

/**
 * timeoutMs is passed on to decodeStringContinuation as the signed Long Rust sent.
 */
internal fun WsClientConnectCall(
    uniffiObj: WsClient,
    url: RustBuffer.ByValue,
    headers: RustBuffer.ByValue,
    timeoutMs: Long,
    completion: Any?,
): suspend () -> ConnectResult = { decodeStringContinuation(uniffiObj, url, headers, timeoutMs) }

internal fun WsClientConnectTask(
    makeCall: suspend () -> ConnectResult,
    onError: (UniffiRustCallStatus.ByValue) -> Unit,
    onSuccess: (ConnectResult) -> Unit,
    completion: Any?,
): suspend CoroutineScope.() -> Unit = { ffiConnectErrorContinuation(makeCall, onError, onSuccess) }

/**
 * Only send decodes inline: the frame buffer is lifted to a ByteArray when the lambda runs, not
 * when the Call is built.
 */
internal fun WsConnectionSendCall(
    uniffiObj: WsConnection,
    frame: RustBuffer.ByValue,
    completion: Any?,
): suspend () -> Unit = { uniffiObj.send(FfiConverterByteArray.lift(frame)) }

internal fun WsConnectionSendTask(
    makeCall: suspend () -> Unit,
    onError: (UniffiRustCallStatus.ByValue) -> Unit,
    onSuccess: (Unit) -> Unit,
    completion: Any?,
): suspend CoroutineScope.() -> Unit = { ffiCallErrorContinuation(makeCall, onError, onSuccess) }

/**
 * Unlike the other tasks, recv takes native callback objects for its outcomes and runs
 * ForeignFutureTask with an untyped result.
 */
internal fun WsConnectionRecvTask(
    makeCall: suspend () -> Any,
    onError: ForeignFutureStatusCallback,
    onSuccess: ForeignFutureBytesCallback,
    completion: Any?,
): suspend CoroutineScope.() -> Unit = { ForeignFutureTask(makeCall, onError, onSuccess) }

internal fun WsConnectionCloseTask(
    makeCall: suspend () -> Unit,
    onError: (UniffiRustCallStatus.ByValue) -> Unit,
    onSuccess: (Unit) -> Unit,
    completion: Any?,
): suspend CoroutineScope.() -> Unit = { ffiCallErrorContinuation(makeCall, onError, onSuccess) }

/**
 * These aliases map completion names onto the callback types; the connect error completion reuses
 * the buffer-error one.
 */
internal typealias WsClientConnectErrorCompletion = ForeignFutureBufferErrorCompletion
internal typealias ForeignFutureBytesResultCompletion = ForeignFutureBytesCallback
internal typealias ForeignFutureBytesErrorCompletion = ForeignFutureStatusCallback
internal typealias ForeignFutureSuccessCompletion = ForeignFutureSuccessCallback
internal typealias ForeignFutureErrorErrorCompletion = ForeignFutureErrorCallback
internal typealias ForeignFutureVoidErrorCompletion = ForeignFutureVoidCompletion
