/*
 * Decodes one video track with a MediaCodec that outputs to a SurfaceTexture, then draws each kept
 * frame onto the encoder's EGL surface: a blurred background that fills the frame, the frame
 * itself scaled to fit, and an optional watermark, stamped with a shifted timestamp. The
 * constructor opens the extractor and decoder and seeks to the start. render then loops: it feeds
 * samples through feedInput, waits on a semaphore that the SurfaceTexture callback releases, and
 * calls drawFrame and the caller's drainEncoder for each frame it keeps. close frees the codec,
 * extractor, surfaces and OES texture, and the constructor also calls it when setup fails.
 * fillCrop and fitScale turn two aspect ratios into per-axis scales.
 */
package com.caldenex.video_export

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * 将一段视频解码、模糊背景合成后喂给编码器的 Surface（每帧一次 eglSwap）。
 */
internal class VideoSegmentSource(
    private val egl: EglEncoderSurface,
    videoPath: String,
    private val startUs: Long = 0,
) : AutoCloseable {

    private val oesTex = egl.createOesTexture()
    private val surfaceTexture = SurfaceTexture(oesTex)
    private val decoderSurface = Surface(surfaceTexture)
    private val extractor = MediaExtractor()
    private val decoder: MediaCodec
    private val texMatrix = FloatArray(16)
    /**
     * Gets one permit for each frame the decoder delivers to the SurfaceTexture, so render can
     * wait for a frame right after releasing an output buffer.
     */
    private val frameSignal = Semaphore(0)
    /**
     * Set once feedInput has queued the end-of-stream buffer; after that render stops feeding
     * input.
     */
    private var inputEos = false

    /** 解码后画面的宽高比（已含 rotation-degrees）。 */
    private val frameAspect: Float

    init {
        try {
            // The listener is registered before the decoder starts, so no frame callback arrives
            // before it is in place.
            surfaceTexture.setOnFrameAvailableListener { frameSignal.release() }
            extractor.setDataSource(videoPath)
            var videoTrack = -1
            for (i in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: continue
                // Only the first track whose MIME starts with video/ is used.
                if (mime.startsWith("video/")) { videoTrack = i; break }
            }
            check(videoTrack >= 0) { "no video track in $videoPath" }
            extractor.selectTrack(videoTrack)
            // Decoding starts at the sync frame at or before startUs, so earlier frames are decoded
            // too; render() skips them.
            if (startUs > 0) extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

            val format = extractor.getTrackFormat(videoTrack)
            val rotation = if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                format.getInteger(MediaFormat.KEY_ROTATION)
            } else 0
            val w = format.getInteger(MediaFormat.KEY_WIDTH)
            val h = format.getInteger(MediaFormat.KEY_HEIGHT)
            // Rotation swaps the display axes, e.g. 1920x1080 at 90 degrees gives 1080x1920 and an
            // aspect of 0.5625.
            val (dispW, dispH) = if (rotation == 90 || rotation == 270) h to w else w to h
            frameAspect = dispW.toFloat() / dispH

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            decoder = MediaCodec.createDecoderByType(mime)
            // Decoding straight to decoderSurface means frames reach the GL texture without being
            // copied to the CPU.
            decoder.configure(format, decoderSurface, null, 0)
            decoder.start()
            Log.i(TAG, "decoder=$mime ${w}x$h rot=$rotation seekUs=$startUs")
        } catch (t: Throwable) {
            // A source that fails to open releases what it made so far.
            close()
            throw t
        }
    }

    /**
     * 解码本段并把每帧画面渲染到 [egl] 的 Surface，pts 偏移到 [baseUs]。
     * 亮度在首尾 [fadeUs] 内渐变到黑（首尾黑场作镜头平滑）。
     *
     * 出帧节奏：只在 logicalPts 距离上次出帧 ≥ 0.9 个 outputFps 周期时才真正渲染，
     * 其余解码帧直接丢弃。
     */
    fun render(
        baseUs: Long,
        durationUs: Long,
        fadeUs: Long,
        watermarkTex: Int,
        outputFps: Int,
        onProgress: (Float) -> Unit,
        drainEncoder: () -> Unit,
    ): Long {
        // 容差留 10%。
        val minEmitIntervalUs = (1_000_000L / outputFps).coerceAtLeast(1L) * 9 / 10
        // 解码器停滞检测：长时间收不到帧 → break。
        var lastFrameNs = System.nanoTime() + STALL_TIMEOUT_NS
        // 单段渲染硬超时。
        val segHardDeadlineNs = System.nanoTime() + MAX_SEGMENT_RENDER_NS
        var firstPtsNs = -1L
        var lastEmittedLogicalPts = -1L
        // Starts at baseUs, so the first kept frame passes the monotonic check, and render returns
        // baseUs if no frame is drawn.
        var lastLogicalPts = baseUs
        var iters = 0
        var rendered = 0

        while (true) {
            // Bounds the whole loop, including time spent in drainEncoder, however the decoder
            // behaves.
            if (System.nanoTime() > segHardDeadlineNs) {
                Log.w(TAG, "segment render global deadline hit after $iters iters, abort")
                break
            }
            if (!inputEos) feedInput()

            val info = MediaCodec.BufferInfo()
            val outIndex = decoder.dequeueOutputBuffer(info, 10_000)
            if (outIndex >= 0) {
                val isEos = info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                // Passing true renders the buffer to decoderSurface, which later triggers the
                // frame-available callback that releases frameSignal.
                decoder.releaseOutputBuffer(outIndex, true)

                // 等 SurfaceTexture 帧可用，每次 10ms 轮询。
                var acquired = false
                for (attempt in 0 until 300) {  // 最长 3 秒
                    if (frameSignal.tryAcquire(10, TimeUnit.MILLISECONDS)) { acquired = true; break }
                }
                // Without a frame the loop stops only at end of stream or after the stall deadline
                // passes; otherwise it dequeues again.
                if (!acquired) {
                    Log.w(TAG, "no frame callback (eos=$isEos), abort segment render after $iters iters")
                    if (isEos || System.nanoTime() > lastFrameNs) break
                    continue
                }
                // Each frame that arrives pushes the stall deadline 15 seconds further out.
                lastFrameNs = System.nanoTime() + STALL_TIMEOUT_NS

                // Latches the newest frame into oesTex; this needs the GL context that owns that
                // texture to be current.
                surfaceTexture.updateTexImage()
                surfaceTexture.getTransformMatrix(texMatrix)
                // The SurfaceTexture timestamp is in nanoseconds, hence the divisions by 1000 to
                // compare with microsecond values.
                val ptsNs = surfaceTexture.timestamp
                // Frames before startUs, decoded from the sync frame before it, are not shown.
                if (ptsNs / 1000L < startUs) { if (isEos) break; continue }
                if (firstPtsNs < 0) { Log.i(TAG, "first frame pts=$ptsNs base=$baseUs"); firstPtsNs = ptsNs }
                // Time is measured from the first frame at or after startUs.
                val localUs = (ptsNs - firstPtsNs) / 1000L
                if (localUs < durationUs) {
                    val logicalPts = baseUs + localUs
                    // The first frame is always drawn; after that a frame is drawn only once the
                    // minimum interval has passed since the last drawn one.
                    if (lastEmittedLogicalPts < 0 || logicalPts - lastEmittedLogicalPts >= minEmitIntervalUs) {
                        // 单调性：确保 logicalPts 不小于已发送的最后一帧。
                        if (logicalPts >= lastLogicalPts) {
                            drawFrame(logicalPts, localUs, durationUs, fadeUs, watermarkTex)
                            drainEncoder()
                            rendered++
                            onProgress((localUs.toFloat() / durationUs).coerceAtMost(1f))
                            lastEmittedLogicalPts = logicalPts
                            // lastLogicalPts 只有"真正渲染"时才更新。
                            lastLogicalPts = lastEmittedLogicalPts
                        }
                    }
                }
                // Decoding stops at end of stream or at the first frame whose local time reaches
                // durationUs, even if more input remains.
                if (isEos || localUs >= durationUs) break
                iters++
                if (iters % 500 == 0) {
                    Log.i(TAG, "segment render iter=$iters rendered=$rendered pts=$lastLogicalPts/$durationUs")
                }
            } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Output timeouts do not reset the deadline, so 15 seconds without a delivered
                // frame ends the segment.
                if (System.nanoTime() > lastFrameNs) {
                    Log.w(TAG, "decoder stall, abort segment render after $iters iters")
                    break
                }
            }
        }
        Log.i(TAG, "render done frames=$rendered lastPts=$lastLogicalPts inputEos=$inputEos iters=$iters")
        return lastLogicalPts
    }

    /** 合成并渲染一帧到当前编码 EGL Surface。 */
    private fun drawFrame(
        ptsUs: Long, localUs: Long, durationUs: Long, fadeUs: Long, watermarkTex: Int,
    ) {
        // Alpha is the smallest of 1, the ramp in from the start and the ramp out to the end. With
        // fadeUs 500000, durationUs 5000000 and localUs 100000 that is min(1, 0.2, 9.8) = 0.2.
        val alpha = if (fadeUs > 0) {
            val r = 1f.coerceAtMost(localUs.toFloat() / fadeUs)
                .coerceAtMost((durationUs - localUs).toFloat() / fadeUs)
            r.coerceIn(0f, 1f)
        } else 1f

        // 1. 视频帧（external OES）→ blurA，按 fillCrop 写入确保无黑边。
        val (fillU, fillV) = fillCrop(frameAspect, egl.blurA.aspect)
        egl.bindTarget(egl.blurA)
        egl.clear()
        egl.drawQuad(oesTex, true, texMatrix, false, fillU, fillV, 1f, 1f, 0f, 1f, 1f, false)
        // 2. 模糊 blurA → blurB → blurA（水平、垂直各一次）。
        egl.blur(egl.blurA.texId, egl.blurB, 1f / egl.blurA.width, 0f)
        egl.blur(egl.blurB.texId, egl.blurA, 0f, 1f / egl.blurA.height)
        // 3. 清编码 Surface，画模糊背景铺满 + 前景视频 fitScale 贴中心。
        //    先把前景视频画到一张纹理（单独 FBO），再用单次全屏前台叠加。
        val (fitU, fitV) = fitScale(frameAspect, egl.outWidth.toFloat() / egl.outHeight)
        val fgFbo = egl.acquireWorkFbo()
        egl.bindTarget(fgFbo)
        egl.clear(0f)
        // The foreground goes into a separate work FBO cleared with 0, then is composited onto the
        // output in one full-screen pass.
        egl.drawQuad(oesTex, true, texMatrix, false, 1f, 1f, 1f, 1f, 0f, fitU, fitV, false)
        // Binding null selects the encoder surface as the target for the final composite.
        egl.bindTarget(null)
        egl.clear()
        // 模糊背景铺满（带 fadeAlpha）
        egl.drawQuad(egl.blurA.texId, false, null, false, 1f, 1f, 1f, alpha, -0.1f, 1f, 1f, false)
        // 前景（带 fadeAlpha 淡入淡出）
        egl.drawQuad(fgFbo.texId, false, null, false, 1f, 1f, 1f, alpha, 0f, 1f, 1f, premul = true)
        // A negative texture id means no watermark.
        if (watermarkTex >= 0) {
            egl.drawQuad(watermarkTex, false, null, true, 1f, 1f, 1f, 1f, 0f, 1f, 1f, premul = true)
        }
        // The swap hands the frame to the encoder with ptsUs as its presentation time.
        egl.swap(ptsUs)
    }

    private fun feedInput() {
        // A zero timeout makes this non-blocking: when no input buffer is free, the call returns
        // and render goes on draining output.
        val inIdx = decoder.dequeueInputBuffer(0)
        if (inIdx < 0) return
        val inBuf = decoder.getInputBuffer(inIdx) ?: return
        val size = extractor.readSampleData(inBuf, 0)
        // A negative size means the extractor has no samples left, so an empty buffer flagged end
        // of stream is queued once.
        if (size < 0) {
            decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputEos = true
        } else {
            decoder.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
            extractor.advance()
        }
    }

    override fun close() {
        // Each release is wrapped separately so that one failure does not skip the remaining
        // releases.
        runCatching { decoder.stop() }
        runCatching { decoder.release() }
        runCatching { extractor.release() }
        runCatching { decoderSurface.release() }
        runCatching { surfaceTexture.release() }
        egl.deleteTexture(oesTex)
    }

    companion object {
        private const val TAG = "VideoExport"
        // 单段渲染硬超时（600s，即 10 分钟），防跑飞兜底。
        private const val MAX_SEGMENT_RENDER_NS = 600_000_000_000L
        // 解码器停滞判定超时（15s）。
        private const val STALL_TIMEOUT_NS = 15_000_000_000L
    }
}

/** 铺满目标（裁切多余部分）时的 (u, v) 缩放。 */
fun fillCrop(srcAspect: Float, dstAspect: Float): Pair<Float, Float> =
    if (srcAspect > dstAspect) (dstAspect / srcAspect) to 1f else 1f to (srcAspect / dstAspect)

/** 完整放入目标（留边）时的 (x, y) 缩放。 */
fun fitScale(srcAspect: Float, dstAspect: Float): Pair<Float, Float> =
    if (srcAspect > dstAspect) 1f to (dstAspect / srcAspect) else (srcAspect / dstAspect) to 1f
