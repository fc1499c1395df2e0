package com.quameria.widersonic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.wise.ble.WiseBluetoothLe;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: a ready phone, waiting for the activities' worker threads, and the
 * stand-in earpieces.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String LEFT = "AA:BB:CC:00:00:01";
    static final String RIGHT = "AA:BB:CC:00:00:02";

    Application app;

    @Before
    public void readyPhone() {
        app = Phone.ready();
    }

    /** Waits (30 s at most) for the worker threads the activities start, then runs what they posted back. */
    static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        boolean waited = true;
        while (waited && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Thread-") && thread.isAlive()) {
                    thread.join(100);
                    waited = true;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A stand-in earpiece, connected with notify open and saved for that ear. */
    static Earpiece connected(String address, boolean isLeft) {
        String name = isLeft ? "Left piece" : "Right piece";
        Earpiece earpiece = new Earpiece(address, name);
        WiseBluetoothLe.getInstance().connectDevice(address);
        WiseBluetoothLe.getInstance().openNotify(address, BleConfig.Ble_Data_Receive_Service);
        if (isLeft) {
            WidersonicApplication.shareInstance().setLeftDeviceAddress(address);
            WidersonicApplication.shareInstance().setLeftDeviceName(name);
        } else {
            WidersonicApplication.shareInstance().setRightDeviceAddress(address);
            WidersonicApplication.shareInstance().setRightDeviceName(name);
        }
        return earpiece;
    }

    /** A tap, and what it posts to the main thread. */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the activity has started the screen since last asked. */
    static boolean opened(Activity activity, Class<? extends Activity> screen) {
        Intent intent;
        boolean found = false;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            found |= intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
        }
        return found;
    }

    String text(int id) {
        return app.getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }

    /** A finger put on the bar at a share of its height from the bottom and lifted there. */
    static void drag(View bar, float fromBottom) {
        float y = bar.getHeight() * (1 - fromBottom);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 1, y, 0));
    }
}
