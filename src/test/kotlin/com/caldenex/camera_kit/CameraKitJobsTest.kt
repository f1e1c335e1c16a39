package com.caldenex.camera_kit

import EngineHost
import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.pm.PackageManager
import android.media.MediaCodec
import com.caldenex.devicestubs.MediaFile
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.math.abs

/** The camera jobs, each through the plugin as the engine calls it. */
@RunWith(RobolectricTestRunner::class)
class CameraKitJobsTest {
    @get:Rule val dir = TemporaryFolder()
    private var host: EngineHost? = null

    @After fun detach() { host?.detach() }

    private fun started(): EngineHost {
        val h = EngineHost().also { host = it }
        assertTrue(h.call(CHANNEL, "init").value is Map<*, *>)
        h.pass(FRAME_WAIT_MS) { framesRendered() }
        return h
    }

    private fun EngineHost.engine(): CameraEngine? = ReflectionHelpers.getField(camera, "engine")
    private fun EngineHost.renderer(): CameraRenderer = ReflectionHelpers.getField(engine(), "renderer")
    private fun <T> EngineHost.engineField(name: String): T = ReflectionHelpers.getField(engine(), name)
    private fun framesRendered() = ShadowLog.getLogsForTag("CameraKit").any { it.msg.startsWith("FBO ") }
    private fun deviceLogs(prefix: String) = ShadowLog.getLogsForTag("CameraDevice").count { it.msg.startsWith(prefix) }

    private fun photo(h: EngineHost, name: String, args: Map<String, Any?> = emptyMap()): Map<*, *> {
        val reply = h.call(CHANNEL, "takePhoto", mapOf("path" to File(dir.root, name).path) + args)
        return reply.value as Map<*, *>
    }

    /** The dominant channel of a pixel: 'r', 'g', 'b', or '=' for grey. */
    private fun Bitmap.tone(fx: Float, fy: Float): Char {
        val c = getPixel((width * fx).toInt(), (height * fy).toInt())
        val (r, g, b) = Triple(Color.red(c), Color.green(c), Color.blue(c))
        return when {
            abs(r - g) < 12 && abs(g - b) < 12 -> '='
            r > g + 60 && r > b + 60 -> 'r'
            g > r + 60 && g > b + 60 -> 'g'
            b > r + 60 && b > g + 60 -> 'b'
            else -> '?'
        }
    }

    @Test
    fun initAsksForTheCameraStartsTheEngineAndRepliesWithThePreviewSize() {
        val h = EngineHost().also { host = it }
        val reply = h.call(CHANNEL, "init")
        assertEquals(mapOf<String, Any>("textureId" to 0L, "previewWidth" to 1920, "previewHeight" to 1080), reply.value)
        assertEquals(Manifest.permission.CAMERA, shadowOf(h.activity).lastRequestedPermission.requestedPermissions.single())
        h.pass(FRAME_WAIT_MS) { framesRendered() }
        assertTrue("camera frames reach the renderer", framesRendered())
    }

    @Test
    fun initAnswersNoActivityPermissionDeniedAndBusy() {
        val bare = EngineHost(withActivity = false)
        assertEquals("NO_ACTIVITY", bare.call(CHANNEL, "init").code)
        bare.detach()

        val denied = EngineHost().apply { grant = false }
        assertEquals("PERMISSION_DENIED", denied.call(CHANNEL, "init").code)
        assertNull(denied.engine())
        denied.detach()

        // After a rotation the dialog answers through the new activity binding.
        val rotated = EngineHost().apply { answerPermissions = false }
        rotated.camera.onDetachedFromActivityForConfigChanges()
        val newBinding = ActivityPluginBinding(rotated.activity)
        rotated.camera.onReattachedToActivityForConfigChanges(newBinding)
        val asked = rotated.send(CHANNEL, "init", null)
        val request = shadowOf(rotated.activity).lastRequestedPermission
        newBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("PERMISSION_DENIED", asked.code)
        rotated.detach()

        val waiting = EngineHost().apply { answerPermissions = false }.also { host = it }
        val first = waiting.send(CHANNEL, "init", null)
        assertEquals("BUSY", waiting.call(CHANNEL, "init").code)
        assertTrue(!first.done)
    }

