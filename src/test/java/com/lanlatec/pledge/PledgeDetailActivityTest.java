/*
 * Exercises the detail screen for one pledge: its text, streak and record labels, header colours,
 * the keep buttons for the current and the previous period, sharing and removal. Records are
 * seeded through keep, each carrying the date it was kept and the start date of the run it belongs
 * to. After each click the tests read the labels and query the database helper. A streak label is
 * the number view joined to the unit view, so "3 days" checks both at once.
 */
package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PledgeDetailActivityTest extends AppTestCase {

    /**
     * Builds the screen straight from a pledge id through the generated intent builder, the same
     * pledgeId extra the overview sends.
     */
    static PledgeDetailActivity open(Pledge p) {
        return Robolectric.buildActivity(PledgeDetailActivity_.class,
                PledgeDetailActivity_.intent(app()).pledgeId(p.getId()).get()).setup().get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void assertStreak(PledgeDetailActivity a, String streak, String record) {
        assertEquals(streak, text(a, R.id.current_streak_txt) + text(a, R.id.current_streak_txt_unit));
        assertEquals(record, text(a, R.id.record_txt) + text(a, R.id.record_txt_unit));
    }

    /**
     * Casting to ColorDrawable requires the background to be a plain colour.
     */
    private static int color(PledgeDetailActivity a, int id) {
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void showsPledgeStreakAndRecordColouredByDaysSinceKept() throws Exception {
        Pledge daily = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Kept on each of the three days before today, all starting three days back: the streak
        // and record are 3, with today still open.
        for (int d = 3; d >= 1; d--) {
            keep(daily, daysAgo(d), daysAgo(3));
        }
        // Reaches the detail screen the way a user does: launcher, overview, first row.
        PledgesOverviewActivity overview = follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
        ((ListView) overview.findViewById(R.id.pledges_list)).getChildAt(0).performClick();
        PledgeDetailActivity detail = follow(overview);

        assertEquals("walk", text(detail, R.id.pledge_text));
        assertEquals("today?", text(detail, R.id.pledge_occurrence_txt));
        assertStreak(detail, "3 days", "3 days");
        // One day since the last keep gives the warning colour, the same rule the overview uses,
        // where 1 to 3 days are sun_flower. Header and streak area both take it.
        int warn = app().getResources().getColor(R.color.sun_flower);
        assertEquals(warn, color(detail, R.id.pledge_detail_header));
        assertEquals(warn, color(detail, R.id.pledge_detail_streak));
        // The button reads yes while the current period is not kept yet.
        assertEquals(str(R.string.yes), text(detail, R.id.pledge_btn));

        Pledge weekly = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        // Last kept at the start of last week, which is under 14 days ago, so a weekly pledge
        // keeps the ok colour.
        keep(weekly, weeksAgo(1), weeksAgo(1));
        detail = open(weekly);
        assertEquals("this week?", text(detail, R.id.pledge_occurrence_txt));
        assertStreak(detail, "1 week", "1 week");
        assertEquals(app().getResources().getColor(R.color.nephritis), color(detail, R.id.pledge_detail_header));
    }

    @Test
    public void missingOrUnknownPledgeClosesWithToast() {
        // With no pledgeId extra, and then with an id that has no row, the screen finishes at once
        // with the not-found toast.
        PledgeDetailActivity detail = Robolectric.buildActivity(PledgeDetailActivity_.class).setup().get();
        assertTrue(detail.isFinishing());
        assertEquals(str(R.string.pledge_not_found), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        Pledge gone = new Pledge();
        gone.setId(42);
        detail = open(gone);
        assertTrue(detail.isFinishing());
        assertEquals(str(R.string.pledge_not_found), ShadowToast.getTextOfLatestToast());
        // Touches are left unhandled once the screen has no pledge.
        assertFalse(detail.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }

    @Test
    public void pledgeButtonKeepsTodayJoiningYesterdaysRunAndTakesItBack() {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Yesterday and two days back form one run that starts two days back. Keeping today joins
        // that run, so the new record takes the same start date and the streak becomes 3.
        keep(p, daysAgo(2), daysAgo(2));
        keep(p, daysAgo(1), daysAgo(2));
        PledgeDetailActivity detail = open(p);

        detail.findViewById(R.id.pledge_btn).performClick();
        assertStreak(detail, "3 days", "3 days");
        // The button text is empty while today is kept.
        assertEquals("", text(detail, R.id.pledge_btn));
        assertTrue(Utils.isToday(db().getLastKeptPledgeFor(p).getDate()));
        // Only the first ten characters of Date.toString (weekday, month, day) are compared, so
        // start dates match by calendar day regardless of time.
        assertEquals(daysAgo(2).toString().substring(0, 10),
                db().getLastKeptPledgeFor(p).getStartDate().toString().substring(0, 10));

        // A second click takes today back: its record goes, the two older ones stay, and the
        // button reads yes again.
        detail.findViewById(R.id.pledge_btn).performClick();
        assertStreak(detail, "2 days", "2 days");
        assertEquals(str(R.string.yes), text(detail, R.id.pledge_btn));
        assertEquals(2, db().getAllKeptPledgesForPledge(p).size());
    }

    @Test
    public void pledgeButtonKeepsThisWeekJoiningLastWeeksRunAndTakesItBack() {
        Pledge p = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        keep(p, weeksAgo(1), weeksAgo(1));
        PledgeDetailActivity detail = open(p);

        // Keeping this week joins last week's record into a two-week run; the second click undoes
        // it, leaving one week and one record.
        detail.findViewById(R.id.pledge_btn).performClick();
        assertStreak(detail, "2 weeks", "2 weeks");
        assertEquals("", text(detail, R.id.pledge_btn));

        detail.findViewById(R.id.pledge_btn).performClick();
        assertStreak(detail, "1 week", "1 week");
        assertEquals(1, db().getAllKeptPledgesForPledge(p).size());
    }

    @Test
    public void previousButtonJoinsRunsOnBothSidesAndUndoSplitsThem() {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Today and two days back start as separate one-day runs.
        keep(p, daysAgo(2), daysAgo(2));
        keep(p, new Date(), new Date());
        PledgeDetailActivity detail = open(p);

        // Marking yesterday fills the gap, so the streak counts all three days.
        detail.findViewById(R.id.kept_previous_pledge_btn).performClick();
        assertStreak(detail, "3 days", "3 days");
        assertNotNull(db().getYestedaysKeptPledgeFor(p));

        // A second click removes yesterday's record, splitting the run and leaving today's single
        // day.
        detail.findViewById(R.id.kept_previous_pledge_btn).performClick();
        assertStreak(detail, "1 day", "1 day");
        assertNull(db().getYestedaysKeptPledgeFor(p));

        Pledge weekly = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        keep(weekly, weeksAgo(2), weeksAgo(2));
        keep(weekly, weeksAgo(0), weeksAgo(0));
        detail = open(weekly);
        // Weeks work the same way: last week joins two weeks back and this week into three.
        detail.findViewById(R.id.kept_previous_pledge_btn).performClick();
        assertStreak(detail, "3 weeks", "3 weeks");

        // A previous period that joins no run starts its own, on its own date.
        Pledge lone = pledge("read", PledgeType.DAILY, "21:00", Days.MONDAY);
        keep(lone, daysAgo(5), daysAgo(5));
        detail = open(lone);
        // Today is not kept here, so the streak is the one day of yesterday.
        detail.findViewById(R.id.kept_previous_pledge_btn).performClick();
        assertStreak(detail, "1 day", "1 day");
        KeptPledge yesterday = db().getYestedaysKeptPledgeFor(lone);
        assertEquals(yesterday.getDate().toString().substring(0, 10),
                yesterday.getStartDate().toString().substring(0, 10));
    }

    @Test
    public void weekBeforeCountsAcrossNewYear() {
        // December 30 and January 8 lie in consecutive weeks across the year boundary whether
        // weeks start on Sunday or Monday. One more week makes the gap two weeks, and the check
        // must turn false.
        Calendar early = Calendar.getInstance();
        early.set(2025, Calendar.DECEMBER, 30, 12, 0);
        Calendar later = Calendar.getInstance();
        later.set(2026, Calendar.JANUARY, 8, 12, 0);
        assertTrue(Utils.isOneWeekBefore(early.getTime(), later.getTime()));
        later.add(Calendar.WEEK_OF_YEAR, 1);
        assertFalse(Utils.isOneWeekBefore(early.getTime(), later.getTime()));
    }

    @Test
    public void previousDayJoinsOnlyTheRunEndingTheDayBefore() {
        // The week starts on the weekday five days back, so all the records below share a week.
        String[] days = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // The weekday five days back becomes the default locale's first day of the week through
        // the fw Unicode keyword. Calendars created afterwards see the week start there.
        Calendar first = Calendar.getInstance();
        first.setTime(daysAgo(5));
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale.Builder().setLocale(Locale.US)
                .setUnicodeLocaleKeyword("fw", days[first.get(Calendar.DAY_OF_WEEK) - 1]).build());
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Runs: days 5 to 4, day 2 alone, and today alone. Yesterday must join day 2 and today
        // into 3 days, and leave the run ending four days back untouched.
        keep(p, daysAgo(5), daysAgo(5));
        keep(p, daysAgo(4), daysAgo(5));
        keep(p, daysAgo(2), daysAgo(2));
        keep(p, new Date(), new Date());
        PledgeDetailActivity detail = open(p);

        detail.findViewById(R.id.kept_previous_pledge_btn).performClick();
        // The old locale goes back once the click has used the changed one.
        Locale.setDefault(locale);
        assertStreak(detail, "3 days", "3 days");
    }

    @Test
    public void shareSendsTheStreakSentence() {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        // Yesterday and today form a 2-day run that is also the record, so the sentence ends with
        // the personal-best phrase.
        keep(p, daysAgo(1), daysAgo(1));
        keep(p, new Date(), daysAgo(1));
        PledgeDetailActivity detail = open(p);

        detail.findViewById(R.id.share_btn).performClick();
        // The sentence travels in a text/plain SEND intent wrapped in a chooser.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "I've kept my pledge to walk every day for 2 days in a row. A new personal best!\n"));

        // An older 3-day run becomes the record and beats the current 2 days, so the phrase must
        // disappear. The screen is not reopened, so share has to read the records afresh at click
        // time.
        for (int d = 9; d >= 7; d--) {
            keep(p, daysAgo(d), daysAgo(9));
        }
        detail.findViewById(R.id.share_btn).performClick();
        send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "I've kept my pledge to walk every day for 2 days in a row.\n"));
    }

    /**
     * Opens the removal dialog, checks its title and presses the given button. Draining the main
     * looper lets the work posted by that press run before the caller's assertions.
     */
    private static void answerRemove(PledgeDetailActivity detail, int button) {
        detail.findViewById(R.id.remove_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.pledge_remove_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removeDeletesPledgeAndRecordsOnlyWhenConfirmed() {
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        keep(p, daysAgo(1), daysAgo(1));
        keep(p, new Date(), daysAgo(1));
        PledgeDetailActivity detail = open(p);

        // Cancel must keep the pledge and both records. Confirm deletes the pledge together with
        // its kept records and closes the screen.
        answerRemove(detail, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(detail.isFinishing());
        assertEquals(1, db().countPledges());
        assertEquals(2, db().getAllKeptPledges().size());

        answerRemove(detail, AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(0, db().countPledges());
        assertTrue(db().getAllKeptPledges().isEmpty());
    }
}
