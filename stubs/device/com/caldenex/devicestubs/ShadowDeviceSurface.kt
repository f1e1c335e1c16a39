// Device stand-in under Robolectric: a Surface made over a SurfaceTexture keeps it, and a canvas
// posted to it reaches the SurfaceTexture's frame listener, as a producer's buffer does on a
// device. Robolectric's legacy Surface shadow does this; its native-graphics one does not.
package com.caldenex.devicestubs

import android.view.Surface
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurface

@Implements(Surface::class)
class ShadowDeviceSurface : ShadowSurface()
