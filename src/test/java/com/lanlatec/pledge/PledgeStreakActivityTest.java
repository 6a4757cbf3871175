/*
 * Checks the calendar screen reached by swiping up on the detail screen: its labels, the month
 * shown, the days marked as kept, and the swipe down that closes it. Gestures are passed straight
 * to each activity's onFling as synthetic move events built by at. The Caldroid fragment's
 * background and text-colour maps are compared with sets of days held as midnight DateTime values.
 */
package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.utils.Utils;
import com.roomorama.caldroid.CaldroidFragment;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;

public class PledgeStreakActivityTest extends AppTestCase {

    /**
     * Only y matters to these gestures; x stays at 100.
     */
    private static MotionEvent at(float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0);
    }

    private static PledgeStreakActivity swipeUpFromDetail(Pledge p) throws Exception {
        PledgeDetailActivity detail = PledgeDetailActivityTest.open(p);
        // A 50-pixel upward fling starts nothing; a 200-pixel one starts the streak screen, which
        // follow then opens.
        detail.onFling(at(800), at(750), 0, -1000);
        assertNull(shadowOf(detail).getNextStartedActivity());
        detail.onFling(at(800), at(600), 0, -1000);
        return follow(detail);
    }

    /**
     * Cuts each date down to its day at midnight in the default time zone, so the sets compare by
     * day.
     */
    private static Set<DateTime> days(Date... dates) {
        Set<DateTime> set = new HashSet<DateTime>();
        for (Date d : dates) {
            DateTime t = DateTime.forInstant(d.getTime(), TimeZone.getDefault());
            set.add(new DateTime(t.getYear(), t.getMonth(), t.getDay(), 0, 0, 0, 0));
        }
        return set;
    }

    /**
     * Both maps must hold exactly the expected days. Each day gets the nephritis background and
     * the white text colour, stored as the resource id itself, not the resolved colour.
     */
    private static void assertMarked(CaldroidFragment calendar, Set<DateTime> expected) {
        Map<DateTime, Drawable> backgrounds = calendar.getBackgroundForDateTimeMap();
        assertEquals(expected, backgrounds.keySet());
        assertEquals(expected, calendar.getTextColorForDateTimeMap().keySet());
        for (DateTime day : expected) {
            assertEquals(app().getResources().getColor(R.color.nephritis),
                    ((ColorDrawable) backgrounds.get(day)).getColor());
            assertEquals(R.color.white, (int) calendar.getTextColorForDateTimeMap().get(day));
        }
    }

    private static CaldroidFragment calendar(PledgeStreakActivity streak) {
        return (CaldroidFragment) streak.getSupportFragmentManager().findFragmentById(R.id.calendar);
    }

    @Test
    public void swipeUpShowsMonthWithKeptDaysAndSwipeDownLeaves() throws Exception {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Three kept days, two days ago through today, all in one run.
        for (int d = 2; d >= 0; d--) {
            keep(p, daysAgo(d), daysAgo(2));
        }
        PledgeStreakActivity streak = swipeUpFromDetail(p);

        assertEquals("walk", ((TextView) streak.findViewById(R.id.pledge_text)).getText().toString());
        assertEquals("3", ((TextView) streak.findViewById(R.id.current_streak_txt)).getText().toString());
        // Number and unit sit in separate views, and the unit carries a leading space.
        assertEquals(" days", ((TextView) streak.findViewById(R.id.record_txt_unit)).getText().toString());
        CaldroidFragment calendar = calendar(streak);
        Calendar now = Calendar.getInstance();
        // Caldroid months count from 1, while Calendar.MONTH counts from 0.
        assertEquals(now.get(Calendar.MONTH) + 1, calendar.getMonth());
        assertEquals(now.get(Calendar.YEAR), calendar.getYear());
        // The latest selectable day is today at midnight.
        assertEquals(days(new Date()).iterator().next(),
                calendar.getCaldroidData().get(CaldroidFragment._MAX_DATE_TIME));
        assertMarked(calendar, days(daysAgo(2), daysAgo(1), new Date()));
        assertEquals(R.drawable.ic_keyboard_arrow_left_black_24dp,
                shadowOf(calendar.getLeftArrowButton().getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ic_keyboard_arrow_right_black_24dp,
                shadowOf(calendar.getRightArrowButton().getBackground()).getCreatedFromResId());

        // A 50-pixel downward fling keeps the screen open; a 200-pixel one finishes it.
        streak.onFling(at(300), at(350), 0, 1000);
        assertFalse(streak.isFinishing());
        streak.onFling(at(300), at(500), 0, 1000);
        assertTrue(streak.isFinishing());
    }

    @Test
    public void weeklyPledgeMarksWholeKeptWeek() throws Exception {
        Pledge p = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        keep(p, weeksAgo(0), weeksAgo(0));
        PledgeStreakActivity streak = swipeUpFromDetail(p);

        // One weekly record marks every day Utils.getDaysOfWeek returns for the current week.
        assertMarked(calendar(streak), days(Utils.getDaysOfWeek(new Date())));
    }
}
