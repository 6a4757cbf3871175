/*
 * Shows every stored pledge in a list and opens the create or detail screens from the floating
 * button and the rows; when there are no pledges it goes to the main screen instead. The list is
 * reloaded from the database helper when the views are set up and on every resume, and one adapter
 * is reused, copying in each new pledge list. Pressing back may first show a store review dialog.
 * Each of its buttons records the answer in the default shared preferences and then closes the
 * activity. Touch events on the title are counted, with a one-second reset timer, to show a
 * version toast.
 */
package com.lanlatec.pledge;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.melnykov.fab.FloatingActionButton;
import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.receiver.PledgeReminderReceiver;
import com.lanlatec.pledge.utils.Utils;
import com.lanlatec.pledge.views.PledgeOverviewView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_pledges_overview)
public class PledgesOverviewActivity extends OrmLiteBaseActivity<DatabaseHelper> {

    private static final String TAG = PledgesOverviewActivity.class.getName();

    @ViewById(R.id.add_pledge_fab)
    FloatingActionButton mFAB;

    @ViewById(R.id.pledges_list)
    ListView mPledgesList;

    @ViewById(R.id.title)
    View mTitle;

    @SystemService
    AlarmManager mAlarmManager;

    private PledgesOverviewAdapter mPledgesAdapter;

    /**
     * These three fields are shared by the title touch listener and the reset runnable.
     * mCurrentTouches goes up once per touch event and is set back to 0 by mCancelTouchRunnable.
     */
    private CancelTouchRunnable mCancelTouchRunnable;
    private Handler mHandler;
    private int mCurrentTouches = 0;

    @AfterViews
    void init() {
        // Links the floating add button to the list's scrolling, so the list view must already be
        // injected when this runs.
        mFAB.attachToListView(mPledgesList);
        reloadAdapter();
        initVersionHandler();
    }

    @Click(R.id.add_pledge_fab)
    void onAddPledgeButtonClick() {
        // go to create a new Pledge activity
        CreatePledgeActivity_.intent(this).start();
        // Must come right after start() so the custom animation applies to that transition.
        overridePendingTransition(R.anim.push_up_in, R.anim.no_change_out);
    }

