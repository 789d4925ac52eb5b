/*
 * Builds the byte frames the app writes to the mower over BLE and classifies the frames it reads
 * back. Each builder writes a spaced hex string into the shared buffer sFrame and converts it with
 * HexUtil. Fixed commands use a literal frame, while setters place a caller-supplied hex field
 * between the head, a command byte and a tail. Replies go through getReturnFrameType, which stores
 * the reply hex in sReturnFrame and rejoins split replies through sStickFrame. getDataField,
 * getTwelveData and getFourteenData then slice that stored reply, so they must follow
 * getReturnFrameType for the same reply, while getSendFrameType classifies outgoing frames by
 * their command byte.
 */
package com.zennora.dayeapp.common;

import android.util.Log;

import com.clj.fastble.utils.HexUtil;

/**
 * Builds fixed-layout command frames for the mower and classifies reply frames. Command frames
 * are 24 bytes; replies are 22 bytes, which is 44 hex characters once formatted. All builders
 * share one static StringBuilder, so calls must not overlap across threads.
 */
public class BleFrameUtil {
    /**
     * The type constants are the ints returned by getReturnFrameType and getSendFrameType, not
     * bytes on the wire; for example, a reply whose fourth byte is 80 (128) yields BASE_INFO,
     * which is 0.
     */
    public static final int BASE_INFO = 0;
    /**
     * 主站-->子站
     */
    public static final int MOWER_TIME_GET = 1;//获取子站时间
    public static final int MOWER_LANGUAGE_GET = 2;//获取子站语言
    public static final int MOWER_PIN_GET = 3;//获取PIN码
    public static final int WORK_TIME_SETTING1 = 4;//第一个工作时间段设置
    public static final int WORK_TIME_SETTING2 = 5;//第二个工作时间段设置
    public static final int WORK_TIME_QUERY = 6;//查询工作时间
    public static final int WORK_TIME_QUERY_BACK1 = 7;//第一个工作时间段查询返回
    public static final int WORK_TIME_QUERY_BACK2 = 8;//第二个工作时间段查询返回
    public static final int MOWER_CUT_QUERY = 9;//查询刀片高度
    public static final int MOWER_CUT_QUERY_BACK = 10;//刀片高度返回
    public static final int MOWER_CUT_SET = 11;//刀片高度设置
    public static final int PIN_SET = 12;//PIN码设置

    public static final int PIN_SET_BACK = 13;//PIN码设置返回
    public static final int UPDATE_START = 14;//升级开始通知
    public static final int UPDATE_PER_OK = 15;//升级单包成功通知
    public static final int UPDATE_PER_ERROR = 16;//升级单包成失败通知
    public static final int UPDATE_COMPLETE = 17;//升级完成
    public static final int UPDATE_PER_SEND = 18;//发送升级帧
    public static final int AREA_MESSAGE_BACK = 19;//查询区域返回
    public static final int ALERT = 20;//警报
    public static final int ROBOT_TIME = 21;//robotTime
    public static final int ROBOT_TIME_TWO = 22;//robotTime
    /**
     * 注释：新的升级通知
     */
    public static final int UPDATE_COMPLETE_NEW = 23;//升级完成
    public static final int UPDATE_COMPLETE_WALK = 24;//升级完成WALK
    public static final int UPDATE_COMPLETE_LEFT = 25;//升级完成LEFT
    public static final int UPDATE_COMPLETE_RIGHT = 26;//升级完成RIGHT
    public static final int UPDATE_COMPLETE_ALL = 27;//升级完成ALL

    private static final String TAG = "BleFrameUtil";

