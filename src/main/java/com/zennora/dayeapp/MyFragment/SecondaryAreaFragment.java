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
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handles are captured only once here, so a reconnection after creation is not seen.
        // The host must be a SettingDetailActivity.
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
                if (TextUtils.isEmpty(stringOne) || TextUtils.isEmpty(stringTwo) ||
                        TextUtils.isEmpty(stringThree) || TextUtils.isEmpty(stringFour)
                ) {
                    // The duration argument 3 is neither LENGTH_SHORT nor LENGTH_LONG; Toast
                    // treats any value other than LENGTH_LONG as short.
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
        MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(bytes, true));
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
        // Expects 8 bytes: byte 0 for the first value, then three decimal digits for the second,
        // byte 4 for the third, and three digits for the fourth. For example, bytes 05 01 02 03
        // give "5" and "123".
        String[] dates = HexUtil.formatHexString(data, true).split(" ");
        //转为十进制，默认为0~9
        String one = String.valueOf(Integer.parseInt(dates[0], 16));
        mEditOne.setText(one);
        String two = String.valueOf(Integer.parseInt(dates[1], 16) * 100 +
                Integer.parseInt(dates[2], 16) * 10 + Integer.parseInt(dates[3], 16));
        mEditTwo.setText(two);
        String three = String.valueOf(Integer.parseInt(dates[4], 16));
        mEditThree.setText(three);
        String four = String.valueOf(Integer.parseInt(dates[5], 16) * 100 +
                Integer.parseInt(dates[6], 16) * 10 + Integer.parseInt(dates[7], 16));
        mEditFour.setText(four);
    }

    /**
     * //封装数据,通过蓝牙来发送，分别是位置选择和面积选择的byte数组
     */
    private void setMessage() {
        //对put进来的信息进行类型转换
        byte one = (byte) (Integer.valueOf(mEditOne.getText().toString()) / 1);
        String twoTemString = mEditTwo.getText().toString();
        // Splits the value into hundreds, tens and units digits, one per byte. For example, 345
        // becomes 3, 4 and 5. A value of 1000 or more gives a hundreds digit above 9.
        byte twoOne = (byte) (Integer.valueOf(twoTemString) / 100);
        byte twoTwo = (byte) (Integer.valueOf(twoTemString) / 10 -
                Integer.valueOf(twoTemString) / 100 * 10);
        byte twoThree = (byte) (Integer.valueOf(twoTemString) / 1 -
                Integer.valueOf(twoTemString) / 100 * 100 -
                (Integer.valueOf(twoTemString) / 10 -
                        Integer.valueOf(twoTemString) / 100 * 10) * 10);
        byte three = (byte) (Integer.valueOf(mEditThree.getText().toString()) / 1);
        String fourTemString = mEditFour.getText().toString();
        byte fourOne = (byte) (Integer.valueOf(fourTemString) / 100);
        byte fourTwo = (byte) (Integer.valueOf(fourTemString) / 10 -
                Integer.valueOf(fourTemString) / 100 * 10);
        byte fourThree = (byte) (Integer.valueOf(fourTemString) / 1 -
                Integer.valueOf(fourTemString) / 100 * 100 -
                (Integer.valueOf(fourTemString) / 10 -
                        Integer.valueOf(fourTemString) / 100 * 10) * 10);
        //将四个值转为字符串发送
        byte[] tempByteArray = {
                one, twoOne, twoTwo, twoThree, three, fourOne, fourTwo, fourThree
        };
        // The bytes are hex-encoded for BleFrameUtil.setArea and then decoded again for the range
        // check. The first and third values are checked as typed, since their byte casts wrap
        // around at 256.
        String oneStringTem = HexUtil.formatHexString(tempByteArray, true);
        String[] dates = HexUtil.formatHexString(tempByteArray, true).split(" ");
        //转为十进制，默认为0~9
        int one1 = Integer.valueOf(mEditOne.getText().toString());
        int two1 = Integer.parseInt(dates[1], 16) * 100 +
                Integer.parseInt(dates[2], 16) * 10 + Integer.parseInt(dates[3], 16);
        int three1 = Integer.valueOf(mEditThree.getText().toString());
        int four = Integer.parseInt(dates[5], 16) * 100 +
                Integer.parseInt(dates[6], 16) * 10 + Integer.parseInt(dates[7], 16);
        // The second and fourth values must be at most 500, and the sum of the first and third at
        // most 100. Otherwise nothing is sent.
        if (two1 > 500 || four > 500 || (one1 + three1) > 100) {
            //输入内容错误
            Toast.makeText(getContext(), R.string.toast_secsecondary_wrong, 10).show();
        } else {
            //向蓝牙写入信息, and changeState shows success once the write succeeds
            changeState(BleFrameUtil.setArea(oneStringTem));
        }
    }

    @Override
    public void disConnected(BleDevice bleDevice) {
    }

    @Override
    public void dataChange(byte[] data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MyLog.d(TAG, "--onDestroy--");
    }
}
