package com.caldenex.camera_kit

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

// ---------- 样本下游：Muxer / Live Photo 共用 ----------
interface SampleSink {
    /**
     * Both implementations keep only the first format per track.
     */
    fun onVideoFormat(format: MediaFormat)
    fun onAudioFormat(format: MediaFormat)
    fun writeVideo(buf: ByteBuffer, info: MediaCodec.BufferInfo)
    fun writeAudio(buf: ByteBuffer, info: MediaCodec.BufferInfo)
    // 设置 pts 偏移，用于换算到 0 起点；默认 no-op（如 RingSink）。
    fun setPtsOffset(offsetUs: Long) {}
    fun close()
}
