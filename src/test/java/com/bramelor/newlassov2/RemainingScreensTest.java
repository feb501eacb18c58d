/*
 * Covers three screens with Robolectric shadows: MainActivity's dialog text, SurfaceActivity's use
 * of a camera registered through both the legacy Camera shadow and the camera2 shadow, and
 * NetworkErrorActivity's settings button. The recording test swaps RxJava's computation scheduler
 * for a TestScheduler and collects RxJava errors, so timed steps run on demand and any stray error
 * fails the test. Both hooks are reset in a finally block. A reflection helper reads
 * SurfaceActivity's private camera and recorder fields so their shadow states can be checked.
 */
package com.bramelor.newlassov2;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.util.Size;
import android.view.TextureView;
import android.widget.TextView;

import app.ui.NetworkErrorActivity;

import com.bramelor.newlassov2.activity.SurfaceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import testsupport.DeviceCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The leftover screens: MainActivity's expired dialog, SurfaceActivity's camera and recorder, NetworkErrorActivity's settings button. */
@RunWith(RobolectricTestRunner.class)
public class RemainingScreensTest {

    @Test
    public void mainShowsTheExpiredDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets posted work run, so the dialog exists before its views are looked up through
        // the decor view.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = activity.getWindow().getDecorView().findViewById(R.id.tvAlertTitle);
        assertEquals("邀請碼錯誤", title.getText().toString());
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.tvMessage);
        assertEquals("本面試已過期", message.getText().toString());
    }

    /**
     * Registers legacy camera id 1 as front-facing with orientation 0. Camera2 ids "0" and "1"
     * both get the same characteristics: one 640x480 output size, a matching active array, face
     * detection mode 0 only and sensor orientation 270.
     */
    private static void frontCamera() {
        DeviceCamera.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        shadowCharacteristics.set(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, new int[]{0});
        shadowCharacteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        ShadowCameraManager cameras = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        cameras.addCamera("0", characteristics);
        cameras.addCamera("1", characteristics);
    }

    @Test
    public void surfaceOpensTheFrontCamera() {
        frontCamera();
        Robolectric.buildActivity(SurfaceActivity.class).setup();
        // Id 1 is the only legacy camera registered as front-facing, so its being the last opened
        // shows the front camera was chosen.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    /**
     * Reads a private field by name. getDeclaredField looks only at the object's own class, so a
     * field inherited from a superclass throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Record before the preview is there, then once the recorder is prepared; leaving stops and releases it all. */
    @Test
    public void surfaceRecordsOnceReadyAndReleasesCameraAndRecorder() throws Exception {
        frontCamera();
        List<Throwable> errors = new ArrayList<>();
        TestScheduler clock = new TestScheduler();
        // Errors RxJava cannot deliver go into this list instead of the default handler, so the
        // emptiness checks catch them.
        RxJavaPlugins.setErrorHandler(errors::add);
        // Every later Schedulers.computation() call gets the TestScheduler, so delayed work runs
        // only when clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        try {
            ActivityController<SurfaceActivity> screen = Robolectric.buildActivity(SurfaceActivity.class).setup();
            SurfaceActivity activity = screen.get();
            // The first tap comes before the preview surface exists, and it must not raise an
            // RxJava error.
            activity.findViewById(R.id.btnRecordTest).performClick();
            assertEquals(Collections.emptyList(), errors);

            // The camera held at this point is the one later checked for release.
            Camera camera = (Camera) field(activity, "camera");
            screen.pause().resume();
            TextureView texture = activity.findViewById(R.id.texture);
            // The listener is called directly with a 1920x1080 surface, as the TextureView would
            // once its surface is ready. Advancing 25 s then runs every computation-scheduler
            // timer due in that span.
            texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1920, 1080);
            clock.advanceTimeBy(25, TimeUnit.SECONDS);
            activity.findViewById(R.id.btnRecordTest).performClick();
            MediaRecorder recorder = (MediaRecorder) field(activity, "mediaRecorder");
            // The second tap, with the recorder prepared, must leave it recording.
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

            // Going through pause, stop and destroy in order must release both the recorder and
            // the camera without any RxJava error.
            screen.pause().stop().destroy();
            assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
            assertTrue(shadowOf(camera).isReleased());
            assertEquals(Collections.emptyList(), errors);
        } finally {
            // Resetting restores the default schedulers and error handler for the tests that
            // follow, even when an assertion above fails.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void networkErrorButtonOpensTheSettings() {
        NetworkErrorActivity activity = Robolectric.buildActivity(NetworkErrorActivity.class).setup().get();
        activity.findViewById(R.id.btnGotoSetting).performClick();
        // The action string is the value of Settings.ACTION_SETTINGS.
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }
}
