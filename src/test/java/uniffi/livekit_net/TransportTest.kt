package uniffi.livekit_net

import errors.InternalException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import ws.connection.Header
import ws.connection.HttpMethod
import ws.connection.HttpResponse
import ws.connection.TransportException
import ws.connection.WsConnectResult
import ws.connection.WsConnection

/** The transport traits as Rust calls them, through the vtables registered with the library. */
class TransportTest {
    private class VoidResult : UniffiForeignFutureCompleteVoid {
        val done = CompletableFuture<UniffiRustCallStatus>()
        override fun callback(callbackData: Long, result: UniffiForeignFutureResultVoid.UniffiByValue) {
            done.complete(result.callStatus)
        }
        fun status(): UniffiRustCallStatus = done.get(5, TimeUnit.SECONDS)
    }

    private class BufferResult : UniffiForeignFutureCompleteRustBuffer {
        val done = CompletableFuture<UniffiForeignFutureResultRustBuffer>()
        override fun callback(callbackData: Long, result: UniffiForeignFutureResultRustBuffer.UniffiByValue) {
            done.complete(result)
        }
        fun result(): UniffiForeignFutureResultRustBuffer = done.get(5, TimeUnit.SECONDS)
    }

    private class KotlinConnection : WsConnection {
        val sent = mutableListOf<ByteArray>()
        var failure: Exception? = null
        var closed = false
        override suspend fun send(frame: ByteArray) {
            failure?.let { throw it }
            sent.add(frame)
        }
        override suspend fun recv(): ByteArray? = sent.removeFirstOrNull()
        override suspend fun closeConnection() {
            closed = true
        }
    }

    /** Hands the connection to Rust as Rust gets it: inside a lowered WsConnectResult. */
    private fun handOver(conn: WsConnection): Long {
        val rbuf = HandleConverter.lower(WsConnectResult(conn))
        val handle = rbuf.asByteBuffer()!!.getLong()
        RustBuffer.free(rbuf)
        return handle
    }

    private fun send(handle: Long, frame: ByteArray): UniffiRustCallStatus {
        val result = VoidResult()
        UniffiLib.wsConnectionVTable!!.send!!.callback(
            handle, ByteArrayConverter.lower(frame), result, 0L, UniffiForeignFutureDroppedCallbackStruct()
        )
        return result.status()
    }

    @Test
    fun wsConnectionSendRecvCloseThroughVTable() {
        val conn = KotlinConnection()
        val handle = handOver(conn)
        assertEquals(0.toByte(), send(handle, byteArrayOf(1, 2, 3)).code)
        assertArrayEquals(byteArrayOf(1, 2, 3), conn.sent.single())

        val recv = BufferResult()
        UniffiLib.wsConnectionVTable!!.recv!!.callback(handle, recv, 0L, UniffiForeignFutureDroppedCallbackStruct())
        assertEquals(0.toByte(), recv.result().callStatus.code)
        assertArrayEquals(byteArrayOf(1, 2, 3), ByteArrayConverter.lift(recv.result().returnValue))

        val close = VoidResult()
        UniffiLib.wsConnectionVTable!!.closeConnection!!.callback(handle, close, 0L, UniffiForeignFutureDroppedCallbackStruct())
        assertEquals(0.toByte(), close.status().code)
        assertTrue(conn.closed)

        // Rust's handle is freed through the vtable; later calls on it are invalid.
        UniffiLib.wsConnectionVTable!!.uniffiFree!!.callback(handle)
        assertTrue(!WsConnectionRegistry.handleMap.map.containsKey(handle))
    }

    @Test
    fun wsConnectionErrorsComeBackAsTransportErrorOrPanic() {
        val conn = KotlinConnection()
        val handle = handOver(conn)
        conn.failure = TransportException.Code(503)
        val declared = send(handle, byteArrayOf(9))
        assertEquals(1.toByte(), declared.code)
        assertEquals(503.toShort(), (ErrorEnumConverter.lift(declared.error_buf) as TransportException.Code).code)

        conn.failure = IllegalStateException("socket gone")
        val panic = send(handle, byteArrayOf(9))
        assertEquals(2.toByte(), panic.code)
        try {
            RustCallHelper.checkCallStatus(ErrorCallStatusHandler(), panic)
            fail()
        } catch (e: InternalException) {
            assertTrue(e.message!!.contains("socket gone"))
        }
    }

