package com.quatatra.dafyomi.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.managers.ShasPageContentManager;
import com.quatatra.dafyomi.managers.ShtainzaltzEnglishContentManager;
import com.quatatra.dafyomi.managers.ShtainzaltzHebrewContentManager;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The system's part for the Shas screen tests: each test is a fresh app process. */
final class ShasTestProcess {

    private ShasTestProcess() {
    }

    /**
     * Binds the saved lessons service the screen binds on start (the caller holds the service: the
     * screen's binder keeps it weakly), and has the Steinsaltz content managers, process-wide
     * singletons, forget the Application and the pages of the tests before.
     */
    static LessonsLocalDBService start(Context app) throws Exception {
        Intent intent = new Intent(app, LessonsLocalDBService.class);
        LessonsLocalDBService service = Robolectric.buildService(LessonsLocalDBService.class, intent).create().get();
        // Without this binding, Robolectric would not connect bindService for this intent to the
        // service built above, so the screen would get no binder.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, LessonsLocalDBService.class), service.onBind(intent));

        // Private fields are reached by name through reflection; renaming one makes this fail with
        // NoSuchFieldException.
        Object provider = field(ShasPageContentManager.getInstance(), "shtainzaltzShasPageContentProvider");
        forget(field(provider, "shtainzaltzHebrewContentManager"), "shtainzaltzHtmlPerId");
        forget(field(provider, "shtainzaltzEnglishContentManager"), "englishPageHtmlPerId");
        return service;
    }

    /**
     * Nulling appContext makes the manager drop the Application of the last test, which a new
     * process replaces.
     */
    private static void forget(Object manager, String pagesField) throws Exception {
        Field appContext = manager.getClass().getDeclaredField("appContext");
        appContext.setAccessible(true);
        appContext.set(manager, null);
        ((SparseArray<?>) field(manager, pagesField)).clear();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
