/*
 * Shared base for alarm-rebuilding receivers: subclasses call rescheduleAlarms from onReceive,
 * which gets the database helper, sets a repeating alarm for each pledge from getAllPledges, then
 * releases the helper.
 */
package com.lanlatec.pledge.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.model.Pledge;
import com.lanlatec.pledge.utils.Utils;

import java.util.List;

public abstract class RescheduleAlarmsReceiver extends BroadcastReceiver {

    public RescheduleAlarmsReceiver() {
        
    }
    
    protected void rescheduleAlarms(Context context) {
    	
    	DatabaseHelper dbHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		if (dbHelper != null) {
			List<Pledge> pledges = dbHelper.getAllPledges();
			for(Pledge p : pledges) {
				Utils.setRepeatingAlarm(context, p);
			}
			// Paired with getHelper; without it the helper's reference count stays raised.
			OpenHelperManager.releaseHelper();
		}
    }

}
