// Device stand-in under Robolectric: EGL window surfaces that know their window. eglQuerySurface
// answers the window's size (an encoder's configured size, a SurfaceTexture's default buffer
// size), and each swap onto an encoder's input surface comes out of that encoder as one sample,
// timed by eglPresentationTimeANDROID when it was given, else by the monotonic clock.
// Java, because Kotlin cannot redeclare the static methods of the Robolectric shadow it extends.
package com.caldenex.devicestubs;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(EGL14.class)
public class ShadowDeviceEGL14 extends ShadowEGL14 {
    private static final AtomicLong nextHandle = new AtomicLong(1000);
    private static final Map<Long, Object> windows = new ConcurrentHashMap<>();
    private static final Map<Long, Long> presentationNs = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win, int[] attribs, int offset) {
        long handle = nextHandle.incrementAndGet();
        windows.put(handle, win);
        return ReflectionHelpers.callConstructor(EGLSurface.class, ClassParameter.from(long.class, handle));
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        presentationNs.remove(surface.getNativeHandle());
        return windows.remove(surface.getNativeHandle()) != null;
    }

    @Implementation
    protected static boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value, int offset) {
        Object window = windows.get(surface.getNativeHandle());
        if (!(window instanceof Surface)) return false;
        SurfaceTexture texture = ((ShadowSurface) Shadow.extract(window)).getSurfaceTexture();
        if (texture == null) return false;
        ShadowDeviceSurfaceTexture size = Shadow.extract(texture);
        if (attribute == EGL14.EGL_WIDTH) value[offset] = size.getWidth();
        else if (attribute == EGL14.EGL_HEIGHT) value[offset] = size.getHeight();
        else return false;
        return true;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object window = windows.get(surface.getNativeHandle());
        if (window == null) return false;
        Long ns = presentationNs.remove(surface.getNativeHandle());
        ShadowDeviceCodec.Companion.onFrameSwapped(window, (ns != null ? ns : System.nanoTime()) / 1000L);
        return true;
    }

    static void setPresentationTime(EGLSurface surface, long ns) {
        presentationNs.put(surface.getNativeHandle(), ns);
    }
}
