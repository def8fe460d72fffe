/*
 * Keeps the last lesson, tractate, page and player position in memory and persists them to
 * preferences, each key built from a fixed prefix plus this record's uid. A setter stores a value
 * and marks its section dirty. saveData writes only the dirty sections and clears their flags,
 * while loadData reads back only the sections that are not dirty, so unsaved changes survive a
 * reload. A separate valid flag, set by markValid and cleared by resetData, gates loadData and
 * every has check.
 */
package com.quatatra.dafyomi.data;

import android.util.Log;

import com.quatatra.dafyomi.utils.Pref;

public class LastLessonData {
    private static final String TAG = LastLessonData.class.getSimpleName();
    private static final String KEY_LESSON_MAGIDSHIORID = "key_lesson_magidshiorid_"; // int
    private static final String KEY_LESSON_MASECHTID = "key_lesson_masechtid_"; // int
    private static final String KEY_LESSON_FILENAME = "key_lesson_filename_"; // String
    private static final String KEY_LESSON_ADDITIONLSUFFIX = "key_lesson_additionlsuffix_"; // String
    private static final String KEY_LESSON_AUDIOBASEURL = "key_lesson_audiobaseurl_"; // String
    private static final String KEY_LESSON_LANGUAGE = "key_lesson_language_"; // String
    private static final String KEY_LESSON_MAGIDSHIOR = "key_lesson_magidshior_"; // String
    private static final String KEY_LESSON_SPEED = "key_lesson_speed_"; // float
    private static final String KEY_LESSON_TYPE = "key_lesson_type_";
    private static final String KEY_LESSON_ID = "key_lesson_id";
    private static final String KEY_MASECHET_ID = "key_masechet_id_";
    private static final String KEY_MASECHET_ENGLISHNAME = "key_masechet_englishname_";
    private static final String KEY_MASECHET_NAME = "key_masechet_name_";
    private static final String KEY_MASECHET_FIRSTPAGEINDEX = "key_masechet_firstpageindex_";
    private static final String KEY_MASECHET_LASTPAGESIDE = "key_masechet_lastpageside_";
    private static final String KEY_MASECHET_NUMBEROFPAGES = "key_masechet_numberofpages_";
    private static final String KEY_PAGE = "key_page_";
    private static final String KEY_PAGE_PART = "key_page_part_";
    private static final String KEY_PLAYER_POS= "key_player_pos_";
    private static final String KEY_VALID_DATA = "key_valid_data_";

    /**
     * Mirrors the stored valid flag; while it is false, loadData reads nothing and the has checks
     * report false.
     */
    private boolean isValid;
    private String uid;

    /**
     * One flag per section, set by that section's setter and cleared by its save; loadData skips a
     * dirty section.
     */
    private boolean isLessonDirty;
    private boolean isPageDirty;
    private boolean isPlayerPosDirty;
    private boolean isMasechetDirty;

    private Lesson lastLesson;
    private MashechtotRow lastMasechet;
    private int lastPage;
    private boolean isAmudBeit;
    private int lastMediaPositionMilisec;
    private float lastPlaySpeed;

    LastLessonData(String uid) {
        this.uid = uid;
        isLessonDirty = isPageDirty = isPlayerPosDirty = isMasechetDirty = false;
        // Only the validity flag is read here, so the data fields stay at Java defaults until
        // loadData or a setter fills them.
        this.isValid = Pref.getPrefBoolean(KEY_VALID_DATA + this.uid, false);
    }

    /**
     * Writes each dirty section and nothing else, so a second call straight after the first writes
     * nothing.
     */
    public void saveData() {
        saveLesson();
        saveMasechet();
        savePage();
        savePlayerPos();
    }

    private void saveLesson() {
        if (isLessonDirty) {
            // The flag is cleared before writing, and the play speed is stored only as part of
            // this section.
            isLessonDirty = false;

            Pref.setPrefInt(KEY_LESSON_MAGIDSHIORID + uid, lastLesson.magidShiorId);
            Pref.setPrefInt(KEY_LESSON_MASECHTID + uid, lastLesson.masechtId);
            Pref.setPrefString(KEY_LESSON_FILENAME + uid, lastLesson.fileName);
            Pref.setPrefString(KEY_LESSON_ADDITIONLSUFFIX + uid, lastLesson.additionlSuffix);
            Pref.setPrefString(KEY_LESSON_AUDIOBASEURL + uid, lastLesson.audioBaseUrl);
            Pref.setPrefString(KEY_LESSON_LANGUAGE + uid, lastLesson.language);
            Pref.setPrefString(KEY_LESSON_MAGIDSHIOR + uid, lastLesson.magidShior);
            Pref.setPrefString(KEY_LESSON_TYPE + uid, lastLesson.type);
            Pref.setPrefInt(KEY_LESSON_ID + uid, lastLesson.id);
            Pref.setPrefFloat(KEY_LESSON_SPEED + uid, lastPlaySpeed);
        }
    }

