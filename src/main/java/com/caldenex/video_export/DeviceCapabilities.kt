/*
 * Chooses an export size and bit rate that the device's first regular AVC encoder can handle.
 * resolve finds that encoder through probeAvcEncoder, which caches the result in probed and
 * avcEncoder. It then checks the requested size and frame rate. If they are supported, the size is
 * kept and only the bit rate is clamped to the encoder's range. Otherwise it falls back to 720p,
 * keeping the orientation. If no encoder is found, the request is returned unchanged.
 */
package com.caldenex.video_export

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log

/**
 * 探测设备视频编码能力，并按能力选择导出档位。
 * 优先原档位，超出或不支持时安全降档（如 1080p→720p）。
 */
object DeviceCapabilities {

    private const val TAG = "VideoExport"

    /**
     * probed is set before the lookup, so a null result or a thrown lookup is cached and never
     * retried.
     */
    private var probed = false
    private var avcEncoder: MediaCodecInfo? = null

    data class Profile(val width: Int, val height: Int, val bitRate: Int, val degraded: Boolean)

    /** 校验/调整导出档位；返回可用档位（degraded=true 表示发生了降档）。 */
    fun resolve(width: Int, height: Int, fps: Int, bitRate: Int): Profile {
        val enc = probeAvcEncoder()
        if (enc == null) {
            Log.w(TAG, "no AVC encoder found, keep requested ${width}x${height}@$fps")
            return Profile(width, height, bitRate, degraded = false)
        }
        val caps = enc.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)!!
        if (sizeSupported(caps, width, height, fps)) {
            val clamped = clampBitRate(caps, bitRate)
            Log.i(TAG, "profile ok: ${width}x${height}@$fps on ${enc.name}")
            return Profile(width, height, clamped, degraded = false)
        }
        // 按方向降到 720p
        val (dw, dh) = if (width > height) 1280 to 720 else 720 to 1280
        /**
         * Example: a request of 8_000_000 is capped to 5_000_000 before being clamped to the
         * encoder's range.
         */
        val safeBitRate = clampBitRate(caps, minOf(bitRate, 5_000_000))
        Log.w(TAG, "profile ${width}x${height}@$fps unsupported, degrade to ${dw}x$dh bitrate=$safeBitRate")
        return Profile(dw, dh, safeBitRate, degraded = true)
    }

    private fun probeAvcEncoder(): MediaCodecInfo? {
        if (probed) return avcEncoder
        probed = true
        avcEncoder = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { info ->
                info.isEncoder && info.supportedTypes.contains(MediaFormat.MIMETYPE_VIDEO_AVC)
            }
        }.getOrNull()
        return avcEncoder
    }

    private fun sizeSupported(caps: MediaCodecInfo.CodecCapabilities, w: Int, h: Int, fps: Int): Boolean {
        // If the codec reports no video capabilities, any size is accepted.
        val vc = caps.videoCapabilities ?: return true
        if (!vc.isSizeSupported(w, h)) return false
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vc.areSizeAndRateSupported(w, h, fps.toDouble())
        } else {
            // 旧系统无帧率校验接口，尺寸支持即视为可用
            true
        }
    }

    private fun clampBitRate(caps: MediaCodecInfo.CodecCapabilities, bitRate: Int): Int {
        val br = caps.videoCapabilities?.bitrateRange ?: return bitRate
        return br.clamp(bitRate)
    }
}
