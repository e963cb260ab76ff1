/*
 * Runs the main screen of a blood pressure app: it keeps a Bluetooth LE link to a monitor, drives
 * a command-and-reply protocol with it, shows one of three fragments (main, measuring, chart) and
 * stores accepted readings locally and in Firebase Realtime Database. Each command is sent from a
 * runnable posted to mHandler, and the request runnables set mCommandType just before writing.
 * Replies arrive through the notify callback, which moves to the main thread and reads each packet
 * according to mCommandType, so that field is the protocol state both sides share. Notifications
 * must be on before a command is sent, and the connect command must be acknowledged before the
 * power and time queries start. Start-up also builds permission cards, a remote-config update
 * popup and a store version check.
 */
package com.midarel.bp.ui;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.midarel.bp.AppContext;
import com.midarel.bp.Permission.CardAdapter;
import com.midarel.bp.Permission.CardItem;
import com.midarel.bp.Permission.ShadowTransformer;
import com.midarel.bp.R;
import com.midarel.bp.ble.BluetoothService;
import com.midarel.bp.ble.conn.BleCharacterCallback;
import com.midarel.bp.ble.data.ScanResult;
import com.midarel.bp.ble.exception.BleException;
import com.midarel.bp.ble.utils.HexUtil;
import com.midarel.bp.fragment.ChartFragment;
import com.midarel.bp.fragment.MainFragment;
import com.midarel.bp.fragment.MeasureFragment;
import com.midarel.bp.model.BPDU;
import com.midarel.bp.model.CMD;
import com.midarel.bp.model.DeviceInfo;
import com.midarel.bp.model.DeviceManage;
import com.midarel.bp.model.RecordInfo;
import com.midarel.bp.model.RecordManage;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.MessageBox;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class MainFragmentActivity extends FragmentActivity implements View.OnClickListener{
    /**
     * Connection states passed to MainFragment.onChangeBTButtonStatus: Connecting when a scan
     * starts, Connected after the device acknowledges the connect command or when AppContext
     * already holds a connected device, Disconnected when the Bluetooth adapter reports STATE_OFF.
     */
    public enum BTButtonStatus{
        Connecting,
        Connected,
        Disconnected
    }

    /**
     * TAG goes to android.util.Log in the backup and remote-config code, TAG1 to BPLog everywhere
     * else.
     */
    private final String TAG = getClass().getSimpleName();
    private final String TAG1 = "MainAct";

    public static final int REQUEST_CODE_LOCATION_PERMISSIONS = 4096;
    /**
     * A result under this code rechecks the link without starting a new scan, since
     * checkDeviceConnected is called with false.
     */
    public static final int REQUEST_CODE_BT_ACTIVITY = 4097;
    /**
     * Used for the user-management and profile screens; any result under this code tells all three
     * fragments that the current user may have changed.
     */
    public static final int REQUEST_CODE_USER_ACTIVITY = 4098;
    /**
     * Filled by onCreate in the fixed order main, measure, chart; goToFragment indexes it
     * directly, so only 0, 1 and 2 are valid. It is public and static, so each onCreate replaces
     * the array for every reader.
     */
    public static Fragment[] mFragments;
    /**
     * Index of the fragment goToFragment last showed; the toggle gesture, the back key and the
     * panel animations all branch on it.
     */
    private int mFragmentIndex = 0;
    private BluetoothBroadcast mBluetoothBroadcast;
    private MainFragment mMainFragment;
    private MeasureFragment mMeasureFragment;
    private ChartFragment mChartFragment;
    private AppContext mAppContext;
    private BluetoothService mBluetoothService;
    private DeviceManage mDeviceManage;
    private RecordManage mRecordManage;
    private Handler mHandler;
    /**
     * Device from the latest scan result, or the one AppContext already held; it is marked
     * connected after the connect ACK and cleared on disconnect, and while it is non-null the
     * power query keeps rescheduling itself.
     */
    private ScanResult mCurrentDevice;
    /**
     * Names the last request sent, so the notify callback knows how to read the next packet.
     * MEASURE_STARTING is never sent: it is set only after the start command's ACK and marks the
     * phase in which pressure, result and error packets stream in.
     */
    private CMD.TYPE mCommandType;
    /**
     * Set true when the main or measure screen shows or the activity returns from another screen,
     * false when another screen or the chart covers it or the activity pauses.
     */
    private boolean mIsShowMessage = true;
    /**
     * Last reading that passed the range check in the notify callback; the save button stores it
     * locally, and the Firebase callbacks read it when they run.
     */
    private RecordInfo mRecordInfo;
    @ViewInject(R.id.layout_hidden)
    private LinearLayout layout_hidden;
    @ViewInject(R.id.my_iv)
    private ImageView mIv;
    @ViewInject(R.id.layout_toggle)
    private LinearLayout layout_toggle;
    /**
     * Expanded height in pixels of layout_hidden, computed once in onCreate from the screen
     * density.
     */
    private int mHiddenViewMeasuredHeight;
    @ViewInject(R.id.imgBtn_User)
    private ImageButton imgBtn_User;
    @ViewInject(R.id.imgBtn_Setting)
    private ImageButton imgBtn_Setting;
    @ViewInject(R.id.imgBtn_stop)
    private ImageButton imgBtn_stop;
    @ViewInject(R.id.imgBtn_save)
    private ImageButton imgBtn_save;
    @ViewInject(R.id.imgBtn_start)
    private ImageButton imgBtn_start;
    @ViewInject(R.id.layout_background)
    private LinearLayout layout_background;
    private FirebaseAuth mAuth;
    String FirebaseUserID;
    private DatabaseReference mDatabase;
    /**
     * Set by the Family lookup when a member's id matches the current user; when it stays false
     * the save falls back to the Users node.
     */
    boolean ISFIND=false;

    /**
     * Reads the installed versionName and starts ForceUpdateAsync, which compares it with the
     * version scraped from the store page and may show a blocking update dialog.
     */
    public void forceUpdate(){
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String currentVersion = packageInfo.versionName;
        // execute runs doInBackground on a worker thread and then onPostExecute on the main
        // thread, so the dialog is built and shown from the main thread.
        new ForceUpdateAsync(currentVersion,MainFragmentActivity.this).execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on for as long as this window is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BPLog.d(TAG1, "onCreate");

        // Registered here and unregistered in onDestroy. It is registered before the fragments are
        // looked up below, which is why the receiver checks mMainFragment for null.
        mBluetoothBroadcast = new BluetoothBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBluetoothBroadcast, filter);



        mDatabase = FirebaseDatabase.getInstance().getReference();
        mAuth = FirebaseAuth.getInstance();
        // getCurrentUser must be non-null here: a signed-in Firebase user is required, and this
        // uid keys the Family, Users and BP_History paths used when a reading is saved.
        FirebaseUserID = mAuth.getCurrentUser().getUid();


        // Defaults are set before fetchRemoteTitle so getString has a value for each key even when
        // no fetch has succeeded; update_popup_visible defaults to "0", which keeps the popup
        // hidden unless the server sends "1".
        mFirebaseRemoteConfig= FirebaseRemoteConfig.getInstance();
        HashMap <  String , Object >  firebasedefalts = new HashMap <> ();
        firebasedefalts.put("update_title","There's a new update!");
        firebasedefalts.put("update_description","Dr Trust BP connect is now changing to Dr Trust 360! A brand new experience with new features awaits you");
        firebasedefalts.put("update_button_text","Update Now");
        firebasedefalts.put("update_url","https://www.google.com/");
        firebasedefalts.put("update_popup_visible","0");
        // Fetches made within 60 seconds of the previous one are served from the cached values
        // instead of the server.
        FirebaseRemoteConfigSettings configSettings=new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(60).build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        mFirebaseRemoteConfig.setDefaultsAsync(firebasedefalts);
        // Both calls only start asynchronous work and show their dialogs when it completes, so
        // they don't depend on the layout set below.
        fetchRemoteTitle();
        forceUpdate();

        // setContentView must come before ViewUtils.inject and the findFragmentById lookups, which
        // all search the inflated layout.
        setContentView(R.layout.activity_fragment_main);
        ViewUtils.inject(this);
        
        mFragments = new Fragment[3];
        mFragments[0] = getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        mFragments[1] = getSupportFragmentManager().findFragmentById(R.id.fragment_measure);
        mFragments[2] = getSupportFragmentManager().findFragmentById(R.id.fragment_chart);
        mMainFragment = (MainFragment)mFragments[0];
        mMeasureFragment = (MeasureFragment)mFragments[1];
        mChartFragment = (ChartFragment)mFragments[2];
        // Shows the main fragment and sets the matching buttons; it has to follow injection
        // because it touches the injected views.
        goToFragment(0);
        // Converts 110 dp to pixels, rounding to nearest: density 3.0 gives 330 + 0.5 = 330.5,
        // cast to 330; density 1.5 gives 165.5, cast to 165.
        double d = getResources().getDisplayMetrics().density * 110 + 0.5;
        mHiddenViewMeasuredHeight = (int)d;
        setGestureListener();

        mAppContext = AppContext.getInstance();
        mDeviceManage = mAppContext.getDeviceManage();
        mRecordManage = mAppContext.getRecordManage();

        // Created on the main thread, so every runnable posted to it, including all protocol
        // commands, runs on the same thread as the notify callback's runOnUiThread work.
        mHandler = new Handler();
        mCommandType = CMD.TYPE.NONE;

        // The start button stays off until a connect ACK arrives or checkDeviceConnected finds an
        // existing link.
        imgBtn_start.setEnabled(false);

        mBluetoothService = mAppContext.getBluetoothService();
        // If the service isn't bound yet, mServiceCallback installs the scan callback and starts
        // the reconnect once binding completes; otherwise an existing link is reused or, without
        // one, a scan starts right away.
        if (mBluetoothService == null) {
            BPLog.d(TAG1, "BluetoothService is null, now to bind it");
            mAppContext.bindBluetoothService(mServiceCallback);
        }
        else {
            checkDeviceConnected(true);
        }



        // Tapping this view copies the local database file into the app's files directory.
        TextView btn = (TextView) findViewById(R.id.SqliteBackup);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyDatabase();
            }
        });


        layoutPermission = findViewById(R.id.layoutPermission);

        mViewPager = (ViewPager) findViewById(R.id.viewPagerPermission);

        mCardAdapter = new CardPagerAdapter();
        // Runtime permissions exist only from API 23, so below that no cards are built and the
        // panel is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

            // When none of the four permissions is held, cards go in the order Bluetooth (only if
            // an adapter exists and is off), Location, Storage. Otherwise a pair's card is added
            // only when both permissions of that pair are missing, and Bluetooth comes last.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (mAdapter != null) {
                    if (!mAdapter.isEnabled()) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                    }
                }
                mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble, R.string.PermissionTextLocationTerms));
                mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
            }

            else {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble,R.string.PermissionTextLocationTerms));
                }

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
                }

                if (mAdapter != null) {
                    if (!mAdapter.isEnabled()) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                    }

                }
            }

        }

        else{

            layoutPermission.setVisibility(View.GONE);


        }

        // An adapter with no cards hides the panel, which also covers the pre-API-23 path since
        // that path adds none.
        if (mCardAdapter.getCount() == 0){
            layoutPermission.setVisibility(View.GONE);
        }
        else {
            layoutPermission.setVisibility(View.VISIBLE);
        }

        // The transformer gets the adapter so it can read getBaseElevation and getCardViewAt while
        // pages scroll; both are filled only once instantiateItem has run.
        ShadowTransformer mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);

        mViewPager.setAdapter(mCardAdapter);

        mViewPager.setPageTransformer(false, mCardShadowTransformer);

        // Keeps up to three pages on each side attached, so with at most three cards every card
        // stays instantiated and getCardViewAt has a view for each.
        mViewPager.setOffscreenPageLimit(3);
    }

    /**
     * Copies the bytes of DataBase.db into database_backup.db under getFilesDir, replacing any
     * earlier backup since FileOutputStream truncates its target. A missing source file or any
     * read or write error lands in the catch and shows "Backup failed"; success shows nothing.
     */
    void copyDatabase() {
        // the backup stays in the app's own files, out of other apps' reach
        String outFileName = getFilesDir() + "/database_backup.db";
        File dbFile = getDatabasePath("DataBase.db");
        Log.d(TAG, "copyDatabase: outFile = " + outFileName);
        // both streams are closed however the copy ends
        try (FileInputStream fis = new FileInputStream(dbFile);
             OutputStream output = new FileOutputStream(outFileName)) {

            // transfer bytes from the input file to the output file
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file, which ends the loop; each pass writes only the count
            // actually read, so a last partial block of 300 bytes writes 300, not 1024.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            output.flush();
        } catch (Exception e) {
            Log.d(TAG, "copyDatabase: backup error");
            MessageBox.show(this, "Backup failed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BPLog.d(TAG1, "requestCode: " + requestCode + ", resultCode: " + resultCode);

        // Coming back from any started screen turns messages back on before the request-specific
        // work.
        mIsShowMessage = true;
        if (requestCode == REQUEST_CODE_BT_ACTIVITY) {
            checkDeviceConnected(false);
        }
        else if (requestCode == REQUEST_CODE_USER_ACTIVITY) {
            // Each fragment reloads for whichever user is now current; this also runs after the
            // profile screen opened from the start button.
            mMainFragment.onChangeUser();
            mMeasureFragment.onChangeUser();
            mChartFragment.onChangeUser();
        }
    }

    @Override
    protected void onPause() {
        // Messages are turned off while the activity is in the background; onResume and
        // onActivityResult turn them back on.
        super.onPause();
        BPLog.d(TAG1, "onResume");
        mIsShowMessage = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BPLog.d(TAG1, "onDestroy");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mBluetoothBroadcast);
        // the power query reposts itself while a device is connected: it ends with the screen
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Installs this activity's scan callback and, if AppContext already holds a connected device,
     * restores the ready state without repeating the connect handshake: start button on, status
     * Connected, notifications on, then the power and time queries. With no device a scan starts
     * only when tryConnect is true, which onCreate passes and onActivityResult does not.
     */
    private void checkDeviceConnected(boolean tryConnect) {
        BPLog.d(TAG1, "checkDeviceConnected tryconnect: " + tryConnect);
        mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
        mCurrentDevice = mAppContext.getConnectedDevice();
        if (mCurrentDevice != null) {
            BPLog.d(TAG1, "The device is already connected");
            imgBtn_start.setEnabled(true);
            imgBtn_start.setBackgroundResource(R.drawable.btn_start_selector);
            mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connected);
            // Replies reach the app only through mBleCharacterCallbackForNotify, so notifications
            // have to be on before any query goes out; the first UUID is the same one sendData
            // writes under, the second differs.
            boolean isNotify = mBluetoothService.notify("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", mBleCharacterCallbackForNotify);
            BPLog.d(TAG1, "Enable notify: " + isNotify);
            if (isNotify) {
                // Power goes out at 200 ms and the time query at 1000 ms; since both share
                // mCommandType, the gap leaves room for the power reply to arrive before the state
                // switches to DEVICE_TIME_GET.
                mHandler.postDelayed(mGetPowerCommandHandler, 200);
                mHandler.postDelayed(mGetDeviceDateTimeHandler, 1000);
            }
        }
        else {
            if (tryConnect) {
                tryConnectDeviceForLastTime();
            }
        }
    }

    /**
     * Starts a scan for the saved device, or for the fixed name when none is saved. It returns
     * early with a message when BLE is unsupported and silently when Bluetooth is off; in that
     * case the broadcast receiver calls it again on STATE_ON.
     */
    private void tryConnectDeviceForLastTime() {
        if (!mBluetoothService.isSupportBle()) {
            MessageBox.show(this, getString(R.string.bt_manage_no_ble));
            return;
        }
        if (!mBluetoothService.isBlueEnable()) {
            return;
        }
        mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connecting);

        // A null result means no device has been saved yet, so the scan goes by name instead of
        // MAC.
        DeviceInfo deviceInfo = mDeviceManage.query();
        if (deviceInfo == null) {
            BPLog.d(TAG1, "Start scan device");
            // cancelScan precedes every scan start in this class, here and in the disconnect and
            // exception callbacks.
            mBluetoothService.cancelScan();
            mBluetoothService.scanAndConnectForName("BP2941", 5000);
        }
        else {
            BPLog.d(TAG1, "Try to connect device for last time: " + deviceInfo.Name + "(" + deviceInfo.Mac + ")");
            mBluetoothService.cancelScan();
            mBluetoothService.scanAndConnectForMAC(deviceInfo.Mac, 5000);
        }


    }

    /**
     * Runs when AppContext finishes binding: it stores the service, installs the scan callback and
     * begins the reconnect. A disconnect is only logged, and mBluetoothService keeps its last
     * value.
     */
    private AppContext.BluetoothServiceCallback mServiceCallback = new AppContext.BluetoothServiceCallback() {
        @Override
        public void onServiceConnected(BluetoothService bluetoothService) {
            BPLog.d(TAG1, "BluetoothService Connected");
            mBluetoothService = bluetoothService;
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            tryConnectDeviceForLastTime();
        }

        @Override
        public void onServiceDisconnected() {
            BPLog.d(TAG1, "BluetoothService Disconnected");
        }
    };

    /**
     * Event path of a connection: onStartScan shows Connecting, onScanning records the device
     * found, onServicesDiscovered turns on notifications and sends the connect command after 500
     * ms, and the connect ACK in the notify callback completes it. onDisConnected and onException
     * restart a name scan whenever Bluetooth is on.
     */
    private BluetoothService.Callback mScanAndConnectCallback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {
            BPLog.d(TAG1, "onStartScan");
            mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connecting);
        }

        @Override
        public void onScanning(ScanResult scanResult) {
            BPLog.d(TAG1, "onScanning");
            BPLog.d(TAG1, "Found device: " + scanResult.getDevice().getName() + "(" + scanResult.getDevice().getAddress() + ")");
            // Each result overwrites the previous one; this is the object later marked connected
            // and published to AppContext after the ACK.
            mCurrentDevice = scanResult;
        }

        @Override
        public void onScanComplete() {
            BPLog.d(TAG1, "onScanComplete");
        }

        @Override
        public void onConnecting() {
            BPLog.d(TAG1, "onConnecting");

        }

        @Override
        public void onConnectSuccess() {
            BPLog.d(TAG1, "onConnectSuccess");
        }

        @Override
        public void onDisConnected() {
            BPLog.d(TAG1, "onDisConnected");
            // Disables start, drops the connection and clears AppContext's device so
            // checkDeviceConnected sees none; the rescan then goes by the fixed name, not by the
            // saved MAC tried at start-up.
            imgBtn_start.setBackgroundResource(R.drawable.btn_start_off);
            imgBtn_start.setEnabled(false);
            mBluetoothService.closeConnect();
            mCurrentDevice = null;
            mAppContext.setConnectedDevice(mCurrentDevice);
            if (mBluetoothService.isBlueEnable()) {
                BPLog.d(TAG1, "Restart scan and connection device");
                mBluetoothService.cancelScan();
                mBluetoothService.scanAndConnectForName("BP2941", 5000);
            }
        }

        @Override
        public void onServicesDiscovered() {
            BPLog.d(TAG1, "onServicesDiscovered");
            // Notifications are enabled as soon as services are known; the connect command waits
            // 500 ms and is not sent at all if enabling fails.
            boolean isNotify = mBluetoothService.notify("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", mBleCharacterCallbackForNotify);
            BPLog.d(TAG1, "Enable notify: " + isNotify);
            if (isNotify) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            }
        }

        @Override
        public void onException(BleException exception) {
            // Any exception triggers a new name scan when Bluetooth is on; the button status is
            // left as it was.
            BPLog.d(TAG1, "onException: " + exception.toString());
            if (mBluetoothService.isBlueEnable()) {
                BPLog.d(TAG1, "Restart scan and connection device");
                mBluetoothService.cancelScan();
                mBluetoothService.scanAndConnectForName("BP2941", 5000);
            }
        }
    };

    /**
     * Sets mCommandType before writing so the reply, which may come right after the write, is
     * already read as a connect reply; every request runnable below keeps this order. It is
     * reposted at once when the reply fails its CRC or ACK check.
     */
    private Runnable mSetConnectCommandHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_CONNECT;
            BPLog.d(TAG1, "Send CS_CONN: " + sendData(CMD.CS_CONN));
        }
    };

    /**
     * Writes to the second characteristic of the service used for notifications; returns false
     * when no service is bound, otherwise the write call's result, which callers only log.
     * Completion goes to mBleCharacterCallbackForWrite, which only logs too.
     */
    private boolean sendData(byte[] data) {
        if (mBluetoothService != null) {
            return mBluetoothService.write("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", data, mBleCharacterCallbackForWrite);
        }
        return false;
    }

    /**
     * Sends a battery query and, while a device is held, reschedules itself 60 s later.
     * removeCallbacks first leaves at most one pending copy even when it was also posted by the
     * ACK, result, error or stop paths.
     */
    private Runnable mGetPowerCommandHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_POWER;
            BPLog.d(TAG1, "Send CG_POWER: " + sendData(CMD.CG_POWER));
            if(mCurrentDevice != null) {
                mHandler.removeCallbacks(mGetPowerCommandHandler);
                mHandler.postDelayed(mGetPowerCommandHandler, 60000);
            }
        }
    };

    private Runnable mGetDeviceDateTimeHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_TIME_GET;
            BPLog.d(TAG1, "Send CG_TIME: " + sendData(CMD.CG_TIME));
        }
    };

    /**
     * CS_TIME is a method call, not a field like the other commands, so its bytes are built each
     * time this runs.
     */
    private Runnable mSetDeviceDateTimeHandler = new Runnable() {
        @Override
        public void run() {
            mCommandType = CMD.TYPE.DEVICE_TIME_SET;
            BPLog.d(TAG1, "Send CS_TIME: " + sendData(CMD.CS_TIME()));
        }
    };

    private Runnable mSetStartMeasureHandler = new Runnable() {
        @Override
        public void run() {
            // A power query during measurement would switch mCommandType to DEVICE_POWER, and
            // pressure and result packets would no longer reach the MEASURE_STARTING branch, so
            // the pending query is cancelled first; the result, error and stop paths post it
            // again.
            mHandler.removeCallbacks(mGetPowerCommandHandler);
            mCommandType = CMD.TYPE.MEASURE_START;
            BPLog.d(TAG1, "Send CS_START: " + sendData(CMD.CS_START));
        }
    };

    private Runnable mSetStopMeasureHandler = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mGetPowerCommandHandler);
            mCommandType = CMD.TYPE.MEASURE_STOP;
            BPLog.d(TAG1, "Send CS_STOP: " + sendData(CMD.CS_STOP));
        }
    };

    /**
     * Sends a stop when the battery stays low during measurement. Each pressure packet with power
     * 10 or less posts another copy 3 s out, and one with power above 10 removes all pending
     * copies. Example: low packets at 0 s and 1 s with none above 10 after them fire the first
     * copy at 3 s, whose removeCallbacks drops the 4 s copy, so one stop goes out.
     */
    private Runnable mBatteryLowHandler = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mBatteryLowHandler);
            mCommandType = CMD.TYPE.MEASURE_STOP;
            BPLog.d(TAG1, "Send CS_STOP: " + sendData(CMD.CS_STOP));
        }
    };

    /**
     * NAK and ACK leave mCommandType unchanged, so whatever packet follows is read under the same
     * state as the one just handled.
     */
    private Runnable mSetNAKCommandHandler = new Runnable() {
        @Override
        public void run() {
            BPLog.d(TAG1, "Send CS_NAK: " + sendData(CMD.CS_NAK));
        }
    };

    private Runnable mSetACKCommandHandler = new Runnable() {
        @Override
        public void run() {
            BPLog.d(TAG1, "Send CS_ACK: " + sendData(CMD.CS_ACK));
        }
    };

    /**
     * Handles every notification from the device. The body runs through runOnUiThread, so it reads
     * mCommandType and touches views on the main thread, the same thread the command runnables run
     * on.
     */
    private BleCharacterCallback mBleCharacterCallbackForNotify = new BleCharacterCallback() {
        @Override
        public void onSuccess(BluetoothGattCharacteristic characteristic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPDU data = new BPDU();
                    data.AddRange(characteristic.getValue());
                    int len = data.Count();
                    // A notification with no bytes is logged and ignored.
                    if (len <= 0) {
                        BPLog.e(TAG1, "Response data is null");
                        return;
                    }
                    BPLog.d(TAG1, "Response data: " + data.ToString());

                    // The acknowledgement states (connect, time set, start, stop) compare the
                    // decoded packet with CR_ACK; the power, time-get and measuring states first
                    // check the raw first byte, and a packet matching none of their expected codes
                    // is dropped without a reply.
                    if (mCommandType == CMD.TYPE.DEVICE_CONNECT) {
                        // verifyCRC returns the decoded packet when its checksum holds and null
                        // otherwise; a bad checksum resends the connect command.
                        BPDU decodeData = CMD.verifyCRC(data);
                        if (decodeData != null) {
                            if (Arrays.equals(CMD.CR_ACK, decodeData.ToArray())) {
                                BPLog.d(TAG1, "Device connect success");
                                imgBtn_start.setEnabled(true);
                                imgBtn_start.setBackgroundResource(R.drawable.btn_start_selector);
                                mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Connected);
                                // Publishing the device to AppContext is what lets a later
                                // checkDeviceConnected skip this handshake; the ACK goes out
                                // first, then power at 200 ms and time at 1000 ms.
                                mCurrentDevice.setConnected(true);
                                mAppContext.setConnectedDevice(mCurrentDevice);
                                mHandler.post(mSetACKCommandHandler);
                                mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                mHandler.postDelayed(mGetDeviceDateTimeHandler, 1000);
                            } else {
                                BPLog.e(TAG1, "Device connect data ack error");
                                mHandler.post(mSetConnectCommandHandler);
                            }
                        } else {
                            BPLog.e(TAG1, "Device connect data crc error");
                            mHandler.post(mSetConnectCommandHandler);
                        }
                    } else if (mCommandType == CMD.TYPE.DEVICE_POWER) {
                        // dataLen is the raw packet length, taken before verifyCRC, and it is that
                        // raw length that is compared with CR_POWER_LEN.
                        int dataLen = data.Count();
                        byte rc = data.Peek(0);
                        if (rc == CMD.CR_POWER) {
                            BPDU decodeData = CMD.verifyCRC(data);
                            if (decodeData != null) {
                                if (dataLen >= CMD.CR_POWER_LEN) {
                                    int power = 0;
                                    decodeData.Dequeue();
                                    decodeData.Dequeue();
                                    // Two leading bytes are skipped and the third is the level;
                                    // masking with 0xFF turns a signed byte into 0 to 255, so 0x50
                                    // gives 80 and 0xC8, stored as -56, gives 200.
                                    power = (decodeData.Dequeue() & 0xFF);
                                    BPLog.d(TAG1, "Device current power: " + power + "%");
                                    mMainFragment.onChangePowerButtonStatus(power);
                                    mMeasureFragment.onChangePowerButtonStatus(power);
                                } else {
                                    BPLog.e(TAG1, "Device power data len error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            } else {
                                BPLog.e(TAG1, "Device power data crc error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        }
                    } else if (mCommandType == CMD.TYPE.DEVICE_TIME_GET) {
                        int dataLen = data.Count();
                        byte rc = data.Peek(0);
                        if (rc == CMD.CR_TIME) {
                            BPDU decodeData = CMD.verifyCRC(data);
                            if (decodeData != null) {
                                // After two skipped bytes come year, month, day, hour and minute,
                                // then one byte that is dropped; the year carries only its last
                                // two digits, and "20" is put in front.
                                if (dataLen >= CMD.CR_TIME_LEN) {
                                    decodeData.Dequeue();
                                    decodeData.Dequeue();
                                    int year = decodeData.Dequeue() & 0xFF;
                                    int month = decodeData.Dequeue() & 0xFF;
                                    int day = decodeData.Dequeue() & 0xFF;
                                    int hour = decodeData.Dequeue() & 0xFF;
                                    int min = decodeData.Dequeue() & 0xFF;
                                    decodeData.Dequeue();

                                    // Month, day, hour and minute are zero-padded while the year
                                    // is not: hour 9 and minute 7 become "09:07".
                                    String deviceDatetime = "20" + year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " " + String.format("%02d", hour) + ":" + String.format("%02d", min);
                                    // Local time uses the default time zone at minute precision,
                                    // so a device at 09:07 matches a phone at 09:07:55 and needs
                                    // no set, while 09:06 against 09:07 posts the set command.
                                    String localDatetime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
                                    BPLog.d(TAG1, "Device date time: " + deviceDatetime + ", Local date time: " + localDatetime);
                                    if (!deviceDatetime.equals(localDatetime)) {
                                        BPLog.d(TAG1, "Time is not the same, will be set device time");
                                        mHandler.post(mSetDeviceDateTimeHandler);
                                    } else {
                                        BPLog.d(TAG1, "Time is the same, no need set device time");
                                    }
                                } else {
                                    BPLog.e(TAG1, "Device time data len error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            } else {
                                BPLog.e(TAG1, "Device time data crc error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        }
                    } else if (mCommandType == CMD.TYPE.DEVICE_TIME_SET) {
                        BPDU decodeData = CMD.verifyCRC(data);
                        if (decodeData != null) {
                            if (Arrays.equals(CMD.CR_ACK, decodeData.ToArray())) {
                                BPLog.d(TAG1, "Set device datetime success");
                            } else {
                                BPLog.e(TAG1, "Set device datetime ack error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        } else {
                            BPLog.e(TAG1, "Set device datetime crc error");
                            mHandler.post(mSetNAKCommandHandler);
                        }
                    } else if (mCommandType == CMD.TYPE.MEASURE_START) {
                        BPDU decodeData = CMD.verifyCRC(data);
                        if (decodeData != null) {
                            if (Arrays.equals(CMD.CR_ACK, decodeData.ToArray())) {
                                BPLog.d(TAG1, "Measure start success");
                                // MEASURE_STARTING keeps the callback reading pressure, result and
                                // error packets until a later request changes mCommandType.
                                mCommandType = CMD.TYPE.MEASURE_STARTING;
                                goToFragment(1);
                            } else {
                                BPLog.e(TAG1, "Measure start data ack error");
                                mHandler.post(mSetStartMeasureHandler);
                            }
                        } else {
                            BPLog.e(TAG1, "Measure start data crc error");
                            mHandler.post(mSetStartMeasureHandler);
                        }
                    } else if (mCommandType == CMD.TYPE.MEASURE_STARTING) {
                        int dataLen = data.Count();
                        byte rc = data.Peek(0);
                        if (rc == CMD.CR_MEASURE) {
                            // Two header bytes are dropped, then come one pressure byte and one
                            // byte mixing pressure and power.
                            if (dataLen >= CMD.CR_MEASURE_LEN) {
                                data.Dequeue();
                                data.Dequeue();
                                int pressure = 0;
                                pressure = (data.Dequeue() & 0xFF);
                                // the high bit of the second byte extends the pressure, the low bits carry the power level
                                int powerByte = data.Dequeue() & 0xFF;
                                // Example: pressure byte 0x2C (44) and second byte 0x8A; 0x80
                                // shifted left once is 0x100, so pressure is 44 + 256 = 300 and
                                // power is 0x0A, that is 10.
                                pressure |= ((powerByte & 0x80) << 1);
                                int power = powerByte & 0x7F;
                                BPLog.d(TAG1, "Measuring, Power: " + power + ", Pressure: " + pressure);
                                mMeasureFragment.onChangePowerButtonStatus(power);
                                mMeasureFragment.onChangePressureValue(pressure);
                                // A level of exactly 10 counts as low, so the packet in the
                                // example above would post the stop.
                                if (power > 10) {
                                    mHandler.removeCallbacks(mBatteryLowHandler);
                                } else {
                                    mHandler.postDelayed(mBatteryLowHandler, 3000);
                                }
                            } else {
                                BPLog.e(TAG1, "Measuring, pressure data len error");
                            }
                        } else if (rc == CMD.CR_MEASURE_DONE) {
                            BPDU decodeData = CMD.verifyCRC(data);
                            if (decodeData != null) {
                                if (dataLen >= CMD.CR_MEASURE_DONE_LEN) {
                                    decodeData.Dequeue();
                                    decodeData.Dequeue();
                                    int Sys = decodeData.Dequeue() & 0xFF;
                                    int Dia = decodeData.Dequeue() & 0xFF;
                                    int pulse = decodeData.Dequeue() & 0xFF;
                                    int ihb = decodeData.Dequeue() & 0xFF;

                                    BPLog.d(TAG1, "Measure done, Sys: " + Sys + ", Dia: " + Dia + ", Pulse: " + pulse + ", Ihb: " + ihb);
                                    // Plausibility window: systolic at least 40, diastolic at
                                    // least 20, and a difference of 11 to 153. 120/80 (difference
                                    // 40) is accepted; 50/45 (difference 5) or 200/40 (difference
                                    // 160) gets a NAK and no record.
                                    if (Sys >= 40 && Dia >= 20 && (Sys - Dia) <= 153 && (Sys - Dia) >= 11) {
                                        mRecordInfo = new RecordInfo();
                                        mRecordInfo.Sys = Sys;
                                        mRecordInfo.Dia = Dia;
                                        mRecordInfo.Pulse = pulse;
                                        mRecordInfo.Ihb = ihb;
                                        // This query also moves mCommandType off MEASURE_STARTING
                                        // once it runs, so packets after the result are no longer
                                        // read as measurement data; the start and stop buttons are
                                        // then replaced by save.
                                        mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                        mMeasureFragment.onShowMeasureResult(mRecordInfo);
                                        imgBtn_start.setVisibility(View.GONE);
                                        imgBtn_stop.setVisibility(View.GONE);
                                        imgBtn_save.setVisibility(View.VISIBLE);
                                    } else {
                                        BPLog.e(TAG1, "Measure data error, reread");
                                        mHandler.post(mSetNAKCommandHandler);
                                    }
                                } else {
                                    BPLog.e(TAG1, "Measure done, data len error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            } else {
                                BPLog.e(TAG1, "Measure done, data crc error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        } else if (rc == CMD.CR_ERROR) {
                            BPDU decodeData = CMD.verifyCRC(data);
                            if (decodeData != null) {
                                if (dataLen >= CMD.CR_ERROR_LEN) {
                                    decodeData.Dequeue();
                                    decodeData.Dequeue();
                                    // The third decoded byte is the error code shown by the
                                    // measure fragment; the power query posted next ends the
                                    // measuring state here as well.
                                    int ercode = decodeData.Dequeue() & 0xFF;
                                    BPLog.d(TAG1, "Measure exception code: " + ercode);
                                    mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                    mMeasureFragment.onShowErrorMessage(ercode);
                                } else {
                                    BPLog.e(TAG1, "Measure exception, data len error");
                                    mHandler.post(mSetNAKCommandHandler);
                                }
                            } else {
                                BPLog.e(TAG1, "Measure exception, data crc error");
                                mHandler.post(mSetNAKCommandHandler);
                            }
                        }
                    } else if (mCommandType == CMD.TYPE.MEASURE_STOP) {
                        BPDU decodeData = CMD.verifyCRC(data);
                        if (decodeData != null) {
                            if (Arrays.equals(CMD.CR_ACK, decodeData.ToArray())) {
                                BPLog.d(TAG1, "Measure stop success");
                                // Returns to the main fragment only once the device acknowledges;
                                // on a bad ACK or CRC the stop command is resent immediately.
                                mHandler.postDelayed(mGetPowerCommandHandler, 200);
                                goToFragment(0);
                            } else {
                                BPLog.e(TAG1, "Measure stop data ack error");
                                mHandler.post(mSetStopMeasureHandler);
                            }
                        } else {
                            BPLog.e(TAG1, "Measure stop data crc error");
                            mHandler.post(mSetStopMeasureHandler);
                        }
                    }
                }
            });
        }

        // Failed notifications are only logged; mCommandType stays as it was.
        @Override
        public void onFailure(final BleException exception) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG1, "Response data exception: " + exception.toString());
                }
            });
        }

        @Override
        public void onInitiatedResult(boolean result) {

        }
    };

    /**
     * Writes report here only for logging; a failed write does not resend the command.
     */
    private BleCharacterCallback mBleCharacterCallbackForWrite = new BleCharacterCallback() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG1, "Write data success: " + String.valueOf(HexUtil.encodeHex(characteristic.getValue())));
                }
            });

        }

        @Override
        public void onFailure(final BleException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG1, "Write data exception: " + exception.toString());
                }
            });

        }

        @Override
        public void onInitiatedResult(boolean result) {

        }
    };

    private class BluetoothBroadcast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only adapter state changes are registered for; STATE_ON restarts the reconnect,
            // STATE_OFF shows Disconnected, and the turning states and the ERROR default of
            // EXTRA_STATE match neither branch.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int blue_status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (blue_status == BluetoothAdapter.STATE_ON) {
                    tryConnectDeviceForLastTime();
                } else if (blue_status == BluetoothAdapter.STATE_OFF) {
                    if (mMainFragment != null) {
                        mMainFragment.onChangeBTButtonStatus(BTButtonStatus.Disconnected);
                    }
                }
            }
        }
    }

    /**
     * Toggles the hidden panel when a touch on layout_toggle ends, and ignores touches while
     * measuring. Returning false leaves the event unconsumed, so the view's other handling still
     * sees it.
     */
    private void setGestureListener() {
        layout_toggle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mFragmentIndex == 1) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        BPLog.d("OnTouchListener", "layout_toggle ACTION_UP: ");
                        onIvClick(layout_toggle);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Opens the panel when it is GONE and closes it otherwise; closing switches to the chart
     * fragment when the animation ends, and opening returns to the main fragment if the chart was
     * showing.
     */
    public void onIvClick(View co) {
        if( layout_hidden.getVisibility() == View.GONE){
            animateOpen(layout_hidden);
            animationIvClose();
        }else{
            animateClose(layout_hidden);
            animationIvOpen();
        }
    }

    private void animateOpen(final View v) {
        // Grows the panel from 0 to mHiddenViewMeasuredHeight; its visibility becomes VISIBLE only
        // in onAnimationEnd.
        ValueAnimator anim = createDropAnimator(v, 0, mHiddenViewMeasuredHeight);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.VISIBLE);
                if (mFragmentIndex == 2) {
                    goToFragment(0);
                }
            }
        });
        anim.start();
    }

    private void animateClose(final View v){
        // Starts from the current height, so a panel still mid-animation shrinks from where it is
        // rather than jumping.
        int origHeight = v.getHeight();
        ValueAnimator anim = createDropAnimator(v, origHeight, 0);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.setVisibility(View.GONE);
                goToFragment(2);
            }
        });
        anim.start();
    }

    /**
     * Rotates the arrow from 0 to 180 degrees in 200 ms; onIvClick calls it when the panel closes,
     * and animationIvClose turns it back when the panel opens.
     */
    private void animationIvOpen() {
        ObjectAnimator.ofFloat(mIv, "rotation", 0f, 180f).setDuration(200).start();
    }

    private void animationIvClose() {
        ObjectAnimator.ofFloat(mIv, "rotation", 180f, 0f).setDuration(200).start();
    }

    /**
     * Builds an integer animator from start to end pixels with the default ValueAnimator duration;
     * each frame writes the value into the view's layout-params height, and setLayoutParams makes
     * the view lay out again at that height.
     */
    private ValueAnimator createDropAnimator(final View v, int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (int)valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    @Override
    public void onBackPressed(){
        // On the main screen back finishes the activity; while measuring it sends stop and returns
        // to main without waiting for the ACK, whose handler calls goToFragment(0) again when it
        // arrives; on the chart it returns to main and reopens the panel if it is hidden.
        if(mFragmentIndex == 0){
            finish();
        }
        else if(mFragmentIndex == 1){
            mHandler.post(mSetStopMeasureHandler);
            goToFragment(0);
        }
        else if(mFragmentIndex == 2){
            goToFragment(0);
            if( layout_hidden.getVisibility() == View.GONE){
                animationIvClose();
                animateOpen(layout_hidden);
            }
        }
    }

    /**
     * Hides all three fragments and shows the chosen one in a single transaction, which commit
     * schedules rather than runs at once, then sets the toolbar buttons for that screen; index
     * must be 0, 1 or 2.
     */
    private void goToFragment(int index) {
        mFragmentIndex = index;
        BPLog.d(TAG1, "mFragmentIndex: " + mFragmentIndex);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(mFragments[0]);
        ft.hide(mFragments[1]);
        ft.hide(mFragments[2]);

        ft.show(mFragments[index]).commit();
        if(mFragmentIndex == 0){
            mIsShowMessage = true;
            imgBtn_User.setVisibility(View.VISIBLE);
            imgBtn_Setting.setVisibility(View.VISIBLE);
            imgBtn_start.setVisibility(View.VISIBLE);
            imgBtn_stop.setVisibility(View.GONE);
            imgBtn_save.setVisibility(View.GONE);
            mIv.setVisibility(View.VISIBLE);
            layout_background.setVisibility(View.VISIBLE);

        }
        else if(mFragmentIndex  == 1){
            mIsShowMessage = true;
            imgBtn_User.setVisibility(View.INVISIBLE);
            imgBtn_Setting.setVisibility(View.INVISIBLE);
            imgBtn_start.setVisibility(View.GONE);
            imgBtn_stop.setVisibility(View.VISIBLE);
            imgBtn_save.setVisibility(View.GONE);
            mIv.setVisibility(View.GONE);
            mIv.setVisibility(View.INVISIBLE);
            layout_background.setVisibility(View.VISIBLE);


        }
        else if(mFragmentIndex == 2){
            // The chart screen hides the panel at once, without animation, and calls the chart
            // fragment's onChangeDisplayMode with true.
            mIsShowMessage = false;
            layout_hidden.setVisibility(View.GONE);
            mIv.setVisibility(View.VISIBLE);
            mChartFragment.onChangeDisplayMode(true);
            layout_background.setVisibility(View.GONE);

        }
    }

    @OnClick({R.id.imgBtn_User, R.id.imgBtn_Setting, R.id.imgBtn_start, R.id.imgBtn_stop, R.id.imgBtn_save})
    @Override
    public void onClick(View view) {
        // Reached through the @OnClick injection; the setting screen starts without a result,
        // while the user screens use REQUEST_CODE_USER_ACTIVITY so the fragments refresh on
        // return.
        switch (view.getId()) {
            case R.id.imgBtn_User:
                mIsShowMessage = false;
                startActivityForResult(new Intent(MainFragmentActivity.this, UserManageActivity.class), REQUEST_CODE_USER_ACTIVITY);
                break;
            case R.id.imgBtn_Setting:
                mIsShowMessage = false;
                startActivity(new Intent(MainFragmentActivity.this, SettingActivity.class));
                break;
            case R.id.imgBtn_start:
                // Measurement needs a current user; without one the profile screen opens instead,
                // and its result refreshes the fragments.
                if (mAppContext.getCurrentUser() != null) {
                    mHandler.post(mSetStartMeasureHandler);
                }
                else{
                    Intent i = new Intent(MainFragmentActivity.this, ProfileActivity.class);
                    startActivityForResult(i, REQUEST_CODE_USER_ACTIVITY);
                }
                break;
            case R.id.imgBtn_stop:
                mHandler.post(mSetStopMeasureHandler);
                break;
            case R.id.imgBtn_save:
                // Saving first asks the device to stop, then stores the reading locally and
                // uploads it. The main fragment is shown at the end without waiting for the stop
                // ACK or the upload callbacks.
                mHandler.post( mSetStopMeasureHandler );
                if( mRecordInfo != null ) {
                    // Index picks the local user the record belongs to, so getCurrentUser must be
                    // non-null when save is tapped.
                    mRecordManage.AddRecord( mAppContext.getCurrentUser().Index, mRecordInfo);


                    // Reads the account's Family node once; the callback runs later on the main
                    // thread and reads mRecordInfo at that time, not at tap time.
                    mDatabase.child("Family").child(FirebaseUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // ISFIND is reset for every read so a previous save's match cannot
                            // suppress the Users fallback.
                            ISFIND=false;
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren())
                            {
                                // Each member's User_ID must hold "_" followed by an integer:
                                // "x_3" splits into "x" and "3" and matches user Index 3. Without
                                // a second part, or with a non-numeric one, the index or parseInt
                                // throws.
                                String[]id =postSnapshot.child("User_ID").getValue().toString().split("_");
                                int u_id=Integer.parseInt(id[1]);
                                if(u_id==mAppContext.getCurrentUser().Index){

                                ISFIND=true;
                                    // push().getKey() only generates a fresh unique key on the
                                    // client, and nothing is written to Family; the key names the
                                    // new record under BP_History/<uid>/<User_ID>, and six
                                    // setValue calls fill its fields as strings.
                                    String key = postSnapshot.getRef().push().getKey();
                                    // The English locale keeps the month in "dd MMM yyyy HH:mm:ss"
                                    // an English abbreviation whatever the phone's language.
                                    String date_time = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(mRecordInfo.DateTime));
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("User_ID").setValue(postSnapshot.child("User_ID").getValue( ).toString( ));
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("dateTime").setValue(date_time);
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("Sys").setValue(String.valueOf(mRecordInfo.Sys));
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("Dia").setValue(String.valueOf(mRecordInfo.Dia));
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("Pulse").setValue(String.valueOf(mRecordInfo.Pulse));
                                    mDatabase.child("BP_History").child(FirebaseUserID).child(postSnapshot.child("User_ID").getValue( ).
                                            toString( )).child(key).child("lhb").setValue(String.valueOf(mRecordInfo.Ihb));
                                }
                            }
                            // No family member matched, so the reading goes under the account's
                            // own node: its User_ID is read from Users/<uid> and the record goes
                            // to BP_History/<uid>/<uid>/<key>.
                            if(!ISFIND)
                            {

                                mDatabase.child("Users").child(FirebaseUserID).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {

                                        ISFIND=true;
                                        String key = dataSnapshot.getRef().push().getKey();
                                        String date_time = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(mRecordInfo.DateTime));
                                        // The account uid appears twice in this path: once as the
                                        // account and once in the place a family member's User_ID
                                        // takes above.
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("User_ID").setValue(dataSnapshot.child("User_ID").getValue( ).toString( ));
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("dateTime").setValue(date_time);
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("Sys").setValue(String.valueOf(mRecordInfo.Sys));
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("Dia").setValue(String.valueOf(mRecordInfo.Dia));
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("Pulse").setValue(String.valueOf(mRecordInfo.Pulse));
                                        mDatabase.child("BP_History").child(FirebaseUserID).child(FirebaseUserID).child(key).child("lhb").setValue(String.valueOf(mRecordInfo.Ihb));
                                    }

                                    // A cancelled read uploads nothing; the local copy saved above
                                    // remains.
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                }
                goToFragment(0);
                break;
            default:
                break;
        }
    }

    /**
     * Opens this app's store listing through a market: URI; when no installed app handles that
     * scheme, startActivity throws ActivityNotFoundException and the web listing is tried instead.
     */
    public static void openApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=bp.midarel.com")));
        } catch (ActivityNotFoundException anfe) {
            viewInBrowser(context, "https://play.google.com/store/apps/details?id=bp.midarel.com");
        }
    }

    public static void viewInBrowser(Context context, String url) {
        Intent viewIntent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // resolveActivity returns null when no app can open the URL, and then nothing starts and
        // no message is shown.
        if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(viewIntent);
        }
    }

    @Override
    protected void onResume() {

        mIsShowMessage = true;


        // Three outcomes: with all four permissions held, the Bluetooth and GPS prompts run and
        // the cards are hidden; after a permission request has returned, the rationale checks
        // rebuild the cards; otherwise the cards built in onCreate stay as they are.
        if (
                ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                ) {
            // all permission are provided
            LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
            // Bluetooth is prompted first and GPS is checked only inside its OK handler, so at
            // most one of these dialogs shows at a time.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bleEnable = false;
            if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ){
                bleEnable = true;
            }
            if (!bleEnable) {
                new IOSDialog.Builder( this )
                        .title( "Settings" )
                        .message("Please Allow Bluetooth access on your device to connect with BP Monitor and Access Features")
                        .positiveButtonText( "Ok" )
                        .cancelable( false )
                        .positiveClickListener( new IOSDialog.Listener( ) {
                            @Override
                            public void onClick(IOSDialog dialog) {
                                dialog.dismiss( );
                                // Tapping OK turns the adapter on directly through enable(), then
                                // shows the location dialog if the GPS provider is still off.
                                if (mBluetoothAdapter != null) {
                                    mBluetoothAdapter.enable();
                                }
                                LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                                // Only the GPS provider counts, so with location on in a
                                // network-only mode the dialog still appears.
                                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    new IOSDialog.Builder( MainFragmentActivity.this )
                                            .title( "Settings" )

                                            .cancelable( false )
                                            .message("Please Allow Location access on your device to connect with BP Monitor and Access Features")
                                            .positiveButtonText( "Ok" )
                                            .positiveClickListener( new IOSDialog.Listener( ) {
                                                @Override
                                                public void onClick(IOSDialog dialog) {
                                                    dialog.dismiss( );
                                                    startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                                }
                                            })
                                            .build( ).show( );
                                }

                            }
                        })
                        .build( ).show( );
            } else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // Not cancelable, so OK is the only way out; it opens the system location
                // settings, and coming back runs onResume and this check again.
                new IOSDialog.Builder( this )
                        .title( "Settings" )

                        .cancelable( false )
                        .message("Please Allow Location access on your device to connect with BP Monitor and Access Features")
                        .positiveButtonText( "Ok" )
                        .positiveClickListener( new IOSDialog.Listener( ) {
                            @Override
                            public void onClick(IOSDialog dialog) {
                                dialog.dismiss( );
                                startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                            }
                        })
                        .build( ).show( );


            }

            layoutPermission.setVisibility(View.GONE);
        } else if(isFromDeny){
            // Reached only after onRequestPermissionsResult has set isFromDeny. A rationale for
            // any of the four permissions means they were refused without "don't ask again", so
            // the cards are rebuilt from what is still missing, in the same order as in onCreate.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                mCardAdapter= new CardPagerAdapter();
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (mAdapter != null) {
                        if (!mAdapter.isEnabled()) {
                            mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                        }
                    }
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble, R.string.PermissionTextLocationTerms));
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
                }

                else {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble,R.string.PermissionTextLocationTerms));
                    }

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
                    }

                    if (mAdapter != null) {
                        if (!mAdapter.isEnabled()) {
                            mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                        }
                    }
                }

                // setAdapter replaces the pager's adapter, so the new cards are instantiated from
                // scratch.
                mViewPager.setAdapter(mCardAdapter);
                // asked again once after a denial; after that only a tap on a card asks, or the
                // dialog would return with every resume
                if (!isAskedAgain) {
                    isAskedAgain = true;
                    // Request code 1 is the one onRequestPermissionsResult handles; BLUETOOTH is
                    // asked for alongside the four location and storage permissions.
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH}, 1);
                }

                layoutPermission.setVisibility(View.VISIBLE);

            }
            else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) && ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {

                layoutPermission.setVisibility(View.GONE);
                LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                boolean bleEnable = false;
                if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() ){
                    bleEnable = true;
                }
                if (!bleEnable) {
                    new IOSDialog.Builder( this )
                            .title( "Settings" )
                            .message("Please Allow Bluetooth access on your device to connect with BP Monitor and Access Features")
                            .positiveButtonText( "Ok" )
                            .cancelable( false )
                            .positiveClickListener( new IOSDialog.Listener( ) {
                                @Override
                                public void onClick(IOSDialog dialog) {
                                    dialog.dismiss( );
                                    mBluetoothAdapter.enable();
                                    LocationManager lm = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                                    if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                        new IOSDialog.Builder( MainFragmentActivity.this )
                                                .title( "Settings" )

                                                .cancelable( false )
                                                .message("Please Allow Location access on your device to connect with BP Monitor and Access Features")
                                                .positiveButtonText( "Ok" )
                                                .positiveClickListener( new IOSDialog.Listener( ) {
                                                    @Override
                                                    public void onClick(IOSDialog dialog) {
                                                        dialog.dismiss( );
                                                        startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                                    }
                                                })
                                                .build( ).show( );
                                    }
                                }
                            })
                            .build( ).show( );

                } else if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                    new IOSDialog.Builder( this )
                            .title( "Settings" )

                            .cancelable( false )
                            .message("Please Allow Location access on your device to connect with BP Monitor and Access Features")
                            .positiveButtonText( "Ok" )
                            .positiveClickListener( new IOSDialog.Listener( ) {
                                @Override
                                public void onClick(IOSDialog dialog) {
                                    dialog.dismiss( );
                                    startActivity( new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                                }
                            })
                            .build( ).show( );


                }

            } else {
                // never ask again
                isFromDontAsk = true;
                // isFromDontAsk is set before the adapter is built and attached, because bind
                // reads it as each card is instantiated: the cards then show their terms text and
                // open the app's settings page instead of asking.
                mCardAdapter = new CardPagerAdapter();
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (mAdapter != null) {
                        if (!mAdapter.isEnabled()) {
                            mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                        }
                    }
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble, R.string.PermissionTextLocationTerms));
                    mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
                }

                else {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleLocation, R.string.PermissionTextLocation, R.drawable.location_with_ble,R.string.PermissionTextLocationTerms));
                    }

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleStorage, R.string.PermissionTextStorage, R.drawable.storage,R.string.PermissionTextStorageTerms));
                    }

                    if (mAdapter != null) {
                        if (!mAdapter.isEnabled()) {
                            mCardAdapter.addCardItem(new CardItem(R.string.PermissionTitleBluetooth, R.string.PermissionTextBluetooth, R.drawable.bluetooth,R.string.PermissionTextBluetoothTerms));
                        }
                    }
                }
                mViewPager.setAdapter(mCardAdapter);

                layoutPermission.setVisibility(View.VISIBLE);
            }

        }

        super.onResume();
    }

    /**
     * The permission panel and its pager; mCardAdapter is replaced by new instances on the
     * rationale and don't-ask paths of onResume.
     */
    View layoutPermission;
    CardPagerAdapter mCardAdapter;
    ViewPager mViewPager;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for code 1 sets isFromDeny, so the next onResume takes the follow-up path.
        // grantResults can be empty when the request is interrupted, hence the length check; only
        // the first entry, ACCESS_COARSE_LOCATION in the requested order, is tested.
        if (requestCode == 1) {
            isFromDeny = true;
            if (grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                layoutPermission.setVisibility(View.GONE);
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mAdapter != null) {
                    if (!mAdapter.isEnabled()) {
                        // When that first permission is refused, the panel is hidden and Bluetooth
                        // is turned on directly if it is off.
                        mAdapter.enable();
                    }


                }
            }
        }
    }


    /**
     * Pager adapter over the permission cards, with two parallel lists: mData holds each CardItem
     * and mViews the CardView currently inflated at that position, or null. mBaseElevation comes
     * from the most recently inflated card and is read by ShadowTransformer.
     */
    public class CardPagerAdapter extends PagerAdapter implements CardAdapter {



        private List<CardView> mViews;
        private List<CardItem> mData;
        private float mBaseElevation;

        public CardPagerAdapter() {
            mData = new ArrayList<>( );
            mViews = new ArrayList<>( );
        }

        /**
         * A null view slot is added with each item so both lists keep the same length and
         * getCardViewAt can index by position before the card is inflated.
         */
        public void addCardItem(CardItem item) {
            mViews.add( null );

            mData.add( item );

        }

        @Override
        public float getBaseElevation() {
            return mBaseElevation;
        }

        @Override
        public CardView getCardViewAt(int position) {
            return mViews.get( position );
        }

        @Override
        public int getCount() {
            return mData.size( );
        }

        /**
         * instantiateItem returns the page view itself as its key, so an identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without attaching and then added by hand, since a PagerAdapter must put the
            // page into the container itself.
            View view = LayoutInflater.from(container.getContext())
                    .inflate( R.layout.view_permission, container, false );

            container.addView( view );
            bind( mData.get( position ), view,position );
            // the shadow transformer raises and lowers this card while the pager scrolls
            CardView cardView = (CardView) view.findViewById( R.id.btnGivePermission );
            mBaseElevation = cardView.getCardElevation( );
            mViews.set( position, cardView );
            return view;
        }

        /**
         * Clears the slot so getCardViewAt returns null for a page the pager has released.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView( (View) object );
            mViews.set( position, null );
        }

        /**
         * Fills a card's title, text, image and terms from its CardItem. The terms show only once
         * permissions have been permanently refused, and the tap either opens this app's settings
         * page or asks for the permissions again under request code 1.
         */
        private void bind(CardItem item, View view,int pos) {
            CardView btnGivePermission = (CardView) view.findViewById( R.id.btnGivePermission );
            TextView tvButtonText = (TextView) view.findViewById(R.id.tvButtonText );
            TextView tvPermission = (TextView) view.findViewById(R.id.tvPermission );
            ImageView imgPermission = (ImageView) view.findViewById(R.id.imgPermission );
            TextView tvTermsText = (TextView) view.findViewById(R.id.tvTermsText );
            tvButtonText.setText(item.getTitle());
            tvPermission.setText(item.getText());
            imgPermission.setImageResource(item.getImage());
            tvTermsText.setText(item.getTermsText());


            if (isFromDontAsk){
                tvTermsText.setVisibility(View.VISIBLE);
            }
            else{
                tvTermsText.setVisibility(View.GONE);
            }


            btnGivePermission.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFromDontAsk){
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                        // "package:" plus the package name is the form the application-details
                        // settings screen expects.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }

                    else {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH}, 1);

                    }

                }
            });
        }
    }

    /**
     * Scrapes the store page on a worker thread for the published version text and, back on the
     * main thread, shows a non-cancelable update dialog when it differs from the installed one.
     * The JSONObject result is always empty; the outcome travels in latestVersion instead.
     */
    public class ForceUpdateAsync extends AsyncTask<String, String, JSONObject> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the background
         * write visible to the main-thread read.
         */
        private String latestVersion;
        private String currentVersion;
        private Context context;

        public ForceUpdateAsync(String currentVersion, Context context){
            this.currentVersion = currentVersion;
            this.context = context;

        }

        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // the store page's address is a setting (system property bp.store.url), so a run can serve one itself
                Element versionElement = Jsoup.connect(System.getProperty("bp.store.url", "https://play.google.com/store/apps/details?id=bp.midarel.com") + "&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                        .first();
                // latestVersion stays null when the CSS path matches nothing or the fetch throws
                // IOException, and then no dialog is shown.
                if (versionElement != null) {
                    latestVersion = versionElement.ownText();
                }
                return new JSONObject();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(latestVersion!=null) {
                // Any difference counts, not only a newer store version, and case is ignored.
                if (!currentVersion.equalsIgnoreCase(latestVersion)) {
                    // The check is skipped when the context is LaunchActivity; the cast to
                    // Activity relies on forceUpdate passing this activity, and a finishing
                    // activity gets no dialog.
                    if(!(context instanceof LaunchActivity)) {
                        if(!((Activity) context).isFinishing()){
                            showForceUpdateDialog();
                        }
                    }
                }
            }
            super.onPostExecute(jsonObject);
        }

        /**
         * The dialog cannot be cancelled; its only button opens the store listing through openApp
         * and then cancels the dialog.
         */
        public void showForceUpdateDialog(){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(context, R.style.AppTheme));
            alertDialogBuilder.setTitle(context.getString(R.string.youAreNotUpdatedTitle));
            alertDialogBuilder
                    .setMessage(context.getString(R.string.youAreNotUpdatedMessage) + " " + context.getString(R.string.youAreNotUpdatedMessage1))
                    .setCancelable(false)
                    .setPositiveButton(R.string.update,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openApp(context);
                                    dialog.cancel();
                                }
                            });
            alertDialogBuilder.show();
        }
    }

    /**
     * isFromDeny marks that a permission request has returned, isFromDontAsk that permissions were
     * permanently refused and cards use the settings route, isAskedAgain that the one automatic
     * re-request was made; nothing shown resets them, so they last as long as the activity.
     */
    boolean isFromDeny = false;
    boolean isFromDontAsk = false;
    boolean isAskedAgain = false;

    // Firebase remote configuration
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Builds the update popup up front and fills it when fetchAndActivate completes: on success it
     * copies title, button text, description and URL from remote config and shows the popup only
     * if update_popup_visible is "1". A failed fetch leaves the popup hidden.
     */
    private void fetchRemoteTitle() {


        final Dialog dialog = new Dialog(MainFragmentActivity.this, R.style.CustomAlertDialog);
        dialog.setContentView(R.layout.update_app_dialog);
        dialog.setCancelable(false);
        TextView txtUpdateNow = (TextView) dialog.findViewById(R.id.txtUpdateNow);
        TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
        TextView txtDisc = (TextView) dialog.findViewById(R.id.txtDisc);

        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if(task.isSuccessful()) {
                    txtTitle.setText(mFirebaseRemoteConfig.getString("update_title"));
                    txtUpdateNow.setText(mFirebaseRemoteConfig.getString("update_button_text"));
                    txtDisc.setText(mFirebaseRemoteConfig.getString("update_description"));
                    updateUrl =mFirebaseRemoteConfig.getString("update_url");
                    isVisible = mFirebaseRemoteConfig.getString("update_popup_visible");
                    // Any value other than exactly "1", including the default "0", keeps the popup
                    // hidden.
                    if(isVisible.equals("1")) {
                        dialog.show();
                    }
                    Log.e(TAG, "onComplete: ");
                }else{
                    Log.e(TAG, "onComplete: ");
                }
            }
        });
        // The button opens updateUrl with ACTION_VIEW when it is non-empty; it does not dismiss
        // the popup, which was made non-cancelable above.
        txtUpdateNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!updateUrl.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateUrl));
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Both stay empty until a successful fetch sets them from remote config.
     */
    String updateUrl="";
    String isVisible="";
}
