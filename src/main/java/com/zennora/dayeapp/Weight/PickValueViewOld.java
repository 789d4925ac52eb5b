/*
 * Narrows PickValueView to three columns. The setters fill columns 0 to 2 through the parent's
 * setColumns and setTitles, and the overridden onWheelChanged reads currentValues(3) and reports
 * to this class's own listener.
 */
package com.zennora.dayeapp.Weight;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The older three-column picker (day, start time, work hours); the wheels are those of
 * PickValueView, only the listener and the setters take three columns.
 */
public class PickValueViewOld extends PickValueView {

    public interface onSelectedChangeListener {
        void onSelected(PickValueViewOld view, Object week, Object startTime, Object workHour);
    }

    private onSelectedChangeListener mOldListener;

    public PickValueViewOld(Context context) {
        super(context);
    }

    public PickValueViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PickValueViewOld(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This overloads the parent's setter, since its interface type differs; onWheelChanged here
     * reports only to mOldListener, so a listener set through the parent's method is not called.
     */
    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        mOldListener = listener;
    }

    public void setValueData(String[] a, String ad, String[] b, String bd, String[] c, String cd) {
        setColumns(new String[][]{a, b, c}, new String[]{ad, bd, cd});
    }

    public void setTitle(String t1, String t2, String t3) {
        setTitles(new String[]{t1, t2, t3});
    }

    @Override
    protected void onWheelChanged() {
        if (mOldListener == null) return;
        String[] v = currentValues(3);
        mOldListener.onSelected(this, v[0], v[1], v[2]);
    }
}
