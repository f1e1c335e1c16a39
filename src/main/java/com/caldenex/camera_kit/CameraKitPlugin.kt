/*
 * Bridges a Flutter method channel to a single CameraEngine that renders into a texture from the
 * engine's texture registry. Calls arrive in onMethodCall, which forwards settings to the engine
 * and answers capture and recording calls from engine callbacks, posting those replies through the
 * main-thread handler. The init call must come first: it checks camera permission, creates a
 * texture producer sized to the window, then creates and starts the engine. Until then, calls
 * routed through withEngine and startRecording answer NOT_INIT, while the plain setters do nothing
 * but still report success. Camera and audio permission requests each keep one pending callback,
 * which the activity's permission-result listener clears and invokes.
 */
package com.caldenex.camera_kit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * MethodChannel handler for the camera.
 * Owns a single CameraEngine at a time, rendering into a Flutter texture.
 */
class CameraKitPlugin : FlutterPlugin, ActivityAware, MethodCallHandler {
    companion object {
        const val METHOD_CHANNEL = "camera_kit/method"
        private const val TAG = "CameraKit"
        /**
         * Request codes let the shared permission-result listener tell a camera answer from a
         * microphone answer; any other code is left for other listeners.
         */
        private const val PERMISSION_CODE = 47101
        private const val AUDIO_PERMISSION_CODE = 47102
    }

    private var channel: MethodChannel? = null
    private var appBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var activity: Activity? = null
    /**
     * Engine callbacks are answered through this handler, so the replies to Flutter are sent from
     * the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each slot holds at most one pending callback; while a slot is set, a further request of that
     * kind is refused and answered BUSY.
     */
    private var permissionCb: ((Boolean) -> Unit)? = null
    private var audioPermissionCb: ((Boolean) -> Unit)? = null

