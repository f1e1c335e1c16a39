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
        // Samples before both tracks are added are dropped, so the file begins after both formats
        // arrive.
        if (!started) return
        // Mutates the caller's BufferInfo in place. Offset 1_000_000 turns pts 1_500_000 into
        // 500_000.
        info.presentationTimeUs -= ptsOffsetUs
        muxer.writeSampleData(videoTrack, buf, info)
    }

    override fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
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
    }

    override fun close() {
        // stop is only legal after start. Errors are swallowed so release still runs.
        try { if (started) muxer.stop() } catch (_: Throwable) {}
        try { muxer.release() } catch (_: Throwable) {}
    }
}
