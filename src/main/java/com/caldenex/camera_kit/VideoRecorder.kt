/*
 * Records camera video and microphone audio into a pluggable SampleSink: either an MP4 file
 * through MuxerSink, or a RingSink that finalizeRing writes out later. start or startRing builds
 * an H.264 encoder, whose input Surface the camera draws into, and an AAC encoder fed by a
 * background thread that reads PCM from AudioRecord. The caller must keep calling drainVideo and
 * drainAudio to move encoded output into the sink, because nothing is pulled automatically. stop
 * first ends the audio thread so it queues audio end of stream, then drains both encoders with EOS
 * and releases everything. pause and resume keep a running total of paused time, which the sink
 * uses to close the gap.
 */
package com.caldenex.camera_kit

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaRecorder
import android.util.Log
import android.view.Surface
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns the MediaCodec encoders + a dedicated AudioRecord/record-loop
 * thread, feeding a pluggable [SampleSink] (normal MP4 [MuxerSink] or the
 * [RingSink]).
 *
 * Timestamps: everything is on the MONOTONIC clock (System.nanoTime()) in
 * µs. Pause/resume ADDS the paused interval to the sink's PTS offset via
 * [SampleSink.setPtsOffset], stripping the paused time from the output.
 */
internal class VideoRecorder : AutoCloseable {

    /**
     * Assigned by startInternal. Reading it before any start, as the ring accessors do, throws for
     * an uninitialized lateinit property.
     */
    private lateinit var sink: SampleSink

    private var videoEncoder: MediaCodec? = null
    private var inputSurface: Surface? = null
    private var audioEncoder: MediaCodec? = null
    private var audioRecord: AudioRecord? = null
    private var audioThread: Thread? = null
    /**
     * stop clears it so audioLoop leaves its read loop and queues end of stream. It is atomic
     * because it is written on the caller's thread and read on the audio thread.
     */
    private val audioRunning = AtomicBoolean(false)

    /**
     * Keeps the sink from getting more than one video format per start, even if the encoder
     * reports a format change again.
     */
    private var videoFormatSent = false
    /**
     * Once true, drainVideo does no more work until the next start resets it. It is volatile like
     * the other flags that are read across threads.
     */
    @Volatile private var videoEos = false
    /**
     * Guards signalEndOfInputStream, so repeated drainVideo(true) calls signal end of stream only
     * once per start.
     */
    private var videoEosSignaled = false
    private var audioFormatSent = false
    @Volatile private var audioEos = false

    private val videoInfo = MediaCodec.BufferInfo()
    private val audioInfo = MediaCodec.BufferInfo()

    @Volatile private var paused = false
    @Volatile private var stopped = false
    /**
     * Monotonic nanoTime taken when pause begins. resume reads it to measure the gap.
     */
    private var pauseStartNs = 0L
    /**
     * Grows across every pause, so the offset handed to the sink always covers all gaps so far.
     */
    private var pausedTotalUs = 0L

    /**
     * (Re)starts the encoders + the audio record loop for a NORMAL live
     * recording into [outputPath] (MP4). Returns the encoder's input
     * Surface — the camera renders into it.
     */
    fun start(outputPath: String, videoWidth: Int, videoHeight: Int): Surface {
        // An old file at the path is deleted first and missing parent folders are created, so
        // MuxerSink starts from an empty target.
        File(outputPath).also { file ->
            file.parentFile?.mkdirs()
            if (file.exists()) file.delete()
        }
        return startInternal(
            MuxerSink(outputPath),
            videoWidth,
            videoHeight,
            VIDEO_BITRATE,
            IFRAME_INTERVAL_S,
        )
    }

    /**
     * (Re)starts the encoders for a ring recording: same encoders and audio
     * capture as [start], but samples go to the [RingSink] (nothing is
     * written until [finalizeRing]). Uses a lower bitrate and a 1 s
     * key-frame interval.
     */
    fun startRing(videoWidth: Int, videoHeight: Int): Surface =
        startInternal(
            RingSink(),
            videoWidth,
            videoHeight,
            LIVE_BITRATE,
            LIVE_IFRAME_S,
        )

