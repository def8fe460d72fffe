/*
 * Carries one video lesson's identity and player state, and can save itself to a Bundle and be
 * rebuilt from one. It is built empty, from three ids, from a Lesson, or from a Bundle. marshall
 * writes the same keys that the Bundle constructor reads back. asLesson turns it back into a
 * Lesson, match compares it against three ids, and getWebLinkToShare returns either the stored URL
 * or one built from the base URL, suffix and page number.
 */
package com.quatatra.dafyomi.data;

import android.os.Bundle;
import android.util.Log;

public class VideoLessonDetails extends LessonDetails {
    private static final String TAG = VideoLessonDetails.class.getSimpleName();
    /*
    * Note: when the video lesson is constructed from ids only, the fields needed
    * for constructing the lesson url are not set.
    */
    public int id;
    /**
     * Can be null after the id-only or Lesson constructors; marshall then stores the default speed
     * factor.
     */
    public PlaySpeed playSpeed;
    public long playerPos;
    public String videoUrl;
    public String language;
    public String audioBaseUrl;
    public String additionalSuffix;
    public String fileName;
    public boolean videoGotResetInPauseState;
    public boolean shouldAutoPlay;

    /**
     * Bundle keys. marshall and the Bundle constructor must use the same key for each field or the
     * value is lost on restore.
     */
    public final static String KEY_MAGID_NAME = "VideoLessonDetails.key_magid_name";
    public final static String KEY_MAGID_ID = "VideoLessonDetails.key_magid_id";
    public final static String KEY_MASECHET_NAME = "VideoLessonDetails.key_masechet_name";
    public final static String KEY_MASECHET_ID = "VideoLessonDetails.key_masechet_id";
    public final static String KEY_URL = "VideoLessonDetails.key_url";
    public final static String KEY_PLAYER_POS = "VideoLessonDetails.key_player_pos";
    public final static String KEY_PLAYER_ON_PAUSE = "VideoLessonDetails.key_player_on_pause";
    public final static String KEY_AUTO_PLAY = "VideoLessonDetails.key_auto_play";
    public final static String KEY_PAGE_NUM = "VideoLessonDetails.key_page_num";
    public final static String KEY_SPEED_FACTOR = "VideoLessonDetails.key_speed_factor";
    public final static String KEY_LANGUAGE = "VideoLessonDetails.key_language";
    public final static String KEY_BASE_URL = "VideoLessonDetails.key_base_url";
    public final static String KEY_ID = "VideoLessonDetails,key_id";
    public final static String KEY_ADDITIONAL_SUFFIX = "VideoLessonDetails.key_additional_suffix";
    public final static String KEY_FILE_NAME = "VideoLessonDetails.key_file_name";

    /**
     * Defaults: id -1, position 0, no URL, auto-play on, speed 1.0, empty strings for the URL
     * parts.
     */
    public VideoLessonDetails() {
        id = -1;
        playerPos = 0;
        videoUrl = null;
        videoGotResetInPauseState = false;
        shouldAutoPlay = true;
        playSpeed = new PlaySpeed(1.0F);
        language = "";
        audioBaseUrl = "";
        additionalSuffix = "";
        fileName = "";
    }

    /**
     * The fields declared in this class keep Java defaults here: id 0, playSpeed and the strings
     * null, shouldAutoPlay false.
     */
    public VideoLessonDetails(int magidId, int masechetId, int page) {
        super(magidId, masechetId, page);
    }

    /**
     * Copies identity and URL parts from the Lesson; videoUrl and playSpeed stay null and
     * shouldAutoPlay stays false.
     */
    public VideoLessonDetails(Lesson lesson, String masechet, int page) {
        super(lesson.magidShiorId, lesson.masechtId, page);
        this.id = lesson.id;
        this.masechet = masechet;
        this.magid = lesson.magidShior;
        this.language = lesson.language;
        this.fileName = lesson.fileName;
        this.additionalSuffix = lesson.additionlSuffix;
        this.audioBaseUrl = lesson.audioBaseUrl;
    }

