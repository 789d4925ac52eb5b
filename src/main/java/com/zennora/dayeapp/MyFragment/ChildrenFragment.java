/*
 * Base fragment for the settings pages, which writes command frames to the device over Bluetooth
 * LE. In onCreate it copies the device, service and characteristic from the hosting
 * SettingDetailActivity, so it must be attached to that activity, and later changes there do not
 * reach it. bleSendFrame classifies a frame, writes it and reports the result to the caller's
 * Handler: the send frame type on success, WRITE_FAILED_MSG on failure.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

/**
 *
 * 用于SettingDetailActivity中的孩子
 *
 */
public class ChildrenFragment extends Fragment {

    private static final String TAG = "ChildrenFragment";
    /**
     * Frames that getSendFrameType rates -1 are dropped before writing, so -1 reaching a handler
     * means only a failed write.
     */
    public static final int WRITE_FAILED_MSG = -1;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private SettingDetailActivity activityParent;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if hosted by any other activity.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    public SettingDetailActivity getActivityParent(){
        return activityParent;
    }

    /**
     * 发送数据
     *
     * @param data        要发送的字节
     * @param returnHandler 回调
     */
    public void bleSendFrame(final byte[] data, final Handler returnHandler) {
        // When the device is not connected, nothing is sent and the handler gets no message.
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(data, true));
            final int sendType = BleFrameUtil.getSendFrameType(data);
            // Unrecognized frames are dropped without any handler message.
            if (sendType == -1) return;
            try {
                // The true argument lets FastBle split data longer than one packet into several
                // writes.
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        data,
                        true,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");
                                // The message's what is the send frame type, so the caller can
                                // tell which command completed.
                                returnHandler.sendEmptyMessage(sendType);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                returnHandler.sendEmptyMessage(WRITE_FAILED_MSG);
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
