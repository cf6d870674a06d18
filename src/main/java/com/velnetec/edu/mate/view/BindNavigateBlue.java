/*
 * Colours three setup steps by how far an OverlayMode has got; the public constructor gives the
 * blue look, and subclasses pass their own colours and background through the package-private one.
 */
package com.velnetec.edu.mate.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velnetec.edu.mate.R;

/**
 * Step indicator of the set-up: bind, general permissions, special permissions. The steps a mode
 * reaches are lit. This one sits on a blue page.
 */
public class BindNavigateBlue extends LinearLayout {

    private final TextView[] steps;
    private final int litColor;
    private final int dimColor;

    public BindNavigateBlue(Context context, AttributeSet attrs) {
        this(context, attrs, R.color.navigate_blue_lit, R.color.navigate_blue_dim, R.color.color1);
    }

    /**
     * Colours are resolved once here, and the closing setProgress(None) leaves all three steps dim
     * until a page sets a mode.
     */
    BindNavigateBlue(Context context, AttributeSet attrs, int litColorRes, int dimColorRes, int backgroundRes) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.bind_navigate, this, true);
        setBackgroundResource(backgroundRes);
        steps = new TextView[]{findViewById(R.id.navigate_step_one),
                findViewById(R.id.navigate_step_two), findViewById(R.id.navigate_step_three)};
        litColor = getResources().getColor(litColorRes);
        dimColor = getResources().getColor(dimColorRes);
        setProgress(OverlayMode.None);
    }

    /**
     * Steps below the count the mode reaches are lit and selected, the rest dim; e.g. Tow gives 2,
     * so steps one and two light and step three stays dim. Any mode not listed, None included,
     * lights none.
     */
    public void setProgress(OverlayMode mode) {
        int reached;
        switch (mode) {
            case Own:
                reached = 1;
                break;
            case OwnTow:
            case Tow:
                reached = 2;
                break;
            case Three:
                reached = 3;
                break;
            default:
                reached = 0;
        }
        for (int i = 0; i < steps.length; i++) {
            steps[i].setTextColor(i < reached ? litColor : dimColor);
            steps[i].setSelected(i < reached);
        }
    }
}
