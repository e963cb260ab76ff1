/*
 * Shows the settings screen: a list of stored alarms, a blood-pressure unit toggle, the cache size
 * with a clear action, sign-out, and links to the help, feedback, about, knowledge and product
 * screens. onCreate injects the views, then InitUI wires the click handlers, opens the alarm
 * cursor and binds it through AlarmTimeAdapter. Tapping a row or "add alarm" opens
 * SetAlarmActivity, but on Android M and later only once the app may write system settings;
 * otherwise a dialog sends the user to the system grant screen. Tapping a row's indicator goes
 * through updateIndicatorAndAlarm, which stores the enabled flag and schedules or cancels that
 * alarm's repeating AlarmManager entry.
 */
package com.midarel.bp.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.midarel.bp.Login_JoinUs.LoginActivity;
import com.midarel.bp.R;
import com.midarel.bp.deskclock.Alarm;
import com.midarel.bp.deskclock.Alarms;
import com.midarel.bp.deskclock.DigitalClock;
import com.midarel.bp.deskclock.ToastMaster;
import com.midarel.bp.utils.Common;
import com.midarel.bp.utils.DataCleanManager;
import com.midarel.bp.utils.MessageBox;
import com.midarel.bp.utils.PackageUtils;
import com.google.firebase.auth.FirebaseAuth;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Calendar;

