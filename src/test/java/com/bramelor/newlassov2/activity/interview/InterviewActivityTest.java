/*
 * Drives InterviewActivity through the whole answer flow of the interview GMIXED21 served by the
 * StandInServer rule. It then checks which answer view each page type reaches and how a recreation
 * behaves, using interviews built in the test. Answers are produced through the view models and a
 * few helpers: recorded writes the file the recorder would, status reads a question's stored
 * answer status through the profile's current interview, and current or shown give the view in
 * parentContent. Waiting.until separates steps because the next view may not be in place when the
 * previous call returns. store and firstViewFor put a hand-built interview into the profile before
 * the activity is built, so each call starts on that interview.
 */
package com.bramelor.newlassov2.activity.interview;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.core.api.model.AnswerPageConfig;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.InterviewInfo;
import com.bramelor.newlassov2.core.api.model.OptionsConfig;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.QuestionPageConfig;
import com.bramelor.newlassov2.core.view.UICameraPreviewView;
import com.bramelor.newlassov2.model.AppProfile;
import com.bramelor.newlassov2.view.interview.basic.UIBasicAnsweringView;
import com.bramelor.newlassov2.view.interview.multiple.UIMultipleChoiceAnsweringView;
import com.bramelor.newlassov2.view.interview.practice.UIPracticeAnsweringView;
import com.bramelor.newlassov2.view.interview.quick.UIQuickAnsweringView;
import com.bramelor.newlassov2.viewModel.interview.InterviewViewModel;
import com.bramelor.newlassov2.viewModel.interview.QuickAnsweringViewModel;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.lang.reflect.Method;

import androidx.lifecycle.ViewModelProviders;

import app.common.core.view.dummy.DummyAnsweringView;
import app.lasso.camera.VideoRecorderImpl;
import app.server.dao.AppProfileDao;
import app.server.dao.InterviewDao;
import testsupport.DeviceCamera;
import testsupport.StandInServer;
import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.InterviewScreen.dialog;
import static testsupport.InterviewScreen.shown;

/**
 * The interview screen over the stand-in: practice first, then each item of GMIXED21 in its answer
 * view, saved and handed to the upload, then the upload screen; the error dialog when no question
 * is left; and which answer view each page type reaches.
 *
 * The answer views' own recording is not driven here: the video views are driven through their
 * view models (startRecording, then the Stop button's onAnswerTimeout or the end of the quick
 * answer timer), the test writes the video file the camera would (the shadow recorder writes none),
 * the info page and the multiple-choice view are clicked.
 */
