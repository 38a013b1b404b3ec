/*
 * Defines how a channel hands one call's raw reply to its receiver.
 */
package messaging

/** Receives the reply that a channel delivers for one call. */
interface MessageHandler {
    fun onMessage(message: Any?)
}
