/*
 * Checks the device search screen: which advertisements are listed and how often, and how the
 * start-stop button, pausing and scan failures change the scan and the list. It also covers how
 * tapping a row asks for an ear, then connects and saves it, what happens when a connection fails
 * or is cancelled, and which ear the voice entry opens. Scans are observed through the callbacks
 * registered with the shadow BLE scanner, and settle waits for the connect threads.
 */
package com.quameria.widersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wise.ble.WiseBluetoothLe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

public class SearchDevicesActivityTest extends AppTest {

    /**
     * The adapter's LE scanner as Robolectric's shadow, whose registered callbacks show whether a
     * scan is running.
     */
    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    @Test
    public void scanListsOnlyAcceptedAdvertisementsOncePerAddress() {
        // An advertisement made before setup is listed, with the empty tips hidden and the label
        // offering stop, so scanning begins as the screen starts.
        new Earpiece(LEFT, "Piece A").advertise(Earpiece.RECORD_20);
        ActivityController<SearchDevicesActivity> controller = Robolectric.buildActivity(SearchDevicesActivity.class).setup();
        SearchDevicesActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.list_view);
        TextView label = activity.findViewById(R.id.tv_start_stop_search);
        assertEquals(1, list.getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_no_device_tips).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(text(R.string.search_device_btn_stop), label.getText().toString());

