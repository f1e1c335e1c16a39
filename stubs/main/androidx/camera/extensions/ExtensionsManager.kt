// Stand-in for CameraX (the camera device), which no registry here serves: the vendor extensions.
// The device offers the Bokeh extension on its back lens only.
package androidx.camera.extensions

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

object ExtensionMode {
    const val BOKEH = 1
}

class ExtensionsManager private constructor() {
    companion object {
        fun getInstanceAsync(context: Context, provider: ProcessCameraProvider): ListenableFuture<ExtensionsManager> =
            Futures.immediateFuture(ExtensionsManager())
    }

    fun isExtensionAvailable(selector: CameraSelector, mode: Int): Boolean =
        mode == ExtensionMode.BOKEH && selector.lensFacing == CameraSelector.LENS_FACING_BACK

    fun getExtensionEnabledCameraSelector(selector: CameraSelector, mode: Int): CameraSelector {
        require(isExtensionAvailable(selector, mode)) { "extension $mode not available" }
        return CameraSelector(selector.lensFacing, mode)
    }
}
