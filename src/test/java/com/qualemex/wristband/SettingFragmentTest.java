package com.qualemex.wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	@Test
	public void fieldsKeepToTheirRangesAndUpdateSavesThem() {
		MainActivity activity = RunApp.startApp();
		EditText age = (EditText) activity.findViewById(R.id.ageEditText);
		EditText weight = (EditText) activity.findViewById(R.id.weightEditText);
		EditText hour = (EditText) activity.findViewById(R.id.alarmHrEditText);

		age.append("0");
		assertEquals("30", age.getText().toString());
		age.setText("120");
		assertEquals("120", age.getText().toString());
		weight.append("5");
		assertEquals("60.05", weight.getText().toString());
		hour.setText("23");
		hour.append("1");
		assertEquals("23", hour.getText().toString());

		SharedPreferences preferences = activity.getSharedPreferences(Common.MyPREFERENCES, 0);
		age.setText("");
		activity.findViewById(R.id.settingUpdateButton).performClick();
		assertEquals("Empty field(s) detected!", ShadowToast.getTextOfLatestToast().toString());
		assertFalse(preferences.contains("userAge"));

		age.setText("45");
		activity.findViewById(R.id.settingUpdateButton).performClick();
		assertEquals(45, preferences.getInt("userAge", 0));
		assertEquals(60.05f, preferences.getFloat("userWeight", 0), 0.001f);
		assertEquals(10000f, preferences.getFloat("userGoal", 0), 0);
		assertEquals(23 << 8, preferences.getInt("alarmTime", 0));
	}
}
