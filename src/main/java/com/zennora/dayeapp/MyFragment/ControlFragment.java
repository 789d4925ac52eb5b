/*
 * Turns button presses on a mower control screen into BLE command frames and shows alert replies
 * as dialogs. onResume copies the device, GATT service and characteristic from the host
 * FragCollectionActivity. MListener needs all three before it does anything; it then switches the
 * host's page, writes a BleFrameUtil frame through changeState, or does both. As a DataOb observer
 * registered between view creation and view destruction, dataChange receives incoming frames and,
 * for alert replies, decodes a timestamp and an alert code into showAlertDialog.
 */
package com.zennora.dayeapp.MyFragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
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
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.Ob.DataOb;
import com.zennora.dayeapp.Ob.DataObManger;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

public class ControlFragment extends Fragment implements DataOb {
    private static final String TAG = "ControlFragment";
    /**
     * Device and GATT handles stay null until onResume copies them from the host, and the click
     * handler ignores every button while any of them is null.
     */
    private BleDevice mBleDevice;
    private Button mStart, mStop, mTime, mSetting,mManuallyControl;
    /**
     * Public so that InfoFragment.showAlertBt can hide or show this button from outside, based on
     * the stored mower version.
     */
    public Button mAlerts;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;
    private FragCollectionActivity activityParent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a FragCollectionActivity or this cast throws ClassCastException; the
        // host supplies the BLE handles and the page switching.
        activityParent = (FragCollectionActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_layout, container, false);
        MListener mlistener = new MListener();
        mStart = view.findViewById(R.id.bt_start);
        mStop = view.findViewById(R.id.bt_stop);
        mAlerts = view.findViewById(R.id.bt_alerts);
        mSetting=view.findViewById(R.id.bt_setting);
        mTime = view.findViewById(R.id.bt_time);
        mManuallyControl=view.findViewById(R.id.bt_manually_control);
        mStart.setOnClickListener(mlistener);
        mStop.setOnClickListener(mlistener);
        mAlerts.setOnClickListener(mlistener);
        mSetting.setOnClickListener(mlistener);
        mTime.setOnClickListener(mlistener);
        mManuallyControl.setOnClickListener(mlistener);
        // Registered on every view creation and removed in onDestroyView.
        DataObManger.getInstance().addObserver(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DataObManger.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These are refreshed on each resume, so handles changed in the host while this fragment
        // was paused are picked up before the next click.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    private class MListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // This check also blocks the navigation buttons, so even a page change needs a device,
            // a service and a characteristic.
            if (mBleDevice == null || bluetoothGattService == null || bluetoothGattCharacteristic == null)
                return;
            switch (v.getId()) {
                case R.id.bt_start:
                    // Start is the only command that asks for confirmation first. The frame is
                    // written only from the positive button, and the negative button's null
                    // listener just closes the dialog.
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.ble_tips)
                            .setMessage(R.string.dialog_go_to_work)
                            .setPositiveButton(R.string.dialog_positive_bt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeState(BleFrameUtil.mowerStart());
                                }
                            })
                            .setNegativeButton(R.string.dialog_negative_bt, null);
                    builder.show();
                    break;
                case R.id.bt_stop:
                    changeState(BleFrameUtil.mowerStop());
                    break;
                case R.id.bt_setting:
                    activityParent.changePage(2);
                    break;
                case R.id.bt_time:
                    activityParent.changePage(5);
                    changeState(BleFrameUtil.queryRobotTime());
                    break;
                case R.id.bt_alerts:
                    // No dialog opens here; the alert reply comes back through dataChange, which
                    // builds the dialog.
                    changeState(BleFrameUtil.queryAlert());
                    break;
                case R.id.bt_manually_control:
                    activityParent.changePage(4);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a frame to the characteristic copied in onResume, and returns without any message
     * when the device is not connected. A failure reported by the callback and an exception thrown
     * while starting the write, such as from a null handle, both end in the same failure toast.
     */
    private void changeState(byte[] msg) {
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        msg,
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
    public void dataChange(byte[]value) {
        // Only alert reply frames are handled; all others are ignored by this observer.
        if(BleFrameUtil.getReturnFrameType(value)==BleFrameUtil.ALERT){
            try {
                // The dialog payload comes from BleFrameUtil.getDataField(), not from value
                // itself. Parse errors, such as a payload shorter than eight bytes, are caught and
                // printed instead of crashing the app.
                showAlertDialog(BleFrameUtil.getDataField());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the alert dialog with a centered custom title (timestamp) and body (alert text). A
     * null title from alertTime() leaves the title view empty.
     */
    private void showAlertDialog(byte[] msg){
        String titleStr=alertTime(msg);
        String messageStr=alertText(msg);

        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setText(titleStr);
        title.setTextSize(25);

        TextView message = new TextView(getContext());
        message.setGravity(Gravity.CENTER);
        message.setText(messageStr);
        message.setTextSize(20);
        AlertDialog alertDialog= new AlertDialog.Builder(getContext()).create();
        alertDialog.setCustomTitle(title);
        alertDialog.setView(message);
        // The dialog is created before its button is set so that the listener can capture it and
        // cancel it itself.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.positive_bt), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    private String alertTime(byte[] msg){
        // formatHexString with a space separator gives one two-character hex token per byte, so
        // m[i] is byte i; bytes 0 to 6 hold the timestamp.
        String [] m= HexUtil.formatHexString(msg,true).split(" ");
        int [] d={
                Integer.parseInt(m[0],16),
                Integer.parseInt(m[1],16),
                Integer.parseInt(m[2],16),
                Integer.parseInt(m[3],16),
                Integer.parseInt(m[4],16),
                Integer.parseInt(m[5],16),
                Integer.parseInt(m[6],16)
        };
        // The year is big-endian over two bytes, so 0x01 0x02 gives 1*256+2 = 258. Month and day
        // stay unpadded, while hour, minute and second are padded to two digits, so 9 becomes
        // "09".
        String year=String.valueOf(d[0]*256+d[1]);
        String month=String.valueOf(d[2]);
        String day=String.valueOf(d[3]);
        String hour=padTwoDigits(d[4]);
        String minute=padTwoDigits(d[5]);
        String sec=padTwoDigits(d[6]);
        String timestamp=year+"-"+month+"-"+day+" "+hour+":"+minute+":"+sec;
        // When hour, minute and second each equal 32, the method returns null and the dialog title
        // stays empty, whatever the date bytes hold.
        if(hour.equals("32")&&minute.equals("32")&&sec.equals("32")){
            return null;
        }else {
            return timestamp;
        }
    }

    private String alertText(byte[] msg) {
        String [] hexBytes=HexUtil.formatHexString(msg,true).split(" ");
        // Byte 7 selects the alert string, and any code not listed falls back to alert_no.
        int alertCode=Integer.parseInt(hexBytes[7],16);
        switch (alertCode){
            case 66:return getResources().getString(R.string.alert_b);
            case 67:return getResources().getString(R.string.alert_c);
            case 112:return getResources().getString(R.string.alert_p);
            case 82:return getResources().getString(R.string.alert_r);
            case 83:return getResources().getString(R.string.alert_s);
            case 84:return getResources().getString(R.string.alert_t);
            case 77:return getResources().getString(R.string.alert_m);
            case 88:return getResources().getString(R.string.alert_x);
            case 78:return getResources().getString(R.string.alert_n);
            case 76:return getResources().getString(R.string.alert_l);
            default:return getResources().getString(R.string.alert_no);
        }
    }

    /**
     * Inputs here come from single bytes in the range 0 to 255, so at most one zero is prepended:
     * 5 becomes "05" and 12 stays "12".
     */
    public String padTwoDigits(int n){
        if (n>=10){
            return String.valueOf(n);
        }
        return "0"+String.valueOf(n);
    }

    /**
     * Reads three big-endian 32-bit second counts from bytes 0-3, 4-7 and 8-11 and lists them as
     * formatted durations. Masking each byte with 0xFF stops Java's signed bytes from
     * sign-extending into the higher bits. The item listener is empty, so picking a row only
     * closes the list.
     */
    private void showListDialog(byte[] msg) {
        int d1=msg[0]&0xFF;
        int d2=msg[1]&0xFF;
        int d3=msg[2]&0xFF;
        int d4=msg[3]&0xFF;
        int d5=msg[4]&0xFF;
        int d6=msg[5]&0xFF;
        int d7=msg[6]&0xFF;
        int d8=msg[7]&0xFF;
        int d9=msg[8]&0xFF;
        int d10=msg[9]&0xFF;
        int d11=msg[10]&0xFF;
        int d12=msg[11]&0xFF;
        // For bytes 00 01 5F CD, walkTime is 0x15FCD = 90061 seconds.
        int walkTime=(d1<<24)|(d2<<16)|(d3<<8)|d4;
        String wt=intToString(walkTime);
        int bladeTime=
                (d5<<24)
                        |(d6<<16)
                        |(d7<<8)
                        |d8;
        String bt=intToString(bladeTime);
        int worTime=(d9<<24)
                |(d10<<16)
                |(d11<<8)
                |d12;
        String wkt=intToString(worTime);

        final String[] items = {
                getString(R.string.robot_walk_motor)+"                " + wt,
                getString(R.string.robot_Blade_motor)+"                " + bt,
                getString(R.string.robot_work)+"                " + wkt};
        AlertDialog.Builder listDialog = new AlertDialog.Builder(getContext());
        listDialog.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        listDialog.show();
    }

    /**
     * Splits a second count into days, hours, minutes and seconds, each padded to at least two
     * digits. For example, 90061 = 86400 + 3600 + 60 + 1 gives "01d 01h 01m 01s". Days are not
     * capped, so large counts produce more than two day digits.
     */
    private String intToString(int time) {
        int day=time/60/60/24;
        int hour=time/60/60%24;
        int minute=time/60%60;
        int second=time%60;

        String d=day<10?"0"+day:String.valueOf(day);
        String h=hour<10?"0"+hour:String.valueOf(hour);
        String m=minute<10?"0"+minute:String.valueOf(minute);
        String s=second<10?"0"+second:String.valueOf(second);

        return d+"d "+h+"h "+m+"m "+s+"s";
    }
}
