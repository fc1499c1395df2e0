/*
 * Checks the settings screen reached from home: its My devices and language entries, connecting a
 * saved ear from My devices, and that a chosen language holds on every screen built afterwards
 * until the first row is chosen. Helpers open settings through home's button, pick a row in the
 * language dialog, and rebuild home from the restart intent as a restart would.
 */
package com.quameria.widersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quameria.widersonic.utils.LanguageUtils;
import com.wise.ble.WiseBluetoothLe;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

public class SetActivityTest extends AppTest {

    /** Settings, opened from home as the user opens it. */
    private SetActivity openSettings() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home.findViewById(R.id.btn_set));
        // Settings is built from the intent home started, so the test follows the real button
        // path.
        return Robolectric.buildActivity(SetActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Picks a label in the language picker; home opens again. */
    private MainActivity chooseLanguage(int index) {
        SetActivity settings = openSettings();
        click(settings.findViewById(R.id.btn_language));
        ListView labels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        labels.performItemClick(labels.getChildAt(index), index, index);
        Intent restart = shadowOf(settings).getNextStartedActivity();
        // The restart must clear the task, so the old screens do not outlive the language change.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        return Robolectric.buildActivity(MainActivity.class, restart).setup().get();
    }

    private String homeLabel(MainActivity home) {
        // The first child of the search entry is its text label, used to tell which language home
        // was built in.
        return ((TextView) ((ViewGroup) home.findViewById(R.id.rl_search_device)).getChildAt(0)).getText().toString();
    }

    @Test
    public void settingsReachMyDevicesAndTheLanguagePicker() {
        SetActivity settings = openSettings();
        click(settings.findViewById(R.id.btn_mine_devices));
        assertTrue(opened(settings, MineDeviceActivity.class));
        click(settings.findViewById(R.id.btn_language));
        ListView labels = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The picker has one row per languageList entry, and row 1 reads as the Chinese language
        // string.
        assertEquals(LanguageUtils.languageList.size(), labels.getCount());
        assertEquals(text(R.string.language_zh), labels.getAdapter().getItem(1));
    }

    @Test
    public void myDevicesConnectsTheTappedEarAndOpensItsControl() throws Exception {
        new Earpiece(LEFT, "Left piece");
        Earpiece right = new Earpiece(RIGHT, "Right piece");
        // Only the right ear is out of reach, and at first only the left one is saved, so My
        // devices hides the right item.
        right.reachable = false;
        WidersonicApplication.shareInstance().setLeftDeviceAddress(LEFT);
        WidersonicApplication.shareInstance().setLeftDeviceName("Left piece");
        MineDeviceActivity devices = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        assertEquals(View.GONE, devices.findViewById(R.id.right_device_item).getVisibility());
        assertEquals(LEFT, ((TextView) devices.findViewById(R.id.left_device_address)).getText().toString());

        // Tapping the saved left ear connects it and, once settled, opens its control with the
        // left extras.
        click(devices.findViewById(R.id.left_device_item));
        settle();
        assertTrue(WiseBluetoothLe.getInstance().isConnected(LEFT));
        Intent control = shadowOf(devices).getNextStartedActivity();
        assertEquals(VoiceControlActivity.class.getName(), control.getComponent().getClassName());
        assertEquals(LEFT, control.getStringExtra("DEVICE_ADDRESS"));
        assertTrue(control.getBooleanExtra("IS_LEFT", false));

        WidersonicApplication.shareInstance().setRightDeviceAddress(RIGHT);
        WidersonicApplication.shareInstance().setRightDeviceName("Right piece");
        devices = Robolectric.buildActivity(MineDeviceActivity.class).setup().get();
        // The right ear fails to connect: a toast and no control screen.
        click(devices.findViewById(R.id.right_device_item));
        settle();
        assertEquals(text(R.string.device_connect_failed), toast());
        assertFalse(opened(devices, VoiceControlActivity.class));

        // Cancelled while it retries: the ear comes into reach, yet nothing connects or opens.
        click(devices.findViewById(R.id.right_device_item));
        ShadowDialog.getLatestDialog().cancel();
        right.reachable = true;
        settle();
        assertFalse(WiseBluetoothLe.getInstance().isConnected(RIGHT));
        assertFalse(opened(devices, VoiceControlActivity.class));
    }

    @Test
    public void chosenLanguageHoldsOnEveryScreenUntilAutoIsChosen() {
        // A Chinese context gives the expected strings; the assertNotEquals checks that the two
        // languages differ, so the later checks cannot pass by chance.
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
        Context chinese = app.createConfigurationContext(configuration);
        assertNotEquals(text(R.string.home_search_device), chinese.getString(R.string.home_search_device));

        // Row 1 stores Chinese, and the home rebuilt from the restart intent shows it.
        assertEquals(chinese.getString(R.string.home_search_device), homeLabel(chooseLanguage(1)));
        // A later start, as after the app restarts, reads the stored choice.
        assertEquals(chinese.getString(R.string.home_search_device), homeLabel(Robolectric.buildActivity(MainActivity.class).setup().get()));
        // The search screen, which the picker never restarted, is built in Chinese too.
        SearchDevicesActivity search = Robolectric.buildActivity(SearchDevicesActivity.class).setup().get();
        assertEquals(chinese.getString(R.string.search_device_btn_stop),
                ((TextView) search.findViewById(R.id.tv_start_stop_search)).getText().toString());

        // Choosing row 0 brings the default strings back.
        assertEquals(text(R.string.home_search_device), homeLabel(chooseLanguage(0)));
    }
}
