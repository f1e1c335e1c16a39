// Stand-in for CameraX (the camera device), which no registry here serves. Two lenses, back
// (sensor rotation 90) and front (270). A bound preview gets a surface request at its bound size;
// while the owner is at least STARTED the device draws its scene onto the provided Surface about
// 30 times a second. A still is the scene at the capture's bound size, landscape as a sensor
// delivers it. The scene is the image named by the system property `camera.scene`, else a drawn
// pattern.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.UseCase
import androidx.camera.extensions.ExtensionMode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

class ProcessCameraProvider private constructor() {
    companion object {
        private const val TAG = "CameraDevice"
        private const val FRAME_MS = 33L
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

        // Decoded once, the other threads waiting for it: the native runtime sets up its JNI
        // constants on the first decode through a global JNIEnv, so two first decodes at once can
        // look a class up through the other thread's JNIEnv and abort the JVM.
        private val sceneImage: Bitmap? by lazy { System.getProperty("camera.scene")?.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(it) } }

        /** The scene image, scaled to the given size. */
        fun scene(width: Int, height: Int): Bitmap {
            val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(out)
            val image = sceneImage
            if (image != null) {
                canvas.drawBitmap(image, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
            } else {
                // Four quadrants of plain colours, so crops, rotations and mirrors can be told apart.
                val paint = Paint()
                val colours = intArrayOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW)
                for (i in 0 until 4) {
                    paint.color = colours[i]
                    val x = (i % 2) * width / 2
                    val y = (i / 2) * height / 2
                    canvas.drawRect(Rect(x, y, x + width / 2, y + height / 2), paint)
                }
            }
            return out
        }
    }

    private var session: Session? = null

    fun unbindAll() {
        session?.close()
        session = null
    }

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        unbindAll()
        val front = selector.lensFacing == CameraSelector.LENS_FACING_FRONT
        val camera = Camera(CameraControl(), CameraInfo(if (front) 270 else 90))
        val bokeh = selector.extensionMode == ExtensionMode.BOKEH
        Log.i(TAG, "bind: lens=${if (front) "front" else "back"} bokeh=$bokeh useCases=${useCases.size}")
        session = Session(owner, useCases.toList()).also { it.open() }
        return camera
    }

    private class Session(private val owner: LifecycleOwner, private val useCases: List<UseCase>) {
        @Volatile private var closed = false
        private val requests = ArrayList<SurfaceRequest>()

        fun open() {
            for (useCase in useCases) {
                when (useCase) {
                    is Preview -> {
                        val request = SurfaceRequest(useCase.boundSize)
                        requests.add(request)
                        val provider = useCase.surfaceProvider ?: continue
                        useCase.executor?.execute { provider.onSurfaceRequested(request) }
                    }
                    is ImageCapture -> useCase.shutter = { file -> writeStill(file, useCase.boundSize.width, useCase.boundSize.height) }
                }
            }
            Thread({ streamLoop() }, "CameraDevice").start()
        }

        private fun writeStill(file: File, width: Int, height: Int) {
            check(!closed) { "camera closed" }
            val bmp = scene(width, height)
            file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            bmp.recycle()
            Log.i(TAG, "still ${width}x$height -> $file")
        }

        private fun streamLoop() {
            val frames = HashMap<SurfaceRequest, Bitmap>()
            while (!closed && owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    for (request in requests) {
                        val surface = request.surface ?: continue
                        if (!surface.isValid) continue
                        val frame = frames.getOrPut(request) { scene(request.resolution.width, request.resolution.height) }
                        try {
                            val canvas = surface.lockCanvas(null)
                            canvas.drawBitmap(frame, 0f, 0f, null)
                            surface.unlockCanvasAndPost(canvas)
                        } catch (t: Throwable) {
                            // The consumer released the surface between the check and the draw.
                            Log.w(TAG, "frame dropped: ${t.message}")
                        }
                    }
                }
                Thread.sleep(FRAME_MS)
            }
        }

        fun close() {
            closed = true
            useCases.filterIsInstance<ImageCapture>().forEach { it.shutter = null }
        }
    }
}
