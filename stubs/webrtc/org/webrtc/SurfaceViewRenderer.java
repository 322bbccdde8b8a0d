// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A renderer (a device's drawing): a SurfaceView that keeps its settings and draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    EglBase.Context eglContext;
    RendererCommon.RendererEvents events;
    boolean mirror;
    RendererCommon.ScalingType scalingType;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
    }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void setScalingType(RendererCommon.ScalingType scalingType) { this.scalingType = scalingType; }
}
