// Stand-in for org.webrtc (the native WebRTC library, which cannot load on this JVM): only what SuperChat calls.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/** Lists the cameras of Android's CameraManager. */
public class Camera2Enumerator {
    private final Context context;
    private final CameraManager cameraManager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public String[] getDeviceNames() {
        try {
            return cameraManager.getCameraIdList();
        } catch (CameraAccessException e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String deviceName) { return facing(deviceName) == CameraCharacteristics.LENS_FACING_FRONT; }

    public boolean isBackFacing(String deviceName) { return facing(deviceName) == CameraCharacteristics.LENS_FACING_BACK; }

    /**
     * The events handler is ignored here and the capturer records calls without capturing frames;
     * the library passes the handler to a Camera2Capturer that captures frames.
     */
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new Camera2Capturer(deviceName, getDeviceNames());
    }

    private int facing(String deviceName) {
        try {
            Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
            return facing == null ? -1 : facing;
        } catch (CameraAccessException | IllegalArgumentException e) {
            return -1;
        }
    }
}
