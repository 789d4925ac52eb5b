/*
 * Keeps a seven-day work schedule, with one start hour and a count of hours per day, shows it in a
 * list, and exchanges it with a device over BLE as two frames. Tapping a row opens a bottom popup
 * picker, and its selection is held in saveStartTime and saveWorkTime until Done writes it into
 * the list. Done and the send button both turn the whole list into two hex frames and write the
 * first on a worker thread. The handler built in queryWorkTime sends the second frame once the
 * first write succeeds. Replies are parsed back into the list by transformToListFirst for Monday
 * to Thursday, and by updateUI through transformToListSecond for Friday to Sunday. queryWorkTime
 * must run before any send, since it is the only place mainHandler is assigned.
 */
package com.zennora.dayeapp.MyFragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.ViewAdapter.WorkTime;
import com.zennora.dayeapp.ViewAdapter.WorkTimeAdapter;
import com.zennora.dayeapp.Weight.PickValueViewOld;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

import java.util.ArrayList;

public class WorkingTimeOldFragment extends ChildrenFragment implements PickValueViewOld.onSelectedChangeListener {

    private static final String TAG = "WorkingTimeFragment";
    private Handler mainHandler;
    /**
     * Seven rows in Monday-to-Sunday order, created in onCreate; frame building and reply parsing
     * both rely on that order.
     */
    private ArrayList<WorkTime> workTimeList;
    private ListView listView;
    private TextView timeView;
    private TextView hourView;
    private WorkTimeAdapter mWorkTimeAdapter;
    private PopupWindow popupWindow;
    private View popupview;
    private PickValueViewOld pickValues;
    private RelativeLayout layoutBottom;
    /**
     * Row being edited; a list tap sets it, and onSelected overwrites it when the picker's day
     * column changes, so Done may update a different row than the one tapped.
     */
    private int currentClickIndex;
    private Button sendButton;
    private StringBuilder workStartTime;
    private StringBuilder workHours;
    private String[] week;
    private TextView popDone;
    /**
     * The two frames from the last assembleToFrame: index 0 is written at once, and index 1 is
     * written by the handler after the first write succeeds.
     */
    private byte[][] setWorkTimeByte;
    /**
     * Pending picker values for the current row; null means nothing has been selected since the
     * popup opened.
     */
    private String saveStartTime;
    private String saveWorkTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workStartTime = new StringBuilder();
        workHours = new StringBuilder();
        // Rows exist before any view is built, so updateUI can parse a reply even before
        // onCreateView runs; it then skips only the adapter refresh.
        initWorkTime();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.working_time_layout, container, false);
        // The popup layout is inflated once and reused by each PopupWindow that showPicker
        // creates.
        popupview = inflater.inflate(R.layout.working_time_popup_old, container, false);
        pickValues = popupview.findViewById(R.id.work_time_pick);
        popDone = popupview.findViewById(R.id.pop_done);
        popDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // currentClickIndex may have been moved by onSelected to the day chosen in the
                    // picker, so this is the row the picker shows.
                    WorkTime workTime = mWorkTimeAdapter.getItem(currentClickIndex);
                    // saveStartTime is cleared when a row opens and stays null until the picker
                    // reports a selection; without one, the list is sent unchanged.
                    if (saveStartTime != null) {
                        workTime.setWorkHours(saveWorkTime);
                        workTime.setStartTime(saveStartTime);
                        mWorkTimeAdapter.notifyDataSetChanged();
                    }
                    try {
                        // The whole list is encoded, not just the edited row; if a day is out of
                        // range, the error appears in a toast, nothing is sent and Done stays
                        // enabled.
                        setWorkTimeByte = assembleToFrame(workTimeList);
                    } catch (Exception e) {
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Only the first frame goes out here; Done stays disabled until the handler
                    // reports the write result.
                    setWorkTime(setWorkTimeByte[0]);
                    popDone.setEnabled(false);


            }
        });
        listView = rootView.findViewById(R.id.work_time_list);
        // Gives the picker default data before any row is tapped; showPicker reconfigures it with
        // the tapped row's values.
        initNumpick("Mon", "AM 0:00", "0 Hours");
        mWorkTimeAdapter = new WorkTimeAdapter(getContext(), workTimeList);
        layoutBottom = rootView.findViewById(R.id.work_time_bottom);
        listView.setAdapter(mWorkTimeAdapter);
        listView.setDivider(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentClickIndex = position;
                timeView = view.findViewById(R.id.work_time);
                hourView = view.findViewById(R.id.work_hours);
                timeView.setTextColor(getResources().getColor(R.color.itemSelect));
                hourView.setTextColor(getResources().getColor(R.color.itemSelect));
                // Position maps straight to a day name because the list always holds the seven
                // days in Monday order; the picker's day column uses names without the colon.
                String[] week = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
                showPicker(week[position], timeView.getText().toString(), hourView.getText().toString());
            }
        });
        sendButton = rootView.findViewById(R.id.bt_sendWorkTime);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    setWorkTimeByte = assembleToFrame(workTimeList);
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                setWorkTime(setWorkTimeByte[0]);
                // Disabled so a second send cannot start while frames are being written; a write
                // failure or a setting success re-enables it.
                sendButton.setEnabled(false);


            }
        });


        return rootView;
    }

    /**
     * Builds the main-thread handler that receives write results for this query and for every
     * later setting frame, then sends the query frame with it.
     */
    public void queryWorkTime() {
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MyLog.i("mainHandler", "WorkingTimeFragment");
                switch (msg.what) {
                    // A failed write re-enables both buttons, so the send can be retried.
                    case WRITE_FAILED_MSG:
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        MyLog.i(TAG, "收到写失败消息");
                        break;
                    case BleFrameUtil.WORK_TIME_QUERY:
                        MyLog.i(TAG, "收到查询写成功消息");
                        break;
                    // WORK_TIME_SETTING1 and WORK_TIME_SETTING2 mark the first and second setting
                    // frames being written; only after the first succeeds is the second frame sent,
                    // so the two frames always go out in order.
                    case BleFrameUtil.WORK_TIME_SETTING1:
                        MyLog.i(TAG, "收到设置第一条写成功消息");
                        try {
                            // Pauses the main thread for 500 ms before the second frame, and again
                            // before the buttons are re-enabled.
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // setWorkTimeByte still holds the frames from the last Done or send tap,
                        // so the second half matches the first one just written.
                        setWorkTime(setWorkTimeByte[1]);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        break;
                    case BleFrameUtil.WORK_TIME_SETTING2:
                        MyLog.i(TAG, "收到设置第二条写成功消息");

                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        MyLog.i(TAG, "收到设置第二条写成功消息");
                        break;
                    default:
                        break;

                }

            }
        };
        bleSendFrame(BleFrameUtil.queryWorkTime(), mainHandler);
    }

    public void updateUI(byte[] value) {
        // Treats the reply it gets as the second frame and fills Friday to Sunday; the null check
        // covers a reply that arrives before onCreateView.
        transformToListSecond(value);
        if (mWorkTimeAdapter != null) {
            mWorkTimeAdapter.notifyDataSetChanged();
        }
    }

    private void initWorkTime() {
        workTimeList = new ArrayList<>();
        // Labels end with a colon; transformToFrame matches "Thu:" to place the split between the
        // two frames, so changing the label would lose the split.
        week = new String[]{"Mon:", "Tue:", "Wed:", "Thu:", "Fri:", "Sat:", "Sun:"};
        for (int i = 0; i < 7; i++) {
            WorkTime workTime = new WorkTime();
            workTime.setDayOfWeek(week[i]);
            workTime.setStartTime("AM 0:00");
            workTime.setWorkHours("0 Hours");
            workTimeList.add(workTime);
        }

    }

    private void initNumpick(String day, String startTime, String workHours) {
        String[] days = new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
        String[] startTimes = new String[24];
        // Index i holds AM i and index i + 12 holds PM i, so "PM 0:00" stands for hour 12 and the
        // 24 entries cover hours 0 to 23 in order.
        for (int i = 0; i < 12; i++) {
            startTimes[i] = "AM " + String.valueOf(i) + ":00";
            startTimes[i + 12] = "PM " + String.valueOf(i) + ":00";
        }
        // Work hours run from 0 to 24, so a start of "AM 0:00" can cover a full day.
        String[] workHourValues = new String[25];
        for (int i = 0; i < 25; i++) {
            workHourValues[i] = i + " Hours";
        }
        pickValues.setValueData(days, day, startTimes, startTime, workHourValues, workHours);
        pickValues.setTitle(getString(R.string.pickview_title_name_day), getString(R.string.label_start), getString(R.string.pickview_title_name_hours));
        pickValues.setOnSelectedChangeListener(this);

    }

    private void showPicker(String day, String startTime, String workHours) {
        sendButton.setEnabled(true);
        popDone.setEnabled(true);
        // Cleared so that pressing Done without touching the picker sends the list unchanged,
        // rather than reusing the previous row's selection.
        saveStartTime = null;
        initNumpick(day, startTime, workHours);
        // The popup takes the height of the bottom layout; the height is 0 if that layout is
        // missing or has not been measured yet.
        int height = 0;
        if (layoutBottom != null) {
            height = layoutBottom.getHeight();
        }
        popupWindow = new PopupWindow(popupview, ViewGroup.LayoutParams.MATCH_PARENT, height);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.take_time_anim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //设置popupWindow显示的位置，参数依次是参照View，对齐方式，x轴的偏移量，y轴的偏移量

        popupWindow.showAtLocation(popupview, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        //弹窗显示时调暗背景
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // The dimming is undone in the dismiss listener below, which also turns the tapped row's
        // text back to black.
        lp.alpha = 0.8f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MyLog.i(TAG, "onDismiss: ");
                // timeView and hourView are the row views from the last tap, so only that row is
                // reset.
                timeView.setTextColor(getResources().getColor(R.color.black));
                hourView.setTextColor(getResources().getColor(R.color.black));

                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.alpha = 1f;
                getActivity().getWindow().setAttributes(lp);
            }
        });


    }

    @Override
    public void onSelected(PickValueViewOld picker, Object day, Object startTime, Object workHour) {
        // Day names arrive without the colon, as in the picker's day column; an unmatched value
        // leaves currentClickIndex unchanged.
        switch ((String) day) {
            case "Mon":
                currentClickIndex = 0;
                break;
            case "Tue":
                currentClickIndex = 1;
                break;
            case "Wed":
                currentClickIndex = 2;
                break;
            case "Thu":
                currentClickIndex = 3;
                break;
            case "Fri":
                currentClickIndex = 4;
                break;
            case "Sat":
                currentClickIndex = 5;
                break;
            case "Sun":
                currentClickIndex = 6;
                break;
            default:
                break;
        }
        // Values stay as picker strings such as "PM 5:00" and "8 Hours", and are copied into the
        // row only when Done is pressed.
        saveStartTime = (String) startTime;
        saveWorkTime = (String) workHour;
        MyLog.i(TAG, "onSelected: " + day + "----" + workHour + "----" + startTime);

    }

    private void setWorkTime(byte[] setTime) {
        // Starts a new thread for each frame; the write result comes back through mainHandler.
        new Thread(new sendTimeFrameRunnable(setTime, mainHandler)).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private byte[][] assembleToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        // transformToFrame yields two strings of space-separated hex bytes, which
        // BleFrameUtil.setWorkTimeOld turns into the two frames.
        return BleFrameUtil.setWorkTimeOld(transformToFrame(workTimeList));
    }

    /**
     * Writes each day as two hex bytes, start hour then hours. For example, "PM 5:00" with "8
     * Hours" gives 17 and 8, written as "11 08". An exception is thrown when start plus hours
     * passes 24, so nothing is sent while any day is out of range.
     */
    private String[] transformToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        int startTime = 0;
        int endTime = 0;
        for (int i = 0; i < workTimeList.size(); i++) {
            WorkTime workTime = workTimeList.get(i);
            String[] splitTime = workTime.getStartTime().split(" ");//分割AM 0：00
            String[] hourAndMinute = splitTime[1].split(":");//分割0：00
            // PM adds 12 to the hour; values up to 15 get a leading zero so each byte has two hex
            // digits, so AM 3 gives "03" and PM 5 gives "11".
            if (workTime.getStartTime().contains("PM")) {
                startTime = Integer.parseInt(hourAndMinute[0]) + 12;
                if (startTime > 15) {
                    hourAndMinute[0] = Integer.toHexString(startTime);
                } else {
                    hourAndMinute[0] = "0" + Integer.toHexString(startTime);
                }

            } else if (workTime.getStartTime().contains("AM")) {
                startTime = Integer.parseInt(hourAndMinute[0]);
                if (startTime > 15) {
                    hourAndMinute[0] = Integer.toHexString(startTime);
                } else {
                    hourAndMinute[0] = "0" + Integer.toHexString(startTime);
                }
            }
            stringBuilder.append(hourAndMinute[0]);
            stringBuilder.append(" ");
            String workH = workTime.getWorkHours();
            int hours = Integer.parseInt(workH.split(" ")[0]);//工时小时
            if (hours > 15) {
                workH = Integer.toHexString(hours);
            } else {
                workH = "0" + Integer.toHexString(hours);
            }
            // A dash after Thursday's hours splits the string into a Monday-to-Thursday half and a
            // Friday-to-Sunday half, one for each frame.
            if (workTime.getDayOfWeek().equals("Thu:")) {
                stringBuilder.append(workH);
                stringBuilder.append("-");
            } else {
                stringBuilder.append(workH);
                stringBuilder.append(" ");
            }
            // For example, "PM 8:00" (20) with 5 hours gives 25 and throws "5Fri:Time out of
            // bounds", while "AM 0:00" with 24 hours gives exactly 24 and passes.
            if (workTime.getStartTime().contains("PM")) {//开始时间加工时不能大于24
                endTime = startTime + hours;
                if (endTime > 24) {
                    throw new Exception(hours + workTime.getDayOfWeek() + "Time out of bounds");
                }


            } else if (workTime.getStartTime().contains("AM")) {
                endTime = startTime + hours;
                if (endTime > 24) {
                    throw new Exception(hours + workTime.getDayOfWeek() + "Time out of bounds");
                }
            }
        }
        // The first half holds 8 bytes; the second holds 6 bytes and a trailing space, so
        // appending "00 00" brings it to 8 bytes as well.
        String[] workTimes = stringBuilder.toString().split("-");
        workTimes[1] = workTimes[1] + "00 00";//第二帧末尾补两个00
        return workTimes;
    }

    /**
     * Reads a reply as alternating start-hour and hours bytes from Monday on, with byte i going to
     * row i/2. Hours of 12 and above become PM, so 0x11 gives "PM 5:00" and 0x08 gives "AM 8:00".
     */
    public void transformToListFirst(byte[] value) {
        String data = HexUtil.formatHexString(value, true);
        String[] listValue = data.split(" ");
        for (int i = 0; i < listValue.length; i++) {
            int hour = Integer.parseInt(listValue[i], 16);
            WorkTime workTime = workTimeList.get(i / 2);
            if (i % 2 == 0) {//上班时间
                if (hour >= 12) {
                    hour = hour - 12;
                    workTime.setStartTime("PM " + String.valueOf(hour) + ":00");
                } else {
                    workTime.setStartTime("AM " + String.valueOf(hour) + ":00");
                }
            } else {
                workTime.setWorkHours(String.valueOf(hour) + " Hours");
            }


        }
    }

    /**
     * Parses the second frame the same way. The last two bytes are the padding and are skipped,
     * and rows start at 4, so six bytes fill Friday to Sunday.
     */
    private void transformToListSecond(byte[] value) {
        String data = HexUtil.formatHexString(value, true);
        String[] listValue = data.split(" ");
        for (int i = 0; i < listValue.length - 2; i++) {
            int hour = Integer.parseInt(listValue[i], 16);
            WorkTime workTime = workTimeList.get((i / 2) + 4);
            if (i % 2 == 0) {//上班时间
                if (hour >= 12) {
                    hour = hour - 12;
                    workTime.setStartTime("PM " + String.valueOf(hour) + ":00");
                } else {
                    workTime.setStartTime("AM " + String.valueOf(hour) + ":00");
                }
            } else {
                workTime.setWorkHours(String.valueOf(hour) + " Hours");
            }


        }
    }

    /**
     * Writes one frame off the main thread after a 100 ms pause; the handler passed in receives
     * the write result.
     */
    private class sendTimeFrameRunnable implements Runnable {

        private byte[] timeFrame;
        private Handler handler;

        public sendTimeFrameRunnable(byte[] timeFrame, Handler handler) {
            this.timeFrame = timeFrame;
            this.handler = handler;
        }

        @Override
        public void run() {
            MyLog.i(TAG, "run: " + HexUtil.formatHexString(timeFrame));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bleSendFrame(timeFrame, handler);
        }


    }


}
