/*
 * Initialises the FastBle manager and the app's exception handler once at process start, before
 * any activity is created.
 */
package com.zennora.dayeapp;

import android.app.Application;

import com.clj.fastble.BleManager;
import com.zennora.dayeapp.common.MyExceptionHandler;

public class MowerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        BleManager.getInstance().init(this);
        MyExceptionHandler.getInstance().init(this);
    }
}
