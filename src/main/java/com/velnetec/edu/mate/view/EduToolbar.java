/*
 * Title bar whose back button and right icon appear only through their setters; the title comes
 * from a string resource.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * Page title bar: back on the left, title, an icon on the right. Back and the icon stay hidden
 * until a page sets them.
 */
public class EduToolbar extends LinearLayout {

    private final TextView backView;
    private final TextView titleView;
    private final ImageView rightView;

    public EduToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.edu_toolbar, this, true);
        setBackgroundResource(R.color.color1);
        backView = findViewById(R.id.edu_toolbar_back);
        titleView = findViewById(R.id.edu_toolbar_title);
        rightView = findViewById(R.id.edu_toolbar_right);
    }

    public void setTitleText(@StringRes int resId) {
        titleView.setText(resId);
    }

    /**
     * Only this call makes the back button visible, so a page that never calls it has no back
     * button.
     */
    public void setBackOnClick(View.OnClickListener listener) {
        backView.setVisibility(VISIBLE);
        backView.setOnClickListener(listener);
    }

    /**
     * Making the icon visible is tied to giving it an image.
     */
    public void setRightIcon(@DrawableRes int resId) {
        rightView.setVisibility(VISIBLE);
        rightView.setImageResource(resId);
    }

    /**
     * Only sets the listener; the icon stays hidden unless setRightIcon is also called.
     */
    public void setRight(View.OnClickListener listener) {
        rightView.setOnClickListener(listener);
    }
}
