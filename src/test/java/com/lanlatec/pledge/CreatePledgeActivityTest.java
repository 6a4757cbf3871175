/*
 * Drives the pledge-creation screen under Robolectric and checks what a tap on the pledge button
 * leaves behind: the stored row, the scheduled alarm and the next screen. Each test reaches the
 * screen either by following MainActivity_ on an empty database or by building it directly. It
 * types into the two fields through fill, then reads the outcome back through the shared database
 * helper and the shadow alarm manager. Pledges are looked up by ids 1 and 2 because every test
 * starts from a fresh database.
 */
package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class CreatePledgeActivityTest extends AppTestCase {

    /**
     * setText replaces the whole field, so one screen can be reused for every input in the
     * validation test.
     */
    private static void fill(CreatePledgeActivity a, String text, String time) {
        ((EditText) a.findViewById(R.id.pledge_edt_txt)).setText(text);
        ((EditText) a.findViewById(R.id.reminder_time_edt_txt)).setText(time);
    }

    /**
     * Takes whichever alarm is due first, so the pledge under test must own the earliest alarm.
     * The pledge_id extra of its pending intent must equal the pledge's id; -1 shows up when the
     * extra is missing.
     */
    private static void assertAlarm(Pledge p, int weekday, int hour, int minute, long interval) {
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(p.getId(), shadowOf(alarm.operation).getSavedIntent()
                .getIntExtra("pledge_id", -1));
        assertNext(alarm, weekday, hour, minute, interval);
    }

    @Test
    public void firstDailyPledgeIsSavedWithAlarmAndRoutesToOverview() throws Exception {
        // With no pledges stored, MainActivity_ starts the create screen, and follow opens that
        // screen with the intent it was sent.
        CreatePledgeActivity create = follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
        assertEquals(View.VISIBLE, create.findViewById(R.id.daily_txt).getVisibility());

        fill(create, "read 10 pages", "07:30");
        create.findViewById(R.id.pledge_btn).performClick();

        Pledge p = db().getAllPledges().get(0);
        assertEquals(1, db().countPledges());
        assertEquals("read 10 pages", p.getText());
        assertEquals(PledgeType.DAILY, p.getType());
        assertEquals("07:30", p.getReminderTime());
        // Weekday 0 skips the day check, so only 07:30 is compared, and the trigger must fall
        // within the next 24 hours.
        assertAlarm(p, 0, 7, 30, AlarmManager.INTERVAL_DAY);
        assertTrue(create.isFinishing());
        // After saving, the create screen finishes and starts MainActivity; with one pledge now
        // stored, that activity goes on to the overview.
        MainActivity main = follow(create);
        assertEquals(PledgesOverviewActivity_.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weeklyPledgeTakesThePickedDay() {
        // The pledge already stored makes the new one id 2.
        pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        CreatePledgeActivity create = Robolectric.buildActivity(CreatePledgeActivity_.class).setup().get();
        TextView weekly = create.findViewById(R.id.weekly_txt);

        // Tapping the occurrence text reveals the weekly option, which is hidden until then.
        create.findViewById(R.id.pledge_occurrence_txt).performClick();
        assertEquals(View.VISIBLE, weekly.getVisibility());
        weekly.performClick();
        // Item index 2 gives Wednesday in both the label and the stored day, so the list starts on
        // Monday.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("on Wednesday", weekly.getText().toString());
        fill(create, "swim", "18:00");
        create.findViewById(R.id.pledge_btn).performClick();

        Pledge p = db().getPledgeById(2);
        assertEquals(PledgeType.WEEKLY, p.getType());
        assertEquals(Days.WEDNESDAY, p.getReminderDay());
        // A weekly alarm repeats every 7 days and must land on a Wednesday at 18:00 within the
        // coming week.
        assertAlarm(p, Calendar.WEDNESDAY, 18, 0, 7 * AlarmManager.INTERVAL_DAY);
        assertTrue(create.isFinishing());
    }

    @Test
    public void emptyFieldsAndBadTimesSaveNothing() {
        CreatePledgeActivity create = Robolectric.buildActivity(CreatePledgeActivity_.class).setup().get();
        // Each pair leaves one of the two fields empty, and either one alone brings the
        // empty-pledge toast.
        String[][] empty = {{"", "07:30"}, {"walk", ""}};
        for (String[] in : empty) {
            fill(create, in[0], in[1]);
            create.findViewById(R.id.pledge_btn).performClick();
            assertEquals(str(R.string.error_empty_pledge), ShadowToast.getTextOfLatestToast());
        }
        // Hour 25 or 24, minute 60, a one-digit minute and a missing colon are each rejected with
        // the time-format toast. The toasts are reset before each case so the toast read comes
        // from this click, and the input string labels any failed assertion.
        for (String time : new String[] {"25:00", "24:00", "12:60", "12:5", "1260"}) {
            ShadowToast.reset();
            fill(create, "walk", time);
            create.findViewById(R.id.pledge_btn).performClick();
            assertEquals(time, str(R.string.error_time_match), ShadowToast.getTextOfLatestToast());
        }
        // No rejected click may store a row or schedule an alarm.
        assertEquals(0, db().countPledges());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // A one-digit hour passes validation and is stored exactly as typed, as row 1.
        fill(create, "walk", "7:05");
        create.findViewById(R.id.pledge_btn).performClick();
        assertEquals("7:05", db().getPledgeById(1).getReminderTime());
    }

    @Test
    public void timeFieldKeepsHoursAndMinutesWhileTyping() {
        CreatePledgeActivity create = Robolectric.buildActivity(CreatePledgeActivity_.class).setup().get();
        EditText time = create.findViewById(R.id.reminder_time_edt_txt);

        // Digits go in one append at a time, as a keyboard would send them, so the field reacts to
        // each change. After two digits the colon is added by the field itself.
        time.append("1");
        time.append("2");
        assertEquals("12:", time.getText().toString());
        time.setText("");
        time.append("123");
        // Three digits at once still gain the colon after the hour: "123" becomes "12:3".
        assertEquals("12:3", time.getText().toString());
        time.setText("");
        time.append("2");
        time.append("7");
        // A 7 after a leading 2 would make hour 27, so it is dropped and "2" remains.
        assertEquals("2", time.getText().toString());
        time.setText("");
        time.append("a");
        assertEquals("", time.getText().toString());
        // A letter is removed and answered with a toast, both at the start and after the colon.
        assertEquals("Only digits allowed", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        time.append("1");
        time.append("2");
        time.append("a");
        assertEquals("12:", time.getText().toString());
        assertEquals("Only digits allowed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adjustingADailyPledgeUpdatesItsRowAndAlarmAndKeepsItDaily() throws Exception {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Edit on the detail screen reopens the create screen with the pledge's values and a
        // button labelled for adjusting. The weekly option stays hidden.
        PledgeDetailActivity detail = Robolectric.buildActivity(PledgeDetailActivity_.class,
                PledgeDetailActivity_.intent(app()).pledgeId(p.getId()).get()).setup().get();
        detail.findViewById(R.id.edit_btn).performClick();
        CreatePledgeActivity adjust = follow(detail);

        assertEquals(str(R.string.adjsut_pledge_btn), ((Button) adjust.findViewById(R.id.pledge_btn)).getText().toString());
        assertEquals("walk", ((EditText) adjust.findViewById(R.id.pledge_edt_txt)).getText().toString());
        assertEquals("07:30", ((EditText) adjust.findViewById(R.id.reminder_time_edt_txt)).getText().toString());
        assertEquals(View.GONE, adjust.findViewById(R.id.weekly_txt).getVisibility());
        fill(adjust, "run", "08:15");
        adjust.findViewById(R.id.pledge_btn).performClick();

        // Saving updates the same row instead of adding one, keeps the type daily and moves the
        // alarm to 08:15.
        assertEquals(1, db().countPledges());
        Pledge stored = db().getPledgeById(p.getId());
        assertEquals("run", stored.getText());
        assertEquals("08:15", stored.getReminderTime());
        assertEquals(PledgeType.DAILY, stored.getType());
        assertAlarm(stored, 0, 8, 15, AlarmManager.INTERVAL_DAY);
        assertTrue(adjust.isFinishing());
    }
}
