/*
 * Lets the user scan for Bluetooth LE devices whose names start with "Robot", connect to one and
 * rename it, all through the FastBle BleManager singleton. Each scan first disconnects every
 * device, then checks the adapter, the location permission and, from API 23, GPS before startScan
 * fills the DeviceAdapter list. Tapping a listed device cancels the scan and calls connect, whose
 * callbacks drive the shared progress dialog, the status label and an MTU request of 27. A changed
 * MTU ends the screen by opening MainActivity. Names chosen by the user are kept in
 * PreferencesUtil keyed by MAC address and read back wherever the connected device is shown.
 */
package com.zennora.dayeapp.MyActivity;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.zennora.dayeapp.Ob.ConnectObManager;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.ViewAdapter.DeviceAdapter;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.ChangeNameDialog;
import com.zennora.dayeapp.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class BleSearchActivity extends BaseActivity {
    TextView connectDev;
    private static final String TAG="蓝牙扫描与连接";
    public static final String CURRENT_DEVICE_MAC = "com.thingcom.mac";
    /**
     * Holds the rows of list_device; the scan, connect and rename callbacks change it and then
     * call notifyDataSetChanged.
     */
    DeviceAdapter mDeviceAdapter;
    /**
     * Shared progress dialog, shown from onStartConnect and closed on connect success or failure,
     * on pause, or when the user cancels it.
     */
    private ProgressDialog simpleDialog;
    private ImageView back;
    private TextView refresh;
    /**
     * Device from the latest connect success, showConnectedDevice call or long press on the
     * connected area; the progress dialog's cancel listener tests whether it is connected.
     */
    private BleDevice mbleDevice;
    /**
     * Request codes matched in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    private static final int REQUEST_CODE_OPEN_GPS = 1;
    /**
     * Cached BleManager singleton used for scanning and connecting; other code here calls
     * getInstance() directly.
     */
    private BleManager bleManager;
    private ConstraintLayout connectedBle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bleManager = BleManager.getInstance();
        setContentView(R.layout.ble_search_layout);
        refresh = findViewById(R.id.ble_search_refresh);
        back = findViewById(R.id.ble_search_back);
        connectedBle=findViewById(R.id.connect_ble);
        // Tapping the connected-device area rescans, which disconnects every device first, so the
        // label goes back to the not-connected text.
        connectedBle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i(TAG,"上层被点击 ");
                searchBluetoothDevices();
                connectDev.setText(R.string.noconnect_label);
                connectDev.setTextColor(getResources().getColor(R.color.ivory));
            }
        });
        connectedBle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Takes the first connected device; with no connection there is nothing to rename.
                if (BleManager.getInstance().getAllConnectedDevice().isEmpty()) {
                    return true;
                }
                mbleDevice=BleManager.getInstance().getAllConnectedDevice().get(0);
                String mac=mbleDevice.getMac();
                changeDeviceName(mac,mbleDevice);
                // Returning true consumes the long press, so lifting the finger is not also taken
                // as a click, which would rescan and drop the connection.
                return true;
            }
        });
        // The back button and the system back key both return to MainActivity with an empty
        // argument and close this screen.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.actionStart(BleSearchActivity.this,"");
                finish();
            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBluetoothDevices();
                connectDev.setText(R.string.noconnect_label);
                connectDev.setTextColor(getResources().getColor(R.color.ivory));
            }
        });
        simpleDialog = new ProgressDialog(this);
        // Touches outside do not close the dialog, but the back key still cancels it, which
        // reaches the listener below.
        simpleDialog.setCanceledOnTouchOutside(false);
        simpleDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                // The manager is reset only while the device is still not connected: destroy
                // followed by init(getApplication()) restarts the BleManager, abandoning the
                // attempt in progress.
                if(!BleManager.getInstance().isConnected(mbleDevice)){
                    MyLog.i(TAG,"进度框取消");
                    BleManager.getInstance().destroy();
                    simpleDialog.dismiss();
                    BleManager.getInstance().init(getApplication());
                }
            }

        });
        connectDev=findViewById(R.id.tv_connect);
        mDeviceAdapter = new DeviceAdapter(this);
        mDeviceAdapter.setOnDeviceClickListener(new DeviceAdapter.OnDeviceClickListener() {
            @Override
            public void onConnect(BleDevice bleDevice) {
                // Scanning stops before a connect starts; a device that is already connected is
                // ignored.
                if (!BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    connect(bleDevice);
                }
            }

            @Override
            public void onDisConnect(BleDevice bleDevice) {
                // Only a connected device is disconnected; the onDisConnected callback registered
                // in connect then updates the list and the label.
                if (BleManager.getInstance().isConnected(bleDevice)) {
                    BleManager.getInstance().disconnect(bleDevice);
                }
            }

            @Override
            public void onLongClick(BleDevice bleDevice) {
                String mac=bleDevice.getMac();
                // Renaming is offered only for names longer than five characters that start with
                // "Robot", the same test the scan filter uses. "Robot Mower" passes, while a name
                // of exactly "Robot" does not.
                if(bleDevice.getName().length()>5){
                    if(bleDevice.getName().substring(0,5).equals("Robot"))
                        changeDeviceName(mac,bleDevice);
                }

            }
        });
        ListView listDevice = findViewById(R.id.list_device);
        listDevice.setAdapter(mDeviceAdapter);
    }

    /**
     * Reads the first entry with get(0), so at least one device must be connected; both callers
     * check that the list is non-empty first. Shows the name stored under its MAC, or "Robot
     * Mower_DYM" when none was saved, in green.
     */
    final void showConnectedDevice() {
        List<BleDevice> deviceList = BleManager.getInstance().getAllConnectedDevice();
        mDeviceAdapter.clearConnectedDevice();
        mbleDevice=deviceList.get(0);
        String mac=mbleDevice.getMac();
        String name= PreferencesUtil.getInstance(getApplicationContext()).getString(mac,"Robot Mower_DYM");
        connectDev.setText(name);
        connectDev.setTextColor(0xFF1DE9B6);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // dismiss does not call the OnCancelListener, so leaving the screen does not reset the
        // BleManager.
        if (simpleDialog !=null)
            simpleDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; MainActivity is then started so the
        // user lands on the main screen rather than on whatever was below.
        super.onBackPressed();
        MainActivity.actionStart(this,"");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes back, including after the settings screens. With no
        // connection a scan starts again; otherwise the connected device is shown, since a scan
        // would disconnect it.
        List<BleDevice> connectedDevices=BleManager.getInstance().getAllConnectedDevice();
        if (connectedDevices.size()==0){
            checkBluetoothState();
            searchBluetoothDevices();
            MyLog.i(TAG,"onResume: 无设备");
        }else
            showConnectedDevice();
    }

    /**
     * param1 and param2 are put as extras; nothing in this class reads them.
     */
    public static void actionStart(Context context, String param1, String param2){
        Intent intent = new Intent(context, BleSearchActivity.class);
        intent.putExtra("param1", param1);
        intent.putExtra("param2", param2);
        context.startActivity(intent);
    }

    final void checkBluetoothState() {
        // Only prompts: the positive button opens the system Bluetooth settings and the negative
        // one just closes the dialog. No scan is started from here.
        if (!bleManager.isBlueEnable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.ble_tips)
                    .setMessage(R.string.ble_connect_suggestion)
                    .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        }
                    }).setNegativeButton(R.string.negative_bt, null);
            builder.show();
        }
    }

    final void searchBluetoothDevices() {
        // Every scan begins by dropping all connections, which is why the click handlers reset the
        // status label right after calling this.
        bleManager.disconnectAllDevice();
        BluetoothAdapter bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off nothing is scanned and only a toast is shown.
        if(!bluetoothAdapter.isEnabled()){
            Toast.makeText(this,R.string.open_ble,Toast.LENGTH_LONG).show();
            return;
        }

        // The array holds a single permission, so the loop either starts the scan path once or
        // queues one request.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
            // Scanning starts only through onPermissionGranted; a denied permission triggers a
            // request here, and a refusal is handled in onRequestPermissionsResult.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new
                    String[permissionDeniedList.size()]);
            ActivityCompat.requestPermissions(this, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refused location permission leaves the screen as back does; staying would ask again
        // on every resume.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            MainActivity.actionStart(this,"");
            finish();
        }
    }

    private void onPermissionGranted(String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // Before API 23, or with GPS on, scanning starts straight away. Otherwise a dialog
                // that back cannot dismiss offers the location settings, and declining finishes
                // this screen without opening MainActivity.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !checkGPSIsOpen()) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(R.string.ble_tips)
                            .setMessage(R.string.gps_notify)
                            .setNegativeButton(R.string.negative_bt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setPositiveButton(R.string.set_gprs_tips, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    // The result comes back through onActivityResult with
                                    // REQUEST_CODE_OPEN_GPS.
                                    startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                }
                            })

                            .setCancelable(false)
                            .show();
                } else {
                    startScan();
                }
                break;
        }
    }

    private boolean checkGPSIsOpen() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off, which leads to the settings prompt.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The provider state is read again rather than the result code. If GPS is still off,
        // nothing happens and no new prompt appears.
        if (requestCode == REQUEST_CODE_OPEN_GPS) {
            if (checkGPSIsOpen()) {
                startScan();
            }
        }
    }
    private void startScan() {
        // Each scan stops after 5000 ms.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(5000) // 扫描超时时间
                .build();
        bleManager.initScanRule(scanRuleConfig);
        bleManager.scan(new BleScanCallback() {

            @Override
            public void onScanStarted(boolean success) {
                // Results from the previous run are cleared when the new scan begins.
                mDeviceAdapter.clearScanDevice();
                mDeviceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // Unnamed devices are dropped before the prefix test, which would otherwise call
                // length() on null.
                if(bleDevice.getName()==null) return;
                // Example: "Robot Mower_DYM" has length 15, and substring(0,5) gives "Robot", so
                // it is added. "RoboX" has length 5 and is rejected before the substring test.
                if(bleDevice.getName().length()>5){
                    if(bleDevice.getName().substring(0,5).equals("Robot")){
                        MyLog.i(TAG,"onScanning:  substring:"+bleDevice.getName().substring(0,5));
                        mDeviceAdapter.addDevice(bleDevice);
                        mDeviceAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {

            }
        });
    }

    private void connect(final BleDevice bleDevice) {
        bleManager.connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                simpleDialog.setMessage("waiting..");
                simpleDialog.show();
            }

            @Override
            public void onConnectFail(BleException exception) {
                // A failure only closes the dialog, logs and shows a toast; the adapter is left as
                // it was, so the device can be tapped again.
                simpleDialog.dismiss();
                MyLog.i(TAG,"onConnectFail: "+exception);
                Toast.makeText(BleSearchActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // 连接成功，BleDevice即为所连接的蓝牙设备
                mbleDevice=bleDevice;
                simpleDialog.dismiss();
                // removeDevice takes the connected device out of the adapter rows.
                mDeviceAdapter.removeDevice(bleDevice);
                mDeviceAdapter.notifyDataSetChanged();
                String mac=mbleDevice.getMac();
                // Falls back to "Robot Mower_DYM" when no name was stored for this MAC.
                String name=PreferencesUtil.getInstance(getApplicationContext()).getString(mac,"Robot Mower_DYM");
                connectDev.setText(name);
                connectDev.setTextColor(0xFF1DE9B6);
                // Requests an MTU of 27; this screen closes only once onMtuChanged fires.
                setMtu(bleDevice,27);
                MyLog.i(TAG,"onConnectSuccess: ");
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                //断开连接成功
                mDeviceAdapter.removeDevice(device);
                // The label reset and the preference clear below happen on every disconnect,
                // whether or not it was asked for.
                mDeviceAdapter.notifyDataSetChanged();
                // Clears the stored "InputNumString" value by writing null.
                PreferencesUtil.getInstance(getApplicationContext()).putString("InputNumString", null);
                connectDev.setText(R.string.noconnect_label);
                connectDev.setTextColor(getResources().getColor(R.color.ivory));
                // Passes the device given to connect, not the callback's device parameter, to the
                // observers.
                ConnectObManager.getInstance().notifyObserver(bleDevice);

            }

        });
    }

    private void setMtu(BleDevice bleDevice, int mtu) {
        BleManager.getInstance().setMtu(bleDevice, mtu, new BleMtuChangedCallback() {
            @Override
            public void onSetMTUFailure(BleException exception) {
                // On failure only a log entry is made, so the screen stays open with the device
                // still connected.
                MyLog.i(TAG,"onsetMTUFailure"+exception.toString());
            }
            @Override
            public void onMtuChanged(int mtu) {

                MyLog.i(TAG,"onMtuChanged: "+mtu);
                try {
                    // Waits 100 ms on the callback's thread, then starts MainActivity and finishes
                    // this screen.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                MainActivity.actionStart(BleSearchActivity.this,"");
                finish();

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public boolean changeDeviceName(String mac, BleDevice bleDevice) {
        // The dialog starts from the device's advertised name, not a stored one, and back cannot
        // dismiss it.
        ChangeNameDialog dialog = ChangeNameDialog.newInstance(bleDevice.getName());
        dialog.setCancelable(false);
        // Returns false only when there is no fragment manager. Otherwise it returns true as soon
        // as the dialog is shown, before the user answers.
        if (getSupportFragmentManager() == null) {
            return false;
        }
        dialog.show(getSupportFragmentManager(), "dialog");
        // The listener is attached after show and fires later; a false status leaves everything
        // unchanged.
        dialog.setOnChangeNameListener((status, oldName, newName) -> {
            if (status) {
                // Stored under the MAC passed in, the same key that onConnectSuccess and
                // showConnectedDevice read.
                PreferencesUtil.getInstance(getApplicationContext()).putString(mac, newName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceAdapter.notifyDataSetChanged();
                        // With no connection the label is reset and a new scan starts; otherwise
                        // the connected device's label is redrawn with the new name.
                        List<BleDevice> connectedDevices=BleManager.getInstance().getAllConnectedDevice();
                        if (connectedDevices.size()==0){
                            connectDev.setText(R.string.noconnect_label);
                            connectDev.setTextColor(getResources().getColor(R.color.ivory));
                            checkBluetoothState();
                            searchBluetoothDevices();
                            MyLog.i(TAG,"onResume: 无设备");
                        }else
                            showConnectedDevice();

                    }
                });
            }
        });
        return true;
    }



}
