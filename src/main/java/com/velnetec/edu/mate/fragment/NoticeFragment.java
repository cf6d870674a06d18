/*
 * Inflates the notice layout as this fragment's view and makes its root clickable, so touches on
 * it are consumed instead of reaching views beneath; nothing else is defined beyond BaseFragment.
 */
package com.velnetec.edu.mate.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velnetec.edu.mate.R;

public class NoticeFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notice, container, false);
        // 触摸事件
        view.setClickable(true);
        return view;
    }
}
