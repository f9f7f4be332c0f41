/*
 * Runs whole syncs between the app and a WristbandStandIn, driving the main looper's clock with
 * RunApp.runClock. The band advertises into the app's running LE scan, awaitLink waits for the
 * app's connect thread, and running the clock plays out the exchange. The tests read what reached
 * the screens, preferences, files, notifications and the band. They also cover stopping mid-sync,
 * settings sent at once or deferred, sharing, and devices that are not the band. Common's static
 * fields outlive an activity, so the restart check clears the sleep ones by hand.
 */
package com.qualemex.wristband;

import static com.qualemex.wristband.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Two days of history, today's totals and 144 ten-minute sleep slots, which is 24 hours; slots
	 * 0 to 13 hold samples, so 14 slots make 140 minutes.
	 */
	static WristbandStandIn band() {
		WristbandStandIn band = new WristbandStandIn("Band", "C0:FF:EE:00:00:01", true);
		band.steps = 8000;
		band.exerciseMinutes = 95;
		band.history = new int[][] { { 7000, 30 }, { 5000, 20 } };
		// An hour of deep sleep, an hour of light, 20 minutes awake; nothing logged before that
		band.sleep = new byte[144];
		Arrays.fill(band.sleep, (byte) 0xFF);
		Arrays.fill(band.sleep, 0, 6, (byte) 8);
		Arrays.fill(band.sleep, 6, 12, (byte) 20);
		Arrays.fill(band.sleep, 12, 14, (byte) 40);
		return band;
	}

	/**
	 * The resource id behind the signal icon, as Robolectric's drawable shadow reports it.
	 */
	static int rssiIcon(MainActivity activity) {
		return shadowOf(((ImageView) activity.findViewById(R.id.rssiImageView)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Sets the goal and alarm fields and presses Update, as a user changes settings.
	 */
	static void update(MainActivity activity, String goal, boolean alarmOn, String hour, String minute) {
		((EditText) activity.findViewById(R.id.goalEditText)).setText(goal);
		((Switch) activity.findViewById(R.id.clockAlarmSwitch)).setChecked(alarmOn);
		((EditText) activity.findViewById(R.id.alarmHrEditText)).setText(hour);
		((EditText) activity.findViewById(R.id.alarmMinEditText)).setText(minute);
		activity.findViewById(R.id.settingUpdateButton).performClick();
	}

	/**
	 * Values go in the order steps, percent, exercise time, calories, distance.
	 */
	static void assertDashboard(MainActivity activity, String... values) {
		int[] ids = { R.id.dashboardStepsTextView, R.id.dashboardPercentTextView, R.id.dashboardExTimeTextView,
				R.id.dashboardCalTextView, R.id.dashboardDistTextView };
		for (int i = 0; i < ids.length; i++) assertEquals(values[i], text(activity, ids[i]));
	}

	@Test
	public void syncShowsAndSavesWhatTheBandHolds() throws Exception {
		// Weight 60 and no age: 37080 calories a million steps, no bmr; goal 10000 steps, km
		RuntimeEnvironment.getApplication().getSharedPreferences(Common.MyPREFERENCES, 0).edit()
				.putFloat("userWeight", 60f).putFloat("userGoal", 10000f).putInt("userGoalUnit", 0)
				.putInt("userUnit", 128).commit();
		MainActivity activity = RunApp.startApp();
		WristbandStandIn band = band();
		band.advertise(-60);
		band.awaitLink();
		// At -60 the icon shows rssi_3 soon after the link comes up.
		RunApp.runClock(300);
		assertEquals(R.drawable.rssi_3, rssiIcon(activity));
		// 5000 ms covers the rest of the sync; by then the icon is back to rssi_0.
		RunApp.runClock(5000);

		assertEquals(R.drawable.rssi_0, rssiIcon(activity));
		// 8000 of 10000 steps is 80 %; with no age there is no bmr, so calories are 37080 × 8000 /
		// 1000000 = 296.
		assertDashboard(activity, "8000", "80", " 1:35", "296", "  4.06 KM");
		// The header and the band's two days; history[1] lands two days back.
		assertEquals(3, HistoryFragmentTest.rows(activity).getChildCount());
		HistoryFragmentTest.assertRow(HistoryFragmentTest.rows(activity), 2, HistoryFragmentTest.daysAgo(2), "5000");
		// 14 filled slots × 10 minutes = 140 minutes, 2:20; the 20 awake minutes count toward the
		// total but toward neither light nor deep.
		assertEquals(" 2:20", text(activity, R.id.totalSleepTextView));
		assertEquals(" 1:00", text(activity, R.id.lightSleepDataTextView));
		assertEquals(" 1:00", text(activity, R.id.deepSleepDataTextView));
		assertTrue(activity.findViewById(R.id.sleepChartBG).getBackground() instanceof BitmapDrawable);
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// The image file that sharing attaches is written during the sync.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "png/attach.png").exists());

		// A new process: only what was saved comes back
		Common.daysofSleep = 0;
		// Left set, these statics would carry the sleep data over; cleared, the sleep total below
		// must come from storage.
		Common.dataSleepDate = null;
		// A fresh activity with no band in range, so every value below comes from what the sync
		// saved.
		MainActivity restarted = RunApp.startApp();
		assertDashboard(restarted, "8000", "80", " 1:35", "296", "  4.06 KM");
		assertEquals(3, HistoryFragmentTest.rows(restarted).getChildCount());
		assertEquals(" 2:20", text(restarted, R.id.totalSleepTextView));
	}

	@Test
	public void aLongDayCountsAllItsCalories() throws Exception {
		// Weight 60 and no age: 37080 calories a million steps, past an int's range at 60000 steps
		RuntimeEnvironment.getApplication().getSharedPreferences(Common.MyPREFERENCES, 0).edit()
				.putFloat("userWeight", 60f).commit();
		MainActivity activity = RunApp.startApp();
		WristbandStandIn band = band();
		// 37080 × 60000 = 2224800000, above Integer.MAX_VALUE of 2147483647; an int product would
		// wrap negative instead of giving 2224.
		band.steps = 60000;
		band.history = new int[][] { { 60000, 0 } };
		RunApp.syncWith(band, -60);
		assertEquals("2224", text(activity, R.id.dashboardCalTextView));
		HistoryFragmentTest.assertRow(HistoryFragmentTest.rows(activity), 1, HistoryFragmentTest.daysAgo(1),
				"60000", "0", " 0:00", "2224");

		// Male, 41, 190 cm, 120 kg: a bmr of 218750, past an int's range over a whole day
		RuntimeEnvironment.getApplication().getSharedPreferences(Common.MyPREFERENCES, 0).edit()
				.putInt("userAge", 41).putFloat("userHeight", 190f).putFloat("userWeight", 120f).commit();
		// A day of bmr now comes to 218750 × 10000 = 2187500000 in the history sum, itself past
		// the int range; with the new weight and height the row shows 6907.
		HistoryFragmentTest.assertRow(HistoryFragmentTest.rows(RunApp.startApp()), 1, HistoryFragmentTest.daysAgo(1),
				"60000", "0", " 0:00", "6907");
	}

	@Test
	public void stopEndsTheScanAndTheSyncWhereverTheyAre() throws Exception {
		RunApp.startApp();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Scanning, then a start pending
		Common.mBLE.bleStop();
		// bleStop while scanning removes the app's scan callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		Common.mBLE.initBT();
		Common.mBLE.bleStop();
		RunApp.runClock(2000);
		// initBT then bleStop at once: after 2000 ms of clock still no scan runs.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// Connected, every query answered and the idle disconnect armed
		Common.mBLE.initBT();
		// Two seconds of clock, as in startApp, before the band advertises.
		RunApp.runClock(2000);
		WristbandStandIn band = band();
		band.advertise(-60);
		band.awaitLink();
		RunApp.runClock(500);
		// Runs the clock in 100 ms steps, at most 50, until BLE's queues empty, so the test does
		// not depend on the exact length of the exchange.
		for (int i = 0; i < 50 && !BLE.areQueuesEmpty(); i++) RunApp.runClock(100);
		assertTrue(BLE.areQueuesEmpty());
		RunApp.runClock(400);
		Common.mBLE.bleStop();
		RunApp.runClock(2000);
		// bleStop closes the band's GATT and leaves no scan running.
		assertTrue(shadowOf(band.gatt()).isClosed());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void settingsReachTheBandNowOrOnTheNextSync() throws Exception {
		MainActivity activity = RunApp.startApp();
		WristbandStandIn band = band();
		band.advertise(-80);
		band.awaitLink();
		RunApp.runClock(500);
		// Connected: the 16 settings bytes (goal in bytes 3-5, steps) and the alarm go out now
		update(activity, "12000", true, "7", "30");
		RunApp.runClock(5000);
		// 12000 = 0x2EE0, which goes little-endian into settings bytes 3 to 5 as E0 2E 00.
		assertArrayEquals(new byte[] { (byte) 0xE0, 0x2E, 0 }, Arrays.copyOfRange(band.settings, 3, 6));
		assertTrue(band.alarmOn);
		assertEquals(7, band.alarmHour);
		assertEquals(30, band.alarmMinute);

		// Disconnected: they wait for the next sync, where the band's alarm differs from the saved one
		update(activity, "9000", false, "7", "30");
		// The link closed at the end of the last sync, so Update defers the change and says so.
		assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("will be updated on next sync"));
		// The band still holds the 12000 goal.
		assertEquals(0x2E, band.settings[4]);
		RunApp.syncWith(band, -80);
		// 9000 = 0x2328: the saved goal goes out at this sync, and the saved alarm, now off,
		// replaces the band's.
		assertArrayEquals(new byte[] { 0x28, 0x23, 0 }, Arrays.copyOfRange(band.settings, 3, 6));
		assertFalse(band.alarmOn);
		// The app closes the link when the sync is done.
		assertTrue(shadowOf(band.gatt()).isClosed());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shareCarriesTheImageOfTheDashboard() throws Exception {
		// Native graphics draws real pixels, so the file's bytes change with what is drawn and
		// decode to a bitmap.
		MainActivity activity = RunApp.startApp();
		File png = new File(Environment.getExternalStorageDirectory(), "png/attach.png");
		// The file exists before any sync, drawn from the placeholders.
		byte[] placeholders = Files.readAllBytes(png.toPath());
		RunApp.syncWith(band(), -60);

		Intent share = activity.getDefaultShareIntent();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
		assertEquals("image/png", share.getType());
		// The single stream is the file's own file URI.
		assertEquals(Arrays.asList(Uri.fromFile(png)), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		byte[] synced = Files.readAllBytes(png.toPath());
		// After the sync the file holds a different image.
		assertFalse(Arrays.equals(placeholders, synced));
		Bitmap image = BitmapFactory.decodeByteArray(synced, 0, synced.length);
		assertEquals(640, image.getWidth());
		assertEquals(960, image.getHeight());
	}

	@Test
	public void aDeviceThatIsNotABandIsClosedAndTheScanRestarts() throws Exception {
		RunApp.startApp();
		RunApp.syncWith(band(), -60);
		// Its one service is Battery, with neither FED1 nor FED2.
		WristbandStandIn other = new WristbandStandIn("Other", "C0:FF:EE:00:00:02", false);
		other.advertise(-50);
		other.awaitLink();
		// Within 300 ms the app finds no band characteristics, closes the link and stops scanning.
		RunApp.runClock(300);
		assertTrue(shadowOf(other.gatt()).isClosed());
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		RunApp.runClock(1000);
		// A second later the scan runs again with Common.mBLE as its callback.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(Common.mBLE));
	}

	@Test
	public void aBandFoundWhileConnectingToAnotherDeviceIsTriedNext() throws Exception {
		MainActivity activity = RunApp.startApp();
		WristbandStandIn other = new WristbandStandIn("Other", "C0:FF:EE:00:00:02", false);
		other.advertise(-50);
		other.awaitLink();
		WristbandStandIn band = band();
		band.advertise(-60);
		// The band is seen while the link to the other device is still coming up; its own link
		// opens only after this.
		RunApp.runClock(300);
		band.awaitLink();
		RunApp.runClock(5000);
		assertTrue(shadowOf(other.gatt()).isClosed());
		// The steps come from the band, so its sync ran through.
		assertEquals("8000", text(activity, R.id.dashboardStepsTextView));
	}
}
