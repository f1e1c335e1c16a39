/*
 * Runs a camera preview and recording pipeline on one OpenGL ES 2.0 context. Each camera frame
 * arrives as an external OES texture and is filtered into an offscreen texture. That texture is
 * then cropped and drawn to the preview window and, while one is attached, to an encoder window.
 * The constructor makes the context current on its own thread, and every other method issues GL
 * calls assuming that context is current on the calling thread. renderFrame fills the shared
 * offscreen texture and renderToEncoder reuses whatever it last drew, so the encoder blit belongs
 * after renderFrame; processStill runs the same effects on a bitmap through its own temporary
 * framebuffer.
 */
package com.caldenex.camera_kit

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.util.Log
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Owns the EGL context, the display window surface created from the camera
 * preview surface, and an optional encoder window surface set at record
 * start.
 *
 * Per-frame pipeline:
 *  1. draw the camera OES texture into a `fboWidth`x`fboHeight` GL_TEXTURE_2D
 *     [fboTex], applying the preset color matrix, beauty blur and portrait
 *     blur;
 *  2. `eglMakeCurrent` the display surface; draw [fboTex] with center-crop
 *     (and the optional front-camera mirror) to the surface's current size;
 *  3. `eglSwapBuffers`.
 *
 * [setEncoderSurface] / [renderToEncoder] blit the same [fboTex] to a
 * recording surface while one is attached.
 */
internal class CameraRenderer(cameraSurface: Surface) : AutoCloseable {

    /**
     * Assigned exactly once at the end of the successful EGL setup in init; eglConfig is kept
     * because setEncoderSurface creates the encoder window with the same config as the preview
     * window.
     */
    private val eglDisplay: EGLDisplay
    private val eglContext: EGLContext
    private val eglConfig: EGLConfig
    private val displaySurface: EGLSurface

    /**
     * Built in init once the context is current; their ids are deleted in close while the context
     * is still current.
     */
    private val mainProg: MainProgram
    private val blitProg: BlitProgram
    private val stillProg: StillProgram

    /**
     * Direct native-order buffers holding four vec2 corners each, shared by all three programs
     * through drawQuad.
     */
    private val quadPos: FloatBuffer
    private val quadUv: FloatBuffer

    // FBO + frame texture.
    private var fboId = 0
    /**
     * Zero means no framebuffer texture exists yet; ensureFbo tests this to decide whether to
     * allocate, and releaseFbo resets it.
     */
    private var fboTex = 0
    /**
     * Size of the current offscreen texture, used for the main shader's texel step and as the
     * source aspect in coverScale; both are 0 until the first renderFrame.
     */
    private var fboWidth = 0
    private var fboHeight = 0

    // Encoder EGL window surface, if attached.
    private var encoderSurface: EGLSurface? = null

    /** Portrait background-blur strength 0..1. */
    @Volatile
    var portraitStrength = 0f

    /** Encode-only mode flag. */
    @Volatile
    var videoMode = false

    /**
     * Front-camera selfie mirror flag (default on); read per frame by the
     * preview and encoder blits.
     */
    @Volatile
    var selfieMirror = true

