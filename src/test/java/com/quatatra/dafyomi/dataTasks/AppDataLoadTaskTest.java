package com.quatatra.dafyomi.dataTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.data.City;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.Region;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The app's start loads the lesson catalog, the cities and the regions of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppDataLoadTaskTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * AppDataManager keeps the preferences of the first application of the process in static fields;
     * Robolectric gives every test a new application, so an earlier test's catalog version is
     * forgotten here as a new process would.
     */
    @Before
    public void newProcess() throws Exception {
        // Only the flag is cleared, so the next AppDataManager call reads the preferences of this
        // test's application again.
        Field initialized = AppDataManager.class.getDeclaredField("INITIALIZED");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void startLoadsTheLessonCatalogCitiesAndRegions() {
        // The catalog, regions and cities finish at different times, so the test waits for all
        // three; asserting earlier could see a partial load.
        Loopers.idleUntil(() -> "2024.3".equals(AppDataManager.getLatestVersion(app))
                && !AppDataManager.getAllRegions(app).isEmpty() && AppDataManager.getAllCities(app).size() >= 15);

        List<String> berachot = new ArrayList<>();
        for (Lesson lesson : DYApp.getLessonsForMassechet(1)) {
            berachot.add(lesson.magidShiorId + " " + lesson.type);
        }
        // This is a string sort, so "101 audio" comes before "24 audio". The check does not depend
        // on load order.
        berachot.sort(null);
        assertEquals(Arrays.asList("101 audio", "24 audio", "25 video", "37 audio", "86 audio"), berachot);

        // Repeated names are dropped, but the order the manager returns is kept, so the first five
        // are compared in that order.
        LinkedHashSet<String> cities = new LinkedHashSet<>();
        for (City city : AppDataManager.getAllCities(app)) {
            cities.add(city.getName());
        }
        assertEquals(Arrays.asList("אלעד", "אשדוד", "באר שבע", "בית שמש", "בני ברק"),
                new ArrayList<>(cities).subList(0, 5));
        LinkedHashSet<String> regions = new LinkedHashSet<>();
        for (Region region : AppDataManager.getAllRegions(app)) {
            regions.add(region.getName());
        }
        assertEquals(Arrays.asList("דרום", "ירושלים והסביבה", "מרכז", "צפון", "שרון"), new ArrayList<>(regions));
    }

    @Test
    public void anUnchangedCatalogVersionLeavesTheLessonsTableAsItIs() {
        Loopers.idleUntil(() -> !DYApp.getLessonsForMassechet(1).isEmpty() && !AppDataManager.getAllCities(app).isEmpty());
        // After this call Berachot has no lessons. The check below relies on the second start not
        // filling them again.
        DYApp.addLessons(new ArrayList<>());
        int cities = AppDataManager.getAllCities(app).size();
        AppDataLoadTask again = new AppDataLoadTask(app);
        again.start();
        // cities are fetched after the catalog, in the same step
        Loopers.idleUntil(() -> AppDataManager.getAllCities(app).size() > cities);
        // The task is stopped only after the city step, so the catalog decision has already been
        // made.
        again.quitSafely();
        // The version is unchanged, so the catalog import was skipped and the table is still
        // empty.
        assertTrue(DYApp.getLessonsForMassechet(1).isEmpty());

        // once the home screen's end clears the version, the next start imports the catalog again
        AppDataManager.clearAll(app);
        AppDataLoadTask afterClear = new AppDataLoadTask(app);
        afterClear.start();
        Loopers.idleUntil(() -> !DYApp.getLessonsForMassechet(1).isEmpty());
        afterClear.quitSafely();
    }
}
