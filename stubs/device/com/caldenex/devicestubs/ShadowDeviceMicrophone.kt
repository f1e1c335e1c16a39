// Device stand-in under Robolectric: the microphone. AudioRecord reads a 440 Hz tone of 16-bit PCM,
// paced in real time from each start.
package com.caldenex.devicestubs

import android.media.AudioRecord
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import kotlin.math.PI
import kotlin.math.sin

@Implements(AudioRecord::class)
class ShadowDeviceMicrophone {
    companion object {
        const val TONE_HZ = 440.0
        const val AMPLITUDE = 8000.0

        /**
         * The size is fixed at 3584 bytes whatever the arguments, whereas the platform answers for
         * each configuration.
         */
        @JvmStatic
        @Implementation
        fun native_get_min_buff_size(sampleRate: Int, channelCount: Int, audioFormat: Int): Int = 3584

        /** The tone's sample at frame [n] of a stream at [sampleRate]. */
        fun toneSample(n: Long, sampleRate: Int): Short = (AMPLITUDE * sin(2 * PI * TONE_HZ * n / sampleRate)).toInt().toShort()
    }

    @RealObject private lateinit var record: AudioRecord
    private var frame = 0L
    private var startNs = 0L
    private var framesSinceStart = 0L

    @Implementation
    protected fun native_start(syncEvent: Int, sessionId: Int): Int {
        startNs = System.nanoTime()
        framesSinceStart = 0
        return AudioRecord.SUCCESS
    }

    @Implementation
    protected fun native_read_in_byte_array(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
        val rate = record.sampleRate
        // Each 2 bytes hold one mono sample, whatever the channel count the AudioRecord was built
        // with.
        val frames = size / 2
        for (i in 0 until frames) {
            val s = toneSample(frame++, rate).toInt()
            data[offset + 2 * i] = s.toByte()
            data[offset + 2 * i + 1] = (s shr 8).toByte()
        }
        framesSinceStart += frames
        val dueNs = startNs + framesSinceStart * 1_000_000_000L / rate
        val waitMs = (dueNs - System.nanoTime()) / 1_000_000L
        if (waitMs > 0) Thread.sleep(waitMs)
        return frames * 2
    }
}
