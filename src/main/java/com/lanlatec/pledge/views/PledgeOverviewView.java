/*
 * Shows one pledge as a list item whose background selector and ribbon image are chosen from the
 * pledge type and the number of days since it was last kept. Either setter stores its value and
 * calls onDataChanged, which redraws the text, background and ribbon only once a pledge is
 * present, so the two setters may be called in any order.
 */
package com.lanlatec.pledge.views;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanlatec.pledge.R;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.model.Pledge.PledgeType;

/**
 * A {@link RelativeLayout} showing a {@link com.lanlatec.pledge.model.Pledge} on one list item.
 */
public class PledgeOverviewView extends RelativeLayout {

    private static final String TAG = PledgeOverviewView.class.getName();

    private TextView mPledgeTextView;
    private int mDaysSinceLastKeptPledge;
    private Pledge mPledge;

    private ImageView mRibbonImage;

    public PledgeOverviewView(Context context) {
        super(context);
        // The layout must be inflated before init, because init finds its child views by id.
        inflate(context, R.layout.pledge_overview_item, this);
        init();
    }

    public void setDaysSinceLastKeptPledge(int daysSinceLastKeptPledge) {
        mDaysSinceLastKeptPledge = daysSinceLastKeptPledge;
        onDataChanged();
    }

    public void setPledge(Pledge pledge) {
        mPledge = pledge;
        onDataChanged();
    }

    public Pledge getPledge() {
        return mPledge;
    }

    /**
     * Daily pledges map 0 or fewer days to ok, 1 to 3 to warn and 4 or more to fatal; weekly
     * pledges map under 14 to ok, 14 to 34 to warn and 35 or more to fatal. For example, 3 days
     * gives warn for a daily pledge but ok for a weekly one.
     */
    private int getBackgroundResource() {
        int result;

        if (mPledge.getType() == PledgeType.DAILY) {
            if (mDaysSinceLastKeptPledge <= 0) {
                result = R.drawable.ok_background_selector;
            } else if (mDaysSinceLastKeptPledge > 0 && mDaysSinceLastKeptPledge <= 3) {
                result = R.drawable.warn_background_selector;
            } else {
                result = R.drawable.fatal_background_selector;
            }

        } else {
            if (mDaysSinceLastKeptPledge < 14) {
                result = R.drawable.ok_background_selector;
            } else if (mDaysSinceLastKeptPledge >= 14 && mDaysSinceLastKeptPledge < 35) {
                result = R.drawable.warn_background_selector;
            } else {
                result = R.drawable.fatal_background_selector;
            }

        }

        return result;
    }

    /**
     * Uses the same day ranges to pick daily or weekly ribbon drawables; a weekly pledge at 20
     * days gets ribbon_weekly_ok and at 35 days ribbon_weekly_fatal.
     */
    private int getRibbonResource() {
        int result;

        if (mPledge.getType() == PledgeType.DAILY) {
            if (mDaysSinceLastKeptPledge <= 0) {
                result = R.drawable.ribbon_daily_ok;
            } else if (mDaysSinceLastKeptPledge > 0 && mDaysSinceLastKeptPledge <= 3) {
                result = R.drawable.ribbon_daily_warn;
            } else {
                result = R.drawable.ribbon_daily_fatal;
            }

        } else {
            if (mDaysSinceLastKeptPledge < 14) {
                result = R.drawable.ribbon_weekly_ok;
            } else if (mDaysSinceLastKeptPledge >= 14 && mDaysSinceLastKeptPledge < 35) {
                result = R.drawable.ribbon_weekly_ok;
            } else {
                result = R.drawable.ribbon_weekly_fatal;
            }

        }

        return result;
    }

    private void init() {
        mPledgeTextView = (TextView) findViewById(R.id.pledge_text);
        mRibbonImage = (ImageView) findViewById(R.id.pledge_ribbon_img);

        mDaysSinceLastKeptPledge = 0;
    }

    private void onDataChanged() {
        // Both resource getters read mPledge's type, so nothing is drawn until setPledge has
        // supplied a pledge; a day count set earlier is kept and applied then.
        if (mPledge != null) {
            setBackgroundResource(getBackgroundResource());
            mRibbonImage.setImageResource(getRibbonResource());
            mPledgeTextView.setText(mPledge.getText());
        }
    }
}