    /**
     * Replaced on each init and released on dispose or engine detach; null means the camera is not
     * initialized.
     */
    private var engine: CameraEngine? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appBinding = binding
        channel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL).also { it.setMethodCallHandler(this) }
    }

    /**
     * Releases the engine together with the channel, so nothing is left running once the plugin is
     * detached.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        appBinding = null
        engine?.dispose()
        engine = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Only the first grant result is read, since each request asks for a single permission.
        // The pending callback is cleared before it is invoked, so the callback may start a new
        // request. Returning true marks the result as handled.
        binding.addRequestPermissionsResultListener { code, _, res ->
            val granted = res.isNotEmpty() && res[0] == PackageManager.PERMISSION_GRANTED
            when (code) {
                PERMISSION_CODE -> { val cb = permissionCb; permissionCb = null; cb?.invoke(granted); true }
                AUDIO_PERMISSION_CODE -> { val cb = audioPermissionCb; audioPermissionCb = null; cb?.invoke(granted); true }
                else -> false
            }
        }
    }

    /**
     * Only the activity reference is dropped; the engine keeps running across the configuration
     * change.
     */
    override fun onDetachedFromActivityForConfigChanges() { activity = null }
    // The new binding gets the results listener too, since the dialog answers through it.
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)
    override fun onDetachedFromActivity() { activity = null }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> init(result)
            "switchCamera" -> withEngine(result) { it.switchCamera { ok -> main.post { if (ok) result.success(null) else result.error("SWITCH_FAILED", "no camera", null) } } }
            "setTorch" -> {
                // With no engine the setting is dropped yet still reported as success; the other
                // plain setters below behave the same way.
                engine?.setTorch(call.argument<Boolean>("on") == true)
                result.success(null)
            }
            "setBeauty" -> {
                // A missing level falls back to 0.
                engine?.setBeauty(call.argument<Int>("level") ?: 0)
                result.success(null)
            }
            "setFilter" -> {
                // A missing index falls back to 0.
                engine?.setFilter(call.argument<Int>("index") ?: 0)
                result.success(null)
            }
            "setPortrait" -> {
                engine?.setPortrait(call.argument<Boolean>("on") == true)
                result.success(null)
            }
            "setLiveMode" -> {
                // Turning live mode off needs no permission and replies at once; turning it on
                // needs microphone permission and replies only once the grant result is known.
                val on = call.argument<Boolean>("on") == true
                val a = activity
                if (!on) {
                    engine?.setLiveMode(false); result.success(null); return
                }
                if (a == null) return result.error("NO_ACTIVITY", "activity unavailable", null)
                // When audio permission is already granted, this callback runs synchronously
                // inside ensureAudioPermission; otherwise it runs later from the results listener.
                val started = ensureAudioPermission(a) { granted ->
                    if (granted) {
                        engine?.setLiveMode(true)
                        main.post { result.success(null) }
                    } else {
                        main.post { result.error("PERMISSION_DENIED", "audio permission denied", null) }
                    }
                }
                // false means an audio request is already pending, so this call is rejected and
                // the earlier request's callback is left untouched.
                if (!started) result.error("BUSY", "permission request in progress", null)
            }
            "setSelfieMirror" -> {
                engine?.setSelfieMirror(call.argument<Boolean>("on") == true)
                result.success(null)
            }
            "takePhoto" -> withEngine(result) { eng ->
                val path = call.argument<String>("path") ?: return@withEngine result.error("BAD_PATH", "path required", null)
                // Any format other than exactly "heic", including a missing one, is taken as
                // non-HEIC.
                val heic = call.argument<String>("format") == "heic"
                // When absent, quality defaults to 92 and selfieMirror defaults to true.
                val quality = call.argument<Int>("quality") ?: 92
                val selfieMirror = call.argument<Boolean>("selfieMirror") ?: true
                val started = eng.takePhoto(path, heic, quality, selfieMirror) { m -> main.post { result.success(m) } }
                // When takePhoto returns false, a capture is already running and this call is
                // answered BUSY.
                if (!started) result.error("BUSY", "capture in progress", null)
            }
            "setVideoMode" -> {
                engine?.setVideoMode(call.argument<Boolean>("on") == true)
                result.success(null)
            }
            "startRecording" -> {
                val path = call.argument<String>("path")
                // Checks run in the order activity, path, engine, and each failure answers
                // immediately without asking for permission.
                val a = activity ?: return@onMethodCall result.error("NO_ACTIVITY", "activity unavailable", null)
                if (path == null) return@onMethodCall result.error("BAD_PATH", "path required", null)
                if (engine == null) return@onMethodCall result.error("NOT_INIT", "camera not initialized", null)
                val started = ensureAudioPermission(a) { granted ->
                    if (!granted) {
                        main.post { result.error("PERMISSION_DENIED", "audio permission denied", null) }
                    } else {
                        // The engine is read again here because dispose may have cleared it while
                        // the permission dialog was open.
                        val eng = engine ?: return@ensureAudioPermission result.error("NOT_INIT", "engine disposed", null)
                        eng.startRecording(path) { m -> main.post { result.success(m) } }
                    }
                }
                if (!started) result.error("BUSY", "permission request in progress", null)
            }
            "stopRecording" -> withEngine(result) {
                it.stopRecording { m -> main.post { result.success(m) } }
            }
            "pauseRecording" -> withEngine(result) {
                it.pauseRecording { m -> main.post { result.success(m) } }
            }
            "resumeRecording" -> withEngine(result) {
                it.resumeRecording { m -> main.post { result.success(m) } }
            }
            "dispose" -> { engine?.dispose(); engine = null; result.success(null) }
            else -> result.notImplemented()
        }
    }

    /**
     * Runs block with the current engine or answers NOT_INIT; block is then responsible for
     * replying to result itself.
     */
    private fun withEngine(result: Result, block: (CameraEngine) -> Unit) {
        val e = engine
        if (e == null) { result.error("NOT_INIT", "camera not initialized", null); return }
        block(e)
    }

    private fun init(result: Result) {
        val a = activity ?: return result.error("NO_ACTIVITY", "activity unavailable", null)
        val binding = appBinding ?: return result.error("NO_ACTIVITY", "activity unavailable", null)
        // A denial is answered directly, but engine setup is always posted to the main looper,
        // even when permission was already granted and this callback runs synchronously.
        val ok = ensurePermission(a) { granted ->
            if (!granted) { result.error("PERMISSION_DENIED", "camera permission denied", null); return@ensurePermission }
            main.post {
                try {
                    // Any earlier engine is disposed before it is replaced, so repeated init calls
                    // leave only one engine.
                    engine?.dispose()
                    // A new texture producer is made on each init; its id is what Flutter receives
                    // in order to show the preview.
                    val producer = binding.textureRegistry.createSurfaceProducer()
                    val (sw, sh) = screenSize(a)
                    // The producer is sized to the window in pixels, for example 1080x2400 on a
                    // portrait phone.
                    producer.setSize(sw, sh)
                    val ce = CameraEngine(a.applicationContext, producer)
                    engine = ce
                    // start reports success with the preview width and height, or failure with a
                    // message; both replies are posted to the main looper.
                    ce.start(
                        { pw, ph ->
                            main.post {
                                result.success(
                                    mapOf("textureId" to producer.id(), "previewWidth" to pw, "previewHeight" to ph)
                                )
                            }
                        },
                        { msg -> main.post { result.error("INIT_FAILED", msg, null) } },
                    )
                } catch (t: Throwable) {
                    // A throw during setup is logged and answered INIT_FAILED. If it came from
                    // start, engine already holds the new instance.
                    Log.e(TAG, "init failed", t)
                    result.error("INIT_FAILED", t.message ?: "init failed", null)
                }
            }
        }
        // false means a camera request is already pending; the earlier init keeps its callback and
        // this call is answered BUSY.
        if (!ok) result.error("BUSY", "permission request in progress", null)
    }

    /**
     * On API 30 and later this uses the current window bounds; on older versions it uses the
     * display's real metrics. Both are in pixels.
     */
    private fun screenSize(a: Activity): Pair<Int, Int> {
        val wm = a.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = wm.currentWindowMetrics.bounds
            return b.width() to b.height()
        }
        val dm = DisplayMetrics(); wm.defaultDisplay.getRealMetrics(dm)
        return dm.widthPixels to dm.heightPixels
    }

    /**
     * Returns false only when a camera request is already pending. Otherwise cb runs now if
     * permission is granted, or later from the results listener.
     */
    private fun ensurePermission(a: Activity, cb: (Boolean) -> Unit): Boolean {
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cb(true); return true
        }
        if (permissionCb != null) return false
        permissionCb = cb
        ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.CAMERA), PERMISSION_CODE)
        return true
    }

    /**
     * Follows the same rule for the microphone but uses its own pending slot, so a camera request
     * and an audio request can be outstanding at once.
     */
    private fun ensureAudioPermission(a: Activity, cb: (Boolean) -> Unit): Boolean {
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            cb(true); return true
        }
        if (audioPermissionCb != null) return false
        audioPermissionCb = cb
        ActivityCompat.requestPermissions(a, arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_CODE)
        return true
    }

}
