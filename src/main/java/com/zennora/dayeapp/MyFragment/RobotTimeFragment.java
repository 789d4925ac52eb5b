/*
 * Shows and resets the device's running-time counters over BLE. The host's refresh view sends a
 * time query, and the delete button sends a reset after a confirmation dialog. Both go through
 * changeState, which writes to the service and characteristic cached in onResume. showListDialog
 * and showBladeUser read big-endian four-byte second counts and format them with intToString,
 * while dataChange only hands the data to BleFrameUtil.getReturnFrameType and leaves the views
 * alone.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.Ob.DataOb;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

public class RobotTimeFragment extends Fragment implements DataOb {

    private static final String TAG = "RobotTimeFragment";
    /**
     * mActivity and activityParent both hold the host activity. mActivity is set in onAttach,
     * which runs before onCreate sets activityParent.
     */
    private FragCollectionActivity mActivity;
    private FragCollectionActivity activityParent;
    TextView tvWalkMotor;
    TextView tvBladeMotor;
    TextView tvRobotWork;
    TextView tvBladeUser;
    Button btnDeleteTime;

    /**
     * These BLE handles are re-read from the host on every onResume, so a reconnect made while the
     * fragment was paused is picked up when it returns.
     */
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.robot_time_layout, container, false);
        tvWalkMotor = view.findViewById(R.id.tv_walk_motor);
        tvBladeMotor = view.findViewById(R.id.tv_blade_motor);
        tvRobotWork = view.findViewById(R.id.tv_robot_work);
        tvBladeUser = view.findViewById(R.id.tv_blade_user);
        btnDeleteTime = view.findViewById(R.id.btn_delete_time);
        btnDeleteTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹窗确认后对全部时间重置
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.ble_tips).setMessage(R.string.dialog_reset_message)
                        .setPositiveButton(R.string.positive_bt, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The reset goes out only after the positive button. The negative
                                // button has no listener and just dismisses the dialog.
                                changeState(BleFrameUtil.deleteRobotTime());
                            }
                        }).setNegativeButton(R.string.negative_bt, null);
                builder.show();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (FragCollectionActivity) getActivity();
        if (mActivity == null) {
            throw new IllegalStateException("Activity null");
        }
        // setOnClickListener replaces any listener the host had on its refresh view, so while this
        // fragment is attached a refresh sends a time query.
        mActivity.getRefreshView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeState(BleFrameUtil.queryRobotTime());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    /**
     * 通过蓝牙发送信息
     *
     * @param bytes
     */
    private void changeState(byte[] bytes) {
        // When the device is not connected, nothing is sent and no message is shown. Write results
        // arrive later through the callback, and exceptions thrown by the call itself get the same
        // failure toast below.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        bytes,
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

    @Override
    public void dataChange(byte[] data) {
        BleFrameUtil.getReturnFrameType(data);
    }

    public void showBladeUser(byte[] bytes) {
        // The first four bytes form a big-endian int with each byte read unsigned. For example, 00
        // 00 0E 10 gives 3600 seconds, shown as 00d 01h 00m 00s.
        tvBladeUser.setText(intToString((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 |
                (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)));
    }

    /**
     * 将返回的byte数组进行展示
     *
     * @param bytes
     */
    public void showListDialog(byte[] bytes) {
        // The array needs at least twelve bytes: three consecutive big-endian counters for the
        // walk motor, blade motor and robot work times, in that order.
        String walkMotorString = intToString((bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 |
                (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
        String bladeMotorString = intToString((bytes[4] & 0xFF) << 24 | (bytes[5] & 0xFF) << 16 |
                (bytes[6] & 0xFF) << 8 | (bytes[7] & 0xFF));
        String robotWorkString = intToString((bytes[8] & 0xFF) << 24 | (bytes[9] & 0xFF) << 16 |
                (bytes[10] & 0xFF) << 8 | (bytes[11] & 0xFF));
        tvWalkMotor.setText(walkMotorString);
        tvBladeMotor.setText(bladeMotorString);
        tvRobotWork.setText(robotWorkString);
    }

    /**
     * Splits a count of seconds into days, hours, minutes and seconds, padding any value below 10
     * with a leading zero. 90061 gives 1 day with 3661 left, then 1 hour with 61 left, then 1
     * minute and 1 second, so "01d 01h 01m 01s". Days have no cap, so 100 or more days print with
     * three or more digits.
     */
    private String intToString(int retTime) {
        int destTime = retTime;
        String temStr;
        String retStr = "";
        if ((destTime / (60 * 60 * 24)) < 10) {
            temStr = "0" + (destTime / (60 * 60 * 24));
        } else {
            temStr = String.valueOf((destTime / (60 * 60 * 24)));
        }
        retStr += (temStr + "d ");

        destTime = destTime % (60 * 60 * 24);
        if ((destTime / (60 * 60)) < 10) {
            temStr = "0" + (destTime / (60 * 60));
        } else {
            temStr = String.valueOf((destTime / (60 * 60)));
        }
        retStr += (temStr + "h ");
        destTime = destTime % (60 * 60);
        if ((destTime / 60) < 10) {
            temStr = "0" + (destTime / 60);
        } else {
            temStr = String.valueOf((destTime / 60));
        }
        retStr += (temStr + "m ");
        destTime = destTime % 60;
        if (destTime < 10) {
            temStr = "0" + destTime;
        } else {
            temStr = String.valueOf(destTime);
        }
        retStr += (temStr + "s");
        return retStr;
    }
}
