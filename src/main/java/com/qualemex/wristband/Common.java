/*
 * Holds the app's shared static state (connection details, user settings, step and sleep history,
 * dashboard text) and the helpers that move it between memory, SharedPreferences and the screen.
 * The history, sleep and dashboard helpers serialize their field with Gson into the one
 * MyPREFERENCES file and read it back into the same static field, so other classes read and write
 * these fields directly. Most methods use mActivity for a context, the UI thread or resources, so
 * it must be set before they run. printToast and cancelToast share the toast and toastString pair.
 * loadSavedRecord turns stored profile values into derived numbers such as bmr and calorie, and
 * genPNG draws the dashboard text onto a share image.
 */
package com.qualemex.wristband;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.Log;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Common {
	public static short distance;
	public static int strideLength;
	public static int hour24;
	public static int distanceUnit;
	public static int curtime;
	public static int bmr;
	public static int calorie;
	public static int goal;
	public static int goalUnit;
	public static int alarmOn;
	public static int display100Goal;
	
	public static int steps;
	public static short exercisetime;
	public static short alarmTime;
	private static String sysToastString;
	
    public static boolean isInFront;
    public static boolean toastEnabled;
	public static boolean isNewDevice = false;
	public static String macAddress;
	public static Activity mActivity;
	public static BLE mBLE;
	public static Fragment[] arrFragment;
	
	public static ShareActionProvider mShareActionProvider;
	/**
	 * One byte array per entry, written by saveHistory and restored by loadHistory; daysofHistory
	 * and dataHistoryDate are saved and restored with it.
	 */
	public static byte[][] dataHistory;
	public static int daysofHistory;
	public static Calendar dataHistoryDate;
	
	public static byte[] dataSleep;
	public static int daysofSleep;
	public static Calendar dataSleepDate;
	
	/**
	 * One file name for every OS release, so an OS upgrade keeps the saved settings and data.
	 */
	public static final String MyPREFERENCES = "MyPREFERENCES";
	/**
	 * Reassigned by each load and save method; loadSavedRecord is the only one that checks it for
	 * null.
	 */
	static SharedPreferences sharedpreferences;
	
    /**
     * Reads a byte as unsigned, so (byte)0xF0, which Java holds as -16, gives 240.
     */
    public static int b2i(byte b) {
		return b & 0xff;
	}

    /**
     * Clears the pending text as well as the toast, so the next printToast starts a fresh list
     * instead of appending to lines no longer shown.
     */
    public static void cancelToast() {
    	if (toast != null) {
    		toastString=null;
    		toast.cancel();
    		toast = null;
    	}
    }
    
    /**
     * Resets the accumulated text; printToast replaces this Toast with a new one before anything
     * is shown.
     */
    public static void initToast() {
    	toastString = null;
    	toast = new Toast(mActivity);
    }
    
	/**
	 * Shows one message on its own, without the accumulation printToast does. It is skipped while
	 * the activity is not in front, and the text passes through a static field that the Runnable
	 * reads later on the UI thread.
	 */
	public static void printSysToast(String st) {
		if(!isInFront) return;
		sysToastString = st;
		mActivity.runOnUiThread(new Runnable() {
			   public void run() {
	    		Toast.makeText(mActivity, Html.fromHtml(sysToastString), Toast.LENGTH_LONG).show();
			   }
		});
	}
    
    /**
     * Shared by printToast and cancelToast: toastString holds the lines shown so far, and toast
     * holds the last toast shown.
     */
    private static Toast toast;
    private static String toastString;
    public static final int REQUEST_ENABLE_BT = 1;
	private static final String TAG = "BluetoothGattActivity";
	/**
	 * Builds a rolling debug log: each message is appended to the earlier ones with an HTML line
	 * break, and the whole list is shown as one long toast that replaces the previous one. Nothing
	 * happens unless the activity is in front and toastEnabled is set.
	 */
	public static void printToast(String st) {
		if ((isInFront == false) || (toastEnabled == false)) return;


		if (toastString == null) {
			toastString = st;
		} else {
			toastString = toastString+"<br/>"+st;
		}
		// Keeps the text bounded by dropping the oldest line once it passes 300 characters; only
		// one line is dropped per call, so a long new message can leave it above 300 until later
		// calls trim it.
		if (toastString.length() > 300) {
		  toastString = toastString.substring(toastString.indexOf("<br/>")+5);
		}		
		mActivity.runOnUiThread(new Runnable() {
			   public void run() {
					// Cancelling first keeps rapid calls from queuing several toasts; each toast
					// shown carries the whole current list.
					if (toast != null) toast.cancel();
					toast = Toast.makeText(mActivity, Html.fromHtml(toastString), Toast.LENGTH_LONG);
					toast.show();
			   }
		});
	}
	
	/**
	 * Every derived field is zeroed first, so if the preferences cannot be opened they all stay 0
	 * rather than keeping values from an earlier call.
	 */
	public static void loadSavedRecord(Context ctx) {
		calorie = 0;
		distance = 0;
		goal = 0;
		bmr = 0;
		distanceUnit = 0;
		goalUnit = 0;
		alarmTime = 0;
		hour24 = 0;
		alarmOn = 0;
		display100Goal = 0;
		strideLength = 0;
		
		
        sharedpreferences = ctx.getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
		// The new address is written before the read below, so macAddress comes back as that new
		// address; the flag is cleared so later calls take the other branch.
		if(isNewDevice) {
			if (sharedpreferences != null) {
				SharedPreferences.Editor editor = sharedpreferences.edit();
	            editor.putString("macAddress", macAddress);
	            editor.commit();
				isNewDevice = false;
				Common.printToast("This device is different from that connected last times.");
			}
		} else {
				Common.printToast("This device has linked to this phone last times.");
		}
        if (sharedpreferences != null) {
    		macAddress = sharedpreferences.getString("macAddress", "");
        	
            // 0x80 is the value used when these options were never stored.
            hour24 = sharedpreferences.getInt("userHour24", 0x80);
        	distanceUnit = sharedpreferences.getInt("userUnit", 0x80);
        	goalUnit = sharedpreferences.getInt("userGoalUnit", 0x80);
        	// The goal is stored as a float and truncated here, so 7500.9 becomes 7500.
        	goal = (int) sharedpreferences.getFloat("userGoal", 0);
        	
        	double age = sharedpreferences.getInt("userAge", 0);
        	int gender = sharedpreferences.getInt("userGender", 0);
        	double weight = sharedpreferences.getFloat("userWeight", 0.0f);
        	// Derived from weight alone: a weight of 70 gives 693*70-4500 = 44010, and any weight
        	// below about 6.5 makes it negative, so it is clamped to 0.
        	calorie = (int)(693.0*weight-4500.0);
        	if (calorie < 0) calorie = 0;
        	
        	// Defaults to 70 when unset; the stored float is truncated.
        	strideLength = (int)sharedpreferences.getFloat("strideLength", 70.0f);
        	
        	double height = sharedpreferences.getFloat("userHeight", 0);
        	// Any non-zero unit picks 5080 and zero picks 3156; the stored height and stride do
        	// not change this value.
        	if(distanceUnit != 0) {
        		distance = 5080;
        	} else {
        		distance = 3156;
        	}
        	
        	display100Goal = sharedpreferences.getInt("display100Goal", 0);
        	// bmr is recomputed only when an age is stored; otherwise it keeps the 0 from the
        	// reset above. The result is scaled by 100 and truncated, so gender 0, weight 70,
        	// height 175 and age 30 give (700+1093.75-150+5)*100 = 164875, while gender 1
        	// subtracts 161 instead of adding 5.
        	if (age > 0.0) {
        		if(gender == 1) {
            		bmr = (int)((10*weight+6.25*height-5*age-161)*100.0);
        		} else {
            		bmr = (int)((10*weight+6.25*height-5*age+5)*100.0);
        		}
            	if (bmr < 0) bmr = 0;
        	}
        	
    		alarmOn = sharedpreferences.getInt("alarmOn", 0);
    		// Stored as an int and narrowed to short; the high byte is logged before the colon and
    		// the low byte after it, so 0x071E logs 07:30.
    		alarmTime = (short)sharedpreferences.getInt("alarmTime", 0);
			if(alarmOn != 0)
	    		Log.d(TAG, String.format("Alarm Time (ON) = %02d:%02d", ((alarmTime>>8)&0xff), (alarmTime&0xff)));
			else
	    		Log.d(TAG, String.format("Alarm Time (OFF) = %02d:%02d", ((alarmTime>>8)&0xff), (alarmTime&0xff)));
        }
	}
	
	/**
	 * Stores the history array and a date stamp together. The stamp is always 23:59:59 on the day
	 * before the save, in the default time zone, whenever the data was read.
	 */
	public static void saveHistory() {
		Gson gson = new Gson(); 
		String json = gson.toJson(dataHistory);
		
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
		prefsEditor.putString("historyArray", json);
		dataHistoryDate = new GregorianCalendar();
		dataHistoryDate.set(Calendar.HOUR_OF_DAY, 23);
		dataHistoryDate.set(Calendar.MINUTE, 59);
		dataHistoryDate.set(Calendar.SECOND, 59);
		// The day is subtracted after the time is set, so it keeps 23:59:59; a save on the 10th
		// records the 9th at 23:59:59.
		dataHistoryDate.add(Calendar.DATE, -1);
		
		String json2 = gson.toJson(dataHistoryDate);
		prefsEditor.putString("historyDate", json2);
		prefsEditor.putInt("daysOfHistory", daysofHistory);
		prefsEditor.commit();
	}

	/**
	 * Restores history only when both the array and its date are present; otherwise the day count
	 * is reset to 0 and any dataHistory already in memory is left as it is.
	 */
	public static void loadHistory() {
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
      Gson gson = new Gson();
      String json = sharedpreferences.getString("historyArray", "");
      String json2 = sharedpreferences.getString("historyDate", "");
      if (json != "" && json2 != "") {
	      dataHistory = gson.fromJson(json, byte[][].class);
	      dataHistoryDate = gson.fromJson(json2, Calendar.class);
	      daysofHistory = sharedpreferences.getInt("daysOfHistory", 0);
      }else {
    	  daysofHistory = 0;
      }
		
	}
	
	/**
	 * Unlike saveHistory, the stamp is the exact moment of saving, and setNotification later shows
	 * it as the last sync time.
	 */
	public static void saveSleep() {
		Gson gson = new Gson(); 
		String json = gson.toJson(dataSleep);
		
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
		prefsEditor.putString("sleepArray", json);
		dataSleepDate = new GregorianCalendar();
		
		String json2 = gson.toJson(dataSleepDate);
		prefsEditor.putString("sleepDate", json2);
		prefsEditor.putInt("daysOfSleep", daysofSleep);
		prefsEditor.commit();
	}

	/**
	 * Restores sleep data only when both strings are present; unlike loadHistory, it leaves
	 * daysofSleep unchanged when they are not.
	 */
	public static void loadSleep() {
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
      Gson gson = new Gson();
      String json = sharedpreferences.getString("sleepArray", "");
      String json2 = sharedpreferences.getString("sleepDate", "");
      if (json != "" && json2 != "") {
	      dataSleep = gson.fromJson(json, byte[].class);
	      dataSleepDate = gson.fromJson(json2, Calendar.class);
	      daysofSleep = sharedpreferences.getInt("daysOfSleep", 0);
      }
	}

	/**
	 * Saves the text now on the dashboard so loadDashboard can restore it when the dashboard view
	 * is next created.
	 */
	public static void saveDashboard() {
		Gson gson = new Gson(); 
		String json = gson.toJson(DashboardFragment.mScreen);
		
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor prefsEditor = sharedpreferences.edit();
		prefsEditor.putString("dashboardData", json);
		prefsEditor.commit();
	}

	/**
	 * Leaves DashboardFragment.mScreen untouched when nothing was saved, so the placeholder text
	 * of a new DashboardScreen stays.
	 */
	public static void loadDashboard() {
		sharedpreferences = mActivity.getApplicationContext().getSharedPreferences(MyPREFERENCES, Context.MODE_MULTI_PROCESS);
	    Gson gson = new Gson();
	    String json = sharedpreferences.getString("dashboardData", "");
	    if (json != "") {
	      DashboardFragment.mScreen = gson.fromJson(json, DashboardScreen.class);
	    }
	}
	

	public static final int notificationID = 3212;
	@SuppressWarnings("deprecation")
	public static void setNotification() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = dataSleepDate.getTime();
		
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mActivity);
        mBuilder.setSmallIcon(R.drawable.icon_36);
        mBuilder.setContentTitle("Act2Fit was synchronized!");
        mBuilder.setContentText("Last sync at "+sdf.format(date));
        mBuilder.setAutoCancel(true);
        
        Intent resultIntent = new Intent(mActivity, MainActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mActivity);

        stackBuilder.addParentStack(MainActivity.class);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 before this one
        // is created.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mActivity.getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
            (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // notificationID allows you to update the notification later on.
        mNotificationManager.notify(notificationID, mBuilder.build());
	}
	
	/**
	 * Draws the dashboard values onto a 640x960 copy of the share template and writes it to
	 * png/attach.png on external storage, overwriting the previous file. Every string in
	 * DashboardFragment.mScreen must be non-null for the measuring calls.
	 */
	public static void genPNG() throws IOException {
    	InputStream is = mActivity.getResources().openRawResource(R.drawable.social_template);
    	Bitmap _bm = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(is), 640, 960, false);
    	is.close();
    	// The decoded bitmap may be immutable, so a mutable ARGB_8888 copy is made for the Canvas
    	// to draw on.
    	Bitmap bm = _bm.copy(Bitmap.Config.ARGB_8888, true);
   		Canvas canvas = new Canvas(bm);
   		
   		Typeface tf = Typeface.createFromAsset(mActivity.getAssets(),"fonts/helveticaneue-boldcond-webfont.ttf");

   		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
   		paint.setColor(Color.GREEN);
		paint.setTextSize(80);
		paint.setTypeface(tf);
		paint.setStyle(Paint.Style.FILL);
		Rect rect = new Rect();

		// Each value measures its own bounds and uses their height plus a fixed offset as the
		// baseline, so the top of the text sits near that offset. The x value is the right edge,
		// the centre or the left edge, depending on the alignment set just before, and all
		// coordinates assume the 640x960 size above.
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(80);
		paint.getTextBounds(DashboardFragment.mScreen.Steps, 0, DashboardFragment.mScreen.Steps.length(), rect);
		canvas.drawText(DashboardFragment.mScreen.Steps, 420.0f, rect.height() + 240, paint);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(60);
		paint.getTextBounds(DashboardFragment.mScreen.Percent, 0, DashboardFragment.mScreen.Percent.length(), rect);
		canvas.drawText(DashboardFragment.mScreen.Percent, 110.0f, rect.height() + 385, paint);
		paint.setTextAlign(Align.RIGHT);
		paint.setTextSize(80);
		paint.getTextBounds(DashboardFragment.mScreen.ExTime, 0, DashboardFragment.mScreen.ExTime.length(), rect);
		canvas.drawText(DashboardFragment.mScreen.ExTime, 390.0f, rect.height() + 536, paint);
		paint.setTextSize(80);
		paint.getTextBounds(DashboardFragment.mScreen.Cal, 0, DashboardFragment.mScreen.Cal.length(), rect);
		canvas.drawText(DashboardFragment.mScreen.Cal, 390.0f, rect.height() + 683, paint);
		paint.setTextAlign(Align.LEFT);
		paint.setTextSize(80);
		paint.getTextBounds(DashboardFragment.mScreen.Dist, 0, DashboardFragment.mScreen.Dist.length(), rect);
		canvas.drawText(DashboardFragment.mScreen.Dist, 210.0f, rect.height() + 815, paint);
		
 	    // Creates the png folder when it is missing so that creating the file below does not fail.
 	    File filePath = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "png/");
 	    if (!filePath.exists())
 	       filePath.mkdirs();
 	    
 	    // Compresses into memory first, then writes the bytes in one call; the finally block
 	    // closes the stream even if the write throws.
 	    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    	bm.compress(CompressFormat.PNG, 40, bytes);
	    File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "png/"+"attach.png");
	    f.createNewFile();
	    FileOutputStream fo = new FileOutputStream(f);
	    try {
	    	fo.write(bytes.toByteArray());
	    } finally {
	    	fo.close();
	    }
	}

	/**
	 * Rounds toward negative infinity at two decimals: 3.14159 gives 3.14, and -1.234 gives -1.24.
	 */
	static float roundDown(float d) {
	     return (float) Math.floor(d*100.0) / 100;
	}

    
}
