// Stand-in for the Flutter engine's embedding API: the engine is a host program that no registry serves.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private typealias Handlers = HashMap<String, MethodChannel.MethodCallHandler>

/**
 * The platform side's messenger. [dartSide] is the Dart side's end of the same channels: a call sent on one
 * end reaches the handler set on that channel at the other end, or is dropped when there is none.
 */
class DartExecutor private constructor(platformHandlers: Handlers, dartHandlers: Handlers) :
    BinaryMessenger by End(platformHandlers, dartHandlers) {
    constructor() : this(Handlers(), Handlers())

    val dartSide: BinaryMessenger = End(dartHandlers, platformHandlers)

    private class End(private val own: Handlers, private val other: Handlers) : BinaryMessenger {
        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
            other[channel]?.onMethodCall(call, reply ?: NoReply)
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) own.remove(channel) else own[channel] = handler
        }
    }

    private object NoReply : MethodChannel.Result {
        override fun success(result: Any?) {}

        override fun notImplemented() {}
    }
}
