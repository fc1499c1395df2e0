/*
 * Lists the saved left and right devices and, on a tap, connects to that device on a worker
 * thread, then opens voice control for it. initView copies the names and addresses from the
 * application object, hides a row when its data is missing, and builds a loading dialog that the
 * user can cancel. connectBle retries the connect, opens notifications on the receive service,
 * sets the send length, and reports back on the UI thread. connectSerial is shared by the UI
 * thread and the worker: the UI thread raises it on each connect and each cancel, and the worker
 * compares it with the value it captured, so a cancel makes a running connect give up.
 */
package com.quameria.widersonic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quameria.widersonic.utils.LoadingDialog;
import com.quameria.widersonic.utils.LanguageUtils;
import com.wise.ble.WiseBluetoothLe;

public class MineDeviceActivity extends AppCompatActivity {
    /**
     * Views are bound in initView.
     */
    TextView leftNameTV;
    TextView leftAddressTV;
    TextView rightNameTV;
    TextView rightAddressTV;

    /**
     * Copies taken once when the activity is created; they are not reloaded after that.
     */
    String leftAddress;
    String leftName;
    String rightAddress;
    String rightName;
    /**
     * Created in initView after the click listeners are set, but a click can only run after
     * initView returns, so it is never null when a row is tapped.
     */
    private LoadingDialog loadingDialog = null;
    private WiseBluetoothLe mble = WiseBluetoothLe.getInstance();
    /**
     * Address of the latest connect, which the cancel listener disconnects.
     */
    private String connectingAddress;
    /**
     * Counts connects and cancels: a connect thread whose number is no longer the current one was
     * cancelled.
     */
    private volatile int connectSerial;
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.setLocal(newBase, WidersonicApplication.shareInstance()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_devices);
        initView();
    }

    void initView() {
        leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
        leftName = WidersonicApplication.shareInstance().leftDeviceName();
        rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
        rightName = WidersonicApplication.shareInstance().rightDeviceName();
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MineDeviceActivity.this, MainActivity.class);
                startActivity(it);
            }
        });
        findViewById(R.id.left_device_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with missing data is hidden below, so this only guards against an empty
                // value.
                if(TextUtils.isEmpty(leftAddress) || TextUtils.isEmpty(leftName)) {
                    return;
                }
                loadingDialog.show();
                connectingAddress = leftAddress;
                // 20 is the send length set once notifications open; true marks the left side for
                // voice control.
                connectBle(leftAddress, leftName, 20, true);
            }
        });
        findViewById(R.id.right_device_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TextUtils.isEmpty(rightAddress) || TextUtils.isEmpty(rightName)) {
                    return;
                }
                loadingDialog.show();
                connectingAddress = rightAddress;
                connectBle(rightAddress, rightName, 20, false);
            }
        });
        // Back can cancel the dialog, but a touch outside can't; cancelling runs onCancel below.
        loadingDialog = new LoadingDialog.Builder(this)
                .setCancelable(true)
                .setShowMessage(true)
                .setMessage(getResources().getString(R.string.device_connecting))
                .setCancelOutside(false)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only the UI thread writes connectSerial (here and in connectBle) and the
                        // worker only reads it, so the volatile increment can't race.
                        connectSerial++;
                        mble.disconnectDevice(connectingAddress);
                    }
                })
                .create();
        leftNameTV = (TextView) findViewById(R.id.left_device_name);
        leftAddressTV = (TextView) findViewById(R.id.left_device_address);
        rightNameTV = (TextView) findViewById(R.id.right_device_name);
        rightAddressTV = (TextView) findViewById(R.id.right_device_address);

        // The row is hidden when either the address or the name is empty.
        if(TextUtils.isEmpty(leftAddress) || TextUtils.isEmpty(leftName)) {
            findViewById(R.id.left_device_item).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.left_device_item).setVisibility(View.VISIBLE);
            leftNameTV.setText(leftName);
            leftAddressTV.setText(leftAddress);
        }

        if(TextUtils.isEmpty(rightAddress) || TextUtils.isEmpty(rightName)) {
            findViewById(R.id.right_device_item).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.right_device_item).setVisibility(View.VISIBLE);
            rightNameTV.setText(rightName);
            rightAddressTV.setText(rightAddress);
        }
    }

    void connectBle(final String deviceAddress, final String deviceName, final int sendDataLenMax, final boolean isLeft){
        // Example: the first connect takes serial 1; a cancel raises connectSerial to 2, so the
        // worker's loop test 1 == 2 fails and it takes the failure path, toast included.
        final int serial = ++connectSerial;
        // Drops any link already open to this device before the new attempts.
        mble.disconnectDevice(deviceAddress);
        // The connect calls block, so they run off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i;
                // Up to 5 attempts with a 500 ms pause after each failure, so about 2.5 s of
                // waiting on top of the attempts themselves. A cancel ends the attempts.
                for(i = 0; i < 5 && serial == connectSerial; ++i){
                    if(mble.connectDevice(deviceAddress)){
                        break;
                    }
                    else {
                        //重试之前disconnect
                        mble.disconnectDevice(deviceAddress);
                        try {
                            Thread.sleep(500);
                        }catch (Exception ignore){
                        }
                    }
                }
                // i reaches 5 only when no attempt broke out of the loop. A cancel ends the
                // connect as a failure does.
                if(i == 5 || serial != connectSerial){
                    // Disconnects on failure or cancel so that no half-open link is left behind.
                    mble.disconnectDevice(deviceAddress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MineDeviceActivity.this, R.string.device_connect_failed, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                    return;
                }
                try {
                    // Short pause between a successful connect and opening notifications.
                    Thread.sleep(200);
                }catch (Exception ignore){
                }

                // Subscribes to data from the device on the BleConfig receive service; the send
                // length is set only if this succeeds.
                if(mble.openNotify(deviceAddress, BleConfig.Ble_Data_Receive_Service)){
                    // Set on the shared WiseBluetoothLe instance, not on a single connection
                    // object.
                    mble.setSendDataLenMax(sendDataLenMax);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A connect cancelled meanwhile opens nothing.
                            if (serial != connectSerial) {
                                // The link stays as the cancel listener left it; no screen is
                                // opened.
                                return;
                            }
                            loadingDialog.dismiss();
                            Intent intent = new Intent(MineDeviceActivity.this, VoiceControlActivity.class);
                            intent.putExtra("DEVICE_NAME", deviceName);
                            intent.putExtra("DEVICE_ADDRESS", deviceAddress);
                            intent.putExtra("IS_LEFT", isLeft);
                            startActivity(intent);
                        }
                    });
                }
                else{
                    // A failed notify counts as a failed connect, so the link is dropped here as
                    // well.
                    mble.disconnectDevice(deviceAddress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MineDeviceActivity.this, R.string.device_connect_failed, Toast.LENGTH_SHORT).show();
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }
}
