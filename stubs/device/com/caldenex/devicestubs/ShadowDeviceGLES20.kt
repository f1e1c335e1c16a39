// Device stand-in under Robolectric: the GPU's still pass lets pixels through unchanged.
// glReadPixels gives back the bitmap last uploaded with GLUtils.texImage2D.
package com.caldenex.devicestubs

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import java.nio.Buffer
import java.nio.ByteBuffer

@Implements(GLES20::class)
open class ShadowDeviceGLES20 : ShadowGLES20() {
    companion object {
        @Volatile internal var lastUpload: Bitmap? = null

        @JvmStatic
        @Implementation
        fun glReadPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: Buffer) {
            val image = lastUpload ?: return
            if (image.width != width || image.height != height || pixels !is ByteBuffer) return
            image.copyPixelsToBuffer(pixels)
        }
    }
}

/** Device stand-in under Robolectric: a texture upload keeps a copy of the bitmap for glReadPixels. */
@Implements(GLUtils::class)
class ShadowDeviceGLUtils {
    companion object {
        @JvmStatic
        @Implementation
        fun native_texImage2D(target: Int, level: Int, internalformat: Int, bitmap: Bitmap, type: Int, border: Int): Int {
            ShadowDeviceGLES20.lastUpload = bitmap.copy(Bitmap.Config.ARGB_8888, false)
            return 0
        }
    }
}
