/*
 * Shows a week of working times, one row per day with a start time such as "8:30" and a duration
 * such as "9.5 Hours". The user edits a row in a bottom popup picker, and the schedule is sent to
 * a connected Bluetooth LE device as two frames. onCreate builds the seven default rows and finds
 * the device, its GATT service and its characteristic, and onCreateView wires up the list, picker
 * and buttons. A send builds both frames from workTimeList and writes the first on a background
 * thread. The handler created by queryWorkTime writes the second once the first succeeds, so
 * queryWorkTime must have run before any send, and device replies are parsed back into the same
 * list.
 */
package com.zennora.dayeapp.MyFragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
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

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.MyActivity.SettingDetailActivity;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.ViewAdapter.WorkTime;
import com.zennora.dayeapp.ViewAdapter.WorkTimeAdapter;
import com.zennora.dayeapp.Weight.PickValueView;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the picker's selection listener, so every change made in the popup picker reaches
 * onSelected.
 */
public class WorkingTimeFragment extends ChildrenFragment implements PickValueView.onSelectedChangeListener
{
	private static final String TAG="WorkingTimeFragment";
	private SettingDetailActivity mActivity;
	private BleDevice mBleDevice;
	/**
	 * Service and characteristic found by UUID in initBle; changeState writes through them.
	 */
	private BluetoothGattService service;
	private BluetoothGattCharacteristic characteristic;

	private RelativeLayout layoutBottom;
	private ListView listView;
	private WorkTimeAdapter mWorkTimeAdapter;
	private Button sendButtonTop;
	private Button sendButton;

	/**
	 * The seven rows shown by the adapter and encoded into frames, indexed Monday 0 to Sunday 6;
	 * the adapter, the picker and the packet parsers all edit these same objects.
	 */
	private ArrayList<WorkTime> workTimeList;
    /**
     * Day labels carry a trailing colon, and transformToFrameTwo recognises the last day by the
     * exact text "Sun:".
     */
    private String[] week;

    private View popupview;
    private PopupWindow popupWindow;
    private TextView popDone;
    private PickValueView pickValues;
    /**
     * Row texts built in onSelected from the picker columns, in the same "H:MM" and "H.T Hours"
     * forms as the list rows.
     */
    private String saveStartTime;
    private String saveWorkTime;

    /**
     * Row being edited: set from the clicked position and moved again by onSelected when the day
     * column changes, so Done writes into the row of the day the picker shows.
     */
    private int currentClickIndex;

    /**
     * Both frames from the last assembly: index 0 is written first, and index 1 only after the
     * handler hears that index 0 was written.
     */
    private byte[][] setWorkTimeByte;

    private StringBuilder workStartTime;
    private StringBuilder workHours;

    /**
     * Created in queryWorkTime on the main looper and passed to every send, so write results are
     * handled on the UI thread.
     */
    private Handler mainHandler;

