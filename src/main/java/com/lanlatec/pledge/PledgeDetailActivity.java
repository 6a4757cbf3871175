/*
 * Shows one pledge loaded by the id passed in. Its header and streak footer are colored by how
 * long ago the pledge was last kept, and the user can mark or unmark the current or previous
 * period, edit, share or delete it. init reads the pledge, caches the days since it was last kept
 * and redraws every view. Each toggle writes kept-pledge records through the helper and then calls
 * init again, so the cache and the views match the database. Daily pledges count in days; weekly
 * ones count in weeks that begin on the locale's first day of week.
 */
package com.lanlatec.pledge;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.FontHelper;
import com.lanlatec.pledge.utils.Utils;
import com.lanlatec.pledge.views.PledgeDetailHeaderView;
import com.lanlatec.pledge.views.PledgeDetailStreakView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pledge_detail)
public class PledgeDetailActivity extends OrmLiteBaseActivity<DatabaseHelper>
                                  implements GestureDetector.OnGestureListener {

    private static final String TAG = PledgeDetailActivity.class.getName();

    @ViewById(R.id.pledge_detail_header)
    PledgeDetailHeaderView mHeader;

    @ViewById(R.id.pledge_detail_streak)
    PledgeDetailStreakView mFooter;

    @ViewById(R.id.pledge_btn)
    Button mPledgeButton;

    @ViewById(R.id.kept_previous_pledge_btn)
    Button mPreviousPledgeButton;

    /**
     * Filled from the launching intent; -1 means no id was passed and is checked at the start of
     * init.
     */
    @Extra
    int pledgeId = -1;

    private Pledge mPledge;

    /**
     * Cached by init and read by the button drawable, the button text and the daily branch of the
     * pledge click, so it is only current after init has run.
     */
    private int mDaysSinceLastKeptPledge;

    /**
     * Created in init only when the pledge is found; onTouchEvent forwards every touch to it once
     * it exists.
     */
    private GestureDetector mGestureDetector;

    /**
     * Runs after the views are bound, again from onResume, and after every toggle, so a return
     * from the edit screen or a database change is always redrawn from fresh queries.
     */
    @AfterViews
    void init() {

        Utils.startCrashlytics(this);

        if (pledgeId == -1) {
            Utils.log(TAG, "No pledge id was provided to the pledge detail activity.");
            Toast.makeText(this, R.string.pledge_not_found, Toast.LENGTH_LONG).show();
            finish();
        }

        mPledge = getHelper().getPledgeById(pledgeId);

        if (mPledge == null) {
            Utils.log("Pledge not found: "+ pledgeId);
            Toast.makeText(this, R.string.pledge_not_found, Toast.LENGTH_LONG).show();
            finish();
        } else {
            mGestureDetector = new GestureDetector(this, this);

            // Must be read before the button drawable and text are chosen below, because both
            // branch on this cached value.
            mDaysSinceLastKeptPledge = getHelper().getDaysSinceLastKeptPledgeForPledge(mPledge);

            // Fill the data in to the header and stats view
            String pledgeOccurrenceEnd;
            String streakUnit;
            String streakRecordUnit;
            int currentStreak = getHelper().getCurrentStreakForPledge(mPledge);
            int record = getHelper().getRecordForPledge(mPledge);

            KeptPledge previousKeptPledge;

            // Picks the period words and the record for the previous period: yesterday for daily
            // pledges, last week otherwise.
            if (mPledge.getType() == Pledge.PledgeType.DAILY) {
                pledgeOccurrenceEnd = getString(R.string.today);
                streakUnit = " "+ Utils.pluralize(getString(R.string.stat_days), currentStreak);
                streakRecordUnit = " "+ Utils.pluralize(getString(R.string.stat_days), record);

                previousKeptPledge = getHelper().getYestedaysKeptPledgeFor(mPledge);
            } else {
                pledgeOccurrenceEnd = getString(R.string.this_week);
                streakUnit = " "+ Utils.pluralize(getString(R.string.stat_weeks), currentStreak);
                streakRecordUnit = " "+ Utils.pluralize(getString(R.string.stat_weeks), record);

                previousKeptPledge = getHelper().getPreviousWeekKeptPledgeFor(mPledge);
            }

            // One color is shared by header and footer and comes from the pledge type plus the
            // days since it was last kept.
            int color = getResources().getColor(Utils.getBackgroundColor(mPledge.getType(), mDaysSinceLastKeptPledge));
            mHeader.setBackgroundColor(color);

            mHeader.setPledgeText(mPledge.getText());
            mHeader.setPledgeOccurrencetext(getString(R.string.pledge_occurrence_end, pledgeOccurrenceEnd));

            mFooter.setBackgroundColor(color);
            mFooter.setCurrentStreak(""+ currentStreak);
            mFooter.setCurrentStreakUnit(streakUnit);
            mFooter.setRecordText(""+ record);
            mFooter.setRecordUnit(streakRecordUnit);

            mPledgeButton.setBackgroundResource(getButtonBackgroundDrawable());
            mPledgeButton.setText(getString(getButtonText()));
            mPledgeButton.setTypeface(FontHelper.getFont(this, FontHelper.PN_SEMIBOLD_ITALIC));

            // The previous-period button shows a "mark kept" look when no record exists for that
            // period and a "remove" look when one does, matching what onKeptPreviousPledgeClick
            // will toggle.
            mPreviousPledgeButton.setBackgroundResource((previousKeptPledge == null ? R.drawable.kept_previous_pledge_selector : R.drawable.remove_kept_previous_pledge_selector));
        }
    }

    @Click(R.id.edit_btn)
    void onEditClick() {
        // Opens the create screen with this pledge's id, so it edits this pledge; onResume redraws
        // on return.
        CreatePledgeActivity_.intent(this).pledgeId(mPledge.getId()).start();
        overridePendingTransition(R.anim.push_up_in, R.anim.no_change_out);
    }

    @Click(R.id.remove_btn)
    void onRemoveClick() {
        // Both dialog buttons share this listener; only the positive one deletes, and the dialog
        // is dismissed either way.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    removePledge();
                    break;

                    default:
                    break;
                }

                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder;

        // From Honeycomb on, the builder is wrapped in the light Holo dialog theme; older versions
        // use the activity's own theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(R.string.pledge_remove_title)
                .setMessage(getString(R.string.are_you_sure_remove))
                .setPositiveButton(getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getString(R.string.no), dialogClickListener)
                .show();
    }

    /**
     * Toggles the kept state of the period before the current one (yesterday, or last week) while
     * keeping streak start dates chained between neighbouring records.
     */
    @Click(R.id.kept_previous_pledge_btn)
    void onKeptPreviousPledgeClick() {
        KeptPledge lastKeptPledge;
        KeptPledge previousKeptPledge;
        KeptPledge beforePreviousKeptPledge;
        boolean isLastKeptPledgeBeforePrevious;
        boolean isLastKeptPledgePrevious;
        Date previousDate;

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            // Daily: previousDate is this time yesterday, and the record two days back is looked
            // up as the one before it; the "previous" flag is true when the last kept record is
            // from today.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1);

            previousDate = cal.getTime();

            cal.add(Calendar.DAY_OF_YEAR, -1);
            beforePreviousKeptPledge = getHelper().getKeptPledgeOnDate(mPledge, cal.getTime());
            lastKeptPledge = getHelper().getLastKeptPledgeFor(mPledge);
            previousKeptPledge = getHelper().getYestedaysKeptPledgeFor(mPledge);
            isLastKeptPledgeBeforePrevious = (lastKeptPledge == null ? false : Utils.isOneDayBefore(lastKeptPledge.getDate(), previousDate));
            isLastKeptPledgePrevious = (lastKeptPledge == null ? false : Utils.isToday(lastKeptPledge.getDate()));
        } else {
            Calendar cal = Calendar.getInstance();
            // Weekly: the calendar moves to the first day of this week at the current time of day,
            // then back one week for previousDate and back one more for the week before it. For
            // example, on a Thursday with Monday as first day, previousDate is last week's Monday.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            cal.add(Calendar.WEEK_OF_YEAR, -1);

            previousDate = cal.getTime();

            cal.add(Calendar.WEEK_OF_YEAR, -1);
            beforePreviousKeptPledge = getHelper().getWeeklyKeptPledgeFor(mPledge, cal.getTime());
            lastKeptPledge = getHelper().getLastKeptPledgeFor(mPledge);
            previousKeptPledge = getHelper().getPreviousWeekKeptPledgeFor(mPledge);
            // In the weekly case this flag also needs a record for the week before the previous
            // one to exist, not only the date check.
            isLastKeptPledgeBeforePrevious = (beforePreviousKeptPledge == null ? false : (lastKeptPledge == null ? false : Utils.isOneWeekBefore(lastKeptPledge.getDate(), previousDate)));
            isLastKeptPledgePrevious = isLastKeptPledgeThisWeek();
        }

        // previousDate becomes the date of any record created for the previous period.
        handlePreviousKeptPledgeButtonClick(this.mPledge, lastKeptPledge, previousKeptPledge, beforePreviousKeptPledge, isLastKeptPledgeBeforePrevious, isLastKeptPledgePrevious, previousDate);

        // Refresh the UI to show updated stats
        init();
    }

    /**
     * Toggles the kept state of the current period: it removes the latest record if the current
     * period is already kept, otherwise it adds one.
     */
    @Click(R.id.pledge_btn)
    void onPledgeButtonClick() {
        KeptPledge lastKeptPledge = getHelper().getLastKeptPledgeFor(mPledge);
        boolean isLastKeptPledgeToday;
        boolean isLastKeptPledgeYesterday;
        Date removeDate;

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            // Daily: 0 days since the last keep means today is already kept, and 1 means yesterday
            // was, which lets the new record continue that streak.
            isLastKeptPledgeToday = (mDaysSinceLastKeptPledge == 0);
            isLastKeptPledgeYesterday = (mDaysSinceLastKeptPledge == 1);
            removeDate = new Date();
        } else {
            isLastKeptPledgeToday = isLastKeptPledgeThisWeek();
            isLastKeptPledgeYesterday = isLastKeptPledgeLastWeek();

            // A weekly record is dated at the first day of the current week, at the current time
            // of day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            removeDate = cal.getTime();
        }

        handlePledgeButtonClick(lastKeptPledge, isLastKeptPledgeYesterday, isLastKeptPledgeToday, removeDate);

        // Refresh the UI to show updated stats
        init();
    }

    @Click(R.id.share_btn)
    void onShareClick() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        int currentStreak = getHelper().getCurrentStreakForPledge(mPledge);
        int record = getHelper().getRecordForPledge(mPledge);

        String unit;

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            unit = getString(R.string.stat_days);
        } else {
            unit = getString(R.string.stat_weeks);
        }

        // Builds the share text from the live streak, e.g. a 5 day streak reads "every day for 5
        // days in a row" when pluralize gives "days" for 5.
        String sentence = "I've kept my pledge to "+ mPledge.getText() +" every "+ unit +" for "+ currentStreak +" "+ Utils.pluralize(unit, currentStreak) +" in a row.";

        // Equal current streak and record add the best-ever note; this also holds when both are 0.
        if (currentStreak == record) {
            sentence = sentence +" A new personal best!";
        }

        // Appends a separator and the store download line before handing the text to the chooser.
        sentence = sentence +"\n--\nDownload Pledge at https://play.google.com/store/apps/details?id=com.lanlatec.pledge";

        sendIntent.putExtra(Intent.EXTRA_TEXT, sentence);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share your achievement!"));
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
        // The footer's bounds in its parent's coordinates are tested against the tap point shifted
        // by the footer's own left and top; when that shifted point falls outside the bounds, the
        // streak screen opens and the tap is consumed.
        Rect pledgeDetailStreakViewRect = new Rect(mFooter.getLeft(), mFooter.getTop(), mFooter.getRight(), mFooter.getBottom());
        boolean consumed = false;

        if (!pledgeDetailStreakViewRect.contains(mFooter.getLeft() + (int)e.getX(), mFooter.getTop() + (int)e.getY())) {
            onCurrentStreakClick();
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;

        // Open the streak view on swipe up
        if (Math.abs(e1.getY() - e2.getY()) < 100) { }
        else if (e1.getY() > e2.getY()) {
            // Reached only when the fling covers 100 pixels or more vertically and ends above
            // where it began. For example, 800 to 600 is 200 upward and opens the streak screen,
            // while 800 to 750 does nothing.
            onCurrentStreakClick();
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        init();
    }

    /**
     * Maps the cached days since the last keep to a button background. Daily pledges: negative
     * gives ok, 0 gives pressed-today, 1 to 3 gives warn, 4 or more gives fatal.
     */
    private int getButtonBackgroundDrawable() {
        int drawable;

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            if (mDaysSinceLastKeptPledge < 0) {
                drawable = R.drawable.ok_btn_state_selector;
            } else if (mDaysSinceLastKeptPledge == 0) {
                drawable = R.drawable.ok_btn_pressed_today_selector;
            } else if(mDaysSinceLastKeptPledge > 0 && mDaysSinceLastKeptPledge <= 3) {
                drawable = R.drawable.warn_btn_state_selector;
            } else {
                drawable = R.drawable.fatal_btn_state_selector;
            }
        } else {
            // Weekly pledges: negative gives ok, 0 to 6 gives pressed-today, 7 to 13 gives ok, 14
            // to 34 gives warn, 35 or more gives fatal. For example, 10 days gives ok and 20 gives
            // warn.
            if (mDaysSinceLastKeptPledge < 0) {
                drawable = R.drawable.ok_btn_state_selector;
            } else if (mDaysSinceLastKeptPledge < 7) {
                drawable = R.drawable.ok_btn_pressed_today_selector;
            } else if (mDaysSinceLastKeptPledge < 14) {
                drawable = R.drawable.ok_btn_state_selector;
            } else if (mDaysSinceLastKeptPledge >= 14 && mDaysSinceLastKeptPledge < 35) {
                drawable = R.drawable.warn_btn_state_selector;
            } else {
                drawable = R.drawable.fatal_btn_state_selector;
            }
        }

        return drawable;
    }

    /**
     * The label stays empty while the current period is already kept and becomes "yes" otherwise;
     * daily pledges use the cached day count, weekly ones query the last record.
     */
    private int getButtonText() {
        int text = R.string.empty_string;

        if (mPledge.getType() == Pledge.PledgeType.DAILY) {
            if (mDaysSinceLastKeptPledge != 0) {
                text = R.string.yes;
            }
        } else {
            if(!isLastKeptPledgeThisWeek()) {
                text = R.string.yes;
            }
        }

        return text;
    }

    /**
     * Undo path: when the current period is kept, the latest record is deleted. Otherwise a new
     * record dated newDate is created, and it inherits the last record's start date if that record
     * was from the previous period. For example, last kept yesterday with start date Monday gives
     * the new record start date Monday, so the streak grows by one.
     */
    private void handlePledgeButtonClick(KeptPledge lastKeptPledge, boolean isLastKeptPledgeYesterday, boolean isLastKeptPledgeToday, Date newDate) {
        if (isLastKeptPledgeToday) {
            if (lastKeptPledge != null) getHelper().deleteKeptPledge(lastKeptPledge);
        } else {
            // If last kept pledge was yesterday preserve the current streak when creating a new kept pledge
            Date date = newDate;

            if (isLastKeptPledgeYesterday && lastKeptPledge != null) {
                date = lastKeptPledge.getStartDate();
            }

            KeptPledge kp = new KeptPledge();
            kp.setPledge(this.mPledge);
            kp.setDate(newDate);
            kp.setStartDate(date);
            getHelper().createKeptPledge(kp);
        }
    }

    /**
     * With no record for the previous period, one is created dated newDate. Its start date is
     * newDate, unless it continues an older run (it then takes the last record's start) or bridges
     * to the current one.
     */
    private void handlePreviousKeptPledgeButtonClick(Pledge pledge, KeptPledge lastKeptPledge, KeptPledge previousKeptPledge, KeptPledge beforePreviousKeptPledge, boolean isLastKeptPledgeBeforePrevious, boolean isLastKeptPledgePrevious, Date newDate) {
        if (previousKeptPledge == null) {
            // If last pledge was the pledge before the previous one preserve the current streak
            Date date = newDate;

            if (lastKeptPledge != null) {
                // When the last keep is in the current period, the new record links both sides: it
                // takes the start of the record before it when that exists, otherwise newDate. The
                // current record is moved to the same start so the two periods count as one
                // streak.
                if (isLastKeptPledgeBeforePrevious) {
                    date = lastKeptPledge.getStartDate();
                } else if (isLastKeptPledgePrevious) {
                    if (beforePreviousKeptPledge == null) {
                        date = newDate;
                    } else {
                        date = beforePreviousKeptPledge.getStartDate();
                    }

                    // Create new start date for the last kept pledge
                    lastKeptPledge.setStartDate(date);
                    getHelper().updateKeptPledge(lastKeptPledge);
                }
            }

            KeptPledge kp = new KeptPledge();
            kp.setPledge(pledge);
            kp.setDate(newDate);
            kp.setStartDate(date);
            getHelper().createKeptPledge(kp);
        } else {
            // When the previous period was kept, its record is deleted instead; a current-period
            // record then restarts at its own date, so the streak no longer reaches back past the
            // gap.
            getHelper().deleteKeptPledge(previousKeptPledge);

            // This flag is only true when a last record was found, so lastKeptPledge is not null
            // here.
            if (isLastKeptPledgePrevious) {
                lastKeptPledge.setStartDate(lastKeptPledge.getDate());
                getHelper().updateKeptPledge(lastKeptPledge);
            }
        }
    }

    /**
     * True when the latest record falls in last week: on or after last week's first day at
     * midnight and before this week's first day at midnight.
     */
    private boolean isLastKeptPledgeLastWeek() {
        boolean isPreviousWeek = false;
        KeptPledge lastKeptPledge = getHelper().getLastKeptPledgeFor(mPledge);

        if (lastKeptPledge != null) {
            Date lastKeptPledgeDate = lastKeptPledge.getDate();
            Calendar cal = Calendar.getInstance();
            Date thisWeek;
            Date lastWeek;

            // Remove time from day
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Set beginning of this week
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            thisWeek = cal.getTime();

            // Set beginning of previous week
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            lastWeek = cal.getTime();

            isPreviousWeek = ((lastKeptPledgeDate.equals(lastWeek) || lastKeptPledgeDate.after(lastWeek)) && lastKeptPledgeDate.before(thisWeek));
        }

        return isPreviousWeek;
    }

    /**
     * True when the latest record is on or after midnight of this week's first day; with no
     * records it is false.
     */
    private boolean isLastKeptPledgeThisWeek() {
        boolean isThisWeek = false;
        KeptPledge lastKeptPledge = getHelper().getLastKeptPledgeFor(mPledge);

        if (lastKeptPledge != null) {
            Date lastKeptPledgeDate = lastKeptPledge.getDate();
            Calendar cal = Calendar.getInstance();
            Date thisWeek;

            // Remove time from day
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);

            // Set beginning of this week
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            thisWeek = cal.getTime();

            isThisWeek = lastKeptPledgeDate.equals(thisWeek) || lastKeptPledgeDate.after(thisWeek);
        }

        return isThisWeek;
    }

    /**
     * The kept records are deleted before the pledge itself, so none are left pointing at a
     * removed pledge; the screen then closes.
     */
    private void removePledge() {
        List<KeptPledge> keptPledges = getHelper().getAllKeptPledgesForPledge(mPledge);
        getHelper().deleteKeptPledges(keptPledges);
        getHelper().deletePledge(mPledge);

        // Leave the detail activity and go back to the main activity
        finish();
    }

    /**
     * Passes the same id on, so the streak screen loads this pledge itself; the slide-up animation
     * is paired with the slide-down in that screen's back handler.
     */
    void onCurrentStreakClick() {
        PledgeStreakActivity_.intent(this).pledgeId(pledgeId).start();
        overridePendingTransition(R.anim.push_up_in, R.anim.no_change_out);
    }
}
