package com.caldenex.video_export

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * 导出线程上的 EGL 环境：窗口 Surface 建在视频编码器的输入 Surface 上，外加两张模糊用的离屏目标
 * （输出的 1/4，同宽高比）和一张输出尺寸的工作 FBO。构造线程即绘制线程，context 一直 current。
 */
internal class EglEncoderSurface(encoderSurface: Surface, val outWidth: Int, val outHeight: Int) : AutoCloseable {

    /** 离屏目标：FBO + 颜色纹理。 */
    class Target(val fboId: Int, val texId: Int, val width: Int, val height: Int) {
        val aspect: Float get() = width.toFloat() / height
    }

    private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    private val context: EGLContext
    private val surface: EGLSurface
    private val quadProg: Prog
    private val oesProg: Prog
    private val blurProg: Prog
    private val quadPos: FloatBuffer = floatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val quadUv: FloatBuffer = floatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))
    private val identity = FloatArray(16).also { Matrix.setIdentityM(it, 0) }
    val blurA: Target
    val blurB: Target
    private var workFbo: Target? = null

    init {
        check(display != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(display, version, 0, version, 1)) { "eglInitialize failed" }
        // EGL_RECORDABLE_ANDROID：该 config 才能绑定编码器输入 Surface。
        val attribs = intArrayOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        check(EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0) && count[0] > 0) { "no recordable EGL config" }
        context = EGL14.eglCreateContext(
            display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0,
        )
        check(context != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
        surface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface, intArrayOf(EGL14.EGL_NONE), 0)
        check(surface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
        check(EGL14.eglMakeCurrent(display, surface, surface, context)) { "eglMakeCurrent failed" }
        quadProg = Prog(buildProgram(VERTEX_SRC, FRAG_2D_SRC))
        oesProg = Prog(buildProgram(VERTEX_SRC, FRAG_OES_SRC))
        blurProg = Prog(buildProgram(VERTEX_SRC, FRAG_BLUR_SRC))
        blurA = createTarget(outWidth / BLUR_DOWNSCALE, outHeight / BLUR_DOWNSCALE)
        blurB = createTarget(outWidth / BLUR_DOWNSCALE, outHeight / BLUR_DOWNSCALE)
    }

    /** 输出尺寸的工作 FBO，首次使用时创建，之后复用。 */
    fun acquireWorkFbo(): Target = workFbo ?: createTarget(outWidth, outHeight).also { workFbo = it }

    /** null 表示编码器 Surface。 */
    fun bindTarget(target: Target?) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, target?.fboId ?: 0)
        GLES20.glViewport(0, 0, target?.width ?: outWidth, target?.height ?: outHeight)
    }

    fun clear(alpha: Float = 1f) {
        GLES20.glClearColor(0f, 0f, 0f, alpha)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    }

    fun createOesTexture(): Int = genTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    fun deleteTexture(tex: Int) = GLES20.glDeleteTextures(1, intArrayOf(tex), 0)

    /** 位图（如水印）上传为 2D 纹理；Android 位图为预乘 alpha，绘制时用 premul。 */
    fun createBitmapTexture(bmp: Bitmap): Int {
        val tex = genTexture(GLES20.GL_TEXTURE_2D)
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        return tex
    }

    /**
     * 画一个全屏四边形：uv 绕中心按 (uvScaleX, uvScaleY) 裁切，位置绕中心按 (posScaleX, posScaleY) 缩放；
     * 颜色 = 原色 × gain + brightness，整体乘 alpha。premul=true 表示纹理为预乘 alpha。
     */
    fun drawQuad(
        tex: Int, oes: Boolean, texMatrix: FloatArray?, flipY: Boolean,
        uvScaleX: Float, uvScaleY: Float, gain: Float, alpha: Float, brightness: Float,
        posScaleX: Float, posScaleY: Float, premul: Boolean,
    ) {
        val p = if (oes) oesProg else quadProg
        GLES20.glUseProgram(p.id)
        GLES20.glEnable(GLES20.GL_BLEND)
        if (premul) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(if (oes) GLES11Ext.GL_TEXTURE_EXTERNAL_OES else GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(p.u("uTex"), 0)
        GLES20.glUniformMatrix4fv(p.u("uTexMatrix"), 1, false, texMatrix ?: identity, 0)
        GLES20.glUniform1f(p.u("uFlipY"), if (flipY) 1f else 0f)
        GLES20.glUniform2f(p.u("uUvScale"), uvScaleX, uvScaleY)
        GLES20.glUniform2f(p.u("uPosScale"), posScaleX, posScaleY)
        GLES20.glUniform1f(p.u("uGain"), gain)
        GLES20.glUniform1f(p.u("uAlpha"), alpha)
        GLES20.glUniform1f(p.u("uBrightness"), brightness)
        GLES20.glUniform1f(p.u("uPremul"), if (premul) 1f else 0f)
        drawGeometry(p)
    }

    /** 可分离高斯模糊的一趟：沿 (dx, dy)（纹理坐标步长）从 srcTex 采样写入 target。 */
    fun blur(srcTex: Int, target: Target, dx: Float, dy: Float) {
        bindTarget(target)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glUseProgram(blurProg.id)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, srcTex)
        GLES20.glUniform1i(blurProg.u("uTex"), 0)
        GLES20.glUniformMatrix4fv(blurProg.u("uTexMatrix"), 1, false, identity, 0)
        GLES20.glUniform1f(blurProg.u("uFlipY"), 0f)
        GLES20.glUniform2f(blurProg.u("uUvScale"), 1f, 1f)
        GLES20.glUniform2f(blurProg.u("uPosScale"), 1f, 1f)
        GLES20.glUniform2f(blurProg.u("uDir"), dx, dy)
        drawGeometry(blurProg)
    }

    /** 给当前帧打上显示时间戳（µs → ns）并提交给编码器。 */
    fun swap(ptsUs: Long) {
        EGLExt.eglPresentationTimeANDROID(display, surface, ptsUs * 1000L)
        EGL14.eglSwapBuffers(display, surface)
    }

    override fun close() {
        runCatching {
            val fbos = listOfNotNull(blurA, blurB, workFbo)
            GLES20.glDeleteFramebuffers(fbos.size, fbos.map { it.fboId }.toIntArray(), 0)
            GLES20.glDeleteTextures(fbos.size, fbos.map { it.texId }.toIntArray(), 0)
            listOf(quadProg, oesProg, blurProg).forEach { GLES20.glDeleteProgram(it.id) }
        }
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        runCatching { EGL14.eglDestroySurface(display, surface) }
        runCatching { EGL14.eglDestroyContext(display, context) }
        runCatching { EGL14.eglReleaseThread() }
        runCatching { EGL14.eglTerminate(display) }
    }

    private fun drawGeometry(p: Prog) {
        quadPos.position(0)
        GLES20.glVertexAttribPointer(p.a("aPos"), 2, GLES20.GL_FLOAT, false, 0, quadPos)
        GLES20.glEnableVertexAttribArray(p.a("aPos"))
        quadUv.position(0)
        GLES20.glVertexAttribPointer(p.a("aUv"), 2, GLES20.GL_FLOAT, false, 0, quadUv)
        GLES20.glEnableVertexAttribArray(p.a("aUv"))
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    private fun genTexture(target: Int): Int {
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        GLES20.glBindTexture(target, tex[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return tex[0]
    }

    private fun createTarget(width: Int, height: Int): Target {
        val tex = genTexture(GLES20.GL_TEXTURE_2D)
        GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null,
        )
        val fbo = IntArray(1)
        GLES20.glGenFramebuffers(1, fbo, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0])
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex, 0)
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
        return Target(fbo[0], tex, width, height)
    }

    companion object {
        private const val BLUR_DOWNSCALE = 4

        private const val VERTEX_SRC = """
            attribute vec2 aPos;
            attribute vec2 aUv;
            uniform mat4 uTexMatrix;
            uniform float uFlipY;
            uniform vec2 uUvScale;
            uniform vec2 uPosScale;
            varying vec2 vUv;
            void main() {
                gl_Position = vec4(aPos * uPosScale, 0.0, 1.0);
                vec2 uv = (aUv - 0.5) * uUvScale + 0.5;
                if (uFlipY > 0.5) uv.y = 1.0 - uv.y;
                vUv = (uTexMatrix * vec4(uv, 0.0, 1.0)).xy;
            }
        """

        private const val COLOR_MAIN = """
            uniform float uGain;
            uniform float uAlpha;
            uniform float uBrightness;
            uniform float uPremul;
            void main() {
                vec4 c = texture2D(uTex, vUv);
                vec3 rgb = clamp(c.rgb * uGain + uBrightness * c.a, 0.0, 1.0);
                gl_FragColor = uPremul > 0.5 ? vec4(rgb, c.a) * uAlpha : vec4(rgb, c.a * uAlpha);
            }
        """

        private const val FRAG_2D_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uTex;
        """ + COLOR_MAIN

        private const val FRAG_OES_SRC = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 vUv;
            uniform samplerExternalOES uTex;
        """ + COLOR_MAIN

        /** 线性采样的 9-tap 高斯：5 次取样。 */
        private const val FRAG_BLUR_SRC = """
            precision mediump float;
            varying vec2 vUv;
            uniform sampler2D uTex;
            uniform vec2 uDir;
            void main() {
                vec4 c = texture2D(uTex, vUv) * 0.2270270270;
                c += texture2D(uTex, vUv + uDir * 1.3846153846) * 0.3162162162;
                c += texture2D(uTex, vUv - uDir * 1.3846153846) * 0.3162162162;
                c += texture2D(uTex, vUv + uDir * 3.2307692308) * 0.0702702703;
                c += texture2D(uTex, vUv - uDir * 3.2307692308) * 0.0702702703;
                gl_FragColor = c;
            }
        """

        private fun floatBuffer(values: FloatArray): FloatBuffer =
            ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(values) }

        private fun compileShader(type: Int, src: String): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, src)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            check(status[0] == GLES20.GL_TRUE) { "shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}" }
            return shader
        }

        private fun buildProgram(vertexSrc: String, fragmentSrc: String): Int {
            val program = GLES20.glCreateProgram()
            GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSrc))
            GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSrc))
            GLES20.glLinkProgram(program)
            val status = IntArray(1)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
            check(status[0] == GLES20.GL_TRUE) { "program link failed: ${GLES20.glGetProgramInfoLog(program)}" }
            return program
        }
    }
}
