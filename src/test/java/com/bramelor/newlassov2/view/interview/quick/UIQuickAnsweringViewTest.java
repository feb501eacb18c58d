/*
 * Runs the quick-answer group of GMIXED21 under Robolectric, with the camera shadowed by
 * DeviceCamera and the media recorder by Recorder. The test grants permissions, lists a front
 * camera, initialises VideoRecorderImpl, loads the interview and shortens preparation in the DAO.
 * It then installs the virtual clock and builds the activity. It hands the preview a surface,
 * leaves the info page, and advances the clock until each quick question's status changes. Last,
 * it compares the recorded file names, in order, with the paths the DAO saved.
 */
package com.bramelor.newlassov2.view.interview.quick;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.ViewGroup;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;
import com.bramelor.newlassov2.view.interview.multiple.UIMultipleChoiceAnsweringView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.lasso.camera.VideoRecorderImpl;
import app.server.dao.AppProfileDao;
import app.server.dao.InterviewDao;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import testsupport.DeviceCamera;
import testsupport.StandInServer;
import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** GMIXED21's quick group runs by itself: each question prepared, recorded into its file, then the next. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, UIQuickAnsweringViewTest.Recorder.class})
public class UIQuickAnsweringViewTest {
    /** The device's recorder: it writes the file of each recording it starts, noted in turn. */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        /**
         * Static because the shadow instances are not reachable from the test; cleared after each
         * test. A CopyOnWriteArrayList lets the test read the list while another thread appends.
         */
        static final List<String> started = new CopyOnWriteArrayList<>();

        @Implementation
        protected void start() {
            // Keeps ShadowMediaRecorder's own start bookkeeping before this one's additions.
            super.start();
            started.add(getOutputPath());
            try {
                // Writes three bytes so a file exists at the output path once recording starts, as
                // with a device recorder.
                Files.write(Paths.get(getOutputPath()), new byte[]{1, 2, 3});
            } catch (IOException e) {
                // start() declares no checked exception, so a failed write is wrapped, which fails
                // the test.
                throw new IllegalStateException(e);
            }
        }
    }

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();
    // Virtual clock for the preparation and answer times; it moves only in the polling loop below.
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetClock() {
        RxJavaPlugins.reset();
        // Without this, the next test's order check would also see this test's recordings.
        Recorder.started.clear();
    }

    // Reads the question again on every call, so status checks see what the app saved most
    // recently.
    private Question question(String id) {
        String rawId = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview().getRawId();
        return InterviewDao.companion.getInstance().findQuestion(rawId, id);
    }

    @Test
    public void recordsEachQuestionInTurnAndSavesTheGroup() {
        // Permissions and the front camera are set up before the recorder is initialised and the
        // activity is built, so both find them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        VideoRecorderImpl.Companion.getInstance().initialize(app);
        standIn.load("GMIXED21");
        // The video question is done; a one-second preparation keeps the test short.
        Question video = question("q2");
        video.setAnswerStatus(2);
        InterviewDao.companion.getInstance().saveQuestion(video);
        for (String id : new String[]{"q3", "q4"}) {
            Question quick = question(id);
            // Preparation of one second, so each quick question needs only a few clock ticks
            // before recording.
            quick.getAnswerPageConfig().setPrepareLimitTime(1);
            InterviewDao.companion.getInstance().saveQuestion(quick);
        }
        // Installed before the activity, so the group's timers run on the virtual clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);

        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        // The camera preview's surface is up; the info page leads to the quick group.
        UICameraPreviewView preview = activity.findViewById(R.id.cameraView);
        // Robolectric renders nothing, so the preview's surface is handed over directly.
        preview.setSurfaceTexture(new SurfaceTexture(0));
        ViewGroup content = activity.findViewById(R.id.parentContent);
        content.getChildAt(0).findViewById(R.id.btnDummyNext).performClick();
        Waiting.until("the quick group", () -> content.getChildAt(0) instanceof UIQuickAnsweringView);

        // Each answer time runs out on the clock; the next question then records by itself.
        for (String id : new String[]{"q3", "q4"}) {
            // Each poll advances the clock one second and then idles the looper, so preparation
            // and then the answer time run out over repeated polls; a status other than 0 means
            // the app has saved the question.
            Waiting.until(id + " recorded", () -> {
                clock.advanceTimeBy(1, TimeUnit.SECONDS);
                return question(id).getAnswerStatus() != 0;
            });
        }
        Waiting.until("the choice question after the group", () -> content.getChildAt(0) instanceof UIMultipleChoiceAnsweringView);
        // The recordings' directory: q3's saved path with everything after the last slash removed.
        String dir = question("q3").getVideoFile().getFilePath().replaceAll("[^/]*$", "");
        // Both files, in this order and started once each, show the questions recorded in turn
        // with no extra start.
        assertEquals(List.of(dir + "iv-1001_q3.mp4", dir + "iv-1001_q4.mp4"), Recorder.started);
        assertEquals(dir + "iv-1001_q4.mp4", question("q4").getVideoFile().getFilePath());
        assertNotEquals(0, question("q3").getAnswerStatus());
        assertNotEquals(0, question("q4").getAnswerStatus());
    }
}
