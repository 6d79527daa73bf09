/*
 * Launches the app's launcher activity with three extra packages installed, runs the main looper
 * for about two seconds, prints each visible non-empty text in tree order, and saves a PNG of the
 * screen to target/start.png. installApp is also used by SettingsTest to register packages.
 */
package com.ralralor.appclones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's start: launches the app as a device would, through the manifest's launcher intent, on
 * Robolectric's stand-in device with a few apps installed. Prints the texts the screen shows and saves
 * target/start.png. Run with `mvn -B test -Dtest=Start` (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Registers a minimal enabled package with versionCode 1 and no activities; nonLocalizedLabel
     * makes the label load without resources, and callers add any activities they need.
     */
    static void installApp(String packageName, String label, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = 1;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void start() throws Exception {
        installApp("org.example.notes", "Notes", "2.1");
        installApp("org.example.weather", "Weather", "5.0.3");
        installApp("org.example.chat", "Chat", "1.4");
        Context context = RuntimeEnvironment.getApplication();
        // The launcher intent resolves the manifest's MAIN/LAUNCHER activity, the one a device
        // would start; a null intent would throw NullPointerException below.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of idling plus 100 ms of real sleep let background loads post their
        // results before the snapshot.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Uses the laid-out size of the decor view; a zero width or height makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target is missing.
        try (FileOutputStream os = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /**
     * An invisible view hides its whole subtree. Any visible TextView subclass with text, such as
     * a Button, is printed before its children.
     */
    static void printTexts(View view) {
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
