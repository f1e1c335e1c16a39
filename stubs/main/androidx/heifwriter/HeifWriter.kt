// Stand-in for androidx.heifwriter (the HEIF encoder library), which no registry here serves. It
// writes no HEIF container: stop() compresses the bitmap it was given to the path as JPEG at the
// given quality, so the project's HEIC branch runs end to end.
package androidx.heifwriter

import android.graphics.Bitmap
import java.io.File

class HeifWriter private constructor(
    private val path: String,
    private val width: Int,
    private val height: Int,
    private val quality: Int,
) : AutoCloseable {
    companion object {
        const val INPUT_MODE_BITMAP = 2
    }

    private var started = false
    private var image: Bitmap? = null

    fun start() { started = true }

    fun addBitmap(bitmap: Bitmap) {
        check(started) { "not started" }
        require(bitmap.width == width && bitmap.height == height) { "bitmap size differs from ${width}x$height" }
        image = bitmap
    }

    fun stop(timeoutMs: Long) {
        val bmp = checkNotNull(image) { "no image added" }
        File(path).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
    }

    override fun close() { image = null }

    class Builder(private val path: String, private val width: Int, private val height: Int, inputMode: Int) {
        private var quality = 100

        init { require(inputMode == INPUT_MODE_BITMAP) { "only bitmap input" } }

        fun setQuality(quality: Int) = apply { this.quality = quality }

        fun build() = HeifWriter(path, width, height, quality)
    }
}
