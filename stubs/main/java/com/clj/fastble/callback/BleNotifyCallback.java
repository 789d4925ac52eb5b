// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Notification events, delivered on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** A copy of the value the device notified. */
    public abstract void onCharacteristicChanged(byte[] data);
}
