// Device stand-in under Robolectric: H.264 and AAC codecs that pass samples through, with buffers
// big enough for the project's samples. An encoder's input Surface turns each frame swapped onto it
// into one encoded sample; a decoder configured with a Surface posts each buffer released with
// render=true to that Surface, with the buffer's time as the SurfaceTexture's timestamp.
package com.caldenex.devicestubs

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSurface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

@Implements(MediaCodec::class)
class ShadowDeviceCodec : ShadowMediaCodec() {
    companion object {
        private const val BUFFER_SIZE = 1 shl 17
        private val MIMES = listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)
        private val inputSurfaces = ConcurrentHashMap<Surface, ShadowDeviceCodec>()

        /** An EGL swap onto [window]: when it is an encoder's input surface, that encoder emits a frame. */
        fun onFrameSwapped(window: Any?, ptsUs: Long) {
            inputSurfaces[window as? Surface ?: return]?.encodeFrame(ptsUs)
        }
    }

    @RealObject private lateinit var codec: MediaCodec
    private var outputSurface: Surface? = null
    private var width = 0
    private var height = 0
    private var keyIntervalUs = 0L
    private var lastKeyUs = Long.MIN_VALUE
    private var lastPtsUs = 0L
    private var inputSurface: Surface? = null
    private val outputTimes = ConcurrentHashMap<Int, Long>()

    @Implementation
    override fun __constructor__(name: String, nameIsType: Boolean, encoder: Boolean) {
        // Each codec copies its input bytes unchanged into the output buffer, whereas a device
        // H.264 or AAC codec compresses or decodes them.
        val passThrough = CodecConfig(BUFFER_SIZE, BUFFER_SIZE) { input, output -> output.put(input) }
        for (mime in MIMES) {
            addEncoder(mime, passThrough)
            addDecoder(mime, passThrough)
        }
        super.__constructor__(name, nameIsType, encoder)
    }

    @Implementation
    override fun native_configure(
        keys: Array<String>?, values: Array<Any>?, surface: Surface?, crypto: MediaCrypto?, descramblerBinder: Any?, flags: Int,
    ) {
        outputSurface = surface
        val format = keys.orEmpty().zip(values.orEmpty()).toMap()
        width = (format[MediaFormat.KEY_WIDTH] as? Int) ?: 0
        height = (format[MediaFormat.KEY_HEIGHT] as? Int) ?: 0
        keyIntervalUs = ((format[MediaFormat.KEY_I_FRAME_INTERVAL] as? Number)?.toFloat() ?: 0f).times(1_000_000f).toLong()
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
    }

    @Implementation
    protected fun createInputSurface(): Surface {
        val texture = SurfaceTexture(false)
        texture.setDefaultBufferSize(width, height)
        return Surface(texture).also { inputSurface = it; inputSurfaces[it] = this }
    }

    @Implementation
    protected fun signalEndOfInputStream() {
        queue(ByteArray(0), lastPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        inputSurfaces.remove(inputSurface)
    }

    @Implementation
    override fun native_dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
        val index = super.native_dequeueOutputBuffer(info, timeoutUs)
        if (index >= 0) outputTimes[index] = info.presentationTimeUs
        return index
    }

    @Implementation
    override fun releaseOutputBuffer(index: Int, render: Boolean) {
        val ptsUs = outputTimes.remove(index)
        super.releaseOutputBuffer(index, render)
        val surface = outputSurface ?: return
        if (!render || ptsUs == null) return
        val texture = Shadow.extract<ShadowSurface>(surface).surfaceTexture ?: return
        Shadow.extract<ShadowDeviceSurfaceTexture>(texture).postFrame(texture, ptsUs * 1000L)
    }

    /**
     * This only unregisters the input surface, whereas the platform release also frees the codec.
     */
    @Implementation
    protected fun native_release() {
        inputSurface?.let { inputSurfaces.remove(it) }
    }

    /** One frame from the input surface: one sample, a key frame at the configured interval. */
    private fun encodeFrame(ptsUs: Long) {
        val key = lastKeyUs == Long.MIN_VALUE || ptsUs - lastKeyUs >= keyIntervalUs
        if (key) lastKeyUs = ptsUs
        lastPtsUs = ptsUs
        // The encoded sample holds 16 bytes (the time, width and height) and no picture, whereas a
        // device H.264 encoder's sample holds the compressed frame.
        val payload = ByteBuffer.allocate(16).putLong(ptsUs).putInt(width).putInt(height).array()
        queue(payload, ptsUs, if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
    }

    private fun queue(bytes: ByteArray, ptsUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(100_000L)
        check(index >= 0) { "encoder input full" }
        codec.getInputBuffer(index)!!.put(bytes)
        codec.queueInputBuffer(index, 0, bytes.size, ptsUs, flags)
    }
}