    private void saveMasechet() {
        if (isMasechetDirty) {
            isMasechetDirty = false;

            Pref.setPrefInt(KEY_MASECHET_ID + uid, lastMasechet._id);
            Pref.setPrefString(KEY_MASECHET_ENGLISHNAME + uid, lastMasechet.EnglishName);
            Pref.setPrefString(KEY_MASECHET_NAME + uid, lastMasechet.name);
            Pref.setPrefString(KEY_MASECHET_FIRSTPAGEINDEX + uid, lastMasechet.firstPageIndex);
            Pref.setPrefString(KEY_MASECHET_LASTPAGESIDE + uid, lastMasechet.lastPageSide);
            Pref.setPrefString(KEY_MASECHET_NUMBEROFPAGES + uid, lastMasechet.numberOfPages);
        }
    }

    private void savePage() {
        if (isPageDirty) {
            isPageDirty = false;

            Pref.setPrefInt(KEY_PAGE + uid, lastPage);
            Pref.setPrefBoolean(KEY_PAGE_PART + uid, isAmudBeit);
        }
    }

    private void savePlayerPos() {
        if (isPlayerPosDirty) {
            isPlayerPosDirty = false;
            Pref.setPrefInt(KEY_PLAYER_POS + uid, lastMediaPositionMilisec);
        }
    }

    void loadData() {
        // Nothing is read until markValid has been called for this uid, so the in-memory fields
        // stay as they were.
        if (!this.isValid) {
            return;
        }

        // A dirty section holds a value that has not been saved yet, so reloading it would replace
        // that value with the older stored one.
        if (!isLessonDirty) {
            loadLesson();
        }

        if (!isMasechetDirty) {
            loadMasechet();
        }

        if (!isPageDirty) {
            loadPage();
        }

        if (!isPlayerPosDirty) {
            loadPlayerPos();
        }
    }

    public void loadLesson() {
        int id = Pref.getPrefInt(KEY_LESSON_ID + uid);
        int mId = Pref.getPrefInt(KEY_LESSON_MASECHTID + uid);
        String magidShior = Pref.getPrefString(KEY_LESSON_MAGIDSHIOR + uid);
        String lang = Pref.getPrefString(KEY_LESSON_LANGUAGE + uid);
        String suffix = Pref.getPrefString(KEY_LESSON_ADDITIONLSUFFIX + uid);
        String baseUrl = Pref.getPrefString(KEY_LESSON_AUDIOBASEURL + uid);
        int magIshiorId = Pref.getPrefInt(KEY_LESSON_MAGIDSHIORID + uid);
        String fileName = Pref.getPrefString(KEY_LESSON_FILENAME + uid);
        String type = Pref.getPrefString(KEY_LESSON_TYPE + uid);

        // durationSeconds is not stored, so this constructor gives the rebuilt lesson NO_DURATION.
        lastLesson = new Lesson(id,
                                mId,
                                magidShior,
                                lang,
                                suffix,
                                baseUrl,
                                magIshiorId,
                                fileName,
                                type);
    lastPlaySpeed = Pref.getPrefFloat(KEY_LESSON_SPEED + uid);

    }

    public void loadMasechet() {
        int id = Pref.getPrefInt(KEY_MASECHET_ID + uid);
        String name = Pref.getPrefString(KEY_MASECHET_NAME + uid);
        String enName = Pref.getPrefString(KEY_MASECHET_ENGLISHNAME + uid);
        String numberOfPages = Pref.getPrefString(KEY_MASECHET_NUMBEROFPAGES + uid);
        String firstIndex = Pref.getPrefString(KEY_MASECHET_FIRSTPAGEINDEX + uid);
        String lastPageSide = Pref.getPrefString(KEY_MASECHET_LASTPAGESIDE + uid);

        // The row is rebuilt from the six stored fields, with page counts and indexes kept as
        // strings, the same way they were saved.
        lastMasechet = new MashechtotRow(id,
                                         name,
                                         enName,
                                         numberOfPages,
                                         firstIndex,
                                         lastPageSide);
    }