    private fun startInternal(
        target: SampleSink,
        videoWidth: Int,
        videoHeight: Int,
        videoBitrate: Int,
        iFrameIntervalS: Int,
    ): Surface {
        // The sink is set before any encoder starts, so format and sample callbacks from drains
        // reach the new target.
        sink = target

        val videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, videoWidth, videoHeight).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FPS)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameIntervalS)
        }
        val encoders = startVideoEncoder(videoFormat)
        videoEncoder = encoders.first
        inputSurface = encoders.second

        val audioFormat =
            MediaFormat.createAudioFormat(AUDIO_MIME, AUDIO_SAMPLE_RATE, AUDIO_CHANNELS).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, AUDIO_MAX_INPUT)
            }
        val audioEnc = MediaCodec.createEncoderByType(AUDIO_MIME)
        audioEnc.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        audioEnc.start()
        audioEncoder = audioEnc

        try {
            val minBuffer =
                AudioRecord.getMinBufferSize(
                    AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                )
            if (minBuffer <= 0) {
                throw IllegalStateException("AudioRecord min buffer unavailable")
            }
            // The buffer is twice the platform minimum, but at least 88,200 bytes (one second of
            // 16-bit mono at 44.1 kHz). For example, a minimum of 3,584 doubles to 7,168, which is
            // then raised to 88,200.
            val record =
                AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    AUDIO_SAMPLE_RATE,
                    AUDIO_CHANNEL_CONFIG,
                    AUDIO_FORMAT,
                    (minBuffer * 2).coerceAtLeast(AUDIO_SAMPLE_RATE * 2),
                )
            // Stored before it is checked, so a failed start releases it too.
            audioRecord = record
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("AudioRecord init failed")
            }
            record.startRecording()
        } catch (t: Throwable) {
            // A failed start releases what it opened, the sink included. Nothing was recorded, so
            // nothing is drained, and a start after an earlier stop is stopped as well.
            stopped = false
            videoEos = true
            audioEos = true
            stop()
            throw t
        }

        // Per-run flags are reset here so drains and stop act on this run. Setting stopped to
        // false re-enables pause, resume and stop, and a run starts unpaused with no paused time.
        videoEos = false
        audioEos = false
        videoEosSignaled = false
        videoFormatSent = false
        audioFormatSent = false
        stopped = false
        paused = false
        pausedTotalUs = 0L
        audioRunning.set(true)

        // The audio thread starts last, after audioEncoder and audioRecord are stored, because
        // audioLoop returns at once if either is null.
        val thread = Thread({ audioLoop() }, "CameraKitAudio")
        thread.start()
        audioThread = thread
        Log.i(TAG, "encoder start: ${videoWidth}x$videoHeight ${videoBitrate}bps")
        return inputSurface!!
    }

    /**
     * Configures and starts the video encoder, retrying on a fresh codec
     * instance after a short delay; rethrows the last failure.
     */
    private fun startVideoEncoder(format: MediaFormat): Pair<MediaCodec, Surface> {
        var lastError: Throwable? = null
        // With two attempts, a failed first try releases that codec, sleeps 400 ms and builds a
        // new one. After the second failure, its error is thrown. A throw from createEncoderByType
        // itself is outside the try and propagates at once.
        for (attempt in 0 until ENCODER_START_ATTEMPTS) {
            val encoder = MediaCodec.createEncoderByType(VIDEO_MIME)
            try {
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                val surface = encoder.createInputSurface()
                encoder.start()
                return encoder to surface
            } catch (error: Throwable) {
                try {
                    encoder.release()
                } catch (_: Throwable) {
                }
                if (attempt < ENCODER_START_ATTEMPTS - 1) {
                    Thread.sleep(ENCODER_RETRY_MS)
                }
                lastError = error
            }
        }
        throw lastError ?: IllegalStateException("video encoder unavailable")
    }

    /**
     * Drains encoded video into the sink. With eos=true it signals end of
     * stream and waits (bounded) until the encoder reports it.
     */
    fun drainVideo(eos: Boolean) {
        // Without eos this is a non-blocking poll: each dequeue waits 0 µs and the method returns
        // at the first INFO_TRY_AGAIN_LATER, moving only output that is ready. With eos, each
        // dequeue waits up to 10 ms and the loop runs until the end-of-stream flag or the 5 s
        // deadline.
        val encoder = videoEncoder ?: return
        if (eos && !videoEosSignaled) {
            videoEosSignaled = true
            encoder.signalEndOfInputStream()
        }
        val deadline = if (eos) System.currentTimeMillis() + EOS_TIMEOUT_MS else 0L
        while (!videoEos) {
            if (eos && System.currentTimeMillis() > deadline) {
                Log.w(TAG, "video drain eos timeout")
                break
            }
            val index = encoder.dequeueOutputBuffer(videoInfo, if (eos) EOS_WAIT_US else 0L)

            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos) return
                continue
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!videoFormatSent) {
                    videoFormatSent = true
                    sink.onVideoFormat(encoder.outputFormat)
                }
                continue
            } else if (index < 0) {
                continue
            }
            val buffer = encoder.getOutputBuffer(index)
            // Position and limit restrict the buffer to its valid bytes. Empty buffers, such as a
            // bare end-of-stream marker, are not written but are still released and checked for
            // the flag.
            if (buffer != null && videoInfo.size > 0) {
                buffer.position(videoInfo.offset)
                buffer.limit(videoInfo.offset + videoInfo.size)
                sink.writeVideo(buffer, videoInfo)
            }
            encoder.releaseOutputBuffer(index, false)
            if (videoInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                videoEos = true
            }
        }
    }

    /** Drains encoded audio into the sink; with eos=true it waits (bounded) for end of stream. */
    fun drainAudio(eos: Boolean) {
        // Unlike drainVideo, this signals nothing itself. Audio end of stream comes from the empty
        // buffer that audioLoop queues after it stops, so drainAudio(true) waits until its
        // deadline unless that buffer arrives.
        val encoder = audioEncoder ?: return
        val deadline = if (eos) System.currentTimeMillis() + EOS_TIMEOUT_MS else 0L
        while (!audioEos) {
            if (eos && System.currentTimeMillis() > deadline) {
                Log.w(TAG, "audio drain eos timeout")
                break
            }
            val index = encoder.dequeueOutputBuffer(audioInfo, if (eos) EOS_WAIT_US else 0L)

            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!eos) return
                continue
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!audioFormatSent) {
                    audioFormatSent = true
                    sink.onAudioFormat(encoder.outputFormat)
                }
                continue
            } else if (index < 0) {
                continue
            }
            val buffer = encoder.getOutputBuffer(index)
            if (buffer != null && audioInfo.size > 0) {
                buffer.position(audioInfo.offset)
                buffer.limit(audioInfo.offset + audioInfo.size)
                sink.writeAudio(buffer, audioInfo)
            }
            encoder.releaseOutputBuffer(index, false)
            if (audioInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                audioEos = true
            }
        }
    }

    /** Pauses the clock and mic feed; the gap is excluded from the output. */
    fun pause() {
        // Ignored if already paused or after stop. While paused, audioLoop idles in 20 ms sleeps
        // instead of reading the stopped recorder.
        if (paused || stopped) return
        paused = true
        pauseStartNs = System.nanoTime()
        try {
            audioRecord?.stop()
        } catch (_: Throwable) {
        }
    }

    /** Resumes the clock/mic feed after the paused gap is accounted for. */
    fun resume() {
        if (!paused || stopped) return
        // Samples captured before the pause are written under the old offset, before it grows.
        drainVideo(false)
        drainAudio(false)
        paused = false
        // Example: pausing for 2 s and later for 3 s makes the second resume pass 5,000,000 µs.
        // The sink always gets the running total, not just the latest gap.
        val pausedNs = System.nanoTime() - pauseStartNs
        pausedTotalUs += pausedNs / 1000L
        try {
            audioRecord?.startRecording()
        } catch (_: Throwable) {
        }
        // Shift later sample timestamps by the total paused time.
        sink.setPtsOffset(pausedTotalUs)
    }

    /**
     * Runs on the CameraKitAudio thread. It reads PCM chunks, copies each into a free encoder
     * input buffer and stamps it with the monotonic time in µs at which its read returned. A
     * chunk whose read returns once a pause has begun is left out, so no chunk carries a time
     * from inside the paused gap.
     */
    private fun audioLoop() {
        val encoder = audioEncoder ?: return
        val record = audioRecord ?: return
        // ~20 ms of 16-bit mono @ 44.1 kHz per chunk.
        val buffer = ByteArray(1764)
        while (audioRunning.get() && !stopped) {
            if (paused) {
                try {
                    Thread.sleep(AUDIO_FRAME_MS)
                } catch (_: InterruptedException) {
                }
                continue
            }
            val read = record.read(buffer, 0, buffer.size)
            val ptsUs = System.nanoTime() / 1000L
            // Zero or negative results, including AudioRecord error codes, are skipped without
            // feeding the encoder, and so is a chunk whose read returned after a pause began.
            if (read <= 0 || paused) continue
            // Input buffers are requested without waiting. If none is free, the chunk just read is
            // dropped.
            val index = encoder.dequeueInputBuffer(0L)
            if (index < 0) continue
            encoder.getInputBuffer(index)?.let {
                it.clear()
                it.put(buffer, 0, read)
                encoder.queueInputBuffer(index, 0, read, ptsUs, 0)
            }
        }
        // Queue audio EOS immediately so drainAudio(true) can finish.
        val index = encoder.dequeueInputBuffer(EOS_WAIT_US)
        // The dequeue above waits at most 10 ms. If no buffer comes free, no end of stream is
        // queued and drainAudio(true) runs until its 5 s deadline.
        if (index >= 0) {
            encoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
    }

    /** Ring mode: forwards to [RingSink.markShutter]; null for other sinks. */
    fun markShutter() = (sink as? RingSink)?.markShutter()

    /** Ring mode: whether the sink's post window is complete; false for other sinks. */
    fun getPostWindowComplete(): Boolean = (sink as? RingSink)?.postComplete ?: false

    /** Ring mode: writes the buffered clip to [outputPath]. */
    fun finalizeRing(outputPath: String) = (sink as RingSink).finalize(outputPath)

    /**
     * Idempotent through stopped. The audio thread is stopped and joined for up to 3 s first, so
     * its end-of-stream buffer is queued before audio draining. Each release step swallows its own
     * errors, so one failing component does not keep the others from being freed. With
     * closeSink=false, the sink stays open for later use, such as finalizeRing on a RingSink.
     */
    fun stop(closeSink: Boolean = true) {
        if (stopped) return
        stopped = true
        audioRunning.set(false)
        try {
            audioThread?.join(AUDIO_JOIN_MS)
        } catch (_: InterruptedException) {
        }
        audioThread = null

        // Signal EOS + drain everything queued so the sink gets the final
        // samples before the encoders are released.
        try {
            drainVideo(eos = true)
        } catch (t: Throwable) {
            Log.e(TAG, "video eos drain failed", t)
        }
        try {
            drainAudio(eos = true)
        } catch (t: Throwable) {
            Log.e(TAG, "audio eos drain failed", t)
        }
        try {
            audioRecord?.stop()
        } catch (_: Throwable) {
        }
        try {
            audioRecord?.release()
        } catch (_: Throwable) {
        }
        audioRecord = null
        try {
            audioEncoder?.stop()
        } catch (_: Throwable) {
        }
        try {
            audioEncoder?.release()
        } catch (_: Throwable) {
        }
        audioEncoder = null
        try {
            videoEncoder?.stop()
        } catch (_: Throwable) {
        }
        try {
            videoEncoder?.release()
        } catch (_: Throwable) {
        }
        videoEncoder = null
        try {
            inputSurface?.release()
        } catch (_: Throwable) {
        }
        inputSurface = null
        // A recorder that was never started has no sink.
        if (closeSink && ::sink.isInitialized) {
            sink.close()
        }
        Log.i(TAG, "encoder stopped")
    }

    /**
     * Same as stop() with the sink closed. Calling it after stop does nothing.
     */
    override fun close() {
        stop()
    }

    private companion object {
        const val TAG = "CameraKit"
        const val VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC

        const val VIDEO_FPS = 30
        /**
         * start uses 8 Mbps with 2 s key frames. startRing uses 6 Mbps with 1 s key frames.
         */
        const val VIDEO_BITRATE = 8_000_000
        const val LIVE_BITRATE = 6_000_000
        const val IFRAME_INTERVAL_S = 2
        const val LIVE_IFRAME_S = 1

        const val AUDIO_SAMPLE_RATE = 44_100
        const val AUDIO_CHANNELS = 1
        const val AUDIO_BITRATE = 128_000
        const val AUDIO_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * Upper bound for one audio input buffer. audioLoop's 1,764-byte chunks fit well inside
         * it.
         */
        const val AUDIO_MAX_INPUT = 16_384

        const val AUDIO_FRAME_MS = 20L
        const val AUDIO_JOIN_MS = 3_000L
        /**
         * In EOS drains, each dequeue waits up to 10 ms, and the loop gives up after 5 s, roughly
         * 500 empty waits.
         */
        const val EOS_WAIT_US = 10_000L
        const val EOS_TIMEOUT_MS = 5_000L
        /**
         * The pause between the two video encoder start attempts. Only the first failure is
         * followed by a sleep.
         */
        const val ENCODER_RETRY_MS = 400L
        const val ENCODER_START_ATTEMPTS = 2
    }
}
