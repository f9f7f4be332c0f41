/*
 * Shows step, percent, exercise-time, calorie and distance text plus a signal-strength icon. The
 * text lives in the static mScreen so Common can save it and draw it into the share image; the
 * setters change only mScreen, and updateDashboard copies it into the views. onCreate puts in
 * placeholder text, and onCreateView replaces it with the saved copy when there is one before
 * filling the views. Tapping the signal icon switches Common's debug toasts on or off.
 */
package com.qualemex.wristband;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class DashboardFragment extends Fragment {

	private TextView dashboardStepsTextView;
	private TextView dashboardPercentTextView;
	private TextView dashboardExTimeTextView;
	private TextView dashboardCalTextView;
	private TextView dashboardDistTextView;
	private LinearLayout dashboardLinearLayout;
	private ImageView dashboardRssiImageView;
	private Typeface typeface;
	private Toast sysToast;
	public static DashboardScreen mScreen;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mScreen = new DashboardScreen();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
		
		typeface = Typeface.createFromAsset(Common.mActivity.getAssets(),"fonts/helveticaneue-boldcond-webfont.ttf");
		dashboardStepsTextView = (TextView)view.findViewById(R.id.dashboardStepsTextView);
		dashboardStepsTextView.setTypeface(typeface);
		dashboardPercentTextView = (TextView)view.findViewById(R.id.dashboardPercentTextView);
		dashboardPercentTextView.setTypeface(typeface);
		dashboardExTimeTextView = (TextView)view.findViewById(R.id.dashboardExTimeTextView);
		dashboardExTimeTextView.setTypeface(typeface);
		dashboardCalTextView = (TextView)view.findViewById(R.id.dashboardCalTextView);
		dashboardCalTextView.setTypeface(typeface);
		dashboardDistTextView = (TextView)view.findViewById(R.id.dashboardDistTextView);
		dashboardDistTextView.setTypeface(typeface);
		dashboardLinearLayout = (LinearLayout)view.findViewById(R.id.DBLinearLayout2);
		// Half transparency (127 of 255) is applied to the layout's background drawable only, so
		// the text on it stays opaque.
		dashboardLinearLayout.getBackground().setAlpha(127);
		dashboardRssiImageView = (ImageView)view.findViewById(R.id.rssiImageView);
		
		// Flips Common.toastEnabled and confirms the new state with a toast of its own; turning it
		// off also clears any debug toast on screen.
		dashboardRssiImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.toastEnabled == true) {
					if (sysToast != null) sysToast.cancel();
					sysToast = Toast.makeText(Common.mActivity, Html.fromHtml("<font color=cyan><B>Bubble Debug Msg Disabled</B></font>"), Toast.LENGTH_LONG);
					sysToast.show();
					Common.toastEnabled = false;
				} else {
					Common.toastEnabled = true;
					if (sysToast != null) sysToast.cancel();
					sysToast = Toast.makeText(Common.mActivity, Html.fromHtml("<font color=yellow><B>Bubble Debug Msg Enabled</B></font>"), Toast.LENGTH_LONG);
					sysToast.show();
				}
				if (Common.toastEnabled == false) { 
					Common.cancelToast();
				}
			}
		});

		// Saved text overwrites the onCreate placeholder before the views are filled.
		Common.loadDashboard();
		updateDashboard();
		
		return view;
	}
	
	/**
	 * The setters change only mScreen; nothing appears until updateDashboard runs.
	 */
	public void setSteps(String st) {
		mScreen.Steps = st;
	}
	
	public void setPercent(String st) {
		mScreen.Percent = st;
	}
	
	public void setExTime(String st) {
		mScreen.ExTime = st;
	}
	
	public void setCal(String st) {
		mScreen.Cal = st;
	}
	
	public void setDist(String st) {
		mScreen.Dist = st;
	}
	
	public void updateDashboard() {
		dashboardStepsTextView.setText(mScreen.Steps);
		dashboardPercentTextView.setText(mScreen.Percent);
		dashboardExTimeTextView.setText(mScreen.ExTime);
		dashboardCalTextView.setText(mScreen.Cal);
		dashboardDistTextView.setText(mScreen.Dist);
		String st = dashboardPercentTextView.getText().toString(); 
		// Shrinks the font as the percent text grows: 7 or more characters use 10, 5 or 6 use 20,
		// 3 or 4 use 27, and shorter text uses 40; "100%" has 4 characters and gets 27.
		if (st.length() >= 7) {
			dashboardPercentTextView.setTextSize(10);
		} else {
			if (st.length() >= 5) {
				dashboardPercentTextView.setTextSize(20);
			} else {
				if (st.length() >= 3) {
					dashboardPercentTextView.setTextSize(27);		
				} else {
					dashboardPercentTextView.setTextSize(40);
				}
			}
		}
		dashboardLinearLayout.invalidate();
	}

	/**
	 * A reading of exactly 0 shows rssi_0. Otherwise, values above -75 show rssi_3, -84 to -75
	 * show rssi_2, and -85 or lower show rssi_1, so -80 gives rssi_2. The null check covers calls
	 * made before onCreateView.
	 */
	public void updateDashboardRssi(int rssi) {
		if (dashboardRssiImageView != null) {
			if (rssi == 0x0) {
				dashboardRssiImageView.setImageResource(R.drawable.rssi_0);
			} else {
				if (rssi > -75) {
					dashboardRssiImageView.setImageResource(R.drawable.rssi_3);  //very close
				} else {
					if (rssi > -85){
						dashboardRssiImageView.setImageResource(R.drawable.rssi_2);	//Middle	
					} else {
						dashboardRssiImageView.setImageResource(R.drawable.rssi_1);	//very far
					}
				}
			}
		}
	}
}