    /**
     * Text views of the last clicked row, read to seed the picker with that row's values.
     */
    private TextView timeView;
    private TextView hourView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the rows must exist before onCreateView builds the adapter, and
		// checkBleDevice sets the mBleDevice that initBle looks up.
		super.onCreate(savedInstanceState);
        workStartTime=new StringBuilder();
        workHours=new StringBuilder();
        initWorkTime();
		checkBleDevice();
        initBle();

	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.working_time_layout, container,false);

        //初始化选择器
        popupview=inflater.inflate(R.layout.working_time_popup,container,false);
        // The popup view is inflated once and reused by every PopupWindow that showPicker creates.
        pickValues= popupview.findViewById(R.id.work_time_pick);

        //点击下方完成的按钮事件
        popDone=popupview.findViewById(R.id.pop_done);
        popDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentClickIndex may have been moved by onSelected, so the edited row follows
                // the day chosen in the picker, not only the row tapped.
                WorkTime workTime=mWorkTimeAdapter.getItem(currentClickIndex);

                // saveStartTime is cleared when a row opens and stays null until the picker
                // reports a selection, so an untouched picker leaves the row as it was.
                if(saveStartTime!=null)
                {
                    workTime.setWorkHours(saveWorkTime);
                    workTime.setStartTime(saveStartTime);
                    mWorkTimeAdapter.notifyDataSetChanged();
                }
                // The whole list is encoded, not just this row, because the device takes the full
                // week in two frames; a bounds failure stops the send here.
                try {
                    setWorkTimeByte=assembleToFrame(workTimeList);
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the first frame is sent here, and the handler sends the second. Done stays
                // disabled until the handler gets a write result or a failure.
                setWorkTime(setWorkTimeByte[0]);
                popDone.setEnabled(false);
            }
        });

        //初始化listView和添加适配器
        listView=v.findViewById(R.id.work_time_list);
        // Seeds the picker with Monday at 0:00 for 0.0 hours before any row is clicked.
        initPicker("Mon","0",":00","0",".0");
        mWorkTimeAdapter=new WorkTimeAdapter(getContext(),workTimeList);
        layoutBottom= v.findViewById(R.id.work_time_bottom);
        listView.setAdapter(mWorkTimeAdapter);
        listView.setDivider(null);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of workTimeList, Monday first, so weekTemp maps the
                // position to the picker's day value.
                currentClickIndex=position;
                timeView=view.findViewById(R.id.work_time);
                hourView=view.findViewById(R.id.work_hours);
                String[] weekTemp = {"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};
                // The row texts must be in the "H:MM" and "H.T Hours" forms that showPicker
                // splits, or its parsing fails.
                showPicker(weekTemp[position],timeView.getText().toString(),hourView.getText().toString());
            }
        });

        //设置按钮
        sendButton=v.findViewById(R.id.bt_sendWorkTime);
        sendButton.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Log.i(TAG, "onClick: "+String.valueOf(workTimeList));
                 try {
                     setWorkTimeByte=assembleToFrame(workTimeList);
                 } catch (Exception e) {
                     Toast.makeText(getContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
                     return;
                 }

                 // Both assembled frames are compared with two fixed hex strings; on a match the
                 // user is asked to confirm in showNormalDialog instead of the frames being sent
                 // straight away.
                 if (HexUtil.formatHexString(setWorkTimeByte[0]).equals("44594d04000000000000000000000000000000160601ff0a")&&
                         HexUtil.formatHexString(setWorkTimeByte[1]).equals("44594d05000000000000000000000000000000160601ff0a"))
                 {
                     showNormalDialog();
                 }
                 else {
                     setWorkTime(setWorkTimeByte[0]);
                     // The button stays off until the handler receives a write result for this
                     // send.
                     sendButton.setEnabled(false);
                 }
             }
         });

        return v;
    }

    //查询之前设置的时间
    public void queryWorkTime()
    {
        // Each call replaces mainHandler, and every later send reports to the newest one.
        mainHandler=new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                MyLog.i("mainHandler","WorkingTimeFragment");
                switch (msg.what)
                {
                    // The first frame was written. After a pause, the second frame
                    // follows, which keeps the two frames in order.
                    case BleFrameUtil.WORK_TIME_SETTING1:
                        MyLog.i(TAG, "收到设置第一条写成功消息");
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        // Sends the second frame of the same assembly through setWorkTime, so it
                        // is also written on its own thread after a 100 ms pause.
                        setWorkTime(setWorkTimeByte[1]);
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        // The buttons come back on as soon as the second write has started, before
                        // its own result arrives.
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        break;
                    // The second frame was written and the whole schedule is sent, so both
                    // buttons are enabled again.
                    case BleFrameUtil.WORK_TIME_SETTING2:
                        MyLog.i(TAG, "收到设置第二条写成功消息");

                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
                        {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        break;

                    case BleFrameUtil.WORK_TIME_QUERY:
                        MyLog.i(TAG, "收到查询写成功消息");
                        break;

                    // On a failed write both buttons are enabled again, so the send can be retried.
                    case WRITE_FAILED_MSG:
                        sendButton.setEnabled(true);
                        popDone.setEnabled(true);
                        MyLog.i(TAG, "收到写失败消息");
                        break;
                }
            }
        };

        bleSendFrame(BleFrameUtil.queryWorkTime(),mainHandler);
    }

    //更新数据
    public void updateUI(byte[] value)
    {
        // Only the durations are read from this packet; start times are parsed by
        // transformToListFirst.
        transformToListSecond(value);

        // The adapter is null until onCreateView has run; the list is still updated, so the
        // adapter shows the new values once it is built.
        if (mWorkTimeAdapter!=null)
        {
            mWorkTimeAdapter.notifyDataSetChanged();
        }
    }

    //初始化时间
    private void initWorkTime()
    {
        // The defaults use the same text formats that showPicker and transformToFrameTwo
        // split, "0:00" and "0.0 Hours". Any other format breaks their parsing.
        workTimeList=new ArrayList<>();
        week = new String[]{"Mon:","Tue:","Wed:","Thu:","Fri:","Sat:","Sun:"};
        for (int i=0;i<7;i++)
        {
            WorkTime workTime=new WorkTime();
            workTime.setDayOfWeek(week[i]);
            workTime.setStartTime("0:00");
            workTime.setWorkHours("0.0 Hours");
            workTimeList.add(workTime);
        }
    }

    /**
     * Builds a two-column picker of whole-hour start times "H:00" and durations "H Hours", and
     * registers this fragment for its selections.
     */
    private void initNumpick(String startTime ,String workTime)
    {
        String[] secondData = new String[24];
        for(int i=0;i<24;i++)
        {
            secondData[i]=""+i+":00";
        }

        String[] thirdData = new String[25];
        for(int i=0;i<24;i++)
        {
            thirdData[i]=""+i+ " Hours";
        }

        pickValues.setValueData(secondData,startTime,thirdData,workTime);
        pickValues.setOnSelectedChangeListener(this);
    }

    /**
     * Fills the five picker columns: day, start hour 0 to 23, start minute ":00" to ":59",
     * duration hours 0 to 24 and tenths ".0" to ".9". The defaults must match entries of these
     * arrays in the same form, such as "8", ":30", "9" and ".5".
     */
    private void initPicker(String day,String startTime,String minute,String workTime,String workMinute)
    {
        String[] week={"Mon","Tue","Wed","Thu","Fri","Sat","Sun"};

        String[] hour =new String[24];
        for (int i=0;i<24;i++)
        {
            hour[i]=i+"";
        }

        String[] minuteTime =new String[60];
        for (int i=0;i<60;i++)
        {
            // Minutes are zero-padded, so 5 becomes ":05", which matches the "H:MM" row text.
            minuteTime[i]=":"+(i<10? "0"+i:String.valueOf(i));
        }

        String[] durationHours =new String[25];
        for (int i=0;i<25;i++)
        {
            durationHours[i]=i+"";
        }

        String[] minuteWorkHours =new String[10];
        for (int i=0;i<10;i++)
        {
            minuteWorkHours[i]="."+i;
        }
        pickValues.setValueData(week,day,hour,startTime,minuteTime,minute,durationHours,workTime,minuteWorkHours,workMinute);
        pickValues.setTitle(getString(R.string.pickview_title_name_day),getString(R.string.label_start), "",getString(R.string.pickview_title_name_hours),"");
        Log.i(TAG, "initPicker: leftDefault:"+startTime+" middleDefault:"+minute+" rightDefault:"+workTime);
        pickValues.setOnSelectedChangeListener(this);
    }

    private void showPicker(String day,String startTime,String workTime)
    {
        // Opening a row enables both send buttons again, even when an earlier send is still
        // waiting on its handler.
        sendButton.setEnabled(true);
        popDone.setEnabled(true);
        saveStartTime=null;
        // Example: "8:30" gives hour "8" and minute ":30"; "9.5 Hours" splits at the dot into "9"
        // and "5 Hours", whose first word gives ".5".
        String[] startT=startTime.split(":");
        String startHour=startT[0];
        String startMinute=":"+startT[1];

        String[] workT=workTime.split("\\.");
        String workHour=workT[0];
        String workTenth="."+workT[1].split(" ")[0];

        Log.i(TAG, "showPicker: workHour:"+workHour+"workHourhalf:"+workTenth);

        initPicker(day,startHour,startMinute,workHour,workTenth);

        int height;
        // The popup takes the height of the bottom layout, or 0 when that layout is missing.
        if (layoutBottom!=null)
        {
            height=layoutBottom.getHeight();
        }
        else {
            height=0;
        }

        popupWindow=new PopupWindow(popupview,ViewGroup.LayoutParams.MATCH_PARENT,height);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.take_time_anim);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAtLocation(popupview, Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0,0);
        // The activity window is dimmed to 80% opacity while the popup shows, and the dismiss
        // listener sets it back to full.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.alpha = 0.8f;
        getActivity().getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MyLog.i(TAG, "onDismiss: ");
                WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
                attributes.alpha=1f;
                getActivity().getWindow().setAttributes(attributes);
            }
        });
    }

    @Override
    public void onSelected(PickValueView pickValueView, Object day, Object startHour, Object startMinute, Object workHour, Object workTenth) {

        // The picker's day column decides which row Done edits; a day not listed here leaves
        // currentClickIndex unchanged.
        switch ((String)day)
        {
            case "Mon":
                currentClickIndex=0;
                break;
            case "Tue":
                currentClickIndex=1;
                break;
            case "Wed":
                currentClickIndex=2;
                break;
            case "Thu":
                currentClickIndex=3;
                break;
            case "Fri":
                currentClickIndex=4;
                break;
            case "Sat":
                currentClickIndex=5;
                break;
            case "Sun":
                currentClickIndex=6;
                break;

        }
        Log.i("devTrace", "onSelected: "+day);
        // The picker pieces join into the row formats: "9" and ".5" give "9.5 Hours", and "8" and
        // ":30" give "8:30".
        saveWorkTime=(String)workHour+workTenth+" Hours";
        saveStartTime=(String)startHour+startMinute;
        MyLog.i(TAG, "onSelected: "+startHour+startMinute+"----"+workHour+workTenth);

    }

    //设置循环时间
    private void setWorkTime(byte[] timeFrame)
    {
        MyLog.i(TAG, "setWorkTime_dev: "+HexUtil.formatHexString(timeFrame));
        // Each frame is written from a new thread; sendTimeFrameRunnable pauses 100 ms first and
        // passes mainHandler along for the result.
        new Thread(new sendTimeFrameRunnable(timeFrame,mainHandler)).start();
    }

	@Override
	public void onDestroy()
	{
		super.onDestroy();

	}

    /**
     * Checks and encodes the whole week. transformToFrameTwo gives two space-separated hex
     * strings, and BleFrameUtil.setWorkTime turns them into the two byte frames; a day out of
     * range throws before any frame is built.
     */
    private byte[][] assembleToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        MyLog.i(TAG, "assembleToFrame: 到达");
        String[] frameStringAll=transformToFrameTwo(workTimeList);
        MyLog.i(TAG, "assembleToFrame: "+frameStringAll[0]+" frameString1:"+frameStringAll[1]);
        return BleFrameUtil.setWorkTime(frameStringAll);
    }

    /**
     * Frame string 0 holds the seven start hours followed by the seven start minutes, and frame
     * string 1 the seven duration hours followed by the seven tenths. Each value is a two-digit
     * hex byte, with spaces between bytes, and two passes are needed because all hours come before
     * all minutes.
     */
    private String[] transformToFrameTwo(ArrayList<WorkTime> workTimeList) throws Exception {
        StringBuilder sb=new StringBuilder();
        StringBuilder sb2=new StringBuilder();
        String[] frameString=new String[2];

        for (WorkTime workTime:workTimeList)
        {
            String[] start=workTime.getStartTime().split(":");
            //String-->hex
            int startHour=Integer.parseInt(start[0]);
            // Values up to 15 get a leading zero so every byte has two hex digits: 8 becomes "08",
            // and 20 becomes "14".
            sb.append(startHour>15? Integer.toHexString(startHour):"0"+Integer.toHexString(startHour));
            sb.append(" ");

            String hoursText=workTime.getWorkHours().split(" ")[0];
            MyLog.i(TAG, "transformToFrameTwo: workT:"+hoursText);
            String[] workT=hoursText.split("\\.");
            String workHour=workT[0];
            MyLog.i(TAG, "transformToFrameTwo: workHour:"+workHour);
            int workHourInt=Integer.parseInt(workHour);
            sb2.append(workHourInt>15? Integer.toHexString(workHourInt):"0"+Integer.toHexString(workHourInt));
            sb2.append(" ");

            int startMin=Integer.parseInt(start[1]);
            String workTenthText=workT[1];
            MyLog.i(TAG, "transformToFrameTwo: workHourHalf:"+workTenthText);
            // Tenths of an hour become minutes: ".5" gives 30.
            int workExtraMinutes=Integer.valueOf(workTenthText)*6; //十分之一小时换算成分钟
            // jinwei marks a carry into the next hour when the minutes reach 61 or more: 8:40 plus
            // 9.5 hours gives 40+30=70, which is a carry.
            boolean jinwei= startMin+workExtraMinutes>=61;

            // With no minutes at all, a day may end exactly at 24:00, as 20:00 plus 4.0 hours
            // does. Otherwise the hour sum with its carry must stay at 23 or less, so 20:40 plus
            // 3.5 hours (20+3+1=24) is rejected.
            if (workExtraMinutes+startMin==0)
            {
                if (startHour+workHourInt+(jinwei? 1:0)>24)
                {
                    // The error is shown here and the exception stops the assembly; callers catch
                    // it, show its message and skip the send.
                    Toast.makeText(getContext(), workTime.getDayOfWeek()+"Time out of bounds",Toast.LENGTH_SHORT).show();
                    throw new Exception(workTime.getDayOfWeek()+"Time out of bounds");
                }
            }
            else {
                if (startHour+workHourInt+(jinwei? 1:0)>23)
                {
                    Toast.makeText(getContext(), workTime.getDayOfWeek()+"Time out of bounds",Toast.LENGTH_SHORT).show();
                    throw new Exception(workTime.getDayOfWeek()+"Time out of bounds");
                }
            }
        }

        for (WorkTime workTime:workTimeList)
        {
            String[] start=workTime.getStartTime().split(":");
            //String-->hex
            int startMinute=Integer.parseInt(start[1]);
            String startMinuteHex = startMinute>15? Integer.toHexString(startMinute):"0"+Integer.toHexString(startMinute);
            // Sunday is the last row, so its byte ends the string without a trailing space.
            if (workTime.getDayOfWeek().equals("Sun:"))
            {
                sb.append(startMinuteHex);
            }
            else {
                sb.append(startMinuteHex);
                sb.append(" ");
            }

            String workT=workTime.getWorkHours().split(" ")[0];
            String workTenth=workT.split("\\.")[1];
            // A tenths digit from 0 to 9 becomes a valid hex byte once a zero is put in front:
            // ".5" gives "05".
            String workTenthHex="0"+workTenth;
            MyLog.i(TAG, "transformToFrameTwo: workHourHalf:"+workTenthHex);

            if (workTime.getDayOfWeek().equals("Sun:"))
            {
                sb2.append(workTenthHex);
                MyLog.i(TAG, "transformToFrameTwo: sun +00");
            }
            else {
                sb2.append(workTenthHex);
                sb2.append(" ");
                MyLog.i(TAG, "transformToFrameTwo: 00");
            }

        }

        // Example: Monday at 8:30 for 9.5 hours puts "08" among the start hours and "1e" among the
        // minutes of frame string 0, and "09" and "05" in frame string 1.
        frameString[0]=sb.toString();
        frameString[1]=sb2.toString();

        return frameString;
    }

    /**
     * Single-pass encoding that pairs each day's start hour with a whole-number duration and puts
     * "-" after Thursday's pair to split the text into two strings. The second string is padded
     * with "00 00", and a day whose start plus duration is over 24 throws.
     */
    private String[] transformToFrame(ArrayList<WorkTime> workTimeList) throws Exception {
        StringBuilder sb=new StringBuilder();
        String[] frameString;

        for (WorkTime workTime:workTimeList)
        {
            String[] start=workTime.getStartTime().split(":");
            String start1=start[0];
            String start2=start[1];
            //String-->hex
            int s1=Integer.parseInt(start1);
            sb.append(s1>15? Integer.toHexString(s1):"0"+Integer.toHexString(s1));
            sb.append(" ");

            String hoursText=workTime.getWorkHours().split(" ")[0];
            int s2=Integer.parseInt(hoursText);

            if (workTime.getDayOfWeek().equals("Thu:"))
            {
                sb.append(s2>15? Integer.toHexString(s2):"0"+Integer.toHexString(s2));
                sb.append("-");
            }
            else {
                sb.append(s2>15? Integer.toHexString(s2):"0"+Integer.toHexString(s2));
                sb.append(" ");
            }
            if (0+s1+s2>24)
            {
                throw new Exception(workTime.getDayOfWeek()+"Time out of bounds");
            }
        }
        frameString=sb.toString().split("-");
        frameString[1]+="00 00";

        return frameString;
    }

    //解析一周工作开始时间的列表
    public void transformToListFirst(byte[] packet)
    {
        // The packet is read as space-separated hex text: bytes 0 to 6 are the start hours from
        // Monday to Sunday and bytes 7 to 13 the minutes, so 08 and 1e give "8:30". At least 14
        // bytes are needed, or the index goes out of range.
        String text=HexUtil.formatHexString(packet,true);
        String[] data=text.split(" ");
        for (int i=0;i<7;i++)
        {
            int realHour=Integer.parseInt(data[i],16);
            int min=Integer.parseInt(data[i+7],16);
            WorkTime workTime=workTimeList.get(i);
            // Minutes are zero-padded so the text keeps the "H:MM" form that showPicker and the
            // encoder split.
            workTime.setStartTime(realHour+":"+ (min<10? "0"+min:String.valueOf(min)));
        }
    }

    //工作时长的列表
    private void transformToListSecond(byte[] packet)
    {
        String text=HexUtil.formatHexString(packet,true);
        String[] data=text.split(" ");

        for (int i=0;i<7;i++)
        {
            // Bytes 0 to 6 are whole hours and bytes 7 to 13 tenths: 9 and 5 give 95/10.0 = 9.5,
            // stored as "9.5 Hours", and 0 and 0 give "0.0 Hours", the form the encoder and picker
            // expect.
            int realWorkHours=Integer.parseInt(data[i],16);
            int realWorkTenths=Integer.parseInt(data[i+7],16);

            workTimeList.get(i).setWorkHours((realWorkHours*10+realWorkTenths)/10.0+" Hours");
        }
    }

    @Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The fragment works only inside SettingDetailActivity: any other host fails the cast, and
		// a null activity is refused here.
		mActivity=(SettingDetailActivity)getActivity();
		if(mActivity==null)
		{
			throw new IllegalStateException("Activity null");
		}
	}

	
    /**
     * Writes raw bytes straight to the characteristic found in initBle, and only when the device
     * is connected; the outcome is only logged and is not passed to the UI.
     */
    private void changeState(byte[] data)
    {
        boolean connected=BleManager.getInstance().isConnected(mBleDevice);
        if(connected)
        {
            try {
                    BleManager.getInstance().write(mBleDevice, service.getUuid().toString(), characteristic.getUuid().toString(), data, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess() {
                            MyLog.i(TAG, "onWriteSuccess: ");
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            MyLog.i(TAG, "onWriteFailure: "+exception.getDescription());
                        }
                    });

            }catch (Exception e)
            {

            }

        }

    }

    //初始化获取蓝牙连接的服务
    private void initBle()
    {
        // Without a connection only a toast is shown, and service and characteristic stay null, so
        // changeState has no target.
        if (!BleManager.getInstance().isConnected(mBleDevice))
        {
            Toast.makeText(getContext(),"sorry,disconnect!",Toast.LENGTH_SHORT).show();
        }
        else {
            BluetoothGatt gatt=BleManager.getInstance().getBluetoothGatt(mBleDevice);
            List<BluetoothGattService> serviceList = gatt.getServices();
            for (BluetoothGattService service:serviceList)
            {
                MyLog.i(TAG, "此设备服务为："+service.getUuid().toString());
                // Looks for one service UUID and, inside it, one characteristic UUID, both
                // compared without case; if several match, the last one found is kept.
                if (service.getUuid().toString().equalsIgnoreCase("49535343-fe7d-4ae5-8fa9-9fafd205e455"))
                {
                    this.service=service;
                    List<BluetoothGattCharacteristic> characteristicList=service.getCharacteristics();
                    for (BluetoothGattCharacteristic characteristic:characteristicList)
                    {
                        if (characteristic.getUuid().toString().equalsIgnoreCase("49535343-1E4D-4BD9-BA61-23C647249616"))
                        {
                            this.characteristic=characteristic;
                        }
                    }
                }
            }

            if (this.service==null || this.characteristic==null)
            {
                MyLog.i(TAG, "没找到特定服务或特征值！");
            }
        }
    }

    //检查蓝牙，看是否连接蓝牙设备
    private void checkBleDevice()
    {
        // Takes the first connected device from the BLE manager; when none is connected,
        // mBleDevice stays null.
        if (BleManager.getInstance().getAllConnectedDevice().size()==0)
        {
            MyLog.i(TAG, "无连接设备");
        }
        else {
            mBleDevice=BleManager.getInstance().getAllConnectedDevice().get(0);
            MyLog.i(TAG, "当前连接设备"+mBleDevice.getMac());
        }
    }

    /**
     * Carries one frame and a handler to a worker thread, where run pauses 100 ms and then hands
     * both to bleSendFrame.
     */
    private class sendTimeFrameRunnable implements  Runnable
    {
        private byte[] timeFrame;
        private Handler handler;
        public sendTimeFrameRunnable(byte[] timeFrame,Handler handler)
        {
            this.timeFrame=timeFrame;
            this.handler=handler;
        }
        @Override
        public void run() {
            MyLog.i(TAG, "run: "+ HexUtil.formatHexString(timeFrame));

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD)
            {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            bleSendFrame(timeFrame,handler);

        }
    }

    //全部为零时确认是否仍要设置
    private void showNormalDialog()
    {
        // Yes builds the frames again from the current list and sends the first, and the handler
        // then sends the second; No closes the dialog without sending. Unlike the send button,
        // this path does not disable the buttons.
        AlertDialog.Builder normalDialog=new AlertDialog.Builder(getContext());
        normalDialog.setTitle(getString(R.string.dialog_working_time));
        normalDialog.setPositiveButton(getString(R.string.label_yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    setWorkTimeByte=assembleToFrame(workTimeList);
                } catch (Exception e) {
                    Toast.makeText(getContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
                    return;
                }

                setWorkTime(setWorkTimeByte[0]);
            }
        });

        normalDialog.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        normalDialog.show();
    }

}
