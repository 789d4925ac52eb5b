/*
 * Sends firmware to the mower over BLE as numbered, CRC-checked frames and shows the progress.
 * onCreate loads the model, robotVersionTwo and fen from preferences, and onCreateView picks a
 * layout and fills in the current and target version labels. When analyzeReturn gets UPDATE_START,
 * prepareFrames starts a reading thread running readFile, which cuts the chosen asset files into
 * chunks, wraps each with assembleFrame, renumbers them and then posts READ_SUCESS to a
 * main-looper handler that starts sending. Frames go out one at a time on short-lived threads, and
 * each device reply passed to analyzeReturn advances, repeats the current frame or finishes the
 * update. The packages array, pakageNum and currentSendNum are shared by the reading thread, the
 * sending threads and the reply handling.
 */
package com.zennora.dayeapp.MyFragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.clj.fastble.utils.HexUtil;
import com.zennora.dayeapp.EventBus.EventBusUtils;
import com.zennora.dayeapp.EventBus.UpdateCompleteEvent;
import com.zennora.dayeapp.MyActivity.FragCollectionActivity;
import com.zennora.dayeapp.MyActivity.MainActivity;
import com.zennora.dayeapp.MyActivity.MowerType;
import com.zennora.dayeapp.R;
import com.zennora.dayeapp.common.BleFrameUtil;
import com.zennora.dayeapp.common.Constant;
import com.zennora.dayeapp.common.CRC8;
import com.zennora.dayeapp.common.MyLog;
import com.zennora.dayeapp.util.PreferencesUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 固件升级
 */

public class UpdateFragment extends ChildrenFragment {

    private static final String TAG = "UpdateFragment";


    private Boolean receive;
    //包的数目
    private int pakageNum=0;
    private ImageView ivUpdate;
    private TextView tvYourVersion, tvUpdateVersion;
    private TextView tvNotice, tvPercent, tvProcess;
    /**
     * One hex-string frame per slot, filled from index 0 by readFile. pakageNum is both the frame
     * count and the next free slot, and it is never reset here, so frames from every file read by
     * this fragment go into the same array.
     */
    private String[] packages;
    /**
     * One-based number of the frame now awaiting a reply: the frame sent is at index
     * currentSendNum - 1, and the last one is reached when this equals pakageNum.
     */
    private int currentSendNum;
    private ProgressBar progressBar;
    /**
     * Set by UPDATE_COMPLETE_RIGHT. From then on, UPDATE_PER_OK and UPDATE_PER_ERROR are treated
     * as answers to commands rather than to frames.
     */
    private Boolean rightOK = false;
    //固件文件名
    private  String firmwareFile = "DY1268.bin";
    /**
     * Reused for every chunk. assembleFrame changes it in place, so readFile clears it before
     * appending each chunk.
     */
    private StringBuilder stringBuilder;
    private Thread readThread;
    /**
     * Keeps the latest sending thread so that sendPerFrame can interrupt it before it starts the
     * next one.
     */
    private Thread sendThread;
    private Handler sendHandler;
    /**
     * Set on the main looper when a send reports UPDATE_PER_SEND, and cleared when analyzeReturn
     * starts the next frame.
     */
    private boolean perFrameSuccess;
    /**
     * Ordinal of the saved model in MowerType, defaulting to 0 when nothing is stored.
     */
    int mowerTypeIndex;
    MowerType savedMowerType;
    /**
     * A stored value of 4 selects the four-file motor update in readFile and the mowerVersion1
     * target in the version labels.
     */
    private int robotVersionTwo;
    /**
     * Chooses the second file name of each model's pair in readFile.
     */
    boolean fen;
    /**
     * Becomes true once all frames have been read, so later passes of the reading loop do not add
     * the frames a second time.
     */
    private boolean updated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stringBuilder = new StringBuilder();
        // Fixed capacity of 2000 frames. The count of chunks across all files read must stay
        // within it.
        packages = new String[2000];
        mowerTypeIndex= PreferencesUtil.getInstance(getContext()).getInt(FragCollectionActivity.MOWERTYPY_USERID,0);
        robotVersionTwo=PreferencesUtil.getInstance(getContext()).getInt(Constant.ROBOT_VERSION_TWO,0);
        MyLog.i("电机更新","onCreate  robotVersionTwo: "+robotVersionTwo);

