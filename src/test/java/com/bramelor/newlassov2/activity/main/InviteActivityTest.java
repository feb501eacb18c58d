/*
 * Runs InviteActivity against the standIn server's interview codes. submit() opens a new screen,
 * types a code, taps Submit and idles the main looper, and alertMessage reads any alert on screen.
 * Each code leads to one outcome: the permission guide and then IntroductionActivity,
 * UploadActivity for a finished interview, an error dialog, or the no-network dialog once the
 * server is stopped. Another test pushes an API error through RetrofitFactory's handlers and
 * follows the restart intent back to the screen. The last tests cover observers after recreate and
 * destroy, the privacy text's spans, PermissionGuide answering two waiting requests, and
 * AlertDialog's custom views.
 */
package com.bramelor.newlassov2.activity.main;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.UploadActivity;
import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.viewModel.InviteViewModel;

import androidx.lifecycle.ViewModelProviders;

import app.interview.api.InterviewService;
import app.server.dao.AppProfileDao;
import app.ui.dialog.AlertDialog;
import app.ui.volume.PermissionGuide;
import io.reactivex.observers.TestObserver;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The invitation screen: a typed code loads its interview (or shows its error), and an API error
 * that ErrorHandler forwards brings the user back to it with that error's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteActivityTest {

    /**
     * Serves the codes used here; stop() takes it offline for the no-network case.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /**
     * The idle runs work that the screen posts while starting, such as a dialog from the intent's
     * extras, before the activity is returned.
     */
    private static InviteActivity open(Intent intent) {
        ActivityController<InviteActivity> controller = Robolectric.buildActivity(InviteActivity.class, intent);
        InviteActivity activity = controller.setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static InviteActivity submit(String code) {
        // Every submit builds a new screen, so each code is checked on its own activity.
        InviteActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
        ((EditText) activity.findViewById(R.id.editCode)).setText(code);
        activity.findViewById(R.id.btnSubmit).performClick();
        // Runs the click's posted work before the caller checks the outcome.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Grants camera and microphone and the battery exemption in the shadows; the guide only sees
     * them once it is refreshed.
     */
    private static void grantAll() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The text of the alert on screen, or null while none is up. */
    private static String alertMessage(InviteActivity activity) {
        // Searched from the decor view, so it finds the alert's message wherever the alert
        // attaches it in the window.
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.tvMessage);
        return message == null || !message.isShown() ? null : message.getText().toString();
    }

    @Test
    public void codeLoadsInterviewAfterPermissionsAndOpensIntroduction() {
        InviteActivity activity = submit("GMIXED21");

        // The permission guide is up; the user grants camera, microphone and the battery
        // exemption, taps one of its buttons to refresh it, then Next.
        View decor = activity.getWindow().getDecorView();
        View camera = decor.findViewById(R.id.btnRequestCamera);
        // Nothing is granted yet, so the guide appears after Submit.
        assertNotNull("permission guide shown", camera);
        View next = decor.findViewById(R.id.btnLeft);
        // Next stays disabled while any grant is missing.
        assertFalse(next.isEnabled());
        grantAll();
        camera.performClick();
        next.performClick();

        Waiting.until("IntroductionActivity", () -> {
            Intent started = shadowOf(activity).peekNextStartedActivity();
            return started != null && IntroductionActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // The loaded interview is stored as the profile's current one before the introduction
        // opens.
        Interview current = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview();
        assertEquals("iv-1001", current.getInterviewInfo().getInterviewId());
        // GMIXED21 carries six questions.
        assertEquals(6, current.getQuestions().size());
    }

    @Test
    public void eachCodeReachesItsOutcome() {
        // An empty code does nothing: no guide, no alert and no next screen, as the three checks
        // show.
        InviteActivity empty = submit("");
        assertNull(empty.getWindow().getDecorView().findViewById(R.id.btnRequestCamera));
        assertNull(alertMessage(empty));
        assertNull(shadowOf(empty).getNextStartedActivity());

        // Granted first, so the codes below get past the guide without it showing.
        grantAll();
        InviteActivity done = submit("GDONE314");
        Waiting.until("UploadActivity", () -> {
            Intent started = shadowOf(done).peekNextStartedActivity();
            return started != null && UploadActivity.class.getName().equals(started.getComponent().getClassName());
        });
        // Consumes the upload intent so it is not counted against the next code.
        shadowOf(done).getNextStartedActivity();

        // Each code with the alert text it must show; GNOSUCH1 shows the same text as an ended
        // interview.
        String[][] dialogs = {
                {"GCLOSED4", "This interview is closed."},
                {"GENDED77", "This interview has ended."},
                {"GNOSUCH1", "This interview has ended."},
        };
        for (String[] codeAndText : dialogs) {
            InviteActivity activity = submit(codeAndText[0]);
            Waiting.until(codeAndText[0] + " dialog", () -> alertMessage(activity) != null);
            assertEquals(codeAndText[0], codeAndText[1], alertMessage(activity));
            assertNull(codeAndText[0], shadowOf(activity).getNextStartedActivity());
            // An error keeps the user on the screen; it does not finish.
            assertFalse(activity.isFinishing());
        }

        // With the server down, the request fails and the no-network alert is shown instead of an
        // interview error.
        standIn.stop();
        InviteActivity offline = submit("GMIXED21");
        Waiting.until("no-network dialog", () -> alertMessage(offline) != null);
        assertEquals(offline.getString(R.string.ui_alertMessage_noNetworking), alertMessage(offline));
    }

    @Test
    public void forwardedApiErrorRestartsAtInviteWithItsDialog() {
        Application app = RuntimeEnvironment.getApplication();
        InterviewService service = RetrofitFactory.createRetrofit().create(InterviewService.class);
        // handleResult then handleErrors wrap the request; subscribing without callbacks still
        // runs it, and the error is forwarded as a restart of InviteActivity from the application.
        RetrofitFactory.handleErrors(RetrofitFactory.handleResult(service.getInterview("6", "GENDED77"))).subscribe();

        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), restart.getComponent().getClassName());
        // -1 as the default makes a missing extra fail the check.
        assertEquals(99206, restart.getIntExtra(InviteActivity.SHOW_ERROR_KEY, -1));

        // The restarted screen reads the error code from its intent and shows the matching alert
        // during open's idle.
        InviteActivity activity = open(restart);
        assertEquals("This interview has ended.", alertMessage(activity));
    }

    /** Turning the screen keeps the app open; a closed screen no longer listens to the view model. */
    @Test
    public void aTurnedScreenStaysAndAClosedOneStopsListening() {
        ActivityController<InviteActivity> screen = Robolectric.buildActivity(InviteActivity.class).setup();
        InviteActivity old = screen.get();
        InviteViewModel model = ViewModelProviders.of(old).get(InviteViewModel.class);
        screen.recreate();
        // Recreating the activity for a turn must not finish it.
        assertFalse(old.isFinishing());
        screen.pause().stop().destroy();
        // After destroy, the screen has left both relays.
        assertFalse(model.getErrorRelay().hasObservers());
        assertFalse(model.getClosedRelay().hasObservers());
    }

    @Test
    public void privacyPartsKeepTheirStyleAndGuideAndAlertKeepTheirViews() {
        InviteActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), InviteActivity.class));
        // The subtitle carries its own color and size only, not the title's as well.
        Spanned privacy = (Spanned) ((TextView) activity.findViewById(R.id.tvPrivacy)).getText();
        // The title is followed by one separator character, so the subtitle begins at title length
        // plus one; a 10-character title puts it at 11.
        int subtitle = activity.getString(R.string.ui_invite_privacyTitle).length() + 1;
        // Exactly one span of each kind overlaps the subtitle, so the title's spans do not reach
        // into it.
        assertEquals(1, privacy.getSpans(subtitle, privacy.length(), ForegroundColorSpan.class).length);
        assertEquals(1, privacy.getSpans(subtitle, privacy.length(), AbsoluteSizeSpan.class).length);

        // Asked twice while a grant is missing, the guide answers both after its Next.
        PermissionGuide guide = new PermissionGuide(activity);
        // Both requests are made while grants are missing, so both stay pending until the guide
        // closes.
        TestObserver<Boolean> first = guide.requestPermissions().test();
        TestObserver<Boolean> second = guide.requestPermissions().test();
        // Lets the guide appear before the grants are made.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        grantAll();
        decor.findViewById(R.id.btnRequestCamera).performClick();
        decor.findViewById(R.id.btnLeft).performClick();
        // Both observers receive true once Next is tapped.
        first.assertValue(true);
        second.assertValue(true);

        // A replaced or cleared custom view leaves the alert; a message set after one is shown.
        AlertDialog alert = new AlertDialog(activity);
        View a = new View(activity);
        View b = new View(activity);
        alert.setCustomView(a);
        // Replacing a's custom view with b detaches a from the alert.
        alert.setCustomView(b);
        assertNull(a.getParent());
        // Passing null removes the current custom view.
        alert.setCustomView(null);
        assertNull(b.getParent());
        alert.setCustomView(a);
        // The message is set after a custom view is in place and must still be shown.
        alert.setMessage("Recorded");
        alert.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Recorded", alertMessage(activity));
    }
}
