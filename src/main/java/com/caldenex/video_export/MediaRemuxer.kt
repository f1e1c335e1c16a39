/*
 * Copies an encoded video track, and optionally an audio track from a second file, into a new
 * MPEG-4 file without re-encoding. remux opens the muxer and extractors, then registers one track
 * per source through selectTrack. It starts the muxer and streams samples through copyTrack, video
 * first and audio second. Its finally block releases everything, wherever a failure happened.
 */
package com.caldenex.video_export

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer

/**
 * 视频 + 可选音频 → 合成输出。
 *
 * 用 MediaExtractor+MediaMuxer 把 video + audio 复用到 outPath 的 .mp4（raw stream copy，不重新编码）。
 */
internal object MediaRemuxer {

    private const val TAG = "VideoExport"

    /**
     * 300,000,000,000 ns is 300 s. Each copyTrack call gets its own window, so with audio the two
     * copies together may run up to twice this.
     */
    private const val MAX_REMUX_NS = 300_000_000_000L // 5 分钟硬上限

    @Throws(IOException::class)
    fun remux(
        videoPath: String,
        audioPath: String?,  // 可空：没有音轨时只复用视频
        outPath: String,
        onProgress: (Float) -> Unit,
    ) {
        Log.i(TAG, "remux start: video=$videoPath audio=${audioPath ?: "-"} out=$outPath")
        val muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val vEx = MediaExtractor()
        var aEx: MediaExtractor? = null
        // The sources are opened inside try, so the finally block releases what a failed open left.
        try {
            vEx.setDataSource(videoPath)
            // addTrack must come before muxer.start(), and the index it returns is the one
            // copyTrack writes to.
            val vIndex = muxer.addTrack(selectTrack(vEx, "video"))
            val aIndex = if (audioPath != null) {
                aEx = MediaExtractor()
                aEx!!.setDataSource(audioPath)
                muxer.addTrack(selectTrack(aEx!!, "audio"))
            } else null

            muxer.start()
            copyTrack(vEx, vIndex, muxer)
            // Progress is coarse: 0.5 after video when audio follows, otherwise 1 straight away.
            onProgress(if (aIndex == null) 1f else 0.5f)
            if (aEx != null) copyTrack(aEx!!, aIndex!!, muxer)
            onProgress(1f)
            Log.i(TAG, "remux done: $outPath")
        } finally {
            // stop throws if start was never reached, and runCatching lets the later releases
            // still run.
            runCatching { muxer.stop() }
            runCatching { muxer.release() }
            runCatching { vEx.release() }
            runCatching { aEx?.release() }
        }
    }

    /**
     * Selects the first track whose MIME type begins with the prefix plus a slash, e.g. video/avc
     * for "video", and returns its format. With no match, error() throws IllegalStateException,
     * which remux propagates.
     */
    private fun selectTrack(ex: MediaExtractor, mimePrefix: String): MediaFormat {
        for (i in 0 until ex.trackCount) {
            val fmt = ex.getTrackFormat(i)
            if (fmt.getString(MediaFormat.KEY_MIME)?.startsWith("$mimePrefix/") == true) {
                ex.selectTrack(i)
                return ex.getTrackFormat(i)
            }
        }
        error("no $mimePrefix track")
    }

    private fun copyTrack(ex: MediaExtractor, muxerTrack: Int, muxer: MediaMuxer) {
        val buf = ByteBuffer.allocateDirect(1 shl 20)
        val info = MediaCodec.BufferInfo()
        // 上限兜底：超过总时限就停止复制。
        val deadline = System.nanoTime() + MAX_REMUX_NS
        var iter = 0
        var wrote = 0L
        while (true) {
            if (System.nanoTime() > deadline) {
                Log.w(TAG, "remux copyTrack global deadline hit after $wrote samples, break")
                break
            }
            val n = ex.readSampleData(buf, 0)
            if (n < 0) break
            // The extractor's sync flag is mapped to the codec key-frame flag so the muxer marks
            // sync samples.
            val flags = if ((ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                MediaCodec.BUFFER_FLAG_KEY_FRAME
            } else 0
            info.set(0, n, ex.sampleTime, flags)
            muxer.writeSampleData(muxerTrack, buf, info)
            ex.advance()
            iter++
            if (iter % 5000 == 0) {
                wrote += 5000L
                Log.i(TAG, "remux progress iters=$iter samples=$wrote")
            }
        }
        // wrote only grows in steps of 5000, so the remainder is added back: after 12345 samples
        // wrote is 10000 and the printed total is 12345.
        Log.i(TAG, "remux copyTrack done iters=$iter totalSamples=${wrote + (iter % 5000)}")
    }
}
