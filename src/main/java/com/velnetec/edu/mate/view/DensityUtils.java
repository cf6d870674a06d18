/*
 * Converts dp to pixels for the display density, rounding to nearest: 3 dp at density 1.5 gives 5.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;

public class DensityUtils {

    private static final String TAG = "com.velnetec.edu.mate.view.f";

    public static int dpToPx(Context context, float dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
