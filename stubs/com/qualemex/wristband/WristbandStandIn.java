package com.qualemex.wristband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the wristband, a Bluetooth LE device that these machines lack. It plays the band
 * under Robolectric's Bluetooth shadows: it answers the phone's LE scan, takes the GATT link that
 * the app opens and answers FED1 and FED2 as BLE.java encodes and decodes them, from its own state
 * below, which its caller sets. Built with isBand false, it is a device that is not a band: its one
 * service has neither FED1 nor FED2.
 */
public class WristbandStandIn {
	static final UUID SERVICE = UUID.fromString("0000FED0-494C-4F47-4943-544543480000");
	static final UUID FED1 = UUID.fromString("0000FED1-494C-4F47-4943-544543480000");
	static final UUID FED2 = UUID.fromString("0000FED2-494C-4F47-4943-544543480000");
	static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	static final UUID BATTERY = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	/** The radio's delay for each answer, in ms: under BLE's 100 ms command timeout. */
	static final int LATENCY = 50;

	/** Today's steps and exercise minutes. */
	public int steps, exerciseMinutes;
	/** history[d] = {steps, exercise minutes} of the day d days before yesterday. */
	public int[][] history = new int[0][];
	/** sleep[p] is the sample logged p ten-minute slots back from now; 0xFF where nothing was. */
	public byte[] sleep = new byte[0];
	public boolean alarmOn;
	public int alarmHour, alarmMinute;
	/** The last 16 settings bytes that the app wrote (BLE.updatePedometer), or null. */
	public byte[] settings;

	private final BluetoothDevice device;
	private final BluetoothGattService service;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Semaphore linked = new Semaphore(0);
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	public WristbandStandIn(String name, String address, boolean isBand) {
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		if (isBand) {
			service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic fed1 = new BluetoothGattCharacteristic(FED1,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			fed1.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
			service.addCharacteristic(fed1);
			BluetoothGattCharacteristic fed2 = new BluetoothGattCharacteristic(FED2,
					BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
					BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
			// Robolectric answers no read of a characteristic without a value; the status comes later
			fed2.setValue(new byte[0]);
			service.addCharacteristic(fed2);
		} else {
			service = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		}
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
	}

	/** Answers the phone's running LE scans with this device and the given signal strength. */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
			callback.onLeScan(device, rssi, new byte[0]);
		}
	}

	/**
	 * Waits until the app's connect thread has opened a link to this device: after that, running
	 * the main looper runs the exchange.
	 */
	public void awaitLink() throws InterruptedException {
		if (!linked.tryAcquire(10, TimeUnit.SECONDS)) throw new AssertionError("no link to " + device.getAddress());
	}

	public BluetoothGatt gatt() {
		return gatt;
	}

	/** Runs on the app's connect thread, inside connectGatt. */
	private void onNewGattConnection(BluetoothGatt newGatt) {
		final ShadowBluetoothGatt link = shadowOf(newGatt);
		gatt = newGatt;
		link.addDiscoverableService(service);
		BluetoothGattCharacteristic fed1 = service.getCharacteristic(FED1);
		if (fed1 != null) link.allowCharacteristicNotification(fed1);
		app = link.getGattCallback();
		link.setGattCallback(radio);
		final Thread connecting = Thread.currentThread();
		main.post(new Runnable() {
			@Override
			public void run() {
				// connectGatt returns to the app before the link comes up
				try {
					connecting.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				link.notifyConnection(device.getAddress());
			}
		});
		linked.release();
	}

	/** FED2 as the band reports it: see BLE.didUpdateValue_0xFED2. */
	byte[] status() {
		return new byte[] { (byte) steps, (byte) (steps >> 8), (byte) (steps >> 16),
				(byte) exerciseMinutes, (byte) (exerciseMinutes >> 8), (byte) history.length,
				(byte) sleep.length, (byte) (sleep.length >> 8),
				(byte) (alarmOn ? 0x80 : 0), (byte) alarmHour, (byte) alarmMinute };
	}

	/** The FED1 notification that answers a query, or null for a write that has none. */
	byte[] answer(byte[] query) {
		if (query.length == 1) {
			// [day, 16-byte record]: steps (3 bytes) and exercise minutes (2), little-endian
			int day = query[0] & 0xFF;
			int[] record = (day < history.length) ? history[day] : new int[2];
			byte[] reply = new byte[17];
			reply[0] = query[0];
			for (int i = 0; i < 3; i++) reply[1 + i] = (byte) (record[0] >> (8 * i));
			for (int i = 0; i < 2; i++) reply[4 + i] = (byte) (record[1] >> (8 * i));
			return reply;
		}
		if (query.length == 2 && (query[0] & 0x80) != 0) {
			// [query, up to 18 samples], the sample of position pos last
			int pos = (query[0] & 0x7F) + ((query[1] & 0xFF) << 7);
			int count = Math.max(0, Math.min(18, sleep.length - pos));
			byte[] reply = Arrays.copyOf(query, 2 + count);
			for (int i = 0; i < count; i++) reply[reply.length - 1 - i] = sleep[pos + i];
			return reply;
		}
		if (query.length == 16) settings = query;
		return null;
	}

	/** Each answer reaches the app LATENCY ms after the app's request, on the main looper. */
	private void later(Runnable r) {
		main.postDelayed(r, LATENCY);
	}

	/** Sees what the app does on the link, as the band's side of the radio. */
	private final BluetoothGattCallback radio = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int state) {
			later(() -> app.onConnectionStateChange(g, status, state));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			later(() -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
			later(() -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			later(() -> {
				c.setValue(status());
				app.onCharacteristicRead(g, c, status);
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
			byte[] value = c.getValue().clone();
			final byte[] reply;
			if (FED2.equals(c.getUuid())) {
				// {0, flag, hour, minute}: BLE.writeAlarm
				alarmOn = (value[1] & 0x80) != 0;
				alarmHour = value[2];
				alarmMinute = value[3];
				reply = null;
			} else {
				reply = answer(value);
			}
			later(() -> {
				app.onCharacteristicWrite(g, c, status);
				if (reply != null) {
					c.setValue(reply);
					app.onCharacteristicChanged(g, c);
				}
			});
		}
	};
}
