// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/** Scan events, delivered on the main thread. */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    /** Called for each new device just before onScanning; does nothing by default. */
    public void onLeScan(BleDevice bleDevice) {
    }

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
