/*
 * Checks the streak, record and days-since figures the database derives from kept entries of daily
 * and weekly pledges. Each test builds one pledge, adds kept entries at chosen dates, and reads
 * the figures back after each step.
 */
package com.lanlatec.pledge.database;

import static org.junit.Assert.assertEquals;

import com.lanlatec.pledge.AppTestCase;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;

import org.junit.Test;

import java.util.Date;

public class DatabaseHelperTest extends AppTestCase {

    /**
     * Reads all three figures at once, so each step of a test is checked against one expected
     * triple.
     */
    private static void assertStats(Pledge p, int streak, int record, int daysSince) {
        assertEquals("streak", streak, db().getCurrentStreakForPledge(p));
        assertEquals("record", record, db().getRecordForPledge(p));
        assertEquals("days since", daysSince, db().getDaysSinceLastKeptPledgeForPledge(p));
    }

    @Test
    public void dailyStreakNeedsTodayOrYesterdayAndTodaysRunWins() {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // A pledge with no kept entries reports a streak and record of 0 and days-since of -1.
        assertStats(p, 0, 0, -1);

        for (int d = 6; d >= 2; d--) {
            keep(p, daysAgo(d), daysAgo(6));
        }
        // Five keeps, six through two days ago, give a record of 5. Their streak is 0 because the
        // last keep is two days old.
        assertStats(p, 0, 5, 2);

        // A keep yesterday with its own second date starts a run of 1 rather than extending the
        // five-day run, so the record stays 5.
        keep(p, daysAgo(1), daysAgo(1));
        assertStats(p, 1, 5, 1);
        keep(p, new Date(), new Date());
        assertStats(p, 1, 5, 0);
    }

    @Test
    public void weeklyStreakNeedsThisOrLastWeekAndThisWeeksRunWins() {
        Pledge p = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        // Weeks three and two ago share the second date, giving a record of 2 but no current
        // streak.
        keep(p, weeksAgo(3), weeksAgo(3));
        keep(p, weeksAgo(2), weeksAgo(3));
        assertEquals(0, db().getCurrentStreakForPledge(p));
        assertEquals(2, db().getRecordForPledge(p));

        // A third keep with the same second date brings the streak up to 3. A keep this week with
        // a new second date then resets the streak to 1 while the record stays 3.
        keep(p, weeksAgo(1), weeksAgo(3));
        assertEquals(3, db().getCurrentStreakForPledge(p));
        keep(p, weeksAgo(0), weeksAgo(0));
        assertEquals(1, db().getCurrentStreakForPledge(p));
        assertEquals(3, db().getRecordForPledge(p));
    }
}
