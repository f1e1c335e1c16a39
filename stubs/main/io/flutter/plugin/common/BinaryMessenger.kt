// Stand-in for the Flutter embedding (the engine that hosts the plugins): an in-process messenger
// without a message codec. Channels register their handlers under their names; whatever plays the
// engine delivers method calls and listens for events through it.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call to the channel's handler; a channel without one answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel] as? MethodChannel.MethodCallHandler ?: return result.notImplemented()
        handler.onMethodCall(call, result)
    }

    /** Starts listening on an event channel: its stream handler gets the sink. */
    fun listen(channel: String, events: EventChannel.EventSink) {
        (handlers[channel] as? EventChannel.StreamHandler)?.onListen(null, events)
    }
}
