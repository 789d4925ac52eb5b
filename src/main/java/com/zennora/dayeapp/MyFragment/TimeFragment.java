/*
 * Lets the user pick a date and a time, writes them to the mower as a set-time frame, and shows
 * the time read back from it. The BLE handles come once from the hosting SettingDetailActivity in
 * onCreate. queryTime sends a time query, and updateUI turns the returned bytes into millis for
 * both pickers while loading the six current-select fields. Picker changes overwrite those fields
 * through onSelected, and sendTime packs them into the frame, so a send with no picker change
 * repeats the last stored values.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.Weight.PickTimeView;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFragment extends Fragment implements PickTimeView.onSelectedChangeListener {
    private static final String TAG = "TimeFragment";

    PickTimeView pickDate;//选择日期
    PickTimeView pickTime;//选择时间

    SimpleDateFormat sdfTime;//格式化时间显示
    SimpleDateFormat sdfDate;//格式化时间显示
    private Button btSendTime; //发送时间


    /**
     * These hold plain numbers, not digits as text: the year split into its first and last two
     * digits, month 1 to 12, and hour 0 to 23.
     */
    byte currentSelectYearHigh;// 当前选择的年前2位
    byte currentSelectYearLow;//当前选择的年后2位
    byte currentSelectMonth;//当前选择的月
    byte currentSelectDay;//当前选择的日
    byte currentSelectHour;//当前选择的时
    byte currentSelectMinute;//当前选择的分

    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handles are read only here and are never refreshed, so they keep what the activity
        // held when the fragment was created.
        activityParent = (SettingDetailActivity)getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();

    }

    public void queryTime(){
        changeState(BleFrameUtil.queryTime());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_layout,container,false);
        pickDate = view.findViewById(R.id.pick_date);
        pickTime = view.findViewById(R.id.pick_time);

        pickDate.setOnSelectedChangeListener(this);
        pickTime.setOnSelectedChangeListener(this);

        btSendTime = view.findViewById(R.id.bt_sendTime);
        btSendTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTime();
            }
        });
        // Creates the formatters that onSelected relies on; before this runs, sdfDate and sdfTime
        // are null.
        initTime();
        return view;
    }

    /**
     * Needs at least six bytes.
     */
    public void updateUI(byte[] data){
        initTime(getMillis(data));
    }

    private void initTime() {
        sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        sdfTime = new SimpleDateFormat("MM-dd HH:mm");
        pickDate.setViewType(1);
        pickTime.setViewType(2);
    }
    private void initTime(long time) {
        pickTime.setTimeMillis(time);
        pickDate.setTimeMillis(time);
    }

    @Override
    public void onSelected(PickTimeView view, long timeMillis) {
        // Each picker is formatted with its own pattern, so the fixed-position parsers below read
        // only the fields that belong to that picker.
        if (view == pickTime) {
            String formatted = sdfTime.format(timeMillis);
            MyLog.i(TAG, "onSelected: "+formatted);
            setCurrentTime(formatted);
        } else if (view == pickDate) {
            String formatted = sdfDate.format(timeMillis);
            MyLog.i(TAG, "onSelected: "+formatted);
            setCurrentDate(formatted);
        }
    }

    /**
     * Byte 0 times 100 plus byte 1 gives the year; byte 2 is month 1 to 12, shifted to Calendar's
     * 0-based month; byte 3 is the day, byte 4 the hour 0 to 23, and byte 5 the minute. The hour
     * is set through AM_PM and HOUR, so 15 becomes PM with HOUR 3 and 9 stays AM with HOUR 9.
     * Seconds and milliseconds keep the present clock values from Calendar.getInstance.
     */
    private long getMillis(byte[] data) { //解析设备时间并更新当前选择的年月日时分
        Calendar c = Calendar.getInstance();
        if(data[4]>=12){
            c.set(Calendar.AM_PM, Calendar.PM);
            c.set(Calendar.HOUR,data[4]-12);
        }else {
            c.set(Calendar.AM_PM, Calendar.AM);
            c.set(Calendar.HOUR,data[4]);
        }
        c.set(Calendar.YEAR, data[0]*100+data[1]);
        c.set(Calendar.MONTH, data[2]-1);
        c.set(Calendar.DATE, data[3]);
        c.set(Calendar.MINUTE, data[5]);
        currentSelectYearHigh = data[0];
        currentSelectYearLow = data[1];
        currentSelectMonth = data[2];
        currentSelectDay = data[3];
        currentSelectHour = data[4];
        currentSelectMinute = data[5];

        return c.getTimeInMillis();
    }

    /**
     * Reads the "MM-dd HH:mm" text by position: characters 6 to 7 are the hour and 9 to 10 the
     * minute, so text ending " 14:30" gives hour 14 and minute 30.
     */
    private void setCurrentTime(String data) { //对应currentSelectHour和currentSelectMinute
        currentSelectHour = (byte)Integer.parseInt(data.substring(6,8));
        currentSelectMinute = (byte)Integer.parseInt(data.substring(9,11));

    }
    /**
     * Splits "yyyy-MM-dd" on hyphens and puts the parts after the year into tempList, so
     * tempList[0] is the month and tempList[1] the day. The year is split with /100 and %100 into
     * its first two and last two digits.
     */
    private void setCurrentDate(String data){ //对应年currentSelectYearHigh/Low、月currentSelectMonth 和日currentSelectDay
        String[] dateList = data.split("-");
        byte[] tempList = new byte[dateList.length-1];
        for (int i = 0; i < dateList.length - 1; i++) {
            tempList[i] = (byte)Integer.parseInt(dateList[i+1]);
        }
        currentSelectYearHigh = (byte)(Integer.parseInt(dateList[0])/100);
        currentSelectYearLow = (byte)(Integer.parseInt(dateList[0])%100);
        currentSelectMonth = tempList[0] ;
        currentSelectDay = tempList[1] ;
    }
    /**
     * Each byte holds its plain value, so minute 30 becomes 1e in the hex text handed to
     * setMowerTime.
     */
    private void sendTime(){
        // The two trailing zero bytes finish the 8-byte payload.
        byte[] timeBytes = new byte[]{currentSelectYearHigh,currentSelectYearLow,currentSelectMonth,currentSelectDay,currentSelectHour,currentSelectMinute,0,0};
        changeState(BleFrameUtil.setMowerTime(HexUtil.formatHexString(timeBytes, true)));
    }

    /**
     * When the device is not connected, nothing is sent and nothing is shown. A failed write
     * callback or an exception while starting the write shows the failure toast through the
     * activity reference.
     */
    private void changeState(byte[] data){ //发送命令到割草机

        if(BleManager.getInstance().isConnected(mBleDevice)) {
            MyLog.i(TAG, "sendByte: "+HexUtil.formatHexString(data,true));
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        data,
                        new BleWriteCallback() {

                            @Override
                            public void onWriteSuccess() {
                                // 发送数据到设备成功
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                // 发送数据到设备失败
                                MyLog.i(TAG, "onWriteFailure: "+exception.getDescription());
                                Toast.makeText(activityParent,R.string.label_failed,Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(activityParent,R.string.label_failed,Toast.LENGTH_SHORT).show();
            }
        }

    }
}
