/*
 * Robolectric shadow of android.hardware.Camera that adds parameters the base shadow leaves out
 * and keeps the face-detection listener instead of using it. Tests list cameras with addCamera,
 * then reach the camera whose parameters were last read through opened, and the listener through
 * faces.
 */
package testsupport;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The device's camera: it lists separate video sizes and white balance, and reports faces. */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    /**
     * Volatile so a value set on a camera thread is seen by the test thread.
     */
    public static volatile DeviceCamera opened;
    public static volatile Camera.FaceDetectionListener faces;

    /** Lists a camera with this facing and sensor orientation under the id. */
    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        // Set on every parameter read, so opened is the camera read most recently.
        opened = this;
        Camera.Parameters parameters = super.getParameters();
        parameters.set("video-size-values", "640x480,320x240");
        parameters.set("whitebalance-values", "auto");
        parameters.set("max-num-detected-faces-hw", "1");
        return parameters;
    }

    @Implementation
    protected void setFaceDetectionListener(Camera.FaceDetectionListener listener) {
        // Only stored, so a test can send faces to the listener itself.
        faces = listener;
    }
}
