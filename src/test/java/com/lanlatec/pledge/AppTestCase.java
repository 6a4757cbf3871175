package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.Utils;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;

/**
 * Shared set-up: @Background work runs at once, the framework's clock follows the real one, and
 * the process-wide OrmLite helper is dropped after each test, since Robolectric gives every test a
 * fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void runBackgroundWorkInlineOnRealTime() {
        BackgroundExecutor.setExecutor(Runnable::run);
        // The framework's clock (DateUtils.isToday) starts at a fixed time under Robolectric;
        // the app's own dates come from the real one.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void dropHelper() {
        db().close();
        OpenHelperManager.setHelper(null);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Opens the activity that the given one started last, with the intent it was given. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        Intent intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static ShadowAlarmManager alarms() {
        return org.robolectric.Shadows.shadowOf(
                (AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm goes off at the first such time after now (weekday 0: any), at the interval. */
    protected static void assertNext(ScheduledAlarm a, int weekday, int hour, int minute, long interval) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.triggerAtTime);
        long now = System.currentTimeMillis();
        assertEquals(interval, a.interval);
        assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + interval);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        if (weekday > 0) {
            assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
        }
    }

    protected static Pledge pledge(String text, Pledge.PledgeType type, String time, Pledge.Days day) {
        Pledge p = new Pledge();
        p.setText(text);
        p.setType(type);
        p.setReminderTime(time);
        p.setReminderDay(day);
        p.setDate(new Date());
        db().createOrUpdatePledge(p);
        return p;
    }

    protected static KeptPledge keep(Pledge p, Date date, Date start) {
        KeptPledge kp = new KeptPledge();
        kp.setPledge(p);
        kp.setDate(date);
        kp.setStartDate(start);
        db().createKeptPledge(kp);
        return kp;
    }

    /** The first day of the week the given number of weeks back, at this time of day. */
    protected static Date weeksAgo(int weeks) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.WEEK_OF_YEAR, -weeks);
        return Utils.getDaysOfWeek(cal.getTime())[0];
    }

    protected static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.getTime();
    }
}
