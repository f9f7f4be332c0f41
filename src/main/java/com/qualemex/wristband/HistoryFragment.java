package com.qualemex.wristband;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Lists the days of history that the band sent, one row a day, under a header row.
 */
public class HistoryFragment extends Fragment {
	final int[] CELLS = { R.id.cell1TextView, R.id.cell2TextView, R.id.cell3TextView,
			R.id.cell4TextView, R.id.cell5TextView, R.id.cell6TextView };

	LinearLayout layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		layout = (LinearLayout) view.findViewById(R.id.historyLinearLayout);

		// Load saved record, and the settings that the computed columns use
		Common.loadHistory();
		Common.loadSavedRecord(Common.mActivity);

		updateTable();

		return view;
	}

	void addRow(String... cells) {
		View row = LayoutInflater.from(Common.mActivity).inflate(R.layout.row_history, layout, false);
		for (int i = 0; i < CELLS.length; i++) {
			((TextView) row.findViewById(CELLS[i])).setText(cells[i]);
		}
		layout.addView(row);
	}

	public void updateTable() {
		layout.removeAllViews();
		addRow(getString(R.string.history_field_one), getString(R.string.history_field_two),
				getString(R.string.history_field_three), getString(R.string.history_field_four),
				getString(R.string.history_field_five), getString(R.string.history_field_six));

		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd");
		// A whole day of bmr, by the dashboard's rule in BLE.didUpdateValue_0xFED2
		long bmrCalorie = (long) Common.bmr * 1440 / 18 * 125;
		for (int i = 0; i < Common.daysofHistory; i++) {
			// Record i is the day i days before the stamp (yesterday) that saveHistory set
			byte[] day = Common.dataHistory[i];
			Calendar date = (Calendar) Common.dataHistoryDate.clone();
			date.add(Calendar.DATE, -i);

			// Steps in bytes 0-2 and exercise time in bytes 3-4, little-endian as in FED2
			int steps = Common.b2i(day[0]) + (Common.b2i(day[1]) << 8) + (Common.b2i(day[2]) << 16);
			int exTime = Common.b2i(day[3]) + (Common.b2i(day[4]) << 8);
			short totalCalorie = (short)(((long) Common.calorie * steps + bmrCalorie) / 1000000L);

			int percent = 0;
			if (Common.goal != 0) {
				percent = ((Common.goalUnit == 0) ? steps : totalCalorie) * 100 / Common.goal;
				if ((Common.display100Goal == 0) && (percent > 100))
					percent = 100;
			}
			float dist = Common.roundDown((float) ((double) Common.distance * steps)/10000000.0F);

			addRow(sdFormat.format(date.getTime()), Integer.toString(steps), Integer.toString(percent),
					String.format("%2d:%02d", exTime / 60, exTime % 60), Integer.toString(totalCalorie),
					String.format((Common.distanceUnit != 0) ? "%6.2f KM" : "%6.2f ML", dist));
		}
	}
}