    /**
     * Keeps each EGL handle in a nullable local until it exists, so the catch block can tear down
     * exactly what was created before rethrowing; the final vals are assigned only after every
     * step succeeds.
     */
    init {
        var display: EGLDisplay? = null
        var surface: EGLSurface? = null
        var context: EGLContext? = null
        try {
            val newDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            // check throws IllegalStateException, which the catch below turns into cleanup plus
            // rethrow.
            check(newDisplay != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
            display = newDisplay
            val version = IntArray(2)
            // eglInitialize writes the major version into version[0] and the minor into
            // version[1], which the log line below prints.
            check(EGL14.eglInitialize(newDisplay, version, 0, version, 1)) {
                "eglInitialize failed"
            }
            // RGBA8888, ES2-renderable, window-capable, and recordable so the same config can also
            // back a video encoder's input surface.
            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE,
            )
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            check(
                EGL14.eglChooseConfig(
                    newDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0,
                ) && numConfigs[0] > 0,
            ) { "no matching EGL config" }
            // Non-null here because the check above required numConfigs[0] > 0.
            val config = configs[0]!!
            val newContext = EGL14.eglCreateContext(
                newDisplay, config, EGL14.EGL_NO_CONTEXT,
                intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
            )
            check(newContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
            context = newContext
            // The preview window surface is created from the camera-side Surface passed to the
            // constructor.
            val newSurface = EGL14.eglCreateWindowSurface(
                newDisplay, config, cameraSurface, intArrayOf(EGL14.EGL_NONE), 0,
            )
            check(newSurface != EGL14.EGL_NO_SURFACE && newSurface != null) {
                "eglCreateWindowSurface failed"
            }
            surface = newSurface
            // The context must be current before buildProgram and the later GL calls below, since
            // GL calls only act on the context current for this thread.
            check(EGL14.eglMakeCurrent(newDisplay, newSurface, newSurface, newContext)) {
                "eglMakeCurrent failed"
            }
            Log.i(TAG, "EGL ready: client ${version[0]}.${version[1]}")
            eglDisplay = newDisplay
            eglConfig = config
            eglContext = newContext
            displaySurface = newSurface

            mainProg = MainProgram(
                buildProgram(VERTEX_SRC, FRAG_MAIN_SRC),
            )
            blitProg = BlitProgram(
                buildProgram(BLIT_VERTEX_SRC, FRAG_BLIT_SRC),
            )
            stillProg = StillProgram(
                buildProgram(STILL_VERTEX_SRC, FRAG_STILL_SRC),
            )

            // Fullscreen quad: positions + UVs for triangle strip.
            quadPos = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    put(
                        floatArrayOf(
                            -1f, -1f, 1f, -1f,
                            -1f, 1f, 1f, 1f,
                        ),
                    )
                }
            quadUv = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer().apply {
                    put(
                        floatArrayOf(
                            0f, 0f, 1f, 0f,
                            0f, 1f, 1f, 1f,
                        ),
                    )
                }
        } catch (t: Throwable) {
            // Partially-constructed EGL state must not leak on failure (final
            // fields cannot be released from close() when init throws).
            if (display != null) {
                // Unbinds first so the surface and context are not current when they are
                // destroyed.
                EGL14.eglMakeCurrent(
                    display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT,
                )
                if (surface != null) EGL14.eglDestroySurface(display, surface)
                if (context != null) EGL14.eglDestroyContext(display, context)
                EGL14.eglTerminate(display)
            }
            // Rethrows the original error so callers see why construction failed.
            throw t
        }
    }

    /** Creates a GL_OES_EGL_image_external texture for the SurfaceTexture. */
    fun createOesTexture(): Int {
        // Needs the context current on this thread; the returned id is meant for renderFrame's
        // texId.
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        // External OES textures accept only clamp-to-edge wrapping, so both axes are set to it.
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        return tex[0]
    }

