package com.zennora.dayeapp.Ob;

import com.clj.fastble.data.BleDevice;

/**
 * Told when the mower's Bluetooth link drops.
 */
public interface ConnectOb {
    /**
     * Called on the thread that calls ConnectObManager.notifyObserver.
     */
    void disConnected(BleDevice device);
}
