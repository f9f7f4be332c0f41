/*
 * Runs the phone side of a Bluetooth LE sync with a wristband: it scans, connects, checks the
 * device for the FED1 and FED2 characteristics, then exchanges settings, daily totals, day history
 * and sleep data. A scan result starts a connect thread. Once services are found, the notification
 * descriptor write, the 16-byte settings write and a FED2 read are queued in that order. Each GATT
 * command is added to one of four static queues, and its head stays there until its completion
 * callback reaches queueManager, which sends the next one; commands sent by dispatchQueue also arm
 * a 100 ms timeout that resends them. Replies are parsed into the shared Common state, and a FED2
 * reply queues history and sleep queries. Once all queues stay empty, a timer disconnects and
 * saves the data, and the disconnect callback schedules the next scan.
 */
package com.qualemex.wristband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class BLE implements BluetoothAdapter.LeScanCallback{

    private Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };
    /**
     * Posted SCAN_DELAY after a stop or a disconnect. Each post is preceded by removeCallbacks, so
     * at most one delayed start is pending.
     */
    private Runnable mStartRunnable = new Runnable() {
        @Override
        public void run() {
            startScan();
        }
    };
    /**
     * Runs on a thread from runNewThread, not on the scan callback. The DISCONNECTED check means a
     * second spawned copy does nothing once a connect is under way. autoConnect is false, so this
     * is a direct connect to the device at index curDevice.
     */
    private Runnable mConnectGattRunnable = new Runnable() {
        @Override
        public void run() {
            if (bleState == BLE_DISCONNECTED) {
                bleState = BLE_CONNECTING;
                mConnectedGatt = mDevices.get(curDevice).connectGatt(Common.mActivity.getApplicationContext(), false, mGattCallback);
            }
        }
    };
    private static final String TAG = "BluetoothGattActivity";

    private static final int NO_SCAN = 0;
    private static final int SCAN = 1;
    /**
     * Decides whether the disconnect and invalid-device paths schedule a new scan; initBT sets
     * SCAN and bleStop sets NO_SCAN.
     */
    private static int scanMode;

    private static final int READY = 0;
    private static final int READ  = 1;
    private static final int WRITE = 2;

    /**
     * Milliseconds between stopping a scan, or losing a link, and starting the next scan.
     */
    private static final int SCAN_DELAY = 1000;

    private static final int BLE_DISCONNECTED = 0;
    private static final int BLE_CONNECTED = 1;
    private static final int BLE_CONNECTING = 2;


    private BluetoothAdapter       mBluetoothAdapter;
    private static BluetoothGatt   mConnectedGatt;
    /**
     * Candidate devices from the current scan, tried in order by index; mRssis and mThreads hold
     * entries for the same indexes.
     */
    private ArrayList<BluetoothDevice> mDevices;
    /**
     * Index into mDevices of the device being connected or in use; the fallback path advances it
     * when a device lacks both characteristics.
     */
    private int                    curDevice;
    /**
     * The device accepted in onServicesDiscovered; it is reset to null whenever a new candidate
     * list starts.
     */
    private BluetoothDevice        mDevice;
    private ArrayList<Integer>     mRssis;
    private ArrayList<Thread>      mThreads;

    /**
     * Signal strength shown on the dashboard; it is copied from mRssis for the accepted device and
     * reset to 0 on every disconnect.
     */
    private static int             mRssi;

    /**
     * Set once a candidate exposes FED1 or FED2, which stops the fallback to later candidates in
     * this list.
     */
    private boolean validDeviceFound;
    /**
     * Connection phase shared by the scan callback, the connect thread and the GATT callback: the
     * connect runnable moves it from DISCONNECTED to CONNECTING, and the state callback moves it
     * from CONNECTING to CONNECTED.
     */
    private static int bleState;

    /**
     * Pending idle disconnect. Being non-null is what stops disconnectTimer from arming another
     * one.
     */
    private static Runnable disconnectRunnable;
    /**
     * The timeout armed by the latest dispatched command; timeoutQueue compares itself against it
     * to tell a stopped timer from a live one.
     */
    private static Runnable timeoutQueueRunnable;
    /**
     * Each queue keeps its in-flight command at its head until the matching completion removes it.
     * Descriptor writes are sent first, then FED1 writes, then FED2 writes, then reads.
     */
    private static Queue<BluetoothGattDescriptor> descriptorWriteQueue;
    private static Queue<byte[]> characteristicWriteFED1DataQueue;
    private static Queue<byte[]> characteristicWriteFED2DataQueue;
    /**
     * Holds 1 to read FED1 and 2 to read FED2; dispatchQueue and readCharacteristic send nothing
     * for any other value.
     */
    private static Queue<Integer> characteristicReadDataQueue;
    private static Handler handler;
    private static final int MAX_CMD_DELAY         = 100;
    private static final int EMPTY_QUEUE_DETECTION_DELAY = 1000;  //ms
    private static final int MAX_CMD_RETRY         = 3;
    private static final int CMD_READY             = 0;
    private static final int CMD_DESC_WRITE        = 1;
    private static final int CMD_FED1_WRITE        = 2;
    private static final int CMD_FED2_WRITE        = 3;
    private static final int CMD_CHAR_READ         = 4;
    /**
     * CMD_* kind of the command in flight, or CMD_READY. A timeout that finds CMD_READY
     * disconnects instead of counting a retry.
     */
    private static int cmdIssued              = CMD_READY;
    /**
     * Consecutive timeouts of the head command; any completion resets it to 0.
     */
    private static int     cmdRetry               = 0;
    /**
     * Messages passed to queueManager; each one names the queue whose head a completion removes.
     */
    private static final int CHAR_READ           = 1;
    private static final int CHAR_FED1_WRITE     = 2;
    private static final int CHAR_FED2_WRITE     = 3;
    private static final int CHAR_NOTIFIED       = 5;
    private static final int DESC_WRITE     = 4;
    private static final UUID WRIST_BAND_SERVICE = UUID.fromString("0000FED0-494C-4F47-4943-544543480000");
    private static BluetoothGattCharacteristic mCharacteristic_FED1, mCharacteristic_FED2;
    private static final UUID FED1_CHAR = UUID.fromString("0000FED1-494C-4F47-4943-544543480000");
    private static final UUID FED2_CHAR = UUID.fromString("0000FED2-494C-4F47-4943-544543480000");

    /**
     * Milliseconds between idle checks while connected.
     */
    private static final int INACTIVITY_DETECTION_CYCLE = 300;

    /**
     * The Handler is built with no Looper argument, so it binds to the constructing thread's
     * Looper; scan starts, timeouts and idle checks all run there.
     */
    public BLE() {
        descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
        characteristicWriteFED1DataQueue = new LinkedList<byte[]>();
        characteristicWriteFED2DataQueue = new LinkedList<byte[]>();
        characteristicReadDataQueue  = new LinkedList<Integer>();

        handler = new Handler();

        validDeviceFound = false;

        Common.printToast("about to startScan();");
    }

    /**
     * Gets the adapter from the system BluetoothManager and schedules a scan, or asks the user to
     * turn Bluetooth on.
     */
    public void initBT() {
        Common.printToast("BT Init");
        final BluetoothManager bluetoothManager = (BluetoothManager) Common.mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        scanMode = SCAN;

        // If there is no adapter or it is off, the user is asked to enable Bluetooth with
        // REQUEST_ENABLE_BT and no scan starts.
        if ( (mBluetoothAdapter == null) || !(mBluetoothAdapter.isEnabled())) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            Common.mActivity.startActivityForResult(enableBtIntent, Common.REQUEST_ENABLE_BT);
        } else {
            if (scanMode == SCAN) {
                // Stops any scan already running before the delayed start, so startLeScan is not
                // called twice with the same callback.
                stopScan();

                handler.removeCallbacks(mStartRunnable);
                handler.postDelayed(mStartRunnable, SCAN_DELAY);
            }
        }
    }

    /**
     * Ends the session on request. It empties the command queues and sets NO_SCAN first, so the
     * disconnect callback that follows does not schedule a new scan.
     */
    public void bleStop() {

        clearQueue();

        scanMode = NO_SCAN;
        // A running scan and a pending start end here too, connected or not
        handler.removeCallbacks(mStartRunnable);
        // stopScan dereferences the adapter, and initBT may have left it null.
        if (mBluetoothAdapter != null)
            stopScan();
        // An armed idle disconnect is cancelled but not nulled, so the poll arms no other before
        // the link is down
        if (disconnectRunnable != null)
            handler.removeCallbacks(disconnectRunnable);
        if (mConnectedGatt != null) {
            mConnectedGatt.disconnect();
            mConnectedGatt = null;
            Common.printToast("onStop: mConnectedGatt make null");
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (bleState == BLE_DISCONNECTED) {
            Common.printToast("a BLE device discovered: " + device.getName() + " : " + device.getAddress() + "@" + rssi);
            // Unnamed devices are skipped before the candidate list is replaced, so they never
            // reset a list already being tried.
            if (device.getName() == null) {
                Common.printToast("a Null BLE device discovered, disregard this device.");
                return;
            }
            // A named device seen while disconnected starts a fresh candidate list with itself as
            // index 0 and its RSSI at the same index.
            mDevices = new ArrayList<BluetoothDevice>();
            mDevices.add(device);
            curDevice = 0;
            mDevice = null;
            validDeviceFound = false;
            mRssis = new ArrayList<Integer>();
            mRssis.add(rssi);
        } else if (bleState == BLE_CONNECTING) {
            // While a connect is under way, devices with addresses not yet in the list are
            // appended as fallbacks for onServicesDiscovered.
            String dAddress = device.getAddress();
            for (BluetoothDevice known : mDevices) {
                if (known.getAddress().equals(dAddress)) {
                    Common.printToast("duplicated device found");
                    Log.d(TAG, "duplicate device found: " + dAddress);
                    return;
                }
            }
            Common.printToast("another BLE device discovered while connecting...");
            mDevices.add(device);
            mRssis.add(rssi);
        }

        // The connect call is made from a new thread; the spawned thread is stored at index 0 to
        // match curDevice.
        if (bleState == BLE_DISCONNECTED) {
            mThreads = new ArrayList<Thread>();
            mThreads.add(runNewThread(mConnectGattRunnable));
        }

    }

    private void startScan() {
        boolean started = mBluetoothAdapter.startLeScan(this);
        Common.printToast("startScan() started successfully: "+started );
    }

    public void stopScan() {
        Common.printToast("stopScan()");
        mBluetoothAdapter.stopLeScan(this);
    }

    /**
     * Starts a plain thread that runs the given runnable once and returns it, so callers can keep
     * it by candidate index.
     */
    public static Thread runNewThread(final Runnable runnable) {
        Thread t = new Thread() {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }

    /**
     * Receives the GATT events for the connection made by mConnectGattRunnable and drives the
     * whole session: discovery, the command queue, timeouts and the idle disconnect.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Common.printToast("BLE Connection State Changed...");
            // Only a link that was being opened moves to CONNECTED and starts discovery; a
            // connected event in any other state is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                if (bleState == BLE_CONNECTING) {
                    Common.printToast("BLE connected, start discovery.");
                    bleState = BLE_CONNECTED;
                    gatt.discoverServices();
                }
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_DISCONNECTED) {
                Common.printToast("BLE disconnected.");
                Log.d(TAG, "$$$$$$$$$$$BLE disconnected.$$$$$$$$$$$$$$");

                // Cleanup after a normal disconnect: RSSI is shown as 0, the state returns to
                // DISCONNECTED so onLeScan can build a new candidate list, and the closed GATT is
                // not reused.
                stopScan();
                mRssi = 0;
                updateRssi();
                bleState = BLE_DISCONNECTED;

                gatt.close();

                // Pending commands from the old link are dropped, so the next session starts with
                // empty queues and a ready command state.
                clearQueue();
                if (scanMode == SCAN) {
                    handler.removeCallbacks(mStartRunnable);
                    handler.postDelayed(mStartRunnable, SCAN_DELAY);
                }
                Thread thread = mThreads.get(curDevice);
                Thread.interrupted();
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Any non-success status tears the link down the same way as a normal disconnect,
                // starting with an explicit disconnect.
                gatt.disconnect();
                clearQueue();
                Common.printToast("BLE disconnected from failure.");
                Log.d(TAG, "$$$$$$$$$$$BLE disconnected from failure.$$$$$$$$$$$$");
                stopScan();
                mRssi = 0;
                updateRssi();
                bleState = BLE_DISCONNECTED;

                gatt.close();

                clearQueue();
                if (scanMode == SCAN) {
                    handler.removeCallbacks(mStartRunnable);
                    handler.postDelayed(mStartRunnable, SCAN_DELAY);
                }
                Thread thread = mThreads.get(curDevice);
                Thread.interrupted();
            }
        }

        // Posted once a valid device is accepted. It re-posts itself every 300 ms while CONNECTED
        // and stops on its own once the state changes.
        private Runnable disconnectTimerRunnable = new Runnable() {
            @Override
            public void run() {
                disconnectTimer();
                if (bleState == BLE_CONNECTED)
                    handler.postDelayed(disconnectTimerRunnable, INACTIVITY_DETECTION_CYCLE);
            }
        };

        // Reads the services through mConnectedGatt, which the connect runnable set before
        // discovery started.
        void toastServicesDiscovered() {
            List<BluetoothGattService> services = mConnectedGatt.getServices();
            Common.printToast("Services Discovered:");
            for ( BluetoothGattService s : services ) {
                Common.printToast(s.getUuid().toString());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                this.toastServicesDiscovered();
                // The characteristics are cached in static fields that every write and read helper
                // uses; they are cleared when the service is missing.
                BluetoothGattService gattService = gatt.getService(WRIST_BAND_SERVICE);

                if (gattService != null) {
                    mCharacteristic_FED1 = gattService.getCharacteristic(FED1_CHAR);
                    mCharacteristic_FED2 = gattService.getCharacteristic(FED2_CHAR);
                } else {
                    mCharacteristic_FED1 = mCharacteristic_FED2 = null;
                }

                if (mCharacteristic_FED1 != null) {
                    // Common.macAddress must be non-null here. A different address than the saved
                    // one marks the band as new and saves its address.
                    if (Common.macAddress.equals(mDevices.get(curDevice).getAddress())) {
                        Common.isNewDevice = false;
                    } else {
                        Common.isNewDevice = true;
                        Common.macAddress = mDevices.get(curDevice).getAddress();
                    }
                    Common.printToast("Discovered FED1 Characteristics; isNewDevice: " + Common.isNewDevice  );
                    // Queue order matters: the descriptor write goes out first, and the settings
                    // write from updatePedometer waits behind it because the queues are no longer
                    // empty.
                    setNotify_FED1();
                    updatePedometer(Common.mActivity.getApplicationContext());
                } else {
                    Common.printToast("Missing FED1 Characteristics!");
                }

                if (mCharacteristic_FED2 != null) {
                    Common.printToast("Discovered FED2 Characteristics");
                    // Queues a FED2 read; its reply, parsed by didUpdateValue_0xFED2, triggers the
                    // history and sleep queries.
                    readCharacteristic(2);   //get FED2
                } else {
                    Common.printToast("Missing FED2 Characteristics!");
                }

                if (mCharacteristic_FED1 == null && mCharacteristic_FED2 == null) {
                    Common.printToast("<font color=red>INVALID DEVICE DETECTED</font>");
                    // For example, with three candidates and curDevice 0, a device lacking both
                    // characteristics moves the attempt to index 1 on a new thread.
                    if ((curDevice + 1) < mDevices.size() && !validDeviceFound) {
                        // keep trying other devices: leave this one, so the connect runnable
                        // goes on from the disconnected state
                        curDevice ++;
                        // DISCONNECTED must be set before the thread starts, because
                        // mConnectGattRunnable only connects from that state.
                        bleState = BLE_DISCONNECTED;
                        gatt.close();
                        mThreads.add(runNewThread(mConnectGattRunnable));
                        if (mThreads.get(curDevice-1) != null) {
                            Thread thread = mThreads.get(curDevice-1);
                            Thread.interrupted();
                        }
                    } else {
                        //no more device to try, go back to scanning
                        stopScan();
                        // With no candidate left, or once a valid device was already found, the
                        // link is closed and scanning resumes the same way as after a disconnect.
                        bleState = BLE_DISCONNECTED;
                        gatt.close();

                        clearQueue();
                        if (scanMode == SCAN) {
                            handler.removeCallbacks(mStartRunnable);
                            handler.postDelayed(mStartRunnable, SCAN_DELAY);
                        }

                        Thread thread = mThreads.get(curDevice);
                        Thread.interrupted();
                    }
                } else {
                    Common.printToast("<font color=green>VALID DEVICE DETECTED</font>");

                    // The accepted device's RSSI comes from mRssis at the same index, the value
                    // recorded when it was scanned.
                    mDevice = mDevices.get(curDevice);
                    validDeviceFound = true;
                    mRssi = mRssis.get(curDevice);
                    updateRssi();

                    // Starts the idle polling that ends the session once every queue has stayed
                    // empty.
                    handler.post(disconnectTimerRunnable);
                }

            } else {
                // failure
                Common.printToast("Services Not Successfully Discovered");
            }
        }

        @Override
        public synchronized void onCharacteristicRead( BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status                                     ) {
            // The value is parsed first, and then the completion advances the queue. FED1 data
            // reaches didUpdateValue_0xFED1 both from reads and from notifications.
            if (FED1_CHAR.equals(characteristic.getUuid())) {
                Log.d(TAG, "FED1 Arrives onCharacteristicRead()");
                didUpdateValue_0xFED1(characteristic.getValue());

                queueManager(CHAR_READ);

            }
            if (FED2_CHAR.equals(characteristic.getUuid())) {
                Log.d(TAG, "FED2 Arrives onCharacteristicRead()");
                didUpdateValue_0xFED2(characteristic.getValue());

                queueManager(CHAR_READ);
            }
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A write completion names its queue by characteristic, so a FED1 write removes only
            // the head of the FED1 queue.
            if (FED1_CHAR.equals(characteristic.getUuid()))
                queueManager(CHAR_FED1_WRITE);
            if (FED2_CHAR.equals(characteristic.getUuid()))
                queueManager(CHAR_FED2_WRITE);
        }

        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are parsed like reads but pass CHAR_NOTIFIED, which leaves the queue
            // and the running timeout untouched.
            if (FED1_CHAR.equals(characteristic.getUuid())) {
                didUpdateValue_0xFED1(characteristic.getValue());
                queueManager(CHAR_NOTIFIED);
            }
            if (FED2_CHAR.equals(characteristic.getUuid())) {
                didUpdateValue_0xFED2(characteristic.getValue());
                queueManager(CHAR_NOTIFIED);
            }
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            queueManager(DESC_WRITE);
        }

        // Runs for every GATT completion. It cancels the pending timeout, drops the head of the
        // queue that just finished, clears the retry count and sends the next command. A
        // notification removes nothing, sends nothing and leaves the timeout of the command in
        // flight running. The GATT callbacks that call it and timeoutQueue share one lock, as
        // they come on a binder thread and the timeouts on the main thread.
        void queueManager(final int msg) {
            // a notification does not advance the queue, nor end the command in flight
            if (msg == CHAR_NOTIFIED) return;
            if (timeoutQueueRunnable != null) {
                handler.removeCallbacks(timeoutQueueRunnable);     //stop the timer first
                timeoutQueueRunnable = null;    // one already running sees that it was stopped
            }

            switch (msg) {
                case CHAR_FED1_WRITE:
                    if (characteristicWriteFED1DataQueue.size() > 0)
                        characteristicWriteFED1DataQueue.remove();
                    cmdRetry = 0;
                    break;
                case CHAR_FED2_WRITE:
                    if (characteristicWriteFED2DataQueue.size() > 0)
                        characteristicWriteFED2DataQueue.remove();
                    cmdRetry = 0;
                    break;
                case CHAR_READ:
                    if (characteristicReadDataQueue.size() > 0)
                        characteristicReadDataQueue.remove();
                    cmdRetry = 0;
                    break;
                case DESC_WRITE:
                    if (descriptorWriteQueue.size() > 0)
                        descriptorWriteQueue.remove();
                    cmdRetry = 0;
                    break;
                default:
                    break;
            }

            cmdIssued = CMD_READY;
            this.dispatchQueue();
        }

        private void dispatchQueue() {
            // Only the head is read with element(), not removed, so a timeout resend sends the
            // same command again. Every branch first cancels any armed idle disconnect, so the
            // link stays up while commands are pending.
            if (descriptorWriteQueue.size() > 0) {     //descriptor has high priority
                if (disconnectRunnable != null)
                    handler.removeCallbacks(disconnectRunnable);

                // A connect is requested when the state is DISCONNECTED, and the command is then
                // sent on the same GATT object.
                if (bleState == BLE_DISCONNECTED)
                    mConnectedGatt.connect();
                mConnectedGatt.writeDescriptor(descriptorWriteQueue.element());
                cmdIssued = CMD_DESC_WRITE;
                setTimeout();
            } else if (characteristicWriteFED1DataQueue.size() > 0) {
                if (disconnectRunnable != null)
                    handler.removeCallbacks(disconnectRunnable);

                byte[] data = characteristicWriteFED1DataQueue.element();
                mCharacteristic_FED1.setValue(data);
                if (bleState == BLE_DISCONNECTED)
                    mConnectedGatt.connect();
                mConnectedGatt.writeCharacteristic(mCharacteristic_FED1);
                cmdIssued = CMD_FED1_WRITE;
                setTimeout();
            } else if (characteristicWriteFED2DataQueue.size() > 0) {
                if (disconnectRunnable != null)
                    handler.removeCallbacks(disconnectRunnable);

                byte[] data = characteristicWriteFED2DataQueue.element();
                mCharacteristic_FED2.setValue(data);
                if (bleState == BLE_DISCONNECTED)
                    mConnectedGatt.connect();
                mConnectedGatt.writeCharacteristic(mCharacteristic_FED2);
                cmdIssued = CMD_FED2_WRITE;
                setTimeout();
            } else if (characteristicReadDataQueue.size() > 0) {
                if (disconnectRunnable != null)
                    handler.removeCallbacks( disconnectRunnable );

                if (bleState == BLE_DISCONNECTED) {
                    mConnectedGatt.connect();
                }
                // The read queue value picks the characteristic: 1 reads FED1 and 2 reads FED2.
                if (characteristicReadDataQueue.element() == 1) {
                    mConnectedGatt.readCharacteristic(mCharacteristic_FED1);
                } else if (characteristicReadDataQueue.element() == 2) {
                    mConnectedGatt.readCharacteristic(mCharacteristic_FED2);
                }
                cmdIssued = CMD_CHAR_READ;
                setTimeout();
            }
        }

        // Called every 300 ms. Once all four queues are empty, it arms a single disconnect for
        // 1000 ms later; if a queue refills, it cancels and nulls that disconnect, so a later idle
        // spell arms a new one.
        void disconnectTimer(){
            if (bleState == BLE_CONNECTED) {
                if (areQueuesEmpty()) {
                    if (disconnectRunnable == null) {
                        // The armed runnable runs on the handler thread. It drops the link, saves
                        // history, sleep and the dashboard through Common, writes the PNG, and
                        // then refreshes the sleep fragment (index 2) and the history fragment
                        // (index 1) on the UI thread.
                        handler.postDelayed(disconnectRunnable=new Runnable() {
                            @Override
                            public void run() {
                                mConnectedGatt.disconnect();

                                Common.saveHistory();
                                Common.saveSleep();
                                Common.saveDashboard();
                                Common.setNotification();
                                try {
                                    Common.genPNG();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                Common.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SleepFragment) Common.arrFragment[2]).updateSleep();
                                        ((HistoryFragment) Common.arrFragment[1]).updateTable();
                                    }
                                });
                            }
                        }, EMPTY_QUEUE_DETECTION_DELAY);
                    }
                } else {
                    if (disconnectRunnable != null) {
                        handler.removeCallbacks(disconnectRunnable);
                        disconnectRunnable = null;
                    }
                }
            }
        }

        // Each send stores a new runnable, replacing any earlier one without cancelling it. The
        // runnable passes itself to timeoutQueue, so an earlier one fails the identity check and
        // does nothing.
        void setTimeout() {
            handler.postDelayed(timeoutQueueRunnable = new Runnable() {
                @Override
                public void run() {
                    timeoutQueue(this);
                }
            }, MAX_CMD_DELAY);
        }

        // Fires MAX_CMD_DELAY (100 ms) after a send. Each timeout bumps the retry count and
        // resends. After MAX_CMD_RETRY timeouts, or if no command was in flight, it disconnects.
        // It dispatches again in every case. A timeout that a completion stopped does nothing.
        synchronized void timeoutQueue(Runnable timeout) {
            if (timeout != timeoutQueueRunnable) return;
            if (cmdIssued != CMD_READY) {
                // cmdRetry goes 0→1→2→3 on the first three timeouts, each followed by a resend.
                // The fourth timeout finds 3 >= MAX_CMD_RETRY and disconnects, and dispatchQueue
                // still runs afterwards.
                if (cmdRetry >= MAX_CMD_RETRY) {
                    Log.d(TAG, "Max Time out count reached - disconnecting");
                    mConnectedGatt.disconnect();
                } else {
                    Log.d(TAG, "Time out, command: " + cmdIssued + "; retry count: " + cmdRetry );
                    cmdRetry ++;
                }
            } else {
                Log.d(TAG, "Max Time out count reached - disconnecting");
                mConnectedGatt.disconnect();
            }
            this.dispatchQueue();
        }
    };

    /**
     * Parses a FED1 packet. Bit 7 of the first byte set means a sleep record; clear means the day
     * number of a 16-byte step history row.
     */
    private void didUpdateValue_0xFED1(byte[] buffer) {
        if (buffer != null && buffer.length > 0) {
            byte[] value = new byte[buffer.length];
            int length = buffer.length;
            System.arraycopy(buffer, 0, value, 0, length);
            int time = Common.b2i(value[0]);
            if ((time & 0x80) != 0) {  //sleep mode
                if (length < 2) return;
                // The slot number is split 7 bits in value[0] and the high bits in value[1]. For
                // example, bytes 0x90, 0x01 give 1<<7 + 0x10 = 144, which the range check then
                // rejects; slots 0 to 143 are the ten-minute slots of a day.
                time = (value[1] << 7) + (value[0] & 0x7F);
                if (time >= 0 && time < 144) {
                    //load sleep pattern here
                    for (int i = length-1; i >= 2; i--) {
                        int sleep = Common.b2i(value[i]);
                        // A zero sample is stored as 1.
                        if (sleep == 0) sleep = 1;
                        int index;
                        // The slot becomes an age before curtime, wrapping past midnight. For
                        // example, with curtime 60, slot 50 goes to index 10 and slot 70 goes to
                        // index 60+144-70 = 134.
                        if (time > Common.curtime)
                            index = Common.curtime+144-time;
                        else
                            index = Common.curtime-time;
                        if (index >= 0 && index < Common.dataSleep.length)
                            Common.dataSleep[index] = (byte)(sleep & 0xFF);
                        time++;
                    }
                }
            } else {
                // Only day numbers 0 to 29, carrying at least 16 bytes after the header byte, are
                // stored; bytes 1..16 become that day's row.
                if (time < 30 && length > 16) {
                    System.arraycopy(value, 1, Common.dataHistory[time], 0, 16);
                }
                // The reply for the last history day requests sleep in blocks of 18 slots. For
                // example, daysofSleep 144 gives queries at 0, 18, …, 126, eight in all.
                if ( time == (Common.daysofHistory - 1)) {
                    for (int i = 0; i < Common.daysofSleep; i += 18) {
                        issueSleepQueryForPosition((short)i);
                    }
                }
            }
        }
    }

    /**
     * Parses a FED2 packet of at least 6 bytes: steps in bytes 0-2, exercise time in bytes 3-4,
     * history day count in byte 5, sleep slot count in bytes 6-7 when present, and alarm state in
     * bytes 8-10.
     */
    private void didUpdateValue_0xFED2(byte[] buffer) {
        if (buffer != null && buffer.length >= 6) {
            byte[] value = new byte[buffer.length];
            System.arraycopy(buffer, 0, value, 0, buffer.length);
            // Little-endian, 3 bytes. For example, 0x10, 0x27, 0x00 give 0x2710 = 10000 steps.
            Common.steps = Common.b2i(value[0]) + (Common.b2i(value[1]) << 8) + (Common.b2i(value[2]) << 16);
            Common.exercisetime = (short) (Common.b2i(value[3]) + (Common.b2i(value[4]) << 8));
            Common.daysofHistory = Common.b2i(value[5]);
            if (value.length > 6)
                Common.daysofSleep = Common.b2i(value[6]) + ((value.length > 7) ? (Common.b2i(value[7]) << 8) : 0);
            else {
                Common.daysofSleep = 0;
                Common.printToast("<font color=blue>length of FED2 msg less than or equal to six detected, set daysofSleep = 0</font>");
            }
            // Capped at 144 so the sleep queries stay within the slots that didUpdateValue_0xFED1
            // accepts.
            if (Common.daysofSleep > 144) Common.daysofSleep = 144;

            // Common.alarmTime holds the hour in its high byte and the minute in its low byte.
            byte hour = (byte)((Common.alarmTime >> 8) & 0xFF);
            byte min = (byte)(Common.alarmTime & 0xFF);
            // Alarm flag = value[8] bit7; Hr = value[9]; Min = value[10]
            if (value.length > 6) {
                // The alarm is compared only when byte 10 exists. A mismatch queues a 4-byte FED2
                // write: 0x00, flag 0x80 or 0, hour, minute.
                if (value.length > 10) {
                    if ( ((value[8] & 0x80) != Common.alarmOn) ||
                            (value[9] != hour) ||
                            (value[10] != min) ) {
                        writeAlarm(new byte[]{(byte) 0x00,
                                             (Common.alarmOn != 0) ? (byte)0x80 : 0,
                                             hour,
                                             min           });
                    }
                }
            }

            Calendar cal = Calendar.getInstance();
            // Elapsed minutes of the day times bmr, divided by 18 and multiplied by 125. For
            // example, bmr 1500 at 12:00 gives 1500*720/18*125 = 7,500,000.
            long bmrCalorie = (long) Common.bmr * (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 18 * 125;

            ((DashboardFragment)Common.arrFragment[0]).setSteps(Integer.toString(Common.steps));

            // For example, calorie 0 with that bmrCalorie gives (0 + 7,500,000) / 1,000,000 = 7.
            short totalCalorie = (short)(((long) Common.calorie * Common.steps + bmrCalorie) / 1000000L);
            Log.d(TAG, "total:bmr=" + totalCalorie + ":" + bmrCalorie);

            int percent;
            // The percentage of the goal uses steps when goalUnit is 0, otherwise the calorie
            // total. For example, goal 8000 with 10000 steps gives 125, which is cut to 100 unless
            // display100Goal is non-zero; a zero goal gives 0.
            if (Common.goal != 0) {
                if (Common.goalUnit == 0) {
                    percent = Common.steps * 100 / Common.goal;
                } else {
                    percent = totalCalorie * 100 / Common.goal;
                }
                if ((Common.display100Goal == 0) && (percent > 100))
                    percent = 100;
            } else {
                percent = 0;
            }
            ((DashboardFragment)Common.arrFragment[0]).setPercent(Integer.toString(percent));
            ((DashboardFragment)Common.arrFragment[0]).setCal(Integer.toString(totalCalorie));
            // Distance is distance*steps/10^7 passed through Common.roundDown. For example,
            // 7000*10000 gives 7.0 before rounding. A non-zero distanceUnit selects the KM label.
            if (Common.distanceUnit != 0)
                ((DashboardFragment)Common.arrFragment[0]).setDist(String.format("%6.2f KM", (Common.roundDown((float) ((double) Common.distance * Common.steps)/10000000.0F))));
            else
                ((DashboardFragment)Common.arrFragment[0]).setDist(String.format("%6.2f ML", (Common.roundDown((float) ((double) Common.distance * Common.steps)/10000000.0F))));
            ((DashboardFragment)Common.arrFragment[0]).setExTime(String.format("%2d:%02d", Common.exercisetime/60, Common.exercisetime%60));

            // History is requested day by day, capped at 30 to match the history rows; sleep
            // queries then follow from the last day's reply. With no history days, sleep is
            // queried straight away.
            if (Common.daysofHistory > 0) {
                if (Common.daysofHistory > 30) Common.daysofHistory = 30;
                for (byte i = 0; i < Common.daysofHistory; i++) {
                    issueStepQueryForDaysBeforeYesterday(i);
                }
            } else if (Common.daysofSleep > 0) {
                for (int i = 0; i < Common.daysofSleep; i += 18) {
                    issueSleepQueryForPosition((short)i);
                }
            }
            Common.mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ((DashboardFragment)Common.arrFragment[0]).updateDashboard();
                }
            });
        }
    }

    /**
     * Sends the alarm from the settings fields only while connected. Text that is not an integer
     * makes Integer.parseInt throw NumberFormatException.
     */
    public void updateAlarm() {
        if (bleState != BLE_CONNECTED) {
            Common.printToast("Alarm will be updated on next sync.");
        } else {
            writeAlarm(new byte[]{(byte)  0x00,
                                  (SettingFragment.alarmSwitch.isChecked()) ? (byte)0x80 : 0,
                                  (byte)  Integer.parseInt(SettingFragment.alarmHrEditText.getText().toString()),
                                  (byte)  Integer.parseInt(SettingFragment.alarmMinEditText.getText().toString())
            });
        }
    }

    void writeAlarm(byte[] b) {
        writeFED2(b);
    }

    /**
     * A one-byte FED1 write with bit 7 clear, answered by a history row for that day number.
     */
    void issueStepQueryForDaysBeforeYesterday(byte day) {
        writeFED1(new byte[]{day});
    }

    /**
     * Encodes the slot like the sleep reply header. For example, position 18 gives 0x92, 0x00, and
     * position 144 gives 0x90, 0x01.
     */
    void issueSleepQueryForPosition(short position) {
        writeFED1(new byte[]{(byte)((position & 0x7F) + 0x80), (byte)(position >> 7)});
    }

    /**
     * Called only after FED1 was found, so the service lookup here is non-null. Notification is
     * enabled locally, and then the descriptor write asks the band to send FED1 notifications.
     */
    private void setNotify_FED1() {
        BluetoothGattCharacteristic c = mConnectedGatt.getService(WRIST_BAND_SERVICE).getCharacteristic(FED1_CHAR);
        mConnectedGatt.setCharacteristicNotification(c, true);
        BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        writeDescriptor(descriptor);
    }

    /**
     * Empties all four queues and resets the command state, so the next completion or send starts
     * from an empty queue.
     */
    private void clearQueue() {
        while (characteristicWriteFED1DataQueue.size() != 0)
            characteristicWriteFED1DataQueue.remove();
        while (characteristicWriteFED2DataQueue.size() != 0)
            characteristicWriteFED2DataQueue.remove();
        while (characteristicReadDataQueue.size() != 0)
            characteristicReadDataQueue.remove();
        while (descriptorWriteQueue.size() != 0)
            descriptorWriteQueue.remove();

        cmdIssued = CMD_READY;
        cmdRetry = 0;

        if (timeoutQueueRunnable != null) {
            handler.removeCallbacks(timeoutQueueRunnable);     //stop the timer first
        }
        Log.d(TAG, "##########CLEARED ALL QUEUE###########");
    }

    /**
     * Drives both the idle disconnect and the choice between sending now and only queueing.
     */
    static boolean areQueuesEmpty() {
        return ( (characteristicWriteFED1DataQueue.size() == 0) &&
                (characteristicWriteFED2DataQueue.size() == 0) &&
                (characteristicReadDataQueue.size() == 0) &&
                (    descriptorWriteQueue.size() == 0)  );
    }

    /**
     * Static so that updatePedometer can call it. With every queue empty, the command is queued
     * and sent at once; otherwise it only waits in the queue until queueManager dispatches it
     * after the current command completes.
     */
    private static void writeFED1(byte[] b) {
        if (areQueuesEmpty() && (mConnectedGatt != null)) {
            characteristicWriteFED1DataQueue.add(b);
            mCharacteristic_FED1.setValue(b);
            mConnectedGatt.writeCharacteristic(mCharacteristic_FED1);
        } else {
            characteristicWriteFED1DataQueue.add(b);
        }
    }

    private void writeFED2(byte[] b) {
        if (areQueuesEmpty() && (mConnectedGatt != null)) {
            characteristicWriteFED2DataQueue.add(b);
            mCharacteristic_FED2.setValue(b);
            mConnectedGatt.writeCharacteristic(mCharacteristic_FED2);
        } else {
            characteristicWriteFED2DataQueue.add(b);
        }
    }

    /**
     * A value other than 1 or 2 is queued, but nothing is sent for it.
     */
    private void readCharacteristic(int i) {
        if (areQueuesEmpty() && (mConnectedGatt != null)) {
            characteristicReadDataQueue.add(i);
            if (i == 1) {
                mConnectedGatt.readCharacteristic(mCharacteristic_FED1);
            } else if (i == 2) {
                mConnectedGatt.readCharacteristic(mCharacteristic_FED2);
            }
        } else {
            characteristicReadDataQueue.add(i);
        }
    }

    private void writeDescriptor(BluetoothGattDescriptor d) {
        if (areQueuesEmpty() && (mConnectedGatt != null)) {
            descriptorWriteQueue.add(d);
            mConnectedGatt.writeDescriptor(descriptorWriteQueue.element());
        } else {
            descriptorWriteQueue.add(d);
        }
    }

    /**
     * Writes the 16-byte settings packet to FED1 only while CONNECTED; otherwise it shows a
     * message through the toast method that Common.toastEnabled selects.
     */
    public static void updatePedometer(Context context) {
        if (bleState != BLE_CONNECTED) {
            if ( Common.toastEnabled )
                Common.printToast("Wrist band is currently disconnected.<br/>It will be updated on next sync.");
            else
                Common.printSysToast("Wrist band is currently disconnected.<br/>It will be updated on next sync.");
        } else {
            // Layout: time in bytes 0-2, goal in 3-5, distance in 6-7, calorie in 8-11, bmr in
            // 12-14 and display100Goal in 15. Goal keeps 23 bits under the goalUnit flag, and
            // calorie keeps 31 bits under the distanceUnit flag.
            byte[] data = new byte[16];
            // The saved settings are loaded into Common before the packet is built from them.
            Common.loadSavedRecord(context);

            Calendar cal = Calendar.getInstance();
            long bmrCalorie = (long) Common.bmr * (cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)) / 18 * 125;

            data[0] = (byte)(cal.get(Calendar.HOUR_OF_DAY) | Common.hour24);
            data[1] = (byte)(cal.get(Calendar.MINUTE));
            data[2] = (byte)(cal.get(Calendar.SECOND));
            data[3] = (byte)(Common.goal & 0xFF);
            data[4] = (byte)((Common.goal >> 8) & 0xFF);
            data[5] = (byte)((Common.goal >> 16) & 0x7F | Common.goalUnit);    // bit7: goal unit; 0: steps, otherwise calories
            data[6] = (byte)(Common.distance & 0xFF);
            data[7] = (byte)((Common.distance >> 8) & 0xFF);
            data[8] = (byte)(Common.calorie & 0xFF);
            data[9] = (byte)((Common.calorie >> 8) & 0xFF);
            data[10] = (byte)((Common.calorie >> 16) & 0xFF);
            data[11] = (byte)((Common.calorie >> 24) & 0x7F | Common.distanceUnit);  // bit7: distance unit
            data[12] = (byte)(Common.bmr & 0xFF);
            data[13] = (byte)((Common.bmr >> 8) & 0xFF);
            data[14] = (byte)((Common.bmr >> 16) & 0xFF);
            data[15] = (byte)(Common.display100Goal & 0xFF);

            writeFED1(data);

            if ( Common.toastEnabled )
                Common.printToast("The Wrist Band Setting has been written to the wristband.");
            else
                Common.printSysToast("The Wrist Band Setting has been written to the wristband.");

            // Ten-minute slot of the current time, used to place sleep samples. For example, 13:47
            // gives 13*6 + 4 = 82.
            Common.curtime = cal.get(Calendar.HOUR_OF_DAY) * 6 + cal.get(Calendar.MINUTE) / 10;
        }
    }

    /**
     * Pushes the static mRssi to the dashboard fragment on the UI thread, since it is called from
     * GATT callbacks.
     */
    public void updateRssi() {
        Common.mActivity.runOnUiThread(new Runnable() {
            public void run() {
        ((DashboardFragment) Common.arrFragment[0]).updateDashboardRssi( mRssi );
            }
        });
    }
}
