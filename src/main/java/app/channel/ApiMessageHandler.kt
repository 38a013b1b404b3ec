/*
 * Turns the raw reply of a channel call into a Kotlin Result and hands it to a callback, with an
 * integer method id choosing how a successful value is decoded. ApiMessageHandler is built with
 * the callback, the channel name and the id, and the messaging layer then calls onMessage with the
 * reply payload. Each reply takes one of three paths. A non-list payload becomes a connection
 * error built from the channel name. A list with more than one element becomes a FlutterError read
 * from its code, message and details slots. A shorter list counts as success. On success, ids 12,
 * 16 and 20 read element 0 as a nullable String, a Boolean or a List<String>, and every other id
 * delivers Unit.
 */
package app.channel

import messages.createConnectionError
import messaging.MessageHandler

/**
 * Receives the reply of a Flutter channel call and passes it on to [callback] as a [Result].
 * [methodId] selects how a successful reply is decoded.
 */
class ApiMessageHandler(
    @JvmField val callback: (Result<Any?>) -> Unit,
    @JvmField val channelName: String,
    @JvmField val methodId: Int
) : MessageHandler {
    /**
     * Builds one Result per reply and passes it to callback before returning, so callback is not
     * called from anywhere else in this class. No state changes between calls, so one handler can
     * decode several replies in turn, each with the same methodId. The element casts are not
     * guarded. If an element has an unexpected type, or is null where a non-null String is cast,
     * the cast throws out of this method and callback is not invoked for that reply.
     */
    override fun onMessage(message: Any?) {
        // methodId is fixed at construction, so every call on one handler takes the same branch.
        // Ids 0 to 28 have their own branches. Any other value, including a negative one, falls to
        // else, which decodes like the Unit-returning ids.
        when (methodId) {
            // Id 0 expects no return value. A reply such as listOf(null), or even an empty list,
            // succeeds with Unit, because this path never reads element 0.
            0 -> {
                val wrapped: Result<Any?>
                // Only a List payload is treated as an answer. A null payload, a map or any other
                // object skips all element reads and goes to the connection-error branch below.
                if (message is List<*>) {
                    // A value envelope holds a single element, so any size above 1 is read as an
                    // error envelope laid out as code, message and details, in that order.
                    if (message.size > 1) {
                        // Code and message must be non-null Strings. A null or a value of another
                        // type in either slot makes the cast throw before a Result exists.
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        // Details is the third slot and may be null, so an error envelope has to
                        // carry at least three elements for this read to succeed. Example:
                        // listOf("E", "bad", null) becomes a failure holding FlutterError("E",
                        // "bad", null).
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        // The success value is Unit rather than null, so the receiver gets a
                        // non-null marker that the call finished.
                        wrapped = Result.success(Unit)
                    }
                } else {
                    // channelName is the only input to this failure, and the received payload
                    // plays no part in it. Result.failure needs a Throwable, so
                    // createConnectionError must return one.
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                // callback runs synchronously inside onMessage, on whichever thread delivered the
                // reply.
                callback(wrapped)
                return
            }
            // Ids 1 through 11 repeat the id 0 decoding: error envelope when the list has more
            // than one element, Unit on a shorter list, connection error otherwise.
            1 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        // For this id, listOf("denied", "no access", "retry later") becomes a
                        // failure whose FlutterError holds those three strings in that order.
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        // A reply of listOf(null) or listOf(42) lands here, and its element is
                        // ignored.
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 2 follows id 0: Unit on success, with the error envelope and the non-list path
            // handled the same way.
            2 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    // channelName is passed through unchanged. Whatever arrived, whether null or a
                    // non-list object, is dropped.
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 3 has no return value, so a one-element or empty list completes with Unit.
            3 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 4 uses the same three-way split as id 0.
            4 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                // The callback receives the Result even when it is a failure. On this path nothing
                // is thrown back to the messaging layer.
                callback(wrapped)
                return
            }
            // Id 5 uses Unit decoding, and a list with more than one element is taken as an error
            // envelope.
            5 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 6 succeeds with Unit, and element 0 of a one-element reply is never examined.
            6 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 7 decodes the same way as id 0.
            7 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        // Unit is delivered whatever element 0 holds, so any value sent back for
                        // this id is dropped.
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 8 uses Unit decoding. An error envelope here is reported through callback rather
            // than thrown.
            8 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 9 uses Unit decoding. Failures reach the caller only through callback unless one
            // of the element casts throws.
            9 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 10 uses Unit decoding, identical to id 0.
            10 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 11 is the last of the first run of Unit ids before the String-returning id 12.
            11 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 12 returns a nullable String. A one-element reply such as listOf("abc") succeeds
            // with "abc", and listOf(null) succeeds with null instead of failing.
            12 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        // Unlike the Unit ids, this path reads element 0, so the reply needs at
                        // least one element and an empty list throws here. A non-String element
                        // makes the cast throw.
                        val output: String? = message[0] as String?
                        wrapped = Result.success(output)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 13 returns to the Unit decoding of id 0.
            13 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 14 uses Unit decoding. A successful reply's content is not inspected.
            14 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 15 uses Unit decoding. Here listOf("x") succeeds with Unit, while id 12 would
            // yield "x".
            15 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 16 returns a non-null Boolean, so a null element is turned into an error instead
            // of a success.
            16 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else if (message[0] == null) {
                        wrapped = Result.failure(
                            FlutterError(
                                "null-error",
                                "Flutter api returned null value for non-null return value.",
                                ""
                            )
                        )
                    } else {
                        // listOf(true) reaches this point and succeeds with true, and
                        // listOf(false) succeeds with false. An element of any other type makes
                        // the cast throw.
                        val output: Boolean = message[0] as Boolean
                        wrapped = Result.success(output)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 17 goes back to Unit decoding after the Boolean id.
            17 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 18 uses Unit decoding. A non-list payload still yields the connection error for
            // channelName.
            18 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 19 uses Unit decoding, identical to id 0.
            19 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 20 returns a non-null list of strings and applies the same null check as id 16
            // before casting.
            20 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else if (message[0] == null) {
                        wrapped = Result.failure(
                            FlutterError(
                                "null-error",
                                "Flutter api returned null value for non-null return value.",
                                ""
                            )
                        )
                    } else {
                        // The cast only checks that element 0 is a List. Because of generic
                        // erasure, the types of the inner elements are not verified at this point.
                        @Suppress("UNCHECKED_CAST")
                        val output: List<String> = message[0] as List<String>
                        // Example: listOf(listOf("a", "b")) succeeds with the inner list ["a",
                        // "b"], and listOf(emptyList<String>()) succeeds with an empty list.
                        wrapped = Result.success(output)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 21 uses Unit decoding, identical to id 0.
            21 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 22 uses Unit decoding. An empty list succeeds because element 0 is not read.
            22 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 23 uses Unit decoding, identical to id 0.
            23 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 24 uses Unit decoding. An error envelope yields a FlutterError built from its
            // first three elements.
            24 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 25 uses Unit decoding, identical to id 0.
            25 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 26 uses Unit decoding. A null payload yields the connection error.
            26 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 27 uses Unit decoding, identical to id 0.
            27 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            // Id 28 is the highest id with its own branch, and it decodes like id 0.
            28 -> {
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                callback(wrapped)
                return
            }
            else -> {
                // Ids outside 0 to 28 get the Unit decoding. A handler built with such an id still
                // reports errors and completes, but it drops any value returned on success.
                val wrapped: Result<Any?>
                if (message is List<*>) {
                    if (message.size > 1) {
                        val code: String = message[0] as String
                        val msg: String = message[1] as String
                        val details: String? = message[2] as String?
                        wrapped = Result.failure(FlutterError(code, msg, details))
                    } else {
                        wrapped = Result.success(Unit)
                    }
                } else {
                    // Even for an unknown id, a non-list payload is reported as a connection error
                    // rather than passed on as a value.
                    wrapped = Result.failure(createConnectionError(channelName))
                }
                // Every branch ends the same way, calling callback once with its Result and then
                // returning, so the when never falls through to a second branch.
                callback(wrapped)
                return
            }
        }
    }

}
