/*
 * Edits three mower options as pairs of yes/no buttons: stopping for rain, continuing after a
 * pause and, only when the stored robot version is 0x04, operation sound. The choices are kept in
 * optionBytes. onClick is the one place that restyles a pair and records its byte, and updateUI
 * reuses it to show values read from the device. Pressing OK turns optionBytes into a hex string
 * padded to eight bytes and sends it with bleSendFrame. queryMowerCut sends the query and creates
 * the handler that later set frames reuse.
 */
package com.zennora.dayeapp.MyFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.Constant;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;

public class MowerCutFragment extends ChildrenFragment implements View.OnClickListener {
    private Button btOk;
    /*是否因雨停止*/
    private Button rainYes, rainNo;
    /*修剪暂停后是否继续*/
    private Button cutYes, cutNo;
    /*操作是否有声音*/
    private LinearLayout llSound;
    private Button soundOk, soundNo;
    /**
     * Built while the Button fields are still null, so its slots hold nulls until setIdAndListener
     * fills them. The order must match butViewId index for index, since onClick and updateUI
     * address buttons by fixed indexes 0 to 6.
     */
    private Button[] buttons = new Button[]{
            rainYes, rainNo, cutYes, cutNo, btOk, soundOk, soundNo,
    };
    private int[] butViewId = new int[]{
            R.id.bt_rain_yes, R.id.bt_rain_no,
            R.id.bt_cut_yes, R.id.bt_cut_no,
            R.id.mower_cut_ok, R.id.bt_sound_yes, R.id.bt_sound_no,
    };
    /*三个选项的取值，按确定时发送*/
    private byte[] optionBytes = new byte[3];
    private Handler mainHandler;
    private int version;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation; it decides both whether the sound row is shown and how many
        // option bytes are sent.
        version = PreferencesUtil.getInstance(getContext()).getInt(Constant.ROBOT_VERSION_TWO, 0x00);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mower_cut, container, false);
        setIdAndListener(view);

        llSound = view.findViewById(R.id.ll_sound);
        if (version == 0x04) {
            llSound.setVisibility(View.VISIBLE);
        } else {
            llSound.setVisibility(View.GONE);
        }
        return view;
    }

    public void queryMowerCut() {
        // A new handler is made on each query and only logs which frame was written; setMowerCut
        // passes the same field, so it uses the handler from the latest query.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BleFrameUtil.MOWER_CUT_QUERY) {
                    MyLog.i("MowerCutFragment", "查询写成功");
                } else if (msg.what == BleFrameUtil.MOWER_CUT_SET) {
                    MyLog.i("MowerCutFragment", "设置写成功");
                }
            }
        };
        bleSendFrame(BleFrameUtil.queryMowerCut(), mainHandler);
    }

    /**
     * Expects at least 2 bytes, or 3 on version 0x04. Any value other than 0x01 is treated as
     * "no". Calling onClick reuses the button styling and optionBytes update.
     */
    public void updateUI(byte[] mowerCut) {
        if (mowerCut[0] == 0x01) {
            onClick(buttons[0]);
        } else {
            onClick(buttons[1]);
        }
        if (mowerCut[1] == 0x01) {
            onClick(buttons[2]);
        } else {
            onClick(buttons[3]);
        }
        if (version == 0x04) {
            if (mowerCut[2] == 0x01) {
                onClick(buttons[5]);
            } else {
                onClick(buttons[6]);
            }
        }
    }

    private void setIdAndListener(View view) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = view.findViewById(butViewId[i]);
            buttons[i].setOnClickListener(this);
        }
    }

    /**
     * Gray marks the chosen button of a pair, and its partner is reset to the normal background.
     */
    private void setGray(Button button) {
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_gray));
    }

    private void setNormal(Button button) {
        button.setBackground(getActivityParent().getDrawable(R.drawable.bt_shap_normal));
    }

    /**
     * Each yes/no case restyles both buttons of its pair so only one shows gray, and stores 0x01
     * or 0x00 in that option's slot. OK only sends and leaves every option unchanged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_rain_yes: {
                setNormal(buttons[1]);
                setGray(buttons[0]);
                optionBytes[0] = 0x01;
                break;
            }
            case R.id.bt_rain_no: {
                setGray(buttons[1]);
                setNormal(buttons[0]);
                optionBytes[0] = 0x00;
                break;
            }
            case R.id.bt_cut_yes: {
                setNormal(buttons[3]);
                setGray(buttons[2]);
                optionBytes[1] = 0x01;
                break;
            }
            case R.id.bt_cut_no: {
                setGray(buttons[3]);
                setNormal(buttons[2]);
                optionBytes[1] = 0x00;
                break;
            }
            case R.id.bt_sound_yes: {
                setNormal(buttons[6]);
                setGray(buttons[5]);
                optionBytes[2] = 0x01;
                break;
            }
            case R.id.bt_sound_no: {
                setGray(buttons[6]);
                setNormal(buttons[5]);
                optionBytes[2] = 0x00;
                break;
            }
            case R.id.mower_cut_ok: {
                setMowerCut();
                break;
            }
        }
    }

    /**
     * Each option becomes two hex digits by prefixing "0", which works because onClick only stores
     * 0 or 1. Version 0x04 sends all three options plus five zero bytes, and other versions send
     * the first two plus six, so the frame always carries eight bytes. For example, rain yes, cut
     * no and sound yes on version 0x04 give "01 00 01 00 00 00 00 00".
     */
    private void setMowerCut() {
        StringBuilder builder = new StringBuilder();
        if (version == 0x04) {
            for (int i = 0; i < optionBytes.length; i++) {
                builder.append("0")
                        .append(String.valueOf(optionBytes[i]))
                        .append(" ");
            }
        } else {
            // Stops one slot short, leaving out the sound byte, whose row is hidden on these
            // versions.
            for (int i = 0; i < optionBytes.length - 1; i++) {
                builder.append("0")
                        .append(String.valueOf(optionBytes[i]))
                        .append(" ");
            }
        }
        if (version == 0x04) {
            builder.append("00 00 00 00 00");
        } else {
            builder.append("00 00 00 00 00 00");
        }
        bleSendFrame(BleFrameUtil.setMowerCut(builder.toString()), mainHandler);
    }
}
