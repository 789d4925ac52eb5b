/*
 * Edits the two sub-area settings of a connected device: for each area, a percentage and a
 * distance of up to 500. The OK button requires all four fields to be filled. setMessage then
 * splits each distance into hundreds, tens and units bytes, checks the limits and sends the eight
 * bytes through BleFrameUtil.setArea. queryArea asks the device for the current values, and
 * updateUI fills the fields from the reply using the same eight-byte layout. Every send goes
 * through changeState, which uses the BLE handles taken from the host SettingDetailActivity in
 * onCreate.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.Ob.ConnectOb;
import com.zennora.dayeapp.Ob.DataOb;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

/**
 * 子区域设置
 */
public class SecondaryAreaFragment extends ChildrenFragment implements ConnectOb, DataOb {

    private static final String TAG = "SecondaryAreaFragment";
    private EditText mEditOne;
    private EditText mEditTwo;
    private EditText mEditThree;
    private EditText mEditFour;
    private Button mOK;
    /**
     * These are taken once in onCreate and never refreshed, so the device and characteristic are
     * the ones the host held when this fragment was created.
     */
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.secondray_layout, container, false);
        mEditOne = view.findViewById(R.id.editOne);
        mEditTwo = view.findViewById(R.id.editTwo);
        mEditThree = view.findViewById(R.id.editThree);
        mEditFour = view.findViewById(R.id.editFour);
        mOK = view.findViewById(R.id.bt_ok);
        mOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String stringOne = mEditOne.getText().toString();
                String stringTwo = mEditTwo.getText().toString();
                String stringThree = mEditThree.getText().toString();
                String stringFour = mEditFour.getText().toString();
                // An empty field would make Integer.valueOf throw NumberFormatException in
                // setMessage, so nothing is sent until all four fields have text.
                if (TextUtils.isEmpty(stringOne) || TextUtils.isEmpty(stringTwo) ||
                        TextUtils.isEmpty(stringThree) || TextUtils.isEmpty(stringFour)
                ) {
                    Toast.makeText(getContext(), R.string.toast_secsecondary_null, 3).show();
                    return;
                }
                setMessage();
            }
        });
        return view;
    }

    public void queryArea() {
        changeState(BleFrameUtil.queryArea());
    }

    private void changeState(byte[] bytes) {
        // The frame is logged before the connection check, so it appears in the log even when
        // nothing is sent.
        MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(bytes, true));
        // With no connection this does nothing and shows nothing. Otherwise success or failure
        // arrives later through the callback.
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
                                // Only a written set-area frame (command 0d) is reported.
                                if (bytes[3] == 0x0d) {
                                    //提示设置成功
                                    Toast.makeText(activityParent, R.string.toast_secsecondary_true, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
            } catch (Exception e) {
                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 刷新UI
     *
     * @param data
     */
    public void updateUI(byte[] data) {
        // The array needs at least eight bytes. Each byte is formatted as two hex digits and
        // parsed back, giving its unsigned value. Bytes 0 and 4 are the percentages, and bytes 1
        // to 3 and 5 to 7 are the distance digits; for example, 1E 01 02 00 14 00 05 00 shows 30,
        // 120, 20 and 50.
        String[] hexBytes = HexUtil.formatHexString(data, true).split(" ");
        //转为十进制，默认为0~9
        mEditOne.setText(String.valueOf(Integer.parseInt(hexBytes[0], 16)));
        mEditTwo.setText(String.valueOf(Integer.parseInt(hexBytes[1], 16) * 100 +
                Integer.parseInt(hexBytes[2], 16) * 10 + Integer.parseInt(hexBytes[3], 16)));
        mEditThree.setText(String.valueOf(Integer.parseInt(hexBytes[4], 16)));
        mEditFour.setText(String.valueOf(Integer.parseInt(hexBytes[5], 16) * 100 +
                Integer.parseInt(hexBytes[6], 16) * 10 + Integer.parseInt(hexBytes[7], 16)));
    }

    /**
     * //封装数据,通过蓝牙来发送，分别是位置选择和面积选择的byte数组
     */
    private void setMessage() {
        //对put进来的信息进行类型转换
        byte area1PercentByte = (byte) (Integer.valueOf(mEditOne.getText().toString()) / 1);
        String area1DistanceText = mEditTwo.getText().toString();
        // Each distance is split into decimal digits. For 345, hundreds is 3, tens is 34 - 30 = 4
        // and units is 345 - 300 - 40 = 5. Hundreds is not limited to one digit: 1234 gives 12, 3
        // and 4.
        byte area1Hundreds = (byte) (Integer.valueOf(area1DistanceText) / 100);
        byte area1Tens = (byte) (Integer.valueOf(area1DistanceText) / 10 -
                Integer.valueOf(area1DistanceText) / 100 * 10);
        byte area1Units = (byte) (Integer.valueOf(area1DistanceText) / 1 -
                Integer.valueOf(area1DistanceText) / 100 * 100 -
                (Integer.valueOf(area1DistanceText) / 10 -
                        Integer.valueOf(area1DistanceText) / 100 * 10) * 10);
        byte area2PercentByte = (byte) (Integer.valueOf(mEditThree.getText().toString()) / 1);
        String area2DistanceText = mEditFour.getText().toString();
        byte area2Hundreds = (byte) (Integer.valueOf(area2DistanceText) / 100);
        byte area2Tens = (byte) (Integer.valueOf(area2DistanceText) / 10 -
                Integer.valueOf(area2DistanceText) / 100 * 10);
        byte area2Units = (byte) (Integer.valueOf(area2DistanceText) / 1 -
                Integer.valueOf(area2DistanceText) / 100 * 100 -
                (Integer.valueOf(area2DistanceText) / 10 -
                        Integer.valueOf(area2DistanceText) / 100 * 10) * 10);
        //将四个值转为字符串发送
        byte[] areaBytes = {
                area1PercentByte, area1Hundreds, area1Tens, area1Units, area2PercentByte, area2Hundreds, area2Tens, area2Units
        };
        // The bytes are hex-encoded for BleFrameUtil.setArea and then decoded again for the range
        // check. The first and third values are checked as typed, since their byte casts wrap
        // around at 256.
        String areaHex = HexUtil.formatHexString(areaBytes, true);
        String[] hexBytes = areaHex.split(" ");
        //转为十进制，默认为0~9
        int area1Percent = Integer.valueOf(mEditOne.getText().toString());
        // Rebuilding from the hex text undoes the split: 3, 4 and 5 give 3*100 + 4*10 + 5 = 345,
        // and 12, 3 and 4 give 1234, which the check below rejects.
        int area1Distance = Integer.parseInt(hexBytes[1], 16) * 100 +
                Integer.parseInt(hexBytes[2], 16) * 10 + Integer.parseInt(hexBytes[3], 16);
        int area2Percent = Integer.valueOf(mEditThree.getText().toString());
        int area2Distance = Integer.parseInt(hexBytes[5], 16) * 100 +
                Integer.parseInt(hexBytes[6], 16) * 10 + Integer.parseInt(hexBytes[7], 16);
        // Each distance may be at most 500, and the two percentages together at most 100, so 60
        // and 50 fail. On failure nothing is sent.
        if (area1Distance > 500 || area2Distance > 500 || (area1Percent + area2Percent) > 100) {
            //输入内容错误
            Toast.makeText(getContext(), R.string.toast_secsecondary_wrong, 10).show();
        } else {
            //向蓝牙写入信息, and changeState shows success once the write succeeds
            changeState(BleFrameUtil.setArea(areaHex));
        }
    }

    /**
     * Losing the connection leaves the fields and the cached BLE handles as they are.
     */
    @Override
    public void disConnected(BleDevice bleDevice) {
    }

    /**
     * Incoming data is ignored here; the fields change only through updateUI.
     */
    @Override
    public void dataChange(byte[] data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "--onDestroy--");
    }
}
