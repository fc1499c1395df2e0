/*
 * Checks home's start-up gates and entries. Without BLE or a Bluetooth adapter home closes; with
 * Bluetooth off it asks to enable it and closes if refused; with a missing permission it requests
 * the permissions and blocks the search entry. The voice entry opens the left ear or offers demo
 * mode, and the stored preferences read as empty until set.
 */
package com.quameria.widersonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsHomeElseToastsNoBleAndCloses() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.rl_search_device).isShown());

        // With the BLE feature removed, home toasts and finishes; the flag is restored before the
        // adapter case, so only the adapter decides the third start.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity noBle = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(text(R.string.no_support_ble), toast());
        assertTrue(noBle.isFinishing());

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndRefusingCloses() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // While Bluetooth stays off, tapping search asks for it again instead of opening the
        // search screen.
        click(home.findViewById(R.id.rl_search_device));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadow.getNextStartedActivityForResult().intent.getAction());
        assertFalse(opened(home, SearchDevicesActivity.class));

        // A cancelled enable request finishes home.
        shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    @Test
    public void missingPermissionsAreRequestedAndBlockTheEntries() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One denied permission is enough for the toast and for a request with code 124 listing
        // all five permissions in this order.
        assertEquals(text(R.string.please_open_location), toast());
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(124, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        click(home.findViewById(R.id.rl_search_device));
        assertFalse(opened(home, SearchDevicesActivity.class));

        // The check runs on each tap, so granting the permission later opens search without
        // restarting home.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        click(home.findViewById(R.id.rl_search_device));
        assertTrue(opened(home, SearchDevicesActivity.class));
    }

    @Test
    public void voiceSetOpensTheLeftEarElseOffersDemo() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home.findViewById(R.id.rl_voice_set));
        // With no saved ear, the voice entry shows a dialog whose positive button opens the
        // control screen in demo mode.
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("MODE_DEMO", false));

        // The right ear is connected first, so opening the left ear shows a preference for the
        // left, not for whichever connected last.
        connected(RIGHT, false);
        connected(LEFT, true);
        click(home.findViewById(R.id.rl_voice_set));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(LEFT, intent.getStringExtra("DEVICE_ADDRESS"));
        assertTrue(intent.getBooleanExtra("IS_LEFT", false));
    }

    @Test
    public void storedPreferencesAreEmptyUntilSet() {
        WidersonicApplication application = WidersonicApplication.shareInstance();
        // Unset values read as empty strings, and a setter writes through to the widersonic
        // preferences file under its key.
        assertEquals("", application.leftDeviceAddress());
        assertEquals("", application.language());
        application.setLeftDeviceAddress(LEFT);
        application.setLanguage("English");
        assertEquals(LEFT, application.leftDeviceAddress());
        assertEquals("English", application.language());
        assertEquals(LEFT, app.getSharedPreferences("widersonic", Context.MODE_PRIVATE).getString("leftDeviceAddress", null));
    }
}
