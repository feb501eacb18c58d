/*
 * Runs IntroductionActivity with the standIn server's GMIXED21 interview stored and RxJava's
 * computation scheduler replaced by a TestScheduler, so idle() moves both the main looper and the
 * click throttle forward one second. launch() builds the screen, marks its window visible so
 * layout transitions run, and idles. The main test sets the battery and Wi-Fi state, checks the
 * summary texts, closes and reopens the job card, enables Agree through the consent checkbox, and
 * follows Agree to the guide, the free-space dialog and the interview, then the privacy link. The
 * last test checks that a recreated screen takes the view model's updates and the old one does
 * not.
 */
package com.bramelor.newlassov2.activity.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.bramelor.newlassov2.R;
import com.bramelor.newlassov2.activity.interview.InterviewActivity;
import com.bramelor.newlassov2.viewModel.IntroductionViewModel;
import com.bramelor.newlassov2.viewModel.InviteViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import androidx.lifecycle.ViewModelProviders;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.config.AppConfig;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import testsupport.StandInServer;
import testsupport.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The introduction of GMIXED21 as InviteViewModel stores it: the summary, the job card closing and
 * opening, the consent checkbox and Agree (consent and status 2 sent, then the guide on first use,
 * the interview afterwards, or the free-space dialog on a full disk), and the privacy link shown
 * in JobDetailActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
    /**
     * Serves GMIXED21 and records the consent and status that Agree sends.
     */
    @Rule
    public StandInServer standIn = new StandInServer();

    /** The computation scheduler: the buttons' 500 ms click throttle runs on it, and idle() moves it on. */
    private static final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() {
        // Every request for the computation scheduler gets clock; this has to happen before any
        // screen subscribes, or its throttle runs on a real scheduler.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // Restores RxJava's own schedulers so other test classes are unaffected.
        RxJavaPlugins.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // One second covers the 500 ms throttle on both the main looper and the scheduler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
    }

    private static IntroductionActivity launch() {
        IntroductionActivity activity = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        // The window manager reports the window visible, as on a device; layout transitions run
        // only in a visible window.
        ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Lets the first layout and any throttled work settle before the test reads the views.
        idle();
        return activity;
    }

    @Test
    public void summaryJobCardConsentAndNextScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Device input: battery at 80 %, on Wi-Fi.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Reports a connected Wi-Fi network as the active one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // Stores GMIXED21 as the invite screen would, before any introduction screen is built.
        standIn.load("GMIXED21");

        IntroductionActivity first = launch();
        assertEquals("Northwind Shipping", text(first, R.id.tvCompanyTitle));
        assertEquals("Logistics Coordinator", text(first, R.id.tvOpening));
        assertTrue(text(first, R.id.tvExpired).endsWith("2099-12-31 23:59"));
        // Only the leading number is checked, so the unit wording can change.
        assertTrue(text(first, R.id.tvInterviewTimeSubTitle).startsWith("4 "));
        assertTrue(text(first, R.id.tvQuestionCountSubTitle).startsWith("2 "));

        // The job card opens with the job's HTML, closes, and opens again.
        WebView jobWeb = first.findViewById(R.id.webViewJob);
        View btnClose = first.findViewById(R.id.btnJobWebClose);
        // Kept to show later that reopening the card loads the page again instead of keeping the
        // old load.
        Object shownAtStart = shadowOf(jobWeb).getLastLoadDataWithBaseURL();
        assertTrue(shadowOf(jobWeb).getLastLoadDataWithBaseURL().data.contains("Logistics Coordinator at Northwind Shipping"));
        btnClose.performClick();
        idle();
        assertEquals(View.GONE, jobWeb.getVisibility());
        // Closing also loads about:blank, so the job page does not stay loaded in the hidden view.
        assertEquals("about:blank", shadowOf(jobWeb).getLastLoadedUrl());
        first.findViewById(R.id.jobWebView).performClick();
        idle();
        assertEquals(View.VISIBLE, btnClose.getVisibility());
        assertEquals(View.VISIBLE, jobWeb.getVisibility());
        // A different load record proves the reopen loaded the page again.
        assertNotSame(shownAtStart, shadowOf(jobWeb).getLastLoadDataWithBaseURL());
        assertTrue(shadowOf(jobWeb).getLastLoadDataWithBaseURL().data.contains("Logistics Coordinator at Northwind Shipping"));
        btnClose.performClick();
        idle();

        // Agree waits for the checkbox; then consent and status 2 go out and the guide opens.
        View agree = first.findViewById(R.id.btnAgree);
        assertEquals(View.VISIBLE, agree.getVisibility());
        // Agree is shown but stays disabled until the consent checkbox is ticked.
        assertFalse(agree.isEnabled());
        first.findViewById(R.id.ckbPrivacy).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();
        // The consent and status requests run before the next screen starts, so waiting for that
        // screen is enough before checking the server.
        Waiting.until("the next screen", () -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals(Boolean.TRUE, standIn.server.getConsents().get("iv-1001"));
        assertEquals(Integer.valueOf(2), standIn.server.getStatuses().get("iv-1001"));
        // Still the first use, so Agree leads to the guide and not the interview.
        assertEquals(SlideGuideActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        // First use over, with a full disk (the files dir's volume reports no free space): the
        // free-space dialog shows, and Close leaves the user here.
        AppConfig.Companion.getInstance().clearFirstUse();
        IntroductionActivity full = launch();
        // The files dir is swapped after the click, so the space check that shows the dialog sees
        // the swapped directory.
        full.findViewById(R.id.btnAgree).performClick();
        File files = app.getFilesDir();
        File kept = new File(files.getParentFile(), "files-kept");
        assertTrue(files.renameTo(kept));
        // A symbolic link to a path that does not exist takes the files dir's place, so its volume
        // reports no free space.
        Files.createSymbolicLink(files.toPath(), new File(files.getParentFile(), "no-volume").toPath());
        try {
            Waiting.until("the free-space dialog", () -> full.getWindow().getDecorView().findViewById(R.id.tvMessage) != null);
            View decor = full.getWindow().getDecorView();
            // Only the "95 mb" part of the message is checked, not its full wording.
            assertTrue(((TextView) decor.findViewById(R.id.tvMessage)).getText().toString().contains("95 mb"));
            // The left button closes the dialog.
            decor.findViewById(R.id.btnLeft).performClick();
            idle();
            assertNull(decor.findViewById(R.id.tvMessage));
            // Closing leaves the user on this screen: no activity was started.
            assertNull(shadowOf(full).getNextStartedActivity());
        } finally {
            // Runs even if an assert above fails, so the real files dir always comes back for the
            // steps and tests after it.
            Files.delete(files.toPath());
            assertTrue(kept.renameTo(files));
        }

        // With room on the disk Agree opens the interview; the privacy description opens
        // JobDetailActivity, which loads the policy link.
        IntroductionActivity ready = launch();
        // With first use cleared and room on the disk, Agree now opens the interview.
        ready.findViewById(R.id.btnAgree).performClick();
        Waiting.until("the interview", () -> shadowOf(ready).peekNextStartedActivity() != null);
        assertEquals(InterviewActivity.class.getName(), shadowOf(ready).getNextStartedActivity().getComponent().getClassName());
        ready.findViewById(R.id.tvPrivacyDesc).performClick();
        Intent policy = shadowOf(ready).getNextStartedActivity();
        assertEquals(JobDetailActivity.class.getName(), policy.getComponent().getClassName());
        // Built from the intent the screen started, so it gets the same extras, including the link
        // to load.
        JobDetailActivity detail = Robolectric.buildActivity(JobDetailActivity.class, policy).setup().get();
        // The web view loads the interview's privacy link.
        assertEquals("https://portal.example/privacy", shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aTurnedScreenLeavesTheOldOneBehind() {
        standIn.load("GMIXED21");
        ActivityController<IntroductionActivity> screen = Robolectric.buildActivity(IntroductionActivity.class).setup();
        IntroductionActivity old = screen.get();
        IntroductionViewModel model = ViewModelProviders.of(old).get(IntroductionViewModel.class);
        // Recreate destroys the old activity and builds a new one on the same view model.
        screen.recreate();
        // accept pushes a new title to the relay the screens observe.
        model.getJobTitle().accept("Night Dispatcher");
        assertEquals("Night Dispatcher", text(screen.get(), R.id.tvOpening));
        // The old screen keeps its first title because it stopped observing when it was destroyed.
        assertEquals("Logistics Coordinator", text(old, R.id.tvOpening));
    }
}
