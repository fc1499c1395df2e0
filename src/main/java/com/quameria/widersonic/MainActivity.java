/*
 * Home screen that checks Bluetooth and permissions before any device feature opens. onCreate ends
 * the activity when BLE is unsupported or the local adapter can't be reached, and otherwise wires
 * the buttons. checkBle runs on each resume and before the search and voice rows open: it asks the
 * system to enable the adapter, shows a toast when permissions are missing, and requests the
 * permission set for the SDK level. The voice row opens control for the left device if it is
 * connected, else the right one, else offers demo mode. Permission results go back through
 * EasyPermissions, which calls the method annotated with the same request code.
 */
package com.quameria.widersonic;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quameria.widersonic.utils.LanguageUtils;
import com.wise.ble.WiseBluetoothLe;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MainActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Ties the enable-Bluetooth request in checkBle to the cancel check in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int RC_PERM_CODE = 124;
    /**
     * Used below Android 12 (S), where Bluetooth access comes from the install-time BLUETOOTH and
     * BLUETOOTH_ADMIN permissions.
     */
    private String[] permissionList = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Used from S upward, where scan and connect are runtime permissions; location and storage are
     * the same in both lists.
     */
    private String[] permissionListHigher = new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Process-wide singleton, so connection state is shared with the other activities.
     */
    private WiseBluetoothLe mble = WiseBluetoothLe.getInstance();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the app's saved locale before the activity loads any resources,
        // so strings and layouts use that language.
        super.attachBaseContext(LanguageUtils.setLocal(newBase, WidersonicApplication.shareInstance()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The || short-circuits, so connectLocalDevice runs only when BLE is supported; on failure
        // initView is skipped and the buttons stay unwired.
        if(!mble.isBleSupported() || !mble.connectLocalDevice()){
            Toast.makeText(this, R.string.no_support_ble, Toast.LENGTH_SHORT).show();
            finish();
        }
        else {
            initView();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Repeats after the enable-Bluetooth screen returns, because that screen is a separate
        // activity and the home screen resumes when it closes.
        checkBle();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Refusing to turn Bluetooth on closes the home screen; every other result goes to the
        // superclass.
        if(requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED){
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean checkBle(){
        boolean isBleOpened = true;
        // The enable request does not block; its answer arrives later in onActivityResult, so this
        // call reports false for now.
        if(!mble.isOpened()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            isBleOpened = false;
        }
        boolean isLocationOpen = checkPermissions();
        if(!isLocationOpen) {
            Toast.makeText(this, R.string.please_open_location, Toast.LENGTH_SHORT).show();
        }
        // Runs on every call, whether or not checkPermissions found the permissions granted.
        EasyPermissions.requestPermissions(
                this,
                getResources().getString(R.string.request_location_perm),
                RC_PERM_CODE,
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? permissionList : permissionListHigher);

        // Both row listeners return early on false, so a tap made while the adapter is off or a
        // permission is missing only starts the requests, and the user must tap again.
        return isBleOpened && isLocationOpen;
    }

    void initView() {
        findViewById(R.id.btn_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(MainActivity.this, SetActivity.class);
                startActivity(it);
            }
        });
        findViewById(R.id.rl_search_device).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!checkBle()){
                    return;
                }
                Intent it = new Intent(MainActivity.this, SearchDevicesActivity.class);
                startActivity(it);
            }
        });
        findViewById(R.id.rl_voice_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!checkBle()){
                    return;
                }
                // Addresses stored by the application object; isConnected is checked for each side
                // separately.
                String leftAddress = WidersonicApplication.shareInstance().leftDeviceAddress();
                String rightAddress = WidersonicApplication.shareInstance().rightDeviceAddress();
                boolean isLeftConnected = WiseBluetoothLe.getInstance().isConnected(leftAddress);
                boolean isRightConnected = WiseBluetoothLe.getInstance().isConnected(rightAddress);
                // When both sides are connected the left one wins.
                if(isLeftConnected) {
                    Intent intent = new Intent(MainActivity.this, VoiceControlActivity.class);
                    intent.putExtra("DEVICE_NAME", WidersonicApplication.shareInstance().leftDeviceName());
                    intent.putExtra("DEVICE_ADDRESS", leftAddress.toUpperCase());
                    intent.putExtra("IS_LEFT", true);
                    startActivity(intent);
                }
                else if(isRightConnected) {
                    Intent intent = new Intent(MainActivity.this, VoiceControlActivity.class);
                    intent.putExtra("DEVICE_NAME", WidersonicApplication.shareInstance().rightDeviceName());
                    intent.putExtra("DEVICE_ADDRESS", rightAddress.toUpperCase());
                    intent.putExtra("IS_LEFT", false);
                    startActivity(intent);
                }
                else {
                    // Reached when neither saved device is connected.
                    showTipsDialog();
                }
            }
        });
    }

    private void showTipsDialog() {
        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.main_page_tips_title)
                .setMessage(R.string.main_page_tips_content)
                .setPositiveButton(R.string.main_page_tips_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, VoiceControlActivity.class);
                        // Sends only the demo flag, with no device name or address.
                        intent.putExtra("MODE_DEMO", true);
                        startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.main_page_tips_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        dialog.show();
    }

    private boolean checkPermissions() {
        // Below Android 6 (M) permissions are granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = EasyPermissions.hasPermissions(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? permissionList : permissionListHigher);
            // Below S the result also needs isGpsProviderEnabled, which returns true, so in
            // practice it equals granted.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                return granted && isGpsProviderEnabled();
            }
            else {
                return granted;
            }
        }
        return true;
    }

    /**
     * EasyPermissions calls this once every permission requested under RC_PERM_CODE is granted;
     * the result of the check is thrown away.
     */
    @AfterPermissionGranted(RC_PERM_CODE)
    public void onPermissionsSuccess() {
        checkPermissions();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the system result on so EasyPermissions can call the callbacks and the annotated
        // method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    /**
     * Returns true in every case.
     */
    public boolean isGpsProviderEnabled() {
        return true;
    }
}
