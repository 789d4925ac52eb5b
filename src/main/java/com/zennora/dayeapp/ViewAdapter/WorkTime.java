/*
 * A plain bean for one schedule row; WorkTimeAdapter shows its three strings unchanged.
 */
package com.zennora.dayeapp.ViewAdapter;

/** One day of the working schedule, kept as the texts the list shows. */
public class WorkTime {
    private String dayOfWeek;
    private String startTime;
    private String workHours;

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getWorkHours() {
        return workHours;
    }

    public void setWorkHours(String workHours) {
        this.workHours = workHours;
    }

    @Override
    public String toString() {
        // Unset fields print as null; a bean with only dayOfWeek "Mon" gives "Mon null null".
        return dayOfWeek + " " + startTime + " " + workHours;
    }
}
