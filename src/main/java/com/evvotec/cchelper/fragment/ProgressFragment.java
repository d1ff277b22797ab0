/*
 * Inflates the progress layout and starts its image spinning with the rotate animation as soon as
 * the view is made. The view is returned unattached, for the fragment manager to add.
 */
package com.evvotec.cchelper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.evvotec.cchelper.R;

/**
 * Spinner shown while the stored account logs in again.
 */
public class ProgressFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_progress, container, false);
        ImageView progress = (ImageView) view.findViewById(R.id.progress_iv);
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.requets_rotate);
        // A linear interpolator keeps the speed constant, so each turn runs into the next without
        // easing in or out.
        animation.setInterpolator(new LinearInterpolator());
        progress.startAnimation(animation);
        return view;
    }
}
