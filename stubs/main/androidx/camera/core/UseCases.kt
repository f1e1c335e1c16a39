// Stand-in for CameraX (the camera device), which no registry here serves: the camera, its
// selector and the preview and capture use cases. ProcessCameraProvider plays the device.
package androidx.camera.core

import android.net.Uri
import android.util.Log
import android.util.Size
import android.view.Surface
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.core.util.Consumer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor

/** The lens a selector asks for, and the extension mode (-1: none) it enables. */
class CameraSelector(val lensFacing: Int, val extensionMode: Int = -1) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }

    class Builder {
        private var lensFacing = LENS_FACING_BACK
        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }
        fun build() = CameraSelector(lensFacing)
    }
}

class CameraInfo(val sensorRotationDegrees: Int)

class CameraControl {
    @Volatile var torchOn = false
        private set

    fun enableTorch(on: Boolean): ListenableFuture<Void?> {
        torchOn = on
        Log.i("CameraDevice", "torch ${if (on) "on" else "off"}")
        return Futures.immediateFuture(null)
    }
}

class Camera(val cameraControl: CameraControl, val cameraInfo: CameraInfo)

abstract class UseCase(val resolutionSelector: ResolutionSelector?) {
    /** The size the device delivers: the strategy's bound size, as a sensor gives it. */
    val boundSize: Size get() = resolutionSelector?.resolutionStrategy?.boundSize ?: Size(1920, 1080)
}

class SurfaceRequest(val resolution: Size) {
    @Volatile var surface: Surface? = null
        private set

    fun provideSurface(surface: Surface, executor: Executor, resultListener: Consumer<Result>) {
        this.surface = surface
    }

    class Result
}

class Preview private constructor(resolutionSelector: ResolutionSelector?) : UseCase(resolutionSelector) {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    @Volatile var surfaceProvider: SurfaceProvider? = null
        private set
    @Volatile var executor: Executor? = null
        private set

    fun setSurfaceProvider(executor: Executor, provider: SurfaceProvider) {
        this.executor = executor
        this.surfaceProvider = provider
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = Preview(selector)
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

/** Capture mode and target rotation are taken and left alone: the device delivers landscape stills. */
class ImageCapture private constructor(resolutionSelector: ResolutionSelector?) : UseCase(resolutionSelector) {
    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAMERA_CLOSED = 3
    }

    /** Set by the device while this use case is bound: writes a still of the scene to a file. */
    @Volatile var shutter: ((File) -> Unit)? = null

    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        val take = shutter
        if (take == null) {
            executor.execute { callback.onError(ImageCaptureException(ERROR_CAMERA_CLOSED, "not bound", null)) }
            return
        }
        Thread {
            try {
                take(options.file)
                executor.execute { callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file))) }
            } catch (t: Throwable) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_FILE_IO, t.message ?: "write failed", t)) }
            }
        }.start()
    }

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    class OutputFileResults(val savedUri: Uri?)

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        fun setCaptureMode(mode: Int) = this
        fun setTargetRotation(rotation: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageCapture(selector)
    }
}
