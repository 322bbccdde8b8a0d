// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import android.content.Context;

/** A camera (a device): records what it is asked to do and captures no frames. */
public class Camera2Capturer implements CameraVideoCapturer {
    private final String[] cameras;
    private String cameraName;
    private boolean initialized;
    private boolean capturing;
    private boolean disposed;

    Camera2Capturer(String cameraName, String[] cameras) {
        this.cameraName = cameraName;
        this.cameras = cameras;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        initialized = true;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (!initialized || disposed) throw new IllegalStateException("capturer not initialized");
        capturing = true;
    }

    @Override
    public void stopCapture() { capturing = false; }

    /** Moves to the next camera of the device's list. */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        for (int i = 0; i < cameras.length; i++) {
            if (cameras[i].equals(cameraName)) {
                cameraName = cameras[(i + 1) % cameras.length];
                return;
            }
        }
    }

    @Override
    public void dispose() { disposed = true; capturing = false; }

    @Override
    public boolean isScreencast() { return false; }

    public String getCameraName() { return cameraName; }

    public boolean isCapturing() { return capturing; }
}