    /**
     * Render one camera frame: camera OES → [fboTex] FBO (filters, beauty,
     * portrait blur) → display surface, swap. [texMatrix] is the
     * SurfaceTexture transform (16 floats).
     */
    fun renderFrame(
        texId: Int,
        texMatrix: FloatArray,
        front: Boolean,
        filterIndex: Int,
        beauty: Float,
        fboW: Int,
        fboH: Int,
    ) {
        // Reallocates only when the requested size differs; otherwise the existing framebuffer is
        // reused across frames.
        ensureFbo(fboW, fboH)

        // --- 1) camera OES → FBO ----------------------------------------
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId)
        // The viewport uses the framebuffer size, not the camera buffer size; the camera image is
        // resampled to fboW x fboH here.
        GLES20.glViewport(0, 0, fboWidth, fboHeight)
        // The preset supplies a 12-float matrix (three rows of four) and a 3-float offset; each
        // row is dotted with (r,g,b,1), so each row's fourth entry also acts as a constant offset.
        val preset = Filters.preset(filterIndex)
        val m = preset.matrix
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(mainProg.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId)
        GLES20.glUniform1i(mainProg.tex, 0)
        GLES20.glUniformMatrix4fv(mainProg.texMatrix, 1, false, texMatrix, 0)
        // One texel in UV units; for a 1080-wide framebuffer this is about 0.000926, so the beauty
        // taps sit 2.5 texels away.
        GLES20.glUniform2f(mainProg.texel, 1f / fboWidth, 1f / fboHeight)
        GLES20.glUniform1f(mainProg.beauty, beauty)
        // Read fresh each frame from the volatile field, so a change from another thread shows up
        // on the next frame.
        GLES20.glUniform1f(mainProg.portrait, portraitStrength)
        GLES20.glUniform4f(mainProg.mat0, m[0], m[1], m[2], m[3])
        GLES20.glUniform4f(mainProg.mat1, m[4], m[5], m[6], m[7])
        GLES20.glUniform4f(mainProg.mat2, m[8], m[9], m[10], m[11])
        GLES20.glUniform4f(
            mainProg.offset, preset.offset[0], preset.offset[1],
            preset.offset[2], 0f,
        )
        // After this draw the framebuffer texture holds the filtered frame that both the preview
        // and the encoder blits read.
        drawQuad(mainProg)

