/*
 * Checks the screen on a first start: the action bar's four tabs, read in order from each tab's
 * custom TextView, and the dashboard's placeholder texts before any band has sent data.
 */
package com.qualemex.wristband;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Reads a TextView's text by id; SyncTest imports this helper too.
	 */
	static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithFourTabsAndTheDashboardPlaceholders() {
		MainActivity activity = RunApp.startApp();

		ActionBar actionBar = activity.getActionBar();
		String[] tabs = { "Dashboard", "History", "Sleep", "Setting" };
		assertEquals(tabs.length, actionBar.getTabCount());
		for (int i = 0; i < tabs.length; i++) {
			assertEquals(tabs[i], ((TextView) actionBar.getTabAt(i).getCustomView()).getText().toString());
		}
		// Each dashboard field shows dashes until a sync fills it.
		assertEquals("---", text(activity, R.id.dashboardStepsTextView));
		assertEquals("--", text(activity, R.id.dashboardPercentTextView));
		assertEquals("--:--", text(activity, R.id.dashboardExTimeTextView));
		assertEquals("---", text(activity, R.id.dashboardCalTextView));
		assertEquals("---", text(activity, R.id.dashboardDistTextView));
	}
}
