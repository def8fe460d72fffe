package com.quatatra.dafyomi.dataTasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.data.City;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.Region;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** B1: the app's start loads the lesson catalog, the cities and the regions of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AppDataLoadTaskTest {

    /**
     * AppDataManager keeps the preferences of the first application of the process in static fields;
     * Robolectric gives every test a new application, so an earlier test's catalog version is
     * forgotten here as a new process would.
     */
    @BeforeClass
    public static void newProcess() throws Exception {
        Field initialized = AppDataManager.class.getDeclaredField("INITIALIZED");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
    }

    @Test
    public void startLoadsTheLessonCatalogCitiesAndRegions() {
        Context app = RuntimeEnvironment.getApplication();
        Loopers.idleUntil(() -> "2024.3".equals(AppDataManager.getLatestVersion(app))
                && !AppDataManager.getAllRegions(app).isEmpty() && AppDataManager.getAllCities(app).size() >= 15);

        List<String> berachot = new ArrayList<>();
        for (Lesson lesson : DYApp.getLessonsForMassechet(1)) {
            berachot.add(lesson.magidShiorId + " " + lesson.type);
        }
        berachot.sort(null);
        assertEquals(Arrays.asList("101 audio", "24 audio", "24 video", "37 audio", "86 audio"), berachot);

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
}
