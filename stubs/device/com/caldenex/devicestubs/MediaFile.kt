// Device stand-in under Robolectric: the one plain file layout that the MediaMuxer stand-in writes
// and the MediaExtractor and MediaMetadataRetriever stand-ins read, in place of MP4. Per track its
// format's entries; then every sample (track, time, flags, bytes) in the order written. Times are
// kept from the first sample on, as a real container starts at zero.
package com.caldenex.devicestubs

import android.media.MediaFormat
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class MediaFile(val formats: List<Map<String, Any>>, val samples: List<Sample>) {
    class Sample(val track: Int, val timeUs: Long, val flags: Int, val data: ByteArray)

    /** Length from zero to the end of the longest track, its last sample lasting as long as the one before. */
    val durationUs: Long
        get() = formats.indices.maxOfOrNull { t ->
            val times = samples.filter { it.track == t }.map { it.timeUs }
            if (times.isEmpty()) 0L else times.last() + if (times.size > 1) times.last() - times[times.size - 2] else 0L
        } ?: 0L

    fun format(track: Int): MediaFormat = MediaFormat().apply {
        for ((key, value) in formats[track]) {
            when (value) {
                is Int -> setInteger(key, value)
                is Long -> setLong(key, value)
                is Float -> setFloat(key, value)
                is String -> setString(key, value)
                is ByteArray -> setByteBuffer(key, ByteBuffer.wrap(value))
            }
        }
    }

    fun write(file: File) {
        val base = samples.minOfOrNull { it.timeUs } ?: 0L
        DataOutputStream(file.outputStream().buffered()).use { out ->
            out.writeInt(MAGIC)
            out.writeInt(formats.size)
            for (format in formats) {
                out.writeInt(format.size)
                for ((key, value) in format) {
                    out.writeUTF(key)
                    when (value) {
                        is Int -> { out.writeByte(0); out.writeInt(value) }
                        is Long -> { out.writeByte(1); out.writeLong(value) }
                        is Float -> { out.writeByte(2); out.writeFloat(value) }
                        is String -> { out.writeByte(3); out.writeUTF(value) }
                        is ByteArray -> { out.writeByte(4); out.writeInt(value.size); out.write(value) }
                    }
                }
            }
            out.writeInt(samples.size)
            for (s in samples) {
                out.writeInt(s.track)
                out.writeLong(s.timeUs - base)
                out.writeInt(s.flags)
                out.writeInt(s.data.size)
                out.write(s.data)
            }
        }
    }

    companion object {
        private const val MAGIC = 0x524d4631 // "RMF1"

        /** A format entry as MediaFormat hands it over; buffers become byte arrays. */
        fun entry(value: Any?): Any? = when (value) {
            is ByteBuffer -> ByteArray(value.remaining()).also { value.duplicate().get(it) }
            is Int, is Long, is Float, is String -> value
            else -> null
        }

        fun read(path: String): MediaFile {
            val file = File(path)
            if (!file.isFile) throw IOException("no such file: $path")
            DataInputStream(file.inputStream().buffered()).use { input ->
                if (file.length() < 8 || input.readInt() != MAGIC) throw IOException("not a media file: $path")
                val formats = List(input.readInt()) {
                    val entries = LinkedHashMap<String, Any>()
                    repeat(input.readInt()) {
                        val key = input.readUTF()
                        entries[key] = when (input.readByte().toInt()) {
                            0 -> input.readInt()
                            1 -> input.readLong()
                            2 -> input.readFloat()
                            3 -> input.readUTF()
                            else -> ByteArray(input.readInt()).also { input.readFully(it) }
                        }
                    }
                    entries
                }
                val samples = List(input.readInt()) {
                    val track = input.readInt()
                    val time = input.readLong()
                    val flags = input.readInt()
                    Sample(track, time, flags, ByteArray(input.readInt()).also { input.readFully(it) })
                }
                return MediaFile(formats, samples)
            }
        }
    }
}
