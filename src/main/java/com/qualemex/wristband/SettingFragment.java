/*
 * Shows the user's profile, display and alarm settings in input fields and switches, and saves
 * them to shared preferences before pushing them out through the BLE helpers. onCreateView binds
 * the views, sets range filters on the fields, wires the update button and the height focus
 * listener, and then calls loadSaveRecord. loadSaveRecord first writes default values and then
 * overwrites each one whose key exists in the preferences. On a click, saveSharedPreference reads
 * every control back. It encodes switches as 128/0 or 1/0 and packs the alarm hour and minute into
 * one int, and this layout must match what loadSaveRecord decodes.
 */
package com.qualemex.wristband;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class SettingFragment extends Fragment {
	EditText ageEditText, heightEditText, weightEditText, strideLengthEditText, goalEditText;
	Switch genderSwitch, goalUnitSwitch, over100Switch, distanceUnitSwitch, timeModeSwitch;
	/**
	 * Static, so other code can reach the alarm controls; each onCreateView replaces them with the
	 * controls of the newest view.
	 */
	public static Switch alarmSwitch;
	public static EditText alarmHrEditText, alarmMinEditText;
	Button settingUpdateButton;
	Typeface typeface, typeface2;
	TextView UUID;
	/**
	 * Holds the view that onCreateView last returned.
	 */
	View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_setting, container, false);

		// The fonts are loaded from assets through Common.mActivity, so that activity must be set
		// before this fragment builds its view.
		typeface = Typeface.createFromAsset(Common.mActivity.getAssets(), "fonts/helveticaneue-boldcond-webfont.ttf");
		typeface2 = Typeface.createFromAsset(Common.mActivity.getAssets(), "fonts/helveticaneue-bold-webfont.ttf");

		genderSwitch = (Switch) view.findViewById(R.id.genderSwitch);
		genderSwitch.setTypeface(typeface);
		ageEditText = (EditText) view.findViewById(R.id.ageEditText);
		heightEditText = (EditText) view.findViewById(R.id.heightEditText);
		weightEditText = (EditText) view.findViewById(R.id.weightEditText);
		goalEditText = (EditText) view.findViewById(R.id.goalEditText);
		goalUnitSwitch = (Switch) view.findViewById(R.id.goalUnitSwitch);
		goalUnitSwitch.setTypeface(typeface);
		distanceUnitSwitch = (Switch) view.findViewById(R.id.distanceUnitSwitch);
		distanceUnitSwitch.setTypeface(typeface);
		timeModeSwitch = (Switch) view.findViewById(R.id.timeModeSwitch);
		timeModeSwitch.setTypeface(typeface);
		over100Switch = (Switch) view.findViewById(R.id.over100Switch);
		over100Switch.setTypeface(typeface);
		strideLengthEditText = (EditText) view.findViewById(R.id.strideLengthEditText);
		alarmSwitch = (Switch) view.findViewById(R.id.clockAlarmSwitch);
		alarmSwitch.setTypeface(typeface);
		alarmHrEditText = (EditText) view.findViewById(R.id.alarmHrEditText);
		alarmMinEditText = (EditText) view.findViewById(R.id.alarmMinEditText);
		settingUpdateButton = (Button) view.findViewById(R.id.settingUpdateButton);
		settingUpdateButton.setTypeface(typeface);

		// Set EditText Filter Min Max for each field
		ageEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "120") });
		heightEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("1.0", "300.0") });
		weightEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("1.0", "1000.0") });
		goalEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "100000") });
		strideLengthEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("1.0", "150.0") });
		// Limiting the hour to 0-23 and the minute to 0-59 keeps each within one byte, which the
		// alarmTime packing in saveSharedPreference relies on.
		alarmHrEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "23") });
		alarmMinEditText.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "59") });

		((TextView) view.findViewById(R.id.setupTitleTextView)).setTypeface(typeface2);

		((TextView) view.findViewById(R.id.ageTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.heightTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.weightTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.goalTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.strideLengthTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.strideLengthCMTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.weightKGTextView)).setTypeface(typeface);
		((TextView) view.findViewById(R.id.heightCMTextView)).setTypeface(typeface);


		// Checking for empty fields first matters because saveSharedPreference parses every field,
		// and parseFloat or parseInt throw on an empty string.
		settingUpdateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validate all setting EditText field to prevent empty field
				if(!someEditTextEmpty()) {
					// commit() is synchronous, so the preferences are written before the BLE
					// update calls run.
					saveSharedPreference();
					BLE.updatePedometer(getActivity().getApplicationContext());
					Common.mBLE.updateAlarm();
				} else {
					Common.printSysToast("Empty field(s) detected!");
				}
			}
		});

		// Use this event to update Stride Length (suggested at 0.4 x height)
		// Update stride length whenever height focus lost
		heightEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Update stride length when focus lost
				if(!hasFocus && !heightEditText.getText().toString().isEmpty()) {
					// Suggested stride is 0.4 times the height, rounded to a whole number; for
					// example, a height of 175 gives Math.round(70.0) = 70, the same as the
					// defaults below. Setting the text from loadSaveRecord does not change focus,
					// so a saved stride is not overwritten on load.
					strideLengthEditText.setText(String.valueOf(Math.round(0.4 * Float.parseFloat(heightEditText.getText().toString()))));
				}
			}
		});

		// Trigger to load the saved data if any
		loadSaveRecord();

		// Save the fragment view
		mView = view;

		return view;
	}

	/**
	 * True if any of the seven text fields is blank. Switches are not checked because they always
	 * hold a state.
	 */
	private boolean someEditTextEmpty() {
		return ageEditText.getText().toString().isEmpty() || heightEditText.getText().toString().isEmpty() ||
				weightEditText.getText().toString().isEmpty() || goalEditText.getText().toString().isEmpty() ||
				strideLengthEditText.getText().toString().isEmpty() || alarmHrEditText.getText().toString().isEmpty() ||
				alarmMinEditText.getText().toString().isEmpty();
	}

	/**
	 * Only distanceUnitSwitch, timeModeSwitch and over100Switch are reset here; genderSwitch,
	 * goalUnitSwitch and alarmSwitch keep their current state unless their key is stored.
	 */
	void loadSaveRecord() {
		// Reset to default value first
		distanceUnitSwitch.setChecked(true);
		timeModeSwitch.setChecked(false);
		over100Switch.setChecked(false);
		ageEditText.setText("30");
		weightEditText.setText("60.0");
		heightEditText.setText("175");
		goalEditText.setText("10000");
		alarmHrEditText.setText("00");
		alarmMinEditText.setText("00");
		strideLengthEditText.setText("70");
		
		// Uses the same preference file name as saveSharedPreference, so the keys written there
		// are the ones read here.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Common.MyPREFERENCES, Context.MODE_MULTI_PROCESS);

		if(sharedPreferences != null) {
			Common.printToast("Loading saved records.");
			
			// Load saved Mac Address
			if(sharedPreferences.contains("macAddress")) {
				// The MAC address goes into the shared Common field rather than into a view, and
				// saveSharedPreference writes it back unchanged.
				Common.macAddress = sharedPreferences.getString("macAddress","");
			}

			// Load Enable 100 % Goal Display
			if(sharedPreferences.contains("display100Goal")) {
				// display100Goal is stored as 1 for on and 0 for off.
				if(sharedPreferences.getInt("display100Goal", 0) == 1) {
					over100Switch.setChecked(true);
				} else {
					over100Switch.setChecked(false);
				}
			}

			// Load Stride Length
			if(sharedPreferences.contains("strideLength")) {
				// Stored floats are shown with two decimals and a point in any locale, as parseFloat reads
				// them back, e.g. 70 becomes "70.00".
				strideLengthEditText.setText(String.format(Locale.US, "%.02f", sharedPreferences.getFloat("strideLength", 0)));
			}

			// Load User Weight
			if(sharedPreferences.contains("userWeight")) {
				// Locale.US keeps a '.' decimal point so Float.parseFloat can read the text back;
				// for example, 60.0 is shown as "60.00".
				weightEditText.setText(String.format(Locale.US, "%.02f", sharedPreferences.getFloat("userWeight", 0)));
			}

			// Load User Height
			if(sharedPreferences.contains("userHeight")) {
				heightEditText.setText(String.format(Locale.US, "%.02f", sharedPreferences.getFloat("userHeight", 0)));
			}

			// Load Daily Goal
			if(sharedPreferences.contains("userGoal")) {
				// The goal is stored as a float but shown without decimals; for example, 10000.0
				// becomes "10000".
				goalEditText.setText(String.format("%.0f", sharedPreferences.getFloat("userGoal", 0)));
			}
			
			// Load User Age
			if(sharedPreferences.contains("userAge")) {
				ageEditText.setText(String.format("%d", sharedPreferences.getInt("userAge", 0)));
			}

			// Load User Unit
			if(sharedPreferences.contains("userUnit")) {
				// Unit, 24-hour mode and goal unit use 128 for checked and 0 for unchecked,
				// matching the encoding in saveSharedPreference. The default argument is never
				// used because contains() was checked first.
				if(sharedPreferences.getInt("userUnit", 128) == 128) {
					distanceUnitSwitch.setChecked(true);
				} else {
					distanceUnitSwitch.setChecked(false);
				}
			}

			// Load User 24 Hour Time
			if(sharedPreferences.contains("userHour24")) {
				if(sharedPreferences.getInt("userHour24", 128) == 128) {
					timeModeSwitch.setChecked(true);
				} else {
					timeModeSwitch.setChecked(false);
				}
			}
			
			// Load User Gender
			if(sharedPreferences.contains("userGender")) {
				// Gender uses 1 for checked and 0 for unchecked.
				if(sharedPreferences.getInt("userGender", 0) == 1) {
					genderSwitch.setChecked(true);
				} else {
					genderSwitch.setChecked(false);
				}
			}

			// Load User Goal Unit
			if(sharedPreferences.contains("userGoalUnit")) {
				if(sharedPreferences.getInt("userGoalUnit", 128) == 128) {
					goalUnitSwitch.setChecked(true);
				} else {
					goalUnitSwitch.setChecked(false);
				}
			}
			
			// Load Alarm On
			if(sharedPreferences.contains("alarmOn")) {
				// alarmOn is saved as 128 or 0, and any non-zero value is treated as on.
				if(sharedPreferences.getInt("alarmOn", 0) == 0) {
					alarmSwitch.setChecked(false);
				} else {
					alarmSwitch.setChecked(true);
				}
			}

			// Load Alarm Time (hour in the high byte, minute in the low byte)
			if(sharedPreferences.contains("alarmTime")) {
				// Example: 7:30 was saved as (7 << 8) | 30 = 1822; shifting right by 8 gives hour
				// 7 and masking with 0xFF gives minute 30. These are shown as "7" and "30",
				// without the zero padding of the "00" defaults.
				short alarmTime = (short) sharedPreferences.getInt("alarmTime", 0);
				alarmHrEditText.setText(String.format("%d", (alarmTime >> 8) & 0xFF));
				alarmMinEditText.setText(String.format("%d", alarmTime & 0xFF));
			}
		}
	}

	/**
	 * Precondition: no field is empty (the click handler checks this), or the parse calls throw.
	 * All values are written in one editor and committed together.
	 */
	void saveSharedPreference() {
		float weight = Float.parseFloat(weightEditText.getText().toString());
		float height = Float.parseFloat(heightEditText.getText().toString());
		float goal = Float.parseFloat(goalEditText.getText().toString());
		float strideLength = Float.parseFloat(strideLengthEditText.getText().toString());
		// Switch states are encoded as integer flags: 128/0 for unit, goal unit, 24-hour mode and
		// alarm on, and 1/0 for gender and the 100 % display.
		int unit = distanceUnitSwitch.isChecked() ? 128 : 0;
		int goalUnit = goalUnitSwitch.isChecked() ? 128 : 0;
		int age = Integer.parseInt(ageEditText.getText().toString());
		int gender = genderSwitch.isChecked() ? 1 : 0;
		int hour24 = timeModeSwitch.isChecked() ? 128 : 0;
		int alarmOn = alarmSwitch.isChecked() ? 128 : 0;
		// Hour in the high byte and minute in the low byte; for example, 23:59 gives (23 << 8) |
		// 59 = 5947.
		int alarmTime = (Integer.parseInt(alarmHrEditText.getText().toString()) << 8) | (Integer.parseInt(alarmMinEditText.getText().toString()));
		int display100Goal = over100Switch.isChecked() ? 1 : 0;
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences(Common.MyPREFERENCES, Context.MODE_MULTI_PROCESS);

		Log.d("macAddress",Common.macAddress);
		Log.d("userHour24",hour24+"");
		Log.d("userUnit",unit+"");
		Log.d("userGoalUnit",goalUnit+"");
		Log.d("userGoal",goal+"");
		Log.d("userAge",age+"");
		Log.d("userGender",gender+"");
		Log.d("userWeight",weight+"");
		Log.d("userHeight",height+"");
		Log.d("strideLength",strideLength+"");
		Log.d("alarmOn",alarmOn+"");
		Log.d("alarmTime",alarmTime+"");

		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("macAddress", Common.macAddress);
			editor.putInt("userHour24", hour24);
			editor.putInt("userUnit", unit);
			editor.putInt("userGoalUnit", goalUnit);
			editor.putFloat("userGoal", goal);
			editor.putInt("userAge", age);
			editor.putInt("userGender", gender);
			editor.putFloat("userWeight", weight);
			editor.putFloat("userHeight", height);
			editor.putInt("alarmOn", alarmOn);
			editor.putInt("alarmTime", alarmTime);
			editor.putFloat("strideLength", strideLength);
			editor.putInt("display100Goal", display100Goal);
			editor.commit();

			// Picks which of the two Common toast helpers shows the confirmation, depending on
			// Common.toastEnabled.
			if(Common.toastEnabled)
				Common.printToast("Setting has been updated on App.");
			else
				Common.printSysToast("Setting has been updated on App.");
		}
	}
}
