/*
 * When its broadcast arrives, re-registers the repeating reminder alarm of each pledge the
 * database helper returns, through the inherited rescheduleAlarms routine.
 */
package com.lanlatec.pledge.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Receiver for booting the device
 *
 */
public class BootReceiver extends RescheduleAlarmsReceiver {

    public BootReceiver() {
        
    }

    /* (non-Javadoc)
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	rescheduleAlarms(context);
    }

}
