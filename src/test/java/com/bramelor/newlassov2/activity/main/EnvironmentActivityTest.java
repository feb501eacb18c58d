/*
 * Runs EnvironmentActivity with the DeviceCamera shadow and a ShadowAudioRecord source, feeding
 * made-up face detections and microphone samples through the face check and then the microphone
 * check. The first test adds a front camera and gives the preview a surface. It then reports a
 * centred face until the volume view appears, holds silence, and raises the sample level until the
 * interview screen starts and first use is cleared. The second test checks that destroying the
 * screen removes its observers from the view model's relays.
 */
package com.bramelor.newlassov2.activity.main;

import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;
import com.bramelor.newlassov2.view.UIFaceRectView;
import com.bramelor.newlassov2.viewModel.EnvironmentViewModel;

import app.config.AppConfig;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import testsupport.DeviceCamera;
import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed 480 by 800 dp screen gives the preview a known width and height, which are passed to
 * onSurfaceTextureAvailable below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi", shadows = DeviceCamera.class)
public class EnvironmentActivityTest {

    /** The microphone: each read takes 10 ms and gives `sample` in every slot. */
    private static volatile short sample = 0;
    /**
     * Counts microphone reads; the checks compare it with a value taken first, never with zero.
     */
    private static final AtomicInteger reads = new AtomicInteger();

    @Test
    public void faceCheckThenMicrophoneCheckEndFirstUseAndStartTheInterview() {
        // Camera id 0, front-facing, mounted at 270 degrees.
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping 10 ms per read paces the source at about 100 reads a second, so 150
                    // reads take about 1.5 s.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // On interrupt the read reports zero samples instead of throwing.
                    return 0;
                }
                // Fills only the requested slice with the current level; because sample is
                // volatile, the reading thread sees a change made by the test thread.
                Arrays.fill(data, offset, offset + size, sample);
                reads.incrementAndGet();
                return size;
            }
        });

        ActivityController<EnvironmentActivity> controller = Robolectric.buildActivity(EnvironmentActivity.class).setup();
        EnvironmentActivity activity = controller.get();
        UICameraPreviewView preview = activity.findViewById(R.id.cameraView);
        UIFaceRectView faceFrame = activity.findViewById(R.id.faceRectView);
        View checking = activity.findViewById(R.id.checkingView);
        // Robolectric never creates a surface, so the test calls the preview's listener itself to
        // start the camera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), preview.getWidth(), preview.getHeight());
        Waiting.until("the camera preview", () -> DeviceCamera.opened != null && DeviceCamera.opened.isPreviewing());

        // A face in the middle of the picture, inside the face frame, while the face check runs.
        Camera.Face face = new Camera.Face();
        // Camera.Face rects use coordinates from -1000 to 1000 with 0,0 at the centre, so this
        // square is centred and spans 30 % of each side.
        face.rect = new Rect(-300, -300, 300, 300);
        // 100 is the highest score Camera.Face allows.
        face.score = 100;
        Waiting.until("the face check to end", () -> {
            // The face is sent again on every poll, so the check keeps seeing it until the volume
            // view is added.
            DeviceCamera.faces.onFaceDetection(new Camera.Face[]{face}, null);
            return checking.findViewById(R.id.uiVolumeView) != null;
        });
        // The face frame shows its contained-face image, compared by constant state because
        // getDrawable returns a new object.
        assertSame(ContextCompat.getDrawable(activity, R.mipmap.img_face_contains).getConstantState(),
                faceFrame.getDrawable().getConstantState());

        // 1.5 s of silence: the microphone is read, and the check does not pass.
        int silentFrom = reads.get();
        // More than 150 reads at 10 ms each is at least 1.5 s of silence.
        Waiting.until("1.5 s of silence", () -> reads.get() > silentFrom + 150);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(((AppConfig) AppConfig.getInstanceHolder().getValue()).isFirstUse());

        // A loud enough level ends the microphone check, which then starts the interview.
        sample = 12000;
        // peek leaves the intent in place so the next line can take it.
        Waiting.until("the interview", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterviewActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(((AppConfig) AppConfig.getInstanceHolder().getValue()).isFirstUse());
        controller.pause();
    }

    @Test
    public void aClosedCheckStopsListeningToItsViewModel() {
        ActivityController<EnvironmentActivity> screen = Robolectric.buildActivity(EnvironmentActivity.class).setup();
        EnvironmentViewModel model = ViewModelProviders.of(screen.get()).get(EnvironmentViewModel.class);
        screen.pause().stop().destroy();
        // Checked after destroy: neither relay still holds an observer from the closed screen.
        assertFalse(model.getSuccessRelay().hasObservers());
        assertFalse(model.getFaceDetectedRelay().hasObservers());
    }
}
