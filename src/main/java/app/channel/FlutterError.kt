package app.channel

/** An error reported over a channel: [code] names its kind, [message] describes it, [details] may add more. */
class FlutterError(
    val code: String,
    override val message: String,
    val details: String?
) : Throwable(message)
