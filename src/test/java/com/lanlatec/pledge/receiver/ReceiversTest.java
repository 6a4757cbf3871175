/*
 * Drives the reminder and scheduling receivers under Robolectric through the app's real alarm
 * setup. Tests fire a pledge's alarm, idle the main looper so the broadcast is handled, and then
 * inspect the shadow notification and alarm managers. They check what the reminder shows, that a
 * deleted pledge loses its alarm, and that system broadcasts leave exactly one alarm per pledge.
 * They also check where the next trigger falls. Alarms are matched to pledges by their "pledge_id"
 * extra.
 */
package com.lanlatec.pledge.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanlatec.pledge.AppTestCase;
import com.lanlatec.pledge.PledgeDetailActivity_;
import com.lanlatec.pledge.R;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ReceiversTest extends AppTestCase {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Sets the pledge's alarm as the app does, lets that one go off, and counts the alarms left. */
    private static int remind(Pledge p) {
        Utils.setRepeatingAlarm(app(), p);
        // If several alarms carry the pledge's id, the last one listed is fired.
        ScheduledAlarm own = null;
        for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("pledge_id", -1) == p.getId()) {
                own = a;
            }
        }
        alarms().fireAlarm(own);
        // Firing only queues the broadcast. Idling the main looper runs the receiver before
        // anything is counted.
        shadowOf(Looper.getMainLooper()).idle();
        // For a deleted pledge, this count is expected to drop to 0 once the receiver has run.
        return alarms().getScheduledAlarms().size();
    }

    @Test
    public void reminderNotifiesOnlyWhileThePeriodIsNotKept() {
        Pledge walk = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        remind(walk);

        // The notification is looked up by the pledge's id, which serves as the notification id.
        Notification n = notifications().getNotification(walk.getId());
        assertEquals(1, notifications().size());
        assertEquals("Have you kept your pledge?", shadowOf(n).getContentTitle().toString());
        assertEquals("Did you walk today?", shadowOf(n).getContentText().toString());
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping the notification opens PledgeDetailActivity_ with the id under "pledgeId", a
        // different key from the alarm's "pledge_id".
        assertEquals(PledgeDetailActivity_.class.getName(), open.getComponent().getClassName());
        assertEquals(walk.getId(), open.getIntExtra("pledgeId", -1));

        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        keep(walk, new Date(), new Date());
        remind(walk);
        assertEquals(0, notifications().size());

        // A weekly pledge kept in the current week gets no notification. One last kept two weeks
        // ago is reminded with "this week" wording in place of "today".
        Pledge swim = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        keep(swim, weeksAgo(0), weeksAgo(0));
        remind(swim);
        assertEquals(0, notifications().size());
        Pledge row = pledge("row", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        keep(row, weeksAgo(2), weeksAgo(2));
        remind(row);
        assertEquals("Did you row this week?",
                shadowOf(notifications().getNotification(row.getId())).getContentText().toString());
    }

    @Test
    public void reminderForRemovedPledgeCancelsItsAlarm() {
        Pledge walk = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        db().deletePledge(walk);

        assertEquals(0, remind(walk));
        assertEquals(0, notifications().size());
    }

    @Test
    public void bootUpdateAndTimeChangeSetOneAlarmPerPledge() {
        Pledge daily = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        Pledge weekly = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        String[] actions = {Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
                Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED};
        for (String action : actions) {
            // Every alarm is cancelled before each action, so the count below reflects only that
            // broadcast.
            for (ScheduledAlarm a : alarms().getScheduledAlarms()) {
                ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
            }
            // Each action is sent twice. Still finding 2 alarms for 2 pledges shows that a repeat
            // replaces the alarms rather than adding more.
            for (int i = 0; i < 2; i++) {
                app().sendBroadcast(new Intent(action));
                shadowOf(Looper.getMainLooper()).idle();
            }

            List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
            assertEquals(action, 2, scheduled.size());
            for (ScheduledAlarm a : scheduled) {
                int id = shadowOf(a.operation).getSavedIntent().getIntExtra("pledge_id", -1);
                if (id == daily.getId()) {
                    // The daily case passes 0 for the weekday with a one-day interval. The weekly
                    // case passes Calendar.FRIDAY with a seven-day interval.
                    assertNext(a, 0, 7, 30, AlarmManager.INTERVAL_DAY);
                } else {
                    assertEquals(weekly.getId(), id);
                    assertNext(a, Calendar.FRIDAY, 18, 0, 7 * AlarmManager.INTERVAL_DAY);
                }
            }
        }
    }

    @Test
    public void nextTriggerSkipsTimesAndWeekdaysAlreadyPast() {
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // The reminder time is set one hour before and one hour after now. In both cases the next
        // alarm must land on that hour and minute with a daily interval.
        for (int hours : new int[] {-1, 1}) {
            Date then = new Date(System.currentTimeMillis() + hours * 3600000L);
            p.setReminderTime(hhmm.format(then));
            Utils.setRepeatingAlarm(app(), p);
            // Hour and minute are read back from the same instant in the default time zone, which
            // is also what SimpleDateFormat used.
            Calendar at = Calendar.getInstance();
            at.setTime(then);
            assertNext(alarms().peekNextScheduledAlarm(), 0, at.get(Calendar.HOUR_OF_DAY),
                    at.get(Calendar.MINUTE), AlarmManager.INTERVAL_DAY);
        }

        p.setType(PledgeType.WEEKLY);
        p.setReminderTime("12:00");
        // Each weekday in turn must schedule its next alarm on the matching Calendar day at 12:00,
        // repeating weekly.
        for (Days day : Days.values()) {
            p.setReminderDay(day);
            Utils.setRepeatingAlarm(app(), p);
            assertNext(alarms().peekNextScheduledAlarm(), day.getCaledarConstant(), 12, 0,
                    7 * AlarmManager.INTERVAL_DAY);
        }
    }
}