    @Test
    fun callsWithoutEngineOrPathAnswerNotInitAndBadPath() {
        val h = EngineHost().also { host = it }
        for (method in listOf("switchCamera", "takePhoto", "stopRecording", "pauseRecording", "resumeRecording")) {
            assertEquals(method, "NOT_INIT", h.call(CHANNEL, method, mapOf("path" to "x.jpg")).code)
        }
        assertEquals("NOT_INIT", h.call(CHANNEL, "startRecording", mapOf("path" to "x.mp4")).code)
        h.call(CHANNEL, "init")
        assertEquals("BAD_PATH", h.call(CHANNEL, "takePhoto", emptyMap<String, Any>()).code)
        assertEquals("BAD_PATH", h.call(CHANNEL, "startRecording", emptyMap<String, Any>()).code)
    }

    @Test
    fun takePhotoWritesTheSceneUprightCroppedToNineBySixteen() {
        val h = started()
        val reply = photo(h, "a.jpg", mapOf("format" to "jpeg", "quality" to 90))
        assertEquals(File(dir.root, "a.jpg").absolutePath, reply["path"])
        assertEquals("jpeg", reply["format"])
        assertEquals(1458, reply["width"])
        assertEquals(2592, reply["height"])
        assertEquals(File(dir.root, "a.jpg").length().toInt(), reply["size"])
        assertNull(reply["warning"])
        val bmp = BitmapFactory.decodeFile(File(dir.root, "a.jpg").path)
        assertEquals(1458 to 2592, bmp.width to bmp.height)
        // The sensor's landscape still turned upright: its left column of quadrants lands on top.
        assertEquals("brgy".substring(0, 2), "${bmp.tone(0.25f, 0.25f)}${bmp.tone(0.75f, 0.25f)}")

        val heic = photo(h, "b.heic", mapOf("format" to "heic"))
        assertEquals("heic", heic["format"])
        assertTrue(File(dir.root, "b.heic").length() > 0)
    }

    @Test
    fun setFilterColoursTheStillAndFallsBackToIdentity() {
        val h = started()
        h.call(CHANNEL, "setFilter", mapOf("index" to 4))
        val mono = BitmapFactory.decodeFile(photo(h, "mono.jpg")["path"] as String)
        assertEquals('=', mono.tone(0.25f, 0.25f))
        h.call(CHANNEL, "setFilter", mapOf("index" to 99))
        val plain = BitmapFactory.decodeFile(photo(h, "plain.jpg")["path"] as String)
        assertEquals('b', plain.tone(0.25f, 0.25f))
    }

    @Test
    fun setBeautyIsClampedAndRunsTheStillThroughTheGpu() {
        val h = started()
        h.call(CHANNEL, "setBeauty", mapOf("level" to 150))
        assertEquals(100, h.engineField<Int>("beautyLevel"))
        val reply = photo(h, "beauty.jpg")
        assertEquals(2592, reply["height"])
        assertTrue(ShadowLog.getLogsForTag("CameraKit").any { it.msg.startsWith("processStill: 1944x2592 beauty=1.0") })
        h.call(CHANNEL, "setBeauty", mapOf("level" to -5))
        assertEquals(0, h.engineField<Int>("beautyLevel"))
    }

    @Test
    fun setPortraitIsDebouncedAndUsesBokehWhereOfferedElseTheShaderBlur() {
        val h = started()
        h.pass(500) { h.engineField<Any?>("extensionsManager") != null }
        val binds = deviceLogs("bind:")
        for (on in listOf(true, false, true)) h.call(CHANNEL, "setPortrait", mapOf("on" to on))
        h.pass(1500) { deviceLogs("bind: lens=back bokeh=true") > 0 }
        h.pass(300)
        assertEquals("one rebind for three quick toggles", binds + 1, deviceLogs("bind:"))
        assertEquals(1, deviceLogs("bind: lens=back bokeh=true"))
        assertEquals(0f, h.renderer().portraitStrength)

        h.call(CHANNEL, "switchCamera")
        h.pass(500) { h.renderer().portraitStrength > 0f }
        assertEquals(0.85f, h.renderer().portraitStrength)
    }

