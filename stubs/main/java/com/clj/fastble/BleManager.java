// Stand-in for the com.clj.fastble BLE library, written for this project;
// it does the real work over android.bluetooth (scanner, gatt, descriptors).
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Scans for, connects to and talks with Bluetooth LE devices. Every callback to the app is
 * posted to the main looper, in the order the events happened.
 */
public class BleManager {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The packet size is fixed at 20 in this stub, whereas FastBle lets the app change it with
     * setSplitWriteNum, with 20 as its default.
     */
    private static final int PACKET_SIZE = 20;

    private static BleManager instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    private long scanTimeOut = 10000;

    // Gatt links by MAC, connecting or connected; connected devices in connection order.
    private final Map<String, Link> links = new HashMap<>();
    private final List<BleDevice> connectedDevices = new ArrayList<>();

    // The running scan, if any.
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BleScanCallback bleScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeOutTask = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    public static synchronized BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    /** Binds the application and the default adapter; starts with no devices. */
    public synchronized void init(Application app) {
        reset();
        context = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
        handler = new Handler(Looper.getMainLooper());
    }

    public boolean isSupportBle() {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public synchronized void initScanRule(BleScanRuleConfig config) {
        // Only the time-out is taken from the config in this stub, whereas FastBle also applies
        // the config's device name, MAC and service UUID filters to the scan.
        scanTimeOut = config.getScanTimeOut();
    }

    // ---- scanning ----

    /** Scans for the configured time-out; each device is reported once per scan. */
    public synchronized void scan(final BleScanCallback callback) {
        // In this stub, a scan that is already running is stopped and reported finished to its own
        // callback before the new scan starts. FastBle instead refuses the new scan with
        // onScanStarted(false) and leaves the running scan alone.
        finishScan(true);
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanStarted(false);
                    callback.onScanFinished(new ArrayList<BleDevice>());
                }
            });
            return;
        }
        scanner = leScanner;
        bleScanCallback = callback;
        scanResults.clear();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(this, result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) found(this, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                synchronized (BleManager.this) {
                    if (scanCallback == this) finishScan(true);
                }
            }
        };
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanStarted(true);
            }
        });
        handler.postDelayed(scanTimeOutTask, scanTimeOut);
        // No filter list: stored results are delivered right inside this call.
        scanner.startScan(scanCallback);
    }

    public synchronized void cancelScan() {
        finishScan(true);
    }

    private synchronized void found(ScanCallback from, ScanResult result) {
        if (from != scanCallback || result == null || result.getDevice() == null) return;
        String mac = result.getDevice().getAddress();
        for (BleDevice known : scanResults) {
            if (known.getMac().equalsIgnoreCase(mac)) return;
        }
        final BleDevice device = new BleDevice(result.getDevice());
        scanResults.add(device);
        final BleScanCallback callback = bleScanCallback;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onLeScan(device);
                callback.onScanning(device);
            }
        });
    }

    // Stops the running scan; reports the devices found when asked.
    private void finishScan(boolean report) {
        if (scanCallback == null) return;
        handler.removeCallbacks(scanTimeOutTask);
        try {
            scanner.stopScan(scanCallback);
        } catch (RuntimeException ignored) {
            // adapter already off
        }
        final BleScanCallback callback = bleScanCallback;
        final List<BleDevice> list = new ArrayList<>(scanResults);
        scanner = null;
        scanCallback = null;
        bleScanCallback = null;
        if (report) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onScanFinished(list);
                }
            });
        }
    }

    // ---- connecting ----

    /** Connects, discovers the services, and then reports the device as connected. */
    public synchronized void connect(BleDevice bleDevice, final BleGattCallback callback) {
        // This stub has no Bluetooth-enabled check and still calls connectGatt, whereas FastBle
        // reports onConnectFail at once when the adapter is off.
        post(new Runnable() {
            @Override
            public void run() {
                callback.onStartConnect();
            }
        });
        Link old = links.get(bleDevice.getMac());
        if (old != null) old.end();
        Link link = new Link(bleDevice, callback);
        links.put(bleDevice.getMac(), link);
        BluetoothGatt gatt = bleDevice.getDevice()
                .connectGatt(context, false, link, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) link.fail("connectGatt gave no gatt");
        else if (link.gatt == null) link.gatt = gatt;
    }

    public synchronized List<BleDevice> getAllConnectedDevice() {
        return new ArrayList<>(connectedDevices);
    }

    public synchronized boolean isConnected(BleDevice bleDevice) {
        return connectedLink(bleDevice) != null;
    }

    public synchronized BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        Link link = connectedLink(bleDevice);
        return link == null ? null : link.gatt;
    }

    /** Disconnects on the app's request; a pending connect is dropped silently. */
    public synchronized void disconnect(BleDevice bleDevice) {
        if (bleDevice == null) return;
        Link link = links.get(bleDevice.getMac());
        if (link == null) return;
        link.active = true;
        if (!link.connected || link.gatt == null) {
            link.end();
            return;
        }
        link.gatt.disconnect();
    }

    public synchronized void disconnectAllDevice() {
        for (Link link : new ArrayList<>(links.values())) disconnect(link.bleDevice);
    }

    /** Disconnects everything, stops scanning and forgets all state. */
    public synchronized void destroy() {
        disconnectAllDevice();
        reset();
    }

    private void reset() {
        finishScan(false);
        for (Link link : new ArrayList<>(links.values())) link.end();
        links.clear();
        connectedDevices.clear();
    }

    private Link connectedLink(BleDevice bleDevice) {
        if (bleDevice == null) return null;
        Link link = links.get(bleDevice.getMac());
        return link != null && link.connected && link.gatt != null ? link : null;
    }

    // ---- notify, write, mtu ----

    /** Enables notifications: setCharacteristicNotification, then the CCC descriptor 0x2902. */
    public synchronized void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                    final BleNotifyCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic ch = link == null ? null : link.find(serviceUuid, characteristicUuid);
        if (ch == null) {
            postNotifyFail(callback, "not connected or characteristic not found");
            return;
        }
        BluetoothGattDescriptor ccc = ch.getDescriptor(CCC_DESCRIPTOR);
        if (ccc == null) {
            postNotifyFail(callback, "characteristic has no descriptor 0x2902");
            return;
        }
        String key = key(ch.getUuid());
        // Registered first: the descriptor's answer and notifications may come at once.
        link.notifyCallbacks.put(key, callback);
        link.pendingNotify.put(key, callback);
        boolean ok = link.gatt.setCharacteristicNotification(ch, true);
        if (ok) {
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            ok = link.gatt.writeDescriptor(ccc);
        }
        if (!ok && link.pendingNotify.remove(key) != null) {
            link.notifyCallbacks.remove(key);
            postNotifyFail(callback, "enabling notification refused");
        }
    }

    /** Writes the data in 20-byte packets. */
    public synchronized void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                   byte[] data, BleWriteCallback callback) {
        write(bleDevice, serviceUuid, characteristicUuid, data, true, callback);
    }

    /**
     * Writes the data, in 20-byte packets when split (each one after the previous is confirmed).
     * Writes to one device are queued, so their packets never interleave.
     */
    public synchronized void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                                   byte[] data, boolean split, BleWriteCallback callback) {
        Link link = connectedLink(bleDevice);
        BluetoothGattCharacteristic ch = link == null ? null : link.find(serviceUuid, characteristicUuid);
        if (ch == null || data == null || data.length == 0) {
            postWriteResult(callback, "not connected, characteristic not found or no data");
            return;
        }
        WriteJob job = new WriteJob(ch, data, split, callback);
        if (link.writing != null) link.waiting.add(job);
        else link.startWrite(job);
    }

    public synchronized void setMtu(BleDevice bleDevice, int mtu, final BleMtuChangedCallback callback) {
        // This stub has no range check on mtu, whereas FastBle answers onSetMTUFailure without
        // asking the device when the value is above 512 or below 23.
        Link link = connectedLink(bleDevice);
        if (link == null) {
            postMtuFail(callback, "not connected");
            return;
        }
        link.mtuCallback = callback;
        boolean ok = link.gatt.requestMtu(mtu);
        if (!ok && link.mtuCallback == callback) {
            link.mtuCallback = null;
            postMtuFail(callback, "MTU request refused");
        }
    }

    // ---- posting to the main looper ----

    private void post(Runnable r) {
        handler.post(r);
    }

    private void postConnectFail(final BleGattCallback callback, final String why) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFail(new BleException(why));
            }
        });
    }

    private void postNotifyFail(final BleNotifyCallback callback, final String why) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onNotifyFailure(new BleException(why));
            }
        });
    }

    // why == null means success.
    private void postWriteResult(final BleWriteCallback callback, final String why) {
        post(new Runnable() {
            @Override
            public void run() {
                if (why == null) callback.onWriteSuccess();
                else callback.onWriteFailure(new BleException(why));
            }
        });
    }

    private void postMtuFail(final BleMtuChangedCallback callback, final String why) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSetMTUFailure(new BleException(why));
            }
        });
    }

    private static String key(UUID uuid) {
        return uuid.toString().toLowerCase(Locale.ROOT);
    }

    /** One write: the packets still to send and who to tell. */
    private static class WriteJob {
        final BluetoothGattCharacteristic ch;
        final LinkedList<byte[]> packets = new LinkedList<>();
        final BleWriteCallback callback;

        WriteJob(BluetoothGattCharacteristic ch, byte[] data, boolean split, BleWriteCallback callback) {
            this.ch = ch;
            this.callback = callback;
            int step = split ? PACKET_SIZE : data.length;
            for (int i = 0; i < data.length; i += step) {
                byte[] packet = new byte[Math.min(step, data.length - i)];
                System.arraycopy(data, i, packet, 0, packet.length);
                packets.add(packet);
            }
        }
    }

    /** One gatt connection and its gatt callback; all state is guarded by the manager. */
    private class Link extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final BleGattCallback gattCallback;
        BluetoothGatt gatt;
        boolean connected;   // services discovered
        boolean active;      // the app asked to disconnect
        boolean ended;       // closed; later events are ignored
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Map<String, BleNotifyCallback> pendingNotify = new HashMap<>();
        WriteJob writing;
        final LinkedList<WriteJob> waiting = new LinkedList<>();
        BleMtuChangedCallback mtuCallback;

        Link(BleDevice bleDevice, BleGattCallback gattCallback) {
            this.bleDevice = bleDevice;
            this.gattCallback = gattCallback;
        }

        BluetoothGattCharacteristic find(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        // Closes the link without telling the app about the connection.
        void end() {
            end(true);
        }

        void end(boolean disconnectGatt) {
            if (ended) return;
            ended = true;
            if (links.get(bleDevice.getMac()) == this) links.remove(bleDevice.getMac());
            connectedDevices.remove(bleDevice);
            failWrites("disconnected");
            if (gatt != null) {
                if (disconnectGatt) gatt.disconnect();
                gatt.close();
            }
        }

        // The connection attempt failed.
        void fail(String why) {
            end();
            postConnectFail(gattCallback, why);
        }

        void failWrites(String why) {
            if (writing != null) postWriteResult(writing.callback, why);
            writing = null;
            for (WriteJob job : waiting) postWriteResult(job.callback, why);
            waiting.clear();
        }

        void startWrite(WriteJob job) {
            writing = job;
            sendNext();
        }

        // Sends the next packet; its onCharacteristicWrite sends the one after.
        void sendNext() {
            WriteJob job = writing;
            job.ch.setValue(job.packets.poll());
            if (!gatt.writeCharacteristic(job.ch)) finishWrite(job, "write refused");
        }

        void finishWrite(WriteJob job, String why) {
            if (writing != job) return;
            writing = null;
            postWriteResult(job.callback, why);
            WriteJob next = waiting.poll();
            if (next != null) startWrite(next);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, int newState) {
            synchronized (BleManager.this) {
                if (ended) return;
                gatt = g;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!connected && !g.discoverServices()) fail("service discovery did not start");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    final boolean wasConnected = connected;
                    final boolean isActive = active;
                    end(false);
                    if (wasConnected) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                gattCallback.onDisConnected(isActive, bleDevice, g, status);
                            }
                        });
                    } else if (!isActive) {
                        postConnectFail(gattCallback, "connection failed, status " + status);
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            synchronized (BleManager.this) {
                if (ended || connected) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    fail("service discovery failed, status " + status);
                    return;
                }
                gatt = g;
                connected = true;
                connectedDevices.add(bleDevice);
                post(new Runnable() {
                    @Override
                    public void run() {
                        gattCallback.onConnectSuccess(bleDevice, g, status);
                    }
                });
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            synchronized (BleManager.this) {
                if (ended || !CCC_DESCRIPTOR.equals(descriptor.getUuid())
                        || descriptor.getCharacteristic() == null) return;
                String key = key(descriptor.getCharacteristic().getUuid());
                final BleNotifyCallback callback = pendingNotify.remove(key);
                if (callback == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onNotifySuccess();
                        }
                    });
                } else {
                    notifyCallbacks.remove(key);
                    postNotifyFail(callback, "descriptor write failed, status " + status);
                }
            }
        }

        // Hands a copy of the value to the callback registered for that characteristic UUID.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            byte[] value = ch.getValue();
            final byte[] copy = value == null ? new byte[0] : value.clone();
            synchronized (BleManager.this) {
                if (ended) return;
                final BleNotifyCallback callback = notifyCallbacks.get(key(ch.getUuid()));
                if (callback == null) return;
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCharacteristicChanged(copy);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            synchronized (BleManager.this) {
                WriteJob job = writing;
                if (ended || job == null || !job.ch.getUuid().equals(ch.getUuid())) return;
                if (status != BluetoothGatt.GATT_SUCCESS) finishWrite(job, "write failed, status " + status);
                else if (job.packets.isEmpty()) finishWrite(job, null);
                else sendNext();
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, int status) {
            synchronized (BleManager.this) {
                final BleMtuChangedCallback callback = mtuCallback;
                mtuCallback = null;
                if (ended || callback == null) return;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    postMtuFail(callback, "MTU change failed, status " + status);
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMtuChanged(mtu);
                    }
                });
            }
        }
    }
}
