/*
 * Inflates a header layout into this LinearLayout and looks up its question, pledge and occurrence
 * TextViews once, since every constructor runs init. The text setters skip views the layout lacks,
 * while collapse and expand toggle only the question and occurrence lines.
 */
package com.lanlatec.pledge.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlatec.pledge.R;

public class PledgeDetailHeaderView extends LinearLayout {

    private TextView mQuestionText;

    private TextView mPledgeTextView;
    private TextView mOccurrenceTextView;


    public PledgeDetailHeaderView(Context context) {
        super(context);
        init();
    }

    public PledgeDetailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PledgeDetailHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this view as the root attaches the layout's children to it, which is why
     * findViewById on this view finds them on the next lines.
     */
    void init() {
        inflate(getContext(), R.layout.view_pledge_detail_header, this);

        mQuestionText = (TextView) findViewById(R.id.question_text);
        mPledgeTextView = (TextView) findViewById(R.id.pledge_text);
        mOccurrenceTextView = (TextView) findViewById(R.id.pledge_occurrence_txt);
    }

    public void setPledgeText(String pledgeDescription) {
        if (mPledgeTextView != null) {
            mPledgeTextView.setText(pledgeDescription);
        }
    }

    public void setPledgeOccurrencetext(String occurrenceDescription) {
        if (mOccurrenceTextView != null) {
            mOccurrenceTextView.setText(occurrenceDescription);
        }
    }

    /**
     * GONE hides the two lines and frees their layout space, while the pledge text stays shown;
     * unlike the setters these calls have no null check, so the layout must contain both ids.
     */
    public void collapse() {
        mQuestionText.setVisibility(GONE);
        mOccurrenceTextView.setVisibility(GONE);
    }

    public void expand() {
        mQuestionText.setVisibility(VISIBLE);
        mOccurrenceTextView.setVisibility(VISIBLE);
    }
}