    void onRemoveDataButtonClick() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up pledges added or deleted in other screens. On first launch this runs after
        // init(), so the list is loaded twice and the second load reuses the adapter.
        reloadAdapter();
    }

    @Override
    public void onBackPressed() {
        // When the dialog is shown, the activity stays open until one of the dialog's buttons
        // finishes it.
        if (shouldAskForReview()) {
            promptForReview();
        } else {
            super.onBackPressed();
        }
    }

    private void reloadAdapter() {
        // getAllPledges returns an empty list when the query fails, so a database error also leads
        // to the main screen.
        final List<Pledge> pledges = getHelper().getAllPledges();
        if (pledges.isEmpty()) {
            MainActivity_.intent(this).start();
            // Finishing removes this screen, so back from the main screen does not land on an
            // empty overview.
            finish();
        } else {
            // The first load creates and attaches the adapter. Later loads only swap its contents
            // and notify the list.
            if (mPledgesAdapter == null) {
                mPledgesAdapter = new PledgesOverviewAdapter(pledges);
                mPledgesList.setAdapter(mPledgesAdapter);
            } else {
                mPledgesAdapter.setPledges(pledges);
            }
        }
    }

    private void initVersionHandler() {
        // The listener returns false, so touches still reach the title's normal handling.
        mTitle.setOnTouchListener(new DebugVersionTouchListener());
        mCancelTouchRunnable = new CancelTouchRunnable();
        mHandler = new Handler();
    }

    /**
     * Rebuilds each reminder PendingIntent with the receiver class and the pledge id as request
     * code. Cancelling only matches alarms whose PendingIntent has the same request code and
     * intent target, because extras are ignored when intents are compared.
     */
    private void cancelAllAlarms() {
        final List<Pledge> allPledges = getHelper().getAllPledges();
        Intent intent;
        for (final Pledge p : allPledges) {
            intent = new Intent(this, PledgeReminderReceiver.class);
            intent.putExtra(Constants.EXTRA_PLEDGE_ID, p.getId());
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, p.getId(), intent, 0);
            mAlarmManager.cancel(pendingIntent);
        }
    }

    private void promptForReview() {
        // One editor is shared by all three button handlers, and each applies only its own
        // preference change.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        AlertDialog.Builder builder;
        // On Honeycomb and later the dialog uses the Holo light dialog theme. On older versions it
        // uses the activity's own theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.prompt_review_title);
        builder.setMessage(R.string.prompt_review_txt);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Accepting turns the prompt off for good, so shouldAskForReview returns false
                // from then on.
                editor.putBoolean(Constants.PREF_REVIEW_PROMPT, false);
                editor.apply();
                dialogInterface.dismiss();
                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's URI first. If no activity can handle it, the web page
                    // for the same package is opened instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (final ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                // Every button handler ends with finish(), which completes the back press that
                // opened the dialog.
                finish();
            }
        });
        builder.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Stores the current time in milliseconds and leaves the prompt flag true.
                // shouldAskForReview then waits at least 2 days from this moment.
                editor.putLong(Constants.PREF_REVIEW_REMIND, new Date().getTime());
                editor.apply();
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.setNegativeButton(R.string.leave_me, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Same effect as accepting, but without opening the store.
                editor.putBoolean(Constants.PREF_REVIEW_PROMPT, false);
                editor.apply();
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /*
     * Conditions leading to the review prompt:
     *  - prompt has not been declined or accepted before
     *  - without a reminder: at least 5 days since the first start
     *  - user has clicked the remind later button before: at least 2 days since then
     */
    private boolean shouldAskForReview() {
        final long now = new Date().getTime();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is true when it was never written, so a fresh install starts out eligible.
        boolean shouldPrompt = sp.getBoolean(Constants.PREF_REVIEW_PROMPT, true);
        if (shouldPrompt) {
            // Once a remind-later time exists, it replaces the first-start rule. Example: remind
            // set 1 day ago gives 1 >= 2, which is false, even if first start was 10 days ago.
            if (sp.contains(Constants.PREF_REVIEW_REMIND)) {
                shouldPrompt = shouldPromptAfterDays(now, sp.getLong(Constants.PREF_REVIEW_REMIND, now), 2);
            } else {
                // If no first-start time is stored, the fallback is now, the same instant as
                // current.
                shouldPrompt = shouldPromptAfterDays(now, sp.getLong(Constants.PREF_FIRST_START, now), 5);
            }
        }
        return shouldPrompt;
    }

    private boolean shouldPromptAfterDays(final long current, final long past, final int days) {
        final long daysPast = Utils.getPastDays(current, past);
        // The comparison is inclusive, so exactly the required number of days is enough.
        return daysPast >= days;
    }

    /**
     * The holder points at the row view itself and is stored in that view's tag, so the click
     * handler can get back to the pledge bound to the row.
     */
    private static class PledgeViewHolder {
        PledgeOverviewView pledgeOverviewView;
    }

    private class PledgesOverviewAdapter extends BaseAdapter {

        /**
         * The adapter keeps its own list and copies into it, so later changes to the caller's list
         * do not reach the adapter.
         */
        private List<Pledge> mPledges = new ArrayList<Pledge>();

        public PledgesOverviewAdapter(final List<Pledge> pledges) {
            setPledges(pledges);
        }

        public void setPledges(final List<Pledge> pledges) {
            // A null list is ignored, and the current contents stay.
            if (pledges != null) {
                mPledges.clear();
                mPledges.addAll(pledges);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mPledges.size();
        }

        @Override
        public Object getItem(int pos) {
            return mPledges.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return -1;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            // A new row view and holder are made only when the list has no recycled view to pass
            // in. The tag is set once here and read on every later bind.
            if (view == null) {
                final PledgeOverviewView pledgeOverviewView = new PledgeOverviewView(PledgesOverviewActivity.this);
                final PledgeViewHolder pledgeViewHolder = new PledgeViewHolder();
                pledgeViewHolder.pledgeOverviewView = pledgeOverviewView;
                view = pledgeOverviewView;
                view.setTag(pledgeViewHolder);
            }
            final Pledge pledge = mPledges.get(pos);
            if (pledge != null) {
                final PledgeViewHolder viewHolder = (PledgeViewHolder) view.getTag();
                viewHolder.pledgeOverviewView.setPledge(pledge);
                // This runs a database query each time a row is bound. The value is -1 when the
                // pledge has never been kept.
                viewHolder.pledgeOverviewView.setDaysSinceLastKeptPledge(getHelper().getDaysSinceLastKeptPledgeForPledge(pledge));
                // The listener is replaced on every bind. It reads the pledge from the clicked
                // view's holder instead of capturing pos, so it always opens the pledge currently
                // shown in that row.
                viewHolder.pledgeOverviewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        final PledgeViewHolder holder = (PledgeViewHolder) view.getTag();
                        if (holder != null) {
                            final Pledge clickedPledge = holder.pledgeOverviewView.getPledge();
                            if (clickedPledge == null) {
                                Utils.log("View has no id set");
                                return;
                            }
                            PledgeDetailActivity_.intent(PledgesOverviewActivity.this).pledgeId(clickedPledge.getId()).start();
                        }
                    }
                });
            }
            return view;
        }
    }

    private class CancelTouchRunnable implements Runnable {

        @Override
        public void run() {
            // Runs one second after the last touch and restarts the count.
            mCurrentTouches = 0;
        }
    }

    private class DebugVersionTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Removing before posting keeps a single pending reset, so the count clears only after
            // one full second with no touch.
            mHandler.removeCallbacks(mCancelTouchRunnable);
            mHandler.postDelayed(mCancelTouchRunnable, 1000L);
            // Every MotionEvent counts, including down, move and up, so one tap adds at least two.
            // Once the threshold is reached, each further event shows the toast again until the
            // reset runs.
            if (++mCurrentTouches >= 7) {
                Toast.makeText(PledgesOverviewActivity.this, "v1.1 (5)", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }
}
