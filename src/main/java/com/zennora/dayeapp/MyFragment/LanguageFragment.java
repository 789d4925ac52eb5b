/*
 * Shows a picker of nineteen language names and, when the OK button is pressed, writes a
 * language-setting frame to the connected BLE device. The frame goes through the GATT service and
 * characteristic taken from the hosting SettingDetailActivity. The picker listener keeps
 * selectedStr in step with the user's choice. setLanguage maps that string back to a one-byte hex
 * code, pads it and hands it to BleFrameUtil, and changeState performs the write. queryLanguage
 * sends a query frame over the same write path, and updateUI moves the picker to a given index.
 * onCreate must run before any write, because it fills the device and GATT fields.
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
import com.zennora.dayeapp.Weight.PickValueView;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

public class LanguageFragment extends Fragment implements PickValueView.onSelectedChangeListener {
    private static final String TAG = "LanguageFragment";

    private PickValueView languagePick;
    /**
     * Localized name of the language currently chosen; set by initLanguage and onSelected, and
     * compared against the string resources in setLanguage.
     */
    private String selectedStr;
    /*ble相关*/
    private SettingDetailActivity activityParent;
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    private Button mOkbt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the fragment to be attached to a SettingDetailActivity; the device,
        // service and characteristic are captured once here and are not re-read later.
        activityParent = (SettingDetailActivity) getActivity();
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_layout, container, false);
        languagePick = view.findViewById(R.id.language_pick);
        languagePick.setOnSelectedChangeListener(this);
        // Preselects index 1, the German entry, so selectedStr holds a value before the first OK
        // press.
        updateUI(1);
        mOkbt = view.findViewById(R.id.bt_language_ok);
        mOkbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLanguage();
            }
        });
        return view;
    }

    /**
     * Builds the hex string for the language frame. The code is the two-digit hex form of the
     * language's position in initLanguage's list: English at index 0 gives "00", Finnish at index
     * 10 gives "0a" and Italian at index 18 gives "12". Seven "00" bytes are then appended, so
     * German yields "01 00 00 00 00 00 00 00", eight bytes in all.
     */
    private void setLanguage() {
        StringBuilder stringBuilder = new StringBuilder();
        // Matching is done against the current locale's strings, so selectedStr has to come from
        // the same resources that filled the picker.
        if (selectedStr.equals(getString(R.string.language_English))) {
            stringBuilder.append("00 ");
        } else if (selectedStr.equals(getString(R.string.language_German))) {
            stringBuilder.append("01 ");
        } else if (selectedStr.equals(getString(R.string.language_Danish))) {
            stringBuilder.append("02 ");
        } else if (selectedStr.equals(getString(R.string.language_Czech))) {
            stringBuilder.append("03 ");
        } else if (selectedStr.equals(getString(R.string.language_Sloan))) {
            stringBuilder.append("04 ");
        } else if (selectedStr.equals(getString(R.string.language_Polish))) {
            stringBuilder.append("05 ");
        } else if (selectedStr.equals(getString(R.string.language_Hungarian))) {
            stringBuilder.append("06 ");
        } else if (selectedStr.equals(getString(R.string.language_Russian))) {
            stringBuilder.append("07 ");
        } else if (selectedStr.equals(getString(R.string.language_French))) {
            stringBuilder.append("08 ");
        } else if (selectedStr.equals(getString(R.string.language_Bulgarian))) {
            stringBuilder.append("09 ");
        } else if (selectedStr.equals(getString(R.string.language_Finnish))) {
            stringBuilder.append("0a ");
        } else if (selectedStr.equals(getString(R.string.language_Dutch))) {
            stringBuilder.append("0b ");
        } else if (selectedStr.equals(getString(R.string.language_Lithuanian))) {
            stringBuilder.append("0c ");
        } else if (selectedStr.equals(getString(R.string.language_Romanian))) {
            stringBuilder.append("0d ");
        } else if (selectedStr.equals(getString(R.string.language_Norwegian))) {
            stringBuilder.append("0e ");
        } else if (selectedStr.equals(getString(R.string.language_Portuguese))) {
            stringBuilder.append("0f ");
        } else if (selectedStr.equals(getString(R.string.language_Swedish))) {
            stringBuilder.append("10 ");
        } else if (selectedStr.equals(getString(R.string.language_Spanish))) {
            stringBuilder.append("11 ");
        } else if (selectedStr.equals(getString(R.string.language_Italian))) {
            stringBuilder.append("12 ");
        }
        String language = stringBuilder.append("00 00 00 00 00 00 00").toString();
        changeState(BleFrameUtil.setLanguage(language));
    }

    /**
     * Thin wrapper over initLanguage; languageIndex must lie between 0 and 18, or the array access
     * throws.
     */
    public void updateUI(int languageIndex) {
        initLanguage(languageIndex);
    }

    /**
     * Only writes the query frame; this fragment registers no read or notify callback of its own.
     */
    public void queryLanguage() {
        MyLog.i(TAG, "queryLanguage: ");
        changeState(BleFrameUtil.queryLanguage());
    }

    /**
     * Rebuilds the list from string resources on each call. The order here defines the hex codes
     * used in setLanguage, so reordering entries means changing both places together.
     */
    private void initLanguage(int position) {
        String[] languages = new String[]{
                getString(R.string.language_English),
                getString(R.string.language_German),
                getString(R.string.language_Danish),
                getString(R.string.language_Czech),
                getString(R.string.language_Sloan),
                getString(R.string.language_Polish),
                getString(R.string.language_Hungarian),
                getString(R.string.language_Russian),
                getString(R.string.language_French),
                getString(R.string.language_Bulgarian),
                getString(R.string.language_Finnish),
                getString(R.string.language_Dutch),
                getString(R.string.language_Lithuanian),
                getString(R.string.language_Romanian),
                getString(R.string.language_Norwegian),
                getString(R.string.language_Portuguese),
                getString(R.string.language_Swedish),
                getString(R.string.language_Spanish),
                getString(R.string.language_Italian),
        };
        // selectedStr is set directly so it matches the shown value without depending on a
        // selection callback.
        languagePick.setValueData(languages, languages[position]);
        selectedStr = languages[position];
    }

    @Override
    public void onSelected(PickValueView pickValueView, Object selectedValue, Object selectedValue1, Object selectedValue2, Object selectedValue3, Object selectedValue4) {
        // Only the first value is used, and the cast assumes the picker holds the String array
        // passed in initLanguage.
        selectedStr = (String) selectedValue;
        MyLog.i(TAG, "onSelected: " + selectedStr);
    }

    /**
     * Writes only while the device is connected; otherwise the frame is logged and dropped without
     * user feedback. Failures reported by the callback and exceptions thrown while issuing the
     * write, for example from a null service or characteristic, both show the same failure toast.
     */
    private void changeState(byte[] sendByte) {
        MyLog.i(TAG, "sendByte: " + HexUtil.formatHexString(sendByte, true));
        if (BleManager.getInstance().isConnected(mBleDevice)) {
            try {
                BleManager.getInstance().write(
                        mBleDevice,
                        bluetoothGattService.getUuid().toString(),
                        bluetoothGattCharacteristic.getUuid().toString(),
                        sendByte,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess() {
                                MyLog.i(TAG, "onWriteSuccess: ");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                MyLog.i(TAG, "onWriteFailure: " + exception.getDescription());
                                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            } catch (Exception e) {
                Toast.makeText(activityParent, R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
