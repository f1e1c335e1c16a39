package com.caldenex.camera_kit

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.WindowManager

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.extensions.ExtensionMode
import androidx.camera.extensions.ExtensionsManager
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import io.flutter.view.TextureRegistry

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * CameraX + OES-texture engine.
 *
 * Camera frames arrive in a SurfaceTexture bound to an OES texture; [CameraRenderer] draws
 * them into the preview SurfaceProducer and, while recording or pre-rolling, into the
 * encoder surface. All GL work happens on [glThread]. Photos come from an ImageCapture use
 * case bound alongside the preview.
 */
class CameraEngine(
    private val context: Context,
    private val producer: TextureRegistry.SurfaceProducer,
) {
    companion object {
        /**
         * Upper bound, in seconds, a finished capture waits for its live clip.
         */
        private const val LIVE_WAIT_S = 6L
        private const val TAG = "CameraKit"
        private const val THUMB_WIDTH = 360
        // Portrait debounce: back-to-back setPortrait calls collapse into one
        // [portraitApply] run, which starts after this delay.
        private const val PORTRAIT_DEBOUNCE_MS = 250L
        // Shader blur strength used when no Bokeh extension carries the portrait blur.
        private const val PORTRAIT_SHADER_STRENGTH = 0.85f
    }

    // ---- GL ----
    private val glThread = HandlerThread("CameraKitGL").apply { start() }
    private val glHandler = Handler(glThread.looper)
    private val glExecutor = Executor { glHandler.post(it) }

    /**
     * The lambda reads mainHandler only when it runs, so declaring the handler after it is fine.
     */
    private val mainExecutor = Executor { mainHandler.post(it) }
    private val mainHandler = Handler(Looper.getMainLooper())
    private val captureExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private val lifecycleOwner = SimpleLifecycleOwner()

    private var renderer: CameraRenderer? = null
    private var oesTexture = 0
    private var cameraTexture: SurfaceTexture? = null

    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    private var previewSurface: Surface? = null

    @Volatile private var lensFacing = CameraSelector.LENS_FACING_BACK
    @Volatile private var filterIndex = 0
    @Volatile private var beautyLevel = 0   // 0..100

    // portraitMode = user toggle. bokehActive = whether the bound session has the CameraX
    // Bokeh extension enabled on its selector. [portraitApply] rebinds only when the two
    // disagree; on a matching session the toggle only adjusts the shader blur strength.
    @Volatile private var portraitMode = false
    @Volatile private var bokehActive = false
    /**
     * Assumed 90 until a camera is bound.
     */
    @Volatile private var sensorRotation = 90
    @Volatile private var torchOn = false

    private var recorder: VideoRecorder? = null
    @Volatile private var recording = false
    @Volatile private var recordingPath: String? = null
    @Volatile private var recordingWidth = 0
    @Volatile private var recordingHeight = 0
    @Volatile private var recordingStartMs = 0L

    // Live-motion pre-roll. While [preRolling] the encoder records into a ring
    // (VideoRecorder.startRing); after a shutter the ring is finalized into the
    // `_live.mov` sidecar.
    @Volatile private var videoMode = false
    @Volatile private var liveWanted = false
    @Volatile private var preRolling = false
    @Volatile private var liveFinalizing = false
    @Volatile private var pendingMotionPath: String? = null
    @Volatile private var liveMotionResult: String? = null
    /**
     * Starts at count 0, so an await on a latch that was never armed returns at once.
     */
    private var liveLatch = CountDownLatch(0)

    @Volatile private var previewWidth = 0
    @Volatile private var previewHeight = 0
    @Volatile private var disposed = false
    @Volatile private var capturing = false
    @Volatile private var readyReported = false
    @Volatile private var matrixLogged = false

    private val texMatrix = FloatArray(16)

    // CameraX Extensions: ExtensionsManager resolves the Bokeh extension per camera selector.
    // Null until the async init completes.
    @Volatile private var extensionsManager: ExtensionsManager? = null

    // One coalesced runnable drives both the rebind (bokeh diff) and the shader blur
    // strength; it runs PORTRAIT_DEBOUNCE_MS after the last toggle. Lives main-thread.
    private val portraitApply = Runnable {
        // No session changes while recording.
        if (recording) return@Runnable
        // The rebind case: Bokeh is wanted (portrait on and the extensions manager ready) but the
        // bound session disagrees. While the manager is still null, portrait never forces a rebind
        // and the shader fallback carries the blur.
        if ((portraitMode && extensionsManager != null) != bokehActive) {
            // Stop pre-roll on the GL thread, then rebind on the main thread.
            glHandler.post {
                // The encoder surface is released on the GL thread before the session is rebound.
                // bindCamera restarts pre-roll afterwards when live mode is still wanted.
                stopPreRoll()
                mainHandler.post { bindCamera({ _, _ -> }, {}) }
            }
        } else {
            val strength = if (portraitMode && !bokehActive) PORTRAIT_SHADER_STRENGTH else 0f
            glHandler.post { renderer?.portraitStrength = strength }
        }
    }

    private fun getDisplayRotation(): Int {
        @Suppress("DEPRECATION")
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // A Surface.ROTATION_* constant, as ImageCapture's target rotation takes it.
        @Suppress("DEPRECATION")
        return display.rotation
    }

    fun start(onReady: (Int, Int) -> Unit, onError: (String) -> Unit) {
        mainHandler.post {
            // Checked again on the GL thread, because dispose can run between the two posts.
            if (disposed) { onError("disposed"); return@post }
            val surface = producer.getSurface()
            if (surface == null) { onError("preview surface unavailable"); return@post }
            glHandler.post {
                if (disposed) { onError("disposed"); return@post }
                try {
                    val r = CameraRenderer(surface)
                    renderer = r
                    oesTexture = r.createOesTexture()
                    val st = SurfaceTexture(oesTexture)
                    // Frames are delivered on glHandler, so onFrame and all texture work share the
                    // GL thread.
                    st.setOnFrameAvailableListener({ onFrame() }, glHandler)
                    cameraTexture = st
                    mainHandler.post { bindCamera(onReady, onError) }
                } catch (t: Throwable) {
                    Log.e(TAG, "gl init failed", t)
                    onError(t.message ?: "gl init failed")
                }
            }
        }
    }

    private fun bindCamera(onReady: (Int, Int) -> Unit, onError: (String) -> Unit) {
        try {
            // Reset for every bind, so each session reports onReady once and logs its transform
            // matrix once.
            readyReported = false
            matrixLogged = false
            // The owner must be at least STARTED for bindToLifecycle to open the camera.
            lifecycleOwner.moveTo(Lifecycle.State.STARTED)
            val future = ProcessCameraProvider.getInstance(context)
            future.addListener({
                if (disposed) { onError("disposed"); return@addListener }
                try {
                    val provider = future.get()
                    this.provider = provider
                    // Drops the previous session's use cases before a rebind, for lens switches
                    // and portrait changes.
                    provider.unbindAll()

                    // Init the CameraX Extensions manager once, in the background.
                    if (extensionsManager == null) {
                        // getInstanceAsync(...).get() blocks, so it runs off the main thread. The
                        // bind in progress continues without it, so the first portrait session
                        // uses the shader blur. A later toggle or rebind can pick Bokeh up.
                        Thread {
                            try {
                                extensionsManager =
                                    ExtensionsManager.getInstanceAsync(context, provider).get()
                                Log.i(TAG, "ExtensionsManager ready")
                            } catch (t: Throwable) {
                                Log.w(TAG, "ExtensionsManager init failed: ${t.message}")
                            }
                        }.start()
                    }

                    val preview = Preview.Builder()
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        Size(1920, 1080),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                    ),
                                )
                                .build(),
                        )
                        .build()

                    // Runs on the main thread for each surface request, including after rebinds.
                    // The buffer size follows the requested resolution.
                    preview.setSurfaceProvider(mainExecutor) { request ->
                        if (disposed) return@setSurfaceProvider
                        val st = cameraTexture ?: return@setSurfaceProvider
                        previewWidth = request.resolution.width
                        previewHeight = request.resolution.height
                        st.setDefaultBufferSize(previewWidth, previewHeight)
                        if (!readyReported) {
                            readyReported = true
                            mainHandler.post { onReady(previewWidth, previewHeight) }
                        }
                        // Each request gets a fresh Surface over the same SurfaceTexture, and the
                        // previous one is released first.
                        try { previewSurface?.release() } catch (_: Throwable) {}
                        val surface = Surface(st)
                        previewSurface = surface
                        request.provideSurface(surface, glExecutor) {}
                    }

                    val baseSelector = CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build()
                    // Portrait request -> ask the bound session for the Bokeh extension. The
                    // returned selector may or may not actually enable Bokeh; [bokehActive]
                    // records which, and the setPortrait diff keys on it.
                    val selector = applyBokehSelector(baseSelector)

                    // ImageCapture bound at 2592x1944 alongside the preview.
                    val capture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .setTargetRotation(getDisplayRotation())
                        .setResolutionSelector(
                            ResolutionSelector.Builder()
                                .setResolutionStrategy(
                                    ResolutionStrategy(
                                        Size(2592, 1944),
                                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                    ),
                                )
                                .build(),
                        )
                        .build()
                    imageCapture = capture

                    // A new Camera gets the remembered torch state re-applied.
                    camera = provider.bindToLifecycle(lifecycleOwner, selector, preview, capture)?.also {
                        it.cameraControl.enableTorch(torchOn)
                    }
                    // Falls back to 90 when no camera was bound.
                    sensorRotation = camera?.cameraInfo?.sensorRotationDegrees ?: 90
                    // Shader portrait blur only when no extension session carries it.
                    val strength = if (portraitMode && !bokehActive) PORTRAIT_SHADER_STRENGTH else 0f
                    glHandler.post { renderer?.portraitStrength = strength }
                    // Spin pre-roll up for this fresh session on the GL thread.
                    glHandler.post { if (liveWanted && !recording && !disposed) startPreRoll() }
                    Log.i(TAG, "bound: facing=$lensFacing rot=$sensorRotation bokeh=$bokehActive " +
                        "portraitShader=$strength res=${previewWidth}x$previewHeight")
                } catch (t: Throwable) {
                    Log.e(TAG, "bind failed", t)
                    onError(t.message ?: "camera bind failed")
                }
            }, mainExecutor)
        } catch (t: Throwable) {
            Log.e(TAG, "bind failed", t)
            onError(t.message ?: "camera bind failed")
        }
    }

    private fun onFrame() {
        if (disposed) return
        val r = renderer ?: return
        val st = cameraTexture ?: return
        try {
            // Must run before getTransformMatrix, because the matrix belongs to the image just
            // latched. It runs on the GL thread because the frame listener is bound to glHandler.
            st.updateTexImage()
            st.getTransformMatrix(texMatrix)

            val mirror = lensFacing == CameraSelector.LENS_FACING_FRONT
            // Rotated sensors swap the FBO sides: a 1920x1080 preview at rotation 90 renders into
            // a 1080x1920 FBO.
            val swap = sensorRotation == 90 || sensorRotation == 270
            val fboW = if (swap) previewHeight else previewWidth
            val fboH = if (swap) previewWidth else previewHeight

            // One-shot log of the transform matrix.
            if (!matrixLogged) {
                matrixLogged = true
                Log.i(TAG, "build=20260923W facing=$lensFacing rot=$sensorRotation fbo=${fboW}x$fboH " +
                    "matrix: ${texMatrix.joinToString(",") { "%.3f".format(it) }}")
            }

            // Preview size stays 0x0 until the surface provider runs, so early frames are latched
            // and dropped here. updateTexImage has already run above, so the SurfaceTexture queue
            // keeps draining.
            if (fboW <= 0 || fboH <= 0) return

            r.renderFrame(
                oesTexture, texMatrix, mirror, filterIndex, beautyLevel / 100f,
                fboW, fboH,
            )
            // Feed the same shaded frame to the encoder (recording, or the pre-roll ring)
            // as a second pass.
            if (recording || preRolling) {
                r.renderToEncoder(mirror)
                recorder?.let { rec ->
                    rec.drainVideo(false)
                    rec.drainAudio(false)
                    // Once the post-shutter window is complete, finalize the live clip.
                    if (preRolling && !liveFinalizing && rec.getPostWindowComplete()) {
                        // Set before posting so the frames that arrive before finalizeLiveClip
                        // runs do not post a second finalize for the same ring.
                        liveFinalizing = true
                        glHandler.post { finalizeLiveClip(rec) }
                    }
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "render frame failed", t)
        }
    }

    // -------------------------------------------------------------------------
    // Portrait / bokeh
    // -------------------------------------------------------------------------

    /**
     * Return [base] with the Bokeh extension enabled when portrait is requested and the
     * device supports it. Updates [bokehActive] to match.
     */
    private fun applyBokehSelector(base: CameraSelector): CameraSelector {
        if (!portraitMode) {
            bokehActive = false
            return base
        }
        val manager = extensionsManager
        if (manager == null) {
            bokehActive = false
            Log.w(TAG, "BOKEH skipped: ExtensionsManager not yet initialized")
            return base
        }
        return try {
            if (manager.isExtensionAvailable(base, ExtensionMode.BOKEH)) {
                bokehActive = true
                Log.i(TAG, "BOKEH extension available")
                manager.getExtensionEnabledCameraSelector(base, ExtensionMode.BOKEH)
            } else {
                bokehActive = false
                Log.i(TAG, "BOKEH extension not available; shader fallback will run")
                base
            }
        } catch (t: Throwable) {
            bokehActive = false
            Log.w(TAG, "BOKEH extension check failed: ${t.message}")
            base
        }
    }

    fun switchCamera(cb: (Boolean) -> Unit) {
        mainHandler.post {
            if (disposed) { cb(false); return@post }
            // Any non-back value flips to back.
            lensFacing = if (lensFacing != CameraSelector.LENS_FACING_BACK)
                CameraSelector.LENS_FACING_BACK else CameraSelector.LENS_FACING_FRONT
            // Tear pre-roll down on the GL thread (releases the old camera's encoder
            // surface) BEFORE the CameraX rebind; the new camera re-inits pre-roll once
            // it's bound.
            glHandler.post {
                stopPreRoll()
                mainHandler.post { bindCamera({ _, _ -> cb(true) }, { cb(false) }) }
            }
        }
    }

    fun setTorch(on: Boolean) {
        torchOn = on
        // Stored so every later bind re-applies it.
        mainHandler.post { camera?.cameraControl?.enableTorch(on) }
    }

    fun setFilter(index: Int) { filterIndex = index }

    /**
     * Stored as 0..100 and used as beautyLevel / 100f, so 40 becomes 0.4.
     */
    fun setBeauty(level: Int) { beautyLevel = level.coerceIn(0, 100) }

    /**
     * Stage the portrait toggle: the state flips immediately, while [portraitApply] runs
     * PORTRAIT_DEBOUNCE_MS after the last toggle.
     */
    fun setPortrait(on: Boolean) {
        portraitMode = on
        // While recording, only the flag changes. It is read at the next bind and by capture
        // post-processing.
        if (recording) return
        // Remove-then-post is the debounce: only the last toggle within PORTRAIT_DEBOUNCE_MS runs
        // portraitApply.
        mainHandler.removeCallbacks(portraitApply)
        mainHandler.postDelayed(portraitApply, PORTRAIT_DEBOUNCE_MS)
    }

    /**
     * Selfie mirror on the preview; handled by the renderer without rebinding the session.
     */
    fun setSelfieMirror(on: Boolean) {
        renderer?.selfieMirror = on
    }

    fun takePhoto(
        path: String,
        heic: Boolean,
        quality: Int,
        selfieMirror: Boolean,
        cb: (Map<String, Any?>) -> Unit,
    ): Boolean {
        // false means no capture use case is bound yet and cb is not called. Every true return
        // leads to exactly one cb call.
        val capture = imageCapture ?: return false
        // Only one capture at a time; reject a second one while the first is in flight.
        if (capturing) {
            Log.w(TAG, "takePhoto rejected: capture in progress")
            mainHandler.post { cb(mapOf("error" to "capture in progress")) }
            return true
        }
        capturing = true
        Log.i(TAG, "takePhoto: selfieMirror=$selfieMirror via ImageCapture")
        // Front camera: selfieMirror false = mirror the saved image; true = leave it unmirrored.
        val isFront = lensFacing == CameraSelector.LENS_FACING_FRONT
        // Snapshot so a filter change during post-processing does not affect this shot.
        val filterIndex = filterIndex

        val file = File(path)
        val outOpts = ImageCapture.OutputFileOptions.Builder(file).build()

        // Any capture taken while pre-roll is armed gets a `_live.mov` sidecar. Arm the latch
        // before the shutter; the clip is finalized from onFrame and the save callback waits.
        val motionPath = if (preRolling && !liveFinalizing) {
            // Example: "/d/IMG_1.jpg" becomes "/d/IMG_1_live.mov". A path with no dot keeps the
            // whole path and appends "_live.mov".
            path.substringBeforeLast('.', path) + "_live.mov"
        } else null
        if (motionPath != null) {
            pendingMotionPath = motionPath
            liveMotionResult = null
            // A fresh latch per armed capture, counted down by finalizeLiveClip.
            liveLatch = CountDownLatch(1)
            // Mark the shutter moment in the ring on the GL thread.
            glHandler.post { recorder?.markShutter() }
        }

        // Callbacks run on the single capture thread, so the blocking waits below (GPU still pass,
        // live-clip latch) never stall the main or GL thread. Captures are also handled one at a
        // time.
        capture.takePicture(outOpts, captureExecutor, object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                try {
                    val decoded = BitmapFactory.decodeFile(path)
                        ?: throw RuntimeException("decode failed")
                    var bmp = ImageProcessor.ensurePortrait(decoded)
                    val beauty = beautyLevel / 100f
                    var beautyOnGpu = false
                    // The GPU pass also runs at beauty 0 when portrait is on without Bokeh,
                    // because the portrait blur exists only in the shader.
                    val needBeauty = beauty > 0.001f || (portraitMode && !bokehActive)

                    if (needBeauty) {
                        // GPU beauty + filter: render the still through the preview shader.
                        val latch = CountDownLatch(1)
                        val out = arrayOfNulls<Bitmap>(1)
                        glHandler.post {
                            try {
                                // The renderer's GL context lives on the GL thread, so the still
                                // pass is posted there and awaited.
                                out[0] = renderer?.processStill(bmp, filterIndex, beauty)
                            } catch (t: Throwable) {
                                Log.e(TAG, "processStill failed", t)
                            }
                            latch.countDown()
                        }
                        // On timeout or a null result, out[0] stays null. The still then keeps the
                        // CPU path, and applyFilter below runs instead.
                        latch.await(10, TimeUnit.SECONDS)
                        out[0]?.let {
                            // The decoded bitmap is recycled only once a GPU result has replaced
                            // it.
                            bmp.recycle()
                            bmp = it
                            beautyOnGpu = true
                        }
                    }

                    // Crop the still to 9:16.
                    val cropped = ImageProcessor.cropToRatio(bmp, 9, 16)
                    // Recycle only when cropToRatio returned a new bitmap.
                    if (cropped != bmp) bmp.recycle()
                    bmp = cropped
                    // The GPU pass already applied the filter, so it runs on the CPU only when
                    // that pass did not, never twice.
                    if (!beautyOnGpu) {
                        bmp = ImageProcessor.applyFilter(bmp, filterIndex)
                    }
                    // Front shots save mirrored unless selfieMirror opts out.
                    if (isFront && !selfieMirror) {
                        bmp = ImageProcessor.mirror(bmp)
                    }
                    val res = ImageProcessor.save(bmp, path, quality, heic)
                    bmp.recycle()
                    Log.i(TAG, "capture done: ${res["width"]}x${res["height"]} " +
                        "format=${res["format"]} gpuBeauty=$beautyOnGpu")
                    val resMap = res.toMutableMap()
                    // Wait for the live clip to be finalized and report its path.
                    if (motionPath != null) {
                        // Waits at most LIVE_WAIT_S seconds. If finalization has not finished,
                        // motionPath is reported as null.
                        liveLatch.await(LIVE_WAIT_S, TimeUnit.SECONDS)
                        resMap["motionPath"] = liveMotionResult
                    }
                    mainHandler.post { capturing = false; cb(resMap) }
                } catch (t: Throwable) {
                    Log.e(TAG, "post-process failed", t)
                    mainHandler.post { capturing = false; cb(mapOf("error" to (t.message ?: "post-process failed"))) }
                }
            }

            override fun onError(exc: ImageCaptureException) {
                Log.e(TAG, "ImageCapture failed: ${exc.message}")
                mainHandler.post { capturing = false; cb(mapOf("error" to (exc.message ?: "capture failed"))) }
            }
        })
        return true
    }

    // -------------------------------------------------------------------------
    // Live-motion pre-roll
    // -------------------------------------------------------------------------

    fun setLiveMode(on: Boolean) {
        liveWanted = on
        glHandler.post { if (on) startPreRoll() else stopPreRoll() }
    }

    fun setVideoMode(on: Boolean) {
        videoMode = on
        // The renderer follows the video-mode flag.
        glHandler.post { renderer?.videoMode = on }
    }

    // Encoder dims: width capped at 1080 and kept even, height at 16:9.
    private fun encoderDims(): Pair<Int, Int> {
        // Example: preview 1920x1080 at rotation 90 gives w 1080 and h 1080*16/9 = 1920. A 0x0
        // preview (not bound yet) falls back to 720x1280.
        var w = (if (sensorRotation == 90 || sensorRotation == 270) previewHeight else previewWidth)
            .coerceAtMost(1080) / 2 * 2
        if (w < 2) w = 720
        var h = (w * 16 / 9) / 2 * 2
        if (h < 2) h = 1280
        return w to h
    }

    // GL thread: opens the encoder in ring mode and points the renderer at it.
    private fun startPreRoll() {
        // liveFinalizing blocks a restart while a ring is being dumped. finalizeLiveClip clears it
        // and then restarts pre-roll itself.
        if (!liveWanted || preRolling || recording || recordingPath != null || liveFinalizing || disposed) return
        val r = renderer ?: return
        try {
            val (w, h) = encoderDims()
            val vr = VideoRecorder()
            val surface = vr.startRing(w, h)
            recorder = vr
            r.setEncoderSurface(surface)
            preRolling = true
            Log.i(TAG, "live pre-roll start: ${w}x$h")
        } catch (t: Throwable) {
            Log.e(TAG, "live pre-roll start failed", t)
            // Undo a partial start so no half-open ring is left attached.
            try { recorder?.stop() } catch (_: Throwable) {}
            recorder = null
            preRolling = false
        }
    }

    private fun stopPreRoll() {
        if (!preRolling) return
        // Cleared first so onFrame stops feeding the encoder before its surface is released.
        preRolling = false
        val r = renderer
        val rec = recorder
        recorder = null
        // The encoder surface is released from the renderer before the recorder stops.
        try { r?.releaseEncoderSurface() } catch (t: Throwable) { Log.e(TAG, "releaseEncoderSurface", t) }
        try { rec?.stop() } catch (t: Throwable) { Log.e(TAG, "pre-roll stop", t) }
    }

    // GL thread: dump the ring into the `_live.mov` sidecar, release the latch, then
    // restart pre-roll if it is still wanted.
    private fun finalizeLiveClip(rec: VideoRecorder) {
        // Snapshot before the fields are reset below.
        val basePath = pendingMotionPath
        // Disarm first: any photo taken from here on must never aim at this ring.
        preRolling = false
        recorder = null
        try { renderer?.releaseEncoderSurface() } catch (t: Throwable) { Log.e(TAG, "releaseEncoderSurface", t) }
        var finalPath: String? = null
        try {
            rec.stop(false)
            if (basePath != null) {
                rec.finalizeRing(basePath)
                // An empty output counts as a failure. The path is reported as null and the file
                // is deleted below.
                finalPath = if (File(basePath).length() > 0L) basePath else null
            }
        } catch (t: Throwable) {
            Log.e(TAG, "live clip finalize failed", t)
        }
        liveMotionResult = finalPath
        liveFinalizing = false
        pendingMotionPath = null
        // Counted down only after liveMotionResult is set, so the capture thread waiting on the
        // latch reads the final path (or null).
        liveLatch.countDown()
        if (finalPath == null && basePath != null) File(basePath).delete()

        if (liveWanted && !recording && !disposed) {
            startPreRoll()
        }
    }

    fun startRecording(path: String, cb: (Map<String, Any?>) -> Unit) {
        glHandler.post {
            if (disposed) { mainHandler.post { cb(mapOf("error" to "disposed")) }; return@post }
            val r = renderer
            if (r == null) { mainHandler.post { cb(mapOf("error" to "renderer not ready")) }; return@post }
            if (recording || recordingPath != null) { mainHandler.post { cb(mapOf("error" to "already recording")) }; return@post }
            // Pre-roll and recording share the single recorder and encoder surface, so the ring is
            // torn down before the real encoder opens.
            stopPreRoll()

            try {
                val swap = sensorRotation == 90 || sensorRotation == 270
                val fw = if (swap) previewHeight else previewWidth
                val fh = if (swap) previewWidth else previewHeight
                val (w, h) = recordingDims()
                val vr = VideoRecorder()
                val surface = vr.start(path, w, h)
                recorder = vr
                r.setEncoderSurface(surface)
                recording = true
                recordingPath = path
                recordingStartMs = System.currentTimeMillis()
                recordingWidth = w
                recordingHeight = h
                Log.i(TAG, "startRecording: ${w}x$h fbo=${fw}x$fh")
                mainHandler.post { cb(mapOf("width" to w, "height" to h)) }
            } catch (t: Throwable) {
                Log.e(TAG, "startRecording failed", t)
                // Undo a partial start so the engine returns to its idle state.
                try { recorder?.stop() } catch (_: Throwable) {}
                recorder = null
                recording = false
                recordingPath = null
                mainHandler.post { cb(mapOf("error" to (t.message ?: "startRecording failed"))) }
            }
        }
    }

    fun pauseRecording(cb: (Map<String, Any?>) -> Unit) {
        glHandler.post {
            val rec = recorder
            if (!recording || rec == null) { mainHandler.post { cb(mapOf("error" to "not recording")) }; return@post }
            rec.pause()
            // A paused session is recording == false with recorder still set. onFrame then stops
            // feeding the encoder while the recorder stays open.
            recording = false
            mainHandler.post { cb(mapOf("ok" to true)) }
        }
    }

    fun resumeRecording(cb: (Map<String, Any?>) -> Unit) {
        glHandler.post {
            val rec = recorder
            if (recording || recordingPath == null || rec == null) { mainHandler.post { cb(mapOf("error" to "not paused")) }; return@post }
            rec.resume()
            recording = true
            mainHandler.post { cb(mapOf("ok" to true)) }
        }
    }

    fun stopRecording(cb: (Map<String, Any?>) -> Unit) {
        glHandler.post {
            // Fields are cleared even when no recording is active, so the state is always reset. A
            // paused recording has recording == false, so its path marks it.
            val wasRecording = recordingPath != null
            val path = recordingPath
            val w = recordingWidth
            val h = recordingHeight
            val startMs = recordingStartMs
            recording = false
            recordingPath = null
            recordingWidth = 0
            recordingHeight = 0

            val r = renderer
            val rec = recorder
            // Without a recording the recorder, if any, is the live pre-roll's and stays.
            if (!wasRecording || rec == null) {
                mainHandler.post { cb(mapOf("error" to "not recording")) }
                return@post
            }
            recorder = null

            // The renderer detaches from the encoder surface before the recorder stops.
            try { r?.releaseEncoderSurface() } catch (t: Throwable) { Log.e(TAG, "releaseEncoderSurface", t) }
            try { rec.stop() } catch (t: Throwable) { Log.e(TAG, "recorder stop", t) }

            // Runs after rec.stop() so the retriever reads the finished file.
            val thumb = makeThumbnail(path)
            // Wall-clock time since start, so paused intervals are included. Clamped at 0 in case
            // the clock moved backwards.
            val durationMs = (System.currentTimeMillis() - startMs).coerceAtLeast(0L)
            val size = path?.let { File(it).length().toInt() } ?: 0
            Log.i(TAG, "stopRecording: $path ${durationMs}ms ${size}B thumb=${thumb != null}")

            mainHandler.post {
                cb(mapOf(
                    "path" to (path ?: ""),
                    "width" to w,
                    "height" to h,
                    "durationMs" to durationMs.toInt(),
                    "size" to size,
                    "thumbPath" to thumb,
                ))
            }
        }
    }

    private fun makeThumbnail(videoPath: String?): String? {
        videoPath ?: return null
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(videoPath)
            // Takes the frame at 1 s. Clips shorter than that fall back to the sync frame at 0.
            val frame = mmr.getFrameAtTime(1_000_000L, MediaMetadataRetriever.OPTION_CLOSEST)
                ?: mmr.getFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?: return null
            // Aspect ratio is kept: a 1080x1920 frame scales to 360x640.
            val scaled = Bitmap.createScaledBitmap(frame, THUMB_WIDTH, frame.height * THUMB_WIDTH / frame.width, true)
            // createScaledBitmap can return the same instance when the size already matches, so
            // recycle only a distinct source.
            if (scaled != frame) frame.recycle()
            // Example: "/v/a.mp4" becomes "/v/a_thumb.jpg". Other extensions are kept and the
            // suffix is appended.
            val out = File(videoPath.removeSuffix(".mp4") + "_thumb.jpg")
            FileOutputStream(out).use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            scaled.recycle()
            return out.absolutePath
        } catch (t: Throwable) {
            Log.w(TAG, "thumbnail failed: ${t.message}")
            return null
        } finally {
            // Released on every path, including the early null return.
            try { mmr.release() } catch (_: Throwable) {}
        }
    }

    private fun recordingDims(): Pair<Int, Int> {
        var w = (if (sensorRotation == 90 || sensorRotation == 270) previewHeight else previewWidth)
            .coerceAtMost(1080)
        w = w / 2 * 2
        if (w < 2) w = 720
        var h = (w * 16 / 9) / 2 * 2
        if (h < 2) h = 1280
        return w to h
    }

    fun dispose() {
        // Idempotent. Work that is already posted checks disposed and bails out.
        if (disposed) return
        disposed = true
        mainHandler.removeCallbacks(portraitApply)
        // Captures already queued still run, but no new ones are accepted.
        captureExecutor.shutdown()
        // The camera is unbound on the main thread first. The GL teardown is posted afterwards, so
        // the texture outlives the session that feeds it.
        mainHandler.post {
            try { provider?.unbindAll() } catch (_: Throwable) {}
            provider = null
            camera = null
            lifecycleOwner.destroy()
            producer.release()
            try { previewSurface?.release() } catch (_: Throwable) {}
            previewSurface = null

            glHandler.post {
                stopPreRoll()
                // A paused recording is stopped too.
                if (recording || recordingPath != null) {
                    recording = false
                    try { renderer?.releaseEncoderSurface() } catch (_: Throwable) {}
                    try { recorder?.stop() } catch (_: Throwable) {}
                    recorder = null
                }
                try { cameraTexture?.release() } catch (_: Throwable) {}
                cameraTexture = null
                try { renderer?.close() } catch (_: Throwable) {}
                renderer = null
                // quitSafely lets messages already queued on the GL thread finish before the
                // looper stops.
                glThread.quitSafely()
            }
        }
    }

    private class SimpleLifecycleOwner : LifecycleOwner {
        private val registry = LifecycleRegistry(this)
        override val lifecycle: Lifecycle get() = registry
        fun moveTo(state: Lifecycle.State) { registry.currentState = state }
        fun destroy() {
            if (registry.currentState == Lifecycle.State.DESTROYED) return
            // LifecycleRegistry cannot go straight from INITIALIZED to DESTROYED, so an owner that
            // was never bound steps through CREATED first.
            if (registry.currentState == Lifecycle.State.INITIALIZED) {
                registry.currentState = Lifecycle.State.CREATED
            }
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
