/*
 * Drives UploadActivity under Robolectric against the StandInServer rule's server, which records
 * the blobs, answers and statuses it receives. Each test first calls storeAnswered to fetch an
 * interview, write a video file per video question and save the interview as the profile's current
 * one. It then builds the screen, which uploads with no further calls, and polls with
 * Waiting.until for the next started activity or a dialog. watchCallback wraps the view model's
 * callback to count calls before forwarding them, and md5 compares each written file with the blob
 * the server holds. Screens are destroyed once checked so their uploads stop there.
 */
package com.bramelor.newlassov2.activity.interview;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.RootApplication;
import com.bramelor.newlassov2.activity.main.WelcomeActivity;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.Question;
import com.bramelor.newlassov2.core.api.model.VideoFile;
import com.bramelor.newlassov2.core.view.LassoUploadProgressBar;
import com.bramelor.newlassov2.model.AppProfile;
import com.bramelor.newlassov2.viewModel.UploadViewModel;
import com.google.gson.JsonObject;

import androidx.lifecycle.ViewModelProviders;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import androidx.lifecycle.ViewModelProviders;

import app.config.AppConfig;
import app.interview.api.InterviewService;
import app.server.dao.AppProfileDao;
import app.server.dao.InterviewDao;
import testsupport.StandInServer;
import testsupport.Waiting;
import app.server.RetrofitFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload screen on a sample interview whose questions are answered and whose videos are stored
 * as the interview screen leaves them: every blob and answer reaches the stand-in, status 3 is
 * sent, the files go and the feedback screen opens; then the failure and invalid-file dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    /**
     * The server is stopped and restarted below to make uploads fail and then succeed.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * Used only to resolve the interview's folder in storeAnswered.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Loads the interview from the stand-in and stores it answered, with a small video per video question. */
    private Interview storeAnswered(String code) throws Exception {
        // The request goes through RetrofitFactory to the standIn server, so the interview matches
        // what that server serves for the code.
        InterviewService service = RetrofitFactory.createRetrofit().create(InterviewService.class);
        // blockingFirst blocks the test thread until the first response arrives.
        Interview interview = service.getInterview(RootApplication.Companion.getLocaleTag(), code).blockingFirst().result;
        String id = interview.getInterviewInfo().getInterviewId();
        // The folder the recordings are written to, so the upload screen reads them from the path
        // stored on each question.
        File folder = ((AppConfig) AppConfig.getInstanceHolder().getValue()).getInterviewFile(id, app);
        for (Question q : interview.getQuestions()) {
            // Types 0 and 1 get a recorded video and types 2 and 3 get options, as the branches
            // below show.
            if (q.getAnswerPageType() == 0 || q.getAnswerPageType() == 1) {
                // The name joins the URL-encoded interview id and the question id with an
                // underscore: iv-1001 and q2 give iv-1001_q2.mp4.
                File video = new File(folder, URLEncoder.encode(id, "UTF-8") + "_" + q.getQuestionId() + ".mp4");
                // The size varies with the id, and the remainder can be negative, so sizes fall
                // between 149,001 and 150,999 bytes; for q2 the hashCode is 113 * 31 + 50 = 3553,
                // giving 150,553 bytes.
                byte[] body = new byte[150_000 + q.getQuestionId().hashCode() % 1000];
                // Every byte is the id's second character, so q2's file is all '2' bytes and files
                // of ids that differ there also differ in content; the id must be at least two
                // characters long.
                Arrays.fill(body, (byte) q.getQuestionId().charAt(1));
                Files.write(video.toPath(), body);
                VideoFile videoFile = new VideoFile();
                videoFile.setFilePath(video.getAbsolutePath());
                q.setVideoFile(videoFile);
                q.setAnswerStatus(1);
            } else if (q.getAnswerPageType() == 2 || q.getAnswerPageType() == 3) {
                // The choice view keeps only the selected options.
                q.getOptions().remove(q.getOptions().size() - 1);
                q.setAnswerStatus(1);
            }
        }
        // The screen is built later with no intent, so the interview has to be both stored and set
        // as the profile's current interview.
        InterviewDao.companion.getInstance().saveInterview(interview);
        AppProfile profile = AppProfileDao.companion.getInstance().loadAppProfile();
        profile.setCurrentInterview(interview);
        AppProfileDao.companion.getInstance().saveAppProfile(profile);
        return interview;
    }

    /**
     * Arrays.toString of the digest bytes is enough for equality checks and needs no hex
     * formatting.
     */
    private static String md5(byte[] body) throws Exception {
        return Arrays.toString(MessageDigest.getInstance("MD5").digest(body));
    }

    /**
     * Looks anywhere under the activity's decor view; it returns null while the view is absent or
     * hidden, which is what the waits poll on.
     */
    private static String dialogText(UploadActivity activity, int id) {
        TextView view = activity.getWindow().getDecorView().findViewById(id);
        return view == null || !view.isShown() ? null : view.getText().toString();
    }

    /**
     * Watches the screen's upload callback: counts onProgress in [0], onFinished on the main thread
     * in [1] and onFinished on any other thread in [2].
     */
    private static int[] watchCallback(UploadActivity activity) {
        // The provider is scoped to the activity, so this returns the instance the screen already
        // uses.
        UploadViewModel model = ViewModelProviders.of(activity).get(UploadViewModel.class);
        // The screen's own callback is kept so every counted call still reaches it and the screen
        // behaves as it would without the wrapper.
        UploadViewModel.UploadCallback screen = model.getCallback();
        // An array, because the anonymous class can only capture effectively final locals, yet it
        // still has to update the counts.
        int[] calls = new int[3];
        model.setCallback(new UploadViewModel.UploadCallback() {
            public void onProgress(int code) {
                calls[0]++;
                screen.onProgress(code);
            }

            public void onFinished(Interview interview, Throwable error) {
                // Index 1 when the call runs on the main looper and 2 otherwise; the first test
                // expects one finish on the main thread and none elsewhere.
                calls[Looper.myLooper() == Looper.getMainLooper() ? 1 : 2]++;
                screen.onFinished(interview, error);
            }
        });
        return calls;
    }

    /**
     * Each call consumes one started intent, so repeated polls move through them in order and
     * return null once none are left.
     */
    private static Intent next(UploadActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void uploadsEveryAnswerThenSendsStatusAndOpensFeedback() throws Exception {
        // GMIXED21 gives three video questions and answers for q2 to q6, as the asserts below
        // expect.
        Interview interview = storeAnswered("GMIXED21");
        // Question index 1 has a video; its parent folder is checked at the end for leftover
        // files.
        File folder = new File(interview.getQuestions().get(1).getVideoFile().getFilePath()).getParentFile();
        java.util.Map<String, String> videoMd5 = new java.util.HashMap<>();
        for (Question q : interview.getQuestions()) {
            if (q.getVideoFile() != null) {
                // The key is the answer blob URL, the name under which the server's getBlob
                // returns the uploaded bytes.
                videoMd5.put(q.getAnswerBlobUrl(), md5(Files.readAllBytes(new File(q.getVideoFile().getFilePath()).toPath())));
            }
        }
        assertEquals(3, videoMd5.size());

        // setup() runs create, start and resume, and the upload starts from there with no further
        // call.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class).setup().get();
        LassoUploadProgressBar ring = activity.findViewById(R.id.progressUpload);
        // Installed after setup, so only callbacks that arrive from this point on are counted.
        int[] calls = watchCallback(activity);

        // Polls until FeedbackActivity is the next started activity; intents for other screens are
        // consumed and skipped along the way.
        Waiting.until("the feedback screen", () -> {
            Intent intent = next(activity);
            return intent != null && intent.getComponent().getClassName().equals(FeedbackActivity.class.getName());
        });
        assertEquals(100f, ring.getProgress(), 0f);
        // The screen heard of the finish on its main thread.
        assertEquals(1, calls[1]);
        assertEquals(0, calls[2]);
        // Each blob must exist and carry the same MD5 as the file it came from, so a partial or
        // mixed-up upload fails here.
        for (java.util.Map.Entry<String, String> video : videoMd5.entrySet()) {
            byte[] stored = standIn.server.getBlob(video.getKey());
            assertNotNull("blob at " + video.getKey(), stored);
            assertEquals(video.getValue(), md5(stored));
        }
        Set<String> answered = new HashSet<>();
        for (JsonObject answer : standIn.server.getAnswers()) {
            answered.add(answer.get("questionId").getAsString());
        }
        // Compared as sets, so order and any repeated answer records are ignored.
        assertEquals(new HashSet<>(Arrays.asList("q2", "q3", "q4", "q5", "q6")), answered);
        assertEquals(Integer.valueOf(3), standIn.server.getStatuses().get("iv-1001"));
        // The stored copy must carry the same status the server received.
        assertEquals(3, InterviewDao.companion.getInstance().findInterviewById("iv-1001").getInterviewInfo().getStatus());
        // Passes when the folder is gone or empty.
        assertFalse(folder.exists() && folder.listFiles().length > 0);
    }

    @Test
    public void failedUploadOffersRetryAndMissingFileOffersOnlyConfirm() throws Exception {
        storeAnswered("GMIXED21");
        // Stopped before the screen is built, so its first upload attempt fails.
        standIn.stop();
        ActivityController<UploadActivity> failing = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity activity = failing.get();
        Waiting.until("the failure dialog", () -> dialogText(activity, R.id.tvMessage) != null);
        assertEquals(activity.getString(R.string.ui_result_uploadQuestionFailMessage), dialogText(activity, R.id.tvMessage));
        // The left button carries the retry title.
        assertEquals(activity.getString(R.string.ui_result_uploadQuestionFailBtnTitle), dialogText(activity, R.id.btnLeft));

        // Restarted before Retry is tapped, so the retried upload reaches the server.
        standIn.restart();
        activity.getWindow().getDecorView().findViewById(R.id.btnLeft).performClick();
        Waiting.until("the feedback screen after Retry", () -> {
            Intent intent = next(activity);
            return intent != null && intent.getComponent().getClassName().equals(FeedbackActivity.class.getName());
        });
        assertEquals(Integer.valueOf(3), standIn.server.getStatuses().get("iv-1001"));
        // Attached to the first screen before it is destroyed; a count of zero later shows that
        // this screen heard nothing of the next one's upload.
        int[] closedCalls = watchCallback(activity);
        failing.pause().stop().destroy();

        // A recording that is gone cannot be uploaded: only Confirm, which leads to the welcome screen.
        Interview quick = storeAnswered("WQUICK35");
        // assertTrue also makes sure the recording existed before it was deleted.
        assertTrue(new File(quick.getQuestions().get(0).getVideoFile().getFilePath()).delete());
        ActivityController<UploadActivity> missingScreen = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity missing = missingScreen.get();
        Waiting.until("the invalid-file dialog", () -> dialogText(missing, R.id.tvMessage) != null);
        assertEquals(missing.getString(R.string.ui_result_uploadQuestionInvalidFile), dialogText(missing, R.id.tvMessage));
        assertEquals(missing.getString(R.string.ui_alertAction_confirm), dialogText(missing, R.id.btnLeft));
        missing.getWindow().getDecorView().findViewById(R.id.btnLeft).performClick();
        // A single poll is enough here: the click starts WelcomeActivity at once.
        Intent welcome = next(missing);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // Closed, so that its uploads still under way end here and fail no later test's uploads.
        missingScreen.pause().stop().destroy();
        // The screen closed before heard nothing of the later screen's upload.
        assertEquals(0, closedCalls[0]);

        // An empty recording is no answer either: the same dialog, and the question starts over.
        Interview empty = storeAnswered("WQUICK35");
        // A zero-byte file at the same path, so the file exists but holds nothing.
        Files.write(new File(empty.getQuestions().get(0).getVideoFile().getFilePath()).toPath(), new byte[0]);
        ActivityController<UploadActivity> emptyScreen = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity emptied = emptyScreen.get();
        Waiting.until("the invalid-file dialog for an empty file", () -> dialogText(emptied, R.id.tvMessage) != null);
        assertEquals(emptied.getString(R.string.ui_result_uploadQuestionInvalidFile), dialogText(emptied, R.id.tvMessage));
        // The stored question's answer status is reset to 0, so it is asked again.
        assertEquals(0, InterviewDao.companion.getInstance().findQuestion(empty.getRawId(), empty.getQuestions().get(0).getQuestionId()).getAnswerStatus());
        emptyScreen.pause().stop().destroy();
    }

    @Test
    public void aTurnedScreenLeavesTheOldOneBehind() throws Exception {
        storeAnswered("WQUICK35");
        // With the server stopped, no upload completes while the two screens' labels are compared.
        standIn.stop();
        ActivityController<UploadActivity> screen = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity old = screen.get();
        // The view model outlives recreate, so values pushed to it after that call reach the new
        // screen.
        UploadViewModel model = ViewModelProviders.of(old).get(UploadViewModel.class);
        String before = ((TextView) old.findViewById(R.id.tvUploading)).getText().toString();
        screen.recreate();
        // 2,345,678 bytes must read as "2.3 MB", which means 1,000,000 bytes to the MB at one
        // decimal; at 1,048,576 bytes to the MB it would read 2.2.
        model.getCompletedSize().accept(2_345_678L);
        // Runs the UI updates posted to the main looper before the labels are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((TextView) screen.get().findViewById(R.id.tvUploading)).getText().toString().startsWith("2.3 MB"));
        // The old screen's label is unchanged because it no longer listens to the model.
        assertEquals(before, ((TextView) old.findViewById(R.id.tvUploading)).getText().toString());
        screen.pause().stop().destroy();
    }
}
