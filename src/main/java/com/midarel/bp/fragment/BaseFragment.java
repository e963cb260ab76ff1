/*
 * Fragment base class that writes a BPLog line for each lifecycle callback, tagged with the
 * concrete subclass's simple name, and otherwise leaves behaviour to the framework. MainFragment
 * and MeasureFragment extend it. A subclass override that calls super still produces the log line,
 * so MainFragment's own onAttach and onCreate messages appear twice.
 */
package com.midarel.bp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.midarel.bp.utils.BPLog;

public class BaseFragment extends Fragment {

    /**
     * getClass() runs on the real instance, so the tag is the subclass name, such as
     * MeasureFragment, and not BaseFragment.
     */
    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        BPLog.d(TAG, "onAttach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLog.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLog.d(TAG, "onCreateView");
        // Subclasses that display a view override this. The framework default reached here returns
        // no view unless a layout id was passed to the Fragment constructor.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BPLog.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        BPLog.d(TAG, "onStart");
    }

    @Override
    public void onResume() {
        super.onResume();
        BPLog.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        BPLog.d(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        BPLog.d(TAG, "onStop");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BPLog.d(TAG, "onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BPLog.d(TAG, "onDestroy");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BPLog.d(TAG, "onDetach");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BPLog.d(TAG, "onHiddenChanged: " + hidden);
    }
}
