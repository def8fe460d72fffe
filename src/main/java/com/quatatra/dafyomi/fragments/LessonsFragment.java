/*
 * Lets the user pick a lesson from masechet, page and magid lists held in a child lists fragment,
 * and plays it in an audio or video player fragment in its own container. Selections from the
 * lists arrive in onAnyMagidMasehetDafInfoGotSelected. A full selection plays. A partial one may
 * fetch lessons on the data task's background thread, whose callback fills currentLessons and sets
 * the list selection. selectedParams follows the lists and survives recreation, while
 * playingParams and playingLesson describe what the player holds and decide whether a selection or
 * a save event concerns it. The lists act only once their view reports ready.
 */
package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.SavedLessonServiceWrapper;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.LessonDetails;
import com.quatatra.dafyomi.data.Masecht;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.data.VideoLessonDetails;
import com.quatatra.dafyomi.dataTasks.LessonsDataHandlerThreadTask;
import com.quatatra.dafyomi.dataTasks.LessonsDataHandlerThreadTask.LessonParams;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lessons screen: choose a lesson by masechet, page and magid (or by magid, masechet and page)
 * and play it, audio in {@link LessonPlayerFragment} or video in {@link VideoFragment}.
 * Opens on the saved lesson it is started with, or else on the bookmarked lesson.
 */
