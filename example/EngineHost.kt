// The engine's part, as the start plays it under Robolectric (the Android host): both plugins
// attached to the stand-in messenger, texture registry and an activity; calls sent on the main
// thread; the main looper run and time let pass while a reply is awaited; permission requests
// answered as a user would.
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.caldenex.camera_kit.CameraKitPlugin
import com.caldenex.video_export.VideoExportPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class EngineHost(withActivity: Boolean = true) {
    /** One call's answer: a value, or an error code and message. */
    class Reply {
        @Volatile var done = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun toString() = if (code != null) "ERROR $code: $message" else "$value"
    }

    val activity: Activity = Robolectric.buildActivity(Activity::class.java).create().start().resume().get()
    val activityBinding = ActivityPluginBinding(activity)
    val messenger = BinaryMessenger()
    val binding = FlutterPlugin.FlutterPluginBinding(messenger, TextureRegistry())
    val camera = CameraKitPlugin()
    val export = VideoExportPlugin()
    /** Whether permission requests are answered, and with a grant. */
    var answerPermissions = true
    var grant = true
    var onEvent: (Any?) -> Unit = {}
    private var answered: Any? = null

    init {
        camera.onAttachedToEngine(binding)
        export.onAttachedToEngine(binding)
        if (withActivity) camera.onAttachedToActivity(activityBinding)
        messenger.listen(VideoExportPlugin.EVENT_CHANNEL, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onEvent("ERROR $errorCode")
            override fun endOfStream() = Unit
        })
    }

    fun send(channel: String, method: String, args: Any?): Reply {
        val reply = Reply()
        messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result; reply.done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply.code = errorCode; reply.message = errorMessage; reply.done = true
            }
            override fun notImplemented() { reply.code = "NOT_IMPLEMENTED"; reply.done = true }
        })
        return reply
    }

    /** Sends a call and waits up to [timeoutMs] for its reply. */
    fun call(channel: String, method: String, args: Any? = null, timeoutMs: Long = 120_000L): Reply =
        send(channel, method, args).also { reply -> pass(timeoutMs) { reply.done } }

    /** Runs the main looper and lets up to [ms] pass, answering permission requests, until [done]. */
    fun pass(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            if (answerPermissions) answerPermissionRequest()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
        }
    }

    fun detach() {
        camera.onDetachedFromEngine(binding)
        export.onDetachedFromEngine(binding)
        pass(300)
    }

    private fun answerPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        // The request is over, as Activity.dispatchRequestPermissionsResult marks it.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        println("permission ${request.requestedPermissions.joinToString()} -> ${if (grant) "granted" else "denied"}")
        activityBinding.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
        )
    }

    private companion object {
        const val STEP_MS = 10L
    }
}
