package com.zennora.dayeapp.Weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A row of 1, 2 or 5 wheel columns, each a platform NumberPicker showing the given strings, with a
 * title above each column. Turning any wheel reports the current value of every column.
 */
public class PickValueView extends LinearLayout implements NumberPicker.OnValueChangeListener {

    /**
     * Each value is the shown string, or null for a column that was not built. One-column data
     * gives null for v2 to v5.
     */
    public interface onSelectedChangeListener {
        void onSelected(PickValueView view, Object v1, Object v2, Object v3, Object v4, Object v5);
    }

    /**
     * These arrays share indexes: data column i is picker i and title view i, null where the
     * column was left out.
     */
    private String[][] mValues = new String[0][];
    private NumberPicker[] mPickers = new NumberPicker[0];
    private TextView[] mTitleViews = new TextView[0];
    private String[] mTitles = new String[0];
    private onSelectedChangeListener mListener;

    public PickValueView(Context context) {
        this(context, null);
    }

    public PickValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PickValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
    }

    public void setOnSelectedChangeListener(onSelectedChangeListener listener) {
        mListener = listener;
    }

    public void setValueData(String[] values, String defaultValue) {
        setColumns(new String[][]{values}, new String[]{defaultValue});
    }

    public void setValueData(String[] a, String aDefault, String[] b, String bDefault) {
        setColumns(new String[][]{a, b}, new String[]{aDefault, bDefault});
    }

    /**
     * There is no setter for three or four columns here. PickValueViewOld adds the three-column
     * one.
     */
    public void setValueData(String[] a, String ad, String[] b, String bd, String[] c, String cd,
                             String[] d, String dd, String[] e, String ed) {
        setColumns(new String[][]{a, b, c, d, e}, new String[]{ad, bd, cd, dd, ed});
    }

    public void setTitle(String t1, String t2, String t3, String t4, String t5) {
        setTitles(new String[]{t1, t2, t3, t4, t5});
    }

    /** Rebuilds the columns; each wheel selects the item equal to its default (else the first). */
    protected void setColumns(String[][] values, String[] defaults) {
        // Rebuilding drops the old pickers, so their selections are lost.
        removeAllViews();
        mValues = values;
        mPickers = new NumberPicker[values.length];
        mTitleViews = new TextView[values.length];
        for (int i = 0; i < values.length; i++) {
            // A missing or empty array leaves the column out; its value reads as null.
            if (values[i] == null || values[i].length == 0) continue;
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            // A column beyond the given titles gets an empty title.
            title.setText(i < mTitles.length ? mTitles[i] : "");
            column.addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            NumberPicker picker = new NumberPicker(getContext());
            // Keeps the soft keyboard away: the wheel is only turned, never typed into.
            picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(0);
            // The maximum is set before the displayed values: the array needs at least max-min+1
            // entries, here exactly values.length. Example: three strings give the indexes 0 to 2.
            picker.setMaxValue(values[i].length - 1);
            picker.setDisplayedValues(values[i]);
            picker.setValue(Math.max(0, indexOf(values[i], defaults[i])));
            // Going past the last item comes back to the first. NumberPicker wraps only when it
            // has more items than the wheel shows at once.
            picker.setWrapSelectorWheel(true);
            picker.setOnValueChangedListener(this);
            column.addView(picker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Width 0 with weight 1 shares the width equally: three columns get a third each.
            addView(column, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mPickers[i] = picker;
            mTitleViews[i] = title;
        }
    }

    /** Titles are kept, so they survive a later setValueData. */
    protected void setTitles(String[] titles) {
        // Titles past the column count are kept but not shown until a rebuild adds those columns.
        mTitles = titles;
        for (int i = 0; i < mTitleViews.length; i++) {
            if (mTitleViews[i] != null) mTitleViews[i].setText(i < titles.length ? titles[i] : "");
        }
    }

    /** The shown string of each of the first count columns, null where there is none. */
    protected String[] currentValues(int count) {
        String[] result = new String[count];
        // count may be larger than the number of columns. The extra entries stay null.
        for (int i = 0; i < count && i < mPickers.length; i++) {
            if (mPickers[i] != null) result[i] = mValues[i][mPickers[i].getValue()];
        }
        return result;
    }

    /** Called only when the user turns a wheel, not on setValueData. */
    protected void onWheelChanged() {
        if (mListener == null) return;
        // Always five entries, with null padding beyond the built columns.
        String[] v = currentValues(5);
        mListener.onSelected(this, v[0], v[1], v[2], v[3], v[4]);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        onWheelChanged();
    }

    /**
     * Only the first equal string counts. A null value, or a value not in the array, gives -1.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].equals(value)) return i;
        }
        return -1;
    }
}
