// Device stand-in under Robolectric: MediaExtractor reads the plain layout of MediaFile that the
// MediaMuxer stand-in writes, sample by sample over the selected tracks.
package com.caldenex.devicestubs

import android.media.MediaExtractor
import android.media.MediaFormat
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import java.nio.ByteBuffer

@Implements(MediaExtractor::class)
class ShadowDeviceMediaExtractor : ShadowMediaExtractor() {
    private var file = MediaFile(emptyList(), emptyList())
    private val selected = HashSet<Int>()
    private var position = 0

    private val current: MediaFile.Sample?
        get() {
            while (position < file.samples.size && file.samples[position].track !in selected) position++
            return file.samples.getOrNull(position)
        }

    @Implementation
    override fun setDataSource(path: String) {
        file = MediaFile.read(path)
        position = 0
    }

    @Implementation
    override fun getTrackCount(): Int = file.formats.size

    @Implementation
    override fun getTrackFormat(index: Int): MediaFormat = file.format(index)

    @Implementation
    override fun selectTrack(index: Int) { selected.add(index) }

    @Implementation
    override fun unselectTrack(index: Int) { selected.remove(index) }

    @Implementation
    override fun getSampleTrackIndex(): Int = current?.track ?: -1

    @Implementation
    protected fun getSampleTime(): Long = current?.timeUs ?: -1L

    /**
     * Only the sync bit is kept, so flags such as SAMPLE_FLAG_PARTIAL_FRAME, which the platform
     * extractor can report, never appear.
     */
    @Implementation
    protected fun getSampleFlags(): Int = current?.flags?.and(MediaExtractor.SAMPLE_FLAG_SYNC) ?: -1

    @Implementation
    override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.data)
        buffer.limit(offset + sample.data.size)
        buffer.position(offset)
        return sample.data.size
    }

    @Implementation
    override fun advance(): Boolean {
        if (current == null) return false
        position++
        return current != null
    }

    /** Every seek mode lands on the last sync sample at or before the time, as SEEK_TO_PREVIOUS_SYNC. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        position = file.samples.indices.lastOrNull {
            val s = file.samples[it]
            s.track in selected && s.timeUs <= timeUs && s.flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0
        } ?: 0
    }

    /**
     * This frees nothing, whereas the platform release frees the extractor.
     */
    @Implementation
    protected fun release() {}
}
