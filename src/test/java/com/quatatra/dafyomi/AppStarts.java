package com.quatatra.dafyomi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quatatra.dafyomi.fragments.HomeFragment;
import com.quatatra.dafyomi.standin.AppStartEndpoints;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its users do (launcher intent to the splash, which opens the home screen), with
 * the mobile settings the stand-in server answers changed for one test.
 */
public final class AppStarts {

    private static final Path TEST_SETTINGS = Paths.get("target/standin/test-mobilesettings.tsv");

    private AppStarts() {
    }

    /** The server's mobile settings with these name/value pairs changed, until resetSettings. */
    public static void settings(String... nameValues) throws IOException {
        // The system property standin.data picks the data directory; without it the default is
        // stubs/server/data.
        Path data = Paths.get(System.getProperty("standin.data", "stubs/server/data"),
                AppStartEndpoints.SETTINGS_FILE);
        List<String> rows = new ArrayList<>();
        for (String row : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            // Limit -1 keeps trailing empty cells, so a row whose value is blank still has 4
            // cells. Rows of any other width are copied unchanged.
            String[] cells = row.split("\t", -1);
            // A trailing name without a value is ignored. When a name is given twice, the later
            // value wins.
            for (int i = 0; i + 1 < nameValues.length && cells.length == 4; i += 2) {
                if (cells[1].equals(nameValues[i])) {
                    // Only the value column (index 3) changes; the name is matched in column 1.
                    row = cells[0] + "\t" + cells[1] + "\t" + cells[2] + "\t" + nameValues[i + 1];
                }
            }
            rows.add(row);
        }
        // The copy goes under target/, so the shared data file is never changed.
        Files.createDirectories(TEST_SETTINGS.getParent());
        Files.write(TEST_SETTINGS, rows, StandardCharsets.UTF_8);
        AppStartEndpoints.useMobileSettings(TEST_SETTINGS);
    }

    /** The server fails the settings request. */
    public static void settingsUnavailable() {
        // Nothing here writes this file, so the server has no settings to answer with.
        AppStartEndpoints.useMobileSettings(Paths.get("target/standin/no-such-settings.tsv"));
    }

    public static void resetSettings() {
        // Null undoes both settings and settingsUnavailable.
        AppStartEndpoints.useMobileSettings(null);
    }

    public static Intent launcherIntent() {
        // The splash class is set directly here rather than resolved from the manifest; StartApp
        // resolves it.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
    }

    /** Runs the splash until it starts the next screen; returns that screen's intent. */
    public static Intent runSplash() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launcherIntent()).setup().get();
        // The limit is 15 s of wall time, because the answers come from real threads.
        long end = System.currentTimeMillis() + 15000;
        Intent next;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the splash opened no screen");
            }
            // Each turn advances the looper clock by 100 ms, so the splash's delayed post comes
            // due. The sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return next;
    }

    /** Starts the app through its splash and returns the home screen it opens. */
    public static HomeFragment startHome() {
        Intent home = runSplash();
        HomeFragment activity = Robolectric.buildActivity(HomeFragment.class, home).setup().get();
        // Runs what the home screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
