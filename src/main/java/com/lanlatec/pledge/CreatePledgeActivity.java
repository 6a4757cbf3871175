/*
 * Runs the form that creates a pledge or edits the stored one named by the pledgeId extra, with -1
 * meaning a new pledge. After the views are bound, the pledge is loaded or given DAILY and MONDAY
 * defaults, and its fields fill the inputs. Type and weekday changes go only to the in-memory
 * pledge. The pledge button writes the text and time into it, saves it, sets its repeating alarm,
 * and then leaves the screen.
 */
package com.lanlatec.pledge;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.Days;
import com.lanlatec.pledge.model.Pledge.PledgeType;
import com.lanlatec.pledge.utils.FontHelper;
import com.lanlatec.pledge.utils.Utils;

import java.util.Date;
import java.util.regex.Pattern;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_create_pledge)
public class CreatePledgeActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    /**
     * Hours 0 to 23 with an optional leading zero, then two minute digits: "9:05" and "23:59"
     * match, "24:00" and "9:5" do not.
     */
    private static final String TIME24HOURS_PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";

    private static final String TAG = CreatePledgeActivity.class.getName();
    @ViewById(R.id.pledge_edt_txt)
    EditText mPledgeTextEditText;

    @ViewById(R.id.reminder_time_edt_txt)
    EditText mReminderTimeEditText;

    @ViewById(R.id.pledge_occurrence_txt)
    TextView mOcurrenceTextView;

    @ViewById(R.id.weekly_txt)
    TextView mWeeklyTextView;

    @ViewById(R.id.daily_txt)
    TextView mDailyTextView;

    @ViewById(R.id.pledge_btn)
    Button mPledgeButton;

    /**
     * Stays -1 unless the launching intent supplies an id; every create-versus-edit branch below
     * tests this value.
     */
    @Extra("pledgeId")
    int pledgeId = -1;

    private Pledge mPledge;

    private Pattern mPattern;
    @SystemService
    AlarmManager mAlarmManager;

    public CreatePledgeActivity() {
        mPattern = Pattern.compile(TIME24HOURS_PATTERN);
    }

    @AfterViews
    void initViews() {

        Typeface pnbi = FontHelper.getFont(this,
                FontHelper.PN_BOLD_ITALIC);
        Typeface pnsbi = FontHelper.getFont(this,
                FontHelper.PN_SEMIBOLD_ITALIC);

        mPledgeTextEditText.setTypeface(pnbi);
        mReminderTimeEditText.setTypeface(pnbi);
        mPledgeButton.setTypeface(pnsbi);

        if (pledgeId == -1) {
            mPledge = new Pledge();
            mPledge.setType(PledgeType.DAILY);
            mPledge.setReminderDay(Days.MONDAY);
        } else {
            // Editing works on the stored pledge, so saving later updates that row instead of
            // adding one.
            mPledge = getHelper().getPledgeById(pledgeId);
            mPledgeButton.setText(getString(R.string.adjsut_pledge_btn));
        }

        mPledgeTextEditText.setText(mPledge.getText());
        mReminderTimeEditText.setText(mPledge.getReminderTime());

        mReminderTimeEditText.addTextChangedListener(new TimeTextWatcher());
        // The form opens showing the type the pledge has; only the user's tap switches it.
        if (mPledge.getType() == PledgeType.DAILY) {
            switchToDailyType();
        } else {
            switchToWeeklyType();
        }
    }

    /** Keeps the reminder time input in HH:mm form while typing. */
    private class TimeTextWatcher implements TextWatcher {

        /**
         * The length before each edit, read below to tell typing forward from deleting.
         */
        private int mBeforeLength;

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                final int count, final int after) {
            mBeforeLength = s.length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(final Editable editable) {

            // One character: a colon or any digit above 2 cannot start an hour, so the field is
            // emptied; "3" becomes "".
            if (editable.length() == 1) {
                if (editable.charAt(0) == ':') {
                    editable.clear();
                } else {
                    final int first = parseInt(editable);
                    if (first > 2) {
                        editable.clear();
                    }
                }
            }

            // Two characters: "1:" loses its colon and "25" drops to "2". A valid hour gets a
            // colon only when the field grew from one character, so "14" typed becomes "14:", but
            // backspacing "14:" to "14" (before length 3) leaves it alone.
            if (editable.length() == 2) {
                if (editable.toString().indexOf(':') != -1) {
                    editable.replace(1, 2, "");
                } else {
                    if (parseInt(editable) > 23) {
                        editable.replace(1, 2, "");
                    } else {
                        if (mBeforeLength == 1) {
                            editable.append(':');
                        }
                    }
                }
            }

            // Three characters with no colon, such as "143" after the colon was deleted, become
            // "14:3".
            if (editable.length() == 3) {
                if (editable.toString().indexOf(':') == -1) {
                    editable.insert(2, ":");
                }
            }

            // The first minute digit must be 0 to 5; a stray colon or a larger digit is removed. A
            // non-digit gets the toast and -1 from the catching helper, so it is removed too.
            if (editable.length() == 4) {
                if (editable.charAt(3) == ':') {
                    editable.replace(3, 4, "");
                } else {
                    final int cur = parseInt("" + editable.charAt(3));
                    if (cur < 0 || cur > 5) {
                        editable.replace(3, 4, "");
                    }
                }
            }

            // A colon typed after the first minute digit is dropped.
            if (editable.length() == 5) {
                if (editable.charAt(4) == ':') {
                    editable.replace(4, 5, "");
                }
            }

            // A sixth character overwrites the last minute digit instead of lengthening the time:
            // "14:35" plus "7" gives "14:37", and a typed colon is just removed.
            if (editable.length() == 6) {
                if (editable.charAt(5) != ':') {
                    editable.replace(4, 6, "" + editable.charAt(5));
                } else {
                    editable.replace(5, 6, "");
                }
            }
        }

        /**
         * Returns -1 and empties the whole field when the text is not a number, so callers see any
         * bad input as out of range.
         */
        private int parseInt(final Editable editable) {
            final int ret = parseInt(editable.toString());
            if (ret == -1) {
                editable.clear();
            }

            return ret;
        }

        private int parseInt(final String number) {
            int ret = -1;
            try {
                ret = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                Utils.logException(e);
                Toast.makeText(CreatePledgeActivity.this,
                        "Only digits allowed", Toast.LENGTH_SHORT).show();
            }

            return ret;
        }
    }

    @Click(R.id.pledge_btn)
    void onPledgeButtonClick() {
        String text = mPledgeTextEditText.getText().toString();
        String reminder = mReminderTimeEditText.getText().toString();
        // Both the pledge text and the reminder time must be non-empty; otherwise only the error
        // toast is shown.
        if (text.length() > 0 && reminder.length() > 0) {
            mPledge.setText(text);
            mPledge.setDate(new Date());

            // The watcher alone does not guarantee a complete time, since "14:" or "1" can be left
            // in the field, so the pattern is checked again before saving.
            if (!mPattern.matcher(reminder).matches()) {
                Toast.makeText(this, R.string.error_time_match,
                        Toast.LENGTH_LONG).show();
            } else {
                mPledge.setReminderTime(reminder);

                getHelper().createOrUpdatePledge(mPledge);
                Utils.setRepeatingAlarm(this, mPledge);

                // When a new pledge is saved and at most one pledge exists, it is the first one,
                // so the task is cleared and restarted at MainActivity, which then goes to the
                // overview because the count is no longer 0.
                if (pledgeId == -1 && getHelper().countPledges() <= 1) {
                    Intent intent = MainActivity_.intent(this).get();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    finish();
                    overridePendingTransition(R.anim.no_change_out,
                            R.anim.push_down_in);
                }
            }

        } else {
            Toast.makeText(this, R.string.error_empty_pledge, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Click(R.id.pledge_occurrence_txt)
    void onPledgeOccurrenceTypeClick() {
        switchFormType();
    }

    @Click(R.id.weekly_txt)
    void onWeeklyTextViewClick() {

        // The order Monday to Sunday matters: the tapped index is passed straight to Days.getDay.
        final String[] spinnerArray = { getString(R.string.mon),
                getString(R.string.tue), getString(R.string.wed),
                getString(R.string.thu), getString(R.string.fri),
                getString(R.string.sat), getString(R.string.sun) };

        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.day_of_week));
        builder.setItems(spinnerArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Picking a day also switches the form to weekly, so the weekday label shows the
                // new day.
                mPledge.setReminderDay(Days.getDay(which));
                switchToWeeklyType();
                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public void onBackPressed() {
        // Counted before the back press finishes the activity; a new pledge with nothing stored
        // skips the slide-down animation.
        long count = getHelper().countPledges();
        super.onBackPressed();

        if (pledgeId == -1 && count <= 0) {
            return;
        }

        overridePendingTransition(R.anim.no_change_out, R.anim.push_down_in);
    }

    /**
     * Formats string res with the text of res2 as its argument and colors that text, assuming it
     * sits at the end. For "Pledge every day.", appendix "day" (length 3) in 17 characters gives
     * start 14, moved to 13 by the trailing period, so 13 to 16 covers "day".
     */
    private void colorLastWordOfString(final TextView textView, final int res,
            final int res2, final int color) {
        final String appendix = getString(res2);
        Spannable wordtoSpan = new SpannableString(getString(res, appendix));
        int spanStart = wordtoSpan.length() - appendix.length();

        if (wordtoSpan.toString().endsWith(".")) {
            --spanStart;
        }

        wordtoSpan.setSpan(
                new ForegroundColorSpan(getResources().getColor(color)),
                spanStart, spanStart + appendix.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(wordtoSpan);
    }

    /**
     * Toggles between the two types; the change reaches storage only when the pledge button saves.
     */
    private void switchFormType() {
        if (mPledge.getType() == PledgeType.DAILY) {
            switchToWeeklyType();
        } else {
            switchToDailyType();
        }
    }

    /**
     * Shows the daily row and hides the weekday row, keeping the already chosen reminder day for a
     * later switch back.
     */
    private void switchToDailyType() {
        colorLastWordOfString(mOcurrenceTextView, R.string.pledge_every_x,
                R.string.occurrence_type_day, R.color.sun_flower);
        mWeeklyTextView.setVisibility(View.GONE);
        mDailyTextView.setVisibility(View.VISIBLE);
        mPledge.setType(PledgeType.DAILY);
    }

    private void switchToWeeklyType() {
        colorLastWordOfString(mOcurrenceTextView, R.string.pledge_every_x,
                R.string.occurrence_type_week, R.color.sun_flower);
        colorLastWordOfString(mWeeklyTextView, R.string.pledge_weekly_on, mPledge.getReminderDay().getStringId(),
                R.color.sun_flower);
        mWeeklyTextView.setVisibility(View.VISIBLE);
        mDailyTextView.setVisibility(View.GONE);
        mPledge.setType(PledgeType.WEEKLY);
    }
}
