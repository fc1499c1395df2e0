/*
 * Lists nearby Bluetooth LE devices whose advertisement starts with one of three fixed seven-byte
 * prefixes, and connects a tapped device as the left or right ear. BluetoothScanManager delivers
 * results to scanCallback. scanCallback filters each record, picks a packet length and adds the
 * device to LeDeviceListAdapter, which keeps one entry per address. Tapping a row asks which ear,
 * stops scanning and calls connectBle, which retries the connect on a background thread, opens
 * notifications and posts the outcome to the UI thread, where the address and name are stored in
 * the application object. connectSerial is shared by the dialog's cancel listener and the connect
 * thread, so a cancelled connect stops retrying and saves nothing.
 */
package com.quameria.widersonic;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quameria.widersonic.utils.LoadingDialog;
import com.quameria.widersonic.widget.WrapContentListView;
import com.quameria.widersonic.utils.LanguageUtils;
import com.wise.ble.ConvertData;
import com.wise.ble.WiseBluetoothLe;
import com.wise.ble.scan.BleParamsOptions;
import com.wise.ble.scan.BluetoothScanManager;
import com.wise.ble.scan.ScanOverListener;
import com.wise.ble.scan.bluetoothcompat.ScanCallbackCompat;
import com.wise.ble.scan.bluetoothcompat.ScanResultCompat;

import java.util.ArrayList;
import java.util.List;

public class SearchDevicesActivity extends AppCompatActivity {


    /**
     * Request code sent with the enable-Bluetooth prompt in onResume and matched in
     * onActivityResult to close this screen when the user declines.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int RC_PERM_CODE = 124;

    /**
     * Set only in scanLeDevice; the start/stop button passes its negation back to scanLeDevice, so
     * it and the button label change together.
     */
    private boolean mScanning = true;

    ViewGroup noDeviceTipsLayout;
    WrapContentListView mListView;
    TextView tvStartStop;

    private LeDeviceListAdapter mLeDeviceListAdapter;

    /**
     * Connection object used here for connect, disconnect, notify and packet-length calls.
     */
    private WiseBluetoothLe mble = WiseBluetoothLe.getInstance();


    /**
     * Assigned in initView; it receives scanCallback, and it is started and stopped only by
     * scanLeDevice.
     */
    private BluetoothScanManager scanManager;


    /**
     * Built once in initView and reused for every connect; connectBle's UI-thread handlers dismiss
     * it on success or failure.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Address of the device being connected, so the dialog's cancel listener knows which link to
     * drop; null until the first ear is chosen.
     */
    private String connectingAddress;
    /**
     * Counts connects and cancels: a connect thread whose number is no longer the current one was
     * cancelled.
     */
    private volatile int connectSerial;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale from LanguageUtils before any resource is loaded,
        // so this screen's strings follow the app language.
        super.attachBaseContext(LanguageUtils.setLocal(newBase, WidersonicApplication.shareInstance()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_devices);

        initView();
    }


