/*
 * Device control screen for a left and right pair of Bluetooth LE units, with four tabbed
 * fragments for mode, voice, spectrum and other settings. onCreate reads the device extras,
 * installs the disconnect callback on the shared WiseBluetoothLe instance, builds the fragments
 * and shows the mode tab. Outside demo mode, each onResume starts a background thread that wakes
 * the connected sides, reads each side's settings into the fragments and then reads the power
 * level into the header icon. Each onPause sends the sleep command on its own thread. Results
 * reach the views through runOnUiThread, and fragments are looked up by the PAGE_ constants.
 */
package com.quameria.widersonic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.quameria.widersonic.fragment.BaseFragment;
import com.quameria.widersonic.fragment.VCModeFragment;
import com.quameria.widersonic.fragment.VCOtherFragment;
import com.quameria.widersonic.fragment.VCSpectrumFragment;
import com.quameria.widersonic.fragment.VCVoiceFragment;
import com.quameria.widersonic.utils.LanguageUtils;
import com.wise.ble.ConvertData;
import com.wise.ble.WiseBluetoothLe;
import com.wise.ble.WiseCharacteristic;

import java.util.ArrayList;
import java.util.List;

/**
 * 语音控制界面，设备控制主界面
 */
public class VoiceControlActivity extends AppCompatActivity {

    private static final String TAG = "VoiceControlActivity";
    /**
     * Intent extra keys read in onCreate; a caller must use these keys, because a missing flag
     * extra reads as false and a missing string as null.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_IS_LEFT = "IS_LEFT";
    public static final String EXTRAS_MODE_DEMO = "MODE_DEMO";

    /**
     * Only the address is used later, as the target of the power query; the name is stored but not
     * read in this class.
     */
    private String mCurrentDeviceName;
    private String mCurrentDeviceAddress;

    /**
     * Copied into every fragment in initView so each page knows which side it was opened for.
     */
    private boolean mIsLeft;

    private WiseCharacteristic mSendCharact = BleConfig.Ble_Data_Send_Service;
    private WiseCharacteristic mReceiveCharact = BleConfig.Ble_Data_Receive_Service;

    /**
     * The shared BLE instance, kept so onDestroy can compare and clear the callback it installed.
     */
    private WiseBluetoothLe mble;

    /**
     * Indexed by the PAGE_ constants: initView adds the fragments in that order, and getDeviceInfo
     * casts by index, so the two orders must stay the same.
     */
    private List<BaseFragment> mFragmentList = new ArrayList<>();

    /**
     * When true, onResume skips every device query, and each fragment receives the flag as well.
     */
    boolean isModeDemo = false;

    FrameLayout flContent;
    RelativeLayout modeBtn;
    RelativeLayout voiceBtn;
    RelativeLayout spectrumBtn;
    RelativeLayout otherBtn;