    /**
     * Missing keys fall back to defaults: id and both ids -1, page 0, position 0, auto-play true,
     * the default speed factor and empty strings.
     */
    public VideoLessonDetails(Bundle b){
        id = b.getInt(KEY_ID, -1);
        magid = b.getString(KEY_MAGID_NAME, "");
        magidId = b.getInt(KEY_MAGID_ID, -1);
        masechet = b.getString(KEY_MASECHET_NAME, "");
        masechetId = b.getInt(KEY_MASECHET_ID, -1);
        zeroBasedPageNum = b.getInt(KEY_PAGE_NUM, 0);
        playerPos = b.getLong(KEY_PLAYER_POS, 0);
        // A negative saved position is clamped to 0 so playback never starts before the beginning.
        if (playerPos < 0)
            playerPos = 0;
        // No default is given here, so a Bundle without a URL leaves videoUrl null.
        videoUrl = b.getString(KEY_URL);
        videoGotResetInPauseState = b.getBoolean(KEY_PLAYER_ON_PAUSE, false);
        shouldAutoPlay = b.getBoolean(KEY_AUTO_PLAY, true);
        float speedFactor = b.getFloat(KEY_SPEED_FACTOR, PlaySpeed.DEFAULT_SPEED_FACTOR);
        playSpeed = new PlaySpeed(speedFactor);
        language = b.getString(KEY_LANGUAGE, "");
        audioBaseUrl = b.getString(KEY_BASE_URL, "");
        additionalSuffix = b.getString(KEY_ADDITIONAL_SUFFIX, "");
        fileName = b.getString(KEY_FILE_NAME, "");
    }

    public void marshall(Bundle b) {
        b.putInt(KEY_ID, id);
        b.putInt(KEY_MAGID_ID, magidId);
        b.putString(KEY_MAGID_NAME, magid);
        b.putInt(KEY_MASECHET_ID, masechetId);
        b.putString(KEY_MASECHET_NAME, masechet);
        b.putInt(KEY_PAGE_NUM, zeroBasedPageNum);
        b.putString(KEY_URL, videoUrl);
        b.putLong(KEY_PLAYER_POS, playerPos);
        b.putBoolean(KEY_PLAYER_ON_PAUSE, videoGotResetInPauseState);
        b.putBoolean(KEY_AUTO_PLAY, shouldAutoPlay);
        // A null playSpeed is saved as the default factor, so restoring always yields a non-null
        // PlaySpeed.
        b.putFloat(KEY_SPEED_FACTOR, playSpeed != null ? playSpeed.getSpeedFactor() : PlaySpeed.DEFAULT_SPEED_FACTOR);
        b.putString(KEY_LANGUAGE, language);
        b.putString(KEY_BASE_URL, audioBaseUrl);
        b.putString(KEY_ADDITIONAL_SUFFIX, additionalSuffix);
        b.putString(KEY_FILE_NAME, fileName);
    }

    @Override
    public String getType() { return "video"; }

    /**
     * Compares only magid, masechet and page ids; id, URL and player state are ignored.
     */
    public boolean match(int magidIdInput, int masechetIdInput,
            int zeroBasedPageNumInput) {
        return (magidId == magidIdInput && masechetId == masechetIdInput &&
                zeroBasedPageNum == zeroBasedPageNumInput);
    }

    /**
     * Only identity and URL parts go into the Lesson; position, speed and auto-play are not kept,
     * and the type is always "video".
     */
    public Lesson asLesson() {
        return new Lesson(id, masechetId, magid, language, additionalSuffix, audioBaseUrl, magidId, fileName, "video");
    }

    public String getWebLinkToShare() {
        // videoUrl must be non-null here. A value starting with "http" is returned as is, and
        // anything else is replaced by the built link.
        return videoUrl.startsWith("http")? videoUrl : webUrlForLesson();
    }

    private String webUrlForLesson() {
        StringBuilder url = new StringBuilder(audioBaseUrl);

        // The number in the file name is the zero-based page plus 2. Numbers below 10 get
        // additionalSuffix, numbers 10 to 99 get "0" only when the suffix is "00", and larger ones
        // get nothing. With base "B/" and suffix "00", pages 3, 20 and 150 give "B/005.mp4",
        // "B/022.mp4" and "B/152.mp4".
        int yomi = zeroBasedPageNum + 2;
        if (yomi < 10) {
            url.append(additionalSuffix);
        } else if (yomi < 100) {
            url.append(additionalSuffix.equals("00")? "0" : "");
        }
        url.append(yomi).append(".mp4");
        String result = url.toString();
        // Removes every space from the whole link, including any inside audioBaseUrl.
        result = result.replace(" ", "");
        Log.d(TAG, "media web link returned is: " + result);
        return result;
    }
}
