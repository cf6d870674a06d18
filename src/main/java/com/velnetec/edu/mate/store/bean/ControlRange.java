/*
 * Holds one daily time window as raw hour and minute strings and renders them as text. Each bound
 * is converted to milliseconds through TimeUtils so it can be compared with a caller's now value.
 * The four strings are parcelled for the subclasses.
 */
package com.velnetec.edu.mate.store.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velnetec.edu.mate.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

abstract class ControlRange implements Parcelable {
    private final String startHour;
    private final String startMinute;
    private final String endHour;
    private final String endMinute;
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Reads the four strings in the same order writeToParcel writes them.
     */
    protected ControlRange(Parcel in) {
        startHour = in.readString();
        startMinute = in.readString();
        endHour = in.readString();
        endMinute = in.readString();
    }

    public ControlRange(String fromHour, String fromMin, String toHour, String toMin) {
        startHour = fromHour;
        startMinute = fromMin;
        endHour = toHour;
        endMinute = toMin;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(startHour);
        dest.writeString(startMinute);
        dest.writeString(endHour);
        dest.writeString(endMinute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getStartText() {
        // Strings are joined as stored with no padding, so "8" and "0" give "8:0".
        return startHour + ":" + startMinute;
    }

    public String getEndText() {
        return endHour + ":" + endMinute;
    }

    public long getEndMillis() {
        if (TextUtils.equals("24", endHour)) { //24:00 取当天结束时间
            return TimeUtils.endOfDayMillis();
        } else {
            // A non-numeric hour or minute makes Integer.parseInt throw NumberFormatException.
            return TimeUtils.toMillis(Integer.parseInt(endHour), Integer.parseInt(endMinute));
        }
    }

    public long getStartMillis() {
        return TimeUtils.toMillis(Integer.parseInt(startHour), Integer.parseInt(startMinute));
    }

    public boolean containsTime(long now) {
        // Both bounds are exclusive: a now equal to the start or end millis is outside the window.
        return getStartMillis() < now && now < getEndMillis();
    }

}
