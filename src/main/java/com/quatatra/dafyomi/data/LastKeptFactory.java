/*
 * Eagerly builds one shared instance that holds three LastLessonData records, each with its own
 * short id so that their preference keys never collide. Callers reach a record through its getter
 * and call the matching load method to pull the stored values into memory. Only then do the has
 * methods mean anything, because they test just that in-memory state.
 */
package com.quatatra.dafyomi.data;

public class LastKeptFactory {
    private static final LastKeptFactory LAST_KEPT_FACTORY_INST = new LastKeptFactory();

    private LastLessonData keptPage;
    private LastLessonData keptContentLocation;
    private LastLessonData keptBriefPageContentLocation;

    private LastKeptFactory() {
        // This id is appended to every preference key the record reads or writes.
        keptPage = new LastLessonData("kp");
        keptContentLocation = new LastLessonData("kcl");
        keptBriefPageContentLocation = new LastLessonData("kbpcl");
    }

    public static LastKeptFactory getInstance() {
        return LAST_KEPT_FACTORY_INST;
    }

    public LastLessonData getKeptPage() {
        return keptPage;
    }

    public LastLessonData getKeptContentLocation() {
        return keptContentLocation;
    }

    public LastLessonData getKeptBriefPageLocation() {
        return keptBriefPageContentLocation;
    }

    public boolean hasPageKept() {
        return keptPage.hasPageSaved();
    }

    public boolean hasContentMasehetKept() {
        return keptContentLocation.hasMasechetSaved();
    }

    public boolean hasBriefPageMasehetKept() {
        return keptBriefPageContentLocation.hasMasechetSaved();
    }

    public void loadPageData() {
        keptPage.loadData();
    }

    public void loadContentLocationData() {
        keptContentLocation.loadData();
    }

    public void loadBriefPageLocationData() {
        keptBriefPageContentLocation.loadData();
    }
}
