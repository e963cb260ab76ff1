/*
 * Measurement screen that shows the live cuff pressure in a water-ball gauge and a scrolling
 * trace, and then either the reading or an error code. onChangePressureValue feeds the gauge and
 * the trace. onShowMeasureResult and onShowErrorMessage each stop the trace and slide in their
 * panel. Hiding the fragment removes both panels, and showing it again resets the gauge, trace and
 * title for the next reading. Values arrive in mmHg and are converted only for display when the
 * saved unit setting is kPa.
 */
package com.midarel.bp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DateUtil;
import com.midarel.bp.view.PathView;
import com.midarel.bp.view.WaterBallView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MeasureFragment extends BaseFragment {

    private final String TAG = this.getClass().getSimpleName();

    @ViewInject(R.id.imgBtn_power)
    private ImageButton imgBtn_power;
    @ViewInject(R.id.tv_title)
    private TextView tv_title;
    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.myWaterBallView)
    private WaterBallView myWaterBallView;
    @ViewInject(R.id.layout_result)
    private LinearLayout layout_result;
    @ViewInject(R.id.tv_datetime)
    private TextView tv_datetime;
    @ViewInject(R.id.tv_sys)
    private TextView tv_sys;
    @ViewInject(R.id.tv_dia)
    private TextView tv_dia;
    @ViewInject(R.id.tv_pulse)
    private TextView tv_pulse;
    @ViewInject(R.id.layout_error)
    private LinearLayout layout_error;
    @ViewInject(R.id.tv_error)
    private TextView tv_error;
    @ViewInject(R.id.pathView)
    private PathView pathView;
    @ViewInject(R.id.tv_sys_unit)
    private TextView tv_sys_unit;
    @ViewInject(R.id.tv_dia_unit)
    private TextView tv_dia_unit;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure, container, false);
        ViewUtils.inject(this, view);
        onChangeUser();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * This callback fires when an existing fragment is shown or hidden without being recreated, so
     * the screen is reset here rather than in onCreateView.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        BPLog.d(TAG, "onHiddenChanged hidden: " + hidden);
        if (hidden) {
            layout_result.setVisibility(View.GONE);
            layout_error.setVisibility(View.GONE);
        } else {
            tv_title.setText(R.string.measure_page_title_doing);
            myWaterBallView.setFloatValue(0f);
            pathView.resetScroll();
        }
    }

    public void onChangePressureValue(int pressure) {
        String unitType = Common.getUnitType(getContext());
        // In kPa mode the gauge gets the converted value, but the trace always gets the raw mmHg
        // value, so the trace's scale does not change with the unit setting.
        myWaterBallView.setFloatValue(unitType.equals("kPa") ? Common.mmHgTokPa(pressure) : pressure);
        pathView.startScroll(pressure);
    }

    /**
     * A pulse at 39 or below shows the low label and one above 199 shows the high label. For
     * example, 39 gives the low text, 200 the high text and 120 shows "120". Sys and dia are first
     * written in mmHg and then overwritten with kPa values when that unit is selected. DateTime is
     * a timestamp, formatted as yyyy-MM-dd HH:mm.
     */
    public void onShowMeasureResult(RecordInfo record) {
        String pulseLevelStr = String.valueOf(record.Pulse);
        if (record.Pulse <= 39) {
            pulseLevelStr = getString(R.string.measure_page_pulse_level_low);
        } else if (record.Pulse > 199) {
            pulseLevelStr = getString(R.string.measure_page_pulse_level_high);
        }

        tv_title.setText(R.string.measure_page_title_done);
        tv_datetime.setText(DateUtil.stampToDate(record.DateTime, "yyyy-MM-dd HH:mm"));

        tv_sys.setText(record.Sys + "");
        tv_dia.setText(record.Dia + "");
        tv_pulse.setText(pulseLevelStr);

        String unitType = Common.getUnitType(getContext());
        if (unitType.equals("kPa")) {
            tv_sys_unit.setText(R.string.measure_page_unit_kpa);
            tv_dia_unit.setText(R.string.measure_page_unit_kpa);

            tv_sys.setText(Common.mmHgTokPa(record.Sys) + "");
            tv_dia.setText(Common.mmHgTokPa(record.Dia) + "");
        } else {
            tv_sys_unit.setText(R.string.measure_page_unit_mmhg);
            tv_dia_unit.setText(R.string.measure_page_unit_mmhg);
        }

        myWaterBallView.setStringValue(Common.getMeasureResultLevel(getContext(), record));

        pathView.stopScroll();

        // The slide-in animation runs only when the panel was not already visible, so a repeated
        // result does not replay it.
        if (layout_result.getVisibility() != View.VISIBLE) {
            layout_result.setVisibility(View.VISIBLE);
            layout_result.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        }
    }

    public void onShowErrorMessage(int errCode) {
        tv_title.setText(R.string.measure_page_title_error);
        // The code number is appended directly to the localized prefix. For example, code 3 gives
        // that prefix followed by 3.
        tv_error.setText(getString(R.string.measure_page_title_error_code) + errCode);

        myWaterBallView.setStringValue(getString(R.string.measure_page_title_err));

        pathView.stopScroll();

        if (layout_error.getVisibility() != View.VISIBLE) {
            layout_error.setVisibility(View.VISIBLE);
            layout_error.setAnimation(AnimationUtils.makeInAnimation(getContext(), true));
        }
    }

    /**
     * Only the battery icon changes here. Unlike MainFragment, there is no blinking at low levels
     * and no message.
     */
    public void onChangePowerButtonStatus(int level) {
        imgBtn_power.setImageDrawable(null);
        imgBtn_power.setBackgroundResource(Common.getPowerResId(level));
    }

    public void onChangeUser() {
        UserInfo currUser = AppContext.getInstance().getCurrentUser();
        if (currUser != null) {
            tv_user.setText(currUser.Name);
        } else {
            tv_user.setText(R.string.user_info_null);
        }
    }
}
