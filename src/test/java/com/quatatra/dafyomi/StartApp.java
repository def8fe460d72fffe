/*
 * Starts the app from the launcher entry in its manifest, at 360x640 dp xhdpi with native
 * graphics. It advances the main looper, with real sleeps in between, until that activity starts
 * another one. It then builds that screen and lets it settle for a while. Last, it prints the
 * screen's class name and the text of its visible TextViews, found by printText, and draws the
 * window into a PNG named after the screen.
 */
package com.quatatra.dafyomi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its users do: `mvn test -Dtest=StartApp`. The surefire listener has started the
 * stand-in server; this plays the host's part: it launches the launcher activity of the manifest, runs
 * its looper until the splash hands over to the next screen, starts that screen, prints its visible
 * text and saves a picture of it to target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quatatra.dafyomi");
        // The launcher activity is resolved from the manifest rather than named. get(0) takes the
        // first match and throws if nothing in the package answers the launcher intent.
        String launcherClass = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        launcher.setClassName("com.quatatra.dafyomi", launcherClass);
        // visible() attaches the window, so its views get measured and laid out, which the drawing
        // below needs.
        Activity splash = Robolectric.buildActivity(Class.forName(launcherClass).asSubclass(Activity.class), launcher)
                .setup().visible().get();
        Intent next = null;
        // Each round advances 100 ms of looper time and sleeps 50 ms of real time, so answers from
        // other threads can reach the looper. This gives at most 20 s of looper time, about 10 s
        // real.
        for (int i = 0; i < 200 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the launcher activity started no other screen");
        }
        // The screen is built from the class named in the started intent, and that intent is
        // passed on, so the screen sees the extras the splash put in.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().visible().get();
        // Two more seconds of looper time, with real sleeps, let the screen's own requests answer
        // and its views update before the capture.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printText(root);
        // The bitmap takes the decor view's laid-out size. A 360x640 dp screen is 720x1280 px at
        // xhdpi's factor of 2.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with
     * everything under it. Buttons and other TextView subclasses with text are printed as well.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
