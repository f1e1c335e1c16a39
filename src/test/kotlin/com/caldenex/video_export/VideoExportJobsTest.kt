/*
 * Runs the export jobs end to end through both plugins on one EngineHost: camera calls record a
 * clip and take a photo, then the export channel composes segments of that clip with music, fades
 * and a watermark, and the output is read back with MediaFile. Each test on the camera first calls
 * init and passes 1500 ms before recording, and the host is detached after every test. Export
 * progress reaches the test as events through host.onEvent, and bad calls are checked against the
 * error codes each method answers.
 */
package com.caldenex.video_export

import EngineHost
import com.caldenex.camera_kit.CameraKitPlugin
import com.caldenex.devicestubs.MediaFile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.abs

/** The export jobs through the plugin, on clips the camera jobs record. */
@RunWith(RobolectricTestRunner::class)
class VideoExportJobsTest {
    @get:Rule val dir = TemporaryFolder()
    private val host = EngineHost()

    /**
     * Runs after every test, even a failed one, so one host never serves two tests.
     */
    @After fun detach() = host.detach()

    /**
     * Starts recording to a file in the temporary folder, lets the given milliseconds pass on the
     * host, stops, and returns the path.
     */
    private fun record(name: String, ms: Long): String {
        val path = File(dir.root, name).path
        host.call(CAMERA, "startRecording", mapOf("path" to path))
        host.pass(ms)
        host.call(CAMERA, "stopRecording")
        return path
    }

    private fun segment(path: String, startMs: Int, durationMs: Int) = mapOf("path" to path, "startMs" to startMs, "durationMs" to durationMs)

    @Test
    fun exportComposesRecordedClipsWithMusicOnOneTimeline() {
        host.call(CAMERA, "init")
        host.pass(1500)
        val clip = record("clip.mp4", 1800)
        // The photo's reply gives the path the export then uses as its watermark.
        val watermark = (host.call(CAMERA, "takePhoto", mapOf("path" to File(dir.root, "mark.jpg").path)).value as Map<*, *>)["path"]
        val events = ArrayList<Map<*, *>>()
        // Only events from the export on are collected.
        host.onEvent = { events.add(it as Map<*, *>) }
        // The out folder does not exist before the export; the final check expects it to hold
        // nothing but the export.
        val out = File(dir.root, "out/export.mp4")

        // Segments take 0 to 1000 ms and 300 to 900 ms of the same clip, and the clip's own sound
        // is the music.
        val reply = host.call(EXPORT, "export", mapOf(
            "outPath" to out.path,
            "segments" to listOf(segment(clip, 0, 1000), segment(clip, 300, 600)),
            "fadeMs" to 200, "bgmPath" to clip, "bgmFadeMs" to 300, "watermarkPath" to watermark,
        )).value as Map<*, *>

        assertEquals(out.absolutePath, reply["path"])
        // Nothing is requested, so the profile comes back as 1080x1920 at 8 Mbps, not degraded.
        assertEquals(listOf(1080, 1920, 8_000_000, false), listOf(reply["width"], reply["height"], reply["bitRate"], reply["degraded"]))
        val file = MediaFile.read(out.path)
        val video = file.samples.filter { it.track == 0 }.map { it.timeUs }
        assertTrue("one rising timeline", video.zipWithNext().all { (a, b) -> b > a })
        // 1000 + 600 ms at about 30 fps is about 48 frames.
        assertTrue("both segments' frames, ${video.size}", video.size in 40..50)
        val durationMs = reply["durationMs"] as Long
        assertEquals((video.last() + 33_333) / 1000, durationMs)
        val audio = file.samples.filter { it.track == 1 }.map { it.timeUs }
        // The music's last sample lands within 60 ms of the video's end.
        assertTrue("music over the whole video", abs(audio.last() / 1000 - durationMs) < 60)
        assertEquals("no temporaries left", listOf("export.mp4"), out.parentFile!!.list()!!.toList())

        // Stages come in this order, each at least once.
        assertEquals(listOf("video", "bgm", "mux"), events.map { it["stage"] }.distinct())
        for (stage in listOf("video", "bgm", "mux")) {
            val progress = events.filter { it["stage"] == stage }.map { it["progress"] as Float }
            // Each stage's progress never falls and ends at exactly 1.
            assertTrue("$stage rises to 1", progress.zipWithNext().all { (a, b) -> b >= a } && progress.last() == 1f)
        }
        val meta = host.call(EXPORT, "videoMeta", mapOf("path" to out.path)).value as Map<*, *>
        assertTrue(abs((meta["durationMs"] as Long) - durationMs) < 60)
    }

