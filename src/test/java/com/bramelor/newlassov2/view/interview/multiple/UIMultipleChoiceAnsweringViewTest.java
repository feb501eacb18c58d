/*
 * Runs InterviewActivity under Robolectric on GMIXED21 from the StandInServer. Before the activity
 * is built, each test saves question states through InterviewDao so the screen opens on the choice
 * questions. It also makes RxJava's computation scheduler a TestScheduler, so the countdown moves
 * only when the test advances that clock. Answers are checked by reading what the server received
 * (sent), because they are posted off the main thread. The order is load, then DAO edits, then the
 * clock, then the activity: the scheduler handler only applies to schedulers asked for after it is
 * set.
 */
package com.bramelor.newlassov2.view.interview.multiple;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;
import com.bramelor.newlassov2.core.api.model.Question;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.server.dao.AppProfileDao;
import app.server.dao.InterviewDao;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import testsupport.InterviewScreen;
import testsupport.StandInServer;
import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * GMIXED21's choice questions (30 s each, its earlier items done): the single choice answered with
 * Next, then two options of the multiple choice chosen when the time runs out.
 */
@RunWith(RobolectricTestRunner.class)
public class UIMultipleChoiceAnsweringViewTest {
    /**
     * Starts the server before each test and stops it after, so every test begins from the sample
     * data.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Virtual time: work scheduled on it runs only when advanceTimeBy is called, so the question
     * limits pass only when a test says so.
     */
    private final TestScheduler clock = new TestScheduler();

    @After
    public void resetClock() {
        // Removes the computation-scheduler handler so the next test's timers do not stay on this
        // test's frozen clock.
        RxJavaPlugins.reset();
    }

    /** The option ids the stand-in accepted for the question, or null while none came. */
    private List<String> sent(String questionId) {
        // Scans every answer the server got; the first one listed with this questionId wins, so a
        // repeated send shows only the first.
        for (JsonObject answer : standIn.server.getAnswers()) {
            if (questionId.equals(answer.get("questionId").getAsString())) {
                List<String> ids = new ArrayList<>();
                // Keeps the options in request order, which the assertions compare against; for
                // example, the multiple-choice answer must come out as [q6-o1, q6-o3].
                for (JsonElement option : answer.getAsJsonArray("options")) {
                    ids.add(option.getAsJsonObject().get("optionId").getAsString());
                }
                return ids;
            }
        }
        // Null rather than an empty list, so a caller can tell "not sent yet" from "sent with no
        // options".
        return null;
    }

    @Test
    public void savesAndSendsTheChosenOptionsUntilTheTimeRunsOut() {
        standIn.load("GMIXED21");
        // The current interview's raw id keys every DAO lookup; it exists only once load() has
        // returned.
        String rawId = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview().getRawId();
        // Saving status 2 for q2–q4 makes the activity open on q5, the single choice.
        for (String id : new String[]{"q2", "q3", "q4"}) {
            Question done = InterviewDao.companion.getInstance().findQuestion(rawId, id);
            done.setAnswerStatus(2);
            InterviewDao.companion.getInstance().saveQuestion(done);
        }
        // Must come before the activity is built, or the question timer would be made on the real
        // computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);

        InterviewActivity activity = Robolectric.buildActivity(InterviewActivity.class).setup().get();
        ViewGroup content = activity.findViewById(R.id.parentContent);

        // Single choice: Next waits for an option; the chosen one is sent for q5.
        View single = content.getChildAt(0);
        ViewGroup options = single.findViewById(R.id.vMCOptions);
        // Checks that the expected option text is third before that child is clicked.
        assertEquals("1 to 3", ((TextView) options.getChildAt(2)).getText().toString());
        View next = single.findViewById(R.id.btnMCGoNext);
        assertFalse(next.isEnabled());
        options.getChildAt(2).performClick();
        assertTrue(next.isEnabled());
        next.performClick();
        // The answer leaves on a background thread, so the test polls the server instead of
        // asserting right after the click.
        Waiting.until("q5's answer at the server", () -> sent("q5") != null);
        assertEquals(List.of("q5-o2"), sent("q5"));

        // Multiple choice: two options chosen, then the 30 s run out.
        Waiting.until("the multiple choice", () -> sent("q5") != null && content.getChildAt(0) instanceof UIMultipleChoiceAnsweringView
                && ((ViewGroup) content.getChildAt(0).findViewById(R.id.vMCOptions)).getChildCount() == 9);
        // Fetched again because the earlier options belonged to the single-choice view, which the
        // multiple choice replaced as child 0 once its nine options were laid out.
        options = content.getChildAt(0).findViewById(R.id.vMCOptions);
        options.getChildAt(0).performClick();
        options.getChildAt(4).performClick();
        // Moves virtual time one second past the 30 s limit, with no real waiting.
        clock.advanceTimeBy(31, TimeUnit.SECONDS);
        // The times-up title shows that the timeout path ran, not Next; the two options must still
        // reach the server.
        Waiting.until("the times-up dialog", () -> {
            TextView title = activity.getWindow().getDecorView().findViewById(R.id.tvAlertTitle);
            return title != null && activity.getString(R.string.ui_interview_multiplechoice_timesup).equals(title.getText().toString());
        });
        Waiting.until("q6's answer at the server", () -> sent("q6") != null);
        assertEquals(List.of("q6-o1", "q6-o3"), sent("q6"));
    }

