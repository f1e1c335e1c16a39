// Stand-in for the Flutter embedding (the engine that hosts the plugins): the texture registry,
// whose surface producers hand out a Surface over their own SurfaceTexture.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

class TextureRegistry {
    private var nextId = 0L

    fun createSurfaceProducer(): SurfaceProducer = SurfaceProducer(nextId++)

    class SurfaceProducer(private val id: Long) {
        private val texture = SurfaceTexture(false)
        private var surface: Surface? = null

        fun id(): Long = id

        /** The texture's buffers follow the size Flutter lays the texture out at. */
        fun setSize(width: Int, height: Int) = texture.setDefaultBufferSize(width, height)

        fun getSurface(): Surface? {
            if (texture.isReleased) return null
            return surface ?: Surface(texture).also { surface = it }
        }

        fun release() {
            surface?.release()
            surface = null
            texture.release()
        }
    }
}
