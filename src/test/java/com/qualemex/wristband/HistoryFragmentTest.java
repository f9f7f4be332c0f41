/*
 * Checks the history tab against records stored the way a sync stores them. store writes raw day
 * records and the profile settings, then a fresh RunApp.startApp builds a new MainActivity whose
 * history list loads them back, and assertRow compares each cell's text. Row 0 is the header, so
 * record i appears at row i + 1, dated i + 1 days back.
 */
package com.qualemex.wristband;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
	static final int[] CELLS = { R.id.cell1TextView, R.id.cell2TextView, R.id.cell3TextView,
			R.id.cell4TextView, R.id.cell5TextView, R.id.cell6TextView };

	static ViewGroup rows(MainActivity activity) {
		return (ViewGroup) activity.findViewById(R.id.historyLinearLayout);
	}

	/**
	 * Compares only as many cells as are given, from the first column on, so a caller may check
	 * just a row's leading cells.
	 */
	static void assertRow(ViewGroup rows, int row, String... cells) {
		for (int i = 0; i < cells.length; i++) {
			assertEquals(cells[i], ((TextView) rows.getChildAt(row).findViewById(CELLS[i])).getText().toString());
		}
	}

	/**
	 * Formats the local date this many days back in the same yyyy-MM-dd pattern as the date
	 * column.
	 */
	static String daysAgo(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DATE, -days);
		return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
	}

	/** Stores days of {steps, exercise minutes} as a sync does, and the settings that the columns use. */
	static void store(int goalUnit, int unit, int display100Goal, float goal, int[]... days) {
		for (int i = 0; i < days.length; i++) {
			// Each record is 16 bytes: steps little-endian in bytes 0 to 2 and exercise minutes in
			// bytes 3 and 4, the rest zero, which is the layout HistoryFragment decodes.
			Common.dataHistory[i] = new byte[] { (byte) days[i][0], (byte) (days[i][0] >> 8), (byte) (days[i][0] >> 16),
					(byte) days[i][1], (byte) (days[i][1] >> 8), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		}
		Common.daysofHistory = days.length;
		Common.saveHistory();
		SharedPreferences.Editor settings = RuntimeEnvironment.getApplication()
				.getSharedPreferences(Common.MyPREFERENCES, 0).edit();
		settings.putInt("userAge", 30).putInt("userGender", 0).putFloat("userWeight", 60f).putFloat("userHeight", 175f);
		settings.putInt("userGoalUnit", goalUnit).putInt("userUnit", unit).putInt("display100Goal", display100Goal);
		// commit writes at once, so the next startApp reads these values.
		settings.putFloat("userGoal", goal).commit();
	}

	@Test
	public void listsEachStoredDayUnderTheHeader() {
		ViewGroup rows = rows(RunApp.startApp());
		// Nothing stored: the header alone
		assertEquals(1, rows.getChildCount());
		assertRow(rows, 0, "Date", "Steps", "Goal %", "Exercise Time", "Calories", "Distance");

		// Goal 10000 steps, km; weight 60, height 175, age 30: 37080 and 154875 bmr a day
		store(0, 128, 0, 10000f, new int[] { 12000, 95 }, new int[] { 7000, 30 });
		rows = rows(RunApp.startApp());
		assertEquals(3, rows.getChildCount());
		// 12000 steps of a 10000 goal is 120 %, capped at 100 because display100Goal is 0; 95
		// minutes shows as 1:35; calories are (37080 × 12000 + 154875 × 10000) / 1000000 = 1993.
		assertRow(rows, 1, daysAgo(1), "12000", "100", " 1:35", "1993", "  6.09 KM");
		// 7000 steps give 70 % and (259560000 + 1548750000) / 1000000 = 1808 calories.
		assertRow(rows, 2, daysAgo(2), "7000", "70", " 0:30", "1808", "  3.55 KM");
	}

	@Test
	public void goalInCaloriesMayPassOneHundredAndDistanceInMiles() {
		RunApp.startApp();
		// Goal unit 128 counts the goal in calories, unit 0 gives miles, and display100Goal 1 lets
		// the percentage pass 100.
		store(128, 0, 1, 1000f, new int[] { 12000, 95 });
		ViewGroup rows = rows(RunApp.startApp());
		// 1993 calories × 100 / 1000 = 199 by integer division.
		assertRow(rows, 1, daysAgo(1), "12000", "199", " 1:35", "1993", "  3.78 ML");
	}
}
