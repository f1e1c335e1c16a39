/*
 * Checks the camera side's rules by driving its objects directly under Robolectric: colour presets
 * and still geometry on small bitmaps built in place, the HEIC save and its JPEG fallback, then
 * RingSink, VideoRecorder and MuxerSink fed synthetic encoded buffers whose output is read back
 * with MediaFile.read. Each test gets a fresh folder from the TemporaryFolder rule, so files from
 * one test never meet another. The helpers info and bytes build one encoded buffer at a chosen
 * time with chosen flags, and the two formats give the sinks portrait 1080x1920 AVC video and mono
 * 44.1 kHz AAC audio.
 */
package com.caldenex.camera_kit

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaFormat
import com.caldenex.devicestubs.MediaFile
import com.caldenex.devicestubs.ShadowDeviceCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer

/** The rules the camera jobs rest on: presets, still geometry, the HEIC branch, the sinks. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
    @get:Rule val dir = TemporaryFolder()

    /**
     * Offset is always 0 and size defaults to 4, matching the four bytes from bytes(); the time is
     * in microseconds and flags default to 0, so only key frames need passing.
     */
    private fun info(ptsUs: Long, flags: Int = 0, size: Int = 4) = MediaCodec.BufferInfo().apply { set(0, size, ptsUs, flags) }
    /**
     * Each call wraps a new array, so no two writes share one buffer's position.
     */
    private fun bytes() = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4))
    private val videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920)
    private val audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44_100, 1)

    @Test
    fun presetsFallBackToIdentityAndApplyTheirColourMatrix() {
        // Indexes past the last preset and below zero must return the very object preset 0
        // returns.
        assertSame(Filters.preset(0), Filters.preset(6))
        assertSame(Filters.preset(0), Filters.preset(-1))
        val red = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        assertSame("index 0 keeps the bitmap", red, ImageProcessor.applyFilter(red, 0))
        // Pure red gives 0.30 × 255 = 76.5 in every channel, which the assertion expects stored as
        // 76.
        val mono = ImageProcessor.applyFilter(red, 4).getPixel(0, 0)
        // MONO: every channel is 0.30 R + 0.59 G + 0.11 B.
        assertEquals(listOf(76, 76, 76), listOf(Color.red(mono), Color.green(mono), Color.blue(mono)))
        // Pure blue through preset 2: 0.85 × 255 = 216.75, less 0.02 × 255 = 5.1, gives about
        // 211.65, within 1 of 212.
        val warm = ImageProcessor.applyFilter(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }, 2).getPixel(0, 0)
        // WARM: blue keeps 0.85 of itself less the 0.02 offset.
        assertEquals(212.0, Color.blue(warm).toDouble(), 1.0)
    }

    @Test
    fun stillsTurnUprightCropToNineBySixteenAndMirror() {
        // A 40x30 landscape bitmap with one red marker at its top-left shows which way the quarter
        // turn goes.
        val landscape = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        landscape.setPixel(0, 0, Color.RED)
        val upright = ImageProcessor.ensurePortrait(landscape)
        assertEquals(30 to 40, upright.width to upright.height)
        // After the turn the width is 30, so the last column is x = 29; the marker moving from
        // top-left to top-right means a clockwise turn.
        assertEquals("the top-left corner turns to the top-right", Color.RED, upright.getPixel(29, 0))
        // A bitmap that is already portrait comes back as the same instance, not a copy.
        assertSame(upright, ImageProcessor.ensurePortrait(upright))

        // 3000x4000 is wider than 9:16, so the height stays and the width becomes 4000 × 9 / 16 =
        // 2250.
        val tall = ImageProcessor.cropToRatio(Bitmap.createBitmap(3000, 4000, Bitmap.Config.ARGB_8888), 9, 16)
        assertEquals(2250 to 4000, tall.width to tall.height)
        // 900x1800 is taller than 9:16, so the width stays and the height becomes 900 × 16 / 9 =
        // 1600.
        val wide = ImageProcessor.cropToRatio(Bitmap.createBitmap(900, 1800, Bitmap.Config.ARGB_8888), 9, 16)
        assertEquals(900 to 1600, wide.width to wide.height)

        // The flip is horizontal: on a width of 4, x = 0 maps to x = 3 and the row stays 1.
        val mirrored = ImageProcessor.mirror(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { setPixel(0, 1, Color.GREEN) })
        assertEquals(Color.GREEN, mirrored.getPixel(3, 1))
    }

    @Test
    fun heicWritesItsOwnFileAndFallsBackToJpegWithAWarning() {
        val bmp = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888)
        val heic = ImageProcessor.save(bmp, File(dir.root, "a.heic").path, 80, heic = true)
        assertEquals("heic", heic["format"])
        assertEquals(File(dir.root, "a.heic").absolutePath, heic["path"])

        // A folder where the HEIC file should go makes the encoder fail.
        File(dir.root, "b.heic").mkdir()
        // The fallback keeps the folder and base name but swaps .heic for .jpg, keeps the bitmap's
        // 90x160 size, adds a warning entry and writes a non-empty file.
        val fallback = ImageProcessor.save(bmp, File(dir.root, "b.heic").path, 80, heic = true)
        assertEquals("jpeg", fallback["format"])
        assertEquals(File(dir.root, "b.jpg").absolutePath, fallback["path"])
        assertNotNull(fallback["warning"])
        assertEquals(90 to 160, fallback["width"] to fallback["height"])
        assertTrue(File(dir.root, "b.jpg").length() > 0)
    }

    @Test
    fun ringKeepsThePreShutterWindowFromAKeyFrameAndCompletesThePostWindow() {
        val ring = RingSink()
        ring.onVideoFormat(videoFormat)
        ring.onAudioFormat(audioFormat)
        // Five seconds of frames every 100 ms with a key frame every second, audio every 50 ms.
        for (t in 0L until 5_000_000L step 100_000L) {
            // Key frames fall at 0, 1, 2, 3 and 4 s; the last frame before the shutter is at 4.9
            // s.
            ring.writeVideo(bytes(), info(t, if (t % 1_000_000L == 0L) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0))
            ring.writeAudio(bytes(), info(t))
            ring.writeAudio(bytes(), info(t + 50_000L))
        }
        // The shutter is marked after the frame at 4.9 s, so the post window of 1.5 s ends at 6.4
        // s.
        ring.markShutter()
        for (t in 5_000_000L until 6_400_000L step 100_000L) ring.writeVideo(bytes(), info(t))
        // The last frame written so far is at 6.3 s, only 1.4 s past the shutter.
        assertFalse(ring.postComplete)
        ring.writeVideo(bytes(), info(6_400_000L))
        assertTrue("1.5 s past the shutter at 4.9 s", ring.postComplete)

        val out = File(dir.root, "ring_live.mov").path
        ring.finalize(out)
        val file = MediaFile.read(out)
        val video = file.samples.filter { it.track == 0 }
        // Before the shutter at 4.9 s the window reaches back to the key frame at 3 s.
        assertEquals(0L, video.first().timeUs)
        assertTrue(video.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        // The last kept frame, written at 6.4 s, reads 3.4 s once times count from the 3 s key
        // frame, so the whole post window is kept.
        assertEquals(3_400_000L, video.last().timeUs)
        assertEquals("audio trimmed to the video's start", 0L, file.samples.first { it.track == 1 }.timeUs)

        // Audio that begins after the first video frame keeps its place on the video's clock.
        val late = RingSink().apply { onVideoFormat(videoFormat); onAudioFormat(audioFormat) }
        // Video starts at 1.0 s and the only audio at 1.04 s; once the file counts from the first
        // video frame the audio must read 40,000 µs.
        late.writeVideo(bytes(), info(1_000_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME))
        late.writeVideo(bytes(), info(1_100_000L))
        late.writeAudio(bytes(), info(1_040_000L))
        late.finalize(File(dir.root, "late_live.mov").path)
        assertEquals(40_000L, MediaFile.read(File(dir.root, "late_live.mov").path).samples.first { it.track == 1 }.timeUs)
    }

    @Test
    fun aRecorderStartedAgainAfterAPausedStopRecordsSoundOnItsOwnClock() {
        VideoRecorder().close()
        val recorder = VideoRecorder()
        // Starts a run on the recorder's input surface, feeds 8 frames about 33 ms apart while
        // draining both encoders after each, then per pause value pauses, sleeps that long,
        // resumes and feeds 8 more frames.
        fun record(path: String, vararg pausesMs: Long) {
            val surface = recorder.start(path, 720, 1280)
            fun frames() = repeat(8) {
                // Hands the codec a frame on the recording surface stamped with the current time
                // in microseconds.
                ShadowDeviceCodec.onFrameSwapped(surface, System.nanoTime() / 1000L)
                recorder.drainVideo(false)
                recorder.drainAudio(false)
                Thread.sleep(33)
            }
            frames()
            for (ms in pausesMs) { recorder.pause(); Thread.sleep(ms); recorder.resume(); frames() }
        }
        // The first run is stopped while paused, after a 500 ms pause.
        record(File(dir.root, "first.mp4").path, 500)
        // The first run ends while paused, the case the second run must recover from.
        recorder.pause()
        recorder.stop()
        val second = File(dir.root, "second.mp4").path
        record(second, 200)
        recorder.stop()

        val file = MediaFile.read(second)
        assertTrue("sound recorded", file.samples.any { it.track == 1 })
        for (track in 0..1) {
            val times = file.samples.filter { it.track == track }.map { it.timeUs }
            // Frames come about 33 ms apart, so any gap over 150 ms would mean the 200 ms pause,
            // or the first run's 500 ms, leaked into this run's timeline; a gap of 0 or less would
            // mean times going backwards.
            assertTrue("track $track: only this run's 200 ms pause is cut out, $times", times.zipWithNext().all { (a, b) -> b - a in 1..150_000 })
        }
    }

    @Test
    fun muxerStartsOnceBothFormatsArriveAndShiftsByThePtsOffset() {
        val path = File(dir.root, "m.mp4").path
        val sink = MuxerSink(path)
        sink.onVideoFormat(videoFormat)
        // This frame arrives before any audio format, when the muxer cannot yet start, and must
        // still reach the file.
        sink.writeVideo(bytes(), info(1_000_000L))
        sink.onAudioFormat(audioFormat)
        sink.writeVideo(bytes(), info(2_000_000L))
        sink.writeAudio(bytes(), info(2_010_000L))
        // Later times lose 1 s: 3.5 s is written as 2.5 s, and with the file counting from the
        // first frame at 1.0 s the video reads 0, 1.0 and 1.5 s.
        sink.setPtsOffset(1_000_000L)
        sink.writeVideo(bytes(), info(3_500_000L))
        sink.close()
        val file = MediaFile.read(path)
        assertEquals(2, file.formats.size)
        val video = file.samples.filter { it.track == 0 }.map { it.timeUs }
        assertEquals("the frame before the audio format is kept", listOf(0L, 1_000_000L, 1_500_000L), video)
    }
}
