// Device stand-in under Robolectric: eglPresentationTimeANDROID stamps the next swap.
package com.caldenex.devicestubs

import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(EGLExt::class)
class ShadowDeviceEGLExt {
    companion object {
        @JvmStatic
        @Implementation
        fun eglPresentationTimeANDROID(display: EGLDisplay?, surface: EGLSurface, ns: Long): Boolean {
            ShadowDeviceEGL14.setPresentationTime(surface, ns)
            // This always returns true, whereas EGL returns false for an invalid surface.
            return true
        }
    }
}
