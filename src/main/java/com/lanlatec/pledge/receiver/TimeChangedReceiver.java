/*
 * Handles its broadcast by re-registering the repeating reminder alarm of each pledge the database
 * helper returns, via rescheduleAlarms.
 */
package com.lanlatec.pledge.receiver;

import android.content.Context;
import android.content.Intent;

public class TimeChangedReceiver extends RescheduleAlarmsReceiver {

    public TimeChangedReceiver() {
        
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	rescheduleAlarms(context);
    }

}
