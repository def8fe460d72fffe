package com.quatatra.dafyomi.dataTasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.data.Lesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** B1: the data DYApp loads at start from the stand-in: the lesson catalog, cities and regions. */
@RunWith(RobolectricTestRunner.class)
public class AppDataLoadTaskTest {

    @Test
    public void startLoadsTheCatalogOnceForItsVersionWithCitiesAndRegions() throws Exception {
        DYApp app = (DYApp) RuntimeEnvironment.getApplication();
        Loopers.idleUntil(() -> !DYApp.getLessonsForMassechet(1).isEmpty()
                && !AppDataManager.getAllCities(app).isEmpty() && !AppDataManager.getAllRegions(app).isEmpty());
        assertEquals("2024.3", AppDataManager.getLatestVersion(app));
        ArrayList<Lesson> berachot = DYApp.getLessonsForMassechet(1);
        assertTrue(berachot.get(0).audioBaseUrl.startsWith("https://media.studyportal.example/"));

        // the same version again: the lessons table is not rewritten
        DYApp.addLessons(new ArrayList<>());
        int cities = AppDataManager.getAllCities(app).size();
        AppDataLoadTask again = new AppDataLoadTask(app);
        again.start();
        // cities are fetched after the catalog, in the same step
        Loopers.idleUntil(() -> AppDataManager.getAllCities(app).size() > cities);
        assertTrue(DYApp.getLessonsForMassechet(1).isEmpty());
        again.quitSafely();

        // once the home screen's end clears the version, the next start imports the catalog again
        AppDataManager.clearAll(app);
        AppDataLoadTask afterClear = new AppDataLoadTask(app);
        afterClear.start();
        Loopers.idleUntil(() -> !DYApp.getLessonsForMassechet(1).isEmpty());
        afterClear.quitSafely();
    }
}