    @Test
    fun exportReportsADegradedProfile() {
        host.call(CAMERA, "init")
        host.pass(1500)
        val clip = record("clip.mp4", 800)
        // 2160x3840 at 20 Mbps is degraded to 720x1280 at 5 Mbps, still portrait.
        val reply = host.call(EXPORT, "export", mapOf(
            "outPath" to File(dir.root, "big.mp4").path, "segments" to listOf(segment(clip, 0, 300)),
            "width" to 2160, "height" to 3840, "bitRate" to 20_000_000,
        )).value as Map<*, *>
        assertEquals(listOf(720, 1280, 5_000_000, true), listOf(reply["width"], reply["height"], reply["bitRate"], reply["degraded"]))
        // The written file's video format carries the degraded height.
        assertEquals(1280, MediaFile.read(File(dir.root, "big.mp4").path).formats[0]["height"])
    }

    @Test
    fun videoMetaReadsARecordingsLength() {
        host.call(CAMERA, "init")
        host.pass(1500)
        val clip = record("clip.mp4", 1200)
        val durationMs = (host.call(EXPORT, "videoMeta", mapOf("path" to clip)).value as Map<*, *>)["durationMs"] as Long
        // A recording given 1200 ms must read between 1000 and 1500 ms.
        assertTrue("$durationMs", durationMs in 1000..1500)
    }

    @Test
    fun badCallsAnswerBadArgsExportFailedAndMetaFailed() {
        // An argument that is not a map answers BAD_ARGS; the cases below are maps and answer
        // EXPORT_FAILED with a message.
        assertEquals("BAD_ARGS", host.call(EXPORT, "export", "not a map").code)
        val noOut = host.call(EXPORT, "export", mapOf("segments" to listOf(segment("a.mp4", 0, 100))))
        assertEquals("EXPORT_FAILED" to "outPath required", noOut.code to noOut.message)
        val empty = host.call(EXPORT, "export", mapOf("outPath" to File(dir.root, "x.mp4").path, "segments" to emptyList<Any>()))
        assertEquals("EXPORT_FAILED" to "segments empty", empty.code to empty.message)
        val malformed = host.call(EXPORT, "export", mapOf("outPath" to File(dir.root, "x.mp4").path, "segments" to listOf(mapOf("path" to "a.mp4"))))
        // The message names the segment's index and the missing key.
        assertEquals("EXPORT_FAILED" to "segment 0: durationMs required", malformed.code to malformed.message)
        val missing = host.call(EXPORT, "export", mapOf("outPath" to File(dir.root, "x.mp4").path, "segments" to listOf(segment("none.mp4", 0, 100))))
        assertEquals("EXPORT_FAILED", missing.code)
        // After every failed export the folder is empty: no output and no temporaries.
        assertEquals(emptyList<String>(), dir.root.list()!!.toList())
        assertEquals("META_FAILED", host.call(EXPORT, "videoMeta", mapOf("path" to File(dir.root, "none.mp4").path)).code)
        // A call with no path answers META_FAILED as well.
        assertEquals("META_FAILED", host.call(EXPORT, "videoMeta", emptyMap<String, Any>()).code)
    }

    private companion object {
        const val CAMERA = CameraKitPlugin.METHOD_CHANNEL
        const val EXPORT = VideoExportPlugin.METHOD_CHANNEL
    }
}
