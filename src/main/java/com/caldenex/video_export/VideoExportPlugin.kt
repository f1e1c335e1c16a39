/*
 * Bridges Dart calls to native video work: a method channel accepts export and videoMeta, and each
 * runs on a single background thread. Replies are posted back to the main looper. Export progress
 * events reach Dart through the event sink, which exists only while Dart listens on the event
 * channel; with no listener they are dropped. Attach creates the executor and both channels, and
 * detach clears the handlers, the sink and the executor.
 */
package com.caldenex.video_export

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Flutter 视频导出插件 (Android 侧)。
 *
 * 负责：
 *   - 暴露 `video_export/method` MethodChannel（`export` 与 `videoMeta` 调用）；
 *   - 暴露 `video_export/event` EventChannel 上报导出事件；
 *   - 在后台线程执行调用，完成后回到主线程返回给 Dart。
 */
class VideoExportPlugin : FlutterPlugin {

    companion object {
        private const val TAG = "VideoExport"
        const val METHOD_CHANNEL = "video_export/method"
        const val EVENT_CHANNEL = "video_export/event"
    }

    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    /**
     * Set by onListen and cleared by onCancel or detach. It is read on the main thread when events
     * are posted.
     */
    private var sink: EventChannel.EventSink? = null
    /**
     * Replies and events are posted here because Flutter channel results and sinks are used on the
     * platform main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var executor: ExecutorService? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        executor = createExecutor()
        val messenger = binding.binaryMessenger

        val method = MethodChannel(messenger, METHOD_CHANNEL)
        method.setMethodCallHandler { call, result ->
            @Suppress("UNCHECKED_CAST")
            val args = call.arguments as? Map<String, Any?>
                ?: return@setMethodCallHandler result.error("BAD_ARGS", "arguments must be a map", null)
            // Non-map arguments are rejected with BAD_ARGS before dispatch, even for unknown
            // method names.
            when (call.method) {
                "export" -> {
                    executor?.execute {
                        try {
                            // Each event is reposted to main and the sink is read when that post
                            // runs, so events arriving after Dart cancels are skipped.
                            val out = VideoExporter.export(args) { event ->
                                main.post { sink?.success(event) }
                            }
                            main.post { result.success(out) }
                        } catch (t: Throwable) {
                            Log.e(TAG, "export failed", t)
                            main.post {
                                // A null exception message falls back to the exception's class
                                // name.
                                result.error("EXPORT_FAILED", t.message ?: t.javaClass.simpleName, null)
                            }
                        }
                    }
                }
                "videoMeta" -> {
                    executor?.execute {
                        try {
                            // A missing or non-string path throws here and is reported as
                            // META_FAILED.
                            val path = args["path"] as String
                            val durationMs = videoDurationMs(path)
                            main.post { result.success(mapOf("durationMs" to durationMs)) }
                        } catch (t: Throwable) {
                            Log.e(TAG, "videoMeta failed", t)
                            main.post { result.error("META_FAILED", t.message ?: t.javaClass.simpleName, null) }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }
        methodChannel = method

        val event = EventChannel(messenger, EVENT_CHANNEL)
        event.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                sink = events
            }

            override fun onCancel(arguments: Any?) {
                sink = null
            }
        })
        eventChannel = event
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        sink = null
        // shutdown lets already queued tasks finish, and their replies still post to main.
        executor?.shutdown()
        executor = null
    }

    /**
     * One thread means calls run one at a time in arrival order.
     */
    private fun createExecutor(): ExecutorService = Executors.newSingleThreadExecutor()

    /** MediaMetadataRetriever 查询时长（毫秒）。 */
    @Throws(IOException::class)
    private fun videoDurationMs(path: String): Long {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(path)
            val s = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration yields 0 rather than throwing.
            return s?.toLongOrNull() ?: 0L
        } finally {
            mmr.release()
        }
    }
}
