/*
 * Drives video answering in InterviewActivity from start to finish. An interview is saved to the
 * app profile and the activity is built. The preview texture is then handed over, Start runs the
 * prepare countdown and starts MediaRecorder, and the answer timer or Stop leads to a confirm
 * dialog whose buttons retry or submit. setUp replaces RxJava's computation scheduler with a
 * TestScheduler, so the answer timer moves only when the test advances it. A MediaRecorder shadow
 * keeps the recorder last started, and recorded() supplies the file and duration that end up in
 * the saved question's record time. Retry, submit, practice mode, interruption counting and
 * attempt limits are covered.
 */
package com.bramelor.newlassov2.view.interview.basic;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;
import com.bramelor.newlassov2.activity.interview.UploadActivity;
import com.bramelor.newlassov2.core.api.model.AnswerPageConfig;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.InterviewInfo;
import com.bramelor.newlassov2.core.api.model.OptionsConfig;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.QuestionPageConfig;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;
import com.bramelor.newlassov2.model.AppProfile;
import com.bramelor.newlassov2.view.interview.practice.UIPracticeAnsweringView;
import com.bramelor.newlassov2.viewModel.interview.base.BaseRecordingViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.InterviewScreen.dialog;
import static testsupport.InterviewScreen.shown;

/**
 * Video answers from InterviewActivity: Start, the prepare countdown, the camera recording, the
 * answer timer (driven by a TestScheduler as the computation scheduler) or Stop, then the dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceCamera.class, UIBasicAnsweringViewTest.CameraRecorder.class})
public class UIBasicAnsweringViewTest {

    /** Robolectric's recorder, kept when it starts (it writes no file). */
    @Implements(MediaRecorder.class)
    public static class CameraRecorder extends ShadowMediaRecorder {
        /**
         * Volatile, so a write from any thread is visible to the test thread; start() clears it
         * before each answer, so it never holds a previous take's recorder.
         */
        static volatile CameraRecorder started;

        @Implementation
        protected void start() {
            // super.start() keeps the shadow's state tracking, which the test later reads as
            // STATE_RECORDING and STATE_RELEASED.
            super.start();
            started = this;
        }
    }

    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();
    // One scheduler serves the whole test, so advanceTimeBy moves every timer scheduled on the
    // computation scheduler together.
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Installed before any activity is built, so anything that takes the computation scheduler
        // gets the test clock from the start.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The camera is registered before the recorder is initialized and before any preview opens
        // it.
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        // The recorder singleton is initialized for each test and released in tearDown, so no
        // state carries over between tests.
        VideoRecorderImpl.Companion.getInstance().initialize(app);
    }

    @After
    public void tearDown() {
        // reset removes the scheduler handler, so the next test class runs on real schedulers.
        RxJavaPlugins.reset();
        VideoRecorderImpl.Companion.getInstance().release();
    }

    // Prepare and answer limits are seconds; attempts is the limit (-1 means unlimited, as
    // attemptLimits shows) and answered is the number already used. The page and option configs
    // are left empty.
    private static Question videoQuestion(String id, int prepare, int answer, int attempts, int answered) {
        Question question = new Question();
        question.setQuestionId(id);
        question.setQuestionContent("Why this job?");
        question.setQuestionOrder(1);
        question.setAnsweredCount(answered);
        AnswerPageConfig config = new AnswerPageConfig();
        config.setPrepareLimitTime(prepare);
        config.setAnswerLimitTime(answer);
        config.setAnswerLimitCount(attempts);
        question.setAnswerPageConfig(config);
        question.setQuestionPageConfig(new QuestionPageConfig());
        question.setOptionsConfig(new OptionsConfig());
        return question;
    }

    // Saved as the profile's current interview, which InterviewActivity opens. The interview id
    // iv12 names the recording folder and file, and the raw id raw-iv12 is the key stored() reads
    // questions back by.
    private static void storeInterview(Question... questions) {
        Interview interview = new Interview();
        interview.setRawId("raw-iv12");
        InterviewInfo info = new InterviewInfo();
        info.setInterviewId("iv12");
        interview.setInterviewInfo(info);
        interview.getQuestions().addAll(Arrays.asList(questions));
        AppProfile profile = AppProfileDao.companion.getInstance().loadAppProfile();
        profile.setCurrentInterview(interview);
        AppProfileDao.companion.getInstance().saveAppProfile(profile);
    }

    private static Question stored(String id) {
        // Reads back from InterviewDao, so assertions see what was persisted rather than the
        // objects built here.
        return InterviewDao.companion.getInstance().findQuestion("raw-iv12", id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The preview's texture comes up, as the device's display gives it. */
    private static void textureReady(UICameraPreviewView preview) {
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The listener is called directly with a portrait 480x800 size, the way a display would
        // report the texture.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 480, 800);
        // Waits until the listener has opened the camera and its preview is running.
        Waiting.until("the camera preview", () -> DeviceCamera.opened != null && DeviceCamera.opened.isPreviewing());
    }

    /** The file the camera writes, with the length the device reports for it. */
    private void recorded(String path, long ms) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // One byte is enough for the file to exist; its duration comes from the metadata
            // registered below, not from the content.
            out.write(1);
        }
        // Metadata is keyed by the file's URI data source, so the path must match the recorder's
        // output path exactly or the duration is not found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(new File(path))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
    }

    /** Start pressed once the button has faded in; returns the counts the countdown showed. */
    private static List<Integer> start(View answerView, BaseRecordingViewModel model) {
        List<Integer> counted = new ArrayList<>();
        // Subscribing before the click catches every countdown value in order.
        model.getPrepareCountdownRelay().subscribe(counted::add);
        // Cleared, so that CameraRecorder.started afterwards is the recorder of this answer only.
        CameraRecorder.started = null;
        // 2100 ms of main-looper time are idled so the button's fade-in completes before the
        // click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        answerView.findViewById(R.id.btnStartAns).performClick();
        // isReady marks the answer timer as running; the idle that follows flushes posted UI
        // updates such as the time label.
        Waiting.until("the answer timer", model::isReady);
        shadowOf(Looper.getMainLooper()).idle();
        return counted;
    }

    @Test
    public void recordsTheVideoAnswerUntilTheTimerOrStopThenGoesOn() throws Exception {
        // Prepare 3 s, answer 5 s, two attempts, none used yet.
        storeInterview(videoQuestion("q1", 3, 5, 2, 0));
        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        UIBasicAnsweringView basic = (UIBasicAnsweringView) shown(activity);
        assertEquals("Why this job?", text(basic, R.id.tvContent));
        assertTrue(text(basic, R.id.tvAnsweringDesc).startsWith("Attempts left: 2 "));
        textureReady(activity.findViewById(R.id.cameraView));

        // Start: the countdown 3, 2, 1, then the camera records into <interview>/<interview>_<question>.mp4.
        assertEquals(Arrays.asList(3, 2, 1), start(basic, basic.getViewModel()));
        String path = new File(app.getFilesDir(), "iv12/iv12_q1.mp4").getAbsolutePath();
        CameraRecorder camera = CameraRecorder.started;
        assertEquals(path, camera.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, camera.getState());
        // The recorder is compared, through its shadow, with the very camera the preview opened.
        assertSame(DeviceCamera.opened, Shadow.extract(camera.getCamera()));
        assertEquals(Arrays.asList(640, 480), Arrays.asList(camera.getVideoWidth(), camera.getVideoHeight()));
        // Before the clock moves, the label shows the full 5-second limit.
        assertEquals("00:05", text(basic, R.id.tvTimeLabel));

        // The timer counts down and ends the answer at 5 s.
        recorded(path, 5000);
        // 3 s of test time take the label from 00:05 to 00:02; the looper idle applies the label
        // change.
        clock.advanceTimeBy(3, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:02", text(basic, R.id.tvTimeLabel));
        // The last 2 s end the answer without Stop: the recorder is released and the confirm
        // dialog appears.
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        View confirm = dialog(activity, activity.getString(R.string.ui_interview_confirmTitle));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, camera.getState());
        Question saved = stored("q1");
        // One take so far: one recording of 5 s and one attempt used.
        assertEquals(1, saved.getVideoFile().getRecordCount());
        assertEquals(5, saved.getVideoFile().getRecordTime());
        assertEquals(1, saved.getAnsweredCount());

        // Retry: one attempt left; Stop ends it after 2 s.
        assertEquals(activity.getString(R.string.ui_interview_retrying), text(confirm, R.id.btnLeft));
        confirm.findViewById(R.id.btnLeft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A retry brings up a new answer view, so it is looked up again instead of reusing the old
        // reference.
        basic = (UIBasicAnsweringView) shown(activity);
        assertTrue(text(basic, R.id.tvAnsweringDesc).startsWith("Attempts left: 1 "));
        start(basic, basic.getViewModel());
        // The second take registers 2000 ms, and Stop after 2 s of the 5 leaves 00:03 on the
        // label.
        recorded(path, 2000);
        clock.advanceTimeBy(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:03", text(basic, R.id.tvTimeLabel));
        basic.findViewById(R.id.btnStopRecord).performClick();
        View last = dialog(activity, activity.getString(R.string.ui_interview_confirmTitle));
        saved = stored("q1");
        // Counts add up across takes: 1 + 1 = 2 recordings and 5 + 2 = 7 seconds.
        assertEquals(2, saved.getVideoFile().getRecordCount());
        assertEquals(7, saved.getVideoFile().getRecordTime());

        // Submitted, the interview goes on to the upload.
        last.findViewById(R.id.btnLeft).performClick();
        // Submitting the only question moves on to UploadActivity; peek leaves the intent in the
        // queue.
        Waiting.until("the upload screen", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && UploadActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Once submitted, the stored answer status is no longer 0.
        assertNotEquals(0, stored("q1").getAnswerStatus());

        // Practice mode: the practice view records the sample question the same way.
        InterviewActivity practice = Robolectric.buildActivity(InterviewActivity.class,
                new Intent(app, InterviewActivity.class).putExtra(InterviewActivity.USE_PRACTICE_EXTRA, "yes"))
                .setup().get();
        // With the practice extra, the activity shows UIPracticeAnsweringView, whose take is
        // written to _0.mp4 in the files dir.
        UIPracticeAnsweringView practiceView = (UIPracticeAnsweringView) shown(practice);
        textureReady(practice.findViewById(R.id.cameraView));
        assertEquals(Arrays.asList(3, 2, 1), start(practiceView, practiceView.getViewModel()));
        assertEquals(new File(app.getFilesDir(), "_0.mp4").getAbsolutePath(), CameraRecorder.started.getOutputPath());
        clock.advanceTimeBy(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // After 20 s the label reads 00:40, so the practice limit is 60 s, and the further 40 s
        // end it.
        assertEquals("00:40", text(practiceView, R.id.tvTimeLabel));
        clock.advanceTimeBy(40, TimeUnit.SECONDS);
        dialog(practice, practice.getString(R.string.ui_interview_practiceConfirmTitle));
        // The practice take ends the same way, with the recorder released when the practice dialog
        // shows.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, CameraRecorder.started.getState());

        // Leaving the screen mid-answer counts an interruption on the question.
        storeInterview(videoQuestion("q1", 0, 5, 2, 0));
        ActivityController<InterviewActivity> leaving = Robolectric.buildActivity(InterviewActivity.class).setup();
        textureReady(leaving.get().findViewById(R.id.cameraView));
        UIBasicAnsweringView answering = (UIBasicAnsweringView) shown(leaving.get());
        start(answering, answering.getViewModel());
        // Pausing during recording counts one interruption on the stored question; the idle lets
        // that save complete.
        leaving.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, stored("q1").getInterruptCount());
    }

    /** InterviewActivity on the stored interview, its first answer view up with the camera previewing. */
    private static InterviewActivity opened(Question... questions) {
        storeInterview(questions);
        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        textureReady(activity.findViewById(R.id.cameraView));
        return activity;
    }

    /** One answer: Start, then Stop once recording; returns the dialog that follows. */
    private static View answered(InterviewActivity activity) {
        UIBasicAnsweringView basic = (UIBasicAnsweringView) shown(activity);
        start(basic, basic.getViewModel());
        // Stop is pressed as soon as recording starts, so the dialog depends on the attempt
        // counts, not on a take length.
        basic.findViewById(R.id.btnStopRecord).performClick();
        return dialog(activity, activity.getString(R.string.ui_interview_confirmTitle));
    }

    @Test
    public void attemptLimits() {
        // The last of two attempts: no retry, the answer is submitted.
        InterviewActivity lastOfTwo = opened(videoQuestion("q1", 0, 5, 2, 1));
        assertTrue(text(shown(lastOfTwo), R.id.tvAnsweringDesc).startsWith("Attempts left: 1 "));
        View dialog = answered(lastOfTwo);
        assertEquals(lastOfTwo.getString(R.string.ui_interview_confirmToNextMessage), text(dialog, R.id.tvMessage));
        assertEquals(lastOfTwo.getString(R.string.ui_interview_toSubmit), text(dialog, R.id.btnLeft));
        // With no attempt left after this answer, the right button is hidden and the left one
        // submits.
        assertEquals(View.GONE, dialog.findViewById(R.id.btnRight).getVisibility());

        // A question with no attempt left is skipped; a single attempt: no retry either.
        InterviewActivity once = opened(videoQuestion("used", 0, 5, 2, 2), videoQuestion("once", 0, 5, 1, 0));
        // The first question has used both of its attempts, so the view opens on the second.
        assertEquals("once", ((UIBasicAnsweringView) shown(once)).getViewModel().getCurrentQuestion().getQuestionId());
        dialog = answered(once);
        assertEquals(once.getString(R.string.ui_interview_toSubmit), text(dialog, R.id.btnLeft));
        assertEquals(View.GONE, dialog.findViewById(R.id.btnRight).getVisibility());

        // Unlimited attempts (-1): no count shown, and retry is always offered.
        InterviewActivity unlimited = opened(videoQuestion("q1", 0, 5, -1, 3));
        // With -1 the limit is unlimited even after 3 uses, and the description starts with the
        // time instead of an attempt count.
        assertTrue(text(shown(unlimited), R.id.tvAnsweringDesc).startsWith("Time to answer:"));
        dialog = answered(unlimited);
        // Unlimited attempts put retry on the left and submit on the right.
        assertEquals(unlimited.getString(R.string.ui_interview_retrying), text(dialog, R.id.btnLeft));
        assertEquals(unlimited.getString(R.string.ui_interview_toSubmit), text(dialog, R.id.btnRight));
    }
}
