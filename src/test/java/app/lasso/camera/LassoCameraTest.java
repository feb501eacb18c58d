/*
 * Checks which camera LassoCamera opens, how a face seen by the front camera is mapped to the
 * screen, and that CameraVideoRecorder prepares. Tests with DeviceCamera in @Config get the
 * cameras added through it. The others run on Robolectric's default camera shadow.
 */
package app.lasso.camera;

import android.graphics.Rect;
import android.hardware.Camera;

import com.bramelor.newlassov2.RootApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import app.audio.media.AbstractRecorder;
import testsupport.DeviceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LassoCameraTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    @Config(shadows = DeviceCamera.class)
    public void aDeviceWithOnlyABackCameraOpensIt() {
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        assertTrue(new LassoCamera().open().blockingFirst());
        // With no front camera present, the back camera, id 0, must be the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void aCameraWithoutSeparateVideoSizesOpens() {
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        assertTrue(new LassoCamera().open().blockingFirst());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void aFaceOnTheFrontCameraIsMirrored() {
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        LassoCamera camera = new LassoCamera();
        assertTrue(camera.open().blockingFirst());
        // The shadow's setDisplayOrientation wrote over the sensor's orientation, which a device keeps.
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        Camera.Face face = new Camera.Face();
        // Face coordinates span -1000 to 1000 on each axis, and this rect is centred at x -900, y
        // 0. That x is 5% across the sensor. Mirroring makes it 95%, and the 90 degree turn maps
        // that axis onto screen height, so centerY should be 0.95 times the height, within 1
        // pixel.
        face.rect = new Rect(-1000, -100, -800, 100);

        DeviceCamera.faces.onFaceDetection(new Camera.Face[]{face}, null);

        // Mirrored and turned by the display orientation (90), the sensor's left edge is the screen's bottom.
        float height = RootApplication.Companion.getScreenSize().getHeight();
        assertEquals(0.95f * height, camera.getLastFace().getRegion().centerY(), 1f);
    }

    @Test
    public void aRecordingWithoutAPreviewSizePrepares() throws Exception {
        // Only the output path is set and no preview size. prepareWithCamera must still emit true
        // and leave the status PREPARED.
        CameraConfig config = new CameraConfig();
        config.setOutputPath(folder.newFile("answer.mp4").getPath());
        CameraVideoRecorder recorder = new CameraVideoRecorder();
        assertTrue(recorder.prepareWithCamera(config).blockingFirst());
        assertEquals(AbstractRecorder.RecorderStatus.PREPARED, recorder.getStatus());
    }
}
