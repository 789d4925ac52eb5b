/*
 * STAND-IN: the host phone's Bluetooth and location switches, for the tests and the start command.
 * The app runs under Robolectric, so "the phone" is Robolectric's shadows: the Bluetooth adapter,
 * the BLE system feature, the location permission and the GPS provider. Nothing here is app code.
 */
package com.zennora.dayeapp.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/** The phone's switches. Call them before the screen that reads them (e.g. before the scan). */
public final class Phone {

    private Phone() {
    }

    /** Bluetooth on, BLE supported, location permission granted, GPS on. */
    public static void ready() {
        bluetooth(true);
        bleSupported(true);
        locationPermission(true);
        gps(true);
        // What a phone with Android 12+ grants at run time for BLE; harmless when not checked.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Bluetooth switched on or off (BluetoothAdapter.isEnabled()). */
    public static void bluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    /** Whether the phone has BLE (PackageManager.FEATURE_BLUETOOTH_LE). */
    public static void bleSupported(boolean supported) {
        shadowOf(app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, supported);
    }

    /** Fine (and coarse) location permission granted or denied. */
    public static void locationPermission(boolean granted) {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        if (granted) {
            shadowOf(app()).grantPermissions(location);
        } else {
            shadowOf(app()).denyPermissions(location);
        }
    }

    /** GPS on or off (LocationManager.isProviderEnabled(GPS_PROVIDER)). */
    public static void gps(boolean on) {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        if (on) {
            shadowOf(lm).setLocationEnabled(true);
        }
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
