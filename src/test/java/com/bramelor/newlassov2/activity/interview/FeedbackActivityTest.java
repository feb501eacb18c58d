/*
 * Runs FeedbackActivity over the interview the StandInServer rule loads for code GMIXED21, then
 * checks the contact card and the intent each tap starts. The taps run in sequence against one
 * ShadowActivity, whose getNextStartedActivity consumes each intent, so every assertion sees only
 * the intent from the tap just made. The shared AppConfig's finish count is read before and after
 * the rate button to show that one tap counts once.
 */
package com.bramelor.newlassov2.activity.interview;

import android.content.Intent;
import android.widget.TextView;

import app.config.AppConfig;
import app.server.dao.AppProfileDao;

import com.bramelor.newlassov2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import testsupport.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The end of the flow: the loaded interview's contact card, its email and phone rows, and "rate us". */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    @Rule
    public StandInServer standIn = new StandInServer();

    @Test
    public void showsTheContactAndStartsMailDialerAndStore() {
        standIn.load("GMIXED21");

        ActivityController<FeedbackActivity> screen = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity activity = screen.get();
        assertEquals("Northwind Shipping", ((TextView) activity.findViewById(R.id.tvCompanyTitle)).getText().toString());
        assertEquals("Recruiting Team", ((TextView) activity.findViewById(R.id.tvContact)).getText().toString());
        // Alpha 1 means the email row is drawn fully opaque.
        assertEquals(1f, activity.findViewById(R.id.contactRowEmail).getAlpha(), 0f);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.tvContactEmail).performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the recipients travel as a
        // String array in EXTRA_EMAIL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"recruiting@company.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        activity.findViewById(R.id.tvContactPhone).performClick();
        Intent dial = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // getSchemeSpecificPart drops the scheme, leaving the number exactly as written.
        assertEquals("+1 555 0100", dial.getData().getSchemeSpecificPart());

        // instanceHolder.getValue() yields the shared AppConfig the activity also updates. The
        // count must start at 0 for the later check of 1 to mean a single counted tap.
        AppConfig config = (AppConfig) AppConfig.instanceHolder.getValue();
        assertEquals(0, config.getFinishCount());
        screen.pause().resume(); // each resume binds the button again: one tap must still act once
        activity.findViewById(R.id.btnEva).performClick();
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.bramelor.newlassov2", store.getDataString());
        // No second intent may be queued and the count must rise by exactly one, even after the
        // extra resume.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(1, config.getFinishCount());
    }
}
