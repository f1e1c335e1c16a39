// Device stand-in under Robolectric: MediaMuxer writes the tracks' formats and samples in the
// plain layout of MediaFile when it stops, in place of MP4.
// Java, because Kotlin cannot redeclare the static methods of the Robolectric shadow it extends.
package com.caldenex.devicestubs;

import android.media.MediaMuxer;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaMuxer.class)
public class ShadowDeviceMediaMuxer extends ShadowMediaMuxer {
    private static final class Output {
        final String path;
        final List<Map<String, Object>> formats = new ArrayList<>();
        final List<MediaFile.Sample> samples = new ArrayList<>();
        Output(String path) { this.path = path; }
    }

    private static final Map<Long, Output> outputs = new ConcurrentHashMap<>();

    @RealObject private MediaMuxer muxer;

    @Override
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        super.__constructor__(path, format);
        outputs.put(ReflectionHelpers.<Long>getField(muxer, "mNativeObject"), new Output(path));
    }

    @Implementation
    protected static synchronized int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Output output = outputs.get(handle);
        Map<String, Object> format = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) {
            Object entry = MediaFile.Companion.entry(values[i]);
            if (entry != null) format.put(keys[i], entry);
        }
        output.formats.add(format);
        return output.formats.size() - 1;
    }

    @Implementation
    protected static synchronized void nativeWriteSampleData(
            long handle, int track, ByteBuffer buf, int offset, int size, long timeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer view = buf.duplicate();
        view.position(offset);
        view.get(data);
        outputs.get(handle).samples.add(new MediaFile.Sample(track, timeUs, flags, data));
    }

    @Implementation
    protected static synchronized void nativeStop(long handle) {
        // Robolectric's own stop closes the stream it opened; the layout is written after it.
        ShadowMediaMuxer.nativeStop(handle);
        Output output = outputs.remove(handle);
        if (output != null) new MediaFile(output.formats, output.samples).write(new File(output.path));
    }
}
