/*
 * Inflates a streak layout and fills four TextViews with the current streak value and unit and the
 * record value and unit. Every public setter forwards to one helper that writes the text only when
 * init found the matching view, so a layout without one of the ids turns that setter into a no-op
 * rather than a crash.
 */
package com.lanlatec.pledge.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatec.pledge.R;

public class PledgeDetailStreakView extends LinearLayout {

    TextView mCurrentStreakTextView;

    TextView mCurrentStreakUnitTextView;

    TextView mRecordTextView;

    TextView mRecordUnitTextView;

    public PledgeDetailStreakView(Context context) {
        super(context);
        init();
    }

    public PledgeDetailStreakView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PledgeDetailStreakView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from all three constructors, so the fields are set before any setter can run; a view
     * that no longer exists after this lookup is never looked up again.
     */
    void init() {
        inflate(getContext(), R.layout.view_pledge_detail_streak, this);

        mCurrentStreakTextView = (TextView) findViewById(R.id.current_streak_txt);
        mCurrentStreakUnitTextView = (TextView) findViewById(R.id.current_streak_txt_unit);
        mRecordTextView = (TextView) findViewById(R.id.record_txt);
        mRecordUnitTextView = (TextView) findViewById(R.id.record_txt_unit);
    }

    public void setCurrentStreak(String currentStreak) {
        setTextToTextViewIfShown(mCurrentStreakTextView, currentStreak);
    }

    public void setCurrentStreakUnit(String currentStreakUnit) {
        setTextToTextViewIfShown(mCurrentStreakUnitTextView, currentStreakUnit);
    }

    public void setRecordText(String record) {
        setTextToTextViewIfShown(mRecordTextView, record);
    }

    public void setRecordUnit(String recordUnit) {
        setTextToTextViewIfShown(mRecordUnitTextView, recordUnit);
    }

    /**
     * A null textView means findViewById found no view with that id in the inflated layout, and
     * the text is then dropped.
     */
    private void setTextToTextViewIfShown(TextView textView, String text) {
        if (textView != null) {
            textView.setText(text);
        }
    }
}