    @Test
    fun httpClientRequestThroughVTable() {
        val client = object : HttpClient {
            override suspend fun request(method: HttpMethod, url: String, headers: List<Header>, body: ByteArray) =
                HttpResponse(if (method == HttpMethod.POST) 201 else 200, headers + Header("url", url), body.reversedArray())
        }
        val handle = HttpClientRegistry.handleMap.insert(client)
        val result = BufferResult()
        UniffiLib.httpClientVTable!!.request!!.callback(
            handle,
            HttpMethodConverter.lower(HttpMethod.POST),
            FfiConverterString.lower("https://example.invalid/rtc"),
            StringPairListConverter.lower(listOf(Header("a", "b"))),
            ByteArrayConverter.lower(byteArrayOf(1, 2)),
            result, 0L, UniffiForeignFutureDroppedCallbackStruct(),
        )
        assertEquals(0.toByte(), result.result().callStatus.code)
        val response = HttpResponseConverter.lift(result.result().returnValue)
        assertEquals(201.toShort(), response.status)
        assertEquals(listOf(Header("a", "b"), Header("url", "https://example.invalid/rtc")), response.headers)
        assertArrayEquals(byteArrayOf(2, 1), response.body)
    }

    @Test
    fun wsClientConnectThroughVTableReturnsTheConnectionOrItsError() {
        val conn = KotlinConnection()
        var timeout = 0UL
        val client = object : WsClient {
            override suspend fun connect(url: String, headers: List<Header>, timeoutMs: ULong): WsConnectResult {
                timeout = timeoutMs
                if (url.isEmpty()) throw TransportException.Message("no url")
                return WsConnectResult(conn)
            }
        }
        val clientHandle = UniffiLib.wsClientVTable!!.uniffiClone!!.callback(WsClientRegistry.handleMap.insert(client))
        fun connect(url: String) = BufferResult().also {
            UniffiLib.wsClientVTable!!.connect!!.callback(
                clientHandle, FfiConverterString.lower(url), StringPairListConverter.lower(emptyList()), 1500L,
                it, 0L, UniffiForeignFutureDroppedCallbackStruct(),
            )
        }.result()
        val ok = connect("wss://example.invalid")
        assertEquals(1500UL, timeout)
        assertSame(conn, HandleConverter.lift(ok.returnValue).connection)

        val failed = connect("")
        assertEquals(1.toByte(), failed.callStatus.code)
        assertEquals("no url", (ErrorEnumConverter.lift(failed.callStatus.error_buf) as TransportException.Message).message)
    }

    @Test
    fun rustBackedConnectionSendRecvClose() = runBlocking {
        val conn = FfiConverterTypeWsConnectionHandle.lift(UniffiLib.openLoopbackWsConnection())
        conn.send(byteArrayOf(7))
        conn.send(byteArrayOf(8, 9))
        assertArrayEquals(byteArrayOf(7), conn.recv())
        assertArrayEquals(byteArrayOf(8, 9), conn.recv())
        try {
            conn.recv()
            fail()
        } catch (e: TransportException.Empty) {
        }
        conn.closeConnection()
        try {
            conn.send(byteArrayOf(1))
            fail()
        } catch (e: TransportException.Timeout) {
        }
        (conn as WsConnectionHandle).close()
        try {
            conn.send(byteArrayOf(1))
            fail()
        } catch (e: IllegalStateException) {
        }
    }

    @Test(expected = InternalException::class)
    fun unknownRustHandlePanics() = runBlocking {
        WsConnectionHandle(1_000_000_000L).send(byteArrayOf(1))
    }

    @Test
    fun convertersRoundTrip() {
        val errors = listOf(
            TransportException.Empty(), TransportException.Message("m"), TransportException.Code(-2),
            TransportException.Timeout(), TransportException.Internal("i"),
        )
        for (e in errors) {
            val back = ErrorEnumConverter.lift(ErrorEnumConverter.lower(e))
            assertEquals(e.javaClass, back.javaClass)
            assertEquals(e.message, back.message)
        }
        for (m in HttpMethod.values()) assertEquals(m, HttpMethodConverter.lift(HttpMethodConverter.lower(m)))
        val response = HttpResponse(404, listOf(Header("ключ", "значение"), Header("", "")), byteArrayOf(0, -1))
        val back = HttpResponseConverter.lift(HttpResponseConverter.lower(response))
        assertEquals(response.status, back.status)
        assertEquals(response.headers, back.headers)
        assertArrayEquals(response.body, back.body)
    }
}