    /** GMIXED21 with only q5 left to answer, on the stand-in clock; q5 has the seconds already spent. */
    private ActivityController<InterviewActivity> onlyQ5(int secondsSpent) {
        standIn.load("GMIXED21");
        String rawId = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview().getRawId();
        // q6 is saved as done as well, so q5 is the last question left.
        for (String id : new String[]{"q2", "q3", "q4", "q5", "q6"}) {
            Question question = InterviewDao.companion.getInstance().findQuestion(rawId, id);
            if (id.equals("q5")) {
                // Seconds already spent go into the answered count; 10 leaves 20 of q5's 30 s.
                question.setAnsweredCount(secondsSpent);
            } else {
                question.setAnswerStatus(2);
            }
            InterviewDao.companion.getInstance().saveQuestion(question);
        }
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        // Returns the controller so a test can drive the lifecycle further (pause, stop, destroy).
        return Robolectric.buildActivity(InterviewActivity.class).setup();
    }

    private void tick(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        // Advancing the clock only runs the timer's scheduled work; idle() then runs what that
        // work posted to the main looper, so the TextView is up to date.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theTimerStopsWhenTheLastQuestionIsDoneWithNext() {
        InterviewActivity activity = onlyQ5(0).get();
        View view = InterviewScreen.shown(activity);
        TextView timer = view.findViewById(R.id.tvMCTimer);
        ((ViewGroup) view.findViewById(R.id.vMCOptions)).getChildAt(2).performClick();
        // Five seconds first, so the timer text has moved away from its starting value.
        tick(5);
        view.findViewById(R.id.btnMCGoNext).performClick();
        Waiting.until("q5's answer at the server", () -> sent("q5") != null);
        String shown = timer.getText().toString();
        // Forty seconds is past the 30 s limit, so a countdown still running would have changed
        // the text.
        tick(40);
        assertEquals(shown, timer.getText().toString());
    }

    @Test
    public void aResumedQuestionHasOnlyItsRemainingTime() {
        InterviewActivity activity = onlyQ5(10).get();
        // 10 s spent plus 20 s ticked reaches 30 s, so the times-up dialog must appear. A
        // countdown that restarted at the full 30 s would still have 10 s left, and dialog() would
        // time out because the clock no longer moves.
        tick(20);
        InterviewScreen.dialog(activity, activity.getString(R.string.ui_interview_multiplechoice_timesup));
    }

    @Test
    public void theTimerStopsWhenTheScreenGoesAway() {
        ActivityController<InterviewActivity> screen = onlyQ5(0);
        TextView timer = InterviewScreen.shown(screen.get()).findViewById(R.id.tvMCTimer);
        tick(5);
        // Takes the activity down; the timer TextView reference can still be read afterwards.
        screen.pause().stop().destroy();
        String shown = timer.getText().toString();
        // Past the 30 s limit, so a timer surviving destroy would have changed the text.
        tick(40);
        assertEquals(shown, timer.getText().toString());
    }
}
