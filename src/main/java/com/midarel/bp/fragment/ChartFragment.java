/*
 * Shows the current user's blood pressure readings for a chosen period (today, this week, this
 * month or all) as a line chart or as a list, and exports up to ten of them as a PDF handed to a
 * share chooser. onCreateView binds the views, and onChangeUser then leads through
 * onChangeDisplayMode to onBindRecordData. That method queries RecordManage into mRecordInfos and
 * builds both the chart and the list adapter from that one list. Chart taps and list clicks look
 * up a record by its position in that list, show its level text and turn the needle image to its
 * angle. The email button checks the storage permission, then runs SendMailTask, which writes the
 * PDF in the background and starts the chooser.
 */
package com.midarel.bp.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.RecordItemAdapter;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.model.UserInfo;
import com.midarel.bp.ui.LoadingDialog;
import com.midarel.bp.ui.MainFragmentActivity;
import com.midarel.bp.ui.UserManageActivity;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DateUtil;
import com.midarel.bp.utils.MessageBox;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;

public class ChartFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Built from the runtime class's simple name and used as the tag for BPLog and Log output.
     */
    private final String TAG = this.getClass().getSimpleName();

    @ViewInject(R.id.imgBtn_user)
    private ImageView imgBtn_user;
    @ViewInject(R.id.imgBtn_list)
    private ImageView imgBtn_list;
    @ViewInject(R.id.imgBtn_email)
    private ImageView imgBtn_email;
    @ViewInject(R.id.tv_user)
    private TextView tv_user;
    @ViewInject(R.id.tv_level)
    private TextView tv_level;

    @ViewInject(R.id.layout_chart)
    private FrameLayout layout_chart;
    @ViewInject(R.id.layout_chart_lable)
    private LinearLayout layout_chart_lable;
    @ViewInject(R.id.tv_chart_datetime)
    private TextView tv_chart_datetime;
    @ViewInject(R.id.tv_chart_sys)
    private TextView tv_chart_sys;
    @ViewInject(R.id.tv_chart_dia)
    private TextView tv_chart_dia;
    @ViewInject(R.id.tv_chart_pul)
    private TextView tv_chart_pul;
    @ViewInject(R.id.lineChartView)
    private LineChartView lineChartView;
    /**
     * Rebuilt on every onDrawingLineChart call; the x value of each point equals its record's
     * index in mRecordInfos.
     */
    private List<PointValue> mPointSysValues;
    private List<PointValue> mPointDiaValues;
    private List<PointValue> mPointPulValues;
    /**
     * Points of a fourth line with a constant y (0 in kPa mode, 30 otherwise), one per record,
     * drawn with neither lines nor points.
     */
    private List<PointValue> mPointTmpValues;
    private List<AxisValue> mAxisXValues;
    @ViewInject(R.id.tv_chartnodata)
    private TextView tv_chartnodata;
    @ViewInject(R.id.img_zhizhen)
    private ImageView img_zhizhen;

    @ViewInject(R.id.layout_list)
    private LinearLayout layout_list;
    @ViewInject(R.id.tv_listnodata)
    private TextView tv_listnodata;
    @ViewInject(R.id.listView)
    private ListView listView;

    @ViewInject(R.id.RButton_month)
    private RadioButton RButton_month;
    @ViewInject(R.id.RButton_week)
    private RadioButton RButton_week;
    @ViewInject(R.id.RButton_day)
    private RadioButton RButton_day;
    @ViewInject(R.id.RButton_all)
    private RadioButton RButton_all;

    @ViewInject(R.id.tv_dia_unit)
    private TextView tv_dia_unit;
    @ViewInject(R.id.tv_sys_unit)
    private TextView tv_sys_unit;

    private AppContext mAppContext;
    private RecordManage mRecordManage;
    private RecordItemAdapter mRecordItemAdapter;
    /**
     * Last query result, shared by the chart, the list adapter and ValueTouchListener, which
     * indexes it by chart point; it starts as an empty list so it is not null before the first
     * query.
     */
    private List<RecordInfo> mRecordInfos;
    private Context mContext;

    /**
     * Chooses which of layout_chart and layout_list is visible; the fragment opens in chart mode.
     */
    private boolean mIsChartMode = true;
    /**
     * Needle rotation in degrees, written only when an animation ends and used as the start angle
     * of the next one.
     */
    private float mCurrentDegree = 0;
    /**
     * Created in onCreateView, shown when the email button is pressed and dismissed on every path
     * that ends that export.
     */
    LoadingDialog loadingDialog;
    boolean ISMAilClick=false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * creates the fragment; SendMailTask uses it to reach that thread.
     */
    private Handler uiHandler = new Handler();
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept from onAttach and used later for strings, unit settings, messages and the share
        // intent, including from the background task.
        mContext = context;
    }

    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and returns true for the large and xlarge
     * size classes only; normal and small screens give false.
     */
    private boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflate the layout for this fragment
        View v = layoutInflater.inflate(R.layout.fragment_measure_history, viewGroup, false);
        // Must run before any injected field is used; the padding and listener calls below depend
        // on it.
        ViewUtils.inject(this, v);

        // On large or xlarge screens the needle gets 30 px of bottom padding; other screens get
        // none.
        if(isTablet(getActivity())) {
            img_zhizhen.setPadding(0,0,0,30);
        } else {
            img_zhizhen.setPadding(0,0,0,0);
        }

         loadingDialog=new LoadingDialog(getActivity());
        listView.setOnItemClickListener(this);

        // The record manager comes from the shared AppContext instance, so every query here goes
        // through the app-wide store.
        mAppContext = AppContext.getInstance();
        mRecordManage = mAppContext.getRecordManage();
        mRecordInfos = new ArrayList<>();

        // Binds data and draws the chart before the chart's interaction settings below are
        // applied.
        onChangeUser();

        lineChartView.setInteractive(true);
        lineChartView.setZoomEnabled(true);
        lineChartView.setScrollEnabled(true);
        // Zoom works on the x axis only and stops at 2x; container scroll lets the chart scroll
        // sideways inside its parent.
        lineChartView.setZoomType(ZoomType.HORIZONTAL);
        lineChartView.setMaxZoom(2f);
        lineChartView.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);
        lineChartView.setValueSelectionEnabled(true);
        lineChartView.setVisibility(View.VISIBLE);
        // Taps on chart points reach ValueTouchListener, which fills the label box and turns the
        // needle.
        lineChartView.setOnValueTouchListener(new ValueTouchListener());

        return v;
    }

    /**
     * Shows the current user's name, or a placeholder string when there is none, then rebinds data
     * in the current display mode.
     */
    public void onChangeUser() {
        UserInfo user = AppContext.getInstance().getCurrentUser();
        if (user != null)
            tv_user.setText(user.Name);
        else
            tv_user.setText(R.string.user_info_null);

        this.onChangeDisplayMode(mIsChartMode);
    }

    /**
     * Stores the mode, swaps which layout is visible and sets the toggle button's icon to the
     * other mode, then rebinds data so the shown view matches the current query.
     */
    public void onChangeDisplayMode(boolean isChartMode) {
        this.mIsChartMode = isChartMode;

        if (mIsChartMode) {
            layout_list.setVisibility(View.GONE);
            layout_chart.setVisibility(View.VISIBLE);
            imgBtn_list.setImageResource(R.drawable.btn_list);
        } else {
            layout_chart.setVisibility(View.GONE);
            layout_list.setVisibility(View.VISIBLE);
            imgBtn_list.setImageResource(R.drawable.btn_graph);
        }

        onBindRecordData();
    }

    /**
     * The period filter behind the four radio buttons; mRecordWhere starts at Day.
     */
    private enum RecordWhere {
        Day,
        Week,
        Month,
        All
    };
    private RecordWhere mRecordWhere = RecordWhere.Day;

    /**
     * Resets the label box, level text and unit labels, turns mRecordWhere into a start timestamp,
     * queries records from that time, then rebuilds the chart and list and resets the needle to 0.
     */
    private void onBindRecordData() {

        layout_chart_lable.setVisibility(View.GONE);
        tv_level.setText("");

        tv_sys_unit.setText(getString(R.string.history_page_unit_mmhg));
        tv_dia_unit.setText((getString(R.string.history_page_unit_mmhg)));
        // The result is compared with equals, so Common.getUnitType must not return null; any
        // value other than "kPa" keeps the mmHg labels.
        String unit_type = Common.getUnitType(mContext);
        if (unit_type.equals("kPa")) {
            tv_sys_unit.setText(getString(R.string.history_page_unit_kpa));
            tv_dia_unit.setText((getString(R.string.history_page_unit_kpa)));
        }

        // Stays -1 only for the All filter, and that value is what asks RecordManage.query for
        // every record.
        long queryTime = -1; // -1 表示查询全部记录;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        String today = simpleDateFormat.format(c.getTime());
        String nodataDesc = getString(R.string.history_page_record_nodate);
        // Day starts at midnight today: today's date as yyyy-MM-dd plus " 00:00:00", turned into a
        // stamp by DateUtil.
        if (mRecordWhere == RecordWhere.Day) {
            //查当日
            String queryDate = today + " 00:00:00";
            queryTime = DateUtil.dateToStamp(queryDate);

            tv_chartnodata.setText(nodataDesc);

            BPLog.d(TAG, "Query record datetime >= " + queryDate+ "(" + queryTime + ")");
        } else if(mRecordWhere == RecordWhere.Week) {
            //查当周
            int dayOfWeek = DateUtil.dayForWeek(today);
            // The calendar is moved back one day fewer than dayForWeek returns; for example a
            // value of 3 moves it back 2 days, so the query starts at midnight two days ago.
            dayOfWeek -= 1;

            BPLog.d(TAG, "dayforweek: "+dayOfWeek);

            Calendar c2=Calendar.getInstance();
            c2.add(Calendar.DAY_OF_WEEK, -dayOfWeek);
            String queryDate = simpleDateFormat.format(c2.getTime()) + " 00:00:00";
            queryTime = DateUtil.dateToStamp(queryDate);

            tv_chartnodata.setText(nodataDesc);

            BPLog.d(TAG, "Query record datetime >= " + queryDate+ "(" + queryTime + ")");
        } else if(mRecordWhere == RecordWhere.Month) {
            //查当月
            String queryMonth = new SimpleDateFormat("yyyy-MM").format(c.getTime()) ;
            String queryDate = queryMonth + "-01 00:00:00";
            queryTime = DateUtil.dateToStamp(queryDate);

            tv_chartnodata.setText(nodataDesc);

            BPLog.d(TAG, "Query record datetime >= " + queryDate+ "(" + queryTime + ")");
        } else { //所有记录
            tv_chartnodata.setText(nodataDesc);

            BPLog.d(TAG, "Query all record");
        }

        // Both empty views show the same text, whichever mode is visible.
        tv_listnodata.setText(tv_chartnodata.getText());

        // The empty text is shown and the list hidden by default; only a query with at least one
        // record switches them back.
        tv_listnodata.setVisibility(View.VISIBLE);
        tv_chartnodata.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);

        UserInfo currInfo;
        if ((currInfo = mAppContext.getCurrentUser()) != null) {
            // Records of the current user with DateTime from queryTime on; size() is then called
            // on the result, so query must not return null.
            mRecordInfos = mRecordManage.query(currInfo.Index, queryTime);

            if (mRecordInfos.size() > 0) {
                tv_listnodata.setVisibility(View.GONE);
                tv_chartnodata.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }

        // Chart and adapter are built from the same list, so chart point i and list row i are the
        // same record.
        this.onDrawingLineChart(mRecordInfos, unit_type);
        mRecordItemAdapter = new RecordItemAdapter(this.getContext(), mRecordInfos, unit_type);
        listView.setAdapter(mRecordItemAdapter);

        // Animating from 0 to 0 sets the needle to 0 at once and records 0 in mCurrentDegree when
        // the animation ends.
        rotateZhizhen(0, 0);
    }

    /**
     * Builds four lines on a shared x axis where x is the record's index: systolic, diastolic,
     * pulse and a hidden constant line, then sets the viewport.
     */
    private void onDrawingLineChart(List<RecordInfo> recordInfos, String unit_type) {

        mAxisXValues = new ArrayList<AxisValue>();
        mPointSysValues = new ArrayList<PointValue>();
        mPointDiaValues = new ArrayList<PointValue>();
        mPointPulValues = new ArrayList<PointValue>();
        mPointTmpValues = new ArrayList<PointValue>();

        List<Line> lines = new ArrayList<Line>();

        PointValue pv_sys;
        PointValue pv_dia;
        PointValue pv_pul;
        PointValue pv_tmp;

        for (int i = 0; i < recordInfos.size(); ++i) {
            RecordInfo recordInfo = recordInfos.get(i);
            pv_sys = new PointValue(i, recordInfo.Sys );
            pv_dia = new PointValue(i, recordInfo.Dia );
            pv_pul = new PointValue(i, recordInfo.Pulse);
            // The hidden line's y is 0 in kPa mode and 30 otherwise, whatever the record holds.
            pv_tmp = new PointValue(i, unit_type.equals("kPa") ? 0 : 30 );

            String yMd = DateUtil.stampToDate(recordInfo.DateTime, "MM-dd");
            String Hm = DateUtil.stampToDate(recordInfo.DateTime, "HH:mm");

            String unit_mmhg = getString(R.string.measure_page_unit_mmhg);
            String unit_bpm = getString(R.string.measure_page_unit_bpm);

            // The x axis label is the time only (HH:mm); the date appears only in the point label.
            mAxisXValues.add(new AxisValue(i).setLabel(Hm));

            // The label starts with a comma and joins date, time, systolic, diastolic and pulse
            // with their units; in this branch pressures are in mmHg.
            String label = "," + yMd + " " + Hm + "," + getString(R.string.measure_page_record_sys) + unit_mmhg + recordInfo.Sys + "," + getString(R.string.measure_page_record_dia) + unit_mmhg + recordInfo.Dia + "," + getString(R.string.measure_page_record_pul) + unit_bpm + recordInfo.Pulse;

            // In kPa mode the systolic and diastolic points are rebuilt with converted values and
            // the label is rebuilt to match; pulse stays in bpm and the hidden line keeps 0.
            if (unit_type.equals("kPa")) {
                String unit_kpa = getString(R.string.measure_page_unit_kpa);

                pv_sys = new PointValue(i, Common.mmHgTokPa(recordInfo.Sys) );
                pv_dia = new PointValue(i, Common.mmHgTokPa(recordInfo.Dia) );

                label = "," + yMd + " " + Hm + "," + getString(R.string.measure_page_record_sys) + unit_kpa + Common.mmHgTokPa(recordInfo.Sys) + "," + getString(R.string.measure_page_record_dia) + unit_kpa + Common.mmHgTokPa(recordInfo.Dia) + "," + getString(R.string.measure_page_record_pul) + unit_bpm + recordInfo.Pulse;
            }

            // All three visible points of one record get the same label, so it does not depend on
            // which line was touched.
            pv_sys.setLabel(label);
            pv_dia.setLabel(label);
            pv_pul.setLabel(label);

            mPointSysValues.add(pv_sys);
            mPointDiaValues.add(pv_dia);
            mPointPulValues.add(pv_pul);
            mPointTmpValues.add(pv_tmp);
        }

        Line line;
        // Index 0 to 3 gives systolic, diastolic, pulse and the hidden line, and the same index
        // picks each line's colour from ChartUtils.COLORS.
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                line = new Line(mPointSysValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            }
            else if (i == 1) {
                line = new Line(mPointDiaValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            }
            else if (i == 2) {
                line = new Line(mPointPulValues);
                line.setHasLines(true);
                line.setHasPoints(true);
            }
            else {
                line = new Line(mPointTmpValues);
                line.setHasLines(false);
                line.setHasPoints(false);
            }

            line.setColor(ChartUtils.COLORS[i]);
            line.setShape(ValueShape.CIRCLE);
            line.setStrokeWidth(2);
            line.setPointRadius(4);
            line.setCubic(false);               // 圆滑的线;
            line.setFilled(false);              // 是否填充曲线的面积;

            // Labels are never drawn on the chart; a selected point's values are shown in
            // layout_chart_lable by ValueTouchListener instead.
            line.setHasLabels(false);
            line.setHasLabelsOnlyForSelected(false); //  label 是否只在点击的时候显示

            lines.add(line);
        }

        // X labels come from mAxisXValues at x = i; eight characters leave room for an HH:mm
        // label.
        Axis axisX = new Axis(); //X轴
        axisX.setTextSize(10);  //设置显示字体大小
        axisX.setTextColor(Color.WHITE);
        axisX.setMaxLabelChars(8);
        axisX.setValues(mAxisXValues);  //填充X轴的坐标名称
        axisX.setHasTiltedLabels(false);
        axisX.setHasLines(false);       //" false 表示不展示格网"


        // The y axis has no value list, so the chart makes its own values from the data, and it
        // draws grid lines.
        Axis axisY = new Axis();
        axisY.setTextSize(10);
        axisY.setTextColor(Color.WHITE);
        axisY.setHasLines(true);

        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        // Data must be set before the viewport is read, because the maximum viewport below is
        // taken from the chart after this call.
        lineChartView.setLineChartData(data);

        // This shows x from 0 to 7 of the full range, which is up to eight records at once. Later
        // records are reached by horizontal scroll, and zoom is capped at 2x in onCreateView.
        // One reading leaves the full range next to no width and its point no x: the range is then
        // widened by one step on each side, and the point shows in the middle.
        Viewport v = new Viewport(lineChartView.getMaximumViewport());
        if (recordInfos.size() == 1) {
            v.inset(-1, 0);
            lineChartView.setMaximumViewport(v);
        } else {
            v.left = 0;
            v.right = 7;
        }
        lineChartView.setCurrentViewport(v);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position in the list adapter equals the record's index in mRecordInfos.
        RecordInfo recordInfo = (RecordInfo)mRecordItemAdapter.getItem(position);
        if (recordInfo != null) {
            // Marks the clicked row as selected and invalidates the adapter so every row is drawn
            // again.
            mRecordItemAdapter.setSelectPosition(position);
            mRecordItemAdapter.notifyDataSetInvalidated();

            // Level text and angle both come from Common for this record; the needle then animates
            // from its last recorded angle to the new one.
            String level_text = Common.getMeasureResultLevel(getContext(), recordInfo);
            int angle = Common.getMeasureResultLevelAngle(recordInfo);

            BPLog.d(TAG, "level: " + level_text + ", angle: " + angle);

            tv_level.setText(level_text);
            rotateZhizhen(mCurrentDegree, angle);
        }
    }

    /**
     * Maps a touched chart point to its record and shows its values, level and needle angle;
     * lineIndex is not used, so any line at the same x gives the same record.
     */
    private class ValueTouchListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            if (mRecordInfos != null) {
                String unit_type = Common.getUnitType(mContext);
                // pointIndex equals the record's index because every point was created with x = i
                // from this same list.
                RecordInfo recordInfo = mRecordInfos.get(pointIndex);

                // The cast needs layout_chart_lable's parent to be a FrameLayout.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layout_chart_lable.getLayoutParams();

                tv_chart_datetime.setText(DateUtil.stampToDate(recordInfo.DateTime, "yyyy-MM-dd HH:mm"));

                // In kPa mode the pressures are converted and the label box is centred; otherwise
                // it sits at the bottom centre.
                if (unit_type.equals("kPa")) {
                    tv_chart_sys.setText(mContext.getString(R.string.measure_page_record_sys) + ": " + Common.mmHgTokPa(recordInfo.Sys) );
                    tv_chart_dia.setText(mContext.getString(R.string.measure_page_record_dia) + ": " + Common.mmHgTokPa(recordInfo.Dia) );

                    layoutParams.gravity= Gravity.CENTER;
                } else {
                    tv_chart_sys.setText(mContext.getString(R.string.measure_page_record_sys) + ": " + recordInfo.Sys);
                    tv_chart_dia.setText(mContext.getString(R.string.measure_page_record_dia) + ": " + recordInfo.Dia);

                    layoutParams.gravity=Gravity.CENTER | Gravity.BOTTOM;
                }

                tv_chart_pul.setText(mContext.getString(R.string.measure_page_record_pul) + ": " + recordInfo.Pulse);

                // The params are set again so the new gravity takes effect.
                layout_chart_lable.setLayoutParams(layoutParams);
                layout_chart_lable.setVisibility(View.VISIBLE);

                String level_text = Common.getMeasureResultLevel(getContext(), recordInfo);
                int angle = Common.getMeasureResultLevelAngle(recordInfo);

                BPLog.d(TAG, "level: " + level_text + ", angle: " + angle);

                tv_level.setText(level_text);
                rotateZhizhen(mCurrentDegree, angle);
            }
        }

        /**
         * Hides the label box, clears the level text and turns the needle back to 0.
         */
        @Override
        public void onValueDeselected() {
            layout_chart_lable.setVisibility(View.GONE);
            tv_level.setText("");
            rotateZhizhen(mCurrentDegree, 0);
        }
    }

    /**
     * Animates the needle's rotation property from currDegree to destDegree over one second and
     * stores the destination in mCurrentDegree when the animation ends.
     */
    private void rotateZhizhen(float currDegree, float destDegree) {
        if (img_zhizhen != null) {
            final float toDegree = destDegree;

            ObjectAnimator animator = ObjectAnimator.ofFloat(img_zhizhen, "rotation", currDegree, destDegree);
            animator.setDuration(1000);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    mCurrentDegree = toDegree;
                }
            });
            animator.start();
        }
    }

    /**
     * ViewUtils routes clicks on these seven ids to this method; it also satisfies
     * View.OnClickListener.
     */
    @OnClick({R.id.imgBtn_user, R.id.RButton_month, R.id.RButton_week, R.id.RButton_day, R.id.imgBtn_list, R.id.RButton_all, R.id.imgBtn_email})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBtn_user: {
                Intent intent_changuser = new Intent(getActivity(), UserManageActivity.class);
                // The result comes back to the activity, not this fragment, because the activity
                // starts it.
                getActivity().startActivityForResult(intent_changuser, MainFragmentActivity.REQUEST_CODE_USER_ACTIVITY);
            }
                break;
            case R.id.imgBtn_list:
                // Flips between chart and list; onChangeDisplayMode also queries the data again.
                onChangeDisplayMode(!mIsChartMode);
                break;
            // Each period button sets the filter and then rebinds, so the filter must be set
            // first.
            case R.id.RButton_month:
                mRecordWhere = RecordWhere.Month;
                onBindRecordData();
                break;
            case R.id.RButton_week:
                mRecordWhere = RecordWhere.Week;
                onBindRecordData();
                break;
            case R.id.RButton_day:
                mRecordWhere = RecordWhere.Day;
                onBindRecordData();
                break;
            case R.id.RButton_all:
                mRecordWhere = RecordWhere.All;
                onBindRecordData();
                break;

            case R.id.imgBtn_email: {
                // The button is disabled and the dialog shown before the checks; each early return
                // below undoes both.
                imgBtn_email.setEnabled(false);
                loadingDialog.show();
                UserInfo currInfo;
                // Without a current user or with an empty email field, nothing is exported.
                if ((currInfo = AppContext.getInstance().getCurrentUser()) == null || TextUtils.isEmpty(currInfo.Email)) {
                    loadingDialog.dismiss();
                    imgBtn_email.setEnabled(true);
                    MessageBox.show(mContext, "Not set email. ");
                    return;
                } else {
                    // Asks for at most ten records of this user; null and empty results both stop
                    // the export.
                    List<RecordInfo> records = mRecordManage.getLatestRecords(currInfo.Index, 10);
                    if (records == null || records.size() == 0) {
                        loadingDialog.dismiss();
                        imgBtn_email.setEnabled(true);
                        MessageBox.show(mContext, "No Data");
                        return;
                    } else {
                        // Recipients are split on ';', so two addresses joined by one ';' give a
                        // two-element array for EXTRA_EMAIL.
                        String[] toAddress = currInfo.Email.split(";");
                        BPLog.d("SendEmail", "===================================================================================");
                        BPLog.d("SendEmail", "toAddress==" + currInfo.Email);

                        // If permission is missing, the request is shown and this click ends; the
                        // button has to be pressed again once permission is granted.
                        boolean writePermission = isStoragePermissionGranted();
                        if (writePermission == true) {
                            sendEmail(currInfo, toAddress, records);
                        } else {
                            loadingDialog.dismiss();
                            imgBtn_email.setEnabled(true);
                        }
                    }
                }

            }
            break;
        }

    }

    /**
     * The "" argument only satisfies execute; doInBackground does not read params.
     */
    private void sendEmail(UserInfo currInfo, String[] toAddress, List<RecordInfo> records) {

        SendMailTask sendMailTask = new SendMailTask(currInfo, toAddress, records);
        sendMailTask.execute("");
    }

    /**
     * Before Android M the manifest permission is enough and true is returned; from M on a missing
     * permission starts a request with code 1 through the activity and returns false at once.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the HTML report off the main thread, renders it to a PDF with iText XMLWorker and
     * opens the share chooser; failed is written in doInBackground and read in onPostExecute on
     * the main thread.
     */
    private class SendMailTask extends AsyncTask<String, Integer, Void> {
        private UserInfo curr_user;
        private String[] toAddress;
        private List<RecordInfo> listRecords;
        /**
         * Stays false unless one of the catch blocks in doInBackground sets it.
         */
        private boolean failed;

        public SendMailTask(UserInfo user, String[] toAddress, List<RecordInfo> records) {
            this.curr_user = user;
            this.toAddress = toAddress;
            this.listRecords = records;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A report that could not be written or rendered says so, and the button works again.
            if (failed) {
                imgBtn_email.setEnabled(true);
                MessageBox.show(mContext, "Report failed.");
            }
        }

        @Override
        protected Void doInBackground(String... params) {

            // The report is built as one HTML string: a heading, user name and sex, then a table
            // with one row per record.
            StringBuilder tempInfo = new StringBuilder();

            // The name is HTML-encoded, and String.valueOf turns a null name into "null"; Sex 0
            // gives "female" and any other value "male".
            tempInfo.append("<html>" + "" + "<head>" +
                    "<style>" +
                    "table, th p {" +
                    "margin-bottom : 0px;" +
                    "}" +
                    "</style>" +
                    "</head>" +
                    "<h1 style = 'text-align: left;'>BP Monitor</h1>" +
                    "<h2 style = 'text-align: left;'>User Information:</h2>" +
                    "<h4 style = 'text-align: left;color:black;'>Name: ").append(TextUtils.htmlEncode(String.valueOf(curr_user.Name))).append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;") .append("Sex: ").append(curr_user.Sex == 0 ? "female" : "male").append(
                    "</h4>" + "<h2 style = 'text-align: left;'>Measurement History:</h2>" + "<table border='0' style='border-collapse: collapse; text-align: left;'>" +
                            "<tr style='font-size: 16px;'>" +
                            "<td>Date/Time&nbsp;&nbsp;&nbsp;</td>" +
                            "<td>SYS(mmHg)&nbsp;&nbsp;&nbsp;</td>" +
                            "<td>DIA(mmHg)&nbsp;&nbsp;&nbsp;</td>" +
                            "<td>PUL(bmp)&nbsp;&nbsp;&nbsp;</td>" +
                            "</tr>");


            Log.i(TAG, "======================================================================tempInfo");
            // Table values are written as stored in mmHg, whatever unit is set for the screen.
            for (RecordInfo record : listRecords) {
                String desc = "<tr style='font-size: 12px;'>" +
                        "<td>" + DateUtil.stampToDate(record.DateTime, "yyyy-MM-dd HH:mm") + "&nbsp;&nbsp;&nbsp;</td>" +
                        "<td>" + record.Sys + "&nbsp;&nbsp;&nbsp;</td>" +
                        "<td>" + record.Dia + "&nbsp;&nbsp;&nbsp;</td>" +
                        "<td>" + record.Pulse + "&nbsp;&nbsp;&nbsp;</td>" +
                        "</tr>";
                tempInfo.append(desc);
                Log.i(TAG, desc);
            }
            tempInfo.append("</table>" + "</html>");

            // mkdir creates only this one folder under the external storage root, with no parent
            // folders.
            File dir = new File(Environment.getExternalStorageDirectory(), "bp.midarel.com");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // The file is named after the user, so each export replaces that user's previous PDF.
            // Only the name's last part is taken, so the file stays in this folder.
            File file = new File(dir, new File(curr_user.Name + ".pdf").getName());

            Document document = new Document();
            // try-with-resources closes the output stream on success and on failure.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The writer ties the document to the file stream; the document has to be open
                // before any content is parsed into it.
                PdfWriter pdfWriter = PdfWriter.getInstance(document, out);
                document.open();

                // getBytes uses the default charset, and the same charset is passed to parseXHtml,
                // so the HTML is read back with the encoding it was written in.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(tempInfo.toString().getBytes());
                XMLWorkerHelper.getInstance().parseXHtml(pdfWriter, document, byteArrayInputStream, null, Charset.defaultCharset());
                // Closing the document completes the PDF before it is shared.
                document.close();
                loadingDialog.dismiss();
                // doInBackground runs off the main thread, so the button is re-enabled through
                // the main thread's handler. mContext, not getActivity(), is used from here on: it
                // stays set if the screen is left while the report is built.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stuff that updates the UI
                        imgBtn_email.setEnabled(true);
                    }
                });

                // The authority string has to match a FileProvider declared in the app manifest,
                // or getUriForFile throws.
                Uri uri = FileProvider.getUriForFile(mContext, "com.midarel.bp.provider", file);
                // The read grant lets the receiving app open the PDF through the content URI;
                // EXTRA_EMAIL fills in the recipients for apps that accept it.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setType("*/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_EMAIL, toAddress);
                mContext.startActivity(Intent.createChooser(shareIntent, "Share"));
                Log.e("====>>>>", "OPEN ");
            } catch (FileNotFoundException e) {
                loadingDialog.dismiss();
                failed = true;
                e.printStackTrace();
            } catch (DocumentException e) {
                loadingDialog.dismiss();
                failed = true;
                e.printStackTrace();
            } catch (IOException e) {
                loadingDialog.dismiss();
                failed = true;
                e.printStackTrace();
            }


            return null;
        }
    }
}