@RunWith(RobolectricTestRunner.class)
public class InterviewActivityTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The answer view in parentContent, or null while none is. */
    private static View current(InterviewActivity activity) {
        ViewGroup parent = activity.findViewById(R.id.parentContent);
        // Returns null both when parentContent is empty and when it holds more than one child, so
        // a caller waiting on a view type keeps waiting during a swap.
        return parent.getChildCount() == 1 ? parent.getChildAt(0) : null;
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** What the camera's recorder would have written. */
    private static void recorded(Question question) throws IOException {
        // The path comes from the question's VideoFile. Writing the question id into the file
        // makes each answer's content distinct and non-empty.
        try (FileOutputStream out = new FileOutputStream(question.getVideoFile().getFilePath())) {
            out.write(("video of " + question.getQuestionId()).getBytes());
        }
    }

    /**
     * Finds the question in the stored copy of the current interview by its raw id. The test takes
     * any non-zero status as proof the answer was saved.
     */
    private int status(String questionId) {
        String rawId = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview().getRawId();
        return InterviewDao.companion.getInstance().findQuestion(rawId, questionId).getAnswerStatus();
    }

    @Test
    public void runsTheInterviewFromPracticeToUpload() throws Exception {
        // Camera and audio permissions are granted before anything opens the camera or recorder.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        DeviceCamera.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
        // The recorder singleton is initialised with the application before the activity needs it.
        VideoRecorderImpl.Companion.getInstance().initialize(app);
        standIn.load("GMIXED21");

        // The practice extra makes the practice question come first.
        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class,
                new Intent(app, InterviewActivity.class).putExtra(InterviewActivity.USE_PRACTICE_EXTRA, "yes"))
                .setup().get();
        UICameraPreviewView preview = activity.findViewById(R.id.cameraView);

        // Practice: its answer done, the dialog offers retry or normal mode.
        UIPracticeAnsweringView practice = (UIPracticeAnsweringView) shown(activity);
        // Pushing true into answerStartedRelay finishes the practice turn and raises the dialog,
        // with retry on the left and normal mode on the right. The right button moves on to the
        // real questions.
        practice.getViewModel().getAnswerStartedRelay().accept(true);
        View practiceDialog = dialog(activity, activity.getString(R.string.ui_interview_practiceConfirmTitle));
        assertEquals(activity.getString(R.string.ui_interview_practiceConfirmRetry), text(practiceDialog, R.id.btnLeft));
        assertEquals(activity.getString(R.string.ui_interview_practiceConfirmNormal), text(practiceDialog, R.id.btnRight));
        practiceDialog.findViewById(R.id.btnRight).performClick();

        // The video question: recorded, stopped, then submitted from the confirm dialog.
        UIBasicAnsweringView basic = (UIBasicAnsweringView) shown(activity);
        assertEquals("q2", basic.getViewModel().getCurrentQuestion().getQuestionId());
        // startRecording gets the activity and the preview view, and then the file is written.
        // onAnswerTimeout then acts as the Stop button and raises the confirm dialog, whose right
        // button submits.
        basic.getViewModel().startRecording(activity, preview);
        recorded(basic.getViewModel().getCurrentQuestion());
        basic.getViewModel().onAnswerTimeout();
        View confirm = dialog(activity, activity.getString(R.string.ui_interview_confirmTitle));
        assertEquals(activity.getString(R.string.ui_interview_toSubmit), text(confirm, R.id.btnRight));
        confirm.findViewById(R.id.btnRight).performClick();
        // A non-zero status shows q2 was saved before the flow moves on.
        assertNotEquals(0, status("q2"));

        // The info page before the quick group.
        Waiting.until("the info page", () -> current(activity) instanceof DummyAnsweringView);
        shown(activity).findViewById(R.id.btnDummyNext).performClick();

        // The quick group: each question recorded until its answer timer ends (the camera of
        // Robolectric's shadows gives no video sizes, so the prepare countdown cannot start it).
        Waiting.until("the quick view", () -> current(activity) instanceof UIQuickAnsweringView);
        QuickAnsweringViewModel quick = ((UIQuickAnsweringView) shown(activity)).getViewModel();
        // advanceToNextQuestion is private, so reflection calls it directly in place of the answer
        // timer running out.
        Method answerTimerEnds = QuickAnsweringViewModel.class.getDeclaredMethod("advanceToNextQuestion");
        answerTimerEnds.setAccessible(true);
        // Each pass checks that the quick view is on the expected question, records it and ends
        // its answer, which moves q3 on to q4 and q4 out of the group.
        for (String id : new String[]{"q3", "q4"}) {
            assertEquals(id, quick.getCurrentQuestion().getQuestionId());
            quick.startRecording(activity, preview);
            recorded(quick.getCurrentQuestion());
            answerTimerEnds.invoke(quick);
        }

        // The single and the multiple choice: an option, then Next.
        for (String id : new String[]{"q5", "q6"}) {
            // Both choice questions use the same view class, so for q6 the wait also needs q5's
            // status to be non-zero. Without that condition the loop could click the q5 view a
            // second time.
            Waiting.until("the choices of " + id, () -> current(activity) instanceof UIMultipleChoiceAnsweringView
                    && (id.equals("q5") || status("q5") != 0));
            View choices = shown(activity);
            ((ViewGroup) choices.findViewById(R.id.vMCOptions)).getChildAt(0).performClick();
            Thread.sleep(600); // the Next button takes one click in 500 ms
            choices.findViewById(R.id.btnMCGoNext).performClick();
        }

        // peek keeps the intent queued, and the upload screen is recognised by its component's
        // class name.
        Waiting.until("the upload screen", () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && UploadActivity.class.getName().equals(next.getComponent().getClassName());
        });
        // Every answered question must have a non-zero status, and the id serves as the failure
        // message.
        for (String id : new String[]{"q2", "q3", "q4", "q5", "q6"}) {
            assertNotEquals(id, 0, status(id));
        }
        // Each answer was handed to UploadManager, which sent it to the server.
        Waiting.until("the answers at the server", () -> {
            Set<String> sent = new HashSet<>();
            for (JsonObject answer : standIn.server.getAnswers()) {
                sent.add(answer.get("questionId").getAsString());
            }
            return sent.containsAll(Arrays.asList("q2", "q3", "q4", "q5", "q6"));
        });

        // An interview with no question left: the error dialog.
        standIn.load("GDONE314");
        InterviewActivity done = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        View error = dialog(done, "Error");
        assertEquals(done.getString(R.string.ui_alertMessage_requestUnknowError), text(error, R.id.tvMessage));
        assertEquals(0, ((ViewGroup) done.findViewById(R.id.parentContent)).getChildCount());
    }

    /**
     * Builds a question of one page type with one allowed attempt and an answer time limit of 30.
     * Every config object is set, empty apart from those limits.
     */
    private static Question question(String id, int pageType) {
        Question question = new Question();
        question.setQuestionId(id);
        question.setAnswerPageType(pageType);
        AnswerPageConfig answer = new AnswerPageConfig();
        answer.setAnswerLimitCount(1);
        answer.setAnswerLimitTime(30);
        question.setAnswerPageConfig(answer);
        question.setQuestionPageConfig(new QuestionPageConfig());
        question.setOptionsConfig(new OptionsConfig());
        return question;
    }

    /**
     * Makes a new interview holding these questions the profile's current one, replacing whatever
     * an earlier call stored.
     */
    private void store(Question... questions) {
        Interview interview = new Interview();
        InterviewInfo info = new InterviewInfo();
        info.setInterviewId("iv-types");
        interview.setInterviewInfo(info);
        for (Question question : questions) {
            interview.getQuestions().add(question);
        }
        AppProfile profile = AppProfileDao.companion.getInstance().loadAppProfile();
        profile.setCurrentInterview(interview);
        AppProfileDao.companion.getInstance().saveAppProfile(profile);
    }

    /**
     * Each call builds a fresh activity on the interview just stored and idles the main looper, so
     * the first answer view is in place before its class is read.
     */
    private Class<?> firstViewFor(Question... questions) throws Exception {
        store(questions);
        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shown(activity).getClass();
    }

    @Test
    public void eachPageTypeReachesItsAnswerView() throws Exception {
        // Page types 0 to 3 lead to the video, quick and choice views, with both 2 and 3 reaching
        // the multiple-choice view. The quick case uses two type-1 questions.
        assertEquals(UIBasicAnsweringView.class, firstViewFor(question("video", 0)));
        assertEquals(UIQuickAnsweringView.class, firstViewFor(question("quick", 1), question("quick2", 1)));
        assertEquals(UIMultipleChoiceAnsweringView.class, firstViewFor(question("single", 2)));
        assertEquals(UIMultipleChoiceAnsweringView.class, firstViewFor(question("multiple", 3)));
        // An info page shows before the group that resumes at it.
        Question grouped = question("quick", 1);
        grouped.getQuestionPageConfig().setInterruptResumeId("info");
        // Page type 10 is the info page, and with the quick question's interruptResumeId naming
        // it, the info view comes first.
        assertEquals(DummyAnsweringView.class, firstViewFor(question("info", 10), grouped));
    }

    @Test
    public void aTurnedScreenLeavesTheOldAnswerViewBehind() {
        store(question("video", 0));
        ActivityController<InterviewActivity> screen = Robolectric.buildActivity(InterviewActivity.class).setup();
        InterviewActivity old = screen.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        UIBasicAnsweringView oldView = (UIBasicAnsweringView) shown(old);
        // This is fetched before recreate. ViewModelProviders keeps the same InterviewViewModel
        // across a configuration change, so this instance also serves the new activity.
        InterviewViewModel model = ViewModelProviders.of(old).get(InterviewViewModel.class);
        screen.recreate();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // 42000 ms pushed through the shared elapsed time must reach the new answer view's model
        // but not the old one's. That shows the old view no longer follows it.
        model.getElapsedTime().accept(42_000L);
        assertEquals(Long.valueOf(42_000L), ((UIBasicAnsweringView) shown(screen.get())).getViewModel().getElapsedTime().getValue());
        assertNotEquals(Long.valueOf(42_000L), oldView.getViewModel().getElapsedTime().getValue());
    }
}
