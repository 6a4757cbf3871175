package com.lanlatec.pledge;

import android.app.Application;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

/**
 * Shared set-up: @Background work runs at once, and the process-wide OrmLite helper is dropped
 * after each test, since Robolectric gives every test a fresh database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void runBackgroundWorkInline() {
        BackgroundExecutor.setExecutor(Runnable::run);
    }

    @After
    public void dropHelper() {
        db().close();
        OpenHelperManager.setHelper(null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static DatabaseHelper db() {
        return OpenHelperManager.getHelper(app(), DatabaseHelper.class);
    }

    static Pledge pledge(String text, Pledge.PledgeType type, String time, Pledge.Days day) {
        Pledge p = new Pledge();
        p.setText(text);
        p.setType(type);
        p.setReminderTime(time);
        p.setReminderDay(day);
        p.setDate(new Date());
        db().createOrUpdatePledge(p);
        return p;
    }

    static KeptPledge keep(Pledge p, Date date, Date start) {
        KeptPledge kp = new KeptPledge();
        kp.setPledge(p);
        kp.setDate(date);
        kp.setStartDate(start);
        db().createKeptPledge(kp);
        return kp;
    }

    static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -days);
        return cal.getTime();
    }
}
