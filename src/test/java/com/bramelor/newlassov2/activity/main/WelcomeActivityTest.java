/*
 * Exercises the list of stored interviews. Two interviews are loaded through InviteActivity, the
 * splash screen is expected to route to WelcomeActivity, and tapping each row leads to
 * IntroductionActivity or UploadActivity, depending on state. Changing the server status between
 * taps shows that a tapped interview is fetched again: the same row then yields the ended dialog
 * instead of a new screen. Further tests open the list with an error extra and check that
 * destroying the screen removes its observers from the view model's relays. Started activities and
 * dialogs are awaited with Waiting.until rather than asserted at once.
 */
package com.bramelor.newlassov2.activity.main;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.SplashActivity;
import com.bramelor.newlassov2.activity.interview.UploadActivity;
import com.bramelor.newlassov2.core.api.service.InterviewStatusRequest;
import com.bramelor.newlassov2.viewModel.WelcomeViewModel;

import app.interview.api.InterviewService;
import app.server.dao.AppProfileDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testsupport.StandInServer;
import testsupport.Waiting;
import app.server.RetrofitFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list of stored interviews: the app starts there when interviews are stored, and a tapped one
 * is fetched again and leads to the introduction, the upload or the dialog of its state.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public StandInServer standIn = new StandInServer();

    /** What the server now holds for the interview, as the app's own request sets it. */
    private static void serverStatus(String interviewId, int status) {
        // Goes through the same Retrofit InterviewService the app uses, and blockingFirst waits
        // for the first response, so the new status is in place before the next step runs.
        RetrofitFactory.createRetrofit().create(InterviewService.class)
                .setInterviewStatus("1", new InterviewStatusRequest(interviewId, status)).blockingFirst();
    }

    private static Intent nextStarted(Activity from, Class<?> expected) {
        // Peek leaves the intent queued while waiting; get then takes it, so a later call sees
        // only the activity started after it.
        Waiting.until(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // Only the component class name is compared and extras are not checked; the intent is
        // returned so callers can build the next activity from it.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /**
     * Waiting for the next screen after submitting the code confirms that the interview was loaded
     * before the list is read.
     */
    private static void loadThroughInvite(String code, Class<?> next) {
        InviteActivity invite = Robolectric.buildActivity(InviteActivity.class).setup().get();
        ((EditText) invite.findViewById(R.id.editCode)).setText(code);
        invite.findViewById(R.id.btnSubmit).performClick();
        nextStarted(invite, next);
    }

    /**
     * Only rows currently attached to the RecyclerView are searched, matched by their company
     * title; a row that is not laid out is not found, and the error names the company.
     */
    private static View row(RecyclerView list, String company) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (company.equals(((TextView) row.findViewById(R.id.tvCompanyTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(company + " not listed");
    }

    private static String alertMessage(Activity activity) {
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.tvMessage);
        // Null when the message view is absent or not shown, so callers can wait until a dialog is
        // actually visible.
        return message == null || !message.isShown() ? null : message.getText().toString();
    }

    @Test
    public void storedInterviewsAreListedAndATapLeadsToIntroductionUploadOrEndedDialog() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        serverStatus("iv-1003", 2); // all answered, not yet finished: still active
        // The two invites lead to different screens, which shows that the two interviews are in
        // different states before they are listed.
        loadThroughInvite("GMIXED21", IntroductionActivity.class);
        loadThroughInvite("GDONE314", UploadActivity.class);

        // Launched as a main intent, the splash screen is expected to start WelcomeActivity
        // because interviews are now stored; that intent then builds the list screen.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, nextStarted(splash, WelcomeActivity.class)).setup().get();
        RecyclerView list = welcome.findViewById(R.id.listInterview);
        // Waits for exactly two rows; any other count keeps waiting.
        Waiting.until("both listed", () -> list.getChildCount() == 2);
        assertEquals("Logistics Coordinator", ((TextView) row(list, "Northwind Shipping").findViewById(R.id.tvOpening)).getText().toString());
        assertEquals("Lab Assistant", ((TextView) row(list, "Fabrikam Labs").findViewById(R.id.tvOpening)).getText().toString());

        row(list, "Northwind Shipping").performClick();
        nextStarted(welcome, IntroductionActivity.class);
        // The tap makes the tapped interview the profile's current interview, which is what the
        // introduction works on.
        assertEquals("iv-1001", AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview().getInterviewInfo().getInterviewId());

        row(list, "Fabrikam Labs").performClick();
        nextStarted(welcome, UploadActivity.class);

        serverStatus("iv-1001", 5); // the server now reports it ended
        // The same row that opened the introduction before now gives the ended message and starts
        // nothing, so the tap uses the refetched status and not the stored one.
        row(list, "Northwind Shipping").performClick();
        Waiting.until("ended dialog", () -> alertMessage(welcome) != null);
        assertEquals(welcome.getString(R.string.ui_alertMessage_apierror_99206), alertMessage(welcome));
        assertEquals(null, shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void startedWithAnInterviewErrorShowsItsDialog() {
        // The error code arrives as an extra under InviteActivity.SHOW_ERROR_KEY, and the screen
        // shows the dialog for that code as it opens.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra(InviteActivity.SHOW_ERROR_KEY, 99206);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        Waiting.until("error dialog", () -> alertMessage(welcome) != null);
        assertEquals("This interview has ended.", alertMessage(welcome));
    }

    @Test
    public void aClosedListStopsListeningToItsViewModel() {
        ActivityController<WelcomeActivity> screen = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // ViewModelProviders.of on the activity returns the activity's own stored instance, so
        // this is the same model the screen observes.
        WelcomeViewModel model = ViewModelProviders.of(screen.get()).get(WelcomeViewModel.class);
        // Pause, stop and destroy run in lifecycle order; after destroy, neither relay may still
        // hold an observer.
        screen.pause().stop().destroy();
        assertFalse(model.getInterviewCountRelay().hasObservers());
        assertFalse(model.getFailureRelay().hasObservers());
    }
}