    /**
     * Tab indices into mFragmentList, not view ids.
     */
    public static final int PAGE_MODE = 0;
    public static final int PAGE_VOICE = 1;
    public static final int PAGE_SPECTRUM = 2;
    public static final int PAGE_OTHER = 3;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before any resources load, so the stored language applies to this
        // screen. The application is passed as the LanguageLocalListener, and it is already
        // created by the time an activity attaches.
        super.attachBaseContext(LanguageUtils.setLocal(newBase, WidersonicApplication.shareInstance()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control);

        Intent intent = getIntent();
        mCurrentDeviceName = intent.getStringExtra(VoiceControlActivity.EXTRAS_DEVICE_NAME);
        mCurrentDeviceAddress = intent.getStringExtra(VoiceControlActivity.EXTRAS_DEVICE_ADDRESS);
        mIsLeft = intent.getBooleanExtra(VoiceControlActivity.EXTRAS_IS_LEFT, false);
        isModeDemo = intent.getBooleanExtra(VoiceControlActivity.EXTRAS_MODE_DEMO, false);

        mble = WiseBluetoothLe.getInstance();

        // The shared instance holds a single callback field, so this assignment replaces any
        // callback set earlier. onDestroy clears it while it is still this one.
        mble.mBleCallBack = bleCallBack;

        // initView must run first, because setTabSelection hides and shows entries of
        // mFragmentList, which is empty until initView fills it.
        initView();
        setTabSelection(PAGE_MODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the pages refresh after returning from
        // another screen.
        if (isModeDemo == false)
            getInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sending goes on a worker thread so the BLE writes do not hold up the UI thread during
        // pause.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sleepBle();
            }
        }).start();
    }

    /**
     * On STATE_DISCONNECTED the screen closes only when neither stored address, left or right, is
     * still connected. Losing one side alone keeps it open. The toast and finish are posted to the
     * UI thread.
     */
    WiseBluetoothLe.OnWiseBluetoothCallBack bleCallBack = new WiseBluetoothLe.OnWiseBluetoothCallBack() {
        @Override
        public void OnWiseBluetoothState(String deviceAddress, int state) {
            // Only disconnects are acted on; other states are ignored.
            if (state == WiseBluetoothLe.STATE_DISCONNECTED) {
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                // Both stored addresses are checked, not deviceAddress. If the left side drops
                // while the right stays connected, the first test is true and the second false, so
                // the screen stays open.
                if (!WiseBluetoothLe.getInstance().isConnected(leftAddress) && !WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(VoiceControlActivity.this, R.string.device_disconnected, Toast.LENGTH_SHORT).show();
                            VoiceControlActivity.this.finish();
                        }
                    });
                }
            }
        }

        @Override
        public void OnReceiveData(String deviceAddress, WiseCharacteristic characteristic, byte[] receiveBytes) {
        }
    };

    /**
     * Creates the four fragments in PAGE_ order and adds them in one transaction, in place of any
     * that the fragment manager restored when the activity was recreated. Each fragment gets isLeft
     * and isModeDemo before it is added. Then wires the tab buttons.
     */
    void initView() {
        modeBtn = findViewById(R.id.btn_mode);
        voiceBtn = findViewById(R.id.btn_voice);
        spectrumBtn = findViewById(R.id.btn_spectrum);
        otherBtn = findViewById(R.id.btn_other);
        flContent = findViewById(R.id.fl_content);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments restored from saved state are removed, so that the fragment manager holds only
        // the four new instances and no duplicates show in fl_content.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            transaction.remove(restored);
        }

        BaseFragment fragment = new VCModeFragment();
        fragment.isLeft = mIsLeft;
        fragment.isModeDemo = isModeDemo;
        mFragmentList.add(fragment);
        transaction.add(R.id.fl_content, fragment);

        fragment = new VCVoiceFragment();
        fragment.isLeft = mIsLeft;
        fragment.isModeDemo = isModeDemo;
        mFragmentList.add(fragment);
        transaction.add(R.id.fl_content, fragment);

        fragment = new VCSpectrumFragment();
        fragment.isLeft = mIsLeft;
        fragment.isModeDemo = isModeDemo;
        mFragmentList.add(fragment);
        transaction.add(R.id.fl_content, fragment);

        fragment = new VCOtherFragment();
        fragment.isLeft = mIsLeft;
        fragment.isModeDemo = isModeDemo;
        mFragmentList.add(fragment);
        transaction.add(R.id.fl_content, fragment);

        // The add is committed before setTabSelection commits its hide and show, so the fragments
        // exist when they are hidden.
        transaction.commit();

        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts MainActivity on top without finishing this screen.
                Intent intent = new Intent(VoiceControlActivity.this, MainActivity.class);
                VoiceControlActivity.this.startActivity(intent);
            }
        });

        modeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(PAGE_MODE);
                // Every button background is reset before the chosen one turns green; doing it in
                // the other order would erase the highlight.
                clearButtonState();
                modeBtn.setBackgroundResource(R.drawable.btn_bg_green);
            }
        });

        voiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(PAGE_VOICE);
                clearButtonState();
                voiceBtn.setBackgroundResource(R.drawable.btn_bg_green);
            }
        });

        spectrumBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(PAGE_SPECTRUM);
                clearButtonState();
                spectrumBtn.setBackgroundResource(R.drawable.btn_bg_green);
            }
        });

        otherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setTabSelection(PAGE_OTHER);
                clearButtonState();
                otherBtn.setBackgroundResource(R.drawable.btn_bg_green);
            }
        });

    }

    /**
     * Does its work on a worker thread because of the sleeps and the request and reply calls. The
     * order is wake, a 100 ms pause, a settings query for each connected side, a 200 ms pause,
     * then the power query. An interrupt during a pause is only printed, and the sequence
     * continues.
     */
    void getInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                wakeupBle();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
                    // Left is queried before right, so when both reply, the mode page ends with
                    // the right side's mode value.
                    getDeviceInfo(leftAddress);
                }
                if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
                    getDeviceInfo(rightAddress);
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                getPowerValue();
            }
        }).start();

    }

    /**
     * Sends a one-byte command on the send characteristic to each stored side that is currently
     * connected; a side that is not connected is skipped.
     */
    void wakeupBle() {
        String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
        String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
        if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
            WiseBluetoothLe.getInstance().sendData(leftAddress,  BleConfig.Ble_Data_Send_Service, new byte[]{0x02});
        }
        if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
            WiseBluetoothLe.getInstance().sendData(rightAddress,  BleConfig.Ble_Data_Send_Service, new byte[]{0x02});
        }
    }

    /**
     * Same pattern as wakeupBle with a different command byte; called from onPause.
     */
    void sleepBle() {
        String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
        String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
        if (WiseBluetoothLe.getInstance().isConnected(leftAddress)) {
            WiseBluetoothLe.getInstance().sendData(leftAddress,  BleConfig.Ble_Data_Send_Service, new byte[]{0x03});
        }
        if (WiseBluetoothLe.getInstance().isConnected(rightAddress)) {
            WiseBluetoothLe.getInstance().sendData(rightAddress,  BleConfig.Ble_Data_Send_Service, new byte[]{0x03});
        }
    }

    /**
     * Runs on the worker thread started by getInfo. Only a 7-byte reply is used: bytes 0 to 4 are
     * the five spectrum bands, byte 5 the voice value and byte 6 the mode. Any other reply length
     * is only logged.
     */
    void getDeviceInfo(final String address) {
        final byte[] data = WiseBluetoothLe.getInstance().sendReceive(address, BleConfig.Ble_Data_Send_Service, BleConfig.Ble_Data_Receive_Service, new byte[]{0x06});
        if (data != null && data.length == 7) {
            final byte mode = data[6];
            final byte voice = data[5];
            final byte band1 = data[0];
            final byte band2 = data[1];
            final byte band3 = data[2];
            final byte band4 = data[3];
            final byte band5 = data[4];
            // Fragment setters run on the UI thread. The mode is applied whatever the side, while
            // voice and bands go to the left or right setter depending on which stored address
            // matches. If the address matches neither, only the mode is applied.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((VCModeFragment) (mFragmentList.get(PAGE_MODE))).setMode(mode);
                    if (address.equals(WidersonicApplication.shareInstance().leftDeviceAddress())) {
                        ((VCVoiceFragment) (mFragmentList.get(PAGE_VOICE))).setLeftVoice(voice);
                    } else if (address.equals(WidersonicApplication.shareInstance().rightDeviceAddress())) {
                        ((VCVoiceFragment) (mFragmentList.get(PAGE_VOICE))).setRightVoice(voice);
                    }

                    if (address.equals(WidersonicApplication.shareInstance().leftDeviceAddress())) {
                        ((VCSpectrumFragment) (mFragmentList.get(PAGE_SPECTRUM))).setLeftFre(band1, band2, band3, band4, band5);
                    } else if (address.equals(WidersonicApplication.shareInstance().rightDeviceAddress())) {
                        ((VCSpectrumFragment) (mFragmentList.get(PAGE_SPECTRUM))).setRightFre(band1, band2, band3, band4, band5);
                    }
                }
            });

        } else {
            // A null reply and a reply of the wrong length are logged apart; the wrong-length case
            // logs the bytes in hex.
            if (data == null) {
                Log.e("WiseBluetoothLe", "接收数据为空");
            } else {
                Log.e("WiseBluetoothLe", "失败接收的数据" + ConvertData.bytesToHexString(data, true));
            }

        }
    }

    void getPowerValue() {
        // Queries the address from the intent extra, not the stored left or right address.
        final byte[] data = WiseBluetoothLe.getInstance().sendReceive(mCurrentDeviceAddress, BleConfig.Ble_Data_Send_Service, BleConfig.Ble_Data_Receive_Service, new byte[]{0x07});
        // Any reply that is not exactly one byte is ignored without a log, and the icon keeps its
        // current image.
        if (data != null && data.length == 1) {
            // Masking makes the byte unsigned, 0 to 255; without it, a reply of 0xC8 would read as
            // -56 and show the empty icon instead of the full one.
            final int power = data[0] & 0xff;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageView powerIv = findViewById(R.id.power_iv);
                    // Thresholds are tested from the top down. For example, 60 fails the test for
                    // over 75 and passes the one for over 50, so it shows icon_power75. Because
                    // the value is unsigned, the last branch is reached only for 0.
                    if (power > 75) {
                        powerIv.setImageResource(R.mipmap.icon_power100);
                    } else if (power <= 75 && power > 50) {
                        powerIv.setImageResource(R.mipmap.icon_power75);
                    } else if (power <= 50 && power > 25) {
                        powerIv.setImageResource(R.mipmap.icon_power50);
                    } else if (power <= 25 && power > 0) {
                        powerIv.setImageResource(R.mipmap.icon_power25);
                    } else if (power <= 0) {
                        powerIv.setImageResource(R.mipmap.icon_power0);
                    }
                }
            });
        }
    }

    /**
     * Resets all four tab buttons to the unselected background; each tab click calls it before it
     * turns its own button green.
     */
    void clearButtonState() {
        modeBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        voiceBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        spectrumBtn.setBackgroundResource(R.drawable.set_list_item_bg);
        otherBtn.setBackgroundResource(R.drawable.set_list_item_bg);
    }

    /**
     * index must be one of the PAGE_ constants; any other value throws when it reads
     * mFragmentList.
     */
    void setTabSelection(int index) {
        // 开启一个Fragment事务
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
        hideFragments(transaction);
        // 显示选中的Fragment
        transaction.show(mFragmentList.get(index));

        transaction.commit();

    }

    /**
     * Hides every fragment in the list within the caller's transaction; the transaction is
     * committed by the caller.
     */
    private void hideFragments(FragmentTransaction transaction) {
        for (BaseFragment fragment : mFragmentList) {
            transaction.hide(fragment);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared instance would otherwise keep this screen after it is gone.
        if (mble.mBleCallBack == bleCallBack) {
            mble.mBleCallBack = null;
        }
    }
}