        // The stored index is used as an ordinal into MowerType.values(), so it must fall within
        // the enum's range.
        savedMowerType=MowerType.values()[mowerTypeIndex];
        fen= PreferencesUtil.getInstance(getContext()).getBoolean(MainActivity.VERSION_FEN,false);
        updated=false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the simple layout when the current model's name starts with SIMPLE; substring needs
        // a name of at least six characters. Both branches bind the same views and differ only in
        // layout, photo view id and the activity that is opened.
        if(FragCollectionActivity.mowerType.name().substring(0,6).equals("SIMPLE")) {
            View frameView = inflater.inflate(R.layout.update_simple_layout, container, false);
            progressBar = frameView.findViewById(R.id.update_progress_bar);
            tvPercent = frameView.findViewById(R.id.tv_send_percent);
            tvPercent.setText("0%");
            tvProcess = frameView.findViewById(R.id.tv_send_process);
            tvProcess.setText("0/0");
            tvYourVersion = frameView.findViewById(R.id.tv_your_version);
            tvUpdateVersion = frameView.findViewById(R.id.tv_update_version);
            tvNotice = frameView.findViewById(R.id.update_process);
            Log.i(TAG, "onCreateView: type:" + savedMowerType.name());
            ivUpdate = frameView.findViewById(R.id.iv_update_simple_photo);
            ivUpdate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivityParent(), UpdateSimplePhotoActivity.class);
                    startActivity(intent);
                }
            });
            // When robotVersionTwo is 4, the target version is taken from mowerVersion1 instead of
            // mowerVersion, which matches the motor-update branch in readFile. The standard
            // layout below chooses the same way.
            if (robotVersionTwo==4){
                setVersionInfo(formatVersion(InfoFragment.mowerVersionGet),formatVersion(MainActivity.mowerVersion1));
            }else {
                setVersionInfo(formatVersion(InfoFragment.mowerVersionGet),formatVersion(MainActivity.mowerVersion));
            }
            return frameView;
        }else {
            View frameView = inflater.inflate(R.layout.update_layout, container, false);
            progressBar = frameView.findViewById(R.id.update_progress_bar);
            tvPercent = frameView.findViewById(R.id.tv_send_percent);
            tvPercent.setText("0%");
            tvProcess = frameView.findViewById(R.id.tv_send_process);
            tvProcess.setText("0/0");
            tvYourVersion = frameView.findViewById(R.id.tv_your_version);
            tvUpdateVersion = frameView.findViewById(R.id.tv_update_version);
            tvNotice = frameView.findViewById(R.id.update_process);
            Log.i(TAG, "onCreateView: type:" + savedMowerType.name());
            ivUpdate = frameView.findViewById(R.id.iv_update_photo);
            ivUpdate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivityParent(), UpdatePhotoActivity.class);
                    startActivity(intent);
                }
            });
            setVersionInfo(formatVersion(InfoFragment.mowerVersionGet),formatVersion(robotVersionTwo==4?MainActivity.mowerVersion1:MainActivity.mowerVersion));
            return frameView;
        }
    }
    private void setVersionInfo(String versionGet,String versionNow){
        if (tvYourVersion!=null && tvUpdateVersion!=null){
            StringBuilder yourVersionStr = new StringBuilder(tvYourVersion.getText());
            StringBuilder newVersionStr = new StringBuilder(tvUpdateVersion.getText());
            yourVersionStr.delete(yourVersionStr.indexOf(":")+1,yourVersionStr.length());
            newVersionStr.delete(newVersionStr.indexOf(":")+1,newVersionStr.length());
            StringBuilder modelPrefix = new StringBuilder(versionGet);
            modelPrefix.delete(4,modelPrefix.length()).delete(0,2);
            StringBuilder targetVersionTail=new StringBuilder(versionNow);
            targetVersionTail.delete(0,4);

            yourVersionStr.append(versionGet);
            newVersionStr.append("v").append(modelPrefix).append(targetVersionTail);
            tvYourVersion.setText(yourVersionStr);
            tvUpdateVersion.setText(newVersionStr);
        }
    }

    public  static String  formatVersion(int[] version) {
        return String.format(" v%s.%s.%s.%s", String.valueOf(version[0]), String.valueOf(version[1]), String.valueOf(version[2]), String.valueOf(version[3]));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //在线程里读取升级文件
    private class ReadRunnable implements Runnable {
        /**
         * Main-looper handler that readFile uses both for READ_SUCESS and for the toast shown for
         * an unsupported model.
         */
        private Handler mainHandler;
        public ReadRunnable() {
        }
        public ReadRunnable(Handler mainHandler) {
            this.mainHandler = mainHandler;
        }

        @Override
        public void run() {
            // readFile is called again on every pass until an exception, or a model with no
            // firmware file, interrupts the thread.
            // Once updated is true, later passes only log, so the frames are read a single time
            // per fragment.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    readFile(mainHandler);

                } catch (Exception e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    /**
     * Message code the reading thread sends when every frame is ready, handled in prepareFrames.
     */
    private final int READ_SUCESS = 1;

    /**
     * Runs on the reading thread. If the fragment has no context, requireNonNull throws, and
     * ReadRunnable stops the thread.
     */
    public void readFile(final Handler handler) throws Exception{
        AssetManager assetManager = Objects.requireNonNull(getContext()).getAssets();
            InputStream inputStream = null;
            BufferedInputStream bis = null;
        Log.i(TAG, "readFile: 开始读文件");
        //按机型选择固件文件
            switch (savedMowerType){
                // Each case maps the saved model to one asset name, and fen picks the second name
                // of the pair.
                case SIMPLE_VERSION_35:
                    if (!fen){
                        firmwareFile="DY00273.BIN";
                    }else {
                        firmwareFile="DY10273.BIN";
                    }
                    MyLog.i(TAG, firmwareFile);
                    break;
                case SIMPLE_VERSION_42:
                    if (!fen){
                        firmwareFile="DY05273.BIN";
                    }else {
                        firmwareFile="DY15273.BIN";
                    }
                    MyLog.i(TAG, firmwareFile);
                    break;
                case STANDARD_VERSION_35:
                    if (!fen){
                        firmwareFile="DY01273.BIN";
                    }else{
                        firmwareFile="DY11273.BIN";
                    }
                    MyLog.i(TAG, firmwareFile);
                    break;
                case STANDARD_VERSION_42:
                    if (!fen){
                        firmwareFile="DY02273.BIN";
                    }else{
                        firmwareFile="DY12273.BIN";
                    }
                    MyLog.i(TAG, firmwareFile);
                    break;
                case STANDARD_VERSION_ROLA:
                    // Without fen, this case sets no name, so firmwareFile keeps the name it
                    // already holds.
                    if (fen){
                        firmwareFile="DY14273.BIN";
                    }
                    MyLog.i(TAG, firmwareFile);
                    break;
                default:
                    // readFile runs on the reading thread: the message is shown on the main
                    // looper, and the thread stops so that nothing is read or sent.
                    final Context context = getContext();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context,"Unused machine cannot be updated",Toast.LENGTH_SHORT).show();
                        }
                    });
                    Thread.currentThread().interrupt();
                    return;
            }
            MyLog.i(TAG, "readFile: "+firmwareFile);
        // Any later call returns here without reading, which keeps packages and pakageNum from
        // growing again.
        if (updated){
            MyLog.i(TAG, "readFile: 已经更新");
        }else {
            try {
                // The motor path frames in 256-byte chunks with a two-byte frame number. The other
                // path uses 2048-byte chunks with a one-byte number.
                if (robotVersionTwo==4){
                    //电机更新
                    MyLog.i("电机更新","进入电机更新 ");
                    // Four motor files are read in a fixed order. The loop index doubles as the
                    // fileIndex code that picks the frame marker in assembleFrame (0 → 23, 1 → 47, 2
                    // → 4C, 3 → 52).
                    for (int i = 0; i < 4; i++) {
                        MyLog.i("电机更新","读取file "+i);
                        if (i==0){
                            inputStream=assetManager.open("DM00401.BIN");
                        }else if (i==1){
                            inputStream=assetManager.open("DY0M008.BIN");
                        }else  if (i==2){
                            inputStream=assetManager.open("DY0L008.BIN");
                        }else{
                            inputStream= assetManager.open("DY0R008.BIN");
                        }
                        bis = new BufferedInputStream(inputStream);
                        //每次读取数据的缓存数组
                        byte[] bs = new byte[256];
                        // Counts frames within the current file only. It is written as the
                        // two-byte number and then tells modifySendSequence how many trailing
                        // frames belong to this file.
                        int indexMotor=0;
                        int len;
                        while ((len = bis.read(bs)) != -1) {
                            //读取到数据
                            stringBuilder.setLength(0);
                            // Copies only the bytes actually read, so a short final chunk carries
                            // no leftover bytes from the previous read and its true length goes
                            // into the header.
                            byte[] trueData = new byte[len];
                            System.arraycopy(bs, 0, trueData, 0, len);
                            stringBuilder.append(HexUtil.formatHexString(trueData, false));
                            // The frame number is per file (indexMotor), but the slot is global
                            // (pakageNum), so the four files sit one after another in packages.
                            packages[pakageNum] = assembleFrame(stringBuilder, indexMotor, i,1);
                            MyLog.i("电机更新","第"+pakageNum+":"+packages[pakageNum]);
                            indexMotor++;
                            pakageNum++;
                        }
                        inputStream.close();
                        bis.close();
                        // Renumbers this file's frames as soon as it ends, using the running total
                        // as the end of the range.
                        modifySendSequence(pakageNum,indexMotor);
                    }
                    updated=true;
                    MyLog.i("电机更新", "readFile: 文件读取完毕");
                    // Sent only after all four files are framed, so sending never starts on a
                    // partial set.
                    handler.sendEmptyMessage(READ_SUCESS);
                }else {
                    inputStream = assetManager.open(firmwareFile);
                    Log.i(TAG, "readFile: 打开文件");
                    bis = new BufferedInputStream(inputStream);
                    //每次读取数据的缓存数组
                    byte[] bs = new byte[2048];
                    int len;
                    while ((len = bis.read(bs)) != -1) {
                        //读取到数据
                        stringBuilder.setLength(0);
                        byte[] trueData = new byte[len];
                        System.arraycopy(bs, 0, trueData, 0, len);
                        stringBuilder.append(HexUtil.formatHexString(trueData, false));
                        // Framed with marker 23 and the running count as a one-byte number, which
                        // is replaced once the count is known.
                        packages[pakageNum] = assembleFrame(stringBuilder, pakageNum, 0,0);
                        MyLog.i(TAG, "第"+pakageNum+":"+packages[pakageNum]);
                        pakageNum++;
                    }
                    inputStream.close();
                    bis.close();
                    updated=true;
                    Log.i(TAG, "readFile: 文件读取完毕");
                    // Has to follow the read loop, because each new number depends on the final
                    // pakageNum.
                    modifySendSequence();
                    handler.sendEmptyMessage(READ_SUCESS);
                }
            } catch (IOException e) {
                // On a read error, updated stays false, so the next pass of ReadRunnable calls
                // readFile again.
                MyLog.i(TAG, "catch" + firmwareFile);
                e.printStackTrace();
            }finally {
                Log.i(TAG, "readFile: assetManager关闭");
            }
        }
    }
    /**
     * 准备发送的包的数据
     */
    private void prepareFrames() {
        // Bound to the main looper so that the view updates and the first send run on the UI
        // thread, even though the message comes from the reading thread.
        Handler mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == READ_SUCESS) {
                    MyLog.i("电机更新", "准备完毕" + packages[0]);
                    //调用发送
                    tvProcess.setText("0/" + pakageNum);
                    // The bar's maximum is the frame count, and UPDATE_PER_OK adds one per
                    // confirmed frame.
                    progressBar.setMax(pakageNum);
                    tvNotice.setText(R.string.label_update_start);
                    // Keeps the photo screen from opening during sending. Both completion codes
                    // make it clickable again.
                    ivUpdate.setClickable(false);
                    sendFramesStart();
                }
            }
        };
        // Every call starts a new reading thread, and none is stopped here.
        readThread = new Thread(new ReadRunnable(mainHandler));
        readThread.start();
        Log.i(TAG, "prepareFrames: 读取文件线程开始");
    }

    /**
     * 生成升级文件包
     *
     * @param num           第几个包
     */
    private String assembleFrame(StringBuilder stringBuilder, int num, int fileIndex,int type) {
        // Builds marker, number, marker, length low byte, length high byte, data and CRC8, all as
        // hex. For example, a 2048-byte chunk numbered 0 in the main file starts "23" "00" "23"
        // "00" "08".
        String numStr = intToHexString(num,type);
        //数据段总字节
        int len = stringBuilder.length() / 2;
        //拆分为高低位
        int heigh = len / 0x100;
        int low = len % 0x100;
        //赋值帧头
        String headStr;
        //bin文件
        if(fileIndex==0){
            // fileIndex chooses the marker written both before and after the frame number. Any
            // value above 2 falls to 52.
            headStr = "23" + numStr+"23"+ intToHexString(low,0) + intToHexString(heigh,0);
        }else if(fileIndex==1){
            headStr = "47" + numStr+"47"+ intToHexString(low,0) + intToHexString(heigh,0);

        }else if(fileIndex==2){
            headStr = "4C" + numStr+"4C"+ intToHexString(low,0) + intToHexString(heigh,0);

        }else{
            headStr = "52" + numStr+"52"+ intToHexString(low,0) + intToHexString(heigh,0);
        }
        //取到数据段的一个个字，转为数组 计算校验和
        byte[] bytes = HexUtil.hexStringToBytes(stringBuilder.toString());
        //计算CRC8
        int crc = CRC8.calcCrc8(bytes) & 0xFF;
        String crcStr = intToHexString(crc,0);
        // Adds the header at the front of the shared builder and the CRC at its end, so the
        // caller's builder now holds the whole frame.
        stringBuilder.insert(0, headStr).append(crcStr);
        return stringBuilder.toString();
    }


    /**
     * 数字转为16进制字符串，一个字节两位字符（高字节放后面）
     */
    private String intToHexString(int data,int type) {
        // Type 0 gives two lowercase hex digits for 0 to 255, for example 5 → "05" and 200 → "c8".
        if (type==0){
            String res;
            if (data < 16) {
                //添加0
                res = "0" + Integer.toHexString(data);
            } else {
                res = Integer.toHexString(data);
            }
            return res;
        }else {
            // Type 1 pads to four digits for values below 0x1000, then puts the low byte first.
            // For example, 300 = 0x12c → "012c" → "2c01".
            String res;
            if (data<16){
                res = "000" + Integer.toHexString(data);
            }else if (data<256){
                res = "00" + Integer.toHexString(data);
            }else {
                res = "0" + Integer.toHexString(data);
            }
            //交换高低位
           res=swap(res);
            return res;
        }

    }


    /**
     * 高低字节交换
     *
     * @param str 四位字符串
     */
    private String swap(String str) {
        // Expects four characters and swaps the first pair with the second.
        String previous = str.substring(0, 2);
        String later = str.substring(2);
        return later + previous;
    }
    /**
     * 修改包序
     *
     */
    private void modifySendSequence() {
        // Overwrites the one-byte number after the first marker so that the frames count down to
        // zero. With 3 frames, indexes 0, 1 and 2 get 02, 01 and 00.
        if (pakageNum > 0) {
            for (int i = 0; i < pakageNum; i++) {
                StringBuilder stringBuilder = new StringBuilder(packages[i]);
                packages[i] = stringBuilder.replace(2, 4, intToHexString(pakageNum - i - 1,0)).toString();
            }
        }
    }

    private void modifySendSequence(int pakageNum,int motorpak) {
        // Renumbers only the last motorpak frames and counts down to zero at the file's last
        // frame. For example, a file of 3 frames at slots 5–7 with a total of 8 gets 2, 1 and 0,
        // each written as two swapped bytes.
        for (int i = pakageNum-motorpak; i <pakageNum ; i++) {
            StringBuilder stringBuilder = new StringBuilder(packages[i]);
            packages[i] = stringBuilder.replace(2, 6, intToHexString(pakageNum - i - 1,1)).toString();
        }
    }



    private void sendFrame(int num) throws Exception {
        MyLog.i("电机更新", "发送第" + (num + 1) + "包");
        // Converts the stored hex back to bytes. Passing sendHandler lets the send report
        // UPDATE_PER_SEND.
        bleSendFrame(HexUtil.hexStringToBytes(packages[num]), sendHandler);
    }

    private class SendRunnable implements Runnable {

        private Handler sendHandler;
        //要发送的包的位置
        private int sendNum;
        private volatile boolean on = true;

        public SendRunnable() {
        }

        /**
         * frameIndex is zero-based, the index into packages.
         */
        public SendRunnable(Handler handler, int frameIndex) {
            this.sendHandler = handler;
            this.sendNum = frameIndex;
        }

        @Override
        public void run() {
            // Sends a single frame. Any exception only ends this thread, and nothing is retried
            // here.
            try {
                sendFrame(sendNum);
            } catch (Exception e) {
                Thread.currentThread().interrupt();
                MyLog.i(TAG, "线程终止");
            }
        }

    }

    private int complete = 0;

    /**
     * 发送数据
     */
    private void sendFramesStart() {
        // UPDATE_PER_SEND from bleSendFrame marks that the last frame went out. analyzeReturn
        // case UPDATE_PER_OK advances only when this flag is set.
        sendHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                    if (msg.what == BleFrameUtil.UPDATE_PER_SEND) {
                        MyLog.i("电机更新", "此包发送成功");
                        perFrameSuccess = true;
                    }
                }
        };
        // Starts at frame 1 (index 0). Each later frame is started from analyzeReturn after the
        // device's reply.
        currentSendNum = 1;
        sendPerFrame(currentSendNum - 1);
        MyLog.i("电机更新", "sendFramesStart: 发送第一帧");
    }

    private ExecutorService singleThreadPool = Executors.newSingleThreadExecutor();

    /**
     * 发送每一帧数据
     */
    private void sendPerFrame(int num) {
        // Only one sending thread is kept. The previous one is interrupted before the next frame's
        // thread starts.
        if (sendThread != null) {
            sendThread.interrupt();
        }
        sendThread = new Thread(new SendRunnable(sendHandler, num));
        sendThread.start();
        MyLog.i("电机更新", "sendPerFrame: 发送帧:" + num);
    }

    /**
     * 验证/进度反馈
     */
    public void analyzeReturn(int order) {
        // Codes come from the device. UPDATE_START starts reading and sending, UPDATE_PER_OK and
        // UPDATE_PER_ERROR are per-frame check results, UPDATE_COMPLETE and UPDATE_COMPLETE_ALL
        // finish the update, and UPDATE_COMPLETE_NEW to UPDATE_COMPLETE_RIGHT each answer with a
        // fixed command followed by its CRC8.
        switch (order) {
            //收到开始信号
            case BleFrameUtil.UPDATE_START:
                // Every UPDATE_START starts another reading thread. After the first read, updated
                // is already true, so a repeat posts no READ_SUCESS and sends nothing.
                receive = true;
                MyLog.i(TAG, "收到开始信号");
                //开始发送数据
                prepareFrames();
                break;
            //包校验成功
            case BleFrameUtil.UPDATE_PER_OK:
                // After UPDATE_COMPLETE_RIGHT sets rightOK, UPDATE_PER_OK and UPDATE_PER_ERROR no
                // longer refer to frames and acknowledge the command sent for it instead.
                if (rightOK) {
                    // Blocks the calling thread for two seconds, then acknowledges with command
                    // 54441005 followed by its CRC8.
                    try {
                        //延时等待校验成功
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    bleSendFrame(HexUtil.hexStringToBytes("54441005"+intToHexString(CRC8.calcCrc8(HexUtil.hexStringToBytes("54441005"))&0xFF,0)), sendHandler);
                } else {
                    MyLog.i(TAG, "第" + currentSendNum + "包校验成功");
                    // Integer percent of confirmed frames. For example, frame 3 of 40 gives 300 /
                    // 40 = 7, shown as "7%".
                    int percent = currentSendNum * 100 / pakageNum;
                    tvPercent.setText(percent + "%");
                    tvProcess.setText(currentSendNum + "/" + pakageNum);
                    progressBar.incrementProgressBy(1);
                    currentSendNum++;
                    // Stops after the last frame. A new send also waits until the previous one
                    // reported UPDATE_PER_SEND.
                    if (pakageNum - currentSendNum >= 0) {
                        if (perFrameSuccess) {
                            sendPerFrame(currentSendNum - 1);
                            perFrameSuccess = false;
                        }
                    }
                }
                break;
            //包校验失败
            case BleFrameUtil.UPDATE_PER_ERROR:
                if (rightOK) {
                    // After rightOK, a failure is only reported to the user, and nothing is
                    // resent.
                    Toast.makeText(getContext(), "failed", Toast.LENGTH_LONG).show();
                } else {
                    // currentSendNum was not advanced, so the same frame is sent again.
                    // perFrameSuccess is not checked.
                    sendPerFrame(currentSendNum - 1);
                }
                MyLog.i(TAG, "此包校验失败");
                break;
            //更新成功
            case BleFrameUtil.UPDATE_COMPLETE:
                MyLog.i(TAG, "更新成功");
                tvNotice.setText(R.string.label_update_success);
                ivUpdate.setClickable(true);
                // The target label's text after its first ':' replaces what follows ':' in the
                // current-version label, so it now shows the new version.
                StringBuilder yourBuilder = new StringBuilder(tvYourVersion.getText());
                StringBuilder newBuilder = new StringBuilder(tvUpdateVersion.getText());
                yourBuilder.delete(yourBuilder.indexOf(":")+1,yourBuilder.length());
                newBuilder.delete(0,newBuilder.indexOf(":")+1);
                yourBuilder.append(newBuilder);
                tvYourVersion.setText(yourBuilder);
                // Sticky, so a subscriber that registers later still receives the completion.
                EventBusUtils.postSticky(new UpdateCompleteEvent(this,true));
                break;
            case BleFrameUtil.UPDATE_COMPLETE_RIGHT:
                rightOK = true;
                // The CRC8 is computed over the four command bytes and added as two hex digits.
                // The next three cases build their commands the same way.
                bleSendFrame(HexUtil.hexStringToBytes("54440005"+ intToHexString(CRC8.calcCrc8(HexUtil.hexStringToBytes("54440005"))&0xFF, 0)), sendHandler);
                break;
            case BleFrameUtil.UPDATE_COMPLETE_LEFT:
                bleSendFrame(HexUtil.hexStringToBytes("54440205"+ intToHexString(CRC8.calcCrc8(HexUtil.hexStringToBytes("54440205"))&0xFF, 0)), sendHandler);
                break;
            case BleFrameUtil.UPDATE_COMPLETE_WALK:
                bleSendFrame(HexUtil.hexStringToBytes("54440105"+ intToHexString(CRC8.calcCrc8(HexUtil.hexStringToBytes("54440105"))&0xFF, 0)), sendHandler);
                break;
            case BleFrameUtil.UPDATE_COMPLETE_NEW:
                bleSendFrame(HexUtil.hexStringToBytes("54440405"+ intToHexString(CRC8.calcCrc8(HexUtil.hexStringToBytes("54440405"))&0xFF, 0)), sendHandler);
                break;
            //进度更新并完成升级
            case BleFrameUtil.UPDATE_COMPLETE_ALL:
                // Counts the final frame the same way UPDATE_PER_OK does, then marks the update as
                // finished.
                tvPercent.setText(currentSendNum * 100 / pakageNum + "%");
                tvProcess.setText(currentSendNum + "/" + pakageNum);
                progressBar.incrementProgressBy(1);
                currentSendNum++;
                // If a frame is still left and the last send was reported, it is sent as it would
                // be for UPDATE_PER_OK, even though the labels are set to success just after.
                if (pakageNum - currentSendNum >= 0) {
                    if (perFrameSuccess) {
                        sendPerFrame(currentSendNum - 1);
                        perFrameSuccess = false;
                    }
                }
                MyLog.i(TAG, "更新成功");
                tvNotice.setText(R.string.label_update_success);
                ivUpdate.setClickable(true);
                // The same label merge as UPDATE_COMPLETE, followed by the same sticky completion
                // event.
                StringBuilder yourBuilder1 = new StringBuilder(tvYourVersion.getText());
                StringBuilder newBuilder1 = new StringBuilder(tvUpdateVersion.getText());
                yourBuilder1.delete(yourBuilder1.indexOf(":")+1,yourBuilder1.length());
                newBuilder1.delete(0,newBuilder1.indexOf(":")+1);
                yourBuilder1.append(newBuilder1);
                tvYourVersion.setText(yourBuilder1);
                EventBusUtils.postSticky(new UpdateCompleteEvent(this,true));
                break;
            default:
                break;
        }
    }
}
