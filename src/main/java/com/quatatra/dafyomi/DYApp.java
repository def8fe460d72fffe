/*
 * Sets up the app process and shares its data. At startup it configures push notifications, reads
 * preferences and page types, deletes old database files when the installed version changes,
 * rewrites two rows of the local database and starts a background data-load task. Most other
 * methods are thin wrappers over the static LocalDB, so none of them can run before onCreate
 * assigns it. The class also keeps in-memory Shas text and search caches per page id, and lazily
 * creates one Volley queue, one OkHttp client and one page mapping. It builds lesson media URLs
 * from stored base URLs and keeps forum login data in the default shared preferences.
 */
package com.quatatra.dafyomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.Toast;

import com.fennolio.amilib.json.JsonTask;
import com.fennolio.amilib.json.interfaces.JsonResponseCallback;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.LocalDB;
import com.quatatra.dafyomi.data.MapLesson;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.Note;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.data.ShasPageTexts;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.dataTasks.AppDataLoadTask;
import com.quatatra.dafyomi.fragments.SearchShasActivity;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.ExtraAppDBHelper;
import com.quatatra.dafyomi.utils.Pref;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class DYApp extends Application {

	private static final String TAG = DYApp.class.getSimpleName();

    /**
     * Preference key for the versionCode seen at the last startup, compared in
     * setDefaultValuesForNewVersion.
     */
    private static final String PREF_VERSION_CHECK = "version_check";
    /**
     * 1000*60*60*48 = 172,800,000 ms, which still fits in an int.
     */
    private static final int FORUM_DATA_VALIDITY_PERIOD_MILSEC = 1000 * 60 * 60 * 48; //48 hours
    /**
     * Id of the first of the two rows rewritten by fixMasechtotDB, with 37 as the second. get
     * clamps ids to it and the media-link methods use it plus one as a threshold.
     */
    private static final int NIDAH_LOCAL_DB_ID = 36;


    /* Application wide objects */
    private MasechtotPageMapping masechtotPageMapping;
    /**
     * General page texts keyed by page id, for page types other than 3 and 4. Like the other
     * caches here, it is held only in memory for the life of the process.
     */
    private SparseArray<ShasPageTexts> shasPageTextsPerId;
    /**
     * Page type 3 texts.
     */
    private SparseArray<ShasPageTexts> shasPageDottedTextPerId;
    /**
     * Page type 4 texts.
     */
    private SparseArray<ShasPageTexts> shasPageDeficientTextPerId;
    /**
     * One search object per page id. A later put for the same page replaces the earlier one.
     */
    private SparseArray<SearchShasActivity.SearchObject> searchObjectPerId;
    private ExtraAppDBHelper extraAppDBHelper;
    private RequestQueue volleyReqQueue;
    private OkHttpClient okHttpClient;
    private AppDataLoadTask appDataLoadTask;
    /**
     * Static so the static helpers can use it without an instance. It is null until onCreate
     * assigns it, and any wrapper called before then throws NullPointerException.
     */
    private static LocalDB DAF_YOMI_INNER_DB;


	@Override
	public void onCreate() {
		super.onCreate();

        // Push setup comes first in onCreate.
        Batch.setConfig(new Config(getString(R.string.batch_api_prod_key)));
        registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
        Batch.Push.setSmallIconResourceId(R.drawable.logo);

        // Pref must be initialised before setDefaultValuesForNewVersion, which reads and writes
        // through it.
        Pref.init(this);
        PlaySpeed.updateDefaultByUserPref(this, PreferenceManager.getDefaultSharedPreferences(this));
        ShasPageTypes.init(this);

        // Runs before LocalDB and ExtraAppDBHelper are constructed, so any database file it
        // deletes is gone before those helpers are created.
        setDefaultValuesForNewVersion();

        DAF_YOMI_INNER_DB = new LocalDB(this);

        // Needs DAF_YOMI_INNER_DB from the line above. It runs on every launch, not only after an
        // upgrade.
        fixMasechtotDB();

        Log.d(TAG, "Done getting the Dafyomi");

        extraAppDBHelper = new ExtraAppDBHelper(this);

        shasPageTextsPerId = new SparseArray<>();
        shasPageDottedTextPerId = new SparseArray<>();
        shasPageDeficientTextPerId = new SparseArray<>();
        searchObjectPerId = new SparseArray<>();

        // A nonzero FLAG_DEBUGGABLE bit marks a debuggable build. Only such builds turn on WebView
        // content debugging.
        final boolean DEBUGGABLE = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (DEBUGGABLE) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Started last, after the caches and helpers above exist. onTerminate stops it.
        appDataLoadTask = new AppDataLoadTask(this);
        appDataLoadTask.start();
    }

    /**
     * Compares the installed versionCode with the value stored under PREF_VERSION_CHECK. On any
     * difference it stores the new code, and if the saved value is below 6 it also deletes two
     * database files. Example: saved 5 and current 7 stores 7 and deletes both files, while saved
     * 7 and current 7 does nothing. A saved -1 also counts as below 6.
     */
    private void setDefaultValuesForNewVersion() {
        Log.d(TAG, "Set Default Values");

        // Set flag if it's a different (or first) version of the program
        int currVersion = -1;
        // If the lookup throws, currVersion stays -1 and -1 is what gets stored.
        try {
            currVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            Log.d(TAG, "currVersion=" + currVersion);
        } catch (Exception e) {

        }
        int savedVersion = Pref.getPrefInt(PREF_VERSION_CHECK);
        Log.d(TAG, "savedVersion=" + savedVersion);
        if (-1 == savedVersion || savedVersion != currVersion) {
            Pref.setPrefInt(PREF_VERSION_CHECK, currVersion);

            if (savedVersion < 6) {
                // Upgrade from an old version: drop the dictionary and masechtot databases
                getDatabasePath("dictDB").delete();
                getDatabasePath("masechtotDB").delete();
            }
        }
    }

    /**
     * Re-inserts the Meilah and Nidah rows into the local DB with ids 36 and 37.
     */
    private void fixMasechtotDB() {

        // Deleting first means the two inserts below replace whatever rows had these ids.
        DAF_YOMI_INNER_DB.delete(NIDAH_LOCAL_DB_ID);
        DAF_YOMI_INNER_DB.delete(NIDAH_LOCAL_DB_ID + 1);
        MashechtotRow meilahRow = new MashechtotRow(NIDAH_LOCAL_DB_ID, "מעילה", "Meilah", "36", "5192", "ב");
        MashechtotRow nidahRow = new MashechtotRow(NIDAH_LOCAL_DB_ID + 1, "נידה", "Nidah", "72", "5264", "א");
        DAF_YOMI_INNER_DB.insert(meilahRow);
        DAF_YOMI_INNER_DB.insert(nidahRow);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops the loader started at the end of onCreate.
        appDataLoadTask.stopTask();
    }

    public ExtraAppDBHelper getExtraAppDBHelper() {
        return extraAppDBHelper;
    }

    public static void delete(int id){
        DAF_YOMI_INNER_DB.delete(id);
    }

    public static MashechtotRow get(int id){
        // Ids above 36 are clamped to 36, the last row, which is Nidah's.
        if (id>NIDAH_LOCAL_DB_ID){
            id = NIDAH_LOCAL_DB_ID;
        }
        // Ids of 36 or less, including zero and negative ids, are passed through unchanged.
        return DAF_YOMI_INNER_DB.get(id);
    }

    public static ArrayList<MashechtotRow> getAll(){
        return DAF_YOMI_INNER_DB.getAll();
    }

    public static void addLessons(ArrayList<Lesson> List){
        DAF_YOMI_INNER_DB.insertLessons(List);
    }

    public static ArrayList<Lesson> getLessonsForMassechet(int id){
        return DAF_YOMI_INNER_DB.getLessonsForMassechet(id);
    }

    public void insertNote(String date, String registerName, String note, String noteTitle){
        DAF_YOMI_INNER_DB.insertNote(date, registerName, note, noteTitle);
    }

    public void insertCheck(String massechet, String daf, String registerName){
        DAF_YOMI_INNER_DB.insertCheck(massechet, daf, registerName);
    }

    public void deleteNote(String massechet, String daf, String registerName){
        DAF_YOMI_INNER_DB.deleteNote(massechet, daf, registerName);
    }

    public void deleteCheck(String massechet, String daf, String registerName){
        DAF_YOMI_INNER_DB.deleteCheck(massechet, daf, registerName);
    }

    public ArrayList<Note> getNotesSinceDay(int day, int month, int year, int includeCount){
        // The arguments are reordered to year, month, day for LocalDB, while callers pass day
        // first.
        return DAF_YOMI_INNER_DB.getNotesSinceDay(year, month, day, includeCount);
    }

    public ArrayList<Note> getChecksSinceDay(int day, int month, int year, int includeCount){
        // Same reordering as getNotesSinceDay: day, month, year in and year, month, day out.
        return DAF_YOMI_INNER_DB.getChecksSinceDay(year, month, day, includeCount);
    }

    /**
     * Builds a JsonTask that parses the response into a MapLesson array and reports to listener,
     * then executes it. The URL passes through urlFormatByPlatform twice, once here and again in
     * the constructor call.
     */
    public static void fetchLessonsMap(JsonResponseCallback<MapLesson[]> listener){

        final String fullUrl = "https://app.lessons.example/mobile/jsonservice.ashx?lesson=1";

        String url = CompatUtils.urlFormatByPlatform(fullUrl);

        JsonTask<MapLesson[]> jsonTask = new JsonTask<>(CompatUtils.urlFormatByPlatform(url), MapLesson[].class, listener);

        jsonTask.execute();
    }

    /**
     * Builds the MP3 link for one daf from the lesson rows stored for the given megid and masechet
     * indexes. It returns null when there are no rows or no audio row. currDaf is raised by 2,
     * then padded using the first row's additionlSuffix: the whole suffix below 10, a single "0"
     * from 10 to 99 only when the suffix is "00", and nothing from 100 up. Example: currDaf 5 with
     * suffix "00" gives base+"00"+"7.mp3", that is "...007.mp3".
     */
    public String getLessonMP3Link(int indexOfMegid, int indexOfMasechet, int currDaf){

        // Masechet indexes after Nidah are looked up as 40
        if (indexOfMasechet >= NIDAH_LOCAL_DB_ID+1){
            indexOfMasechet = 40;
        }

        ArrayList<Lesson> list = DAF_YOMI_INNER_DB.getFullLessonForMagid(indexOfMegid, indexOfMasechet);

        // The offset of 2 is applied only when rows exist.
        if ( list.size() > 0 ) {
            currDaf+=2;
            Lesson currLesson = list.get(0);
            //if it's an audio lesson
            if (currLesson.type.equalsIgnoreCase("audio")) {

                StringBuilder mediaLink = new StringBuilder(currLesson.audioBaseUrl);
                if (currDaf < 10) {
                    mediaLink.append(currLesson.additionlSuffix);
                }
                else if (currDaf < 100) {
                    mediaLink.append(currLesson.additionlSuffix.equals("00") ? "0" : "");
                }

                mediaLink.append(currDaf + ".mp3");

                // Spaces are removed anywhere in the link, including inside the base URL.
                String finalUrl = mediaLink.toString().replace(" ", "");
                Log.d(TAG, "media link returned is: " + finalUrl);
                return finalUrl;

            } else if (list.size() > 1) {
                for (Lesson lesson : list) {
                    if (lesson.type.equalsIgnoreCase("audio")) {

                        StringBuilder mediaLink = new StringBuilder(lesson.audioBaseUrl);
                        if (currDaf < 10) {
                            mediaLink.append(currLesson.additionlSuffix);
                        }
                        else if (currDaf < 100) {
                            mediaLink.append(currLesson.additionlSuffix.equals("00") ? "0" : "");
                        }

                        mediaLink.append(currDaf + ".mp3");

                        String finalUrl = mediaLink.toString().replace(" ", "");
                        Log.d(TAG, "media link returned is: " + finalUrl);
                        return finalUrl;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Built the same way as getLessonMP3Link, but it matches type video and ends in .mp4, with the
     * base still read from audioBaseUrl. Example: currDaf 97 becomes 99, and with suffix "00" that
     * gives "...099.mp4".
     */
    public String getLessonMP4Link(int indexOfMegid, int indexOfMasechet, int currDaf){

        // Masechet indexes after Nidah are looked up as 40
        if (indexOfMasechet >= NIDAH_LOCAL_DB_ID+1){
            indexOfMasechet = 40;
        }

        ArrayList<Lesson> list = DAF_YOMI_INNER_DB.getFullLessonForMagid(indexOfMegid, indexOfMasechet);

        if ( list.size() > 0 ) {
            currDaf+=2;
            Lesson currLesson = list.get(0);
            //if it's a video lesson
            if (currLesson.type.equalsIgnoreCase("video")) {

                StringBuilder mediaLink = new StringBuilder(currLesson.audioBaseUrl);
                if (currDaf < 10) {
                    mediaLink.append(currLesson.additionlSuffix);
                }
                else if (currDaf < 100) {
                    mediaLink.append(currLesson.additionlSuffix.equals("00") ? "0" : "");
                }

                mediaLink.append(currDaf + ".mp4");

                String finalUrl = mediaLink.toString().replace(" ", "");
                Log.d(TAG, "media link returned is: " + finalUrl);
                return finalUrl;

            } else if (list.size() > 1) {
                for (Lesson lesson : list) {
                    if (lesson.type.equalsIgnoreCase("video")) {

                        StringBuilder mediaLink = new StringBuilder(lesson.audioBaseUrl);
                        if (currDaf < 10) {
                            mediaLink.append(currLesson.additionlSuffix);
                        }
                        else if (currDaf < 100) {
                            mediaLink.append(currLesson.additionlSuffix.equals("00") ? "0" : "");
                        }

                        mediaLink.append(currDaf + ".mp4");

                        String finalUrl = mediaLink.toString().replace(" ", "");
                        Log.d(TAG, "media link returned is: " + finalUrl);
                        return finalUrl;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the megid list without video-only entries. A row whose language contains the video
     * marker is kept only when no other row shares its magidShiorId. Any other row with that id
     * whose language contains the audio marker gets "+וידאו" appended, which changes the Lesson
     * objects returned by getMegidim.
     */
    public static ArrayList<Lesson> getMegidimOnlyAudio() {
        ArrayList<Lesson> list = DAF_YOMI_INNER_DB.getMegidim();
        ArrayList<Lesson> result = new ArrayList<>();

        // The flags are computed before the main loop, so text appended below never changes which
        // rows count as video.
        boolean[] isVideo = new boolean[list.size()];
        for (int i = 0; i < list.size(); i++) {
            isVideo[i] = list.get(i).language.contains("וידאו");
        }

        for (int i = 0; i < list.size(); i++) {
            Lesson tmpLesson = list.get(i);

            if ( isVideo[i] ) {
                boolean isUnique = true;
                int currMagidShiorId = tmpLesson.magidShiorId;

                for (int j = 0; j < list.size(); j++) {
                    Lesson nestedLesson = list.get(j);

                    // The != test skips only the same object, so two distinct video rows with
                    // equal ids disqualify each other and neither is kept. An audio row gets the
                    // suffix once for each video row that shares its id.
                    if ( (nestedLesson != tmpLesson) && (currMagidShiorId == nestedLesson.magidShiorId) ) {
                        isUnique = false;

                        if ( nestedLesson.language.contains("שמע") ) {
                            nestedLesson.language += "+וידאו";
                        }
                    }
                }
                if (isUnique) {
                    result.add(tmpLesson);
                }
            } else {
                result.add(tmpLesson);
            }

        }

        return result;
    }

    public static ArrayList<Lesson> getFullLessonForMagid(int magidID, int massechetID) {
        return DAF_YOMI_INNER_DB.getFullLessonForMagid(magidID, massechetID);
    }

    /**
     * Drops duplicates and keeps first-seen order. contains relies on MashechtotRow's equals and
     * rescans the result for every row.
     */
    public static ArrayList<MashechtotRow> getMasechtotForMagid(int magidID) {
        ArrayList<MashechtotRow> list = DAF_YOMI_INNER_DB.getMasechtotForMegid(magidID);
        ArrayList<MashechtotRow> result = new ArrayList<>();

        for ( MashechtotRow row : list ) {
            if ( !result.contains(row)) {
                result.add(row);
            }
        }

        return result;
    }

    /**
     * When context is an Activity that is not finishing, shows a non-cancelable dialog with one
     * close button wired to listener. A finishing Activity gets nothing, any other context gets a
     * short toast, and a null context gets nothing.
     */
    public static void showErrorDialog(String err, Context context, DialogInterface.OnClickListener listener){
        if (null != context){
            if (context instanceof Activity) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(err)
                        .setTitle(R.string.error).setCancelable(false)
                        .setNeutralButton(R.string.close, listener);
                AlertDialog dialog = builder.create();
                if (!((Activity) context).isFinishing()) {
                    dialog.show();
                }
            }
            else{
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Built from getAll on the first call and reused afterwards, so later changes to the local DB
     * are not reflected in it.
     */
    public MasechtotPageMapping getMasechtotPageMapping(){
        if (null == masechtotPageMapping){
            masechtotPageMapping = MasechtotPageMapping.build(getAll());
        }
        return masechtotPageMapping;
    }

    // Page type 3 is the dotted text, 4 the deficient text
    public void addTextsForShasPage(ShasPageTexts texts, int newPageId, int pageTypeId){
        // Any type other than 3 or 4, unknown ones included, goes to the general cache. A put for
        // an existing page id replaces its texts.
        Log.d(TAG, "Adding new texts for page: " + newPageId);

        if (pageTypeId == 3) {
            shasPageDottedTextPerId.put(newPageId, texts);
        } else if (pageTypeId == 4) {
            shasPageDeficientTextPerId.put(newPageId, texts);
        } else {
            shasPageTextsPerId.put(newPageId, texts);
        }
    }

    /**
     * Uses the same type routing as addTextsForShasPage. Returns null when nothing was added for
     * that page and type.
     */
    public ShasPageTexts getTextsForShasPage(int pageId, int pageTypeId){
        Log.d(TAG, "Retrieving texts for page: " + pageId);

        if (pageTypeId == 3) {
            return shasPageDottedTextPerId.get(pageId);
        } else if (pageTypeId == 4) {
            return shasPageDeficientTextPerId.get(pageId);
        } else {
            return shasPageTextsPerId.get(pageId);
        }
    }

    public void addSearchObjectForShasPage(SearchShasActivity.SearchObject searchObject, int pageId){
        // searchObject must be non-null, because its phrase is read for this log before it is
        // stored.
        Log.d(TAG, String.format("Adding text to mark %s for page %d", searchObject.searchPhrase, pageId));
        searchObjectPerId.put(pageId, searchObject);
    }

    public SearchShasActivity.SearchObject getSearchObjectForShasPage(int pageId){
        // Null when no search object was stored for pageId.
        return searchObjectPerId.get(pageId);
    }

    /**
     * Created on the first request and then shared by all callers.
     */
    public RequestQueue getVolleyReqQueue(){
        if (null == volleyReqQueue){
            volleyReqQueue = Volley.newRequestQueue(this);
        }
        return volleyReqQueue;
    }

    /**
     * Created on the first call and shared: 5 s to connect and 10 s each for writes and reads.
     */
    public OkHttpClient getOkHttpClient(){
        if (null == okHttpClient){
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Returns the stored forum name only while it is under 48 hours old. Otherwise it clears the
     * name and returns null. With no stored time, the default is now plus 48 hours, so the
     * difference is negative and the stored name, possibly null, is returned. Example: a name
     * saved 50 hours ago is cleared.
     */
    public String getForumUserName(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long cur = System.currentTimeMillis();
        long savedTime = prefs.getLong("forumunametime", cur + FORUM_DATA_VALIDITY_PERIOD_MILSEC);
        if (cur - savedTime < FORUM_DATA_VALIDITY_PERIOD_MILSEC){
            return prefs.getString("forumuname", null );
        }
        else{
            // Only the name is cleared. The old timestamp stays, so later calls keep taking this
            // branch until setForumUserName writes a new time.
            prefs.edit().putString("forumuname", null).apply();
        }

        return null;
    }

    /**
     * Stores the current time along with the name, which restarts the 48-hour window even when val
     * is null.
     */
    public void setForumUserName(String val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long cur = System.currentTimeMillis();
        prefs.edit().putLong("forumunametime", cur).putString("forumuname", val).apply();
    }

    /**
     * Unlike the name, this value has no expiry.
     */
    public String getForumUserExtra(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString("forumuextrato", null );
    }

    public void setForumUserExtra(String val){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putString("forumuextrato", val).apply();
    }

    /**
     * Clearing the name this way also writes a fresh timestamp.
     */
    public void clearForumMetaData(){
        setForumUserName(null);
        setForumUserExtra(null);
    }

    public void setSkipForumLoginPageState(boolean isChecked){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("skipforumlipa", isChecked).apply();
    }

    /**
     * Defaults to false when setSkipForumLoginPageState has never been called.
     */
    public boolean getSkipForumLoginPageState(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("skipforumlipa", false);
    }

    /**
     * Page notes are stored in LocalDB, keyed by page id.
     */
    public static String getShasNote(int pageId) {
        return DAF_YOMI_INNER_DB.getShasNote(pageId);
    }

    public static void setShasNote(int pageId, String note) {
        DAF_YOMI_INNER_DB.insertShasNote(pageId, note);
    }

    public static void deleteShasNote(int pageId) {
        DAF_YOMI_INNER_DB.deleteShasNote(pageId);
    }
}
