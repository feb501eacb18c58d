/*
 * Checks the reminder alarms end to end under Robolectric. An interview ending five days ahead is
 * saved, set as the profile's current interview, read back and passed to scheduleAlarms, after
 * which the AlarmManager shadow must hold three RTC_WAKEUP alarms at fixed points. One alarm's
 * PendingIntent then starts LassoAlarmService, and the posted notification's title, text and tap
 * target are checked. Last, cancelAlarms must empty the schedule. Every step shares the app's
 * AlarmManager and NotificationManager shadows, so the steps must run in this order within one
 * test.
 */
package com.bramelor.newlassov2;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bramelor.newlassov2.core.api.model.Interview;
import com.bramelor.newlassov2.core.api.model.InterviewInfo;
import com.bramelor.newlassov2.model.AppProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.server.dao.AppProfileDao;
import app.server.dao.InterviewDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "not uploaded" reminders: three alarms from the stored interview's end time, and an alarm's
 * start of the service posting notification 7077 that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class LassoAlarmServiceTest {

    /**
     * Returns 09:00:00 of the given day in epoch seconds. The day is cloned so the caller's
     * Calendar stays unchanged, and milliseconds need no clearing because the division by 1000
     * drops them.
     */
    private static long nineAm(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    @Test
    public void alarmsFollowTheEndTimeAndOneFiringPostsTheReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The interview ends at noon five days from now, in the server's end time format.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, 5);
        end.set(Calendar.HOUR_OF_DAY, 12);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        Interview interview = new Interview();
        InterviewInfo info = new InterviewInfo();
        info.setInterviewId("iv-1002");
        // The pattern ends in a numeric zone offset, so the stored end time carries the device's
        // zone along with the noon time.
        info.setEndTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(end.getTime()));
        interview.setInterviewInfo(info);
        InterviewDao.companion.getInstance().saveInterview(interview);
        AppProfile profile = AppProfileDao.companion.getInstance().loadAppProfile();
        profile.setCurrentInterview(interview);
        AppProfileDao.companion.getInstance().saveAppProfile(profile);

        // Taken just before scheduling so the one-minute alarm can be compared with a 2 s
        // tolerance, which also absorbs the rounding from dividing milliseconds by 1000.
        long now = System.currentTimeMillis();
        // The scheduler is given the interview as read back through AppProfileDao, not the local
        // object built above.
        Interview stored = AppProfileDao.companion.getInstance().loadAppProfile().getCurrentInterview();
        LassoAlarmService.Companion.scheduleAlarms(stored, app);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<Long> seconds = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            seconds.add(alarm.getTriggerAtMs() / 1000);
        }
        // Sorting makes the check independent of the order the shadow keeps alarms in. For a run
        // on day D the expected list is now + 60 s, D+1 at 09:00, then D+4 at 09:00, which is the
        // day before the noon end on D+5.
        Collections.sort(seconds);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar dayBeforeEnd = (Calendar) end.clone();
        dayBeforeEnd.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(3, seconds.size());
        assertTrue("in a minute: " + seconds.get(0), Math.abs(seconds.get(0) - (now / 1000 + 60)) <= 2);
        assertEquals(nineAm(tomorrow), (long) seconds.get(1));
        assertEquals(nineAm(dayBeforeEnd), (long) seconds.get(2));

        // An alarm starts the service with its intent, which posts the reminder.
        ShadowAlarmManager.ScheduledAlarm first = alarms.getNextScheduledAlarm();
        // Only the PendingIntent's kind matters here, so whichever alarm the shadow hands back
        // serves. Its saved intent is replayed through buildService as if the alarm had fired.
        assertTrue(shadowOf(first.operation).isService());
        Intent fired = shadowOf(first.operation).getSavedIntent();
        // startCommand(0, 1) passes no flags and start id 1. Idling the main looper afterwards
        // lets any work the service posted run before the notification is read.
        Robolectric.buildService(LassoAlarmService.class, fired).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7077);
        assertNotNull(notification);
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.RM_VideoInterviewNotBeenUploaded), notification.extras.getString(Notification.EXTRA_TEXT));
        // The tap target must be an activity PendingIntent whose component equals the package's
        // launch activity, and that component must not be null.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), opens.getComponent());
        assertNotNull(opens.getComponent());

        // Cancelling takes all three away.
        LassoAlarmService.Companion.cancelAlarms(stored, app);
        // cancelAlarms gets the same stored interview that scheduled the alarms, so it has to
        // match all three of them and leave none behind.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
