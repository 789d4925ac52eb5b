/*
 * Holds the rows for scanned and connected BLE devices, kept once per MAC through indexOf, which
 * both addDevice and removeDevice use. The clear methods ask BleManager for each entry's live
 * connection state, so they split the list by its current state, not by how a device was added.
 * getView shows a name saved under the MAC in PreferencesUtil and decides at tap time, not at bind
 * time, whether to connect or disconnect. None of the methods that change the list calls
 * notifyDataSetChanged, so the caller must call it for the list to redraw.
 */
package com.zennora.dayeapp.ViewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The scan list: one row per device (kept once per MAC) with its name and MAC. A tap connects, or
 * disconnects a connected device; a long press asks for a rename.
 */
public class DeviceAdapter extends BaseAdapter {

    /**
     * Which of onConnect and onDisConnect fires depends on BleManager's connection state at the
     * moment of the tap.
     */
    public interface OnDeviceClickListener {
        void onConnect(BleDevice bleDevice);

        void onDisConnect(BleDevice bleDevice);

        void onLongClick(BleDevice bleDevice);
    }

    private final Context mContext;
    private final List<BleDevice> mDevices = new ArrayList<>();
    /**
     * May stay null; taps then do nothing, and a long press is still consumed.
     */
    private OnDeviceClickListener mListener;

    public DeviceAdapter(Context context) {
        mContext = context;
    }

    public void setOnDeviceClickListener(OnDeviceClickListener listener) {
        mListener = listener;
    }

    /** Adds the device, replacing an entry with the same MAC. */
    public void addDevice(BleDevice bleDevice) {
        // Example: a device whose MAC is already at index 2 replaces that entry and keeps the row
        // order; a new MAC is appended at the end.
        int index = indexOf(bleDevice);
        if (index >= 0) {
            mDevices.set(index, bleDevice);
        } else {
            mDevices.add(bleDevice);
        }
    }

    public void removeDevice(BleDevice bleDevice) {
        int index = indexOf(bleDevice);
        if (index >= 0) mDevices.remove(index);
    }

    public void clearConnectedDevice() {
        clear(true);
    }

    public void clearScanDevice() {
        clear(false);
    }

    /**
     * True drops the connected devices and false drops the rest; Iterator.remove avoids the
     * ConcurrentModificationException that removing inside a for-each would cause.
     */
    private void clear(boolean connected) {
        Iterator<BleDevice> it = mDevices.iterator();
        while (it.hasNext()) {
            if (BleManager.getInstance().isConnected(it.next()) == connected) it.remove();
        }
    }

    private int indexOf(BleDevice bleDevice) {
        for (int i = 0; i < mDevices.size(); i++) {
            // Compares with equals on getMac, so neither a listed device nor the argument may have
            // a null MAC.
            if (mDevices.get(i).getMac().equals(bleDevice.getMac())) return i;
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mDevices.size();
    }

    @Override
    public BleDevice getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids shift whenever a device is added or removed before
        // it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.device_item, parent, false);
        }
        final BleDevice bleDevice = getItem(position);
        String mac = bleDevice.getMac();
        // A name saved for this MAC (see the rename dialog) wins over the advertised one.
        String name = PreferencesUtil.getInstance(mContext).getString(mac, bleDevice.getName());
        ((TextView) view.findViewById(R.id.device_name)).setText(name);
        ((TextView) view.findViewById(R.id.device_mac)).setText(mac);

        // Listeners are set again on every bind because a recycled convertView may have shown a
        // different device.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) return;
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    mListener.onDisConnect(bleDevice);
                } else {
                    mListener.onConnect(bleDevice);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) mListener.onLongClick(bleDevice);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return view;
    }
}
