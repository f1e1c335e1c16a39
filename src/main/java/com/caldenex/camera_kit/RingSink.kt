/*
 * Buffers encoded video and audio samples so a Live Photo clip can be cut around a shutter press.
 * Before markShutter, each video write trims the buffer to about LIVE_PRE_US behind the newest
 * sample, starting on a key frame. After it, nothing is trimmed and postComplete is set once video
 * reaches LIVE_POST_US past the shutter. finalize, callable once, muxes the kept samples to MP4
 * with timestamps rebased to the first video sample.
 */
package com.caldenex.camera_kit

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer
import kotlin.collections.ArrayDeque

// ---------- Live Photo 环形缓冲 sink ----------
class RingSink : SampleSink {
    companion object {
        const val LIVE_PRE_US = 1_500_000L   // 快门前 1.5s
        const val LIVE_POST_US = 1_500_000L  // 快门后 1.5s
    }
    /**
     * Holds its own copy of the bytes, because the incoming ByteBuffer is read once and not kept.
     */
    private class Sample(val data: ByteArray, val pts: Long, val flags: Int)

    private val videos = ArrayDeque<Sample>()
    private val audios = ArrayDeque<Sample>()
    private var videoFormat: MediaFormat? = null
    private var audioFormat: MediaFormat? = null
    private var shutterPts = -1L
    /**
     * Volatile so a thread other than the writer sees the flag without locking.
     */
    @Volatile var postComplete = false
        private set
    private var finalized = false

    override fun onVideoFormat(format: MediaFormat) {
        // The first format wins and is copied. Later format changes are ignored.
        if (videoFormat == null) videoFormat = MediaFormat(format)
    }

    override fun onAudioFormat(format: MediaFormat) {
        if (audioFormat == null) audioFormat = MediaFormat(format)
    }

    override fun writeVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Zero-size buffers carry no data and are skipped.
        if (info.size <= 0) return
        val bytes = ByteArray(info.size).also { buf.get(it) }
        videos.addLast(Sample(bytes, info.presentationTimeUs, info.flags))
        if (shutterPts < 0) {
            trim()
        } else if (info.presentationTimeUs - shutterPts >= LIVE_POST_US) {
            postComplete = true
        }
    }

    override fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (info.size <= 0) return
        val bytes = ByteArray(info.size).also { buf.get(it) }
        audios.addLast(Sample(bytes, info.presentationTimeUs, info.flags))
    }

    fun markShutter() {
        if (shutterPts >= 0) return
        // The shutter is pinned to the newest buffered video pts, or 0 if the buffer is empty.
        // Repeat calls are ignored.
        shutterPts = videos.lastOrNull()?.pts ?: 0L
    }

    // 裁掉比最新样本早 PRE 以上的旧视频样本；保留起点回退到此前最近的关键帧，
    // 保证缓冲首帧可解码。
    private fun trim() {
        if (videos.size < 2) return
        val latest = videos.last().pts
        // 统计比最新样本早 PRE 以上的样本数
        var cut = 0
        // Example: with latest = 5_000_000 and samples at 3_400_000, 3_466_000 and 3_533_000, the
        // gaps are 1.6 s, 1.534 s and 1.467 s, so cut = 2. cut never reaches size, because the
        // newest sample's gap is 0.
        while (cut < videos.size && latest - videos[cut].pts > LIVE_PRE_US) cut++
        if (cut == 0) return
        // 回退到 cut 处或之前最近的关键帧
        var k = cut
        while (k > 0 && videos[k].flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0) k--
        if (k == 0 && videos.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME == 0) return
        repeat(k) { videos.removeFirst() }
        // 音频裁掉 < 新视频起点的部分
        val start = videos.first().pts
        while (audios.isNotEmpty() && audios.first().pts < start) audios.removeFirst()
    }

    fun finalize(outputPath: String) {
        // The flag is set before any work, so a failed finalize cannot be retried.
        check(!finalized) { "ring already finalized" }
        finalized = true
        val vf = videoFormat ?: throw IllegalStateException("live video format missing")
        val out = File(outputPath)
        out.parentFile?.mkdirs()
        if (out.exists()) out.delete()
        val muxer = MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val vt = muxer.addTrack(vf)
            // The audio track is optional and is -1 when no audio format was seen.
            val at = audioFormat?.let { muxer.addTrack(it) } ?: -1
            muxer.start()
            val info = MediaCodec.BufferInfo()
            // 以首个视频样本的 pts 作为 0 起点，音频也按它对齐
            val vBase = videos.firstOrNull()?.pts ?: 0L
            for (s in videos) {
                info.set(0, s.data.size, s.pts - vBase, s.flags)
                muxer.writeSampleData(vt, ByteBuffer.wrap(s.data), info)
            }
            if (at >= 0) {
                for (s in audios) {
                    val t = s.pts - vBase
                    if (t < 0) continue
                    info.set(0, s.data.size, t, s.flags)
                    muxer.writeSampleData(at, ByteBuffer.wrap(s.data), info)
                }
            }
            muxer.stop()
        } finally {
            // Release runs even if writing throws.
            muxer.release()
        }
    }

    /**
     * Does nothing, so buffered samples remain in memory until finalize or until the object is
     * dropped.
     */
    override fun close() {}
}
