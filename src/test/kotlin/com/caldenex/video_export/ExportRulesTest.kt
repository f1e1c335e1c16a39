/*
 * Checks the export side's rules: how DeviceCapabilities resolves a requested profile, how
 * BgmEncoder loops and fades music to a target length, and, through the plugin on an EngineHost,
 * how segments are paced to one output rate and faded, plus the fillCrop and fitScale ratios.
 * Source clips are written with MediaFile in the layout the media readers take, and outputs are
 * read back the same way. AlphaRecorder takes over two GLES20 calls for the fade test alone to
 * capture every value the renderer sets on uAlpha.
 */
package com.caldenex.video_export

import EngineHost
import android.media.MediaCodec
import android.opengl.GLES20
import com.caldenex.devicestubs.ShadowDeviceGLES20
import android.media.MediaFormat
import com.caldenex.devicestubs.MediaFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** The rules the export job rests on: the profile, the music's loop and fade, frame pacing, fits. */
@RunWith(RobolectricTestRunner::class)
class ExportRulesTest {
    @get:Rule val dir = TemporaryFolder()

    /** A clip in the device's media layout: [frames] frames [frameUs] apart, a key frame every [keyEvery]. */
    private fun clip(name: String, frames: Int, frameUs: Long, keyEvery: Int): String {
        val format = mapOf<String, Any>(MediaFormat.KEY_MIME to MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.KEY_WIDTH to 1080, MediaFormat.KEY_HEIGHT to 1920)
        // Sample n is at n × frameUs, a key frame when n is a multiple of keyEvery, with an 8-byte
        // payload.
        val samples = List(frames) { MediaFile.Sample(0, it * frameUs, if (it % keyEvery == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0, ByteArray(8)) }
        return File(dir.root, name).also { MediaFile(listOf(format), samples).write(it) }.path
    }

    private fun pcm(file: MediaFile): ShortArray {
        // Joins every sample's bytes in file order and reads them as 16-bit values in native byte
        // order; an odd trailing byte is dropped.
        val all = file.samples.flatMap { it.data.asList() }.toByteArray()
        return ShortArray(all.size / 2).also { ByteBuffer.wrap(all).order(ByteOrder.nativeOrder()).asShortBuffer().get(it) }
    }

    @Test
    fun profilesPassWithinTheEncoderAndDegradeTo720pCappedAtFiveMegabits() {
        // A 1080x1920, 8 Mbps request fits the encoder and comes back unchanged and not degraded.
        assertEquals(DeviceCapabilities.Profile(1080, 1920, 8_000_000, false), DeviceCapabilities.resolve(1080, 1920, 30, 8_000_000))
        // A bit rate far beyond the encoder is clamped down but does not count as degraded.
        val capped = DeviceCapabilities.resolve(1920, 1080, 30, 900_000_000)
        assertTrue("clamped to the encoder's range: ${capped.bitRate}", !capped.degraded && capped.bitRate < 900_000_000)
        // A 3840x2160 request is degraded to 1280x720, keeping the landscape order, and 12 Mbps is
        // capped to 5 Mbps.
        assertEquals(DeviceCapabilities.Profile(1280, 720, 5_000_000, true), DeviceCapabilities.resolve(3840, 2160, 30, 12_000_000))
    }

    @Test
    fun musicLoopsToTheVideosLengthAndFadesOut() {
        // 0.4 s of a constant level, in 20 ms buffers.
        val format = mapOf<String, Any>(MediaFormat.KEY_MIME to MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.KEY_SAMPLE_RATE to 44_100, MediaFormat.KEY_CHANNEL_COUNT to 1)
        // At 44.1 kHz mono, 20 ms is 882 samples, or 1764 bytes; 20 such buffers make 0.4 s.
        val chunk = ByteBuffer.allocate(1764).order(ByteOrder.nativeOrder()).apply { repeat(882) { putShort(10_000) } }.array()
        val bgm = File(dir.root, "bgm.m4a").also { f -> MediaFile(listOf(format), List(20) { MediaFile.Sample(0, it * 20_000L, 1, chunk) }).write(f) }
        val out = File(dir.root, "out.m4a")
        val progress = ArrayList<Float>()
        // The target length is 1 s and the fade 0.4 s, so the fade starts at 0.6 s.
        BgmEncoder.encode(bgm.path, out.path, 1_000_000L, 400_000L) { progress.add(it) }

        val samples = pcm(MediaFile.read(out.path))
        // 1 s at 44.1 kHz is 44,100 samples, allowing at most one extra 882-sample buffer.
        assertTrue("looped past the 0.4 s source to 1 s: ${samples.size}", samples.size in 44_100..44_100 + 882)
        // At 0.5 s the fade has not begun, so the level is untouched.
        assertEquals(10_000, samples[44_100 / 2].toInt())
        // At 0.7 s the fade is a quarter done; a linear fade would give 7,500, inside the range
        // checked.
        assertTrue("fading over the last 0.4 s", samples[44_100 * 7 / 10] in 6_000..9_000)
        assertTrue(samples.last() < 600)
        assertEquals(1f, progress.last())
    }

    @Test
    fun segmentsArePacedToTheOutputRateOnOneTimeline() {
        // 60 frames 16,667 µs apart is one second at 60 fps, with key frames every 10 frames,
        // about every 167 ms.
        val fast = clip("fast.mp4", 60, 16_667L, 10)
        val out = File(dir.root, "paced.mp4")
        // Through the plugin, whose worker hears decoded frames by way of the main looper.
        val host = EngineHost()
        // Two segments from the same clip: its first second, then 300 ms starting at 500 ms.
        val reply = host.call(VideoExportPlugin.METHOD_CHANNEL, "export", mapOf(
            "outPath" to out.path, "fps" to 30,
            "segments" to listOf(mapOf("path" to fast, "durationMs" to 1000), mapOf("path" to fast, "startMs" to 500, "durationMs" to 300)),
        )).value as Map<*, *>
        host.detach()
        val times = MediaFile.read(out.path).samples.map { it.timeUs }
        assertTrue("a 60 fps source at 30 fps", times.zipWithNext().all { (a, b) -> b - a in 30_000..34_000 })
        // 30 frames of the first second, then 300 ms from 500 ms, decoded from the key frame before it.
        assertEquals(30 + 9, times.size)
        // The reported length is the last frame's time plus one 33,333 µs frame, in milliseconds.
        assertEquals((times.last() + 33_333) / 1000, reply["durationMs"])
        val firstShown = ShadowLog.getLogsForTag("VideoExport").filter { it.msg.startsWith("first frame") }
        // The logged pts is in nanoseconds, so 500,000,000 is 500 ms; decoding starts at the key
        // frame at 333,340 µs and those earlier frames must not be shown.
        assertTrue("the second segment shows nothing before 500 ms", firstShown[1].msg.substringAfter("pts=").substringBefore(' ').toLong() >= 500_000_000L)
    }

    /** Hands out a location per uniform name and keeps every value set to uAlpha. */
    @Implements(GLES20::class)
    class AlphaRecorder : ShadowDeviceGLES20() {
        companion object {
            /**
             * Locations are handed out 1, 2, 3 in the order names are first asked for, so each
             * name keeps one distinct location.
             */
            val locations = ConcurrentHashMap<String, Int>()
            val alphas = CopyOnWriteArrayList<Float>()

            @JvmStatic
            @Implementation
            fun glGetUniformLocation(program: Int, name: String): Int = locations.computeIfAbsent(name) { locations.size + 1 }

            @JvmStatic
            @Implementation
            fun glUniform1f(location: Int, x: Float) { if (location == locations["uAlpha"]) alphas.add(x) }
        }
    }

    @Test
    @Config(shadows = [AlphaRecorder::class])
    fun segmentsFadeInAndOutOverFadeMs() {
        // 30 frames 33,333 µs apart: one second at 30 fps with one key frame.
        val clip = clip("plain.mp4", 30, 33_333L, 30)
        val host = EngineHost()
        host.call(VideoExportPlugin.METHOD_CHANNEL, "export", mapOf(
            "outPath" to File(dir.root, "faded.mp4").path, "fadeMs" to 300, "segments" to listOf(mapOf("path" to clip, "durationMs" to 1000)),
        ))
        host.detach()
        // Per frame: the video into the blur target and the work target at 1, then background and foreground faded.
        val faded = AlphaRecorder.alphas.chunked(4).map { it[2] }
        // One value per output frame, 30 for the one-second segment.
        assertEquals(30, faded.size)
        assertEquals(0f, faded.first())
        // Frames 10 and 11, at about 333 and 367 ms, are past the 300 ms fade-in.
        assertEquals(listOf(1f, 1f), faded.subList(10, 12))
        // Frame 27 is at about 900 ms, 100 ms before the end, so a third of the 300 ms fade-out
        // remains.
        assertEquals(1f / 3, faded[27], 0.01f)
        // The last frame, at about 967 ms, has about 33 ms left, roughly 0.11.
        assertTrue(faded.last() < 0.15f)
    }

    @Test
    fun fillCropCutsTheOverhangAndFitScaleLeavesBars() {
        val wide = 16f / 9
        val tall = 9f / 16
        // tall / wide is about 0.316; fillCrop with a 16:9 first argument and 9:16 second gives
        // 0.316 on x and 1 on y, and fitScale gives the same values swapped.
        assertEquals(tall / wide to 1f, fillCrop(wide, tall))
        assertEquals(1f to tall / wide, fillCrop(tall, wide))
        assertEquals(1f to tall / wide, fitScale(wide, tall))
        assertEquals(tall / wide to 1f, fitScale(tall, wide))
    }
}
