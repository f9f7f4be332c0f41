/*
 * Shows one day of sleep data as total, light and deep sleep times plus a bar chart. onCreateView
 * binds the views, calls Common.loadSleep to fill the shared Common sleep fields, and then calls
 * updateSleep. updateSleep runs genBarHeight first, because both drawSleepDataText and
 * drawBarHeight read the counts and bar heights it produces. genBarHeight sorts 144 ten-minute
 * slots from Common.dataSleep into deep, light, wake or no data. drawBarHeight paints the bars
 * onto a scaled background bitmap and sets it as the chart's background.
 */
package com.qualemex.wristband;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class SleepFragment extends Fragment {
	TextView totalSleepTextView,
	     	 lightSleepDataTextView,
	     	 deepSleepDataTextView,
	     	 lightSleepTextView,
	     	 deepSleepTextView,
	     	 sleepTitleTextView,
	     	 lastSyncDateTextView;
	Typeface typeface1,
	    	 typeface2;
	/**
	 * Minutes of light, deep and total recorded sleep, each a multiple of TIMESLOT.
	 */
	int lightCount, deepCount, sleepCount;
	LinearLayout outterLayout, bgLayout;
	
	/**
	 * One entry per slot: 146 for deep, 292 for light, 438 for wake, and 0 for a slot with no
	 * data.
	 */
	int barHeight[];

	final int TIMESLOT = 10;  // by 10 mins for a slot
	final int LIGHTSLEEP = 32; // light sleep < 32
	final int DEEPSLEEP = 16;  // deep sleep < 16
	final int SEGMENT_HEIGHT = 146;  // 100 % is 146 pixels
	/**
	 * 144 bars × 5.34 ≈ 769 pixels, so bars starting at x = 77 end near x = 846, inside the
	 * 853-pixel bitmap.
	 */
	final float SEGMENT_WIDTH = 5.34f; // Each bar uses this width (Width for all = 853 pixels)
		
	LinearLayout layout;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // Fonts are read through Common.mActivity, which must already be set when the fragment is
        // created.
        typeface1 = Typeface.createFromAsset(Common.mActivity.getAssets(), "fonts/helveticaneue-boldcond-webfont.ttf");
        typeface2 = Typeface.createFromAsset(Common.mActivity.getAssets(), "fonts/helveticaneue-light-webfont.ttf");
		super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sleep, container, false);
		
		// Initialize components
		totalSleepTextView = (TextView) view.findViewById(R.id.totalSleepTextView);
		lightSleepDataTextView = (TextView) view.findViewById(R.id.lightSleepDataTextView);
		deepSleepDataTextView = (TextView) view.findViewById(R.id.deepSleepDataTextView);
		lightSleepTextView = (TextView) view.findViewById(R.id.lightSleepTextView);
		deepSleepTextView = (TextView) view.findViewById(R.id.deepSleepTextView);
		sleepTitleTextView = (TextView) view.findViewById(R.id.sleepTitleTextView);
		lastSyncDateTextView = (TextView) view.findViewById(R.id.lastSyncDateTextView);
		layout = (LinearLayout) view.findViewById(R.id.sleepChartContainer);
		outterLayout = (LinearLayout) view.findViewById(R.id.SPLinearLayout);
		bgLayout = (LinearLayout) view.findViewById(R.id.sleepChartBG);
		
		// Set up background transparency
		outterLayout.getBackground().setAlpha(255);
		
		// Set up font type
		totalSleepTextView.setTypeface(typeface1);
		lightSleepDataTextView.setTypeface(typeface2);
		deepSleepDataTextView.setTypeface(typeface2);
		lightSleepTextView.setTypeface(typeface1);
		deepSleepTextView.setTypeface(typeface1);
		lastSyncDateTextView.setTypeface(typeface1);
		sleepTitleTextView.setTypeface(typeface1);
		
		// Set up font color
		totalSleepTextView.setTextColor(Color.argb(255, 255, 127, 0));
		lightSleepDataTextView.setTextColor(Color.argb(255, 255, 127, 0));
		deepSleepDataTextView.setTextColor(Color.argb(255, 255, 127, 0));
		
		// Load saved record onto the view
		Common.loadSleep();
		
		updateSleep();
		
		return view;
	}
	
	void updateLastSync() {
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(Common.dataSleepDate != null) {
			Date lastSync = Common.dataSleepDate.getTime();
			lastSyncDateTextView.setText("Last Sync: " + sdFormat.format(lastSync));	
		} else {
			lastSyncDateTextView.setText("Never Sync Before");
		}
	}
	
	public void updateSleep() {
		
		// When no days of sleep are recorded, nothing is updated, including the last-sync text,
		// and the views keep their layout contents.
		if(Common.daysofSleep > 0) {			
			updateLastSync();
			
			// Debug Text
			Log.d("Common.dataSleep-------------------------------------------------------- ", "Count::" + Common.dataSleep.length +"::"+ Arrays.toString(Common.dataSleep));
			
			if(Common.dataSleepDate != null) {
										
					if(layout != null) {
						// Clears any child views of the chart container; the chart itself is drawn
						// as bgLayout's background, not as children.
						layout.removeAllViews();
					}
					
					genBarHeight();
					drawSleepDataText();
					try {
						drawBarHeight();
					} catch (IOException e) {
						e.printStackTrace();
					}
				
			}
			
		}
	}
	

	void drawBarHeight() throws IOException {
		// The raw image is scaled to 853×533 and then copied as a mutable ARGB_8888 bitmap,
		// because a Canvas can only draw onto a mutable bitmap.
		InputStream is = getResources().openRawResource(R.drawable.sleepgraph);
		Bitmap _bm = BitmapFactory.decodeStream(is);
		is.close();
		Bitmap bm = Bitmap.createScaledBitmap(_bm, 853, 533, false);
		_bm = bm.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(_bm);  
		Paint paint = new Paint();
		int i;
		
		for(i=0 ; i < barHeight.length;  ++i) {
			// A 0-height slot (no data) also takes the first branch, but its rectangle has top
			// equal to bottom, so nothing is drawn.
			if(barHeight[i] <= SEGMENT_HEIGHT) { // deep sleep
				paint.setColor(Color.argb(153, 133, 0, 236));
			} else if(barHeight[i] <= SEGMENT_HEIGHT * 2) {  // light sleep
				paint.setColor(Color.argb(153, 0, 144, 236));
			} else if(barHeight[i] <= SEGMENT_HEIGHT * 3) {  // wake
				paint.setColor(Color.argb(153, 236, 110, 0));
			}
			// Each bar is 5.34 pixels in width, starting from x = 77
			// Height starts from 438, ends at 0
			// Each bar reference to the below x axis
			canvas.drawRect(
					77 + (i * SEGMENT_WIDTH),  			// left 
					((SEGMENT_HEIGHT * 3) - barHeight[i]) + 14,							// top
					77 + (i * SEGMENT_WIDTH) + SEGMENT_WIDTH,  // right
					((SEGMENT_HEIGHT * 3) - barHeight[i]) + 14 + barHeight[i],									// bottom
					paint);
		}
	    Drawable d = new BitmapDrawable(getResources(), _bm);
	    bgLayout.setBackground(d);	
	}
	
	void genBarHeight() {
		// Slots are read starting at index 54, wrapping around the end of the data
		int j = 54;
		
		// The counts are reset so that repeated updates do not add onto the previous totals.
		lightCount = 0;
		deepCount = 0;
		sleepCount = 0;
		
		// One bar per time slot over 24 hours (1440 mins)
		barHeight = new int[1440 / TIMESLOT];
		
		Log.d("Common.dataSleep ", "Count::" + Common.dataSleep.length +"::"+ Arrays.toString(Common.dataSleep));
		
		int dataSleepj;
		
		for(int i = 0; i < barHeight.length; ++i) {
			
			// Masking keeps the low 8 bits, so a byte of -1 reads as 0xFF. Common.dataSleep needs
			// at least 144 entries, because j only wraps at barHeight.length.
			dataSleepj = (Common.dataSleep[j] & 0xFF);
			
			// 0xFF marks a slot without sleep data
			if(dataSleepj != 0xFF) {
				// The top bit is dropped before classifying; for example, 0x85 becomes 5, which
				// counts as deep sleep.
				dataSleepj = dataSleepj & 0x7F;
				// Below 16 is deep, 16-31 is light, and 32 or more is wake. Every slot with data,
				// wake included, adds 10 minutes to sleepCount.
				if(dataSleepj < DEEPSLEEP) { // Deep Sleep
					barHeight[i] = SEGMENT_HEIGHT;
					deepCount+=TIMESLOT;
				} else if(dataSleepj < LIGHTSLEEP) { // Light Sleep
					barHeight[i] = SEGMENT_HEIGHT * 2;
					lightCount+=TIMESLOT;
				} else { // Wake
					barHeight[i] = SEGMENT_HEIGHT * 3;
				}
				sleepCount+=TIMESLOT;
			}
			
			// The read position wraps at 144, so bar 0 shows data index 54, bar 89 shows index
			// 143, and bar 90 shows index 0.
			if(++j >= barHeight.length) {
				j = 0;
			}
		}
	}
	
	void drawSleepDataText() {
		// Minutes are shown as hours and minutes with the hour padded to two characters; for
		// example, 430 minutes is shown as " 7:10".
		totalSleepTextView.setText(String.format("%2d:%02d", sleepCount / 60, sleepCount % 60));
		lightSleepDataTextView.setText(String.format("%2d:%02d", lightCount / 60, lightCount % 60));
		deepSleepDataTextView.setText(String.format("%2d:%02d", deepCount / 60, deepCount % 60));
	}
}
