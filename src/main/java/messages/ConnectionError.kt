package messages

import app.channel.FlutterError

/** The failure for a reply that was not a list: its code marks a connection error, its message names [channelName]. */
fun createConnectionError(channelName: String): FlutterError =
    FlutterError("connection-error", "No list reply on channel \"$channelName\".", null)
