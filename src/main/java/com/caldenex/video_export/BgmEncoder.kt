/*
 * Produces an AAC track in an MPEG-4 file from a background music file, running decoder, encoder
 * and muxer in one polling loop. Each pass of encode feeds one compressed sample to the decoder
 * and takes at most one PCM buffer back. It scales that buffer by a fade gain in feedEncoder,
 * pushes it to the encoder, then drains encoded output to the muxer through drainEncoder.
 * framesPushed, a running frame count, is the shared clock: it sets presentation times, the fade
 * gain, progress and when end of stream is sent. When the decoder reaches the end of the file
 * before totalUs, openSource reopens it so the music repeats.
 */
package com.caldenex.video_export

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Decodes a user BGM file, applies a linear fade-out ending at the video's
 * total duration, and encodes it to an AAC track. The BGM is looped until
 * the total duration is filled.
 */
object BgmEncoder {
    private const val TAG = "VideoExport"
    /**
     * Wall-clock budget for one encode call, 600 seconds; both the main loop and feedEncoder stop
     * once System.nanoTime passes it.
     */
    private const val MAX_BGM_ENCODE_NS = 600_000_000_000L

    @Throws(IOException::class)
    fun encode(
        bgmPath: String,
        outPath: String,
        totalUs: Long,
        fadeUs: Long,
        onProgress: (Float) -> Unit,
    ) {
        val muxer = MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        // A source that cannot be opened, such as a file with no audio track, releases the muxer.
        var src = try { openSource(bgmPath) } catch (t: Throwable) { muxer.release(); throw t }

        val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // The encoder takes the source's sample rate and channel count, so decoded PCM passes
        // through without resampling; every later repeat reuses this format.
        val encFormat = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC, src.sampleRate, src.channels
        ).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024)
        }
        // Until the main try block begins, each failure must release every object already created,
        // since the finally below is not yet in force.
        try {
            encoder.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
        } catch (t: Throwable) {
            encoder.release(); src.decoder.release(); src.extractor.release(); muxer.release()
            throw t
        }

        Log.i(
            TAG,
            "bgm start: ${src.sampleRate}Hz ch=${src.channels} " +
                "totalMs=${totalUs / 1000} fadeMs=${fadeUs / 1000}"
        )

        // muxerTrack stays -1 and muxerStarted false until the encoder reports
        // INFO_OUTPUT_FORMAT_CHANGED; framesPushed counts PCM frames sent to the encoder across
        // all repeats.
        var muxerTrack = -1
        var muxerStarted = false
        var framesPushed = 0L
        var encoderEosSent = false
        var encoderDone = false
        var decoderEosSent = false
        // Set once end of stream is due. queueEos is tried again until an input buffer is free.
        var encoderEosWanted = false

        val decInfo = MediaCodec.BufferInfo()
        val info = MediaCodec.BufferInfo()

        // PCM is handled as 16-bit samples, so a stereo frame is 4 bytes.
        val bytesPerFrame = src.channels * 2
        val globalDeadlineNanos = System.nanoTime() + MAX_BGM_ENCODE_NS
        var iter = 0
        var loops = 0

        // Queues an empty end-of-stream input buffer to the encoder once.
        fun queueEos() {
            encoderEosWanted = true
            if (!encoderEosSent) {
                val ii = encoder.dequeueInputBuffer(10_000L)
                if (ii >= 0) {
                    // The end-of-stream timestamp follows the last frame sent: 441_000 frames at
                    // 44_100 Hz gives 10_000_000 us.
                    encoder.queueInputBuffer(ii, 0, 0,
                        framesPushed * 1_000_000L / src.sampleRate,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    encoderEosSent = true
                }
            }
        }

        /** Drain all currently available encoder outputs. If [untilEos] is true,
         *  keep waiting for BUFFER_FLAG_END_OF_STREAM until a timeout. */
        fun drainEncoder(untilEos: Boolean) {
            // When waiting for end of stream, a three-minute cap and a limit of 60 consecutive
            // empty 3 ms polls bound the wait; each written buffer resets the poll count because
            // the outer loop re-enters.
            val timeoutNs = if (untilEos) System.nanoTime() + 3 * 60_000_000_000L else 0L
            while (true) {
                var timeoutCount = 0
                while (true) {
                    val outIdx = encoder.dequeueOutputBuffer(info,
                        if (untilEos) 3_000L else 0L)
                    when {
                        outIdx == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                            // A non-waiting drain stops at the first empty poll, as does any drain
                            // once end of stream has been seen.
                            if (!untilEos || encoderDone) return
                            timeoutCount++
                            if (timeoutCount > 60 || System.nanoTime() > timeoutNs) {
                                Log.w(TAG, "bgm encoder drain timeout after ${timeoutCount * 3}s, giving up")
                                return
                            }
                            continue
                        }
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // The muxer needs the encoder's real output format to add its track,
                            // so it starts here and not before.
                            muxerTrack = muxer.addTrack(encoder.outputFormat)
                            muxer.start()
                            muxerStarted = true
                            Log.i(TAG, "bgm muxer started")
                            continue
                        }
                        outIdx >= 0 -> {
                            val isEos = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            // Buffers that hold no data, or that arrive before the muxer has
                            // started, are released without being written.
                            if (info.size > 0 && muxerStarted) {
                                encoder.getOutputBuffer(outIdx)?.let { out ->
                                    out.position(info.offset)
                                    out.limit(info.offset + info.size)
                                    muxer.writeSampleData(muxerTrack, out, info)
                                }
                            }
                            encoder.releaseOutputBuffer(outIdx, false)
                            // A normal buffer goes back to the outer loop to poll again; only the
                            // end-of-stream buffer sets encoderDone and ends the drain.
                            if (!isEos) break
                            encoderDone = true
                            return
                        }
                        else -> return
                    }
                }
            }
        }

        try {
            // Each pass does bounded work: one decoder input, one decoder output and a drain, so
            // encoder output cannot back up while the decoder is fed.
            while (!encoderDone && System.nanoTime() <= globalDeadlineNanos) {
                if (encoderEosWanted) queueEos()
                if (!decoderEosSent) feedDecoderInput(src) { decoderEosSent = it }
                if (!encoderEosSent) {
                    // After input end of stream the decoder gets 10 ms to flush; before that the
                    // poll does not block, so feeding continues.
                    val dIdx = src.decoder.dequeueOutputBuffer(
                        decInfo,
                        if (decoderEosSent) 10_000L else 0L,
                    )
                    if (dIdx >= 0) {
                        val isEos = (decInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        if (decInfo.size > 0) {
                            val pcm = src.decoder.getOutputBuffer(dIdx)!!
                            pcm.position(decInfo.offset)
                            pcm.limit(decInfo.offset + decInfo.size)
                            // Stream time so far: 220_500 frames at 44_100 Hz gives 5_000_000 us.
                            val curUs = framesPushed * 1_000_000L / src.sampleRate
                            // The cutoff is checked per decoded buffer, so output can run past
                            // totalUs by at most one buffer; a buffer starting at or after it is
                            // not fed, and end of stream is requested.
                            if (curUs >= totalUs) {
                                queueEos()
                            } else {
                                // Gain falls linearly over the last fadeUs and is constant within
                                // one decoded buffer. With totalUs=10_000_000, fadeUs=2_000_000
                                // and curUs=9_000_000, the gain is 0.5.
                                val fade = if (fadeUs > 0 && curUs > totalUs - fadeUs) {
                                    ((totalUs - curUs).toDouble() / fadeUs).coerceIn(0.0, 1.0).toFloat()
                                } else 1f
                                // The returned frame count drives the next buffer's timestamp and
                                // gain; the drain callback keeps encoder output moving while input
                                // buffers are scarce.
                                framesPushed = feedEncoder(
                                    encoder, pcm, framesPushed, src.sampleRate,
                                    bytesPerFrame, fade, globalDeadlineNanos,
                                ) { drainEncoder(false) }
                            }
                        }
                        // The decoder buffer is returned only after feedEncoder has copied from
                        // it; any bytes it did not copy are dropped.
                        src.decoder.releaseOutputBuffer(dIdx, false)
                        if (isEos) {
                            val curUs = framesPushed * 1_000_000L / src.sampleRate
                            // At the end of the file the source is reopened while time remains,
                            // for at most 99 repeats; otherwise end of stream goes to the encoder.
                            if (curUs < totalUs && ++loops < 100) {
                                src.decoder.stop(); src.decoder.release(); src.extractor.release()
                                // framesPushed is not reset, so timestamps continue from where the
                                // previous pass ended.
                                src = openSource(bgmPath)
                                decoderEosSent = false
                            } else {
                                queueEos()
                            }
                        }
                    }
                }
                // Drain encoder after every outer iteration.
                drainEncoder(encoderEosSent)
                // Progress is stream time over totalUs, capped at 1: 220_500 frames at 44_100 Hz
                // with totalUs=10_000_000 gives 0.5.
                onProgress(min(1f, (framesPushed * 1_000_000f / src.sampleRate) / totalUs))
                if (++iter % 500 == 0) {
                    Log.i(TAG, "bgm iter=$iter loops=$loops fedFrames=$framesPushed encoderEos=$encoderDone")
                }
            }
            // encoderDone still false here means the global deadline ended the loop.
            if (!encoderDone) {
                Log.w(TAG, "bgm encode global deadline hit after $iter iters, break")
            }
            Log.i(TAG, "bgm done: ${framesPushed * 1_000_000L / src.sampleRate}ms " +
                    "loops=$loops iters=$iter")
        } finally {
            // Each release is wrapped so that one failure does not skip the rest.
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            runCatching { src.decoder.stop() }
            runCatching { src.decoder.release() }
            runCatching { src.extractor.release() }
            // stop is only valid on a started muxer, hence the check.
            if (muxerStarted) runCatching { muxer.stop() }
            muxer.release()
        }
    }

    /**
     * Opens the first audio track of the file and starts a decoder for it; the caller owns both
     * the extractor and the decoder and must release them.
     */
    private fun openSource(path: String): Source {
        val ex = MediaExtractor()
        ex.setDataSource(path)
        var idx = -1
        for (i in 0 until ex.trackCount) {
            if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                idx = i; break
            }
        }
        // Throws IllegalStateException when the file has no audio track, the extractor released.
        if (idx < 0) ex.release()
        check(idx >= 0) { "no audio track in $path" }
        ex.selectTrack(idx)
        val fmt = ex.getTrackFormat(idx)
        val dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME)!!)
        dec.configure(fmt, null, null, 0)
        dec.start()
        return Source(ex, dec, fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE),
            fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
    }

    /**
     * Extractor and decoder for one pass over the file, plus the format values the encoder and
     * timing use.
     */
    private class Source(
        val extractor: MediaExtractor, val decoder: MediaCodec,
        val sampleRate: Int, val channels: Int,
    )

    /**
     * Moves at most one compressed sample into the decoder without blocking; with no free input
     * buffer it does nothing, and the next pass of encode tries again.
     */
    private fun feedDecoderInput(src: Source, onInputEos: (Boolean) -> Unit) {
        val ii = src.decoder.dequeueInputBuffer(0L)
        if (ii < 0) return
        val buf = src.decoder.getInputBuffer(ii) ?: return
        val n = src.extractor.readSampleData(buf, 0)
        /**
         * A negative read means the extractor has no samples left, so an empty end-of-stream
         * buffer is queued and the caller is told through onInputEos.
         */
        if (n < 0) {
            src.decoder.queueInputBuffer(ii, 0, 0, 0,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            onInputEos(true)
        } else {
            // The extractor's sample time is passed on, but encode ignores decoder timestamps and
            // uses only framesPushed.
            src.decoder.queueInputBuffer(ii, 0, n, src.extractor.sampleTime, 0)
            src.extractor.advance()
        }
    }

    /**
     * Feed PCM bytes to the encoder, draining between attempts so the
     * encoder never becomes a stalled producer. We stop early if nanoTime()
     * exceeds [deadline].
     */
    private fun feedEncoder(
        encoder: MediaCodec, pcm: ByteBuffer,
        startFrames: Long, sampleRate: Int, bytesPerFrame: Int,
        fadeFactor: Float, deadline: Long,
        drain: () -> Unit,
    ): Long {
        // Decoder PCM output is in native byte order, so shorts are read that way.
        pcm.order(ByteOrder.nativeOrder())
        var frames = startFrames
        var stall = 0
        // Returns the frame count after the copied data, stopping early at the deadline or after a
        // stall and leaving the rest of pcm unread.
        outer@ while (pcm.hasRemaining()) {
            if (System.nanoTime() > deadline) {
                Log.w(TAG, "feedEncoder deadline hit, break after $stall spins")
                break@outer
            }
            // Waits up to 10 ms for an input buffer; each miss drains the encoder once before the
            // next try.
            val ii = encoder.dequeueInputBuffer(10_000L)
            if (ii < 0) {
                // Encoder is the bottleneck — drain its output so its pipeline
                // can advance. If we still have no input space after 60 spins
                // (~600 ms of real-time encoder work), bail out.
                if (++stall > 60) {
                    Log.w(TAG, "feedEncoder encoder stall (no input buffer) after $stall spins, break")
                    break@outer
                }
                drain()
                continue
            }
            stall = 0
            val ib = encoder.getInputBuffer(ii)!!
            ib.clear()
            ib.order(ByteOrder.nativeOrder())
            // Copies whole samples until pcm is empty or the input buffer is full, so one decoded
            // buffer may span several encoder inputs.
            while (pcm.hasRemaining() && ib.remaining() >= 2) {
                var s = pcm.short
                // Each sample is scaled and truncated toward zero: 20_001 with factor 0.5 becomes
                // 10_000.
                if (fadeFactor < 1f) s = (s * fadeFactor).toInt().toShort()
                ib.putShort(s)
            }
            val consumed = ib.position()
            // The timestamp counts only frames before this chunk: 1024 frames at 48_000 Hz gives
            // 21_333 us.
            encoder.queueInputBuffer(ii, 0, consumed,
                1_000_000L * frames / sampleRate, 0)
            // With 4 bytes per stereo frame, 4096 bytes add 1024 frames.
            frames += consumed / bytesPerFrame
        }
        return frames
    }
}