public class SettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * All view fields below are filled by ViewUtils.inject in onCreate and stay null before that
     * call.
     */
    @ViewInject(R.id.img_back)
    private ImageButton img_back;
    @ViewInject(R.id.alarms_list)
    private ListView mAlarmsList;
    @ViewInject(R.id.layout_add_alarm)
    private RelativeLayout layout_add_alarm;
    @ViewInject(R.id.layout_clear_cache)
    private RelativeLayout layout_clear_cache;
    @ViewInject(R.id.layout_logout)
    private RelativeLayout layout_logout;
    @ViewInject(R.id.layout_product_info)
    private RelativeLayout layout_product_info;
    @ViewInject(R.id.layout_help)
    private RelativeLayout layout_help;
    @ViewInject(R.id.layout_about)
    private RelativeLayout layout_about;
    @ViewInject(R.id.layout_know)
    private RelativeLayout layout_know;
    @ViewInject(R.id.tv_appname)
    private TextView tv_appname;
    @ViewInject(R.id.tv_cache_size)
    private TextView tv_cache_size;
    @ViewInject(R.id.layout_feedback)
    private RelativeLayout layout_feedback;
    @ViewInject(R.id.layout_unit)
    private RelativeLayout layout_unit;
    @ViewInject(R.id.img_unit)
    private ImageView img_unit;
    /**
     * Cached unit, always either "kPa" or "mmHg" once InitUI has run; the click handler re-reads
     * the stored value rather than trusting this field.
     */
    private String mCurrentUitType = "mmHg";

    /**
     * Alarm rows opened in InitUI, shared by the adapter for the life of the screen and closed in
     * onDestroy.
     */
    private Cursor mCursor;
    private LayoutInflater inflater;
    /**
     * Kept so onItemClick can fetch the cursor row at the tapped position.
     */
    AlarmTimeAdapter adapter;
    private FirebaseAuth mAuth;
    /**
     * One request code is used by both permission dialogs, and onActivityResult matches only this
     * value.
     */
    private final int REQUEST_CODE=1000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_setting);
        // Must run before InitUI, which dereferences the injected views.
        ViewUtils.inject(this);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        InitUI();
        GetCacheInfo();
    }

    /**
     * The inflater has to be assigned before updateLayout, because the adapter's newView inflates
     * rows with it.
     */
    private void InitUI() {
        layout_add_alarm.setOnClickListener(this);
        layout_unit.setOnClickListener(this);
        layout_clear_cache.setOnClickListener(this);
        layout_help.setOnClickListener(this);
        layout_feedback.setOnClickListener(this);
        layout_about.setOnClickListener(this);
        layout_know.setOnClickListener(this);
        layout_product_info.setOnClickListener(this);
        img_back.setOnClickListener(this);
        layout_logout.setOnClickListener(this);
        String curVersion = PackageUtils.getAppVersionName(this);
        tv_appname.setText(curVersion);
        inflater = LayoutInflater.from(this);
        mCursor = Alarms.getAlarmsCursor(getContentResolver());
        updateLayout();

        // Any stored value other than "kPa" (compared ignoring case) is treated as mmHg and
        // normalised to that spelling.
        mCurrentUitType = Common.getUnitType(this);
        if("kPa".equalsIgnoreCase(mCurrentUitType)){
            img_unit.setImageResource(R.drawable.btn_unit_kpa);
        }else{
            mCurrentUitType="mmHg";
            img_unit.setImageResource(R.drawable.btn_unit_mmhg);
        }
    }


    /**
     * Shows the size of the external cache folder; if measuring or formatting throws, the label
     * keeps its previous text.
     */
    private void GetCacheInfo() {
        try {
            double cacheSd= DataCleanManager.getFolderSize(getExternalCacheDir());
            String strCacheSize= DataCleanManager.getFormatSize(cacheSd);
            tv_cache_size.setText(strCacheSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Binds the cursor to a fresh adapter; rows are clickable through onItemClick.
     */
    private void updateLayout(){
        adapter = new AlarmTimeAdapter(this, mCursor);
        mAlarmsList.setAdapter(adapter);
        mAlarmsList.setVerticalScrollBarEnabled(true);
        mAlarmsList.setOnItemClickListener(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed on every resume so the list's fixed height matches the rows it holds after
        // returning from SetAlarmActivity.
        setListViewHeightBasedOnChildren(mAlarmsList);
    }

    /**
     * Sets the list's height to the sum of its rows and dividers so every row shows at once.
     * Example: 3 rows measured at 120 px with a 2 px divider give 360 + 2 × 2 = 364 px; with no
     * rows Math.max keeps the divider term at 0, so the height becomes 0.
     */
    void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            // Each row is built and measured unconstrained only to read its natural height; these
            // views are not attached to the list.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Before Android M no write-settings grant exists, so the row opens SetAlarmActivity
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(SettingActivity.this)) {
                new AlertDialog.Builder(SettingActivity.this)
                        .setMessage(getResources().getString(R.string.alarm_setting_need_permission))
                        .setPositiveButton(R.string.setting_title,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0,
                                                        int arg1) {
                                        // Opens the system screen where the user can let this
                                        // package write settings; the outcome comes back in
                                        // onActivityResult under REQUEST_CODE.
                                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                Uri.parse("package:" + getPackageName()));
                                        startActivityForResult(intent,REQUEST_CODE);
                                    }
                                }).create().show();
            }
            else{
                try {
                    // The adapter returns its cursor moved to the tapped position, from which an
                    // Alarm is read; any exception leaves the screen unchanged.
                    Cursor c = (Cursor) adapter.getItem(position);
                    Alarm alarm = new Alarm(c);
                    Intent intent = new Intent(this, SetAlarmActivity.class);
                    // SetAlarmActivity gets only the alarm id under the key "alarm_id".
                    intent.putExtra("alarm_id", alarm.id);
                    startActivity(intent);
                } catch (Exception ex) {

                }
            }
        }
        else{
            try {
                Cursor c = (Cursor) adapter.getItem(position);
                Alarm alarm = new Alarm(c);
                Intent intent = new Intent(this, SetAlarmActivity.class);
                intent.putExtra("alarm_id", alarm.id);
                startActivity(intent);
            } catch (Exception ex) {

            }
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code of the settings screen is not used; canWrite is queried again and the
        // outcome is shown either way.
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(SettingActivity.this)) {
                    MessageBox.show(SettingActivity.this,"WRITE_SETTINGS" +
                            getString(R.string.setting_permission_enable));
                } else {
                    MessageBox.show(SettingActivity.this,"WRITE_SETTINGS" +
                            getString(R.string.setting_permission_disable));
                }
            }
        }
    }
    /**
     * Binds each alarm row: an on/off indicator, the alarm time, and the repeat days, with the
     * label always hidden.
     */
    private class AlarmTimeAdapter extends CursorAdapter {


        public AlarmTimeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
        }

        @Override
        public View newView(Context context, final Cursor cursor, ViewGroup parent) {
            // Inflates with the activity's shared inflater, so InitUI must have set it before the
            // list is bound.
            View ret = inflater.inflate(R.layout.alarm_time, parent, false);

            DigitalClock digitalClock = (DigitalClock) ret.findViewById(R.id.digitalClock);
            digitalClock.setLive(false);
            return ret;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new Alarm is read from the current row on each bind, and the click listener below
            // captures it, so a recycled row view always acts on the alarm it currently shows.
            final Alarm alarm = new Alarm(cursor);


            final View indicator = view.findViewById(R.id.indicator);
            final ImageView barOnOff = (ImageView)indicator.findViewById(R.id.bar_onoff);
            barOnOff.setImageResource(alarm.enabled ? R.drawable.ic_indicator_on
                    : R.drawable.ic_indicator_off);

            // Set the initial onoff state.
            final CheckBox clockOnoff = (CheckBox)indicator.findViewById(R.id.clock_onoff);
            // The hidden CheckBox holds the row's on/off state; the indicator click flips it and
            // passes the new value on.
            clockOnoff.setChecked(alarm.enabled);

            indicator.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clockOnoff.toggle();
                    updateIndicatorAndAlarm(clockOnoff.isChecked(),barOnOff, alarm);
                }

            });
            // The alarm id is written into a hidden text view when the layout has one.
            TextView tx=(TextView) indicator.findViewById(R.id.tv_id) ;
            if(tx!=null){
                tx.setText("" + alarm.id);
                tx.setVisibility(View.GONE);
            }
            // Set the digital clock
            DigitalClock digitalClock = (DigitalClock) view.findViewById(R.id.digitalClock);
            // Only hour and minute are set; the date stays today's, since only the time of day is
            // displayed.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, alarm.hour);
            cal.set(Calendar.MINUTE, alarm.minutes);

            digitalClock.updateTime(cal);
            digitalClock.setTypeface(Typeface.DEFAULT);

            // Set the repeat text or leave it blank if it does not repeat.
            TextView daysOfWeekView = (TextView) digitalClock.findViewById(R.id.daysOfWeek);
            final String daysOfWeekStr =
                    alarm.daysOfWeek.toString(SettingActivity.this, false);
            // Alarms with no repeat days produce an empty or null string, and then the days view
            // is hidden.
            if (daysOfWeekStr != null && daysOfWeekStr.length() != 0) {
                daysOfWeekView.setText(daysOfWeekStr);
                daysOfWeekView.setVisibility(View.VISIBLE);
            } else {
                daysOfWeekView.setVisibility(View.GONE);
            }

            TextView label = (TextView) view.findViewById(R.id.label);

                label.setVisibility(View.GONE);

        }
    }


    /**
     * The next trigger time is computed before the enabled flag is written. When enabling, the
     * alarm's broadcast to Notification is also scheduled to repeat every 24 hours from that time;
     * when disabling, it is cancelled.
     */
    private void updateIndicatorAndAlarm(
            boolean enabled, ImageView bar, Alarm alarm) {
        // t is used below as the first trigger time of the repeating entry.
        long t = Alarms.calculateAlarm(alarm);
        bar.setImageResource(enabled ? R.drawable.ic_indicator_on
                : R.drawable.ic_indicator_off);
        // The enabled flag is stored for this alarm id whether or not an AlarmManager entry
        // follows.
        Alarms.enableAlarm(this, alarm.id, enabled);
        if (enabled) {

            /**************闹钟设置**********/
            // Each alarm has its own PendingIntent, so scheduling it again replaces only its own
            // earlier repeating entry.
            PendingIntent pi = Alarms.getReminderIntent(getApplicationContext(), alarm.id);

            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            //设置重复周期闹钟,启动后每个24小时提醒一次(86400000),setRepeating()指每天同一时间提醒
            am.setRepeating(AlarmManager.RTC_WAKEUP, t, AlarmManager.INTERVAL_DAY, pi);

            // Confirms to the user when the enabled alarm will fire, using its hour, minutes and
            // repeat days.
            SetAlarmActivity.popAlarmSetToast(this, alarm.hour, alarm.minutes, alarm.daysOfWeek);
        } else {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(
                    Alarms.getReminderIntent(getApplicationContext(), alarm.id));
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pending toasts are cancelled so none outlives the screen.
        ToastMaster.cancelToast();

        // Close cursor.
        mCursor.close();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every branch below keys on the clicked view's id, which InitUI registered for each
            // layout row and the back button.
            case R.id.img_back:
                finish();
                break;
            case R.id.layout_add_alarm:
                // Same permission gate as onItemClick: on M and later, adding an alarm needs the
                // write-settings grant first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(SettingActivity.this)) {
                        new AlertDialog.Builder(SettingActivity.this)
                                .setMessage(getResources().getString(R.string.alarm_setting_need_permission))
                                .setPositiveButton(R.string.setting_title,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0,
                                                                int arg1) {
                                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                                        Uri.parse("package:" + getPackageName()));
                                                startActivityForResult(intent, REQUEST_CODE);
                                            }
                                        }).create().show();
                    }
                    else{
                        Intent intent = new Intent(this, SetAlarmActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent(this, SetAlarmActivity.class);
                    startActivity(intent);
                }
                    break;
            // Flips the stored unit and the button image together. Example: stored "kPa" becomes
            // "mmHg" and shows the mmHg image; any other stored value becomes "kPa".
            case R.id.layout_unit:
                mCurrentUitType = Common.getUnitType(this);
                if ("kPa".equalsIgnoreCase(mCurrentUitType)) {
                    img_unit.setImageResource(R.drawable.btn_unit_mmhg);
                    mCurrentUitType = "mmHg";
                    Common.setUnitType(this, mCurrentUitType);
                } else {
                    img_unit.setImageResource(R.drawable.btn_unit_kpa );
                    mCurrentUitType = "kPa";
                    Common.setUnitType(this, mCurrentUitType);
                }
                break;
            case R.id.layout_clear_cache:
                // The size label is refreshed right after cleaning so it shows what remains.
                DataCleanManager.cleanExternalCache(SettingActivity.this);
                GetCacheInfo();
                break;
            case R.id.layout_logout:
                // Signs out of Firebase, then starts login in a fresh task; CLEAR_TASK works only
                // together with NEW_TASK and removes every activity of the old task, so Back
                // cannot return to signed-in screens.
                mAuth.signOut();
                Intent intentLogout = new Intent(SettingActivity.this, LoginActivity.class);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intentLogout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentLogout);
                finish();
                break;
            case R.id.layout_help:
                Intent intentHelp = new Intent(SettingActivity.this, LauncherActivity.class);
                startActivity(intentHelp);
                break;
            case R.id.layout_feedback:
                Intent intentFeedback = new Intent(SettingActivity.this, FeedbackActivity.class);
                startActivity(intentFeedback);
                break;
            case R.id.layout_about:
                Intent intentAbout = new Intent(SettingActivity.this, AboutCombeiActivity.class);
                startActivity(intentAbout);
                break;
            case R.id.layout_know:
                Intent intentKnow = new Intent(SettingActivity.this, KnowActivity.class);
                startActivity(intentKnow);
                break;
            case R.id.layout_product_info:
                Intent intentProduct = new Intent(SettingActivity.this, ProductActivity.class);
                startActivity(intentProduct);
                break;
        }
    }


}
