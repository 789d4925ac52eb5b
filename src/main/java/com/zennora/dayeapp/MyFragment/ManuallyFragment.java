/*
 * Drives a mower by hand over BLE. While pressed, each of the four direction buttons sends a blade
 * command at once and a movement command 700 ms later, and it sends a stop command when released.
 * Two plain buttons send a force-stop or a go-to-work frame immediately. Every frame goes through
 * changeState, which writes to the GATT service and characteristic that onResume copies from the
 * hosting FragCollectionActivity. Delayed sends are queued as ChangeStateRunnable objects on a
 * main-thread Handler. The press and release timestamps, shared between the touch listener and
 * stop, decide how long the stop frame waits.
 */
package com.zennora.dayeapp.MyFragment;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

public class ManuallyFragment extends Fragment {
    private static final String TAG = "ManuallyFragment";
    /**
     * Bound to the main looper, so every timed frame runs on the UI thread, and frames with equal
     * due times run in posting order.
     */
    private Handler handler;

    private FragCollectionActivity activityParent;

    /*当前的方向键开始时间*/
    private long pressDownTime;
    /**
     * Release time of the latest direction press; stop compares it with pressDownTime to get the
     * hold duration.
     */
    private long pressUpTime;
    /*BLE相关*/
    private BleDevice mBleDevice;
    private BluetoothGattService bluetoothGattService;
    private BluetoothGattCharacteristic bluetoothGattCharacteristic;

    private ImageButton controlLeft, controlRight, controlBottom, controlTop;
    private Button btForceStop, btGoTowork;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityParent = (FragCollectionActivity) getActivity();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_manually_layout, container, false);
        controlLeft = view.findViewById(R.id.control_left);
        controlLeft.setOnTouchListener(myTouchListener);
        controlRight = view.findViewById(R.id.control_right);
        controlRight.setOnTouchListener(myTouchListener);
        controlBottom = view.findViewById(R.id.control_bottom);
        controlBottom.setOnTouchListener(myTouchListener);
        controlTop = view.findViewById(R.id.control_top);
        controlTop.setOnTouchListener(myTouchListener);
        btForceStop = view.findViewById(R.id.bt_stop_force);
        btForceStop.setOnClickListener(mClickListener);
        btGoTowork = view.findViewById(R.id.bt_goto_work_manually);
        btGoTowork.setOnClickListener(mClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The BLE handles are refreshed on every resume, so values changed on the activity while
        // paused are picked up; before the first onResume they are still null.
        mBleDevice = activityParent.getBleDevice();
        bluetoothGattService = activityParent.getBluetoothGattService();
        bluetoothGattCharacteristic = activityParent.getCharacteristic();
    }

    /*方向键按下时发送移动指令，松开时发送停止指令*/
    private View.OnTouchListener myTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent motionEvent) {
            // getAction includes pointer bits for multi-touch events; only plain single-finger
            // DOWN, and UP or CANCEL, are handled.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // Recorded before any frame is posted so stop can measure how long the button
                    // was held.
                    pressDownTime = System.currentTimeMillis();
                    // Only the four direction buttons use this listener; any other id sends
                    // nothing.
                    switch (v.getId()) {
                        case R.id.control_left: {
                            goLeft();
                            break;
                        }
                        case R.id.control_right: {
                            goRight();
                            break;
                        }
                        case R.id.control_bottom: {
                            goBack();
                            break;
                        }
                        case R.id.control_top: {
                            goStraight();
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // CANCEL is handled like UP, so a gesture taken over elsewhere still ends with
                    // a stop frame.
                    pressUpTime = System.currentTimeMillis();
                    switch (v.getId()) {
                        case R.id.control_left:
                        case R.id.control_right:
                        case R.id.control_bottom:
                        case R.id.control_top: {
                            stop();
                            break;
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the button's own touch handling
            // still runs.
            return false;
        }
    };

    /**
     * Even with a delay of 0, start-blade runs on a later pass of the message loop rather than
     * inline; the turn frame follows 700 ms later.
     */
    private void goLeft() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),
                0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerLeft()),
                700);
    }

    private void goRight() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),
                0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerRight()),
                700);
    }

    private void goStraight() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStartBlade()),
                0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStraight()),
                700);
    }

    /**
     * Unlike the other three directions, reversing stops the blade first and then sends the back
     * command.
     */
    private void goBack() {
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerStopBlade()),
                0);
        handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerBack()),
                700);
    }

    /**
     * Picks when to send the stop frame from the hold duration. A hold over 1400 ms sends it at
     * once; a shorter one delays it 1400 ms past release. For a 500 ms tap, the move frame goes
     * out 700 ms after the press and the stop 1900 ms after it, so the stop still follows the
     * move. For a 2000 ms hold, the move went out long before and the stop is sent immediately.
     */
    private void stop() {
        long time = Math.abs(pressUpTime - pressDownTime);
        if (time > 1400) {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()),
                    0);
        } else {
            handler.postDelayed(new ChangeStateRunnable(BleFrameUtil.mowerControlStop()),
                    1400);
        }
    }

    /**
     * Wraps one frame so it can be queued on the handler; the bytes are built when the command is
     * scheduled, not when it runs.
     */
    private class ChangeStateRunnable implements Runnable {
        private byte[] sendByte;

        public ChangeStateRunnable(byte[] sendByte) {
            this.sendByte = sendByte;
        }

        @Override
        public void run() {
            changeState(sendByte);
        }
    }

    /**
     * These two buttons skip the handler and write at once, with no blade step or delay.
     */
    private Button.OnClickListener mClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_stop_force: {
                    changeState(BleFrameUtil.mowerForceStop());
                    break;
                }
                case R.id.bt_goto_work_manually: {
                    changeState(BleFrameUtil.goToWork());
                    break;
                }

            }
        }
    };

    /**
     * Nothing is sent while disconnected. Callback failures and exceptions thrown while issuing
     * the write both show the failure toast.
     */
    private void changeState(byte[] sendByte) {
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
                                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.label_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
