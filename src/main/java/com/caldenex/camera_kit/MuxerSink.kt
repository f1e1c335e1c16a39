package com.caldenex.camera_kit

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.nio.ByteBuffer

// ---------- MediaMuxer sink (flat pipeline) ----------
class MuxerSink(outputPath: String) : SampleSink {
    companion object { private const val TAG = "CameraKit" }
    /**
     * The output file is opened here, before any track exists.
     */
    private val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var videoTrack = -1
    private var audioTrack = -1
    private var started = false
    private var ptsOffsetUs = 0L
    /** Video from its latest key frame on, held until the muxer starts. */
    private val heldVideo = ArrayList<Pair<ByteArray, MediaCodec.BufferInfo>>()

    override fun setPtsOffset(offsetUs: Long) { ptsOffsetUs = offsetUs }

    override fun onVideoFormat(format: MediaFormat) {
        // Only the first format per track is added. MediaMuxer rejects addTrack once started.
        if (videoTrack < 0) {
            videoTrack = muxer.addTrack(format)
            maybeStart()
        }
    }

    override fun onAudioFormat(format: MediaFormat) {
        if (audioTrack < 0) {
            audioTrack = muxer.addTrack(format)
            maybeStart()
        }
    }

    override fun writeVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Video before both tracks are added is held from its latest key frame on and written at
        // start, so the file begins on a key frame.
        if (!started) {
            if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) heldVideo.clear()
            val held = MediaCodec.BufferInfo().apply { set(0, info.size, info.presentationTimeUs, info.flags) }
            heldVideo.add(ByteArray(info.size).also { buf.get(it) } to held)
            return
        }
        // Mutates the caller's BufferInfo in place. Offset 1_000_000 turns pts 1_500_000 into
        // 500_000.
        info.presentationTimeUs -= ptsOffsetUs
        muxer.writeSampleData(videoTrack, buf, info)
    }

    override fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Audio before both tracks are added is dropped.
        if (!started) return
        info.presentationTimeUs -= ptsOffsetUs
        muxer.writeSampleData(audioTrack, buf, info)
    }

    /**
     * Starts exactly once, and only after both tracks exist.
     */
    @Synchronized
    private fun maybeStart() {
        if (started || videoTrack < 0 || audioTrack < 0) return
        muxer.start()
        started = true
        Log.i(TAG, "muxer started: video=$videoTrack audio=$audioTrack")
        heldVideo.forEach { (data, info) -> writeVideo(ByteBuffer.wrap(data), info) }
        heldVideo.clear()
    }

    override fun close() {
        // stop is only legal after start. Errors are swallowed so release still runs.
        try { if (started) muxer.stop() } catch (_: Throwable) {}
        try { muxer.release() } catch (_: Throwable) {}
    }
}
