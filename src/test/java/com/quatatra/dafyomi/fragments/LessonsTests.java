package com.quatatra.dafyomi.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonPlayerService;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the lessons tests: the catalog loaded at app start, the lists of the Lessons screen. */
final class LessonsTests {

    private LessonsTests() {
    }

    /** Waits for the app-start data load to fill the lessons table from the stand-in's catalog. */
    static void awaitCatalog() {
        // Lessons for masechet 1 appearing means the catalog load has filled the table.
        Loopers.idleUntil(() -> !DYApp.getLessonsForMassechet(1).isEmpty());
    }

    /**
     * After each test: the app keeps the catalog version it stored in a static, which a new process
     * would not have, so the next test's app start loads the catalog into its fresh database again.
     */
    static void endProcess() {
        AppDataManager.setLatestVersion(RuntimeEnvironment.getApplication(), null);
    }

    /** Idles the main looper with the clock running until done holds, for 30 s of clock at most. */
    static void idleClockUntil(BooleanSupplier done) {
        // 300 steps × 100 ms gives 30 s of clock. The 20 ms real sleep lets work on other threads
        // move on between steps.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out waiting");
        }
    }

    /**
     * Static so the test classes reach the same instances; each call to open replaces them.
     */
    static LessonPlayerService player;
    static LessonsLocalDBService savedLessons;

    /**
     * Plays the system's part for the app's own services: creates them and hands their binders
     * to whoever binds them.
     */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Created only, never started. Start commands are delivered by hand in
        // deliverStartedService.
        player = Robolectric.buildService(LessonPlayerService.class).create().get();
        savedLessons = Robolectric.buildService(LessonsLocalDBService.class).create().get();
        // A bindService call for this intent gets the created service's own binder, so the screen
        // and the test talk to the same instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LessonPlayerService.class),
                new ComponentName(app, LessonPlayerService.class), player.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, LessonsLocalDBService.class),
                new ComponentName(app, LessonsLocalDBService.class), savedLessons.onBind(null));
    }

    /** The Lessons screen as the Lessons menu item starts it. */
    static ActivityController<LessonsFragment> openLessons() {
        return open(new Intent(RuntimeEnvironment.getApplication(), LessonsFragment.class));
    }

    static ActivityController<LessonsFragment> open(Intent intent) {
        awaitCatalog();
        bindServices();
        ActivityController<LessonsFragment> controller = Robolectric.buildActivity(LessonsFragment.class, intent)
                .setup().visible();
        // Either the right list got its adapter, or a bookmarked lesson was already loaded at
        // start.
        Loopers.idleUntil(() -> list(controller.get(), R.id.three_list_divided_horizontal_rightList).getAdapter() != null
                || controller.get().getCurrentLessons().size() > 0);
        return controller;
    }

    static ListView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static ListView right(Activity a) {
        return list(a, R.id.three_list_divided_horizontal_rightList);
    }

    static ListView center(Activity a) {
        return list(a, R.id.three_list_divided_horizontal_centerList);
    }

    static ListView left(Activity a) {
        return list(a, R.id.three_list_divided_horizontal_leftList);
    }

    /** The text the row at position shows in the view of that id. */
    static String rowText(ListView list, int position, int textId) {
        ListAdapter adapter = list.getAdapter();
        // A null convertView makes the adapter build a fresh row, so rows off screen can be read
        // too.
        View row = adapter.getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    static int count(ListView list) {
        // A list with no adapter yet counts as empty, so the waits on count > 0 can poll before it
        // is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Taps the row as the user does, then idles until the screen settled. */
    static void tap(ListView list, int position) {
        // The id comes from the adapter, so item listeners that use the id see what a real tap
        // gives them.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        Loopers.idleUntil(() -> true);
    }

    /** The row whose text in textId contains the text. */
    static int rowWith(ListView list, int textId, String text) {
        for (int i = 0; i < count(list); i++) {
            if (rowText(list, i, textId).contains(text)) {
                return i;
            }
        }
        // Fails the test instead of returning -1, which tap would pass on as a position.
        throw new AssertionError("no row with " + text);
    }
}
