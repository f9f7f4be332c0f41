package com.qualemex.wristband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: Robolectric plays the phone that hosts the app (`mvn -q test -Dtest=RunApp`). It does
 * the phone's part only: LE present, Bluetooth on, MainActivity started. A wristband stand-in with
 * an example day comes in range, the clock runs through a sync, and each tab is drawn into
 * target/screens/ as PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	static final String[] TABS = { "dashboard", "history", "sleep", "setting" };

	/** The phone's part: LE present, Bluetooth on, MainActivity started and its scan running. */
	static MainActivity startApp() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runClock(2000);
		return activity;
	}

	/** Runs the main looper's clock on by the given time. */
	static void runClock(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Puts the band in range of the running scan and runs the clock through a whole sync. */
	static void syncWith(WristbandStandIn band, int rssi) throws InterruptedException {
		band.advertise(rssi);
		band.awaitLink();
		runClock(5000);
	}

	@Test
	public void run() throws Exception {
		// The example day: a week of history and a night's sleep, 10 to 18 hours ago
		WristbandStandIn band = new WristbandStandIn("Wristband", "C0:FF:EE:00:00:01", true);
		band.steps = 8456;
		band.exerciseMinutes = 75;
		band.history = new int[7][];
		for (int d = 0; d < band.history.length; d++) {
			band.history[d] = new int[] { 6000 + 1500 * d, 40 + 10 * d };
		}
		band.sleep = new byte[144];
		for (int p = 0; p < band.sleep.length; p++) {
			band.sleep[p] = (byte) ((p < 60 || p >= 108) ? 0xFF : (p % 6 < 3) ? 8 : (p % 9 == 0) ? 40 : 24);
		}

		MainActivity activity = startApp();
		syncWith(band, -70);

		DashboardScreen screen = DashboardFragment.mScreen;
		System.out.println("Steps " + screen.Steps + ", goal " + screen.Percent + " %, exercise time "
				+ screen.ExTime + ", calories " + screen.Cal + ", distance " + screen.Dist);

		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < TABS.length; i++) {
			activity.getActionBar().setSelectedNavigationItem(i);
			runClock(1000);
			View view = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			File png = new File(dir, (i + 1) + "-" + TABS[i] + ".png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Drew " + png);
		}
	}
}
