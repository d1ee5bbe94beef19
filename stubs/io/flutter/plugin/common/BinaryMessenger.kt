// Stand-in for the Flutter engine's embedding API: the engine is a host program that no registry serves.
package io.flutter.plugin.common

/** One side's end of the engine's messaging: it sends calls to the other side and takes the handlers of its own. */
interface BinaryMessenger {
    /** Hands [call] on [channel] to the handler that the other side set, which answers through [reply]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?)

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
