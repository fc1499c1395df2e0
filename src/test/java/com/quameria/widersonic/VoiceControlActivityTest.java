/*
 * Drives VoiceControlActivity against the fake earpieces that AppTest provides, and checks both
 * the bytes written to each ear and what the screen shows. The tests cover the reads done on
 * resume, the writes on pause, closing once both ears drop, the mode, volume and spectrum pages,
 * and rebuilding the screen. Each test opens the screen as home does, for the left ear or in demo
 * mode. Buttons are told apart by the drawable resource their background was created from, with
 * btn_bg_green marking the chosen one.
 */
package com.quameria.widersonic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class VoiceControlActivityTest extends AppTest {

    /** Opened as home opens it for a connected left ear, or for demo mode. */
    private ActivityController<VoiceControlActivity> open(boolean demo) throws InterruptedException {
        // A real opening carries the device name, address and side; demo mode carries only
        // MODE_DEMO, with no address to talk to.
        Intent intent = new Intent(app, VoiceControlActivity.class);
        if (demo) {
            intent.putExtra("MODE_DEMO", true);
        } else {
            intent.putExtra("DEVICE_NAME", "Left piece").putExtra("DEVICE_ADDRESS", LEFT).putExtra("IS_LEFT", true);
        }
        ActivityController<VoiceControlActivity> controller = Robolectric.buildActivity(VoiceControlActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Reads the resource id that Robolectric's shadow recorded for the background drawable, so an
     * assert can tell btn_bg_green from set_list_item_bg without comparing pixels.
     */
    private static int shownFrom(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String label(VoiceControlActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void resumeReadsEachEarPauseSleepsAndLosingBothCloses() throws Exception {
        Earpiece left = connected(LEFT, true);
        Earpiece right = connected(RIGHT, false);
        // These state bytes are what the earpiece reports when the screen reads it on opening. As
        // a worked case, 0x7C on the right ear is 0x70 + 12, which matches the 0x70 + level
        // pattern the band drag writes below and the progress of 12 asserted for the 2k band.
        left.state[5] = 0x1A;
        left.state[6] = 0x0D;
        left.power = 30;
        right.state[0] = 0x2A;
        right.state[2] = 0x7C;
        right.state[6] = 0x0D;
        ActivityController<VoiceControlActivity> controller = open(false);
        VoiceControlActivity activity = controller.get();

        // Opening writes three commands to the left ear, the one the screen was opened for, and
        // only the first two to the right ear.
        assertArrayEquals(new byte[]{0x02, 0x06, 0x07}, left.written());
        assertArrayEquals(new byte[]{0x02, 0x06}, right.written());
        assertEquals(R.drawable.btn_bg_green, shownFrom(activity.findViewById(R.id.btn_traffic)));
        assertEquals(R.drawable.set_list_item_bg, shownFrom(activity.findViewById(R.id.btn_general)));
        assertEquals("66%", label(activity, R.id.tv_left_ear));
        assertEquals("46%", label(activity, R.id.tv_right_ear));
        assertEquals("66%", label(activity, R.id.tv_500_hz));
        assertEquals(12, ((SeekBar) activity.findViewById(R.id.sb_2k_hz)).getProgress());
        assertEquals(R.mipmap.icon_power50,
                shadowOf(((ImageView) activity.findViewById(R.id.power_iv)).getDrawable()).getCreatedFromResId());

        // Only the page of the chosen tab is on screen. After btn_voice is pressed, the general
        // button of the mode page and the 500 Hz bar of the spectrum page are both hidden, and the
        // mode tab loses its green mark.
        assertTrue(activity.findViewById(R.id.btn_general).isShown());
        click(activity.findViewById(R.id.btn_voice));
        assertTrue(activity.findViewById(R.id.sb_left_ear).isShown());
        assertFalse(activity.findViewById(R.id.btn_general).isShown());
        assertFalse(activity.findViewById(R.id.sb_500_hz).isShown());
        assertEquals(R.drawable.btn_bg_green, shownFrom(activity.findViewById(R.id.btn_voice)));
        assertEquals(R.drawable.set_list_item_bg, shownFrom(activity.findViewById(R.id.btn_mode)));

        controller.pause();
        settle();
        // Pausing appends 0x03 as the next write to each ear: index 3 on the left after its three
        // opening writes, index 2 on the right after its two.
        assertEquals(0x03, left.written()[3]);
        assertEquals(0x03, right.written()[2]);

        // The screen stays open while one ear is still connected, and finishes with a toast only
        // once the second ear drops too.
        left.drop();
        settle();
        assertFalse(activity.isFinishing());
        right.drop();
        settle();
        assertEquals(text(R.string.device_disconnected), toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modeButtonsSendToEachConnectedEarButNotInDemo() throws Exception {
        Earpiece left = connected(LEFT, true);
        Earpiece right = connected(RIGHT, false);
        VoiceControlActivity activity = open(false).get();
        click(activity.findViewById(R.id.btn_restaurant));
        assertEquals(0x0C, left.state[6]);
        assertEquals(0x0C, right.state[6]);
        assertEquals(R.drawable.btn_bg_green, shownFrom(activity.findViewById(R.id.btn_restaurant)));

        // The demo screen is opened while the left ear is still connected. The write count is
        // taken after it opens, so the mode click is shown as chosen but adds no bytes.
        VoiceControlActivity demo = open(true).get();
        int sent = left.written().length;
        click(demo.findViewById(R.id.btn_outdoor));
        assertEquals(R.drawable.btn_bg_green, shownFrom(demo.findViewById(R.id.btn_outdoor)));
        assertEquals(sent, left.written().length);
    }

    @Test
    public void volumeDragSendsLevelAndBoundEarFollows() throws Exception {
        Earpiece left = connected(LEFT, true);
        Earpiece right = connected(RIGHT, false);
        VoiceControlActivity activity = open(false).get();
        click(activity.findViewById(R.id.btn_voice));
        // The ears start linked, so dragging the left bar to its end writes 16 + 15 to both ears,
        // shows 100%, and moves the right bar to its maximum of 15.
        drag(activity.findViewById(R.id.sb_left_ear), 1f);
        assertEquals(16 + 15, left.state[5]);
        assertEquals("100%", label(activity, R.id.tv_left_ear));
        assertEquals(16 + 15, right.state[5]);
        assertEquals(15, ((SeekBar) activity.findViewById(R.id.sb_right_ear)).getProgress());

        // Clicking the link turns it off, so the right bar dragged to 0 writes 16 to the right ear
        // only, and the left ear keeps 16 + 15.
        click(activity.findViewById(R.id.layout_link));
        drag(activity.findViewById(R.id.sb_right_ear), 0f);
        assertEquals(16, right.state[5]);
        assertEquals(16 + 15, left.state[5]);

        right.drop();
        // With the right ear dropped, linking again is refused with a toast, and the link row
        // stays unmarked.
        click(activity.findViewById(R.id.layout_link));
        assertEquals(text(R.string.voice_control_not_connect_left_and_right_ear), toast());
        assertEquals(R.drawable.set_list_item_bg, shownFrom(activity.findViewById(R.id.layout_link)));
    }

    @Test
    public void spectrumDragSendsBandToChosenEarAndEachEarKeepsItsLevels() throws Exception {
        Earpiece left = connected(LEFT, true);
        VoiceControlActivity activity = open(false).get();
        // Only the left ear is connected, so the right volume bar is disabled.
        assertFalse(activity.findViewById(R.id.sb_right_ear).isEnabled());
        click(activity.findViewById(R.id.btn_spectrum));
        click(activity.findViewById(R.id.left_ear_btn));
        drag(activity.findViewById(R.id.sb_2k_hz), 1f);
        assertEquals(0x70 + 15, left.state[2]);
        assertEquals("100%", label(activity, R.id.tv_2k_hz));

        // Choosing the right ear while it is not connected shows a toast, and the left ear stays
        // chosen.
        click(activity.findViewById(R.id.right_ear_btn));
        assertEquals(text(R.string.voice_control_not_connect_right_ear), toast());
        assertEquals(R.drawable.btn_bg_green, shownFrom(activity.findViewById(R.id.left_ear_btn)));

        Earpiece right = connected(RIGHT, false);
        SeekBar band = activity.findViewById(R.id.sb_2k_hz);
        // Once the right ear is connected, the one 2k bar shows the chosen ear's own level: 7 for
        // the right, and the 15 kept for the left when switching back.
        click(activity.findViewById(R.id.right_ear_btn));
        assertEquals(7, band.getProgress());
        drag(band, 0.2f);
        int rightLevel = band.getProgress();
        assertEquals(0x70 + rightLevel, right.state[2]);
        click(activity.findViewById(R.id.left_ear_btn));
        assertEquals(15, band.getProgress());
        click(activity.findViewById(R.id.right_ear_btn));
        assertEquals(rightLevel, band.getProgress());

        // A level of 0 must also survive switching ears, and not be lost on the way.
        drag(band, 0f);
        click(activity.findViewById(R.id.left_ear_btn));
        click(activity.findViewById(R.id.right_ear_btn));
        assertEquals(0, band.getProgress());
    }

    @Test
    public void recreatedScreenHoldsFourPagesForTheSameEar() throws Exception {
        connected(LEFT, true);
        ActivityController<VoiceControlActivity> controller = open(false);
        // Recreating the activity must leave exactly four fragments, not a second set added beside
        // the first. The spectrum page must still pick the left ear the screen was opened for.
        controller.recreate();
        settle();
        VoiceControlActivity activity = controller.get();
        assertEquals(4, activity.getSupportFragmentManager().getFragments().size());
        click(activity.findViewById(R.id.btn_spectrum));
        assertEquals(R.drawable.btn_bg_green, shownFrom(activity.findViewById(R.id.left_ear_btn)));
    }
}