    /**
     * Must run before onResume, because scanLeDevice uses scanManager and tvStartStop, which are
     * set here.
     */
    void initView() {
        this.noDeviceTipsLayout = (ViewGroup) findViewById(R.id.ll_no_device_tips);
        this.mListView = (WrapContentListView) findViewById(R.id.list_view);
        this.tvStartStop = (TextView) findViewById(R.id.tv_start_stop_search);

        mLeDeviceListAdapter = new LeDeviceListAdapter(this);
        mListView.setAdapter(mLeDeviceListAdapter);


        this.loadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(true)
                .setShowMessage(true)
                .setMessage(getResources().getString(R.string.device_connecting))
                .setCancelOutside(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the loading dialog stops the connect thread and drops the link to
                    // the device currently being connected.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Makes the running thread's saved serial stale, so its retry loop ends
                        // and its success handler returns without saving.
                        connectSerial++;
                        mble.disconnectDevice(connectingAddress);
                    }
                })
                .create();

        // Opens MainActivity on top of this screen without finishing it.
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchDevicesActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The left ear wins: with both ears connected, the voice screen opens for the left one,
        // and with neither, a tips dialog offers demo mode.
        findViewById(R.id.btn_voice_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String left = WidersonicApplication.shareInstance().leftDeviceAddress();
                String right = WidersonicApplication.shareInstance().rightDeviceAddress();
                boolean isLeftCon = WiseBluetoothLe.getInstance().isConnected(left);
                boolean isRightCon = WiseBluetoothLe.getInstance().isConnected(right);

                if (isLeftCon) {
                    Intent intent = new Intent(SearchDevicesActivity.this, VoiceControlActivity.class);
                    intent.putExtra("DEVICE_NAME", WidersonicApplication.shareInstance().leftDeviceName());
                    // Passed in upper case, the form in which connectBle stores addresses.
                    intent.putExtra("DEVICE_ADDRESS", left.toUpperCase());
                    intent.putExtra("IS_LEFT", true);
                    startActivity(intent);
                } else if (isRightCon) {
                    Intent intent = new Intent(SearchDevicesActivity.this, VoiceControlActivity.class);
                    intent.putExtra("DEVICE_NAME", WidersonicApplication.shareInstance().rightDeviceName());
                    intent.putExtra("DEVICE_ADDRESS", right.toUpperCase());
                    intent.putExtra("IS_LEFT", false);
                    startActivity(intent);
                } else {
                    showTipsDialog();
                }

            }
        });


        // Toggles: while scanning it stops the cycle, otherwise it starts one.
        findViewById(R.id.btn_start_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanLeDevice(!mScanning);
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Looked up now, while the position still matches the list; the ear buttons below
                // use this object.
                final HJBleScanDevice scanDevice = mLeDeviceListAdapter.getScanDeviceInfo(position);

                // A device that is already connected is ignored, so tapping it does not start a
                // second connect.
                if (WiseBluetoothLe.getInstance().isConnected(scanDevice.device.getAddress()))
                    return;


                AlertDialog.Builder builder = new AlertDialog.Builder(SearchDevicesActivity.this);
                builder.setTitle(R.string.select_which_ear);

                // The positive button is the right ear and the negative button is the left; each
                // passes the matching isLeft value to connectBle.
                builder.setPositiveButton(R.string.right_ear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(SearchDevicesActivity.this, R.string.you_have_select_right_ear, Toast.LENGTH_SHORT).show();
                        loadingDialog.show();

                        // The device is the row that was tapped, even if the list was emptied or
                        // rebuilt while this dialog was open.
                        // Scanning stops before the connect begins. The connect thread restarts it
                        // if connecting fails.
                        scanLeDevice(false);

                        // Stored before connectBle, so a cancel during the connect disconnects
                        // this device.
                        connectingAddress = scanDevice.device.getAddress();

                        connectBle(scanDevice.device, scanDevice.sendDataLenMax, false);

                    }
                });

                builder.setNegativeButton(R.string.left_ear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(SearchDevicesActivity.this, R.string.you_have_select_left_ear, Toast.LENGTH_SHORT).show();
                        loadingDialog.show();

                        scanLeDevice(false);

                        connectingAddress = scanDevice.device.getAddress();

                        connectBle(scanDevice.device, scanDevice.sendDataLenMax, true);

                    }
                });
                builder.show();


            }
        });


        // The callback set here receives the results of every later startScanNow call.
        scanManager = BluetoothScanManager.getInstance(this);
        scanManager.setScanOverListener(new ScanOverListener() {
            @Override
            public void onScanOver() {
                scanManager.isPauseScanning();
            }
        });
        scanManager.setScanCallbackCompat(scanCallback);


        //初始化扫描参数
        BleParamsOptions bleParamsOptions = new BleParamsOptions.Builder()
                .setBackgroundScanPeriod(10000)
                .setForegroundBetweenScanPeriod(300)
                .build();
        // Scan timing handed to the scan manager: 10000 for the background period and 300 between
        // foreground scans, in BleParamsOptions' own units.
        BluetoothScanManager.setBleParamsOptions(bleParamsOptions);
    }

    @Override
    protected void onResume() {
        super.onResume();


        // With Bluetooth off, the system enable prompt is launched, but scanning still starts just
        // below without waiting for the answer.
        if (!mble.isOpened()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }


        // Runs on every return to this screen, so a scan stopped by onPause or by a connect starts
        // again here.
        scanLeDevice(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the scan and clearing the list here means each return to the screen rebuilds
        // the list from fresh results.
        scanLeDevice(false);
        clearDevice();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User chose not to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shown when neither ear is connected. Yes opens VoiceControlActivity in demo mode with no
     * device extras. No just closes the dialog.
     */
    private void showTipsDialog() {

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.main_page_tips_title)
                .setMessage(R.string.main_page_tips_content)
                .setPositiveButton(R.string.main_page_tips_yes, new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(SearchDevicesActivity.this, VoiceControlActivity.class);
                        intent.putExtra("MODE_DEMO", true);
                        startActivity(intent);

                    }
                })
                .setNegativeButton(R.string.main_page_tips_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        builder.create().show();//创建对话框
    }

    /**
     * Empties the adapter and puts the no-device tip back in place of the list; the next accepted
     * scan result swaps them again.
     */
    void clearDevice() {
        mLeDeviceListAdapter.clear();
        mLeDeviceListAdapter.notifyDataSetChanged();
        noDeviceTipsLayout.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }


    /**
     * Sets mScanning and the button label together; the label names the next action, so it shows
     * the stop text while a scan is running.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            scanManager.startScanNow();
            tvStartStop.setText(R.string.search_device_btn_stop);
        } else {
            mScanning = false;
            scanManager.stopCycleScan();
            tvStartStop.setText(R.string.search_device_btn_start);
        }
    }


    /**
     * Scan events from scanManager arrive here; only onScanResult fills the list.
     */
    ScanCallbackCompat scanCallback = new ScanCallbackCompat() {


        @Override
        public void onBatchScanResults(List<ScanResultCompat> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(final int errorCode) {
            super.onScanFailed(errorCode);
            // Any failure ends the scan cycle first, so the user must restart it with the button
            // after fixing the cause named in the toast.
            scanLeDevice(false);
            if (errorCode == ScanCallbackCompat.SCAN_FAILED_LOCATION_CLOSE) {
                //请检查是否打开定位服务
                Toast.makeText(SearchDevicesActivity.this, R.string.please_open_location, Toast.LENGTH_LONG).show();

            } else if (errorCode == ScanCallbackCompat.SCAN_FAILED_NO_LOCATION_PERMISSION) {
                //请检查是否申请了 Manifest.permission.ACCESS_COARSE_LOCATION权限
                Toast.makeText(SearchDevicesActivity.this, R.string.no_have_location_perm, Toast.LENGTH_LONG).show();
            } else {
                //其他ScanCallback 定义的错误
                Toast.makeText(SearchDevicesActivity.this, R.string.unknow_error, Toast.LENGTH_LONG).show();
            }
        }


        @Override
        public void onScanResult(int callbackType, ScanResultCompat scanResult) {
            super.onScanResult(callbackType, scanResult);
            // The raw advertisement bytes decide both whether the device is listed and what packet
            // length it gets.
            byte[] record = scanResult.getScanRecord().getBytes();
            // Default maximum send length for accepted devices; only the first prefix below lowers
            // it to 20.
            int maxLen = 160;

            // Each test checks the length first, so the seven index reads stay in range. A record
            // matching the first prefix gets 20, one matching either of the other two keeps 160,
            // and any other record returns before reaching the list. For example, a five-byte
            // record fails all three tests and is dropped.
            if (record.length >= 7
                    && record[0] == (byte) 0x02
                    && record[1] == (byte) 0x01
                    && record[2] == (byte) 0x06
                    && record[3] == (byte) 0x03
                    && record[4] == (byte) 0x03
                    && record[5] == (byte) 0x58
                    && record[6] == (byte) 0x69) {
                maxLen = 20;
            } else if ((record.length >= 7
                    && record[0] == (byte) 0x02
                    && record[1] == (byte) 0x01
                    && record[2] == (byte) 0x06
                    && record[3] == (byte) 0x09
                    && record[4] == (byte) 0x03
                    && record[5] == (byte) 0x58
                    && record[6] == (byte) 0x69)
                    || (record.length >= 7
                    && record[0] == (byte) 0x02
                    && record[1] == (byte) 0x01
                    && record[2] == (byte) 0x06
                    && record[3] == (byte) 0x09
                    && record[4] == (byte) 0x03
                    && record[5] == (byte) 0x59
                    && record[6] == (byte) 0x69)) {
                // accepted, keeps the default packet length
            } else {
                return;
            }

            // A new object is built for each accepted result, but addDevice keeps the first one
            // per address, so rssi, record and sendDataLenMax stay as first seen.
            HJBleScanDevice newD = new HJBleScanDevice();
            newD.device = scanResult.getDevice();
            newD.rssi = scanResult.getRssi();
            newD.record = ConvertData.bytesToHexString(record, false);
            newD.sendDataLenMax = maxLen;

            mLeDeviceListAdapter.addDevice(newD);
            // The list refreshes and the tip hides on every accepted result, even when addDevice
            // drops it as a duplicate.
            mLeDeviceListAdapter.notifyDataSetChanged();
            noDeviceTipsLayout.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);


        }


    };

    /**
     * Drops any link to the chosen device and to the address already stored for the chosen ear,
     * then connects on a new thread that reports back through runOnUiThread. On failure it shows a
     * toast and restarts scanning. On success it stores the address and name for that ear. serial
     * marks this call, so once a cancel or a later connectBle changes connectSerial, this call
     * stops retrying and its success is not saved.
     */
    void connectBle(final BluetoothDevice device, final int maxPackLen, final boolean isLeft) {
        // Pre-increment gives this call a serial unlike any earlier one, which also ends the retry
        // loop of any earlier connect thread still running.
        final int serial = ++connectSerial;
        // Clears any existing link to this device before the new connect starts.
        mble.disconnectDevice(device.getAddress());

        // Only the device already stored for the same ear is disconnected; the other ear's link
        // stays up.
        if (isLeft) {
            String address = WidersonicApplication.shareInstance().leftDeviceAddress();
            if (WiseBluetoothLe.getInstance().isConnected(address)) {
                WiseBluetoothLe.getInstance().disconnectDevice(address);
            }
        } else {
            String address = WidersonicApplication.shareInstance().rightDeviceAddress();
            if (WiseBluetoothLe.getInstance().isConnected(address)) {
                WiseBluetoothLe.getInstance().disconnectDevice(address);
            }
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = device.getAddress();
                int times = 0;

                // Up to five connect attempts, 500 ms apart, so giving up takes about 5 × 500 =
                // 2500 ms plus the connect calls themselves. A failed attempt is disconnected
                // before the next try. A cancel ends the attempts.
                for (times = 0; times < 5 && serial == connectSerial; times++) {
                    if (mble.connectDevice(address)) {
                        break;
                    } else {
                        mble.disconnectDevice(address);
                    }
                    try {
                        // An exception from the sleep, such as an interrupt, is swallowed, and the
                        // next attempt then runs at once.
                        Thread.sleep(500);
                    } catch (Exception e) {

                    }
                }


                // The loop leaves times below 5 through break, or through a cancel, which ends
                // the connect as a failure does.
                if (times == 5 || serial != connectSerial) {
                    // Releases whatever link the attempts left before reporting failure.
                    mble.disconnectDevice(address);
                    SearchDevicesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchDevicesActivity.this, R.string.device_connect_failed, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();

                            // The ear choice stopped scanning, so it is restarted here to let the
                            // user pick again.
                            scanLeDevice(true);
                        }
                    });
                    return;
                }

                try {
                    Thread.sleep(200);
                } catch (Exception e) {

                }

                // The connect counts as a success only if notifications open on the receive
                // service; the packet length chosen from the advertisement is applied just after.
                if (mble.openNotify(address, BleConfig.Ble_Data_Receive_Service)) {
                    mble.setSendDataLenMax(maxPackLen);

                    //连接成功
                    SearchDevicesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A connect cancelled meanwhile saves nothing.
                            if (serial != connectSerial) {
                                return;
                            }
                            // One address is kept per ear: if the device is stored for the other
                            // ear, that side's address and name are cleared first. For example, a
                            // device saved as right and now chosen as left ends with right empty
                            // and left set to its upper-case address.
                            if (isLeft) {
                                if (WidersonicApplication.shareInstance()
                                        .rightDeviceAddress().equals(device.getAddress().toUpperCase())) {
                                    WidersonicApplication.shareInstance()
                                            .setRightDeviceAddress("");
                                    WidersonicApplication.shareInstance()
                                            .setRightDeviceName("");
                                }
                                WidersonicApplication.shareInstance()
                                        .setLeftDeviceAddress(device.getAddress().toUpperCase());
                                WidersonicApplication.shareInstance()
                                        .setLeftDeviceName(device.getName());
                            } else {
                                if (WidersonicApplication.shareInstance()
                                        .leftDeviceAddress().equals(device.getAddress().toUpperCase())) {
                                    WidersonicApplication.shareInstance()
                                            .setLeftDeviceAddress("");
                                    WidersonicApplication.shareInstance()
                                            .setLeftDeviceName("");
                                }
                                WidersonicApplication.shareInstance()
                                        .setRightDeviceAddress(device.getAddress().toUpperCase());
                                WidersonicApplication.shareInstance()
                                        .setRightDeviceName(device.getName());
                            }
                            loadingDialog.dismiss();
                            // Redraws the rows so the newly connected device shows its
                            // connect-state label.
                            mLeDeviceListAdapter.notifyDataSetChanged();

                        }
                    });
                } else {
                    // A connect whose notifications fail to open is handled as a failure and
                    // disconnected.
                    mble.disconnectDevice(address);
                    SearchDevicesActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SearchDevicesActivity.this, R.string.device_connect_failed, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                            scanLeDevice(true);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Keeps a row's views on the row's tag, so getView looks them up once for each inflated row.
     */
    static class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView connectState;
        LinearLayout itemBgLayout;
    }


    /**
     * One accepted scan result, holding the advertisement as a hex string and the packet length
     * chosen in onScanResult.
     */
    private static class HJBleScanDevice implements Comparable<HJBleScanDevice> {
        BluetoothDevice device;
        int rssi;
        int sendDataLenMax;
        String record;

        @Override
        public int compareTo(HJBleScanDevice o) {
            // Orders by rssi, strongest first: an rssi of -50 compared with -70 gives -70 - (-50)
            // = -20, so -50 sorts first.
            return o.rssi - rssi;
        }
    }

    /**
     * Holds the devices in the order they were first accepted.
     */
    private static class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<HJBleScanDevice> mScanDevices;
        private LayoutInflater mInflator;

        public LeDeviceListAdapter(Context context) {
            super();
            mScanDevices = new ArrayList<HJBleScanDevice>();
            mInflator = LayoutInflater.from(context);
        }

        /**
         * Linear search by address; an address already present is not replaced, so later results
         * for it are dropped.
         */
        public void addDevice(HJBleScanDevice device) {

            boolean isNew = true;
            for (int i = 0; i < mScanDevices.size(); i++) {
                if (mScanDevices.get(i).device.getAddress().equals(device.device.getAddress())) {
                    isNew = false;
                    break;
                }
            }
            if (isNew)
                mScanDevices.add(device);

        }

        public BluetoothDevice getDevice(int position) {
            return mScanDevices.get(position).device;
        }

        public HJBleScanDevice getScanDeviceInfo(int position) {
            return mScanDevices.get(position);
        }

        public void clear() {
            mScanDevices.clear();
        }

        @Override
        public int getCount() {
            return mScanDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mScanDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift whenever the list is cleared and
            // rebuilt.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (convertView == null) {
                convertView = mInflator.inflate(R.layout.search_device_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemBgLayout = (LinearLayout) convertView.findViewById(R.id.item_bg);
                viewHolder.deviceAddress = (TextView) convertView.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) convertView.findViewById(R.id.device_name);
                viewHolder.connectState = (TextView) convertView.findViewById(R.id.connect_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            HJBleScanDevice scanDeviceInfo = mScanDevices.get(position);
            final String deviceName = scanDeviceInfo.device.getName();
            // A null or empty name shows the unknown-device string instead.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknow_device);
            viewHolder.deviceAddress.setText(scanDeviceInfo.device.getAddress());
            // The connected state is checked live on each draw, so notifyDataSetChanged is enough
            // to update the label after a connect.
            if (WiseBluetoothLe.getInstance().isConnected(scanDeviceInfo.device.getAddress())) {
                viewHolder.connectState.setVisibility(View.VISIBLE);
            } else {
                viewHolder.connectState.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
