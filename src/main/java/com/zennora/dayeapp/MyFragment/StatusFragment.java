/*
 * Shows a mower's status and sends it go-to-work and back-to-station commands over a BLE link held
 * by the hosting FragCollectionActivity. The device, GATT service and characteristic are copied
 * from that activity in onResume, and again by the handler whenever any of them is null. After
 * setTimerTask runs, a Timer posts a message every ten seconds to a Handler on the thread that
 * called it. On each message the handler writes a status query if the link is connected and
 * notifications are ready. updateUI takes a status frame, shows battery, location and work state,
 * and enables the command buttons; onPause or cancelTimer stops the polling.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

import java.util.Timer;
import java.util.TimerTask;

public class StatusFragment extends Fragment{

    private static final String TAG = "StatusFragment";
    /**
     * The timer task posts this code and UpdateStatusHandler switches on it.
     */
    public static final int QUERY_BASE_MSG = 0x10;
    private Button mGoToWorkButton;
    private Button mBackToStationButton;
    private TextView mbattery;
    private Button mOnLawnLabel;
    private Button mOnStationLabel;
    public ImageButton mConnectButton;
    private ImageButton mBatteryButton;
    private Button mMowerControl;
    public TextView mConnectLabel;

    private BleDevice mBleDevice;
    private FragCollectionActivity activityParent;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    /**
     * Indexed by battery percent divided by 10, so 0..100 maps to indexes 0..10. For example, 57
     * gives index 5 and battery2. A byte of 110 or more, or of -10 or less, would go out of bounds.
     */
    private int[] imageId = {R.drawable.battery0,R.drawable.battery1,R.drawable.battery1,
                             R.drawable.battery2,R.drawable.battery2,R.drawable.battery2,
                             R.drawable.battery3,R.drawable.battery3,R.drawable.battery3,
                             R.drawable.battery4,R.drawable.battery4};
    /**
     * Non-null only while polling is scheduled; setTimerTask starts a new schedule only when this
     * is null, and both stop paths reset it to null.
     */
    private Timer mTimer;
    private UpdateStatusHandler updateHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast needs a FragCollectionActivity host; this reference is then used for finishing,
        // paging, drawables and the BLE handles.
        activityParent = (FragCollectionActivity)getActivity();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.status_layout,container,false);

        mbattery = view.findViewById(R.id.tv_battery);
        mGoToWorkButton = view.findViewById(R.id.bt_goto_work);
        mBackToStationButton = view.findViewById(R.id.bt_back_station);
        mConnectButton = view.findViewById(R.id.bt_connect_control);
        mMowerControl = view.findViewById(R.id.bt_mower_control);
        mBatteryButton = view.findViewById(R.id.bt_battery);

        mOnLawnLabel = view.findViewById(R.id.label_status_lawn);
        mOnStationLabel = view.findViewById(R.id.label_status_station);
        mConnectLabel = view.findViewById(R.id.connect_bt_text);

        // Until the first status frame reaches updateUI, both command buttons show the
        // not-connected label and stay disabled.
        mGoToWorkButton.setText(R.string.noconnect_label);
        mBackToStationButton.setText(R.string.noconnect_label);
        mBackToStationButton.setEnabled(false);
        mGoToWorkButton.setEnabled(false);
        mConnectLabel.setText(R.string.label_bluetooth_disconnected);
        mGoToWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each command asks for confirmation first; only the positive button sends the
                // frame, and the negative button just closes the dialog.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.ble_tips)
                        .setMessage(R.string.dialog_go_to_work)
                        .setPositiveButton(R.string.dialog_positive_bt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                changeState(BleFrameUtil.goToWork());

                            }
                        }).setNegativeButton(R.string.dialog_negative_bt,null);
                dialog.show();

            }


        });
        mBackToStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                dialog.setTitle(R.string.ble_tips)
                        .setMessage(R.string.dialog_back_to_station)
                        .setPositiveButton(R.string.dialog_positive_bt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                changeState(BleFrameUtil.backToStation());
                            }
                        }).setNegativeButton(R.string.dialog_negative_bt,null);
                dialog.show();

            }
        });

        mConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button disconnects a live link or, when there is none, closes the
                // hosting activity.
                if(BleManager.getInstance().isConnected(mBleDevice)) {
                    // 当前设备处于连接状态，断开连接
                    BleManager.getInstance().disconnect(mBleDevice);
                }else {
                    // 当前设备处于断开连接状态，关闭当前页面

                    activityParent.finish();
                }
            }
        });

        mMowerControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityParent.changePage(3);
            }
        });
        return view;
    }

    /**
     * Writes one command frame to the cached characteristic when the device is connected;
     * otherwise the parent activity shows its disconnected state. Success is only logged. A failed
     * write callback, or an exception thrown while starting the write, shows the failure toast;
     * for example, a service or characteristic still null before onResume throws on getUuid inside
     * the try.
     */
    private void changeState(byte[] data){ //发送割草机工作状态命令
        if(BleManager.getInstance().isConnected(mBleDevice)) {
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
                                Toast.makeText(getActivity(),R.string.label_failed,Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(getActivity(),R.string.label_failed,Toast.LENGTH_SHORT).show();
            }
        }else {
            activityParent.showDisconnect();
        }
    }
    /**
     * All calls come from the handler after it has checked the link, so there is no connection
     * check here, and a failed write callback is only logged, so the periodic poll shows nothing
     * on screen.
     */
    private void getBaseStatus(){ //获取割草机当前状态
        try {
            BleManager.getInstance().write(
                    mBleDevice,
                    bluetoothGattService.getUuid().toString(),
                    bluetoothGattCharacteristic.getUuid().toString(),
                    BleFrameUtil.queryBase(),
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
                        }
                    });
        } catch (Exception e) {
            Toast.makeText(getActivity(),R.string.label_failed,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs a frame of at least nine bytes: byte 0 is battery percent, byte 3 is 1 when the mower
     * is at its station, and byte 8 is the work state. Any frame that reaches here marks the link
     * as connected and enables both command buttons.
     */
    public void updateUI(byte[] data){
        byte bat = data[0];
        byte station = data[3]; //1 表示在站里
        byte state = data[8]; //工作状态
        // A byte is signed, so a value of 128 to 246 reads as -128 to -10 and makes a negative
        // index.
        mBatteryButton.setImageDrawable(activityParent.getDrawable(imageId[bat/10]));
        mGoToWorkButton.setText(R.string.label_go_work);
        mBackToStationButton.setText(R.string.label_back_station);

        // At the station, the station label gets the gray background, the lawn label shows the
        // in-station text and the work state is ignored. Otherwise the lawn label gets the gray
        // background and shows the work state: 1 mowing, 3 along the boundary, 20 stopped, and any
        // other value the plain lawn label.
        if(station == 1){
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
            mOnLawnLabel.setText(R.string.label_in_station);
        }else {
            mOnStationLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_normal));
            mOnLawnLabel.setBackground(activityParent.getDrawable(R.drawable.bt_shap_gray));

            switch (state){
                case 1:
                    mOnLawnLabel.setText(R.string.label_mowing);
                    break;
                case 3:
                    mOnLawnLabel.setText(R.string.label_along_boundary);
                    break;
                case 20:
                    mOnLawnLabel.setText(R.string.label_stopped);
                    break;
                default:
                    mOnLawnLabel.setText(R.string.label_status_lawn);
                    break;
            }
        }
        mConnectLabel.setText(R.string.label_bluetooth_connected);
        // Raises the label above its sibling views so that it draws on top of them.
        mConnectLabel.bringToFront();
        MyLog.i(TAG, "updateMowerVersion: 割草机状态码 "+ station);
        mBackToStationButton.setEnabled(true);
        mGoToWorkButton.setEnabled(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Starts polling only when none is running, so repeated calls do not stack timers. The task
     * runs on the Timer's own thread and only posts QUERY_BASE_MSG. The Handler, made with the
     * no-argument constructor, is bound to the calling thread's Looper, so the query and the field
     * reads run there. The first post comes after 700 ms, then one every 10000 ms.
     */
    public void setTimerTask(){
        if(mTimer == null) {
            mTimer = new Timer();
            updateHandler = new UpdateStatusHandler();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    updateHandler.sendEmptyMessage(QUERY_BASE_MSG);
                }
            }, 700, 10000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so the field is cleared and setTimerTask
        // builds a fresh one next time.
        if(mTimer!=null) {
            MyLog.i(TAG, "时钟停止");
            mTimer.cancel();
            mTimer = null;
        }

    }
    /**
     * Stops polling the same way onPause does; when no timer is running it does nothing.
     */
    public void cancelTimer(){
        if(mTimer!=null) {
            MyLog.i(TAG, "时钟停止");
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        MyLog.i(TAG, "onStop: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        MyLog.i(TAG, "onResume: ");
        // Takes whatever device, service and characteristic the activity holds each time the
        // fragment resumes; they may still be null, which the handler checks before querying.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    private class UpdateStatusHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case QUERY_BASE_MSG:
                    // With any handle missing, no query is sent on this tick and the handles are
                    // fetched again, so the first query comes one period, ten seconds, later.
                    if(mBleDevice!=null && bluetoothGattService!=null && bluetoothGattCharacteristic!=null){
                        MyLog.i(TAG, "onStart: 当前蓝牙设备"+mBleDevice.getMac());
                        // Sends only when the device is connected and MainActivity's
                        // isNotifySuccess flag is set; otherwise the tick is skipped.
                        if(BleManager.getInstance().isConnected(mBleDevice) && MainActivity.isNotifySuccess) {
                            getBaseStatus();
                        }
                    }else {
                        MyLog.i(TAG, "onStart: 无蓝牙设备");
                        mBleDevice = activityParent.getBleDevice();
                        bluetoothGattService = activityParent.getBluetoothGattService();
                        bluetoothGattCharacteristic = activityParent.getCharacteristic();
                    }

                    break;
            }
        }
    }

}