    public void loadPage() {
        lastPage = Pref.getPrefInt(KEY_PAGE + uid);
        isAmudBeit = Pref.getPrefBoolean(KEY_PAGE_PART + uid);
    }

    public void loadPlayerPos() {
        lastMediaPositionMilisec = Pref.getPrefInt(KEY_PLAYER_POS + uid);
    }

    /**
     * Leaves lastPlaySpeed unchanged, so the next save stores the previous speed with the new
     * lesson.
     */
    public void setLesson(Lesson l) {
        isLessonDirty = true;
        lastLesson = l;
    }

    public void setLesson(Lesson l, float playSpeed) {
        isLessonDirty = true;
        lastLesson = l;
        lastPlaySpeed = playSpeed;
    }

    public void setMasechet(MashechtotRow masechet) {
        isMasechetDirty = true;
        lastMasechet = masechet;
    }

    /**
     * Clears isAmudBeit, so a page set this way is saved without the amud beit flag.
     */
    public void setPage(int page) {
        isPageDirty = true;
        lastPage = page;
        isAmudBeit = false;
    }

    public void setPage(int page, boolean isAmudBeit) {
        isPageDirty = true;
        lastPage = page;
        this.isAmudBeit = isAmudBeit;
    }

    public void setPlayerPosition(int positionMilisec) {
        isPlayerPosDirty = true;
        lastMediaPositionMilisec = positionMilisec;
    }

    public Lesson getLesson() {
        // Expects a lesson to have been loaded or set first; a magidShiorId of NO_ID, as left by
        // resetData, is reported as no lesson by returning null.
        if (lastLesson.magidShiorId == Lesson.NO_ID) {
            return null;
        } else {
            return lastLesson;
        }
    }

    public MashechtotRow getMasechetRow() {
        // Same rule as getLesson: an _id of NO_ID means no tractate is held, and a load or set
        // must come first.
        if (lastMasechet._id == Lesson.NO_ID) {
            return null;
        } else {
            return lastMasechet;
        }
    }

    public int getPage() { return lastPage; }

    public boolean isPageOnAmudBeit() { return isAmudBeit; }

    public int getPlayerPosition() {
        return lastMediaPositionMilisec;
    }

    public float getLessonPlaySpeed() {
        Log.d(TAG, "last play speed: " + Float.toString(lastPlaySpeed));
        return lastPlaySpeed;
    }

    public void resetData() {
        // Clears validity in memory and in preferences, then blanks the lesson and page sections;
        // the tractate and player position are left as stored.
        isValid = false;
        Pref.setPrefBoolean(KEY_VALID_DATA + uid, false);

        resetLessonData();
        resetPageData();
    }

    private void resetLessonData() {
        if (lastLesson != null) {
            // Marking the held lesson as well makes getLesson return null without a reload.
            lastLesson.magidShiorId = Lesson.NO_ID;
        }
        // Storing NO_ID means that a later loadLesson rebuilds a lesson which getLesson also
        // reports as absent.
        Pref.setPrefInt(KEY_LESSON_MAGIDSHIORID + uid, Lesson.NO_ID);
        Pref.setPrefFloat(KEY_LESSON_SPEED + uid, 0f);
    }

    private void resetPageData() {
        // -1 is the no-page value that hasPageSaved tests against.
        lastPage = -1;
        isAmudBeit = false;
        Pref.setPrefInt(KEY_PAGE + uid, lastPage);
        Pref.setPrefBoolean(KEY_PAGE_PART + uid, false);
    }

    /**
     * loadData has no effect for this uid until this is called, including after resetData.
     */
    public void markValid() {
        this.isValid = true;
        Pref.setPrefBoolean(KEY_VALID_DATA + uid, true);
    }

    boolean hasShiurSaved() {
        // The literal -1 equals Lesson.NO_ID, so this is true only while the record is valid and
        // holds a lesson with a real speaker id.
        return isValid && lastLesson != null && lastLesson.magidShiorId != -1;
    }

    boolean hasPageSaved() {
        // Tests the in-memory page, which stays 0 until a load or a setter changes it, so load
        // first.
        return isValid && lastPage > -1;
    }

    boolean hasMasechetSaved() {
        // True once any tractate row is held, even one whose _id is NO_ID, which getMasechetRow
        // would report as null.
        return isValid && lastMasechet != null;
    }
}
