/*
 * Shows the app version and the mower firmware version, and toggles buttons on sibling fragments
 * based on that version. The mower version is kept in the static mowerVersionGet array and in a
 * private "VERSION" SharedPreferences file. onCreate loads any stored four-part version into the
 * array and registers with EventBus, and onResume takes the BLE handles from the host and redraws
 * the labels from the array. queryInfo writes a base query frame. updateMowerVersion(byte[])
 * parses a reply into the array, saves it when it differs from the stored string, and calls
 * showUpdateBt, which compares it with MainActivity's reference arrays.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.EventBus.EventBusUtils;
import com.zennora.dayeapp.EventBus.UpdateCompleteEvent;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.Constant;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InfoFragment extends Fragment {

    private static final String TAG = "InfoFragment";
    public static final int REQUEST_QR = 3;
    private BleDevice mBleDevice;
    private TextView appVersion;
    private TextView mowerVersion;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private FragCollectionActivity activityParent;
    public static final String MOWER_VERSION = "com.daye.dayeapp.MyFragment.mower_version";
    private SharedPreferences sp;
    //默认使用4位版本
    public static int[] mowerVersionGet = new int[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
        //从sp中取出使用的版本号
        getVersionFromSp();
        // Registered in onCreate and unregistered in onDestroy, so events still arrive while no
        // view exists.
        EventBusUtils.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
        // initView runs on each resume, so the labels show mowerVersionGet as it is at that
        // moment.
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.information_layout, container, false);
        appVersion = view.findViewById(R.id.info_app_version);
        mowerVersion = view.findViewById(R.id.info_mower_version);
        return view;
    }

    public void queryInfo() {
        // Does nothing when disconnected. A failed write, or an exception while starting the write
        // such as from a null handle, shows the failure toast.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        BleFrameUtil.queryBase(),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void updateMowerVersion(byte[] msg) {
        MyLog.i(TAG, "updateMowerVersion: " + HexUtil.formatHexString(msg, true));
        String[] hexBytes = HexUtil.formatHexString(msg, true).split(" ");
        StringBuilder versionText = new StringBuilder();
        versionText.append("V");
        for (int i = 4; i < 8; i++) {
            int part = Integer.parseInt(hexBytes[i], 16);
            mowerVersionGet[i - 4] = part;
            versionText.append(part);
            if (i != 7) versionText.append(".");
        }
        StringBuilder label = new StringBuilder("Mower software version: V1.0");
        // Deleting from index 24 trims the template back to "Mower software version: ", so the
        // parsed version follows the label's space.
        label.delete(24, label.length());
        mowerVersion.setText(label.append(versionText.toString()));
        //把新的版本号存到sp中
        String mower_version = sp.getString(MOWER_VERSION, "");
        StringBuilder versionDigits = versionText.delete(0, 1);
        if (mower_version.equals(versionDigits.toString())) {
            Log.i(TAG, "updateMowerVersion mowerVersion: " + mower_version);
            Log.i(TAG, "updateMowerVersion: stbuilder" + versionDigits.toString());
            Log.i(TAG, "updateMowerVersion: 不存");
        } else {
            setVersionToSp();
            Log.i(TAG, "updateMowerVersion mowerVersion: " + mower_version);
            Log.i(TAG, "updateMowerVersion: stbuilder" + versionDigits.toString());
            Log.i(TAG, "updateMowerVersion: 存");
        }

        // Runs whether or not the version changed.
        showUpdateBt();

    }

    public void updateMowerVersion() {
        StringBuilder label = new StringBuilder("Mower software version: V1.0");
        label.delete(24, label.length());
        // Redraws from the array alone, so it shows the loaded or last parsed version without any
        // BLE read.
        mowerVersion.setText(label.append(UpdateFragment.formatVersion(mowerVersionGet)));

    }

    public void showUpdateBt() {
        if (judgeVersion()) {
            // Index 2 of the host's fragmentlist must hold a SettingFragment whose view exists;
            // otherwise the cast or the bt_update access throws.
            SettingFragment settingFragment = (SettingFragment) activityParent.fragmentlist.get(2);
            settingFragment.bt_update.setVisibility(View.VISIBLE);
        } else {
            SettingFragment settingFragment = (SettingFragment) activityParent.fragmentlist.get(2);
            settingFragment.bt_update.setVisibility(View.GONE);
        }
    }

    public void showAlertBt() {
        if (judgeAlert()) {
            // Index 3 must hold the ControlFragment. When judgeAlert returns true its alerts
            // button is hidden, and when it returns false the button is shown.
            ControlFragment controlFragment = (ControlFragment) activityParent.fragmentlist.get(3);
            controlFragment.mAlerts.setVisibility(View.GONE);
        } else {
            ControlFragment controlFragment = (ControlFragment) activityParent.fragmentlist.get(3);
            controlFragment.mAlerts.setVisibility(View.VISIBLE);
        }
    }

    private void getVersionFromSp() {
        // Also assigns sp, which updateMowerVersion and setVersionToSp use later, so onCreate must
        // run first. A stored value replaces the array only when it splits into exactly four
        // parts; otherwise the array keeps its current values.
        sp = getContext().getSharedPreferences("VERSION", Context.MODE_PRIVATE);
        String mower_version = sp.getString(MOWER_VERSION, "");
        if (!mower_version.equals("")) {
            String[] split = mower_version.split("[.]");
            if (split.length == 4) {
                for (int i = 0; i < split.length; i++) {
                    mowerVersionGet[i] = Integer.parseInt(split[i]);
                }
            }
        }
    }

    private void setVersionToSp() {
        String mower_version = sp.getString(MOWER_VERSION, "");
        SharedPreferences.Editor edit = sp.edit();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mowerVersionGet.length; i++) {
            stringBuilder.append(String.valueOf(mowerVersionGet[i]));
            if (i != mowerVersionGet.length - 1) stringBuilder.append(".");
        }
        edit.putString(MOWER_VERSION, stringBuilder.toString());
        edit.apply();
    }

    public boolean judgeVersion() {
        int a;
        int b;
        if (PreferencesUtil.getInstance(getContext()).getInt(Constant.ROBOT_VERSION_TWO, 0) == 4) {
            a = mowerVersionGet[1] * 100 + mowerVersionGet[2] * 10 + mowerVersionGet[3];
            MyLog.i(TAG, "judgeVersion: " + a);
            b = MainActivity.mowerVersion1[1] * 100 + MainActivity.mowerVersion1[2] * 10 + MainActivity.mowerVersion1[3];
            MyLog.i(TAG, "judgeVersion: " + b);
        } else {
            a = mowerVersionGet[1] * 100 + mowerVersionGet[2] * 10 + mowerVersionGet[3];
            MyLog.i(TAG, "judgeVersion: " + a);
            b = MainActivity.mowerVersion[1] * 100 + MainActivity.mowerVersion[2] * 10 + MainActivity.mowerVersion[3];
            MyLog.i(TAG, "judgeVersion: " + b);
        }
        if (a < b) {
            return true;
        }
        return false;
    }

    public static boolean judgeAlert() {
        int a;
        a = mowerVersionGet[1] * 100 + mowerVersionGet[2] * 10 + mowerVersionGet[3];
        Log.i(TAG, "judgeVersion: " + a);
        if (a < 268) {
            return true;
        }
        return false;
    }

    private void initView() {
        String appVersionName = getVersionName(activityParent);
        int appversionCode = getVersionCode(activityParent);
        StringBuilder appLabel = new StringBuilder("App software version: V1.0 for Android");
        // Indices 22 to 26 cover "V1.0" in the template, so a versionName of "2.1" yields "App
        // software version: 2.1 for Android".
        appLabel.replace(22, 26, appVersionName);
        appVersion.setText(appLabel);
        updateMowerVersion();
    }

    private String getVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private int getVersionCode(Context context) {
        return getPackageInfo(context).versionCode;
    }

    private PackageInfo getPackageInfo(Context context) {
        // Returns null if the package lookup throws; the exception is only printed.
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void cnacleComplate(UpdateCompleteEvent updateCompleteEvent) {
        MyLog.i("testEvent", "onEventInfo");

    }
}