        // --- 2) FBO → display surface, cover-fit, swap ------------------
        EGL14.eglMakeCurrent(
            eglDisplay, displaySurface, displaySurface, eglContext,
        )
        // The size is queried every frame because the window can change size between frames; the
        // same one-element array is reused for width, then height.
        val w = IntArray(1)
        EGL14.eglQuerySurface(
            eglDisplay, displaySurface, EGL14.EGL_WIDTH, w, 0,
        )
        val vw = w[0]
        EGL14.eglQuerySurface(
            eglDisplay, displaySurface, EGL14.EGL_HEIGHT, w, 0,
        )
        val vh = w[0]
        // The framebuffer pass has already run, so renderToEncoder can still use this frame even
        // when the preview draw is skipped.
        if (vw <= 0 || vh <= 0) return // surface mid-resize; skip this frame
        // Framebuffer 0 is the surface made current above, so the blit lands in the preview
        // window.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, vw, vh)
        // Drop alpha even if something enabled blending.
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(blitProg.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex)
        GLES20.glUniform1i(blitProg.tex, 0)
        // Cover-fit in two steps: crop the FBO to the logical 9:16 preview
        // ratio, then crop that to the current surface.
        val (lw, lh) = 9 to 16
        // Example: a 1080x1920 framebuffer already has the 9:16 ratio, so this gives (1, 1); a
        // 1080x2400 surface (aspect 0.45 < 0.5625) then gives (0.8, 1), so U spans 0.1 to 0.9.
        val (fboScaleX, fboScaleY) = coverScale(fboWidth, fboHeight, lw, lh)
        val (viewScaleX, viewScaleY) = coverScale(lw, lh, vw, vh)
        // The two crops multiply because the second crop acts on the region left by the first.
        GLES20.glUniform1f(blitProg.uvScaleX, fboScaleX * viewScaleX)
        GLES20.glUniform1f(blitProg.uvScaleY, fboScaleY * viewScaleY)
        // Position scale 1 keeps the quad covering the whole viewport; only UVs do the cropping.
        GLES20.glUniform1f(blitProg.posScaleX, 1f)
        GLES20.glUniform1f(blitProg.posScaleY, 1f)
        // The mirror uniform is 1 only for the front camera with selfieMirror off; the vertex
        // shader then flips U.
        GLES20.glUniform1f(blitProg.mirror, if (front && !selfieMirror) 1f else 0f)
        drawQuad(blitProg)
        // Presents the preview frame; when renderToEncoder is called afterwards, it draws from the
        // same framebuffer texture.
        EGL14.eglSwapBuffers(eglDisplay, displaySurface)
    }

    /** Attach the encoder input surface. */
    fun setEncoderSurface(surface: Surface) {
        // Destroys any previous encoder surface first, so at most one is ever held.
        releaseEncoderSurface()
        // Window-surface creation can fail transiently; retry a few times
        // with a short pause before giving up.
        var created: EGLSurface? = null
        var lastError = 0
        // Up to SURFACE_RETRY_COUNT attempts, 15 ms apart; the last EGL error code is kept for the
        // final exception message.
        for (attempt in 1..SURFACE_RETRY_COUNT) {
            created = EGL14.eglCreateWindowSurface(
                eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0,
            )
            // A success leaves created non-null and ends the loop; each failure resets it to null
            // so only a successful handle survives.
            if (created != null && created != EGL14.EGL_NO_SURFACE) {
                break
            }
            lastError = EGL14.eglGetError()
            created = null
            Log.w(
                TAG,
                "eglCreateWindowSurface(encoder) attempt $attempt failed: " +
                    "0x${lastError.toString(16)}",
            )
            try {
                Thread.sleep(15L)
            } catch (_: InterruptedException) {
            }
        }
        // Throws IllegalStateException when every attempt failed; encoderSurface then stays null
        // because the old surface was already released.
        checkNotNull(created) {
            "eglCreateWindowSurface(encoder) failed: " +
                "eglError=0x${lastError.toString(16)}"
        }
        encoderSurface = created
        Log.i(TAG, "encoder surface ready")
    }

    /**
     * Blit the latest [fboTex] (with the optional front-camera mirror)
     * into the recording surface at its size (cover-fit), then restore the
     * display surface binding.
     */
    fun renderToEncoder(front: Boolean) {
        // Does nothing while no encoder surface is attached.
        val surface = encoderSurface ?: return
        // Uses the same context with the encoder window as draw and read surface; on failure
        // nothing is drawn and no rebinding is attempted.
        if (!EGL14.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
            Log.e(TAG, "eglMakeCurrent(encoder) failed")
            return
        }
        val w = IntArray(1)
        EGL14.eglQuerySurface(eglDisplay, surface, EGL14.EGL_WIDTH, w, 0)
        val vw = w[0]
        EGL14.eglQuerySurface(eglDisplay, surface, EGL14.EGL_HEIGHT, w, 0)
        val vh = w[0]
        // A zero or negative size skips this frame but still returns the binding to the preview
        // surface.
        if (vw <= 0 || vh <= 0) {
            // Restore the display surface binding.
            EGL14.eglMakeCurrent(
                eglDisplay, displaySurface, displaySurface, eglContext,
            )
            return
        }
        // With the encoder surface current, framebuffer 0 is the encoder window.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        GLES20.glViewport(0, 0, vw, vh)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(blitProg.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex)
        GLES20.glUniform1i(blitProg.tex, 0)
        // Crops straight from the framebuffer to the encoder size without the 9:16 step used for
        // the preview; e.g. 1080x1920 into 1280x720 gives (1, 0.5625/1.778 ≈ 0.316), a horizontal
        // band of the frame.
        val scale = coverScale(fboWidth, fboHeight, vw, vh)
        GLES20.glUniform1f(blitProg.uvScaleX, scale.first)
        GLES20.glUniform1f(blitProg.uvScaleY, scale.second)
        GLES20.glUniform1f(blitProg.posScaleX, 1f)
        GLES20.glUniform1f(blitProg.posScaleY, 1f)
        GLES20.glUniform1f(blitProg.mirror, if (front && !selfieMirror) 1f else 0f)
        drawQuad(blitProg)
        // Swapping the encoder window submits this frame to whatever consumes that Surface.
        EGL14.eglSwapBuffers(eglDisplay, surface)
        // Restore the display surface binding for the preview pass.
        EGL14.eglMakeCurrent(
            eglDisplay, displaySurface, displaySurface, eglContext,
        )
    }

    /** Detach and destroy the encoder surface. */
    fun releaseEncoderSurface() {
        // Returns at once when nothing is attached, so repeated calls are harmless and close can
        // always call it.
        val surface = encoderSurface ?: return
        EGL14.eglDestroySurface(eglDisplay, surface)
        encoderSurface = null
    }

    /**
     * Offscreen still processing: bitmap → texture → beauty, portrait blur
     * and filter via the still program into a temporary FBO → readPixels
     * back into an ARGB bitmap.
     */
    fun processStill(
        src: Bitmap,
        filterIndex: Int,
        beauty: Float,
    ): Bitmap {
        // The output bitmap, the temporary texture and the readback buffer all use the source
        // size; nothing is scaled.
        val srcW = src.width
        val srcH = src.height

        val srcTex = IntArray(1)
        GLES20.glGenTextures(1, srcTex, 0)
        // Leaves srcTex bound, so texImage2D below uploads the bitmap into it.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex[0])
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        // Uploads the bitmap as level 0 of srcTex with RGBA internal format.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, src, 0)

        // Empty RGBA texture of the same size that receives the processed image as the temporary
        // framebuffer's color attachment.
        val dstTex = IntArray(1)
        GLES20.glGenTextures(1, dstTex, 0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, dstTex[0])
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, srcW, srcH, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )

        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        // Binding this temporary framebuffer leaves the shared preview framebuffer untouched.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, dstTex[0], 0,
        )

        // The finally block unbinds the framebuffer and deletes all three GL objects whether
        // drawing succeeds or throws.
        try {
            GLES20.glViewport(0, 0, srcW, srcH)
            GLES20.glDisable(GLES20.GL_BLEND)
            GLES20.glUseProgram(stillProg.id)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex[0])
            GLES20.glUniform1i(stillProg.tex, 0)
            // Texel step of 6 source pixels so the blurs spread further at
            // full resolution.
            GLES20.glUniform2f(
                stillProg.texel, 6f / srcW, 6f / srcH,
            )
            // Uses the current portraitStrength, the same value the live preview uses.
            GLES20.glUniform1f(stillProg.beauty, beauty)
            GLES20.glUniform1f(stillProg.portrait, portraitStrength)
            val preset = Filters.preset(filterIndex)
            val m = preset.matrix
            GLES20.glUniform4f(stillProg.mat0, m[0], m[1], m[2], m[3])
            GLES20.glUniform4f(stillProg.mat1, m[4], m[5], m[6], m[7])
            GLES20.glUniform4f(stillProg.mat2, m[8], m[9], m[10], m[11])
            GLES20.glUniform4f(
                stillProg.offset, preset.offset[0], preset.offset[1],
                preset.offset[2], 0f,
            )
            // Draws the full quad into dstTex at source resolution.
            drawQuad(stillProg)

            // Four bytes per pixel for RGBA with UNSIGNED_BYTE, matching the glReadPixels format
            // below.
            val buf = ByteBuffer.allocateDirect(srcW * srcH * 4)
                .order(ByteOrder.nativeOrder())
            GLES20.glReadPixels(
                0, 0, srcW, srcH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf,
            )
            // Resets the position to 0, which copyPixelsFromBuffer reads from.
            buf.rewind()
            val out = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888)
            // Copies the RGBA bytes as read into the ARGB_8888 bitmap without per-pixel
            // conversion.
            out.copyPixelsFromBuffer(buf)
            Log.i(TAG, "processStill: ${srcW}x$srcH beauty=$beauty filter=$filterIndex")
            return out
        } finally {
            // Binding 0 returns drawing to the current window surface; the next renderFrame
            // rebinds its own framebuffer.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
            GLES20.glDeleteTextures(1, srcTex, 0)
            GLES20.glDeleteTextures(1, dstTex, 0)
            GLES20.glDeleteFramebuffers(1, fbo, 0)
        }
    }

    /**
     * UV scale factors that crop a [srcW]x[srcH] image to fill
     * [dstW]x[dstH] without stretching (cover fit). Returns (scaleX, scaleY);
     * both are ≤ 1 and at least one equals 1.
     */
    private fun coverScale(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Pair<Float, Float> {
        // Compares width/height ratios; whichever axis is relatively larger in the source gets its
        // UV range scaled down.
        val srcAspect = srcW.toFloat() / srcH
        val dstAspect = dstW.toFloat() / dstH
        return if (dstAspect < srcAspect) {
            // Display narrower than source: crop horizontally.
            (dstAspect / srcAspect) to 1f
        } else {
            // Destination as wide as or wider than the source: crops vertically; equal aspects
            // give (1, 1).
            1f to (srcAspect / dstAspect)
        }
    }

    /**
     * Example: calls at 1080x1920 reuse the existing objects; a switch to 1080x1440 frees them and
     * allocates new ones. The fboTex check forces allocation on the first call, when the stored
     * size is 0x0.
     */
    private fun ensureFbo(width: Int, height: Int) {
        if (fboWidth == width && fboHeight == height && fboTex != 0) return
        // Frees the old texture and framebuffer before replacing the ids, so the old ones are not
        // lost.
        releaseFbo()
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        fboTex = tex[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex)
        // Allocates storage with no initial data; renderFrame fills every pixel with the
        // full-screen quad.
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE,
        )
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        fboId = fbo[0]
        // Attaching fboTex as color attachment 0 makes draws into fboId write into the texture
        // that the blits sample.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fboId)
        GLES20.glFramebufferTexture2D(
            GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
            GLES20.GL_TEXTURE_2D, fboTex, 0,
        )
        // Unbinds so later drawing does not land in this framebuffer by accident.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        fboWidth = width
        fboHeight = height
        Log.i(TAG, "FBO ${width}x$height")
    }

    /**
     * Deletes only non-zero ids and then zeroes every field, so a second call does nothing and the
     * next ensureFbo reallocates.
     */
    private fun releaseFbo() {
        if (fboTex != 0) GLES20.glDeleteTextures(1, intArrayOf(fboTex), 0)
        if (fboId != 0) GLES20.glDeleteFramebuffers(1, intArrayOf(fboId), 0)
        fboTex = 0
        fboId = 0
        fboWidth = 0
        fboHeight = 0
    }

    /**
     * Four vertices as a triangle strip: (-1,-1), (1,-1), (-1,1), (1,1) form two triangles that
     * cover the whole viewport, with UVs 0..1 at the matching corners.
     */
    private fun drawQuad(p: ShaderProgram) {
        p.bindGeometry(quadPos, quadUv)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    /**
     * Deletes GL objects while the context is still current, then unbinds, destroys the EGL
     * surface and context, releases this thread's EGL state and terminates the display; the
     * renderer must not be used afterwards.
     */
    override fun close() {
        releaseEncoderSurface()
        releaseFbo()
        GLES20.glDeleteProgram(mainProg.id)
        GLES20.glDeleteProgram(blitProg.id)
        GLES20.glDeleteProgram(stillProg.id)
        EGL14.eglMakeCurrent(
            eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
            EGL14.EGL_NO_CONTEXT,
        )
        EGL14.eglDestroySurface(eglDisplay, displaySurface)
        EGL14.eglDestroyContext(eglDisplay, eglContext)
        EGL14.eglReleaseThread()
        EGL14.eglTerminate(eglDisplay)
    }

    companion object {
        /**
         * Log tag shared by every log call in this class.
         */
        private const val TAG = "CameraKit"

        /** Encoder EGL surface creation attempts (see call site). */
        private const val SURFACE_RETRY_COUNT = 3

        /**
         * Passes positions through unchanged and transforms each UV by the 4x4 SurfaceTexture
         * matrix, so the fragment shader samples the camera image with the platform's orientation
         * and crop.
         */
        private const val VERTEX_SRC = """
            attribute vec4 aPos;
            attribute vec2 aUv;
            uniform mat4 uTexMatrix;
            varying vec2 vUv;
            void main() {
                gl_Position = aPos;
                vUv = (uTexMatrix * vec4(aUv, 0.0, 1.0)).xy;
            }
        """

        /**
         * Cover-fit via UV scaling plus optional horizontal mirror — shared
         * by the preview blit and the encoder blit.
         */
        private const val BLIT_VERTEX_SRC = """
            attribute vec4 aPos;
            attribute vec2 aUv;
            uniform float uUvScaleX;
            uniform float uUvScaleY;
            uniform float uPosScaleX;
            uniform float uPosScaleY;
            uniform float uMirror;
            varying vec2 vUv;
            void main() {
                gl_Position = vec4(aPos.xy * vec2(uPosScaleX, uPosScaleY), 0.0, 1.0);
                vec2 uv = (aUv - 0.5) * vec2(uUvScaleX, uUvScaleY) + 0.5;
                if (uMirror > 0.5) uv.x = 1.0 - uv.x;
                vUv = uv;
            }
        """

        /**
         * Plain copy of the framebuffer texture at the UV the blit vertex shader computed.
         */
        private const val FRAG_BLIT_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uTex;
            void main() { gl_FragColor = texture2D(uTex, vUv); }
        """

        /**
         * Order per pixel: optional 9-tap beauty blur, then radial portrait blur, then the color
         * matrix and offset clamped to 0..1. The beauty step averages the pixel with 8 neighbors
         * 2.5 texels away, mixes in up to 55% of that average, and adds up to 0.035 brightness at
         * beauty 1. Portrait weight rises from 0 within 0.08 UV of the center to full at 0.5 and
         * beyond. The center weight 4 plus 8 taps at weights 3, 2 and 1 gives a total of 52. At
         * full strength the outer ring radius is 32 × 0.99 ≈ 31.7 texels.
         */
        private const val FRAG_MAIN_SRC = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vUv;
            uniform samplerExternalOES uTex;
            uniform vec2 uTexel;
            uniform float uBeauty;
            uniform float uPortrait;
            uniform vec4 uMat0;
            uniform vec4 uMat1;
            uniform vec4 uMat2;
            uniform vec4 uOffset;
            vec3 tap(vec2 uv) { return texture2D(uTex, uv).rgb; }
            void main() {
                vec3 c = texture2D(uTex, vUv).rgb;
                if (uBeauty > 0.001) {
                    vec2 r = uTexel * 2.5;
                    vec3 sum = c
                        + tap(vUv + vec2(r.x, 0.0)) + tap(vUv - vec2(r.x, 0.0))
                        + tap(vUv + vec2(0.0, r.y)) + tap(vUv - vec2(0.0, r.y))
                        + tap(vUv + r) + tap(vUv - r)
                        + tap(vUv + vec2(r.x, -r.y)) + tap(vUv + vec2(-r.x, r.y));
                    c = mix(c, sum / 9.0, uBeauty * 0.55) + uBeauty * 0.035;
                }
                // Portrait radial disk blur: strength grows with distance from center.
                // 3 concentric rings (8 taps each, angles offset per ring) with
                // decreasing weights approximate a Gaussian disk — a single-radius
                // ring produces visible ring/grid artifacts at large blur radii.
                if (uPortrait > 0.001) {
                    vec2 d = vUv - 0.5;
                    float dist = length(d);
                    float blurAmt = smoothstep(0.08, 0.5, dist) * uPortrait;
                    if (blurAmt > 0.001) {
                        vec3 sum = c * 4.0;
                        float totalW = 4.0;
                        for (int ring = 0; ring < 3; ring++) {
                            float rf = float(ring);
                            float radius = uTexel.x * 32.0 * (0.35 + rf * 0.32) * blurAmt;
                            float w = 3.0 - rf;
                            for (int i = 0; i < 8; i++) {
                                float a = 6.2832 * float(i) / 8.0 + rf * 0.3927;
                                vec2 off = vec2(cos(a), sin(a)) * radius;
                                sum += tap(vUv + off) * w;
                                totalW += w;
                            }
                        }
                        c = mix(c, sum / totalW, blurAmt * 0.9);
                    }
                }
                vec4 s = vec4(c, 1.0);
                vec3 f = vec3(dot(uMat0, s), dot(uMat1, s), dot(uMat2, s));
                gl_FragColor = vec4(clamp(f + uOffset.rgb, 0.0, 1.0), 1.0);
            }
        """

        // Still-image variants: a plain 2D-source vertex shader (no OES
        // texture matrix) plus a fragment shader whose texel step is set by
        // processStill.
        private const val STILL_VERTEX_SRC = """
            attribute vec4 aPos;
            attribute vec2 aUv;
            varying vec2 vUv;
            void main() {
                gl_Position = aPos;
                vUv = aUv;
            }
        """

        /**
         * Same effect chain as the main fragment shader, but it samples an ordinary 2D texture.
         * Its radius multiplier of 9 is applied to a texel step that processStill sets to 6 source
         * pixels, so the outer ring is about 9 × 6 × 0.99 ≈ 53 source pixels at full strength.
         */
        private const val FRAG_STILL_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uTex;
            uniform vec2 uTexel;
            uniform float uBeauty;
            uniform float uPortrait;
            uniform vec4 uMat0;
            uniform vec4 uMat1;
            uniform vec4 uMat2;
            uniform vec4 uOffset;
            vec3 tap(vec2 uv) { return texture2D(uTex, uv).rgb; }
            void main() {
                vec3 c = texture2D(uTex, vUv).rgb;
                if (uBeauty > 0.001) {
                    vec2 r = uTexel * 2.5;
                    vec3 sum = c
                        + tap(vUv + vec2(r.x, 0.0)) + tap(vUv - vec2(r.x, 0.0))
                        + tap(vUv + vec2(0.0, r.y)) + tap(vUv - vec2(0.0, r.y))
                        + tap(vUv + r) + tap(vUv - r)
                        + tap(vUv + vec2(r.x, -r.y)) + tap(vUv + vec2(-r.x, r.y));
                    c = mix(c, sum / 9.0, uBeauty * 0.55) + uBeauty * 0.035;
                }
                // Portrait radial disk blur (3 rings x 8 taps, Gaussian-ish weights).
                // Still uTexel is 6x main's; *9 matches main's *32 physical radius.
                if (uPortrait > 0.001) {
                    vec2 d = vUv - 0.5;
                    float dist = length(d);
                    float blurAmt = smoothstep(0.08, 0.5, dist) * uPortrait;
                    if (blurAmt > 0.001) {
                        vec3 sum = c * 4.0;
                        float totalW = 4.0;
                        for (int ring = 0; ring < 3; ring++) {
                            float rf = float(ring);
                            float radius = uTexel.x * 9.0 * (0.35 + rf * 0.32) * blurAmt;
                            float w = 3.0 - rf;
                            for (int i = 0; i < 8; i++) {
                                float a = 6.2832 * float(i) / 8.0 + rf * 0.3927;
                                vec2 off = vec2(cos(a), sin(a)) * radius;
                                sum += tap(vUv + off) * w;
                                totalW += w;
                            }
                        }
                        c = mix(c, sum / totalW, blurAmt * 0.9);
                    }
                }
                vec4 s = vec4(c, 1.0);
                vec3 f = vec3(dot(uMat0, s), dot(uMat1, s), dot(uMat2, s));
                gl_FragColor = vec4(clamp(f + uOffset.rgb, 0.0, 1.0), 1.0);
            }
        """

        /**
         * Throws IllegalStateException containing the driver's info log when compilation fails; on
         * success it returns the shader id for buildProgram to attach.
         */
        private fun compileShader(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            check(status[0] == GLES20.GL_TRUE) {
                "shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}"
            }
            return shader
        }

    }

    /**
     * Compiles both stages, attaches and links them, and returns the program id. A link failure
     * throws IllegalStateException with the program info log, which inside init triggers the EGL
     * cleanup.
     */
    private fun buildProgram(vertexSrc: String, fragmentSrc: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        check(status[0] == GLES20.GL_TRUE) {
            "program link failed: ${GLES20.glGetProgramInfoLog(program)}"
        }
        return program
    }

}