public class LessonsFragment extends BasePlayerCustomerActivity implements
        MasehetPageAndMagidListsFragment.DataController, LessonsDataHandlerThreadTask.Callback,
        VideoFragment.IVideoFragmentListener, SavedLessonServiceWrapper.StateListener {

    private static final String TAG = LessonsFragment.class.getSimpleName();

    /** Gson JSON of the {@link SavedLesson} to open with (see SavedListActivity) */
    public static final String EXTRA_SAVED_LESSON_JSON = "com.quatatra.dafyomi.fragments.lessonsfragment.eldajson";

    /**
     * Saved state keys: the selection as LessonParams JSON, and the chosen sort.
     */
    private static final String KEY_SELECTED_PARAMS = "LessonsFragment.KEY_SELECTED_PARAMS";
    private static final String KEY_SORT_BY_MAGID = "LessonsFragment.KEY_SORT_BY_MAGID";
    /**
     * Id of the one menu item this screen adds, checked in onOptionsItemSelected.
     */
    private static final int MENU_ITEM_SAVED_LESSONS_ID = 1;

    private MasehetPageAndMagidListsFragment listsFragment;
    /**
     * Set once the lists fragment reports its views ready; until then presentLessons and
     * refreshLists do nothing.
     */
    private boolean listsViewReady;
    private ProgressBar waitIndicator;
    private boolean sortByMagid;

    private LessonsDataHandlerThreadTask lessonsDataTask;
    private Handler lessonsDataTaskHandler;
    /**
     * Lessons of the last fetch; the lists read them through getCurrentLessons, and lessonFor
     * searches them first.
     */
    private ArrayList<Lesson> currentLessons;

    // page values here are zero-based page indices, as in LessonParams
    private LessonParams initialParams;
    /**
     * What the lists last reported, changed field by field and written to the saved state in
     * onSaveInstanceState.
     */
    private LessonParams selectedParams;
    /**
     * What the player was given; removePlayer resets it, so choosing the same lesson again plays
     * it again.
     */
    private LessonParams playingParams;
    /**
     * The Lesson handed to the player, used when saving it or passing a video lesson to the Shas
     * screen.
     */
    private Lesson playingLesson;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.lessons_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.lessons;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentLessons = new ArrayList<>();
        selectedParams = LessonParams.noParams();
        playingParams = LessonParams.noParams();
        // Only applied once the lists report ready, in onMasehetDafMagidListsViewReady.
        initialParams = initialLessonParams(savedInstanceState);
        // With no saved state the screen starts in the masechet sort.
        sortByMagid = savedInstanceState != null && savedInstanceState.getBoolean(KEY_SORT_BY_MAGID);

        waitIndicator = findViewById(R.id.lessons_screen_wait_indicator);
        // bind the player service now, so it is connected when a player asks for it
        getService();

        RadioGroup sortGroup = findViewById(R.id.lessons_screen_sort_group);
        sortGroup.check(sortByMagid ? R.id.lessons_screen_sort_by_magid : R.id.lessons_screen_sort_by_masehet);
        sortGroup.setOnCheckedChangeListener((group, checkedId) -> {
            boolean byMagid = checkedId == R.id.lessons_screen_sort_by_magid;
            // restoring the views' state checks the same button again
            if (byMagid != sortByMagid) {
                sortByMagid = byMagid;
                presentLessons(selectedParams);
            }
        });

        // lessons are fetched on the task's own thread; calls are posted to its looper, which runs
        // them only once the task made its handler
        lessonsDataTask = new LessonsDataHandlerThreadTask();
        lessonsDataTask.start();
        // The callback is set before any fetch is posted; onDestroy clears it again.
        lessonsDataTask.setCallback(this);
        // Each fetch, and the final reset and quit, are posted through this handler, so they run
        // in order on the task's thread.
        lessonsDataTaskHandler = new Handler(lessonsDataTask.getLooper());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // A new lists fragment is made only on a first creation; after recreation the fragment
        // manager has restored it, and it is looked up by its container.
        if (savedInstanceState == null) {
            listsFragment = new MasehetPageAndMagidListsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.lessons_screen_lists_container, listsFragment)
                    .commit();
        } else {
            listsFragment = (MasehetPageAndMagidListsFragment) fragmentManager.findFragmentById(R.id.lessons_screen_lists_container);
            // players are built with their lesson and listener in fields, which a recreation
            // loses, so the restored selection builds a new one
            Fragment oldPlayer = fragmentManager.findFragmentById(R.id.lessons_screen_player_container);
            if (oldPlayer != null) {
                // commitNow removes the old player at once, before the restored selection can
                // place a new one.
                fragmentManager.beginTransaction().remove(oldPlayer).commitNow();
            }
        }
    }

    /**
     * The selection to open with: the one kept in the saved state, the saved lesson the screen was
     * started with, or the bookmarked lesson when the user keeps the last position.
     */
    private LessonParams initialLessonParams(Bundle savedInstanceState) {
        // Saved state comes before the intent and the bookmark, so a rotation keeps the user's
        // current selection rather than the starting lesson.
        if (savedInstanceState != null && savedInstanceState.getString(KEY_SELECTED_PARAMS) != null) {
            return LessonParams.fromJsonString(savedInstanceState.getString(KEY_SELECTED_PARAMS));
        }

        // With neither a saved lesson nor a valid bookmark, the screen opens with no selection.
        LessonParams params = LessonParams.noParams();
        String savedLessonJson = getIntent().getStringExtra(EXTRA_SAVED_LESSON_JSON);
        if (savedLessonJson != null) {
            SavedLesson savedLesson = new Gson().fromJson(savedLessonJson, SavedLesson.class);
            params.magidId = savedLesson.magidId;
            params.masehetId = savedLesson.masechtId;
            // e.g. a saved currPage of 5 gives page index 3.
            params.page = savedLesson.currPage - 2; // saved lessons keep the page number
        } else if (isKeepLastPositionOn()) {
            BookmarkedLessonParams bookmark = BookmarkedLessonParams.loadAndBuildFromSharedPref(this);
            // An invalid bookmark leaves the params empty.
            if (bookmark.isValid()) {
                params.magidId = bookmark.magidId;
                params.masehetId = bookmark.masehetId;
                params.page = bookmark.page;
            }
        }
        return params;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered from start to stop, so save and delete events reach the screen only while it
        // is visible.
        SavedLessonServiceWrapper.getInstance().register(this, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SavedLessonServiceWrapper.getInstance().unregister(this, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection the lists last reported, not the playing lesson, is what a recreated
        // screen reopens on.
        outState.putString(KEY_SELECTED_PARAMS, selectedParams.toJsonString());
        outState.putBoolean(KEY_SORT_BY_MAGID, sortByMagid);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared first so a fetch still running finds nothing to call. The reset
        // and quit are posted, so they run after any fetch already queued on the task's thread.
        lessonsDataTask.setCallback(null);
        lessonsDataTaskHandler.post(() -> {
            lessonsDataTask.reset();
            lessonsDataTask.quit();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_SAVED_LESSONS_ID, 0, R.string.saved_items_title_lessons);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens SavedListActivity with the lessons type; other items go to the superclass.
        if (item.getItemId() == MENU_ITEM_SAVED_LESSONS_ID) {
            Intent intent = new Intent(this, SavedListActivity.class);
            intent.putExtra(SavedListActivity.EXTRA_TYPE_KEY, SavedListActivity.EXTRA_TYPE_LESSONS);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Current lessons the lists show magidim by */
    public ArrayList<Lesson> getCurrentLessons() {
        // Returns the list itself, not a copy; each fetch answer replaces it rather than changing
        // it.
        return currentLessons;
    }

    public void showWaitingIndicator() {
        waitIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismissWaitingIndicator() {
        waitIndicator.setVisibility(View.GONE);
    }

    private boolean isKeepLastPositionOn() {
        // Off by default: with no stored setting, no bookmark is read or written.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_last_pos_key), false);
    }

    private boolean isAutoPlayOn() {
        // On by default.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.settings_auto_play_lesson_key), true);
    }

    // ------------------------------------------------------------------ lists

    /**
     * Reset the lists by the current sort and show the given lesson in them (only a full
     * masechet, page and magid selection is shown; anything else shows the lists from their start).
     */
    private void presentLessons(LessonParams params) {
        // Before the lists view is ready there is nothing to reset;
        // onMasehetDafMagidListsViewReady calls this again with the initial params.
        if (!listsViewReady) {
            return;
        }

        if (sortByMagid) {
            listsFragment.setSortByMagid();
        } else {
            listsFragment.setSortByMasehet();
        }

        // A full selection is fetched so its magidim and lesson come with it. Otherwise the magid
        // sort fetches the full magidim list, and the masechet sort just clears the lists to their
        // start with no fetch.
        if (params.hasMasehetMagidAndPageSet()) {
            fetchLessons(params);
        } else if (sortByMagid) {
            fetchLessons(LessonParams.noParams());
        } else {
            listsFragment.setMasehetAndDafAndMagidSelectedById(LessonParams.NO_MASEHET, LessonParams.NO_PAGE, LessonParams.NO_MAGID);
        }
    }

    private void fetchLessons(LessonParams params) {
        // The loader shows and the lists stay disabled until onLessonsDataReady or
        // onLessonsQueryError turns them back on.
        showFragmentLoader();
        listsFragment.disableUI();

        // A copy made through JSON, so later changes to selectedParams on this thread do not reach
        // the fetch that runs on the task's thread.
        final LessonParams paramsToFetch = LessonParams.fromJsonString(params.toJsonString());
        // The sort is read now, so a sort change before the posted fetch runs does not change
        // which query it makes.
        final boolean fetchByMagid = sortByMagid;
        lessonsDataTaskHandler.post(() -> {
            if (fetchByMagid) {
                lessonsDataTask.fetchLessonsForSortByMagid(LessonsFragment.this, paramsToFetch);
            } else {
                lessonsDataTask.fetchLessonsForSortByMasehet(LessonsFragment.this, paramsToFetch);
            }
        });
    }

    private void refreshLists() {
        if (listsViewReady) {
            listsFragment.refresh();
        }
    }

    @Override
    public void onLessonsDataReady(ArrayList<Lesson> lessons, int masehetId, int page, int magidId) {
        // The answer can arrive after the screen is destroyed; its views are not touched then.
        if (isDestroyed()) {
            return;
        }
        hideFragmentLoader();
        listsFragment.enableUI();

        // Copied into a new list, which replaces, rather than changes, the one getCurrentLessons
        // handed out before.
        currentLessons = new ArrayList<>(lessons);
        listsFragment.setMasehetAndDafAndMagidSelectedById(masehetId, page, magidId);
    }

    @Override
    public void onLessonsQueryError(int masehetId, int page, int magidId) {
        if (isDestroyed()) {
            return;
        }
        Log.e(TAG, "Could not get lessons for masehet " + masehetId + ", page " + page + " and magid " + magidId);
        hideFragmentLoader();
        listsFragment.enableUI();
        Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMasehetDafMagidListsViewReady() {
        // From here on, presentLessons and refreshLists act; the initial params are shown this
        // once.
        listsViewReady = true;
        presentLessons(initialParams);
    }

    @Override
    public void onAnyMagidMasehetDafInfoGotSelected(int magidShiorId, int masehetId, int pageNumber) {
        // Any of the three may be a NO_ value for a partial selection.
        selectedParams.magidId = magidShiorId;
        selectedParams.masehetId = masehetId;
        // the lists report page numbers, which start at 2
        selectedParams.page = pageNumber != LessonParams.NO_PAGE ? pageNumber - 2 : LessonParams.NO_PAGE;

        // e.g. with masechet 3, magid 7 and page number 5 all set, selectedParams holds page index
        // 3, and the lesson plays unless it is already the one playing.
        if (selectedParams.hasMasehetMagidAndPageSet()) {
            // the lesson already playing is not started again
            if (!playingParams.equals(magidShiorId, masehetId, selectedParams.page) || currentPlayer() == null) {
                playLesson(selectedParams.magidId, selectedParams.masehetId, selectedParams.page);
            }
        } else if (!sortByMagid && masehetId != LessonParams.NO_MASEHET && selectedParams.page != LessonParams.NO_PAGE) {
            // magidim of a page come with their lesson durations on that page
            fetchLessons(selectedParams);
        } else if (sortByMagid && magidShiorId != LessonParams.NO_MAGID && masehetId != LessonParams.NO_MASEHET) {
            // the lists show the pages of the masechet chosen for the magid
            listsFragment.setMasehetAndDafAndMagidSelectedById(masehetId, LessonParams.NO_PAGE, magidShiorId);
        }
    }

    /**
     * The saved lessons queries match the masechet by id only, which is 40 for Nidah as in the
     * lists, so a plain row by the id is used.
     */
    private MashechtotRow masehetRowForQuery(int masehetId) {
        // Only the id is filled; the other row fields are left null.
        return new MashechtotRow(masehetId, null, null, null, null, null);
    }

    @Override
    public boolean isAnyLessonSavedForMagid(int magidId) {
        // Each saved state check answers false while the saved lessons service is not connected;
        // onLessonsDBConnected refreshes the lists once it is.
        return savedLessonDBService != null && savedLessonDBService.getLessonAlreadySavedForMaid(magidId) != null;
    }

    @Override
    public boolean isAnyLessonSavedForMasehet(int masehteId) {
        return savedLessonDBService != null && savedLessonDBService.isMasechtDownloaded(masehetRowForQuery(masehteId));
    }

    @Override
    public boolean isAnyLessonSavedForMasehetAndPage(int masehetId, int pageNumber) {
        return savedLessonDBService != null && savedLessonDBService.hasLessonBeenDownloadedForMasehetAndPage(masehetId, pageNumber);
    }

    @Override
    public boolean isAnyLessonSavedForMasehetAndMagid(int masehetId, int magidId) {
        return savedLessonDBService != null && savedLessonDBService.isMasechtDownloadedForMagid(masehetRowForQuery(masehetId), magidId);
    }

    @Override
    public boolean isLessonSavedForMasehetPageAndMagid(int masehetId, int page, int magid) {
        return savedLessonDBService != null && savedLessonDBService.hasLessonBeenDownloadedForMagidForMasehetAndPage(magid, masehetId, page);
    }

    @Override
    public void onLessonsDBConnected() {
        refreshLists();
    }

    // ------------------------------------------------------------------ player

    private Fragment currentPlayer() {
        // The fragment in the player container, or null when nothing is playing.
        return getSupportFragmentManager().findFragmentById(R.id.lessons_screen_player_container);
    }

    /** The magid's lesson on the masechet, audio first as in the magidim list */
    private Lesson lessonFor(int magidId, int masehetId) {
        // The page is not matched: any lesson by the magid on the masechet from the last fetch is
        // taken, and only then the application's full lesson list for the magid.
        for (Lesson lesson : currentLessons) {
            if (lesson.magidShiorId == magidId && lesson.masechtId == masehetId) {
                return lesson;
            }
        }

        ArrayList<Lesson> magidLessons = DYApp.getFullLessonForMagid(magidId, masehetId);
        for (Lesson lesson : magidLessons) {
            if (!Lesson.TYPE_VIDEO.equalsIgnoreCase(lesson.type)) {
                return lesson;
            }
        }
        // When only video lessons exist, the first one is used; an empty list gives null, which
        // playLesson reports to the user.
        return magidLessons.isEmpty() ? null : magidLessons.get(0);
    }

    /**
     * When the user keeps the last position: the bookmarked position if this is the bookmarked
     * lesson, otherwise this lesson becomes the bookmark, from its start.
     */
    private long positionToResume(int magidId, int masehetId, int page) {
        // With the setting off, playback starts at NO_POSITION and no bookmark is written.
        if (!isKeepLastPositionOn()) {
            return BookmarkedLessonParams.NO_POSITION;
        }

        BookmarkedLessonParams bookmark = BookmarkedLessonParams.loadAndBuildFromSharedPref(this);
        // Same lesson as the bookmark: resume at its stored position.
        if (bookmark.equals(magidId, masehetId, page)) {
            return bookmark.mediaPosition;
        }

        // Otherwise the bookmark is cleared and pointed at this lesson, so the next call for the
        // same lesson finds it equal.
        bookmark.reset();
        bookmark.magidId = magidId;
        bookmark.masehetId = masehetId;
        bookmark.page = page;
        bookmark.storeInSharedPref(this);
        return BookmarkedLessonParams.NO_POSITION;
    }

    private void playLesson(int magidId, int masehetId, int page) {
        Lesson lesson = lessonFor(magidId, masehetId);
        if (lesson == null) {
            Toast.makeText(this, R.string.error_lesson_not_found, Toast.LENGTH_SHORT).show();
            return;
        }

        // Called before the player is built, so choosing a lesson also moves the bookmark to it,
        // even if the video link lookup below fails.
        long startPosition = positionToResume(magidId, masehetId, page);
        // The masechet row is read at index id minus one, e.g. id 3 reads row 2.
        MashechtotRow masehetRow = DYApp.get(masehetId - 1);
        Fragment player;

        // The lesson's type picks the player: video goes to VideoFragment, any other type to the
        // audio player.
        if (Lesson.TYPE_VIDEO.equalsIgnoreCase(lesson.type)) {
            VideoLessonDetails videoLessonDetails = new VideoLessonDetails(lesson, masehetRow.name, page);
            videoLessonDetails.playSpeed = new PlaySpeed();
            videoLessonDetails.playerPos = startPosition;
            videoLessonDetails.shouldAutoPlay = isAutoPlayOn();
            // a saved copy is played before the net one
            Uri savedLessonUri = getLessonSourceUri(magidId, masehetId, page);
            videoLessonDetails.videoUrl = savedLessonUri != null ? savedLessonUri.toString()
                    : ((DYApp) getApplication()).getLessonMP4Link(magidId, masehetId, page);
            // No saved copy and no net link: nothing is played, and the current player and
            // playingParams stay as they were.
            if (videoLessonDetails.videoUrl == null) {
                Toast.makeText(this, R.string.error_lesson_not_found, Toast.LENGTH_SHORT).show();
                return;
            }

            VideoFragment videoFragment = VideoFragment.newInstance(videoLessonDetails, false);
            videoFragment.setListener(this);
            player = videoFragment;
        } else {
            // The start position is narrowed to int for the audio player.
            player = LessonPlayerFragment.newInstance(masehetRow, lesson, page, false, (int) startPosition, true, this);
        }

        // Set only once a player has been built, so a failed lookup leaves the previous lesson as
        // the playing one.
        playingParams.magidId = magidId;
        playingParams.masehetId = masehetId;
        playingParams.page = page;
        playingLesson = lesson;

        dismissWaitingIndicator();
        // may come from a lessons query answering while the screen is stopped
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.lessons_screen_player_container, player)
                .commitAllowingStateLoss();
    }

    private void removePlayer() {
        dismissWaitingIndicator();
        // Cleared so that choosing the same lesson later plays it again.
        playingParams.reset();
        playingLesson = null;

        Fragment player = currentPlayer();
        if (player != null) {
            getSupportFragmentManager().beginTransaction().remove(player).commitAllowingStateLoss();
        }
    }

    /** The same magid's lesson on the next page, or on the first page of the next masechet */
    private LessonParams nextLessonParams(LessonParams current) {
        // Walks the masechtot in list order to find the current one, then steps a page or moves
        // on. e.g. page index 10 in a masechet with 12 page letters gives 11; index 11 moves to
        // index 0 of the next masechet; the last page of the last masechet gives null.
        List<MashechtotRow> rows = DYApp.getAll();
        for (int r = 0; r < rows.size(); r++) {
            Masecht masecht = new Masecht().buildBy(rows.get(r));
            if (masecht.id == current.masehetId) {
                // A copy made through JSON keeps the magid and leaves the current params
                // unchanged.
                LessonParams next = LessonParams.fromJsonString(current.toJsonString());
                if (current.page + 1 < masecht.innerPageLetters.length) {
                    next.page = current.page + 1;
                    return next;
                } else if (r + 1 < rows.size()) {
                    next.masehetId = new Masecht().buildBy(rows.get(r + 1)).id;
                    next.page = 0;
                    return next;
                }
                return null;
            }
        }
        // An unknown masechet id also gives null.
        return null;
    }

    /**
     * Opens the Shas page of the lesson for studying along; the Shas screen takes over the lesson,
     * so this screen is done.
     */
    private void openShasForLesson(int masehetId, int zeroBasedPage, Lesson videoLesson, long videoPosition) {
        Intent intent = new Intent(this, ShasFragment.class);
        // The row is read at index id minus one, as in playLesson.
        intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_MASEHET", DYApp.get(masehetId - 1));
        intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE", zeroBasedPage);
        intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE_PART", 0);
        intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.SHOW_FOR_CURRENT_LESS", true);
        // Only the video path passes a lesson and its play position; the audio path passes null
        // and no position.
        if (videoLesson != null) {
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_LESSON", videoLesson);
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_PLAY_POS", videoPosition);
        }
        startActivity(intent);
        finish();
    }

    /** Let the user share the lesson's link or its file */
    private void shareLesson(final String lessonUrl, final boolean isVideo) {
        // Needs a link and a full playing lesson, since sharing as a file looks up the lesson by
        // playingParams.
        if (lessonUrl == null || !playingParams.hasMasehetMagidAndPageSet()) {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this, R.style.MyCustomAlertDialog)
                .setItems(new CharSequence[]{getText(R.string.share_link), getText(R.string.share_file)}, (dialog, which) -> {
                    // Item 0 is the link and item 1 the file, in the order of the array above.
                    if (which == 0) {
                        shareAudioLessonAsLink(lessonUrl);
                    } else {
                        shareLessonAsFile(lessonUrl, isVideo);
                    }
                })
                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setTitle(R.string.choose_how_to_share).show();
    }

    private void shareLessonAsFile(String lessonUrl, boolean isVideo) {
        // With no saved copy, the lesson is asked for as a cached file, passing the masechet's
        // English name, the magid id and the page.
        Uri savedLessonUri = getLessonSourceUri(playingParams.magidId, playingParams.masehetId, playingParams.page);
        if (savedLessonUri == null) {
            MashechtotRow masehetRow = DYApp.get(playingParams.masehetId - 1);
            askForLessonAsCachedFile(lessonUrl, masehetRow.EnglishName, String.valueOf(playingParams.magidId),
                    playingParams.page, isVideo);
        } else if ("file".equals(savedLessonUri.getScheme())) {
            shareLessonFile(new File(savedLessonUri.getPath()));
        } else {
            shareLessonUri(savedLessonUri, isVideo);
        }
    }

    @Override
    protected void updateUIByDownloadAndCacheBGError() {
        // runOnUiThread shows the toast on the UI thread, whichever thread calls this.
        runOnUiThread(() -> Toast.makeText(LessonsFragment.this, R.string.general_error, Toast.LENGTH_SHORT).show());
    }

    // ------------------------------------------------------------------ audio player callbacks

    @Override
    public void onCurrentPlaybackEnded() {
        Fragment player = currentPlayer();
        // Continues only with auto play on, an audio player showing and a full playing lesson, so
        // video endings stop here.
        if (!isAutoPlayOn() || !(player instanceof LessonPlayerFragment) || !playingParams.hasMasehetMagidAndPageSet()) {
            return;
        }

        LessonParams next = nextLessonParams(playingParams);
        // The same magid on the next page; if no next lesson is found, the chain ends quietly.
        Lesson nextLesson = next != null ? lessonFor(next.magidId, next.masehetId) : null;
        if (nextLesson == null) {
            Log.d(TAG, "No next lesson to continue with");
            return;
        }

        // set before the lists show it, so their selection notice does not start it again
        playingParams = next;
        playingLesson = nextLesson;
        // Moves the bookmark to the next lesson; the returned position is not used.
        positionToResume(next.magidId, next.masehetId, next.page);
        ((LessonPlayerFragment) player).autoPlayNewLesson(DYApp.get(next.masehetId - 1), nextLesson, next.page);
        // With a full selection this fetches the next page's lessons for the lists.
        presentLessons(next);
    }

    @Override
    public void onAudioPlayerExpended() {
        // no show and hide of the player on this screen
    }

    @Override
    public void onAudioPlayerShrank() {
        // no show and hide of the player on this screen
    }

    @Override
    public void onShasButtonClicked() {
        if (playingParams.hasMasehetMagidAndPageSet()) {
            // The audio path sends no video lesson and position 0.
            openShasForLesson(playingParams.masehetId, playingParams.page, null, 0L);
        }
    }

    @Override
    public void playerShouldGetClosed() {
        removePlayer();
    }

    @Override
    public void onShareAudioLessonClicked(String audioUrl) {
        shareLesson(audioUrl, false);
    }

    // ------------------------------------------------------------------ video player callbacks

    @Override
    public void onVideoViewExpended() {
        // no show and hide of the player on this screen
    }

    @Override
    public void onVideoViewShrank() {
        // no show and hide of the player on this screen
    }

    @Override
    public void onFragmentViewShown() {
        // the video controller shows the saved state once it binds the lesson
    }

    @Override
    public void onFragmentViewDestroyed() {
        // nothing kept of the video view
    }

    @Override
    public void onShareVideoClicked() {
        Fragment player = currentPlayer();
        if (player instanceof VideoFragment) {
            // The video player's web link is shared, marked as video.
            shareLesson(((VideoFragment) player).getWebUrl(), true);
        }
    }

    @Override
    public void onSaveLessonRequested() {
        // Saving needs the net link, the playing lesson and a connected saved lessons service;
        // without any of them the video player goes back to its not saved state.
        String videoUrl = ((DYApp) getApplication()).getLessonMP4Link(playingParams.magidId, playingParams.masehetId, playingParams.page);
        if (videoUrl != null && playingLesson != null && savedLessonDBService != null) {
            startAudioLessonDownload(videoUrl, playingLesson, playingParams.page);
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
            Fragment player = currentPlayer();
            if (player instanceof VideoFragment) {
                ((VideoFragment) player).setVideoNotSavedState();
            }
        }
    }

    @Override
    public void updateSaveDeleteIcon() {
        Fragment player = currentPlayer();
        if (player instanceof VideoFragment) {
            // reads the saved state of the lesson again
            ((VideoFragment) player).setVideoIsBeingSavedState();
        }
    }

    @Override
    public void onDeleteLessonClicked() {
        // Acts on the lesson in playingParams.
        deleteLesson(playingParams.magidId, playingParams.masehetId, playingParams.page);
    }

    @Override
    public void onClosePlayerClicked() {
        removePlayer();
    }

    @Override
    public void onPlayerShasBtnClicked(int masechetId, int zeroBasedPageNum) {
        Fragment player = currentPlayer();
        if (player instanceof VideoFragment && playingLesson != null) {
            openShasForLesson(masechetId, zeroBasedPageNum, playingLesson, ((VideoFragment) player).getCurrentPosition());
        }
    }

    @Override
    public void onVideoError() {
        // The player is removed only when the error dialog is answered.
        dismissWaitingIndicator();
        DYApp.showErrorDialog(getString(R.string.cannot_show_chosen_video_lesson), this, (dialog, which) -> removePlayer());
    }

    // ------------------------------------------------------------------ saved lessons events

    @Override
    public void onLessonSaved(LessonDetails lessonDetails) {
        // The lists are refreshed on every save, of any lesson.
        refreshLists();
        Fragment player = currentPlayer();
        // The audio player gets the saved lesson's ids to check for itself; the video player is
        // told only when it plays that lesson.
        if (player instanceof LessonPlayerFragment) {
            ((LessonPlayerFragment) player).setSavedStateForLesson(lessonDetails.magidId, lessonDetails.masechetId, lessonDetails.zeroBasedPageNum);
        } else if (player instanceof VideoFragment && isPlayingLesson(lessonDetails)) {
            ((VideoFragment) player).setVideoSavedState();
        }
    }

    @Override
    public void onLessonDeleted(LessonDetails lessonDetails) {
        // The lists are refreshed on every delete; only a video player playing the deleted lesson
        // changes its state.
        refreshLists();
        Fragment player = currentPlayer();
        if (player instanceof VideoFragment && isPlayingLesson(lessonDetails)) {
            ((VideoFragment) player).setVideoNotSavedState();
        }
    }

    @Override
    public void onSavingCanceledOrFailed(LessonDetails lessonDetails) {
        Fragment player = currentPlayer();
        if (player instanceof VideoFragment && isPlayingLesson(lessonDetails)) {
            ((VideoFragment) player).setVideoNotSavedState();
        } else if (player instanceof LessonPlayerFragment && player.getView() != null && isPlayingLesson(lessonDetails)) {
            // the audio player hid its save button while saving: offer it again
            player.getView().findViewById(R.id.downloadBtn).setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingLesson(LessonDetails lessonDetails) {
        // Compared by magid, masechet and zero-based page, the same values playLesson stores.
        return playingParams.equals(lessonDetails.magidId, lessonDetails.masechetId, lessonDetails.zeroBasedPageNum);
    }
}
