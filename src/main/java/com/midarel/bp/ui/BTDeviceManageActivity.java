/*
 * Scans for BLE devices named BP2941, lists them, and runs a short handshake with the one the user
 * taps, then finishes with RESULT_OK. BluetoothService comes from AppContext, binding it first
 * when needed, and one callback object drives both scanning and connection. After services are
 * discovered, the activity enables notifications on characteristic fff1 and, 500 ms later, writes
 * CS_CONN to fff2. The notification callback checks each reply's CRC: a bad CRC gets a NAK, and
 * CR_ACK gets an ACK, after which the device is stored in AppContext and DeviceManage and the
 * screen closes. mCurrentDevice, mHandler and img_connect carry state between these asynchronous
 * steps.
 */
package com.midarel.bp.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midarel.bp.AppContext;
import com.midarel.bp.R;
import com.midarel.bp.ble.BluetoothService;
import com.midarel.bp.ble.conn.BleCharacterCallback;
import com.midarel.bp.ble.data.ScanResult;
import com.midarel.bp.ble.exception.BleException;
import com.midarel.bp.ble.utils.HexUtil;
import com.midarel.bp.model.BPDU;
import com.midarel.bp.model.CMD;
import com.midarel.bp.model.DeviceInfo;
import com.midarel.bp.model.DeviceManage;
import com.midarel.bp.utils.BPLog;
import com.midarel.bp.utils.MessageBox;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 蓝牙设备连接/管理界面
 */
