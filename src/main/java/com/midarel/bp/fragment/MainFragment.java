/*
 * Home screen that shows the current user's name and reflects Bluetooth connection and battery
 * state on two image buttons. Its public methods update the views that xUtils ViewUtils.inject
 * binds in onCreateView, so they need the view to exist first. Tapping the Bluetooth button
 * checks, in order, that an adapter exists, that Bluetooth is on and that GPS is enabled. Only
 * then does it open the device list, whose result goes to the host activity. The chart button
 * hands off to the host's onIvClick.
 */
package com.midarel.bp.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.BTDeviceManageActivity;
import com.midarel.bp.ui.MainFragmentActivity;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

public class MainFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Needed because the TAG in BaseFragment is private. It holds the same simple name.
     */
    private final String TAG = this.getClass().getSimpleName();


    @ViewInject(R.id.imgBtn_bt)
    private ImageButton imgBtn_bt;
    @ViewInject(R.id.imgBtn_power)
    private ImageButton imgBtn_power;
    @ViewInject(R.id.imgBtn_chart)
    private ImageButton imgBtn_chart;

    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.tv_desc01)
    private TextView tv_desc01;
    @ViewInject(R.id.tv_current_opt)
    private TextView tv_current_opt;
    @ViewInject(R.id.layout_tip)
    private LinearLayout layout_tip;
    @ViewInject(R.id.img_tip)
    private ImageView img_tip;

    private Context mContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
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
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // Binds the @ViewInject fields and the @OnClick handler to this layout; before this call
        // every view field is null. onChangeUser then fills in the name straight away.
        ViewUtils.inject(this, view);
        onChangeUser();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Reads the current user from AppContext at each call, so calling it after a user switch
     * refreshes the name. With no user, the placeholder string is shown.
     */
    public void onChangeUser() {
        UserInfo currUser = AppContext.getInstance().getCurrentUser();
        if (currUser != null) {
            tv_user.setText(currUser.Name);
        } else {
            tv_user.setText(R.string.user_info_null);
        }
    }

    /**
     * Connecting runs the rotating drawable on the Bluetooth button and hides the tip. Connected
     * clears that drawable, sets both button backgrounds and moves the rotating drawable to the
     * power button. Disconnected shows both off images and leaves the texts unchanged. Any
     * exception, such as one from a call made before the view exists, is printed and swallowed.
     */
    public void onChangeBTButtonStatus(MainFragmentActivity.BTButtonStatus status) {
        try {
            if (status == MainFragmentActivity.BTButtonStatus.Connecting) {
                tv_current_opt.setText(getString(R.string.main_page_bt_not_connect));
                tv_desc01.setText(getString(R.string.main_page_bt_enable));
                img_tip.setImageResource(R.drawable.device_bt_trunon);
                layout_tip.setVisibility(View.GONE);

                imgBtn_power.setImageDrawable(null);
                imgBtn_bt.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_rotate_anim));
                // The cast works only if btn_rotate_anim inflates to an AnimationDrawable. Such a
                // drawable stays still until start() is called.
                AnimationDrawable ad1 = (AnimationDrawable) imgBtn_bt.getDrawable();
                ad1.start();
            } else if (status == MainFragmentActivity.BTButtonStatus.Connected) {
                tv_current_opt.setText(getString(R.string.main_page_title));
                tv_desc01.setText(getString(R.string.main_page_title_sub));
                img_tip.setImageResource(R.drawable.ready_measure);
                layout_tip.setVisibility(View.VISIBLE);

                // Clearing the foreground image removes the rotating drawable, so the background
                // set next is what shows.
                imgBtn_bt.setImageDrawable(null);
                imgBtn_bt.setBackgroundResource(R.drawable.btn_bt);
                imgBtn_power.setBackgroundResource(R.drawable.btn_power);
                imgBtn_power.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.btn_rotate_anim));
                AnimationDrawable ad1 = (AnimationDrawable) imgBtn_power.getDrawable();
                ad1.start();
            } else if (status == MainFragmentActivity.BTButtonStatus.Disconnected) {
                imgBtn_bt.setImageDrawable(null);
                imgBtn_power.setImageDrawable(null);
                imgBtn_bt.setBackgroundResource(R.drawable.btn_bt_off);
                imgBtn_power.setBackgroundResource(R.drawable.btn_power_off);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * level picks the battery icon through Common.getPowerResId. At 10 or below, the icon fades
     * between full and 40% opacity at 300 ms per fade and a low-battery message is shown. After
     * 3000 ms the animation is cleared and the icon is set again, which gives ten fades, or five
     * out-and-back cycles. level is final because the delayed Runnable reads it.
     */
    public void onChangePowerButtonStatus(final int level) {
        try {
            imgBtn_power.setImageDrawable(null);
            imgBtn_power.setBackgroundResource(Common.getPowerResId(level));
            if (level <= 10) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.4f);
                alphaAnimation.setDuration(300);
                LinearInterpolator lin = new LinearInterpolator();
                alphaAnimation.setInterpolator(lin);
                alphaAnimation.setRepeatCount(Animation.INFINITE);
                alphaAnimation.setRepeatMode(Animation.REVERSE);
                imgBtn_power.startAnimation(alphaAnimation);

                MessageBox.show(getContext(), getString(R.string.main_page_battery_low));
                BPLog.d(TAG, "Battery low");
                // A Handler made with no argument uses the calling thread's Looper. Because the
                // Runnable changes a view, this call has to come from the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgBtn_power.clearAnimation();
                        imgBtn_power.setImageDrawable(null);
                        imgBtn_power.setBackgroundResource(Common.getPowerResId(level));
                    }
                }, 3000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * xUtils attaches this handler to all three buttons during inject. The switch has no case for
     * imgBtn_power, so tapping that button does nothing.
     */
    @OnClick({R.id.imgBtn_power, R.id.imgBtn_bt, R.id.imgBtn_chart})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBtn_bt:
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (mBluetoothAdapter == null) {
                    // Device does not support Bluetooth
                } else if (!mBluetoothAdapter.isEnabled()) {

                    // Ask the user to turn Bluetooth on
                    new IOSDialog.Builder(getActivity())
                            .title("Settings")
                            .message("Please Allow Bluetooth access on your device to connect with BP Monitor and Access Features")
                            .positiveButtonText("Ok")
                            .positiveClickListener(new IOSDialog.Listener() {
                                @Override
                                public void onClick(IOSDialog dialog) {
                                    dialog.dismiss();
                                    final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // The request is started on the fragment with request code 2,
                                    // so any result is delivered to the fragment. After turning
                                    // Bluetooth on, the user taps the button again to reach the
                                    // location check.
                                    startActivityForResult(enableBtIntent, 2);
                                }
                            })
                            .build()
                            .show();

                } else {

                    // With Bluetooth on, the GPS provider is checked. If it is enabled, the device
                    // list opens; the host activity handles its result.
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);


                    // Only the GPS provider is checked. When it is off, the user is sent to the
                    // system location settings and has to tap the Bluetooth button again
                    // afterwards.
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                        new IOSDialog.Builder(getActivity())
                                .title("Settings")
                                .message("Please Allow Location access on your device to connect with BP Monitor and Access Features")
                                .positiveButtonText("Ok")
                                .positiveClickListener(new IOSDialog.Listener() {
                                    @Override
                                    public void onClick(IOSDialog dialog) {
                                        dialog.dismiss();
                                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                    }
                                })
                                .build()
                                .show();

                    } else {
                        // The request is started from the activity rather than the fragment, so
                        // the result with REQUEST_CODE_BT_ACTIVITY reaches MainFragmentActivity.
                        getActivity().startActivityForResult(new Intent(getActivity(), BTDeviceManageActivity.class),
                                MainFragmentActivity.REQUEST_CODE_BT_ACTIVITY);
                    }
                }
                break;
            // The cast expects the host to be MainFragmentActivity. onIvClick receives a null view
            // here.
            case R.id.imgBtn_chart:
                ((MainFragmentActivity) getActivity()).onIvClick(null);
                break;

        }
    }
}