    @Test
    fun switchCameraRebindsToTheFrontLensWhereSelfieMirrorDecidesTheSavedImage() {
        val h = started()
        assertNull(h.call(CHANNEL, "switchCamera").value)
        assertEquals(1, deviceLogs("bind: lens=front"))
        val kept = BitmapFactory.decodeFile(photo(h, "kept.jpg", mapOf("selfieMirror" to true))["path"] as String)
        assertEquals('b', kept.tone(0.25f, 0.25f))
        val mirrored = BitmapFactory.decodeFile(photo(h, "mirrored.jpg", mapOf("selfieMirror" to false))["path"] as String)
        assertEquals('r', mirrored.tone(0.25f, 0.25f))
    }

    @Test
    fun setTorchLightsTheBoundCameraAndIsReappliedOnEveryBind() {
        val h = started()
        h.call(CHANNEL, "setTorch", mapOf("on" to true))
        h.pass(100)
        fun torch() = h.engineField<androidx.camera.core.Camera>("camera").cameraControl.torchOn
        assertTrue(torch())
        h.call(CHANNEL, "switchCamera")
        assertTrue("the new camera gets the torch again", torch())
    }

    @Test
    fun setSelfieMirrorAndSetVideoModeReachTheRenderer() {
        val h = started()
        assertTrue(h.renderer().selfieMirror)
        h.call(CHANNEL, "setSelfieMirror", mapOf("on" to false))
        assertTrue(!h.renderer().selfieMirror)
        h.call(CHANNEL, "setVideoMode", mapOf("on" to true))
        h.pass(100) { h.renderer().videoMode }
        assertTrue(h.renderer().videoMode)
    }

    @Test
    fun liveModePreRollsAndAPhotoGetsALiveClipSidecar() {
        val h = started()
        assertNull(h.call(CHANNEL, "setLiveMode", mapOf("on" to true)).value)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(h.activity).lastRequestedPermission.requestedPermissions.single())
        h.pass(2500)
        assertTrue(h.engineField("preRolling"))
        // With no recording, resume and stop leave the pre-roll alone.
        assertEquals("not paused", (h.call(CHANNEL, "resumeRecording").value as Map<*, *>)["error"])
        assertEquals("not recording", (h.call(CHANNEL, "stopRecording").value as Map<*, *>)["error"])
        val reply = photo(h, "live.jpg")
        val motion = File(reply["motionPath"] as String)
        assertEquals(File(dir.root, "live_live.mov").path, motion.path)
        val clip = MediaFile.read(motion.path)
        val video = clip.samples.filter { it.track == 0 }
        assertTrue("starts on a key frame", video.first().flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
        assertTrue("pre- and post-shutter window", video.last().timeUs >= RingSink.LIVE_POST_US)
        assertTrue(clip.samples.any { it.track == 1 })

        h.call(CHANNEL, "setLiveMode", mapOf("on" to false))
        h.pass(300) { !h.engineField<Boolean>("preRolling") }
        assertTrue(!h.engineField<Boolean>("preRolling"))
    }

    @Test
    fun microphoneRequestsAnswerBusyWhilePendingAndPermissionDeniedWhenRefused() {
        val h = started()
        val recording = mapOf("path" to File(dir.root, "r.mp4").path)
        h.grant = false
        h.answerPermissions = false
        val live = h.send(CHANNEL, "setLiveMode", mapOf("on" to true))
        assertEquals("BUSY", h.call(CHANNEL, "startRecording", recording).code)
        h.answerPermissions = true
        h.pass(2000) { live.done }
        assertEquals("PERMISSION_DENIED", live.code)
        assertEquals("PERMISSION_DENIED", h.call(CHANNEL, "startRecording", recording).code)
    }

