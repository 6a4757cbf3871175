/*
 * Shows the same header and streak numbers as the detail screen, above a month calendar that
 * starts on the current month. The calendar is highlighted on every date the pledge was kept:
 * single days for daily pledges, whole weeks for weekly ones. All data comes from the shared
 * OrmLite helper when the views are bound. A downward fling or back press leaves with a slide-down
 * animation.
 */
package com.lanlatec.pledge;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.Utils;
import com.lanlatec.pledge.views.PledgeDetailHeaderView;
import com.lanlatec.pledge.views.PledgeDetailStreakView;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pledge_streak)
public class PledgeStreakActivity extends FragmentActivity implements GestureDetector.OnGestureListener {

    @ViewById(R.id.pledge_detail_header)
    PledgeDetailHeaderView mHeader;

    @ViewById(R.id.pledge_detail_streak)
    PledgeDetailStreakView mPledgeDetailStreakView;

    /**
     * Set from the launching intent; the detail screen always passes its own pledge id.
     */
    @Extra
    int pledgeId = -1;

    private Pledge mPledge;

    private GestureDetector mGestureDetector;

    @AfterViews
    void initUI() {
        // The pledge is read once here, and every later query is made against it.
        mPledge = getHelper().getPledgeById(pledgeId);
        mGestureDetector = new GestureDetector(this, this);

        // Fill the data in to the header and stats view
        String pledgeOccurrenceEnd;
        String streakUnit;
        String streakRecordUnit;
        int currentStreak = getHelper().getCurrentStreakForPledge(mPledge);
        int record = getHelper().getRecordForPledge(mPledge);

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            pledgeOccurrenceEnd = getString(R.string.today);
            streakUnit = " "+ Utils.pluralize(getString(R.string.stat_days), currentStreak);
            streakRecordUnit = " "+ Utils.pluralize(getString(R.string.stat_days), record);
        } else {
            pledgeOccurrenceEnd = getString(R.string.this_week);
            streakUnit = " "+ Utils.pluralize(getString(R.string.stat_weeks), currentStreak);
            streakRecordUnit = " "+ Utils.pluralize(getString(R.string.stat_weeks), record);
        }

        // The day count feeds only the color, using the same rule as the detail screen, so both
        // screens share one background.
        int daysSinceLastKeptPledge = getHelper().getDaysSinceLastKeptPledgeForPledge(mPledge);
        int color = getResources().getColor(Utils.getBackgroundColor(mPledge.getType(), daysSinceLastKeptPledge));
        mHeader.setBackgroundColor(color);

        mHeader.setPledgeText(mPledge.getText());
        mHeader.setPledgeOccurrencetext(getString(R.string.pledge_occurrence_end, pledgeOccurrenceEnd));

        mPledgeDetailStreakView.setBackgroundColor(color);
        mPledgeDetailStreakView.setCurrentStreak(""+ currentStreak);
        mPledgeDetailStreakView.setCurrentStreakUnit(streakUnit);
        mPledgeDetailStreakView.setRecordText(""+ record);
        mPledgeDetailStreakView.setRecordUnit(streakRecordUnit);

        CaldroidFragment caldroidFragment = new CaldroidFragment();
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added; for example, March is 2 and is passed as 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("squareTextViewCell", true);
        args.putBoolean("sixWeeksInCalendar", true);
        args.putBoolean("enableClickOnDisabledDates", false);
        // Together with the max date below, dates after today are shown disabled and cannot be
        // clicked.
        args.putBoolean("disableDates", true);
        caldroidFragment.setArguments(args);

        // Set end date to today
        caldroidFragment.setMaxDate(cal.getTime());

        // Date taps are ignored. The arrow images are replaced only once the fragment reports that
        // its view exists, because its arrow buttons are reached through the fragment.
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
            }

            @Override
            public void onCaldroidViewCreated() {
                caldroidFragment.getLeftArrowButton().setBackgroundResource(R.drawable.ic_keyboard_arrow_left_black_24dp);
                caldroidFragment.getRightArrowButton().setBackgroundResource(R.drawable.ic_keyboard_arrow_right_black_24dp);
            }

        };

        caldroidFragment.setCaldroidListener(listener);

        // Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Replacing, rather than adding, leaves at most one calendar in the container.
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();

        // Highlight the kept pledge dates
        List<KeptPledge> keptPledges = getHelper().getAllKeptPledgesForPledge(mPledge);

        // Each kept record gets a colored background and white text for its date. Weekly records
        // color every day that Utils.getDaysOfWeek returns for the record's date.
        for (KeptPledge kp : keptPledges) {
            // Daily pledges mark only the date they were kept on
            if (mPledge.getType() == Pledge.PledgeType.DAILY) {
                caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.nephritis)), kp.getDate());
                caldroidFragment.setTextColorForDate(R.color.white, kp.getDate());
            } else {
                // Weekly pledges are marked across the whole week
                Date[] days = Utils.getDaysOfWeek(kp.getDate());

                for (Date d : days) {
                    caldroidFragment.setBackgroundDrawableForDate(new ColorDrawable(getResources().getColor(R.color.nephritis)), d);
                    caldroidFragment.setTextColorForDate(R.color.white, d);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Runs after the screen is finished so the exit uses the slide-down animation, matching
        // the slide-up used to open it.
        overridePendingTransition(R.anim.no_change_out, R.anim.push_down_in);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;

        // Return to pledge detail activity on swipe down
        if (Math.abs(e1.getY() - e2.getY()) < 100) { }
        else if (e1.getRawY() < e2.getRawY()) {
            // A fling of 100 pixels or more vertically that ends lower on screen than it began
            // goes back. For example, raw Y from 300 to 500 goes back, while 300 to 350 is
            // ignored.
            onBackPressed();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * This activity does not extend the OrmLite base activity, so each call asks OpenHelperManager
     * for the helper for this context.
     */
    private DatabaseHelper getHelper() {
        return OpenHelperManager.getHelper(this, DatabaseHelper.class);
    }
}
