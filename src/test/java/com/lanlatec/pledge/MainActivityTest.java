/*
 * Checks where the launcher activity sends the user: to the create screen when the database is
 * empty, to the overview once a pledge exists, finishing itself in both cases. It also checks that
 * the first-start time in default shared preferences is written on the first launch and left alone
 * by later ones.
 */
package com.lanlatec.pledge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.lanlatec.pledge.common.Constants;
import com.lanlatec.pledge.model.Pledge;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

    @Test
    public void withoutPledgesOpensCreateScreenAndSavesFirstStartOnce() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        assertEquals(CreatePledgeActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The key reads as -1 while it is missing, so a positive value proves it was written.
        long firstStart = PreferenceManager.getDefaultSharedPreferences(app())
                .getLong(Constants.PREF_FIRST_START, -1);
        assertTrue(firstStart > 0);

        // A second launch must leave the stored first-start time unchanged.
        Robolectric.buildActivity(MainActivity_.class).setup();
        assertEquals(firstStart, PreferenceManager.getDefaultSharedPreferences(app())
                .getLong(Constants.PREF_FIRST_START, -1));
    }

    @Test
    public void withPledgesOpensOverview() {
        pledge("walk", Pledge.PledgeType.DAILY, "07:30", Pledge.Days.MONDAY);

        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();

        assertEquals(PledgesOverviewActivity_.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
