/*
 * Drives the settings tab through its EditTexts and Update button. The range filters drop any edit
 * that would leave a number out of range. Update refuses to save while a field is empty. Saved
 * decimals are shown and saved again under a German locale.
 */
package com.qualemex.wristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
	@Test
	public void fieldsKeepToTheirRangesAndUpdateSavesThem() {
		MainActivity activity = RunApp.startApp();
		EditText age = (EditText) activity.findViewById(R.id.ageEditText);
		EditText weight = (EditText) activity.findViewById(R.id.weightEditText);
		EditText hour = (EditText) activity.findViewById(R.id.alarmHrEditText);

		// The edit would make 30 into 300, out of the age range, so it is dropped and 30 stays.
		age.append("0");
		assertEquals("30", age.getText().toString());
		// setText passes through the same filter; 120 is in range.
		age.setText("120");
		assertEquals("120", age.getText().toString());
		weight.append("5");
		assertEquals("60.05", weight.getText().toString());
		hour.setText("23");
		// 231 is out of the hour range, so the appended digit is dropped.
		hour.append("1");
		assertEquals("23", hour.getText().toString());

		// The same file whatever the OS release
		SharedPreferences preferences = activity.getSharedPreferences("MyPREFERENCES", 0);
		// The filter lets a deletion through, so the field can be emptied; only the Update check
		// catches it.
		age.setText("");
		activity.findViewById(R.id.settingUpdateButton).performClick();
		assertEquals("Empty field(s) detected!", ShadowToast.getTextOfLatestToast().toString());
		assertFalse(preferences.contains("userAge"));

		age.setText("45");
		activity.findViewById(R.id.settingUpdateButton).performClick();
		assertEquals(45, preferences.getInt("userAge", 0));
		assertEquals(60.05f, preferences.getFloat("userWeight", 0), 0.001f);
		assertEquals(10000f, preferences.getFloat("userGoal", 0), 0);
		// The alarm hour sits eight bits up: 23 << 8 = 5888.
		assertEquals(23 << 8, preferences.getInt("alarmTime", 0));
	}

	@Test
	@Config(qualifiers = "de")
	public void savedDecimalsComeBackInALocaleWithADecimalComma() {
		SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MyPREFERENCES", 0);
		preferences.edit().putFloat("userWeight", 72.5f).putFloat("userHeight", 180f).commit();
		MainActivity activity = RunApp.startApp();
		EditText height = (EditText) activity.findViewById(R.id.heightEditText);
		// Under the de locale the saved floats still show with a decimal point and two places.
		assertEquals("72.50", ((EditText) activity.findViewById(R.id.weightEditText)).getText().toString());
		assertEquals("180.00", height.getText().toString());

		// Losing focus on the height field fills in the stride length from it: 72 for 180.
		height.getOnFocusChangeListener().onFocusChange(height, false);
		assertEquals("72", ((EditText) activity.findViewById(R.id.strideLengthEditText)).getText().toString());
		activity.findViewById(R.id.settingUpdateButton).performClick();
		assertEquals(72f, preferences.getFloat("strideLength", 0), 0);
	}
}
