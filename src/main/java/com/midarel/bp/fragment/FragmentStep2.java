package com.midarel.bp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midarel.bp.R;

/**
 * Intro page of the first-run guide (LauncherActivity); its title and text come from the layout.
 */
public class FragmentStep2 extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_step2, container, false);
    }
}
