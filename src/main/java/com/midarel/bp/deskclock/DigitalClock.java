package com.midarel.bp.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midarel.bp.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Shows a time as "HH:mm" in its child R.id.timeDisplay. When live, it follows the clock while
 * attached to a window.
 */
public class DigitalClock extends LinearLayout {

    private TextView mTimeDisplay;
    private boolean mLive = true;
    private boolean mRegistered;

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime(Calendar.getInstance());
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeDisplay = (TextView) findViewById(R.id.timeDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!mLive) {
            return;
        }
        mRegistered = true;
        getContext().registerReceiver(mIntentReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        updateTime(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!mRegistered) {
            return;
        }
        mRegistered = false;
        getContext().unregisterReceiver(mIntentReceiver);
    }

    public void updateTime(Calendar c) {
        mTimeDisplay.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(c.getTime()));
    }

    public void setTypeface(Typeface tf) {
        mTimeDisplay.setTypeface(tf);
    }

    /**
     * Takes effect when the view is next attached: a live clock listens for the minute tick
     * while attached.
     */
    public void setLive(boolean live) {
        mLive = live;
    }
}
