// Stand-in for the com.clj.fastble BLE library, written for this project;
// the real work is done over android.bluetooth (see BleManager).
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Result of an MTU request, delivered on the main thread. */
public abstract class BleMtuChangedCallback {

    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
