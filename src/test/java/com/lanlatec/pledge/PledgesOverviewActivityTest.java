/*
 * Checks the overview list: row text and colours set by how long ago each pledge was kept, clicks
 * through to detail and create, the hand-back to MainActivity_ when no pledge remains, the review
 * prompt on back, and the version toast after repeated title touches. Drawables are identified by
 * the resource id they were created from. The review tests move the stored preference times into
 * the past instead of changing the clock. They then relaunch through MainActivity_ so each check
 * starts from a newly created overview.
 */
package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.utils.Utils;
import com.lanlatec.pledge.views.PledgeOverviewView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

public class PledgesOverviewActivityTest extends AppTestCase {

    /**
     * Stores one pledge first so that MainActivity_ forwards to the overview rather than to the
     * create screen.
     */
    private static PledgesOverviewActivity open() throws Exception {
        pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        return follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
    }

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static int ribbon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.pledge_ribbon_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsPledgesColouredByTypeAndOpensDetailAndCreate() throws Exception {
        // A daily pledge kept today, a daily pledge last kept five days ago, and a weekly pledge
        // kept at the start of this week; the rows are expected in the order they were stored.
        Pledge kept = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        keep(kept, new Date(), new Date());
        Pledge late = pledge("read", PledgeType.DAILY, "07:30", Days.MONDAY);
        keep(late, daysAgo(5), daysAgo(5));
        Pledge weekly = pledge("swim", PledgeType.WEEKLY, "18:00", Days.FRIDAY);
        Date weekStart = Utils.getDaysOfWeek(new Date())[0];
        keep(weekly, weekStart, weekStart);
        PledgesOverviewActivity overview = follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
        ListView list = overview.findViewById(R.id.pledges_list);

        assertEquals(3, list.getChildCount());
        // Five days without a keep makes the daily row fatal, since daily rows turn fatal from 4
        // days on.
        int[][] expected = {
                {R.drawable.ok_background_selector, R.drawable.ribbon_daily_ok},
                {R.drawable.fatal_background_selector, R.drawable.ribbon_daily_fatal},
                {R.drawable.ok_background_selector, R.drawable.ribbon_weekly_ok}};
        String[] texts = {"walk", "read", "swim"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.pledge_text)).getText().toString());
            assertEquals(expected[i][0], background(row));
            assertEquals(expected[i][1], ribbon(row));
        }

        list.getChildAt(1).performClick();
        Intent detail = shadowOf(overview).getNextStartedActivity();
        assertEquals(PledgeDetailActivity_.class.getName(), detail.getComponent().getClassName());
        // The detail intent carries the clicked pledge's id under pledgeId.
        assertEquals(late.getId(), detail.getIntExtra("pledgeId", -1));
        overview.findViewById(R.id.add_pledge_fab).performClick();
        assertEquals(CreatePledgeActivity_.class.getName(),
                shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lastPledgeGoneSendsBackToMain() throws Exception {
        // Building does not create the activity; setup, which runs after the pledge is stored,
        // does. So the overview starts with one pledge.
        ActivityController<PledgesOverviewActivity_> controller =
                Robolectric.buildActivity(PledgesOverviewActivity_.class);
        Pledge p = pledge("walk", PledgeType.DAILY, "07:30", Days.MONDAY);
        controller.setup();
        assertFalse(controller.get().isFinishing());

        db().deletePledge(p);
        // The pledge is deleted underneath the screen, and pause then resume makes the overview
        // look again. It finds nothing, starts MainActivity_ and finishes.
        controller.pause().resume();

        assertEquals(MainActivity_.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rowColoursFollowDaysSinceLastKept() {
        PledgeOverviewView view = new PledgeOverviewView(app());
        Pledge daily = new Pledge();
        daily.setType(PledgeType.DAILY);
        Pledge weekly = new Pledge();
        weekly.setType(PledgeType.WEEKLY);
        // Each case lists the type, days since last kept, background, ribbon and colour. Daily: 0
        // or less is ok, 1 to 3 warn, 4 and up fatal. Weekly: up to 13 is ok, 14 to 34 warn, 35
        // and up fatal. The weekly ribbon stays ok through the warn range.
        Object[][] cases = {
                {daily, -1, R.drawable.ok_background_selector, R.drawable.ribbon_daily_ok, R.color.nephritis},
                {daily, 0, R.drawable.ok_background_selector, R.drawable.ribbon_daily_ok, R.color.nephritis},
                {daily, 1, R.drawable.warn_background_selector, R.drawable.ribbon_daily_warn, R.color.sun_flower},
                {daily, 3, R.drawable.warn_background_selector, R.drawable.ribbon_daily_warn, R.color.sun_flower},
                {daily, 4, R.drawable.fatal_background_selector, R.drawable.ribbon_daily_fatal, R.color.alizarin},
                {weekly, 13, R.drawable.ok_background_selector, R.drawable.ribbon_weekly_ok, R.color.nephritis},
                {weekly, 14, R.drawable.warn_background_selector, R.drawable.ribbon_weekly_ok, R.color.sun_flower},
                {weekly, 34, R.drawable.warn_background_selector, R.drawable.ribbon_weekly_ok, R.color.sun_flower},
                {weekly, 35, R.drawable.fatal_background_selector, R.drawable.ribbon_weekly_fatal, R.color.alizarin}};
        for (Object[] c : cases) {
            Pledge p = (Pledge) c[0];
            int days = (Integer) c[1];
            view.setPledge(p);
            view.setDaysSinceLastKeptPledge(days);
            // The type and day count name the failing case in each message.
            String name = p.getType() + " " + days;
            assertEquals(name, c[2], background(view));
            assertEquals(name, c[3], ribbon(view));
            // Utils.getBackgroundColor must agree with the view in every case.
            assertEquals(name, c[4], Utils.getBackgroundColor(p.getType(), days));
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Back must raise the review prompt instead of leaving. Whichever button is pressed, the
     * screen has finished once the looper has run the press.
     */
    private static void backShowsPromptAnswered(PledgesOverviewActivity overview, int button) {
        ShadowAlertDialog.reset();
        overview.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(overview.isFinishing());
        assertEquals(str(R.string.prompt_review_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overview.isFinishing());
    }

    private static void backLeaves(PledgesOverviewActivity overview) {
        ShadowAlertDialog.reset();
        overview.onBackPressed();
        // No dialog may appear.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Back on a task's root activity moves the task to the back from Android 12 on.
        assertTrue(overview.isFinishing() || shadowOf(overview).isTaskMovedToBack());
    }

    @Test
    public void backAsksForReviewFiveDaysAfterFirstStartThenTwoAfterRemindLater() throws Exception {
        PledgesOverviewActivity overview = open();
        // A first start six days back is past the five-day threshold, so back prompts.
        prefs().edit().putLong(Constants.PREF_FIRST_START, daysAgo(6).getTime()).apply();

        backShowsPromptAnswered(overview, AlertDialog.BUTTON_NEUTRAL);
        long remind = prefs().getLong(Constants.PREF_REVIEW_REMIND, -1);
        // Remind later stores the current time, checked here to within a minute. The next launch
        // therefore leaves at once.
        assertTrue(System.currentTimeMillis() - remind < 60000);
        backLeaves(follow(Robolectric.buildActivity(MainActivity_.class).setup().get()));

        // Moving the reminder two days back brings the prompt again.
        prefs().edit().putLong(Constants.PREF_REVIEW_REMIND, daysAgo(2).getTime()).apply();
        overview = follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
        backShowsPromptAnswered(overview, AlertDialog.BUTTON_POSITIVE);
        // The positive answer opens the store page through a market URI.
        Intent store = shadowOf(overview).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lanlatec.pledge", store.getDataString());
        // The default passed is true, so false proves the flag was stored off. After that, back
        // leaves without asking.
        assertFalse(prefs().getBoolean(Constants.PREF_REVIEW_PROMPT, true));
        backLeaves(follow(Robolectric.buildActivity(MainActivity_.class).setup().get()));
    }

    @Test
    public void leaveMeNeverAsksAgainAndNoPromptBeforeFiveDays() throws Exception {
        PledgesOverviewActivity overview = open();
        // Four days after first start there is no prompt; at five there is one. The negative
        // answer stops later prompts as well.
        prefs().edit().putLong(Constants.PREF_FIRST_START, daysAgo(4).getTime()).apply();
        backLeaves(overview);

        prefs().edit().putLong(Constants.PREF_FIRST_START, daysAgo(5).getTime()).apply();
        overview = follow(Robolectric.buildActivity(MainActivity_.class).setup().get());
        backShowsPromptAnswered(overview, AlertDialog.BUTTON_NEGATIVE);
        backLeaves(follow(Robolectric.buildActivity(MainActivity_.class).setup().get()));
    }

    @Test
    public void sevenQuickTouchesOnTitleShowVersion() throws Exception {
        View title = open().findViewById(R.id.title);
        // Event times come from uptimeMillis, which idleFor advances, so the gaps between touches
        // are real to the title's counter.
        Runnable touch = () -> title.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));

        // Six touches 900 ms apart show nothing yet.
        for (int i = 0; i < 6; i++) {
            touch.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        // After a 1100 ms pause the count starts over: the next touch shows nothing, and six quick
        // ones after it complete a run of seven that shows the version toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        touch.run();
        assertNull(ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++) {
            touch.run();
        }
        assertEquals("v1.1 (5)", ShadowToast.getTextOfLatestToast());
    }
}
