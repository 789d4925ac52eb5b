/*
 * Hosts the settings pages as fragments stacked in one container, shows one at a time, and routes
 * Bluetooth reply frames to the page that handles them. onCreate reads the version flag, takes the
 * first connected device, looks up a GATT service and characteristic by UUID, registers for data
 * and connection events, then adds every page hidden and shows the page named in the intent. Child
 * fragments read the device, service and characteristic through the getters to send their own
 * writes. Incoming frames reach dataChange, are classified by BleFrameUtil and are passed to the
 * fragment at the list index matching the frame type. A disconnect clears the Bluetooth fields and
 * closes the screen.
 */
package com.zennora.dayeapp.MyActivity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyFragment.LanguageFragment;
import com.zennora.dayeapp.MyFragment.MowerCutFragment;
import com.zennora.dayeapp.MyFragment.PinSetFragment;
import com.zennora.dayeapp.MyFragment.SecondaryAreaFragment;
import com.zennora.dayeapp.MyFragment.UpdateFragment;
import com.zennora.dayeapp.MyFragment.WorkingTimeFragment;
import com.zennora.dayeapp.MyFragment.WorkingTimeOldFragment;
import com.zennora.dayeapp.Ob.ConnectOb;
import com.zennora.dayeapp.Ob.ConnectObManager;
import com.zennora.dayeapp.Ob.DataOb;
import com.zennora.dayeapp.Ob.DataObManger;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置详情页面
 * 承载各设置子Fragment，并把蓝牙返回的数据分发给对应的Fragment
 */
public class SettingDetailActivity extends BaseActivity implements DataOb, ConnectOb {
    private static final String TAG = "bleWrite";
    /**
     * Intent extra key read in initFragment; its value is one of the page constants below.
     */
    public static final String SETTING_PAGE_NUM = "com.daye.dayeapp.settingdetailActivity.pageNum";
    /**
     * Each page constant is also an index into fragmentlist and titleString, so these values must
     * match the order in which initFragment and initView fill them.
     */
    public static final int SETTING_LANGUAGE_EXTRA = 0;
    public static final int SETTING_WORKTIME_EXTRA = 1;
    public static final int SETTING_SECONDARY_EXTRA = 2;
    public static final int SETTING_MOWER_CUT = 3;
    public static final int SETTING_PIN = 4;
    public static final int SETTING_UPDATE = 5;

    private FragmentManager fm; //fragment的管理器
    /**
     * After initFragment this holds six fragments, in page-constant order.
     */
    private List<Fragment> fragmentlist = new ArrayList<>();
    /**
     * Set only by changePage; queryPageValues reads it on each resume.
     */
    private int currentPage = 0;
    private boolean isOldVersion;

