/*
 * Tests ApiMessageHandler by feeding it raw channel replies and checking the single Result its
 * callback receives. The method id picks how the reply is decoded: as void, a nullable string, a
 * boolean or a string list. Three-element lists become errors, and anything that is not a list
 * becomes a connection failure.
 */
package app.channel

import messaging.MessageHandler
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApiMessageHandlerTest {
    private val channel = "test.channel"

    /** Delivers [message] as a channel does and returns the one Result the callback received. */
    private fun reply(methodId: Int, message: Any?): Result<Any?> {
        val received = mutableListOf<Result<Any?>>()
        val handler: MessageHandler = ApiMessageHandler({ received.add(it) }, channel, methodId)
        handler.onMessage(message)
        // Each delivered message must call back exactly once, so every test also checks this.
        assertEquals(1, received.size)
        return received[0]
    }

    /**
     * A success gives null from exceptionOrNull, so the cast throws and the test fails rather than
     * passing silently.
     */
    private fun error(methodId: Int, message: Any?): FlutterError =
        reply(methodId, message).exceptionOrNull() as FlutterError

    @Test
    fun voidMethodSucceedsWithUnit() {
        // Ids 0 and 99 both decode as void, so an empty list and a one-element list both give
        // Unit.
        for (methodId in listOf(0, 99)) {
            assertEquals(Result.success(Unit), reply(methodId, listOf<Any?>()))
            assertEquals(Result.success(Unit), reply(methodId, listOf("ignored")))
        }
    }

    @Test
    fun errorTripleBecomesFlutterError() {
        val withDetails = error(0, listOf("bad-arg", "missing id", "id"))
        assertEquals(listOf("bad-arg", "missing id", "id"), listOf(withDetails.code, withDetails.message, withDetails.details))
        // Id 16 is a boolean method, yet a triple still becomes an error, and a null third element
        // gives null details.
        val noDetails = error(16, listOf("bad-arg", "missing id", null))
        assertEquals(listOf("bad-arg", "missing id", null), listOf(noDetails.code, noDetails.message, noDetails.details))
    }

    @Test
    fun nonListReplyIsConnectionErrorNamingChannel() {
        // Both null and a plain string count as a reply that is not a list.
        for (message in listOf(null, "not a list")) {
            assertTrue(error(12, message).message.contains(channel))
        }
    }

    @Test
    fun nullableStringMethod() {
        assertEquals(Result.success("abc"), reply(12, listOf("abc")))
        assertEquals(Result.success(null), reply(12, listOf(null)))
    }

    @Test
    fun booleanMethodRejectsNull() {
        assertEquals(Result.success(true), reply(16, listOf(true)))
        assertEquals(Result.success(false), reply(16, listOf(false)))
        // A null where a Boolean is required fails with null-error instead of succeeding.
        val nullError = error(16, listOf(null))
        assertEquals(listOf("null-error", ""), listOf(nullError.code, nullError.details))
    }

    @Test
    fun stringListMethodRejectsNull() {
        assertEquals(Result.success(listOf("a", "b")), reply(20, listOf(listOf("a", "b"))))
        assertEquals("null-error", error(20, listOf(null)).code)
    }

    @Test
    fun failedCastThrowsWithoutCallingBack() {
        val received = mutableListOf<Result<Any?>>()
        // Id 16 gets an Int where it expects a Boolean, and id 0 gets a triple whose code is an
        // Int, so both casts throw out of onMessage.
        for ((methodId, message) in listOf(16 to listOf(1), 0 to listOf(1, "missing id", null))) {
            val handler: MessageHandler = ApiMessageHandler({ received.add(it) }, channel, methodId)
            assertThrows(ClassCastException::class.java) { handler.onMessage(message) }
        }
        // Both handlers share one list, which shows that neither called back before throwing.
        assertEquals(0, received.size)
    }
}
