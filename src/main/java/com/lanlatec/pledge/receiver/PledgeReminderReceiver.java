/*
 * When a reminder alarm fires, looks up the pledge named by the intent's pledge-id extra. If the
 * pledge is gone, its alarm is cancelled. Otherwise the latest KeptPledge is checked against today
 * (daily) or the current week (weekly), and only when none is found in that span is a notification
 * posted that opens the pledge's detail screen.
 */
package com.lanlatec.pledge.receiver;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanlatec.pledge.PledgeDetailActivity_;
import com.lanlatec.pledge.R;
import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.KeptPledge;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.Utils;

public class PledgeReminderReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Stays -1 when the intent has no extras; it is only used to cancel the alarm.
		int pledgeID = -1;
		
		if(intent.getExtras() != null)
			pledgeID = intent.getIntExtra(Constants.EXTRA_PLEDGE_ID, -1);
		
		DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		
		//check if still in the database
		if(helper != null) {
			
			// Reads the extra again with the same -1 default, so without extras pledge id -1 is
			// looked up.
			Pledge p = helper.getPledgeById(intent.getIntExtra(Constants.EXTRA_PLEDGE_ID, -1));
			
			if(p == null) {
				//oh the pledge is removed from the database, so there's no need for an alarm to be set
				cancelAlarm(context, pledgeID);
			} else {
				
				//check, if a KeptPledge exists for today/this week
				KeptPledge kp = helper.getLastKeptPledgeFor(p);
				
				// Ends true when no kept row exists or the newest one lies outside the pledge's
				// span; e.g. a daily pledge last kept yesterday is reminded, one kept today is
				// not.
				boolean resend = false;
				
				if(kp != null) {
					if(p.getType() == Pledge.PledgeType.DAILY) { //check today
						if(!Utils.isToday(kp.getDate())) {
							resend = true;
						} else {
							resend = false;
						}
					} else { //check this week
						if(!Utils.isDateInCurrentWeek(kp.getDate())) {
							resend = true;
						} else {
							resend = false;
						}
					}
				} else {
					resend = true;
				}
				
				if(resend) {
					NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					
					CharSequence bigText = "";
					String timeframeText = context.getResources().getString(R.string.today);
					
					if(p.getType() == Pledge.PledgeType.DAILY) {
						bigText = "Did you " + p.getText() + " " + timeframeText + "?";
					
					} else {
						timeframeText = context.getResources().getString(R.string.this_week);
						bigText = "Did you " + p.getText() + " " + timeframeText + "?";
					}
					
					Intent pledgeIntent = PledgeDetailActivity_.intent(context)
							.pledgeId(p.getId())
							.get();
					
					// The pledge id is the request code, so each pledge gets its own
					// PendingIntent, and FLAG_UPDATE_CURRENT refreshes the extras of an existing
					// one.
					PendingIntent pIntent = PendingIntent.getActivity(context, p.getId(), pledgeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
					builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
					builder.setLights(Color.GREEN, 1000, 3000);
					builder.setOnlyAlertOnce(true);
					builder.setAutoCancel(true);
					builder.setSmallIcon(R.drawable.ic_notification);
					builder.setContentTitle("Have you kept your pledge?");
					builder.setContentText(bigText);
					builder.setContentIntent(pIntent);
					
					Notification notification = builder.build();
					
					// The pledge id as notification id makes a later reminder for the same pledge
					// replace the earlier one instead of stacking.
					mNotifyManager.notify(p.getId(), notification);				
					
				}
			}
			// Paired with getHelper above; reached only when a helper was obtained.
			OpenHelperManager.releaseHelper();
		}
	}
	
	 /**
     * Creates a new Intent to cancel the alarm for pledge
     * 
     * @param context The application's context
     * @param pledgeId The id of the pledge
     */
    private void cancelAlarm(Context context, int pledgeId) { 
        
        // AlarmManager.cancel matches by intent target and request code, not extras, so this must
        // use the same receiver class and pledge id as the alarm being removed.
        Intent intent = new Intent(context, PledgeReminderReceiver.class); 
        intent.putExtra(Constants.EXTRA_PLEDGE_ID, pledgeId);
        PendingIntent sender = PendingIntent.getBroadcast(context, pledgeId, intent, PendingIntent.FLAG_CANCEL_CURRENT); 

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);   
    
    }

}
