package com.zennora.dayeapp.ViewAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennora.dayeapp.R;

import java.util.List;

/**
 * One row per day: day, start time and work hours, shown exactly as the bean holds them because
 * the working time pages read these texts back from the clicked row.
 */
public class WorkTimeAdapter extends ArrayAdapter<WorkTime> {

    /**
     * ArrayAdapter works on this list itself, so changes made through the adapter also change the
     * caller's list.
     */
    public WorkTimeAdapter(Context context, List<WorkTime> list) {
        super(context, R.layout.work_time_item, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Rows are reused, so all three texts are set on every bind and none keeps the text of a
        // day shown before.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.work_time_item, parent, false);
        }
        WorkTime workTime = getItem(position);
        ((TextView) view.findViewById(R.id.work_day)).setText(workTime.getDayOfWeek());
        ((TextView) view.findViewById(R.id.work_time)).setText(workTime.getStartTime());
        ((TextView) view.findViewById(R.id.work_hours)).setText(workTime.getWorkHours());
        return view;
    }
}
