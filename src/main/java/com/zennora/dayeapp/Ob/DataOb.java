package com.zennora.dayeapp.Ob;

/**
 * Told of every frame the mower sends that MainActivity does not handle itself.
 */
public interface DataOb {
    /**
     * Called on the thread that calls DataObManger.notifyObserver.
     */
    void dataChange(byte[] data);
}
