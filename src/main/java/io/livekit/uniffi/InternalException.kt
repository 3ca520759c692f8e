/*
 * Aliases the shared InternalException, thrown when cloning a zero handle.
 */
package io.livekit.uniffi

typealias InternalException = errors.InternalException
