/*
 * Lets the user change the four-digit PIN held by a connected device. The confirm button checks
 * the three text fields against the PIN cached in MainActivity.sPinNumString, then sends a frame
 * with the old and new digits over BLE through bleSendFrame. The write itself is only logged. The
 * device's reply arrives later through pinSetNotify, which on success updates MainActivity's
 * cached PIN text and bytes, saves the text to SharedPreferences and closes the host activity.
 */
package com.zennora.dayeapp.MyFragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

/**
 * 设置PIN码
 */
public class PinSetFragment extends ChildrenFragment {

    private static final String TAG = "PinSetFragment";
    private Button pinSetButton;
    private EditText pinRepeat;
    private EditText oldPinInput;
    private EditText newPinInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Mower types whose name begins with SIMPLE get a separate layout with its own view ids,
        // and both branches bind the same four fields and the same listener. The name must have at
        // least six characters, or substring throws StringIndexOutOfBoundsException.
        if (FragCollectionActivity.mowerType.name().substring(0, 6).equals("SIMPLE")) {
            View view = inflater.inflate(R.layout.pin_set_simple_layout, container, false);
            oldPinInput = view.findViewById(R.id.et_old_pin_simple);
            newPinInput = view.findViewById(R.id.et_new_pin_simple);
            pinRepeat = view.findViewById(R.id.et_new_pin_repeat_simple);
            pinSetButton = view.findViewById(R.id.bt_set_pin_ok_simple);
            pinSetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setNewPin();
                }
            });
            return view;
        }
        View view = inflater.inflate(R.layout.pin_set_layout, container, false);
        oldPinInput = view.findViewById(R.id.et_old_pin);
        newPinInput = view.findViewById(R.id.et_new_pin);
        pinRepeat = view.findViewById(R.id.et_new_pin_repeat);
        pinSetButton = view.findViewById(R.id.bt_set_pin_ok);
        pinSetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNewPin();
            }
        });
        return view;
    }

    /**
     * 针对收到的nofity进行处理
     */
    public void pinSetNotify(byte[] state) {
        // A zero first byte means success. The array must then hold at least eight bytes, since
        // bytes 4 to 7 are copied into MainActivity.spinNumByte.
        if (state[0] == 0x00) {
            //pin设置成功
            for (int i = 0; i < 4; i++) {
                MainActivity.spinNumByte[i] = state[i + 4];
            }
            // The new PIN is read back from the input field, not from the reply, so the field must
            // still hold the value that was sent.
            MainActivity.sPinNumString = newPinInput.getText().toString();
            //存储PIN码，持久化存储
            storePIN(MainActivity.sPinNumString);

            Toast.makeText(getContext(), "Password modified successfully", Toast.LENGTH_SHORT).show();
            getActivityParent().finish();
        } else {
            Toast.makeText(getContext(), "Sorry! PIN set failed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将设置成功的新PIN码持久化存储。
     */
    public void storePIN(String pin) {
        // Writes key PinNumString in the private Pin preferences file. apply saves to disk in the
        // background, so this returns before the write is done.
        SharedPreferences preference = getActivityParent().getSharedPreferences("Pin",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("PinNumString", pin);
        editor.apply();
    }

    private void setNewPin() {
        if (checkFormat()) {
            // The handler only logs when the message code is PIN_SET; the device's answer comes
            // later through pinSetNotify.
            Handler sendHandle = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == BleFrameUtil.PIN_SET) {
                        MyLog.i(TAG, "设置pin命令发送成功");
                    }
                }
            };
            //制作设置PIN的command,
            //向BLE写入
            bleSendFrame(transPinFrame(), sendHandle);
        }
    }

    /**
     * Each digit character becomes "0" plus that character plus a space, old PIN first and then
     * the new one. For old 1234 and new 5678 this gives "01 02 03 04 05 06 07 08 " with a trailing
     * space, which BleFrameUtil.setPin turns into the frame.
     */
    private byte[] transPinFrame() {
        StringBuilder sb = new StringBuilder();
        char[] chars = MainActivity.sPinNumString.toCharArray();
        for (char c : chars) {
            sb.append("0" + c + " ");
        }
        char[] newPins = newPinInput.getText().toString().toCharArray();
        for (char c : newPins) {
            sb.append("0" + c + " ");
        }
        return BleFrameUtil.setPin(sb.toString());
    }

    /**
     * 对新PIN码格式进行检查
     *
     * @return true if correct format else false.
     */
    private boolean checkFormat() {
        //输入的内容为4个数字
        String newPin = newPinInput.getText().toString();
        // matches tests the whole string, so only exactly four digits pass. A mismatched repeat
        // falls through to the same four-numbers message; only a wrong old PIN gets its own
        // message.
        if (newPin.matches("\\d{4}")) {
            //repeat新pin
            if (pinRepeat.getText().toString().equals(newPin)) {
                String oldPin = oldPinInput.getText().toString();
                if (oldPin.equals(MainActivity.sPinNumString)) {
                    return true;
                }
                Toast.makeText(getContext(), "oldPin error", Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        Toast.makeText(getContext(), "PinCode is restricted to 4 numbers", Toast.LENGTH_SHORT).show();
        return false;
    }

}