    @Test
    fun recordingWritesVideoAndTheToneWithThePauseCutOut() {
        val h = started()
        val path = File(dir.root, "rec/clip.mp4").path
        assertEquals(mapOf("width" to 1080, "height" to 1920), h.call(CHANNEL, "startRecording", mapOf("path" to path)).value)
        h.pass(1000)
        assertEquals(mapOf("ok" to true), h.call(CHANNEL, "pauseRecording").value)
        h.pass(800)
        assertEquals(mapOf("ok" to true), h.call(CHANNEL, "resumeRecording").value)
        h.pass(1000)
        val reply = h.call(CHANNEL, "stopRecording").value as Map<*, *>
        assertEquals(path, reply["path"])
        assertEquals(1080 to 1920, reply["width"] to reply["height"])
        assertTrue((reply["durationMs"] as Int) >= 2800)
        assertEquals(File(path).length().toInt(), reply["size"])
        assertTrue(File(reply["thumbPath"] as String).isFile)

        val file = MediaFile.read(path)
        for (track in 0..1) {
            val times = file.samples.filter { it.track == track }.map { it.timeUs }
            assertTrue("track $track rises", times.zipWithNext().all { (a, b) -> b > a })
            assertTrue("track $track has the pause cut out", times.zipWithNext().all { (a, b) -> b - a < 300_000 })
            assertTrue("track $track lasts the recorded time", times.last() - times.first() in 1_600_000..2_500_000)
        }
        val pcm = file.samples.filter { it.track == 1 }.flatMap { s ->
            List(s.data.size / 2) { (s.data[2 * it].toInt() and 0xff) or (s.data[2 * it + 1].toInt() shl 8) }
        }
        assertTrue("the microphone's tone", pcm.maxOrNull()!! in 7900..8000)
    }

    @Test
    fun aPausedRecordingIsFinishedByStopAndByDispose() {
        val h = started()
        val stopped = File(dir.root, "stopped.mp4").path
        h.call(CHANNEL, "startRecording", mapOf("path" to stopped))
        h.pass(600)
        h.call(CHANNEL, "pauseRecording")
        // While paused, neither a new recording nor the live pre-roll takes the recorder.
        assertEquals("already recording", (h.call(CHANNEL, "startRecording", mapOf("path" to File(dir.root, "x.mp4").path)).value as Map<*, *>)["error"])
        h.call(CHANNEL, "setLiveMode", mapOf("on" to true))
        h.pass(300)
        assertEquals(stopped, (h.call(CHANNEL, "stopRecording").value as Map<*, *>)["path"])
        assertTrue(MediaFile.read(stopped).samples.isNotEmpty())

        val disposed = File(dir.root, "disposed.mp4").path
        h.call(CHANNEL, "startRecording", mapOf("path" to disposed))
        h.pass(600)
        h.call(CHANNEL, "pauseRecording")
        val glThread = h.engineField<Thread>("glThread")
        h.call(CHANNEL, "dispose")
        h.pass(3000) { !glThread.isAlive }
        assertTrue(MediaFile.read(disposed).samples.isNotEmpty())
    }

    @Test
    fun disposeReleasesTheEngineAndALaterInitBuildsANewOne() {
        val h = started()
        val first = h.engine()!!
        assertNull(h.call(CHANNEL, "dispose").value)
        assertNull(h.engine())
        assertTrue(ReflectionHelpers.getField(first, "disposed"))
        assertEquals("NOT_INIT", h.call(CHANNEL, "takePhoto", mapOf("path" to "x.jpg")).code)
        assertEquals(1L, (h.call(CHANNEL, "init").value as Map<*, *>)["textureId"])
        assertTrue(h.engine() !== first)

        val second = h.engine()!!
        h.camera.onDetachedFromEngine(h.binding)
        assertNull(h.engine())
        assertTrue(ReflectionHelpers.getField(second, "disposed"))
    }

    private companion object {
        const val CHANNEL = CameraKitPlugin.METHOD_CHANNEL
        const val FRAME_WAIT_MS = 3000L
    }
}
