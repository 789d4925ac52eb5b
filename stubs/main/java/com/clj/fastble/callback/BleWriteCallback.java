// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of a write, delivered on the main thread. */
public abstract class BleWriteCallback {

    /** All packets of the data were written. */
    public abstract void onWriteSuccess();

    public abstract void onWriteFailure(BleException exception);
}
