/*
 * Hosts six pages of a mower control screen over one BLE connection, showing one page at a time in
 * a shared container. On creation it registers as a connection and data observer and takes the
 * first device BleManager reports as connected. It then looks up one GATT service and
 * characteristic by UUID, adds all pages hidden and shows the status page. Incoming frames arrive
 * in dataChange, are classified by BleFrameUtil and routed to pages by fixed list index; status
 * frames also update the static mowerType and saved preferences. changePage keeps the title, the
 * visible page, the status page's timer and the back-navigation state in step.
 */
package com.zennora.dayeapp.MyActivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyFragment.ControlFragment;
import com.zennora.dayeapp.MyFragment.InfoFragment;
import com.zennora.dayeapp.MyFragment.ManuallyFragment;
import com.zennora.dayeapp.MyFragment.RobotTimeFragment;
import com.zennora.dayeapp.MyFragment.SettingFragment;
import com.zennora.dayeapp.MyFragment.StatusFragment;
import com.zennora.dayeapp.Ob.ConnectOb;
import com.zennora.dayeapp.Ob.ConnectObManager;
import com.zennora.dayeapp.Ob.DataOb;
import com.zennora.dayeapp.Ob.DataObManger;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.Constant;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class FragCollectionActivity extends BaseActivity implements ConnectOb, DataOb {

    //common
    private static final String TAG = "FragCollectionActivity";
    /**
     * Preference key under which the mower type's ordinal is stored whenever a status frame
     * arrives.
     */
    public static final String MOWERTYPY_USERID = "com.thingcom.userId";

    //data
    public List<Fragment> fragmentlist = new ArrayList<>();
    public boolean notifySuccess = false;
    /**
     * Static, so every instance shares it and other classes can read it. It keeps the last type
     * seen, and stays STANDARD_VERSION_ROLA until a status frame with a known code arrives.
     */
    public static MowerType mowerType = MowerType.STANDARD_VERSION_ROLA;    //global
    private FragmentManager fm;
    /**
     * Index into fragmentlist of the page being shown; the title-back button and onBackPressed
     * read it to choose where to go.
     */
    private int currentPage = 0;
    public int version1 = 0;

    //ble data
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;
    /**
     * False when no device was connected on entry or after disConnected; changePage then only
     * shows a toast.
     */
    private boolean isConnect;
    private Context thisActivityContext;

    //view
    private LinearLayout mInfoBtn;
    private LinearLayout mStatusBtn;
    private LinearLayout mSettingBtn;
    private TextView titleText;
    private TextView refresh;
    private String[] titleArray;
    private String[] refreshString;
    private Button titleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFragment builds every page anew, so the saved pages are not restored beside them.
        super.onCreate(null);
        setContentView(R.layout.frag_colloction_layout);
        Context con = getApplicationContext();
        titleArray = new String[]{con.getString(R.string.label_tab_info), con.getString(R.string.label_tab_status),
                con.getString(R.string.label_tab_setting), con.getString(R.string.label_mower_control),
                con.getString(R.string.label_manually_control), con.getString(R.string.label_robot_time)};
        fm = getSupportFragmentManager();
        thisActivityContext = this;
        ConnectObManager.getInstance().addObserver(this);
        DataObManger.getInstance().addObserver(this);    //建立数据观察者
        checkBleDevice();
        // initBle may call finish(), but onCreate still goes on to build the views and pages.
        initBle();
        // initView must run before initFragment, because initFragment ends in changePage(1), which
        // writes to titleText.
        initView();
        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    //check the bluetoothDevice before go in this Activity.
    private void checkBleDevice() {
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
            MyLog.i(TAG, "无连接设备");
            isConnect = false;
        } else {
            // Only the first connected device is used, even when several are connected.
            mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
            isConnect = true;
        }
    }

    private void initBle() {
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(getApplicationContext(), "sorry,disconnect!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            BluetoothGatt mBluetoothGatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
            List<BluetoothGattService> mBluetoothGattServices = mBluetoothGatt.getServices();
            // Walks every service and characteristic without stopping early, so if a UUID repeats,
            // the last match is kept.
            for (BluetoothGattService gattService : mBluetoothGattServices) {
                List<BluetoothGattCharacteristic> mGattCharacteristics = gattService.getCharacteristics();
                MyLog.i(TAG, "此设备服务为：" + gattService.getUuid().toString());
                if (gattService.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = gattService;
                    for (BluetoothGattCharacteristic gattCharacteristic : mGattCharacteristics) {
                        if (gattCharacteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            characteristic = gattCharacteristic;
                        }
                    }
                }
            }
            // When the lookup fails, both fields stay null and only a log line records it, so
            // getBluetoothGattService and getCharacteristic return null.
            if (bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }


    @Override
    public void dataChange(byte[] data) {
        try {
            MyLog.i(TAG, "dataChange: " + HexUtil.formatHexString(data, true));
            // Any exception thrown while classifying or routing is caught below and logged with
            // the raw hex and frame type. One example is a payload shorter than eight bytes
            // reaching arraycopy.
            int frameType = BleFrameUtil.getReturnFrameType(data);
            sendToChildFragment(frameType, BleFrameUtil.getTwelveData());

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.i(TAG, "收到数据格式不对 ：" + HexUtil.formatHexString(data));
            MyLog.i(TAG, "帧类型 ：" + BleFrameUtil.getReturnFrameType(data));
        }
    }

    /**
     * dispatch the received frame data to the matching child fragment
     *
     * @param frameType: type of the returned frame
     * @param data: frame payload
     */
    private void sendToChildFragment(int frameType, byte[] data) {
        // realData is always eight bytes: the first eight payload bytes, or all zeros when the
        // payload is null. Depending on the case, pages get either this copy or the raw payload.
        byte[] realData = new byte[8];
        if (data != null) {
            System.arraycopy(data, 0, realData, 0, 8);
        }

        switch (frameType) {
            // Page indexes used here follow the order set in initFragment: 0 is info, 1 is status
            // and 5 is robot time.
            case BleFrameUtil.ROBOT_TIME://蓝牙模块返回的列表
                ((RobotTimeFragment) fragmentlist.get(5)).showListDialog(data);
                break;
            case BleFrameUtil.BASE_INFO://状态帧
                // Bytes 5, 6 and 7 are read as hex values and weighted by 100, 10 and 1. For
                // example, 02 06 07 gives 200 + 60 + 7 = 267, below 268, so the flag is stored as
                // true; 02 06 08 gives 268 and stores false.
                String statusHex = HexUtil.formatHexString(realData,true);
                String[] splitStatus = statusHex.split(" ");
                if (Integer.parseInt(splitStatus[5],16) * 100
                        + Integer.parseInt(splitStatus[6],16) * 10
                        + Integer.parseInt(splitStatus[7],16) < 268) {
                    PreferencesUtil.getInstance(getApplicationContext()).putBoolean("JIUBANBENG", true);
                } else {
                    PreferencesUtil.getInstance(getApplicationContext()).putBoolean("JIUBANBENG", false);
                }
                ((StatusFragment) fragmentlist.get(1)).updateUI(data);
                ((InfoFragment) fragmentlist.get(0)).updateMowerVersion(realData);
                String realDataHex = HexUtil.formatHexString(realData);
                // Without spaces each byte is two hex characters, so characters 8 to 10 are byte 4
                // and characters 10 to 12 are byte 5. For example, byte 4 equal to 03 selects
                // STANDARD_VERSION_WIFI_35.
                int mowerTypeCode = Integer.parseInt(realDataHex.substring(8, 10), 16);

                switch (mowerTypeCode){
                    case 5:
                        mowerType = MowerType.SIMPLE_VERSION_42;
                        break;
                    case 4:
                        mowerType = MowerType.STANDARD_VERSION_ROLA;
                        break;
                    case 3:
                        mowerType = MowerType.STANDARD_VERSION_WIFI_35;
                        break;
                    case 2:
                        mowerType = MowerType.STANDARD_VERSION_42;
                        break;
                    case 1:
                        mowerType = MowerType.STANDARD_VERSION_35;
                        break;
                    case 0:
                        mowerType = MowerType.SIMPLE_VERSION_35;
                        break;
                    // An unknown code keeps the previous mowerType, which is still saved below.
                    default:
                        break;
                }
                int mowerTypeOrdinal = mowerType.ordinal();
                int robotVersionTwo = Integer.parseInt(realDataHex.substring(10, 12), 16);
                // The ordinal is what gets saved, so reordering the MowerType constants changes
                // what stored values mean.
                PreferencesUtil.getInstance(getApplicationContext()).putInt(MOWERTYPY_USERID, mowerTypeOrdinal);
                PreferencesUtil.getInstance(getApplicationContext()).putInt(Constant.ROBOT_VERSION_TWO, robotVersionTwo);
                break;
            case BleFrameUtil.ROBOT_TIME_TWO:
                ((RobotTimeFragment) fragmentlist.get(5)).showBladeUser(data);
                break;
            default:
                break;
        }
    }


    private void initView() {
        mInfoBtn = findViewById(R.id.info_btn);
        mStatusBtn = findViewById(R.id.status_btn);
        mSettingBtn = findViewById(R.id.setting_btn);
        titleText = findViewById(R.id.title_text);
        refresh = findViewById(R.id.btn_working_time_refresh);
        titleButton = findViewById(R.id.title_back);

        // One listener serves all four buttons and tells them apart by view id.
        ViewChangeListener mChangeListener = new ViewChangeListener();
        mInfoBtn.setOnClickListener(mChangeListener);
        mSettingBtn.setOnClickListener(mChangeListener);
        mStatusBtn.setOnClickListener(mChangeListener);
        titleButton.setOnClickListener(mChangeListener);
    }

    private class ViewChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.info_btn:
                    changePage(0);
                    break;
                case R.id.status_btn:
                    changePage(1);
                    break;
                case R.id.setting_btn:
                    changePage(2);
                    break;
                // Back from control goes to status, and back from manual control or robot time
                // goes to control. Back from any other page closes the activity.
                case R.id.title_back:
                    if (currentPage == 3) {
                        changePage(1);
                    } else if (currentPage == 4) {
                        changePage(3);
                    } else if (currentPage == 5) {
                        changePage(3);
                    } else {
                        finish();
                    }
                    break;
            }
        }
    }

    /**
     * The page side effects run before the connection check, so the status timer starts or stops
     * and the info page calls happen even when disconnected; only the title and visible page stay
     * unchanged then. Position must be 0 to 5, since titleArray has six entries.
     */
    public void changePage(int position) {
        currentPage = position;
        if (position == 2) {
            ((InfoFragment) fragmentlist.get(0)).showUpdateBt();
        }

        // The status page's timer runs only while page 1 is shown; every other page cancels it.
        if (position != 1) {
            if (position == 0) {
                ((InfoFragment) fragmentlist.get(0)).queryInfo();
            }
            ((StatusFragment) fragmentlist.get(1)).cancelTimer();
        } else {
            ((StatusFragment) fragmentlist.get(1)).setTimerTask();
        }

        if (position == 3) {
            ((InfoFragment) fragmentlist.get(0)).showAlertBt();
        }

        if (!isConnect) {
            showDisconnect();
            return;
        }

        titleText.setText(titleArray[position]);

        updateFragment(position);
    }

    public View getRefreshView() {
        return refresh;
    }

    private void updateFragment(int position) {
        // Positions past the last page are ignored. Otherwise each page gets its own transaction
        // that shows the chosen page and hides the rest.
        if (position > fragmentlist.size() - 1) {
            return;
        } else {
            for (int i = 0; i < fragmentlist.size(); i++) {
                FragmentTransaction transaction = fm.beginTransaction();
                Fragment frag = fragmentlist.get(i);
                if (i == position) {
                    transaction.show(frag);

                } else {
                    transaction.hide(frag);
                }
                transaction.commit();
            }
        }
    }

    private void initFragment() {
        Fragment infoFragment = new InfoFragment();
        Fragment statusFragment = new StatusFragment();
        Fragment settingFragment = new SettingFragment();
        Fragment controlFragment = new ControlFragment();
        Fragment manuallyFragment = new ManuallyFragment();
        Fragment robotTimeFragment = new RobotTimeFragment();

        // This order fixes the indexes that the rest of the class uses to cast and call each page.
        fragmentlist.add(infoFragment);
        fragmentlist.add(statusFragment);
        fragmentlist.add(settingFragment);
        fragmentlist.add(controlFragment);
        fragmentlist.add(manuallyFragment);
        fragmentlist.add(robotTimeFragment);

        // Every page is added to the same container already hidden, so all of them exist before
        // changePage(1) shows the status page.
        for (Fragment fragment : fragmentlist) {
            fm.beginTransaction().add(R.id.mower_fragment, fragment).hide(fragment).commit();
        }

        changePage(1);
    }

    //--------------------------

    //start fragactivity
    public static final String FRAGACTIVITY_BLE_DEVICE = "com.daye.dayeapp.MyActivity.FragCollectionActivity.ble_device";

    /**
     * The new activity does not read its device from this intent; checkBleDevice takes it from
     * BleManager's connected list.
     */
    public static void actionStart(Context context, String bleDevice) {
        Intent intent = new Intent(context, FragCollectionActivity.class);
        intent.putExtra(FRAGACTIVITY_BLE_DEVICE, "");
        context.startActivity(intent);
    }

    //----------------------------------
    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public BluetoothGattService getBluetoothGattService() {
        return bluetoothGattService;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }

    //------------------------------------

    @Override
    protected void onDestroy() {
        // Unregistering from both managers stops later dataChange and disConnected calls from
        // reaching a destroyed activity, and the status timer is cancelled as well.
        super.onDestroy();
        ConnectObManager.getInstance().deleteObserver(this);
        DataObManger.getInstance().deleteObserver(this);
        ((StatusFragment) fragmentlist.get(1)).cancelTimer();
    }

    /**
     * disconnect ble
     *
     * @param device the disconnected device
     */
    @Override
    public void disConnected(BleDevice device) {     //断开连接回调
        // Clearing the references and isConnect makes the getters return null, and later page
        // changes only show the toast. The status page's connect button and label are updated
        // directly through its fields.
        Toast.makeText(thisActivityContext, device.getName() + " " + getString(R.string.disconnect_label), Toast.LENGTH_SHORT).show();
        mBleDevice = null;
        bluetoothGattService = null;
        characteristic = null;
        isConnect = false;
        ((StatusFragment) fragmentlist.get(1)).mConnectButton.setBackground(getDrawable(R.drawable.bt_shap_unconnect));
        ((StatusFragment) fragmentlist.get(1)).mConnectLabel.setText(R.string.label_bluetooth_disconnected);
    }

    public void showDisconnect() {
        Toast.makeText(this, R.string.label_bluetooth_disconnected, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Only the control page reacts, going back to status. On any other page the press does
        // nothing, since the default back handling is never called.
        if (currentPage == 3) {
            changePage(1);
        }
    }
}
