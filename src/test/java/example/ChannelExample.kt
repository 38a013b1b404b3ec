/*
 * Drives real ApiMessageHandler instances with sample replies and prints what each callback
 * receives. There is one handler per method id, so the output shows how each id decodes successes,
 * error triples and bad replies.
 */
package example

import app.channel.ApiMessageHandler
import app.channel.FlutterError
import messaging.MessageHandler

/** Plays the channel: delivers a few replies to real handlers and prints what each callback receives. */
fun main() {
    // Failures are cast to FlutterError so that the code, message and details can be printed.
    fun handler(methodId: Int): MessageHandler = ApiMessageHandler({ result ->
        result.fold(
            { println("  id $methodId: success $it") },
            { val e = it as FlutterError; println("  id $methodId: failure code=${e.code} message=${e.message} details=${e.details}") }
        )
    }, "example.channel", methodId)

    val handlers: Map<Int, MessageHandler> = listOf(0, 12, 16, 20).associateWith(::handler)
    // The ids 0, 12 and 16 appear twice, and each reuses its one handler for a success and then a
    // failure.
    val replies: List<Pair<Int, Any?>> = listOf(
        0 to listOf<Any?>(),
        12 to listOf("abc"),
        16 to listOf(true),
        20 to listOf(listOf("a", "b")),
        0 to listOf("bad-arg", "missing id", null),
        12 to "not a list",
        16 to listOf(null)
    )
    for ((methodId, reply) in replies) {
        println("reply $reply")
        handlers.getValue(methodId).onMessage(reply)
    }
}
