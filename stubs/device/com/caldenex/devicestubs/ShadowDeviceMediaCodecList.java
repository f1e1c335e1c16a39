// Device stand-in under Robolectric: the codec list names one H.264 encoder (AVC High, level 4.1:
// frames up to 1920x1080 in either orientation at 30 fps).
// Java, because Kotlin cannot redeclare the static methods of the Robolectric shadow it extends.
package com.caldenex.devicestubs;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodecList.class)
public class ShadowDeviceMediaCodecList extends ShadowMediaCodecList {
    private static MediaCodecInfo avcEncoder;

    @Implementation
    protected static int native_getCodecCount() {
        return 1;
    }

    @Implementation
    protected static synchronized MediaCodecInfo getNewCodecInfoAt(int index) {
        if (avcEncoder == null) {
            CodecProfileLevel level = new CodecProfileLevel();
            level.profile = CodecProfileLevel.AVCProfileHigh;
            level.level = CodecProfileLevel.AVCLevel41;
            avcEncoder = MediaCodecInfoBuilder.newBuilder()
                    .setName("device.avc.encoder")
                    .setIsEncoder(true)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1920))
                            .setIsEncoder(true)
                            .setProfileLevels(new CodecProfileLevel[] {level})
                            .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .build())
                    .build();
        }
        return avcEncoder;
    }
}
