// Device stand-in under Robolectric: MediaMetadataRetriever reads the plain layout of MediaFile. It
// gives the duration and the video's size, and for a time within the video a plain image of that
// size.
package com.caldenex.devicestubs

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@Implements(MediaMetadataRetriever::class)
class ShadowDeviceMediaMetadataRetriever : ShadowMediaMetadataRetriever() {
    private var file: MediaFile? = null

    private val videoTrack: Int
        get() = file?.formats?.indexOfFirst { (it[MediaFormat.KEY_MIME] as? String)?.startsWith("video/") == true } ?: -1

    @Implementation
    override fun setDataSource(path: String) {
        file = try { MediaFile.read(path) } catch (e: Exception) { throw IllegalArgumentException(e.message, e) }
    }

    @Implementation
    override fun extractMetadata(key: Int): String? {
        val f = file ?: return null
        val video = f.formats.getOrNull(videoTrack)
        return when (key) {
            MediaMetadataRetriever.METADATA_KEY_DURATION -> (f.durationUs / 1000L).toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> video?.get(MediaFormat.KEY_WIDTH)?.toString()
            MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> video?.get(MediaFormat.KEY_HEIGHT)?.toString()
            else -> null
        }
    }

    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val f = file ?: return null
        val track = videoTrack.takeIf { it >= 0 } ?: return null
        val last = f.samples.lastOrNull { it.track == track } ?: return null
        if (timeUs > last.timeUs) return null
        val format = f.formats[track]
        val bmp = Bitmap.createBitmap(format[MediaFormat.KEY_WIDTH] as Int, format[MediaFormat.KEY_HEIGHT] as Int, Bitmap.Config.ARGB_8888)
        // Every frame is a plain gray image of the video's size, whereas the platform decodes the
        // picture at that time.
        bmp.eraseColor(Color.GRAY)
        return bmp
    }

    /**
     * This frees nothing, whereas the platform release frees the retriever.
     */
    @Implementation
    protected fun release() {}
}
