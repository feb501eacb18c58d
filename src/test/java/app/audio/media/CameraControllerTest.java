/*
 * Checks that CameraController's pausePreview and closeCamera return rather than block, using a
 * Robolectric camera service with two cameras. Setup registers ids 0 and 1 with one shared
 * characteristics object, so a change made through the front shadow applies to both. ends runs a
 * call on its own thread and reports whether it finished in time.
 */
package app.audio.media;

import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private ShadowCameraCharacteristics front;
    private CameraController controller;

    @Before
    public void twoCameras() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        front = Shadow.extract(characteristics);
        front.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        front.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        front.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0});
        front.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", characteristics);
        cameras.addCamera("1", characteristics);
        controller = new CameraController(manager);
    }

    @Test
    public void pausingBeforeAnyPreviewSessionReturns() throws InterruptedException {
        // No camera has been opened, so there is no preview session, and the pause must still
        // return within the wait.
        assertTrue(ends(controller::pausePreview));
    }

    @Test
    public void anOpenThatFailsLeavesTheCameraFreeToClose() throws InterruptedException {
        // With the stream configuration map removed there are no output sizes, and openCamera2 is
        // expected to emit false. closeCamera must still return after that failed open.
        front.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, null);
        assertFalse(controller.openCamera2().blockingFirst());
        assertTrue(ends(controller::closeCamera));
    }

    /**
     * The thread is a daemon, so a call that hangs for good does not keep the JVM alive after the
     * test. join waits 3000 ms, and ends returns true only if the thread has exited by then.
     */
    private static boolean ends(Runnable step) throws InterruptedException {
        Thread thread = new Thread(step);
        thread.setDaemon(true);
        thread.start();
        thread.join(3000);
        return !thread.isAlive();
    }
}
