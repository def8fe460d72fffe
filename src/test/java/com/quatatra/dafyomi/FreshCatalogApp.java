package com.quatatra.dafyomi;

/**
 * The app as it starts after its home screen was closed: AppDataManager keeps its preferences in a
 * static that outlives one Robolectric test, so an earlier test's app could have marked the lesson
 * catalog as loaded; this forgets it first, as HomeFragment.onDestroy does, so the app loads it again.
 */
public class FreshCatalogApp extends DYApp {

    @Override
    public void onCreate() {
        // This must run before super.onCreate, so the app starts with the catalog not marked as
        // loaded.
        AppDataManager.clearAll(this);
        super.onCreate();
    }
}
