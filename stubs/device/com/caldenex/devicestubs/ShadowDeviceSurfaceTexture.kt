// Device stand-in under Robolectric: a SurfaceTexture's buffer size and frame timestamps, which the
// native layer would keep.
package com.caldenex.devicestubs

import android.graphics.SurfaceTexture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceTexture
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.ref.WeakReference

@Implements(SurfaceTexture::class)
class ShadowDeviceSurfaceTexture : ShadowSurfaceTexture() {
    @Volatile var width = 0
        private set
    @Volatile var height = 0
        private set
    @Volatile private var queuedNs = 0L
    @Volatile private var latchedNs = 0L

    @Implementation
    protected fun nativeSetDefaultBufferSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    @Implementation
    protected fun nativeUpdateTexImage() { latchedNs = queuedNs }

    @Implementation
    protected fun nativeGetTimestamp(): Long = latchedNs

    /** A producer queued a frame stamped [timestampNs]: the frame listener hears of it. */
    fun postFrame(texture: SurfaceTexture, timestampNs: Long) {
        queuedNs = timestampNs
        ReflectionHelpers.callStaticMethod<Unit>(
            SurfaceTexture::class.java, "postEventFromNative",
            ClassParameter.from(WeakReference::class.java, WeakReference(texture)),
        )
    }
}
