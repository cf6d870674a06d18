package com.velnetec.edu.mate.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of dates.
 */
public class DateNames {

    /**
     * The week day's name in the device's language.
     */
    public static String weekOf(Date date) {
        return new SimpleDateFormat("EEEE", Locale.getDefault()).format(date);
    }
}
