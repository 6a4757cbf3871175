package com.lanlatec.pledge.receiver;

import android.content.Context;
import android.content.Intent;

/**
 * Reschedules the pledge reminders after the app was updated.
 */
public class AppUpdatedReceiver extends RescheduleAlarmsReceiver {

    /**
     * A receiver needs a public no-argument constructor so the system can instantiate it.
     */
    public AppUpdatedReceiver() {
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is ignored. Any broadcast this receiver is registered for triggers a full
        // reschedule.
        rescheduleAlarms(context);
    }

}
