/*
 * Lets the user unlock a connected BLE mower with a four-digit PIN before opening the main screen.
 * On each resume it takes the first connected device, finds a fixed service and characteristic,
 * and subscribes to notifications. Once subscribed, it asks the mower for its PIN with a write on
 * that same characteristic. The reply fills the static spinNumByte and sPinNumString and is saved
 * to preferences; every other frame goes to DataObManger observers. The connect button checks
 * stored or typed input with checkPIN, writes the phone's time and opens FragCollectionActivity
 * two seconds later, while disConnected from ConnectObManager clears the connection flags.
 */
package com.zennora.dayeapp.MyActivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyFragment.PinInputDialogFragment;
import com.zennora.dayeapp.Ob.ConnectOb;
import com.zennora.dayeapp.Ob.ConnectObManager;
import com.zennora.dayeapp.Ob.DataObManger;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;
import com.zennora.dayeapp.util.Utils;

import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements ConnectOb {
    private static final String TAG = "蓝牙扫描与连接";
    /**
     * Decimal-digit string of the mower PIN, such as "1234"; queryPINCode sets it to null until
     * the reply arrives, and checkPIN rejects every input while it is null.
     */
    public static String sPinNumString;
    private SharedPreferences sp;
    private Button connect;
    private String inputPinNum;
    /**
     * Time of the last back press that showed the quit toast; a second press less than 2000 ms
     * later exits the app.
     */
    private long exitTime = 0;

    //得到手机当前日期时间
    byte currentSelectYearHigh;       //年高位
    /**
     * With the high byte above, holds the year as sendTime splits it, year / 100 and year % 100,
     * so 2024 gives 20 and 24 and each part fits in one byte; sendTime rewrites all these fields
     * on every call.
     */
    byte currentSelectYearLow;        //年低位
    byte currentSelectMonth;
    byte currentSelectDay;
    byte currentSelectHour;
    byte currentSelectMinute;

    //当前连接的蓝牙设备
    private BleDevice mBleDevice;

    /**
     * One byte per PIN digit value 0 to 9, compared position by position in checkPIN; filled from
     * the saved PIN string in the click handler or from the reply frame in getPINFromFrame.
     */
    public static byte[] spinNumByte = new byte[4];
    /**
     * Set by checkBleDevice, the notify callbacks and disConnected; the connect button goes on to
     * the PIN steps only while it is true.
     */
    private boolean isConnect;

    /**
     * Found by UUID in initBle and kept across resumes; changeState writes every outgoing frame
     * through this service and the characteristic below.
     */
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic characteristic;

    public static boolean isfen = false;
    /**
     * True after the notify subscription succeeds; a notify failure or disConnected sets it back
     * to false.
     */
    public static boolean isNotifySuccess;

    //设备个数
    private int deviceCount;

    /**
     * Intent extra key under which actionStart stores the device string.
     */
    public static String MAINACTIVITY_BLE_DEVICE = "com.daye.dayeapp.MyActivity.MainActivity.ble_device";

    /**
     * Preferences key under which getPINFromFrame saves the mower's partition flag.
     */
    public static final String VERSION_FEN = "com.thingcom.userId1";

    //面板版本号
    public static final int[] mowerVersion = {1, 2, 7, 3};

    public static final int[] mowerVersion1 = {1, 4, 0, 2};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        sp = getSharedPreferences("Pin", Context.MODE_PRIVATE);
        // Registered here and removed in onDestroy, so disConnected reaches this activity for its
        // whole lifetime.
        ConnectObManager.getInstance().addObserver(this);
        connect = findViewById(R.id.connect_button);
        ImageView ivConnectBLE = findViewById(R.id.iv_connect_BLE);
        ivConnectBLE.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only phones with BLE support go to the scan screen, and this activity finishes
                // after starting it; other phones just get a toast.
                if (BleManager.getInstance().isSupportBle()) {
                    BleSearchActivity.actionStart(MainActivity.this, "", "");
                    finish();
                } else {
                    Toast.makeText(MainActivity.this, "当前手机不支持低功耗蓝牙通信", Toast.LENGTH_SHORT).show();
                }
            }
        });

        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rapid repeat taps are dropped so the PIN flow does not start twice.
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (isConnect) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // storedPin is the PIN read from the device; InputNumString is the last
                    // input that passed checkPIN. A stored input lets the user skip the dialog.
                    String storedPin = PreferencesUtil.getInstance(getApplicationContext()).getString("PinNumString", null);
                    inputPinNum = PreferencesUtil.getInstance(getApplicationContext()).getString("InputNumString", null);

                    Log.i(TAG, "onClick: pinString:" + storedPin + "inputPinNum:" + inputPinNum);
                    if (inputPinNum != null && storedPin != null) {
                        sPinNumString = storedPin;
                        // Each character becomes its digit value, so a stored "0427" gives
                        // spinNumByte {0,4,2,7}.
                        char[] pinchars = sPinNumString.toCharArray();
                        for (int i = 0; i < pinchars.length; i++) {
                            spinNumByte[i] = (byte) (pinchars[i] - '0');
                        }
                        // If the saved input still matches the PIN, the dialog is skipped; the
                        // time frame is written first and the main screen opens 2000 ms later.
                        if (checkPIN(inputPinNum)) {
                            //验证成功，进入主界面
                            PreferencesUtil.getInstance(getApplicationContext()).putString("InputNumString", inputPinNum);
                            //向设备发送当前时间
                            sendTime();
                            // The Handler is created on the main thread, so the delayed start of
                            // FragCollectionActivity runs there.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragCollectionActivity.actionStart(MainActivity.this, "");
                                }
                            }, 2000);//延迟两秒进入主界面
                        } else {
                            // The stored PIN is already in place above, so only the dialog is
                            // needed.
                            showPinInputDialog();
                        }
                    } else {
                        // With no stored PIN, a query is sent and sPinNumString stays null until
                        // the reply arrives, so anything typed into the dialog before then fails
                        // checkPIN.
                        if (storedPin == null) {
                            //去设备读取PIN码
                            queryPINCode();
                        } else {
                            // A stored PIN with no saved input: load its digits so that input from
                            // the dialog below can be checked against them.
                            sPinNumString = storedPin;
                            char[] pinchars = sPinNumString.toCharArray();
                            for (int i = 0; i < pinchars.length; i++) {
                                spinNumByte[i] = (byte) (pinchars[i] - '0');
                            }
                        }
                        showPinInputDialog();
                    }

                } else {
                    Toast.makeText(MainActivity.this, R.string.disconnect_label, Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button bt = findViewById(R.id.button);
        bt.setVisibility(View.GONE);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so each return to this screen while connected subscribes again and
        // sends a new PIN query.
        checkBleDevice();
        if (isConnect) {
            initBle();
        }
    }

    private void checkBleDevice() {
        // When several devices are connected, only the first one in the manager's list is used.
        if (BleManager.getInstance().getAllConnectedDevice().size() == 0) {
            MyLog.i(TAG, "无连接设备");
            isConnect = false;
        } else {
            mBleDevice = BleManager.getInstance().getAllConnectedDevice().get(0);
            MyLog.i(TAG, "当前连接设备" + mBleDevice.getMac());
            isConnect = true;
        }
    }


    private void initBle() {
        // The device can drop between checkBleDevice and this check; in that case the activity
        // shows a toast and closes.
        if (!BleManager.getInstance().isConnected(mBleDevice)) {
            Toast.makeText(getApplicationContext(), "sorry,disconnect!", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            BluetoothGatt gatt = BleManager.getInstance().getBluetoothGatt(mBleDevice);
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service : serviceList) {
                MyLog.i(TAG, "此设备服务为：" + service.getUuid().toString());
                // Service and characteristic are matched by UUID string, ignoring case; the
                // matching characteristic is used for both notifications and writes.
                if (service.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455")) {
                    bluetoothGattService = service;
                    for (BluetoothGattCharacteristic charac : service.getCharacteristics()) {
                        if (charac.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616")) {
                            characteristic = charac;
                            //接收Notification数据
                            BleManager.getInstance().notify(
                                    mBleDevice,
                                    bluetoothGattService.getUuid().toString(),
                                    characteristic.getUuid().toString(),
                                    new BleNotifyCallback() {
                                        @Override
                                        public void onNotifySuccess() {
                                            MyLog.i(TAG, "Notify成功 ");
                                            try {
                                                // The PIN query is sent only after notifications are
                                                // on, so its reply reaches onCharacteristicChanged;
                                                // the thread first waits 100 ms.
                                                Thread.sleep(100);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            isNotifySuccess = true;
                                            isConnect = true;
                                            queryPINCode();
                                        }

                                        @Override
                                        public void onNotifyFailure(final BleException exception) {
                                            MyLog.i(TAG, "onNotifyFailure: " + exception.getDescription());
                                            isNotifySuccess = false;
                                            isConnect = false;
                                        }

                                        @Override
                                        public void onCharacteristicChanged(byte[] data) {
                                            MyLog.i(TAG, "onCharacteristicChanged: " + HexUtil.formatHexString(data, true));
                                            try {
                                                // Frame type MOWER_PIN_GET is the PIN and partition reply.
                                                // Every other frame goes to DataObManger observers.
                                                if (BleFrameUtil.getReturnFrameType(data) == BleFrameUtil.MOWER_PIN_GET) {
                                                    //读取返回帧
                                                    getPINFromFrame(BleFrameUtil.getDataField());
                                                } else {
                                                    // Any exception while reading a frame, such as a
                                                    // data field too short for getPINFromFrame, is
                                                    // caught below so the callback keeps receiving data.
                                                    DataObManger.getInstance().notifyObserver(data);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    }
                }
            }
            // This only logs; a later changeState then fails on the null field inside its try and
            // shows the failure toast.
            if (bluetoothGattService == null || characteristic == null) {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }


    /**
     * Starts this activity with the given device string as an extra.
     */
    public static void actionStart(Context context, String bleDevice) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(MAINACTIVITY_BLE_DEVICE, bleDevice);
        context.startActivity(intent);
    }


    private void showPinInputDialog() {

        // show only commits a fragment transaction, so the listener set just after it is in place
        // before the user can enter digits.
        PinInputDialogFragment dialogFragment = new PinInputDialogFragment();
        dialogFragment.show(getSupportFragmentManager(), "pin_input_dialog");

        dialogFragment.setOnPinInputListener(new PinInputDialogFragment.PinInputListener() {
            @Override
            public void onPinInputComplete(String enteredPin) {
                MyLog.i(TAG, "onPinInputComplete: " + enteredPin);
                // On success the input is saved as InputNumString, so the next connect tap can
                // skip the dialog while the stored PIN stays the same; on failure only a toast is
                // shown.
                if (checkPIN(enteredPin)) {
                    //验证成功，进入主界面
                    Log.i(TAG, "onPinInputComplete: enteredPin:" + enteredPin);
                    PreferencesUtil.getInstance(getApplicationContext()).putString("InputNumString", enteredPin);
                    //向设备发送当前时间
                    sendTime();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FragCollectionActivity.actionStart(MainActivity.this, "");
                        }
                    }, 2000);//延迟两秒进入主界面

                } else {
                    Toast.makeText(MainActivity.this, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void queryPINCode() {
        // Until the mower's reply arrives, checkPIN refuses every input.
        sPinNumString = null;
        // The frame comes from BleFrameUtil; its reply is handled in onCharacteristicChanged and
        // then in getPINFromFrame.
        byte[] data = BleFrameUtil.queryPIN();
        changeState(data);
    }

    private void getPINFromFrame(byte[] pinByteInFrame) {
        // Two hex characters per byte and no spaces, so characters 8 to 10 are the fifth byte, the
        // partition flag: 0x00 clears it, 0x01 sets it, and any other value leaves mowerType
        // unchanged.
        String pinHexString = HexUtil.formatHexString(pinByteInFrame);

        String fenString = pinHexString.substring(8, 10);
        int partitionFlag = Integer.parseInt(fenString, 16);
        switch (partitionFlag) {
            case 0x00:
                FragCollectionActivity.mowerType.setFen(false);
                MyLog.i(TAG, "Mower 没有分区");
                break;
            case 0x01:
                FragCollectionActivity.mowerType.setFen(true);
                MyLog.i(TAG, "Mower 有分区");
                break;
        }
        boolean isFen = FragCollectionActivity.mowerType.isFen();
        // The flag is read back from mowerType, so the saved value is the previous one when the
        // frame held neither 0 nor 1.
        PreferencesUtil.getInstance(getApplicationContext()).putBoolean(VERSION_FEN, isFen);

        // Copies the first length - 4 bytes as PIN digits; an 8-byte field {1,2,3,4,...} gives
        // four bytes and sPinNumString "1234", because each byte is appended as a decimal number.
        // The string and preference are rewritten on each pass, so the value after the last pass
        // is what stays.
        for (int i = 0; i < pinByteInFrame.length - 4; i++) {
            MainActivity.spinNumByte[i] = pinByteInFrame[i];
            StringBuilder sb = new StringBuilder();
            for (byte pinDigit : MainActivity.spinNumByte) {
                sb.append(pinDigit);
            }
            MainActivity.sPinNumString = sb.toString();
            PreferencesUtil.getInstance(getApplicationContext()).putString("PinNumString", sPinNumString);
        }

    }

    //验证输入的PIN
    private boolean checkPIN(String pinString) {

        // With spinNumByte {1,2,3,4}, "1234" passes, "123" fails the length test and "12a4" fails
        // on the non-digit character.
        char[] pinchars = pinString.toCharArray();
        Log.i(TAG, "checkPIN: 进入checkPin");
        // No PIN has come from the mower yet, so spinNumByte holds only defaults or an earlier PIN.
        if (sPinNumString == null) {
            return false;
        }
        if (pinchars.length != 4) {
            Log.i(TAG, "checkPIN: 长度不对");
            return false;
        }
        for (int i = 0; i < 4; i++) {
            if ('0' <= pinchars[i] && pinchars[i] <= '9') {
                // Compares the character's digit value with the stored byte value, not with the
                // character code.
                if (pinchars[i] - '0' != spinNumByte[i]) {
                    Log.i(TAG, "checkPIN: 内容不对");
                    return false;
                }
            } else {
                Log.i(TAG, "checkPIN: 内容不对");
                return false;
            }
        }
        return true;
    }

    /**
     * Sends any frame through the characteristic found in initBle and does nothing when the device
     * is not connected; a failed write, or a missing service or characteristic, only shows a
     * toast.
     */
    private void changeState(byte[] data) {
        BleDevice bleDevice = mBleDevice;
        if (BleManager.getInstance().isConnected(bleDevice)) {
            try {
                String serviceUuid = bluetoothGattService.getUuid().toString();
                String characteristicUuidSend = characteristic.getUuid().toString();
                BleManager.getInstance().write(
                        bleDevice,
                        serviceUuid,
                        characteristicUuidSend,
                        data,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");

                            }

                            @Override
                            public void onWriteFailure(final BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                Toast.makeText(MainActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();

                            }
                        });
            } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate so the manager holds no reference to a destroyed
        // activity.
        ConnectObManager.getInstance().deleteObserver(this);
    }

    @Override
    public void disConnected(BleDevice device) {
        // With the flag cleared, the connect button shows the disconnect toast until a resume
        // finds a connected device again.
        isConnect = false;
        isNotifySuccess = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            //两秒内再次按返回键退出
            if (System.currentTimeMillis() - exitTime > 2000) {
                Toast.makeText(getApplicationContext(), getString(R.string.quit), Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                ActivityCollector.finishAll();
                BleManager.getInstance().destroy();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);

    }


    private void sendTime() {
        // Builds eight bytes: year high, year low, month (Calendar months start at 0, hence +1),
        // day, 24-hour hour, minute, then second and week fixed at 0. For example, 2024-03-05
        // 14:07 becomes "14 18 03 05 0e 07 00 00", which BleFrameUtil.setMowerTime wraps in a
        // frame.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        currentSelectYearHigh = (byte) (year / 100);
        currentSelectYearLow = (byte) (year % 100);
        int month = calendar.get(Calendar.MONTH);
        month = month + 1;
        currentSelectMonth = (byte) month;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        currentSelectDay = (byte) day;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        currentSelectHour = (byte) hour;
        int minute = calendar.get(Calendar.MINUTE);
        currentSelectMinute = (byte) minute;
        byte second = 0x00;
        byte week = 0x00;
        String timeHex = HexUtil.formatHexString(new byte[]{currentSelectYearHigh, currentSelectYearLow, currentSelectMonth, currentSelectDay, currentSelectHour, currentSelectMinute, second, week}, true);
        Log.i(TAG, "sendTime: " + timeHex);
        byte[] data = BleFrameUtil.setMowerTime(timeHex);
        changeState(data);
    }

}