    private TextView title,refresh;
    private Button titleBack;
    private String[] titleString,refreshString;
    /**
     * Stays null when no device is connected at creation.
     */
    private BleDevice mBleDevice;
    /**
     * Set by initBle; both stay null if the UUIDs are not found.
     */
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initFragment builds every page anew, so the saved pages are not restored beside them.
        super.onCreate(null);
        setContentView(R.layout.setting_detail_layout);
        // Read once before any fragment is created; initFragment, queryPageValues and
        // sendToChildFragment all pick the working time fragment class from this flag, so it must
        // not change while the activity lives.
        isOldVersion = PreferencesUtil.getInstance(getApplicationContext()).getBoolean("JIUBANBENG",false);
        initView();
        // Must run before initBle, which tests mBleDevice.
        checkBleDevice();
        // finish() inside initBle only schedules closing, so the lines below still run and the
        // fragments are still built.
        initBle();
        ConnectObManager.getInstance().addObserver(this);
        DataObManger.getInstance().addObserver(this);
        // Must be set before initFragment, which commits transactions through it.
        fm = getSupportFragmentManager();
        initFragment();
    }

    private void initView() {
        titleBack = findViewById(R.id.title_back);
        titleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = findViewById(R.id.title_text);

        Context context = getApplicationContext();
        // Order must match the page constants, because changePage indexes this array by page
        // number.
        titleString = new String[]{context.getString(R.string.label_language),
        context.getString(R.string.label_Work_time),
        context.getString(R.string.label_area),
        context.getString(R.string.label_mower_cut),
        context.getString(R.string.label_pin_setting),
        context.getString(R.string.label_update)
        };

    }
    private void checkBleDevice() {
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
            MyLog.i(TAG,"无连接设备");
            return;
        }
        // When several devices are connected, only the first one in the list is used.
        mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
        MyLog.i(TAG,"当前连接设备"+ mBleDevice.getMac());

    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start as well, because onResume follows onCreate, so the starting page
        // asks the device for its values at once and again on every return to the foreground.
        queryPageValues();
    }

    private void queryPageValues() {
        MyLog.i(TAG, "updateFragment: " + currentPage);
        // PIN and update pages have no case, so nothing is queried for them.
        switch (currentPage) {
            case SETTING_LANGUAGE_EXTRA:
                ((LanguageFragment) fragmentlist.get(SETTING_LANGUAGE_EXTRA)).queryLanguage();
                break;
            case SETTING_WORKTIME_EXTRA:
                // The cast must match the class initFragment added for this flag.
                if (isOldVersion){
                    ((WorkingTimeOldFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).queryWorkTime();
                }else{
                    ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).queryWorkTime();
                }
                break;
            case SETTING_SECONDARY_EXTRA:
                ((SecondaryAreaFragment) fragmentlist.get(SETTING_SECONDARY_EXTRA)).queryArea();
                break;
            case SETTING_MOWER_CUT:
                ((MowerCutFragment) fragmentlist.get(SETTING_MOWER_CUT)).queryMowerCut();
                break;
        }
    }

    private void initBle(){
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(this, "sorry,disconnect!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The characteristic is searched only inside the service with the matching UUID; if
            // several entries match, the last one wins.
            for (BluetoothGattService service : BleManager.getInstance().getBluetoothGatt(mBleDevice).getServices()) {
                MyLog.i(TAG, "此设备服务为：" + service.getUuid().toString());
                if (service.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = service;
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            this.characteristic = characteristic;
                        }
                    }
                }
            }
            // Missing values are only logged, and children then receive null from the getters.
            if (bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }


    /**
     * Both working time fragments are built, but only one is added, so index 1 always holds the
     * class that isOldVersion selects. The result is language 0, working time 1, area 2, mower cut
     * 3, PIN 4, update 5.
     */
    private void initFragment(){
        LanguageFragment language = new LanguageFragment();
        WorkingTimeOldFragment workingTimeOldFragment = new WorkingTimeOldFragment();
        WorkingTimeFragment workingTimeFragment = new WorkingTimeFragment();
        SecondaryAreaFragment secondaryArea = new SecondaryAreaFragment();
        MowerCutFragment mowerCutFragment = new MowerCutFragment();
        PinSetFragment pinSetFragment  = new PinSetFragment();
        UpdateFragment updateFragment = new UpdateFragment();
        fragmentlist.add(language);
        if (isOldVersion){
            fragmentlist.add(workingTimeOldFragment);
        }else{
            fragmentlist.add(workingTimeFragment);
        }

        fragmentlist.add(secondaryArea);
        fragmentlist.add(mowerCutFragment);
        fragmentlist.add(pinSetFragment);
        fragmentlist.add(updateFragment);

        for (Fragment fragment : fragmentlist) {
            // Each page is added and hidden in the same transaction, so all live in the container
            // but none shows until changePage.
            fm.beginTransaction().add(R.id.setting_detail_fragment, fragment).hide(fragment).commit();
        }
        // With no extra, the language page opens; pageNum must be 0 to 5, since titleString is
        // indexed before updateFragment's range check.
        changePage(getIntent().getIntExtra(SETTING_PAGE_NUM,SETTING_LANGUAGE_EXTRA));
    }

    public void changePage(int pageNum) {
        currentPage = pageNum;
        title.setText(titleString[pageNum]);
        updateFragment(pageNum);
    }

    /**
     * Positions past the end are ignored.
     */
    private void updateFragment(int position) {
        if (position > fragmentlist.size() - 1) {
            return;
        }
        // For example, position 2 shows index 2 and hides 0, 1, 3, 4 and 5, each in its own
        // transaction.
        for (int i = 0; i < fragmentlist.size(); i++) {
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment fragment = fragmentlist.get(i);
            if (i == position) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }
    }


    @Override
    public void dataChange(byte[] data) {
        MyLog.i(TAG, "dataChange: " + HexUtil.formatHexString(data, true));
        try {
            // Java evaluates arguments left to right, so getReturnFrameType(data) runs before the
            // argument-less getFourteenData().
            sendToChildFragment(BleFrameUtil.getReturnFrameType(data),BleFrameUtil.getFourteenData());
        } catch (Exception e) {
            MyLog.i(TAG,"error   " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 将收到的数据写到对应的子fragment当中
     * @param frameType 返回帧的类型
     * @param fourteenData 返回帧中的数据部分
     */
    private void sendToChildFragment(int frameType, byte[] fourteenData) {
        // Fixed 8-byte copy of the payload's first eight bytes; it stays all zeros when
        // fourteenData is null. A payload shorter than eight bytes makes arraycopy throw, which
        // dataChange catches.
        byte[] data = new byte[8];
        if (fourteenData != null) {
            System.arraycopy(fourteenData,0,data,0,8);
        }

        // Frame types with no case are ignored.
        switch (frameType) {
            case BleFrameUtil.MOWER_LANGUAGE_GET:
                ((LanguageFragment) fragmentlist.get(SETTING_LANGUAGE_EXTRA)).updateUI(data[0]);
                break;
            case BleFrameUtil.WORK_TIME_QUERY_BACK1:
                // The old working time page gets the 8-byte copy, while the new one gets the full
                // payload, which may be null.
                if (isOldVersion){
                    ((WorkingTimeOldFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).transformToListFirst(data);
                }else{
                    ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).transformToListFirst(fourteenData);
                }

                break;
            case BleFrameUtil.WORK_TIME_QUERY_BACK2:
                if (isOldVersion){
                    ((WorkingTimeOldFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).updateUI(data);
                }else{
                    ((WorkingTimeFragment) fragmentlist.get(SETTING_WORKTIME_EXTRA)).updateUI(fourteenData);
                }
                break;
            case BleFrameUtil.AREA_MESSAGE_BACK:
                ((SecondaryAreaFragment) fragmentlist.get(SETTING_SECONDARY_EXTRA)).updateUI(data);
                break;
            case BleFrameUtil.MOWER_CUT_QUERY_BACK:
                ((MowerCutFragment) fragmentlist.get(SETTING_MOWER_CUT)).updateUI(data);
                break;
            case BleFrameUtil.PIN_SET_BACK:
                ((PinSetFragment) fragmentlist.get(SETTING_PIN)).pinSetNotify(data);
                break;
            // All update-related frame types go to UpdateFragment, which receives only the type
            // and no payload.
            case BleFrameUtil.UPDATE_START:
            case BleFrameUtil.UPDATE_PER_OK:
            case BleFrameUtil.UPDATE_PER_ERROR:
            case BleFrameUtil.UPDATE_COMPLETE:
            case BleFrameUtil.UPDATE_COMPLETE_NEW:
            case BleFrameUtil.UPDATE_COMPLETE_WALK:
            case BleFrameUtil.UPDATE_COMPLETE_LEFT:
            case BleFrameUtil.UPDATE_COMPLETE_RIGHT:
            case BleFrameUtil.UPDATE_COMPLETE_ALL:
                Log.i(TAG, "sendToChildFragment: 固件更新有关");
                ((UpdateFragment) fragmentlist.get(SETTING_UPDATE)).analyzeReturn(frameType);
                break;
        }
    }

    //蓝牙设备、服务和特征值的get方法
    public BleDevice getBleDevice(){
        return mBleDevice;
    }
    public BluetoothGattService getBluetoothGattService(){
        return bluetoothGattService;
    }
    public BluetoothGattCharacteristic getCharacteristic(){
        return characteristic;
    }
    //静态方法用于启动当前activtity
    public static void actionStart(Context context, int pageNum) {
        Intent intent = new Intent(context, SettingDetailActivity.class);
        intent.putExtra(SETTING_PAGE_NUM, pageNum);
        context.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops further data and connection callbacks into the destroyed activity.
        DataObManger.getInstance().deleteObserver(this);
        ConnectObManager.getInstance().deleteObserver(this);
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
        MyLog.i(TAG,"disConnected: ");
        Toast.makeText(this, "设备"+bleDevice.getName()+"断开", Toast.LENGTH_SHORT).show();
        // Fragments keep the copies they took in their own onCreate, so clearing these fields does
        // not reach them.
        mBleDevice = null;
        bluetoothGattService = null;
        characteristic = null;
        finish();
    }
}