    /**
     * The head ends with a space so setters can append the command directly; reply checks remove
     * the spaces and compare the first six hex characters against it.
     */
    private static final String sFrameHead = "44 59 4d ";
    /**
     * Tail shared by the one-field setters. Together with the 4-byte head and command, the
     * caller's field must fill the remaining bytes so the total stays 24.
     */
    private static final String sFrameEnd = " 00 00 00 00 00 00 00 16 06 01 ff 0a ";
    /**
     * Every builder clears this buffer before appending, so each result depends only on that
     * builder's own arguments.
     */
    private static final StringBuilder sFrame = new StringBuilder();
    /**
     * 上一个不完整的帧
     */
    private static final StringBuilder sStickFrame = new StringBuilder();
    /**
     * 从子机返回的帧
     */
    private static final StringBuilder sReturnFrame = new StringBuilder();

    /**
     * 查询基本信息
     *
     * @return byte[]
     */
    public static byte[] queryBase() {
        // Unlike the other fixed frames, the eight data bytes after the command are 11 rather than
        // 00.
        sFrame.setLength(0);
        sFrame.append("44 59 4d 00 11 11 11 11 11 11 11 11 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 出站
     *
     * @return byte[]
     */
    public static byte[] goToWork() {
        // Command byte 01 is shared by goToWork, backToStation, mowerStart and mowerStop; only the
        // fifth byte differs (02, 03, 00 and 01).
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 回站
     *
     * @return byte[]
     */
    public static byte[] backToStation() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 启动
     *
     * @return byte[]
     */
    public static byte[] mowerStart() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :停止
     */
    public static byte[] mowerStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 01 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :查询警报
     */
    public static byte[] queryAlert() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 1e 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }
    public static byte[] queryRobotTime() {
        // Command 1f with fifth byte 00; deleteRobotTime sends the same command with 01.
        sFrame.setLength(0);
        sFrame.append("44 59 4d 1f 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    public static byte[] deleteRobotTime() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 1f 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :查询语言
     */
    public static byte[] queryLanguage() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 13 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :设置语言
     */
    public static byte[] setLanguage(String lang) {
        // sFrameEnd supplies 12 bytes, so with the 3-byte head and the command byte, lang must be
        // 8 space-separated hex bytes (for example 01 followed by seven 00) to make 24.
        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("03 ")
                .append(lang)
                .append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :查询时间
     */
    public static byte[] queryTime() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 12 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置子站时间
     *
     * @return byte[]
     */
    public static byte[] setMowerTime(String time) {
        sFrame.setLength(0);
        // Same layout as setLanguage with command 02, so time must likewise be 8 space-separated
        // hex bytes.
        sFrame.append(sFrameHead)
                .append("02 ")
                .append(time)
                .append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询子站PIN码
     *
     * @return byte[]
     */
    public static byte[] queryPIN() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 0c 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }


    /**
     * 设置子站时间段模式
     *
     * @return byte[]
     */
    public static byte[][] setWorkTime(String[] workTime) {
        byte[][] result = new byte[2][];
        sFrame.setLength(0);
        // This layout ends with " 00 16 06 01 ff 0a" rather than sFrameEnd. Each workTime entry
        // must therefore carry 14 bytes to reach 24. workTime needs at least 2 elements.
        sFrame.append(sFrameHead)
                .append("04 ")
                .append(workTime[0])
                .append(" 00 16 06 01 ff 0a");
        // The first entry goes out under command 04 and the second under 05, which
        // getSendFrameType maps to WORK_TIME_SETTING1 and WORK_TIME_SETTING2.
        result[0] = HexUtil.hexStringToBytes(sFrame.toString(), " ");
        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("05 ")
                .append(workTime[1])
                .append(" 00 16 06 01 ff 0a");
        result[1] = HexUtil.hexStringToBytes(sFrame.toString(), " ");

        Log.i(TAG, "setWorkTime: "+ result[0] + "workTime1" + result[1]);

        return result;
    }
    /**
     * 设置子站时间段模式（旧帧格式）
     *
     * @return byte[]
     */
    public static byte[][] setWorkTimeOld(String[] workTime) {
        byte[][] result = new byte[2][];
        sFrame.setLength(0);
        // Uses the 12-byte sFrameEnd, so each entry here is 8 bytes instead of the 14 that
        // setWorkTime takes.
        sFrame.append(sFrameHead)
                .append("04 ")
                .append(workTime[0])
                .append(sFrameEnd);
        result[0] = HexUtil.hexStringToBytes(sFrame.toString(), " ");
        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("05 ")
                .append(workTime[1])
                .append(sFrameEnd);
        result[1] = HexUtil.hexStringToBytes(sFrame.toString(), " ");
        return result;
    }

    /**
     * 查询工作时间
     *
     * @return byte[]
     */
    public static byte[] queryWorkTime() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 14 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询子站切割半径
     *
     * @return byte[]
     */
    public static byte[] queryMowerCut() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 19 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置子站切割半径
     *
     * @return byte[]
     */
    public static byte[] setMowerCut(String cut) {
        sFrame.setLength(0);
        // Command 09 with the setLanguage layout, so cut must be 8 space-separated hex bytes.
        sFrame.append(sFrameHead)
                .append("09 ")
                .append(cut)
                .append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置PIN码
     *
     * @return byte[]
     */
    public static byte[] setPin(String pin) {
        sFrame.setLength(0);
        // Command 06 with the setLanguage layout, so pin must be 8 space-separated hex bytes.
        sFrame.append(sFrameHead)
                .append("06 ")
                .append(pin)
                .append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :直走
     */
    public static byte[] mowerStraight() {
        sFrame.setLength(0);
        // The manual-drive frames share command 08; the fifth byte selects the action, running 01
        // to 08 from mowerStraight through mowerForceStop.
        sFrame.append("44 59 4d 08 01 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :后退
     */
    public static byte[] mowerBack() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 02 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :向左
     */
    public static byte[] mowerLeft() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 03 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :向右
     */
    public static byte[] mowerRight() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 04 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :停止移动
     */
    public static byte[] mowerControlStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 05 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :暂停刀片
     */
    public static byte[] mowerStopBlade() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 07 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :启动刀片
     */
    public static byte[] mowerStartBlade() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 06 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 注释 :强制停止
     */
    public static byte[] mowerForceStop() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 08 08 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 查询区域
     *
     * @return byte[]
     */
    public static byte[] queryArea() {
        sFrame.setLength(0);
        sFrame.append("44 59 4d 1d 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 16 06 01 ff 0a");
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 设置区域
     *
     * @return byte[]
     */
    public static byte[] setArea(String areaName) {
        sFrame.setLength(0);
        sFrame.append(sFrameHead)
                .append("0d")
                .append(areaName)
                .append(sFrameEnd);
        return HexUtil.hexStringToBytes(sFrame.toString(), " ");
    }

    /**
     * 将从机返回的数据转化为String
     * 并生成帧类型
     *
     * @param value 数据
     * @return 从机返回的帧类型
     */
    public static int getReturnFrameType(byte[] value) {
        // -1 is returned for an unknown head, an unknown command or a reply that is still
        // incomplete.
        int returnFrameType = -1;
        sReturnFrame.setLength(0);
        // The offsets below assume two hex characters per byte with no separators, so a 22-byte
        // reply is exactly 44 characters.
        sReturnFrame.append(HexUtil.formatHexString(value));

        // Upgrade replies are short fixed strings, so they are matched before any length handling
        // and never reach the split-frame buffer.
        int updateType = isUpdate(sReturnFrame.toString());
        if (updateType > 0) return updateType;

        if (sReturnFrame.length() != 44) {
            // If a fragment is pending and this chunk does not start with 44, the chunk is taken
            // as its continuation; for example, a stored 20-character fragment plus a 24-character
            // chunk gives 44 and is parsed below.
            if (sStickFrame.length() != 0 && sReturnFrame.indexOf("44") != 0) {
                sReturnFrame.insert(0, sStickFrame);
            } else {
                // Otherwise the tail from the last 44 is kept as the fragment and cut from the
                // reply; when that tail began at index 0, the reply becomes empty and the call
                // returns -1 while it waits for the rest.
                int frameStart = sReturnFrame.lastIndexOf("44");
                if (frameStart == -1) return -1;
                sStickFrame.setLength(0);
                sStickFrame.append(sReturnFrame.substring(frameStart));
                sReturnFrame.delete(frameStart, sReturnFrame.length());
            }
        }

        // Only a reply of exactly 44 characters is classified; a join that comes out longer or
        // shorter yields -1.
        if (sReturnFrame.length() == 44) {
            String head = sReturnFrame.substring(0, 6);

            if (head.equalsIgnoreCase(sFrameHead.replace(" ", ""))) {
                // The case labels are the command byte read as hex and written in decimal; for
                // example, 8f gives 143, which maps to ROBOT_TIME.
                switch (Integer.parseInt(sReturnFrame.substring(6, 8), 16)) {
                    case 127:
                        returnFrameType = ROBOT_TIME_TWO;
                        break;
                    case 128://基本信息
                        returnFrameType = BASE_INFO;
                        break;
                    case 130://获取子站时间
                        returnFrameType = MOWER_TIME_GET;
                        break;
                    case 131://获取子站语言
                        returnFrameType = MOWER_LANGUAGE_GET;
                        break;
                    case 132://第一个工作时间查询返回
                        returnFrameType = WORK_TIME_QUERY_BACK1;
                        break;
                    case 133://第二个工作时间查询返回
                        returnFrameType = WORK_TIME_QUERY_BACK2;
                        break;
                    case 134://PIN码设置返回
                        returnFrameType = PIN_SET_BACK;
                        break;
                    case 137://查询刀片高度返回
                        returnFrameType = MOWER_CUT_QUERY_BACK;
                        break;
                    case 138://升级开始通知
                        returnFrameType = UPDATE_START;
                        break;
                    case 140://获取子站PIN码
                        returnFrameType = MOWER_PIN_GET;
                        break;
                    case 141://查询区域返回
                        returnFrameType = AREA_MESSAGE_BACK;
                        break;
                    case 142://警报
                        returnFrameType = ALERT;
                        break;
                    case 143:
                        returnFrameType = ROBOT_TIME;
                        break;
                    default:
                        returnFrameType = -1;
                        break;
                }

            }
        }

        return returnFrameType;
    }

    /**
     * 获取数据域（8字节）
     */
    public static byte[] getDataField() throws Exception {
        byte[] dataField = new byte[8];

        // sReturnFrame still holds the last reply seen by getReturnFrameType; upgrade replies have
        // no data field, so null is returned.
        if (isUpdate(sReturnFrame.toString()) > 0) return null;

        // The reply must be 44 characters and begin with the head, so a pending split fragment or
        // an unrelated frame makes this throw.
        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", "")))
            throw new Exception("错误的格式");
        // Offset 4 skips the 3 head bytes and the command byte, so the copy takes reply bytes 4 to
        // 11.
        System.arraycopy(HexUtil.hexStringToBytes(sReturnFrame.toString()), 4, dataField, 0, 8);
        return dataField;
    }

    /**
     * 获取数据域（12字节）
     */
    public static byte[] getTwelveData() throws Exception {
        byte[] dataField = new byte[12];

        if (isUpdate(sReturnFrame.toString()) > 0) return null;

        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", "")))
            throw new Exception("错误的格式");
        // Same checks as getDataField, but copies reply bytes 4 to 15.
        System.arraycopy(HexUtil.hexStringToBytes(sReturnFrame.toString()), 4, dataField, 0, 12);
        return dataField;
    }

    /**
     * Same checks as getTwelveData, but copies 14 bytes (reply bytes 4 to 17), leaving out the
     * last 4 bytes of the 22-byte reply; the numbered logs trace each step.
     */
    public static byte[] getFourteenData() throws Exception {
        byte[] dataField = new byte[14];
        Log.i(TAG, "getFourteenData: " + sReturnFrame.toString());
        if (isUpdate(sReturnFrame.toString()) > 0) {
            Log.i(TAG, "getFourteenData: 到达");
            return null;
        }
        Log.i(TAG, "getFourteenData: 1" );
        if (sReturnFrame.length() != 44 || !sReturnFrame.substring(0, 6).equalsIgnoreCase(sFrameHead.replace(" ", "")))
            throw new Exception("错误的格式");
        Log.i(TAG, "getFourteenData: 2" );
        byte[] frameBytes = HexUtil.hexStringToBytes(sReturnFrame.toString());
        Log.i(TAG, "getFourteenData: 3" );
        System.arraycopy(frameBytes, 4, dataField, 0, 14);
        Log.i(TAG, "getFourteenData: 4" );
        return dataField;
    }


    /**
     * 判断发送的帧的类型
     *
     * @param value 要发送的帧
     * @return 帧类型
     */
    public static int getSendFrameType(byte[] value) {
        // The frame must be at least 4 bytes long, because the command is read from hex characters
        // 6 to 8 and a shorter frame makes substring throw.
        String frameHex = HexUtil.formatHexString(value);
        int sendFrameType = -1;
        // The cases are the command byte in decimal: queryWorkTime's 14 becomes 20
        // (WORK_TIME_QUERY) and queryMowerCut's 19 becomes 25 (MOWER_CUT_QUERY); any command not
        // listed keeps -1.
        switch (Integer.parseInt(frameHex.substring(6, 8), 16)) {
            case 4://第一个工作时间设置
                sendFrameType = WORK_TIME_SETTING1;
                break;
            case 5://第二个工作时间设置
                sendFrameType = WORK_TIME_SETTING2;
                break;
            case 9://刀片高度设置
                sendFrameType = MOWER_CUT_SET;
                break;
            case 20://查询工作时间
                sendFrameType = WORK_TIME_QUERY;
                break;
            case 6://PIN码设置
                sendFrameType = PIN_SET;
                break;
            case 25://查询刀片高度
                sendFrameType = MOWER_CUT_QUERY;
                break;

        }

        // The first byte is checked after the switch, so a frame starting with any of these four
        // values becomes UPDATE_PER_SEND whatever its command; frames from the builders start with
        // 44 and are not affected.
        if (Integer.parseInt(frameHex.substring(0, 2), 16) == 0x23
                || Integer.parseInt(frameHex.substring(0, 2), 16) == 0x4c
                || Integer.parseInt(frameHex.substring(0, 2), 16) == 0x52
                || Integer.parseInt(frameHex.substring(0, 2), 16) == 0x47
        ) sendFrameType = UPDATE_PER_SEND;

        return sendFrameType;
    }

    /**
     * 判断是不是升级帧
     *
     * @return -1 不是升级帧
     */
    private static int isUpdate(String value) {

        // Each test compares the whole string, ignoring case, so a reply counts as an upgrade
        // reply only when it is exactly one of these sequences.
        if (value.equalsIgnoreCase("4f4b"))
            return UPDATE_PER_OK;
        if (value.equalsIgnoreCase("454f52524f52"))
            return UPDATE_PER_ERROR;
        if (value.equalsIgnoreCase("ffff"))
            return UPDATE_COMPLETE;
        if (value.equalsIgnoreCase("01ffff"))
            return UPDATE_COMPLETE_NEW;
        if (value.equalsIgnoreCase("02ffff"))
            return UPDATE_COMPLETE_WALK;
        if (value.equalsIgnoreCase("03ffff"))
            return UPDATE_COMPLETE_LEFT;
        if (value.equalsIgnoreCase("04ffff"))
            return UPDATE_COMPLETE_RIGHT;
        if (value.equalsIgnoreCase("05ffff"))
            return UPDATE_COMPLETE_ALL;


        return -1;
    }
}