        // Of the four new advertisements, the two other accepted records add rows, the unaccepted
        // record does not, and LEFT again adds no second row, giving 3.
        new Earpiece(RIGHT, "Piece B").advertise(Earpiece.RECORD_160_A);
        new Earpiece("AA:BB:CC:00:00:03", "Piece C").advertise(Earpiece.RECORD_160_B);
        new Earpiece("AA:BB:CC:00:00:04", "Other").advertise(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, 0x0F, 0x18});
        new Earpiece(LEFT, "Piece A").advertise(Earpiece.RECORD_20);
        assertEquals(3, list.getCount());

        // The button toggles: one tap stops the scan and offers start, the next registers exactly
        // one callback again.
        click(activity.findViewById(R.id.btn_start_stop));
        assertEquals(text(R.string.search_device_btn_start), label.getText().toString());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        click(activity.findViewById(R.id.btn_start_stop));
        assertEquals(1, scanner().getScanCallbacks().size());

        // Pausing stops the scan and empties the list, showing the no-device tips.
        controller.pause();
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_no_device_tips).getVisibility());
    }

    @Test
    public void scanFailureStopsScanningAndToastsByCode() {
        // Without the scan permission the scan does not start: a toast is shown and the button
        // offers start.
        shadowOf(app).denyPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        SearchDevicesActivity activity = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        assertEquals(text(R.string.no_have_location_perm), toast());
        assertEquals(text(R.string.search_device_btn_start), ((TextView) activity.findViewById(R.id.tv_start_stop_search)).getText().toString());

        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN);
        // With location services off, a tap on start toasts asking to turn location on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        click(activity.findViewById(R.id.btn_start_stop));
        assertEquals(text(R.string.please_open_location), toast());

        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        click(activity.findViewById(R.id.btn_start_stop));
        // Every registered callback is failed with an internal error, which gives the
        // unknown-error toast and leaves no scan running.
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        assertEquals(text(R.string.unknow_error), toast());
        assertTrue(scanner().getScanCallbacks().isEmpty());
        assertEquals(text(R.string.search_device_btn_start), ((TextView) activity.findViewById(R.id.tv_start_stop_search)).getText().toString());
    }

    @Test
    public void tappedRowConnectsAsChosenEarAndSavesIt() throws Exception {
        // The right ear is already saved as this address, so choosing left for it must clear the
        // right entry.
        WidersonicApplication.shareInstance().setRightDeviceAddress(LEFT);
        new Earpiece(LEFT, "Piece A").advertise(Earpiece.RECORD_20);
        SearchDevicesActivity activity = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The negative button chooses the left ear, as the saved addresses below show; settle then
        // lets the connect thread finish.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        settle();

        assertTrue(WiseBluetoothLe.getInstance().isConnected(LEFT));
        assertEquals(LEFT, WidersonicApplication.shareInstance().leftDeviceAddress());
        assertEquals("Piece A", WidersonicApplication.shareInstance().leftDeviceName());
        assertEquals("", WidersonicApplication.shareInstance().rightDeviceAddress());
        // A fresh row view for the connected device shows its connect_state marker.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.connect_state).getVisibility());

        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the connected row again opens no new ear dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(chooser == ShadowAlertDialog.getLatestAlertDialog());

        // Cancelling the connecting dialog drops the link it was for.
        ShadowDialog.getLatestDialog().cancel();
        settle();
        assertFalse(WiseBluetoothLe.getInstance().isConnected(LEFT));
    }

    @Test
    public void deviceThatNeverConnectsToastsAndScanningRestarts() throws Exception {
        Earpiece earpiece = new Earpiece(LEFT, "Piece A");
        // An unreachable device makes connecting fail.
        earpiece.reachable = false;
        earpiece.advertise(Earpiece.RECORD_20);
        SearchDevicesActivity activity = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The positive button picks the right ear; scanning stops as soon as the connection
        // starts, before any thread has run.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(scanner().getScanCallbacks().isEmpty());
        settle();

        // After the attempts fail there is a toast, no link, no saved right ear, and the scan is
        // running again.
        assertEquals(text(R.string.device_connect_failed), toast());
        assertFalse(WiseBluetoothLe.getInstance().isConnected(LEFT));
        assertEquals("", WidersonicApplication.shareInstance().rightDeviceAddress());
        assertEquals(1, scanner().getScanCallbacks().size());

        // Cancelled while it retries: the device comes into reach, yet no retry connects it.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        ShadowDialog.getLatestDialog().cancel();
        earpiece.reachable = true;
        settle();
        assertFalse(WiseBluetoothLe.getInstance().isConnected(LEFT));
        assertEquals("", WidersonicApplication.shareInstance().leftDeviceAddress());
    }

    @Test
    public void earChosenAfterTheListEmptiedConnectsTheTappedRow() throws Exception {
        new Earpiece(LEFT, "Piece A").advertise(Earpiece.RECORD_20);
        ActivityController<SearchDevicesActivity> controller = Robolectric.buildActivity(SearchDevicesActivity.class).setup();
        // RIGHT arrives after start-up, so it is row 1.
        new Earpiece(RIGHT, "Piece B").advertise(Earpiece.RECORD_20);
        ListView list = controller.get().findViewById(R.id.list_view);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // The screen pauses with the ear dialog open, which empties the list.
        controller.pause();
        // Left is chosen after the list emptied, yet RIGHT is saved, so the device is kept from
        // the tap and not looked up by position when the ear is chosen.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
        settle();
        assertEquals(RIGHT, WidersonicApplication.shareInstance().leftDeviceAddress());
    }

    @Test
    public void voiceSetOpensTheConnectedEarElseOffersDemo() {
        SearchDevicesActivity activity = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        // No ear is saved, so the voice entry offers demo, and its positive button opens the
        // control screen in demo mode.
        click(activity.findViewById(R.id.btn_voice_set));
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertTrue(demo.getBooleanExtra(VoiceControlActivity.EXTRAS_MODE_DEMO, false));

        connected(RIGHT, false);
        click(activity.findViewById(R.id.btn_voice_set));
        Intent right = shadowOf(activity).getNextStartedActivity();
        assertEquals(RIGHT, right.getStringExtra(VoiceControlActivity.EXTRAS_DEVICE_ADDRESS));
        // The default of true makes this fail unless IS_LEFT is set to false for the right ear.
        assertFalse(right.getBooleanExtra(VoiceControlActivity.EXTRAS_IS_LEFT, true));

        // With both ears connected the left one wins, carrying the name saved by connected.
        connected(LEFT, true);
        click(activity.findViewById(R.id.btn_voice_set));
        Intent left = shadowOf(activity).getNextStartedActivity();
        assertNotNull(left);
        assertEquals(VoiceControlActivity.class.getName(), left.getComponent().getClassName());
        assertEquals("Left piece", left.getStringExtra(VoiceControlActivity.EXTRAS_DEVICE_NAME));
        assertEquals(LEFT, left.getStringExtra(VoiceControlActivity.EXTRAS_DEVICE_ADDRESS));
        assertTrue(left.getBooleanExtra(VoiceControlActivity.EXTRAS_IS_LEFT, false));
    }
}
