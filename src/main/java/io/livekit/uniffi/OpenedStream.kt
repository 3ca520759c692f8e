/*
 * Pairs an identity with an optional byte reader and text reader; destroy() hands all three fields
 * to Disposable.destroy together.
 */
package io.livekit.uniffi

data class OpenedStream (
    var `identity`: kotlin.String, 
    var `byteReader`: ByteStreamReader?, 
    var `textReader`: TextStreamReader?
    ) : Disposable {
    override fun destroy() {
        Disposable.destroy( 
            `identity`, 
            `byteReader`, 
            `textReader`)
    }
    
    companion object
}
