/*
 * Picks the first screen at startup and then finishes itself. It starts crash reporting and
 * records the time of the first launch in default preferences, off the main thread. With no stored
 * pledges it opens the creation form, and otherwise it opens the pledge overview.
 */
package com.lanlatec.pledge;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.database.DatabaseHelper;
import com.lanlatec.pledge.utils.Utils;

import java.util.Date;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_main)
public class MainActivity extends OrmLiteBaseActivity<DatabaseHelper> {

	@Background
	void saveFirstStartIfNecessary() {
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Written only when the key is absent, so later launches keep the first time.
		if (!prefs.contains(Constants.PREF_FIRST_START)) {
			final SharedPreferences.Editor edit = prefs.edit();

			edit.putLong(Constants.PREF_FIRST_START, new Date()
					.getTime());

			edit.apply();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.startCrashlytics(this);

		saveFirstStartIfNecessary();
		startInitialActivity();
	}

	private void startInitialActivity() {
		final long count = getHelper().countPledges();

		if (count == 0) {
			CreatePledgeActivity_.intent(this).start();
		} else {
			PledgesOverviewActivity_.intent(this).start();
		}

		// Finishing removes this router from the back stack, so Back leaves the opened screen
		// instead of returning here.
		finish();
	}
}
