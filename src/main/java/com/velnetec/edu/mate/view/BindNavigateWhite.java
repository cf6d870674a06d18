/*
 * Reuses the blue indicator's layout and progress logic, changing only the lit and dim colours and
 * the background.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;

import com.velnetec.edu.mate.R;

/**
 * The step indicator for a white page.
 */
public class BindNavigateWhite extends BindNavigateBlue {

    public BindNavigateWhite(Context context, AttributeSet attrs) {
        super(context, attrs, R.color.color1, R.color.color3, R.color.navigate_white_bg);
    }
}
