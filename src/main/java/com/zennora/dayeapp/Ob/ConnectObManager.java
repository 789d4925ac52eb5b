package com.zennora.dayeapp.Ob;

import com.clj.fastble.data.BleDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands a dropped link on to every registered ConnectOb.
 */
public class ConnectObManager {
    /**
     * One list for the whole process. An observer added twice is told twice, and deleteObserver
     * removes one entry.
     */
    private static final ConnectObManager sInstance = new ConnectObManager();
    private final List<ConnectOb> mObservers = new ArrayList<>();

    public static ConnectObManager getInstance() {
        return sInstance;
    }

    public synchronized void addObserver(ConnectOb observer) {
        mObservers.add(observer);
    }

    public synchronized void deleteObserver(ConnectOb observer) {
        mObservers.remove(observer);
    }

    public void notifyObserver(BleDevice device) {
        // A copy, so an observer may unregister itself while being told.
        List<ConnectOb> observers;
        synchronized (this) {
            observers = new ArrayList<>(mObservers);
        }
        // Called outside the lock, so an observer may add or delete observers without blocking.
        for (ConnectOb observer : observers) {
            observer.disConnected(device);
        }
    }
}