public class BTDeviceManageActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * The ViewInject fields are filled by ViewUtils.inject(this) in onCreate and are null before
     * that call.
     */
    @ViewInject(R.id.layout_selected)
    private LinearLayout layout_selected;
    @ViewInject(R.id.img_selected)
    private ImageView img_selected;
    @ViewInject(R.id.tv_devicename)
    private TextView tv_devicename;
    @ViewInject(R.id.tv_deviceaddress)
    private TextView tv_deviceaddress;

    @ViewInject(R.id.layout_none)
    private LinearLayout layout_none;
    @ViewInject(R.id.layout_scan)
    private RelativeLayout layout_scan;
    @ViewInject(R.id.img_scan)
    private ImageView img_scan;
    @ViewInject(R.id.listView_devices)
    private ListView listView_devices;

    @ViewInject(R.id.img_back)
    private ImageButton img_back;

    /**
     * One Animation instance is shared by the scan icon and the row connect indicator, and each
     * starts it on its own view.
     */
    private Animation searchAnim;

    /**
     * The connect indicator of the row the user last tapped, set in onItemClick; it is null until
     * then, hence the null checks in every callback that touches it.
     */
    private ImageView img_connect;

    //扫描并且显示扫描到的设备列表
    private ResultAdapter mResultAdapter;

    private AppContext mAppContext;
    /**
     * Null until AppContext has a bound service; both onCreate and scanDevice bind on demand, and
     * mServiceCallback fills this field in.
     */
    private BluetoothService mBluetoothService;
    private DeviceManage mDeviceManage;

    /**
     * Created in onCreate; it delays the protocol steps (notify, CS_CONN, ACK, NAK) so that each
     * runs some time after the previous event.
     */
    private Handler mHandler;
    // The device selected by user or automatically(last connected device)
    private ScanResult mCurrentDevice;

    /**
     * Used only when the service had to be bound first; on connection it does what onCreate's else
     * branch does: it installs the scan/connect callback and starts a scan.
     */
    private AppContext.BluetoothServiceCallback mServiceCallback = new AppContext.BluetoothServiceCallback() {
        @Override
        public void onServiceConnected(BluetoothService service) {
            BPLog.d(TAG, "BluetoothService Connected");
            mBluetoothService = service;
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            scanDevice();
        }

        @Override
        public void onServiceDisconnected() {
            BPLog.d(TAG, "BluetoothService Disconnected");
        }
    };

    /**
     * Scan events rebuild the device list; connection events drive img_connect and start the
     * notify/CS_CONN sequence.
     */
    private BluetoothService.Callback mScanAndConnectCallback = new BluetoothService.Callback() {
        @Override
        public void onStartScan() {
            BPLog.d(TAG, "onStartScan");
            img_scan.setImageResource(R.drawable.ico_scan);
            img_scan.startAnimation(searchAnim);
            // Emptied at each scan start, so the list only ever shows results from the current
            // scan.
            mResultAdapter.clear();
            mResultAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanning(ScanResult result) {
            BPLog.d(TAG, "onScanning");
            // Results without a device or a name are dropped; the name check is needed before the
            // equals call below.
            if (result == null) {
                return;
            }

            if (result.getDevice() == null) {
                return;
            }

            String deviceName = result.getDevice().getName();
            if (deviceName == null) return;

            // Case-sensitive exact match: only devices advertising the name BP2941 are listed.
            if (!deviceName.equals("BP2941")) {
                return;
            }

            // The already connected device is skipped because the header shows it instead; after
            // onDisConnected clears it in AppContext, it can appear in the list again.
            ScanResult sr = mAppContext.getConnectedDevice();
            if (sr != null) {
                if (sr.getDevice().getAddress().equals(result.getDevice().getAddress())) {
                    return;
                }
            }

            // Appended without comparing against entries already in the list.
            mResultAdapter.addResult(result);
            mResultAdapter.notifyDataSetChanged();
        }

        @Override
        public void onScanComplete() {
            BPLog.d(TAG, "onScanComplete");
            // Stops the spinning and puts the static search icon back.
            img_scan.clearAnimation();
            img_scan.setImageResource(R.drawable.ico_search);
        }

        @Override
        public void onConnecting() {
            BPLog.d(TAG, "onConnecting");
            if (img_connect != null) {
                img_connect.setVisibility(View.VISIBLE);
                img_connect.startAnimation(searchAnim);
            }
        }

        @Override
        public void onConnectSuccess() {
            BPLog.d(TAG, "onConnectSuccess");
        }

        @Override
        public void onDisConnected() {
            BPLog.d(TAG, "onDisConnected");
            // Closes the GATT connection before clearing state; mCurrentDevice and AppContext's
            // connected device both become null.
            mBluetoothService.closeConnect();

            if (img_connect != null) {
                img_connect.clearAnimation();
                img_connect.setVisibility(View.INVISIBLE);
            }

            mCurrentDevice = null;
            mAppContext.setConnectedDevice(mCurrentDevice);
        }

        @Override
        public void onServicesDiscovered() {
            BPLog.d(TAG, "onServicesDiscovered");
            // These UUIDs are the Bluetooth base-UUID form of the 16-bit IDs fff0 (service) and
            // fff1 (notify characteristic). On success, CS_CONN follows 500 ms later; on failure,
            // only the indicator is stopped, with no retry.
            boolean result = mBluetoothService.notify("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + result);
            if (result) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public void onException(BleException exception) {
            BPLog.d(TAG, "onException: " + exception.toString());
        }
    };

    /**
     * Stops notifications on fff1 and, if that succeeds, re-enables them 500 ms later through
     * mEnableNotifyHandler, which sends CS_CONN another 500 ms after that; so CS_CONN goes out
     * about 1 s after this runs if both steps succeed.
     */
    private Runnable mDisableNotifyHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = mBluetoothService.stopNotify("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb");
            BPLog.d(TAG, "Disable notify: " + result);
            if (result) {
                mHandler.postDelayed(mEnableNotifyHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    private Runnable mEnableNotifyHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = mBluetoothService.notify("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb", mBleCharacterCallbackForNotify);
            BPLog.d(TAG, "Enable notify: " + result);
            if (result) {
                mHandler.postDelayed(mSetConnectCommandHandler, 500);
            } else {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Sends the connect request. A failed write only stops the indicator; the GATT connection is
     * left open.
     */
    private Runnable mSetConnectCommandHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = sendData(CMD.CS_CONN);
            BPLog.d(TAG, "Send CS_CONN: " + result);
            if (!result) {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * Posted 200 ms after a notification whose CRC check fails.
     */
    private Runnable mSetNAKCommandHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = sendData(CMD.CS_NAK);
            BPLog.d(TAG, "Send CS_NAK: " + result);
            if (!result) {
                if (img_connect != null) {
                    img_connect.clearAnimation();
                    img_connect.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    /**
     * The result of the ACK write is only logged; nothing depends on it.
     */
    private Runnable mSetACKCommandHandler = new Runnable() {
        @Override
        public void run() {
            boolean result = sendData(CMD.CS_ACK);
            BPLog.d(TAG, "Send CS_ACK: " + result);
        }
    };

    /**
     * Handles device replies on fff1. The work is moved to the UI thread because it updates views
     * and the adapter.
     */
    private BleCharacterCallback mBleCharacterCallbackForNotify = new BleCharacterCallback() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPDU bpdu = new BPDU();
                    // The raw notification bytes become a BPDU frame. verifyCRC returns null for a
                    // bad frame, which leads to the NAK branch below.
                    bpdu.AddRange(characteristic.getValue());
                    BPLog.d(TAG, "Response data success: " + bpdu.ToString());
                    bpdu = CMD.verifyCRC(bpdu);
                    if (bpdu != null) {
                        // The whole frame must equal CR_ACK byte for byte; any other frame with a
                        // valid CRC is ignored.
                        if (Arrays.equals(CMD.CR_ACK, bpdu.ToArray())) {
                            BPLog.d(TAG, "Device connect success");
                            if (img_connect != null) {
                                img_connect.clearAnimation();
                                img_connect.setVisibility(View.INVISIBLE);
                            }

                            // mCurrentDevice is the row chosen in onItemClick, so its name and
                            // address fill the header.
                            String name = mCurrentDevice.getDevice().getName();
                            String mac = mCurrentDevice.getDevice().getAddress();

                            layout_none.setVisibility(View.GONE);
                            layout_selected.setVisibility(View.VISIBLE);
                            img_selected.setVisibility(View.VISIBLE);
                            tv_devicename.setText(name);
                            tv_deviceaddress.setText(mac);

                            // The ACK is scheduled 200 ms later, while finish() is called further
                            // down in this same run.
                            mHandler.postDelayed(mSetACKCommandHandler, 200);

                            // Removed by object equality (List.remove), so the device no longer
                            // appears both in the header and in the list.
                            mResultAdapter.removeResult(mCurrentDevice);
                            mResultAdapter.notifyDataSetChanged();

                            mCurrentDevice.setConnected(true);
                            mAppContext.setConnectedDevice(mCurrentDevice);

                            //Store the connected device
                            DeviceInfo di = mDeviceManage.query();
                            // DeviceManage is used as a single stored record: if query returns
                            // null, a new record is added; otherwise the existing one is
                            // overwritten with the new name and MAC.
                            if (di == null) {
                                BPLog.d(TAG, "Add device info to database");
                                DeviceInfo deviceInfo = new DeviceInfo();
                                deviceInfo.Name = name;
                                deviceInfo.Mac = mac;
                                mDeviceManage.AddDevice(deviceInfo);
                            } else {
                                BPLog.d(TAG, "Update device info to database");
                                di.Name = name;
                                di.Mac = mac;
                                mDeviceManage.UpdateDevice(di);
                            }

                            // The intent carries no data; the caller has to read the connected
                            // device from AppContext.
                            BTDeviceManageActivity.this.setResult(RESULT_OK, new Intent());
                            BTDeviceManageActivity.this.finish();
                        }
                    } else {
                        mHandler.postDelayed(mSetNAKCommandHandler, 200);
                    }
                }
            });
        }

        @Override
        public void onFailure(final BleException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG, "Response data exception: " + exception.toString());
                }
            });
        }

        @Override
        public void onInitiatedResult(boolean result) {
        }
    };

    /**
     * Write outcomes are only logged, as hex; the protocol reacts to device replies on fff1, not
     * to these callbacks.
     */
    private BleCharacterCallback mBleCharacterCallbackForWrite = new BleCharacterCallback() {
        @Override
        public void onSuccess(final BluetoothGattCharacteristic characteristic) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String data = String.valueOf(HexUtil.encodeHex(characteristic.getValue()));
                    BPLog.d(TAG, "Write data success: " + data);
                }
            });
        }

        @Override
        public void onFailure(final BleException exception) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BPLog.d(TAG, "Write data exception: " + exception.toString());
                }
            });
        }

        @Override
        public void onInitiatedResult(boolean result) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_bt_device_manage);
        ViewUtils.inject(this);

        searchAnim = AnimationUtils.loadAnimation(this, R.anim.device_scan_rotate);
        // Gives the animation a constant speed instead of the default easing.
        searchAnim.setInterpolator(new LinearInterpolator());

        mHandler = new Handler();

        mResultAdapter = new ResultAdapter(this);
        listView_devices.setAdapter(mResultAdapter);
        listView_devices.setOnItemClickListener(this);

        mAppContext = AppContext.getInstance();

        mBluetoothService = mAppContext.getBluetoothService();

        // A null service means binding has not happened yet; binding is asynchronous, so scanning
        // starts later from mServiceCallback.
        if (mBluetoothService == null) {
            BPLog.d(TAG, "BluetoothService is null, now to bind it");
            mAppContext.bindBluetoothService(mServiceCallback);
        } else {
            mBluetoothService.setScanAndConnectCallback(mScanAndConnectCallback);
            scanDevice();
        }

        mDeviceManage = mAppContext.getDeviceManage();

        // A device connected earlier in the app is shown in the header, and onScanning keeps it
        // out of the list.
        mCurrentDevice = mAppContext.getConnectedDevice();
        if (mCurrentDevice != null) {
            layout_none.setVisibility(View.GONE);

            layout_selected.setVisibility(View.VISIBLE);
            img_selected.setVisibility(View.VISIBLE);

            tv_devicename.setText(mCurrentDevice.getDevice().getName());
            tv_deviceaddress.setText(mCurrentDevice.getDevice().getAddress());
        } else {
            layout_selected.setVisibility(View.GONE);
            img_selected.setVisibility(View.GONE);

            layout_none.setVisibility(View.VISIBLE);
        }
        // The result is set to OK up front, so every exit, including the system back key, reports
        // RESULT_OK.
        this.setResult(RESULT_OK, new Intent());
    }

    //开始扫描设备
    private void scanDevice() {
        BPLog.d(TAG, "scanDevice");
        // Without a service, this binds one instead; the scan then starts from
        // mServiceCallback.onServiceConnected.
        if (mBluetoothService != null) {
            if (!mBluetoothService.isSupportBle()) {
                MessageBox.show(this, this.getString(R.string.bt_manage_no_ble));
            } else {
                // Any running scan is cancelled first, so repeated taps on the scan button restart
                // the scan instead of stacking scans; 5000L is passed to scanDevice.
                mBluetoothService.cancelScan();
                mBluetoothService.scanDevice(5000L);
            }
        } else {
            mAppContext.bindBluetoothService(mServiceCallback);
        }
    }

    /**
     * Writes to characteristic fff2 of service fff0. Returns false when there is no service or the
     * write call reports failure; the write outcome arrives later in
     * mBleCharacterCallbackForWrite.
     */
    private boolean sendData(byte[] data) {
        if (mBluetoothService != null) {
            return mBluetoothService.write("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff2-0000-1000-8000-00805f9b34fb", data, mBleCharacterCallbackForWrite);
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps do nothing until a service is available.
        if (mBluetoothService != null) {
            mCurrentDevice = (ScanResult) mResultAdapter.getItem(position);
            BPLog.d(TAG, "Selected device: "
                    + mCurrentDevice.getDevice().getName() + "("
                    + mCurrentDevice.getDevice().getAddress()
                    + "), connected: "
                    + mCurrentDevice.getConnected()
                    + ", Try connecting...");

            // Keeps the tapped row's indicator so that onConnecting and the later steps can
            // animate and hide it.
            img_connect = (ImageView) view.findViewById(R.id.img_connect);

            // Scanning is stopped before connecting to the chosen device.
            mBluetoothService.cancelScan();
            mBluetoothService.connectDevice(mCurrentDevice);
        }
    }

    @Override
    @OnClick({R.id.img_back, R.id.layout_scan})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back://返回
                // Same OK result as set in onCreate; the connected device, if any, is read from
                // AppContext.
                this.setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.layout_scan://扫描设备
                scanDevice();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        BPLog.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Backs the device list with the ScanResult objects delivered during the current scan; the
     * activity mutates it and then calls notifyDataSetChanged itself.
     */
    private class ResultAdapter extends BaseAdapter {
        private Context context;
        private List<ScanResult> scanResultList;

        ResultAdapter(Context context) {
            this.context = context;
            scanResultList = new ArrayList<ScanResult>();
        }

        void addResult(ScanResult result) {
            scanResultList.add(result);
        }

        void removeResult(ScanResult result) {
            scanResultList.remove(result);
        }

        void clear() {
            scanResultList.clear();
        }

        @Override
        public int getCount() {
            return scanResultList.size();
        }

        @Override
        public Object getItem(int position) {
            if (position > scanResultList.size()) return null;
            return scanResultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id; nothing here relies on stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows carry their ViewHolder in the tag, so the findViewById lookups only
            // happen when a row is first inflated.
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(context, R.layout.bt_device_item, null);
                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);
                viewHolder.tv_device_name = (TextView) convertView.findViewById(R.id.tv_device_name);
                viewHolder.tv_device_mac = (TextView) convertView.findViewById(R.id.tv_device_mac);
                viewHolder.img_connect = (ImageView) convertView.findViewById(R.id.img_connect);
            }

            // Each row shows the device's name and MAC address taken from its ScanResult.
            BluetoothDevice bluetoothDevice = scanResultList.get(position).getDevice();
            String name = bluetoothDevice.getName();
            String mac = bluetoothDevice.getAddress();

            viewHolder.tv_device_name.setText(name);
            viewHolder.tv_device_mac.setText(mac);

            return convertView;
        }

        class ViewHolder {
            TextView tv_device_name;
            TextView tv_device_mac;
            ImageView img_connect;
        }
    }
}
