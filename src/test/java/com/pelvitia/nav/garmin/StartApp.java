/*
 * Runs one Robolectric pass over the real start-up path. It pairs two watches, resolves and starts
 * the manifest's launcher activity, and drains the main looper. It then walks the view tree of the
 * activity window, and of any open dialog, to print texts before rendering the activity window to
 * a PNG. Pairing comes before the activity is built, so both watches exist when it starts.
 */
package com.pelvitia.nav.garmin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.connectiq.ConnectIQ;
import com.garmin.android.connectiq.IQDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command (mvn test -Dtest=StartApp). Robolectric plays the phone:
 * the watches are paired with the Connect IQ stand-in, then the launcher activity of the manifest
 * starts as Android would start it. It prints the visible texts and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // One watch is connected and flagged true, the other is not connected and flagged false.
        ConnectIQ.pairDevice(3001L, "Forerunner 265", IQDevice.IQDeviceStatus.CONNECTED, true);
        ConnectIQ.pairDevice(3002L, "Fenix 7", IQDevice.IQDeviceStatus.NOT_CONNECTED, false);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so this run follows whichever
        // activity the manifest marks as launcher.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the work that start-up posted to the main thread, so the printed texts and the
        // image include its effects.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("== " + launcher.getSimpleName());
        printTexts(screen);
        // A dialog has its own window outside the activity's decor view, so its texts are printed
        // separately.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The bitmap takes the decor view's laid-out size and captures only the activity window,
        // never a dialog shown on top.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: target/start-screen.png");
    }

    /**
     * Depth-first walk: a view that is not VISIBLE skips its whole subtree, and each TextView with
     * text, buttons included, prints one line.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
