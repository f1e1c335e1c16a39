/*
 * Post-processes still-capture bitmaps by applying a colour filter, rotating to portrait,
 * centre-cropping to an aspect ratio and mirroring, then writes the result as HEIC or JPEG.
 * applyFilter, ensurePortrait and mirror recycle their input whenever they return a new bitmap, so
 * callers must keep only the returned bitmap. cropToRatio leaves its input alone. save returns a
 * map of the final path, format, dimensions, byte size and an optional fallback warning.
 */
package com.caldenex.camera_kit

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Build
import android.util.Log
import androidx.heifwriter.HeifWriter
import java.io.File

internal object ImageProcessor {
    private const val TAG = "CameraKit"

    fun applyFilter(src: Bitmap, filterIndex: Int): Bitmap {
        // Index 0 returns the same bitmap without recycling it.
        if (filterIndex == 0) return src
        val f = Filters.preset(filterIndex)
        val m = f.matrix
        val o = f.offset
        // The preset matrix is read with a row stride of 4, so only indices 0–2, 4–6 and 8–10 are
        // used. Offsets are multiplied by 255 because ColorMatrix adds its fifth column in 0–255
        // channel units, so an offset of 0.1 adds 25.5. Alpha passes through unchanged.
        val cm = ColorMatrix(
            floatArrayOf(
                m[0], m[1], m[2], 0f, o[0] * 255f,
                m[4], m[5], m[6], 0f, o[1] * 255f,
                m[8], m[9], m[10], 0f, o[2] * 255f,
                0f, 0f, 0f, 1f, 0f,
            )
        )
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(cm) }
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, 0f, 0f, paint)
        // After this call the input is invalid, and only the returned bitmap may be used.
        src.recycle()
        return out
    }

    fun ensurePortrait(src: Bitmap): Bitmap {
        // Square images count as portrait. A 4000x3000 bitmap is rotated 90° to 3000x4000.
        if (src.width <= src.height) return src
        val m = Matrix().apply { postRotate(90f) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        src.recycle()
        return out
    }

    fun cropToRatio(src: Bitmap, ratioW: Int, ratioH: Int): Bitmap {
        val srcRatio = src.width.toFloat() / src.height
        val target = ratioW.toFloat() / ratioH
        // The crop is centred on the wider dimension. For 4000x3000 at 1:1, srcRatio 1.33 > 1, so
        // w = 3000 and x = 500. For 3000x4000 at 16:9, h = 3000 / 1.78 ≈ 1687 and y ≈ 1156.
        return if (srcRatio > target) {
            val w = (src.height * target).toInt()
            Bitmap.createBitmap(src, (src.width - w) / 2, 0, w, src.height)
        } else {
            val h = (src.width / target).toInt()
            Bitmap.createBitmap(src, 0, (src.height - h) / 2, src.width, h)
        }
    }

    fun mirror(src: Bitmap): Bitmap {
        // A negative x scale flips the image horizontally, and createBitmap shifts the result back
        // to origin.
        val m = Matrix().apply { preScale(-1f, 1f) }
        val out = Bitmap.createBitmap(src, 0, 0, src.width, src.height, m, true)
        src.recycle()
        return out
    }

    fun save(bmp: Bitmap, path: String, quality: Int, heic: Boolean = false): Map<String, Any?> {
        var format = "jpeg"
        var warning: String? = null
        // HEIC is tried only on API 28+. Any Throwable during encoding switches to JPEG and sets a
        // warning. Asking for HEIC on older devices goes straight to JPEG with a different
        // warning.
        if (heic && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var writer: HeifWriter? = null
            try {
                writer = HeifWriter.Builder(
                    path, bmp.width, bmp.height, HeifWriter.INPUT_MODE_BITMAP
                ).setQuality(quality).build()
                writer.start()
                writer.addBitmap(bmp)
                writer.stop(0)
                format = "heic"
            } catch (t: Throwable) {
                Log.w(TAG, "heic encode failed, fallback to jpeg", t)
                format = "jpeg"
                warning = "HDR 不可用，已回退 JPEG"
            } finally {
                // Close errors are swallowed so they cannot mask the encode result.
                runCatching { writer?.close() }
            }
        } else if (heic) {
            warning = "设备不支持 HDR，已回退 JPEG"
        }
        val finalPath = if (format == "jpeg") {
            // 回退写 .jpg，避免内容与扩展名不符
            val target = if (heic) path.substringBeforeLast('.') + ".jpg" else path
            File(target).outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            target
        } else path
        return mapOf(
            "path" to File(finalPath).absolutePath,
            "format" to format,
            "width" to bmp.width,
            "height" to bmp.height,
            "size" to File(finalPath).length().toInt(),
            "warning" to warning,
        )
    }
}
