/*
 * Starts the app through AppRun and checks its first screen: the application object is a
 * MowerApplication, and the main activity shows a button labelled Connect and a Bluetooth image.
 */
package com.zennora.dayeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;

import com.zennora.dayeapp.MyActivity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void appStartsOnMainScreenWithConnectButtonAndBluetoothIcon() {
        MainActivity main = AppRun.start().main;

        assertTrue(RuntimeEnvironment.getApplication() instanceof MowerApplication);
        Button connect = main.findViewById(R.id.connect_button);
        ImageView bluetooth = main.findViewById(R.id.iv_connect_BLE);
        assertTrue(AppRun.shown(connect));
        assertEquals("Connect", connect.getText().toString());
        assertTrue(AppRun.shown(bluetooth));
        // A null drawable would mean the image view is visible but has nothing to draw.
        assertNotNull(bluetooth.getDrawable());
    }
}
