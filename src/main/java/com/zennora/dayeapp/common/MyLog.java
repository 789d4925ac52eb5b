/*
 * Offers static Log-style methods i, d, e, w and v that ignore their arguments and return -1, so
 * calls made through it produce no output.
 */
package com.zennora.dayeapp.common;

/**
 * 日志输出已关闭，所有方法均返回-1
 */
public class MyLog {

    /**
     * Each overload takes the same parameters as the matching android.util.Log method.
     */
    public static int i(String tag, String msg) {
        return -1;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int d(String tag, String msg) {
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int e(String tag, String msg) {
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int w(String tag, String msg) {
        return -1;
    }

    public static int w(String tag, Throwable tr) {
        return -1;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int v(String tag, String msg) {
        return -1;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return -1;
    }
}
