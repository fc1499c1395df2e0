/*
 * Launches the app the way the phone's launcher would, under Robolectric with native graphics so
 * that drawing gives real pixels. It asks the package manager for the app's launch intent, builds
 * that activity through its full start-up, prints each visible text of its window, and writes the
 * window's pixels to a PNG.
 */
package com.quameria.widersonic;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, as the phone's launcher does: not a test, surefire's default run
 * leaves it out. Run with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * Prints the texts the home screen shows and saves it as target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void launch() throws Exception {
        Application app = Phone.ready();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the home activity only by class name, so the class is loaded by
        // reflection and checked to be an Activity before Robolectric can build it.
        Class<? extends Activity> home = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out and has a real width and height before it is drawn into the bitmap.
        Activity activity = Robolectric.buildActivity(home, launcher).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Started " + app.getClass().getSimpleName() + " / " + home.getSimpleName() + ", shown:");
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist there.
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first in child order. A view that is not VISIBLE (INVISIBLE or
     * GONE) cuts off its whole subtree, and a TextView with empty text prints nothing, so only
     * text a user could see is listed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
