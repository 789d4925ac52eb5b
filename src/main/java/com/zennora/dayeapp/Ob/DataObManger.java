package com.zennora.dayeapp.Ob;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each frame from the mower on to every registered DataOb.
 */
public class DataObManger {
    /**
     * Duplicates are kept. An observer added twice gets each frame twice, and deleteObserver
     * removes one entry.
     */
    private static final DataObManger sInstance = new DataObManger();
    private final List<DataOb> mObservers = new ArrayList<>();

    public static DataObManger getInstance() {
        return sInstance;
    }

    public synchronized void addObserver(DataOb observer) {
        mObservers.add(observer);
    }

    public synchronized void deleteObserver(DataOb observer) {
        mObservers.remove(observer);
    }

    public void notifyObserver(byte[] data) {
        // A copy, so an observer may unregister itself while being told.
        List<DataOb> observers;
        synchronized (this) {
            observers = new ArrayList<>(mObservers);
        }
        // Every observer gets the same array, so none should change it.
        for (DataOb observer : observers) {
            observer.dataChange(data);
        }
    }
}
