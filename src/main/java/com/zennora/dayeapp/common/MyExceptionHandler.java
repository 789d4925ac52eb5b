/*
 * Catches uncaught exceptions for the whole app, saves the app version, the device build fields
 * and the stack trace to a private crash file, then passes the exception on to the handler that
 * was installed before. getInstance returns one shared instance. init must run with a context
 * before any crash, because it stores the previous default handler and the context that
 * uncaughtException reads. All crash data is gathered into one Properties object that lives as
 * long as the instance.
 */
package com.zennora.dayeapp.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.zennora.dayeapp.MowerApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * UncaughtException处理类
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static MyExceptionHandler myExceptionHandler;

    /**
     * 1.1： 系统默认的UncaughtException处理类
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * 1.2： 程序Application
     */
    private MowerApplication mowerApplication;
    /**
     * 1.3： 用来存储设备信息和异常信息
     */
    private Properties properties = new Properties();

    /**
     * 1.5： 堆栈信息的键
     */
    private static final String STACK_TRACE = "STACK_TRACE";

    /**
     * 1.6： 存放错误日志文件的后缀名
     */
    private static final String CRASH_REPORTER_EXTENSION = ".txt";

    public static final boolean DEBUG = false;

    private static final String VERSION_NAME = "versionName";

    private static final String VERSION_CODE = "versionCode";

    /**
     * 1.8：Log的tag标识
     */
    private String TAG = "MyUncaughtException";

    /**
     * 1.9：　Context
     */
    private Context mContext;

    /**
     * 2.1： 私有化构造方法的实现
     */
    private MyExceptionHandler() {

    }

    /**
     * 2.2： 单例
     *
     * @return 唯一实例
     */
    public static MyExceptionHandler getInstance() {
        if (myExceptionHandler == null) {
            myExceptionHandler = new MyExceptionHandler();
        }
        return myExceptionHandler;
    }

    /**
     * 3.1：初始化的实现
     *
     * @param context 上下文对象
     */
    public void init(Context context) {
        // uncaughtException reads mContext for package info and file output, so a crash handled
        // before init finds it null.
        mContext = context;
        // 3.2： 保存系统默认异常处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 3.3　： 将本实例设置为线程的默认异常处理器
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The application context must be a MowerApplication, otherwise this cast throws
        // ClassCastException.
        mowerApplication = (MowerApplication) context.getApplicationContext();

    }

    /**
     * Saves the device info and the stack trace to a crash file, then hands the exception on to
     * the default handler saved in init.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Device info is collected before the file is written, because saveCrashInfoToFile stores
        // the whole properties set.
        collectCrashDeviceInfo(mContext);
        saveCrashInfoToFile(e);
        // When no handler was installed before init, the exception ends here once the file is
        // written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        }
    }


    /**
     * 5.5： 保存错误信息到文件
     *
     * @param ex 异常
     * @return 文件名，失败时为null
     */
    private String saveCrashInfoToFile(Throwable ex) {

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);

        // Prints the exception and then each cause in its chain into one string, which goes to the
        // log and into the properties under STACK_TRACE.
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        String stackTrace = writer.toString();
        Log.e(TAG, "错误信息为" + stackTrace);
        printWriter.close();

        properties.put(STACK_TRACE, stackTrace);
        try {
            // The name only goes down to the second, so two crashes within the same second share a
            // file name and the later write replaces the earlier one.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            String fileName = "mower-crash-" + time + CRASH_REPORTER_EXTENSION;

            // openFileOutput writes into the app's private files directory.
            FileOutputStream fileOutputStream = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            properties.store(fileOutputStream, "");
            fileOutputStream.flush();
            fileOutputStream.close();

            return fileName;
        } catch (Exception e) {
        }
        // Any failure to open or write the file is swallowed, and the caller gets null.
        return null;
    }

    /**
     * 5.6： 收集设备信息
     *
     * @param context 上下文对象
     */
    private void collectCrashDeviceInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // A missing package is ignored, which leaves the version keys unset.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {
                String versionName = packageInfo.versionName == null ? "not set" : packageInfo.versionName;
                // versionCode is an int and is turned into text because properties are stored as
                // strings.
                String versionCode = "" + packageInfo.versionCode;
                properties.put(VERSION_NAME, versionName);
                properties.put(VERSION_CODE, versionCode);
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }

        // Each field declared on Build is read through reflection and stored under its name; a
        // field whose read throws is skipped.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                properties.put(field.getName(), "" + field.get(null));
            } catch (Exception ex) {
            }
        }
    }


    private class fileRunnable implements Runnable {
        private File file;
        private String url;

        public fileRunnable(File file, String url) {
            this.file = file;
            this.url = url;
        }

        @Override
        public void run() {

        }
    }
}
