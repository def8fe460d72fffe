/*
 * Shows the Shas as one long ViewPager of page sides, where each side has a global one based page
 * id and the adapter that draws it is chosen by the current page type. onCreate picks the type
 * from the settings, the intent or the saved state. It picks the page from the intent, else the
 * kept last page, else the first page, builds the adapter, and from then on each shown page
 * updates currentPageId, the title, the note button and the menu. Menu actions mark a page in
 * ExtraAppDBHelper or save, delete or share it through the shared ShasPageContentManager, whose
 * results come back as local broadcasts. An audio player from the bound service or a VideoFragment
 * can sit over the page, and its callbacks steer the pager and the video's saved state.
 */
package com.quatatra.dafyomi.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonPlayerService;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.HavrutaShasPageAdapter;
import com.quatatra.dafyomi.adapters.SefariaEnglishShasPageAdapter;
import com.quatatra.dafyomi.adapters.ShtainzaltzShasPageAdapter;
import com.quatatra.dafyomi.adapters.TextShasPageAdapter;
import com.quatatra.dafyomi.adapters.VagshalShasPageAdapter;
import com.quatatra.dafyomi.data.LastKeptFactory;
import com.quatatra.dafyomi.data.LastLessonData;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.MasehetPageData;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.data.VideoLessonDetails;
import com.quatatra.dafyomi.dialogs.PickPageDialog;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.managers.ISavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.IShasPageContentManager;
import com.quatatra.dafyomi.managers.SavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.ShasPageContentManager;
import com.quatatra.dafyomi.utils.ExtraAppDBHelper;
import com.quatatra.dafyomi.utils.GmaraUtils;
import com.quatatra.dafyomi.utils.ShareUtils;
import com.quatatra.dafyomi.views.ShasNoteView;

import java.io.File;

/**
 * Shas page screen: pages of the whole Shas in a pager, shown in the chosen page type (format),
 * with page picking, a personal note per page, marking, saving offline, deleting and sharing of
 * a page. When started for a lesson it also shows the lesson's audio player or video over the
 * page.
 */
public class ShasFragment extends BasePlayerCustomerActivity
        implements ShasPageSelectionListener, VideoFragment.IVideoFragmentListener {

    private static final String TAG = ShasFragment.class.getSimpleName();

    /**
     * Intent extras, as the starting screens put them
     */
    // MashechtotRow of the page to show
    public static final String PREDEFINED_MASEHET = "com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_MASEHET";
    // zero based page (daf) in that masehet
    public static final String PREDEFINED_PAGE = "com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE";
    // 0 for amud A, 1 for amud B
    public static final String PREDEFINED_PAGE_PART = "com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE_PART";
    /**
     * Boolean extra; when true together with PREDEFINED_MASEHET it forces the plain text page
     * type.
     */
    public static final String SHOW_AS_PLAIN_TEXT = "com.quatatra.dafyomi.fragments.ShasFragment.SHOW_AS_PLAIN_TEXT";
    // simple class name of the screen the page was opened for
    public static final String INITIATOR_ACTIVITY_CLASS = "com.quatatra.dafyomi.fragments.ShasFragment.INITIATOR_ACTIVITY_CLASS";
    // show the player of the current lesson over the page
    public static final String SHOW_FOR_CURRENT_LESS = "com.quatatra.dafyomi.fragments.ShasFragment.SHOW_FOR_CURRENT_LESS";
    // video Lesson to show over the page, and its position (millis) to resume from
    public static final String EXTRA_PREDEFINED_VIDEO_LESSON = "com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_LESSON";
    public static final String EXTRA_PREDEFINED_VIDEO_PLAY_POS = "com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_PLAY_POS";
    // Gson JSON of a SavedPage to show, and the Shas page type it was saved by
    public static final String EXTRA_SAVED_PAGE_DATA_JSON = "com.quatatra.dafyomi.fragments.ShasFragment.espdaj";
    /**
     * Read as an int; when absent the page type from the settings stays.
     */
    public static final String EXTRA_SAVED_PAGE_DATA_TYPE = "com.quatatra.dafyomi.fragments.ShasFragment.espdt";

    /**
     * Only the page type goes into the saved state; on recreation the page is worked out again
     * from the intent or the kept page.
     */
    private static final String KEY_SHAS_PAGE_TYPE = "ShasFragment.KEY_SHAS_PAGE_TYPE";
    private static final String PICK_PAGE_DIALOG_TAG = "ShasFragment.PICK_PAGE_DIALOG_TAG";
    /**
     * Audio and video players both use this tag, so removePlayer finds whichever one is shown.
     */
    private static final String PLAYER_FRAG_TAG = "ShasFragment.PLAYER_FRAG_TAG";

    /**
     * Below FIRST_PAGE_ID, so isValidPageId rejects it and the fallback chain in onCreate moves
     * on.
     */
    private static final int UNKNOWN_PAGE_ID = -1;
    /**
     * Page ids are one based over the whole Shas, each id being one amud.
     */
    private static final int FIRST_PAGE_ID = 1;

    private ViewPager pager;
    private ShasNoteView noteView;
    private View noteContainer;

    /**
     * Taken from the application; its totalPages bounds valid page ids and also maps pager
     * positions to ids.
     */
    private MasechtotPageMapping masechtotPageMapping;
    /**
     * Index into R.array.shas_type, compared against the ShasPageTypes constants when choosing the
     * adapter.
     */
    private int shasPageType;
    /**
     * Set only by onPageShown; onCreate reaches it through setPagerAdapterByType, so it holds a
     * real page once the screen is built.
     */
    private int currentPageId;

    // page opened on behalf of another screen (search result), so not kept as last read page
    private boolean isShownForInitiator;

    private BroadcastReceiver pageContentEventReceiver;
    /**
     * Runs the delayed retry of the audio player; its pending callbacks are dropped in onDestroy.
     */
    private Handler mainHandler;
    /**
     * Allows exactly one delayed retry of showCurrentAudioLesson.
     */
    private boolean isLessonPlayerRetried;

    /**
     * Non-null only while a video player is shown; every video callback checks it before acting.
     */
    private VideoFragment videoFragment;
    /**
     * Set by showVideoLesson and left in place after the player is removed, so the video callbacks
     * guard on videoFragment instead.
     */
    private VideoLessonDetails videoLessonDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());
        // Must be set before any page id check, since isValidPageId and the position mapping read
        // it.
        masechtotPageMapping = ((DYApp) getApplication()).getMasechtotPageMapping();
        // the saved pages DB is asked on every page shown (menu state)
        SavedShasPagesDBManager.getInstance().setAppContext(getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setOrientationByUserPref(prefs);

        pager = findViewById(R.id.shas_screen_pager);
        noteView = findViewById(R.id.shas_screen_note_view);
        noteContainer = findViewById(R.id.shas_screen_note_container);

        // Page and type by the starting screen, else the last kept page in the default type
        Intent intent = getIntent();
        // Set before pageIdByIntent, because that call may overwrite the type from the intent
        // extras.
        shasPageType = defaultShasPageType(prefs);
        int pageId = pageIdByIntent(intent);
        // Any non-null string marks the page as opened for another screen, which stops it being
        // kept as the last read page.
        isShownForInitiator = intent.getStringExtra(INITIATOR_ACTIVITY_CLASS) != null;
        // Fallback chain: intent page, then kept page, then the very first page.
        if (!isValidPageId(pageId)) {
            pageId = keptPageId(prefs);
        }
        if (!isValidPageId(pageId)) {
            pageId = FIRST_PAGE_ID;
        }

        // A restored type wins over both the settings and the intent, so a type picked in the
        // dialog survives rotation.
        if (savedInstanceState != null) {
            shasPageType = savedInstanceState.getInt(KEY_SHAS_PAGE_TYPE, shasPageType);
        }

        // setPagerAdapterByType calls onPageShown itself, so the first page is handled whether or
        // not this listener fires for it.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Positions run in reverse, so they are turned back into page ids here.
                onPageShown(pageIdByPosition(position));
            }
        });
        setPagerAdapterByType(pageId);

        noteView.setOnClickListener(v -> showNoteOfCurrentPage());

        // Note editor closed - hide its container and update the note button by the page note
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    noteContainer.setVisibility(View.GONE);
                    // The note may have been edited or removed, so the button is refreshed for the
                    // shown page.
                    noteView.update(currentPageId);
                }
            }
        });

        pageContentEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each of the three registered actions gets its own toast; any other action only
                // refreshes the menu.
                String action = intent.getAction();
                if (IShasPageContentManager.EVENT_PAGE_CONTENT_STORED.equals(action)) {
                    Toast.makeText(ShasFragment.this, R.string.shas_page_saved, Toast.LENGTH_SHORT).show();
                } else if (IShasPageContentManager.EVENT_STORED_PAGE_CONTENT_DELETED.equals(action)) {
                    Toast.makeText(ShasFragment.this, R.string.shas_page_deleted, Toast.LENGTH_SHORT).show();
                } else if (IShasPageContentManager.EVENT_PAGE_CONTENT_STORING_ERROR.equals(action)) {
                    Toast.makeText(ShasFragment.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                }
                // saved state of the shown page may have changed
                invalidateOptionsMenu();
            }
        };
        IntentFilter intentFilter = new IntentFilter(IShasPageContentManager.EVENT_PAGE_CONTENT_STORED);
        intentFilter.addAction(IShasPageContentManager.EVENT_STORED_PAGE_CONTENT_DELETED);
        intentFilter.addAction(IShasPageContentManager.EVENT_PAGE_CONTENT_STORING_ERROR);
        // Registered for the life of the screen and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pageContentEventReceiver, intentFilter);

        // Only on first creation; a recreated screen does not ask for the player again.
        if (savedInstanceState == null && intent.getBooleanExtra(SHOW_FOR_CURRENT_LESS, false)) {
            // A video lesson extra selects the video player; without it the audio lesson held by
            // the player service is shown.
            Lesson videoLesson = intent.getParcelableExtra(EXTRA_PREDEFINED_VIDEO_LESSON);
            if (videoLesson != null) {
                // PREDEFINED_PAGE is passed here as the lesson's zero based page.
                showVideoLesson(videoLesson,
                        intent.getIntExtra(PREDEFINED_PAGE, 0),
                        intent.getLongExtra(EXTRA_PREDEFINED_VIDEO_PLAY_POS, 0));
            } else {
                showCurrentAudioLesson();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause stores the shown page, so the kept page is up to date when the screen is left
        // or recreated.
        keepCurrentPageIfNeeded();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SHAS_PAGE_TYPE, shasPageType);
    }

    @Override
    protected void onDestroy() {
        // Both steps come before super so no broadcast or delayed retry reaches a destroyed
        // screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageContentEventReceiver);
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.shas_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.shas;
    }

    //************************** Pages *****************************//

    private void setOrientationByUserPref(SharedPreferences prefs) {
        // The default, according to device, matches neither choice, so the orientation is then
        // left to the device.
        String orientation = prefs.getString(getString(R.string.settings_shas_default_orientation_key),
                getString(R.string.st_according_to_device));
        if (getString(R.string.st_portrait).equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getString(R.string.st_landscape).equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * The settings list keeps the chosen index of R.array.shas_type, which is the page type.
     */
    private int defaultShasPageType(SharedPreferences prefs) {
        try {
            // The list preference stores the index as a string, and a missing value means type 0.
            return Integer.parseInt(prefs.getString(getString(R.string.settings_shas_default_type_key), "0"));
        } catch (Exception e) {
            // Any unreadable value falls back to type 0 instead of failing the screen.
            Log.e(TAG, "Could not parse default Shas type due to " + e);
            return 0;
        }
    }

    /**
     * Global page id of the page the starting screen asked for (may also set the page type), or
     * UNKNOWN_PAGE_ID when none.
     */
    private int pageIdByIntent(Intent intent) {
        // A saved page JSON is checked first and wins over the masehet extras.
        String savedPageJson = intent.getStringExtra(EXTRA_SAVED_PAGE_DATA_JSON);
        if (savedPageJson != null) {
            SavedPage savedPage = new Gson().fromJson(savedPageJson, SavedPage.class);
            // The saved page also brings its own type, so it is shown in the format it was saved
            // in.
            shasPageType = intent.getIntExtra(EXTRA_SAVED_PAGE_DATA_TYPE, shasPageType);
            return savedPage.pageId;
        }

        MashechtotRow masehet = intent.getParcelableExtra(PREDEFINED_MASEHET);
        if (masehet != null) {
            // Plain text only applies to a masehet request, not to a saved page.
            if (intent.getBooleanExtra(SHOW_AS_PLAIN_TEXT, false)) {
                shasPageType = ShasPageTypes.TYPE_PLAIN_TEXT;
            }
            // Missing page or part extras default to 0, which is the masehet's first amud.
            return pageIdBy(masehet,
                    intent.getIntExtra(PREDEFINED_PAGE, 0),
                    intent.getIntExtra(PREDEFINED_PAGE_PART, 0));
        }

        return UNKNOWN_PAGE_ID;
    }

    /**
     * Returns a page only when the keep last page setting is on and a kept page with a known
     * masehet exists.
     */
    private int keptPageId(SharedPreferences prefs) {
        if (prefs.getBoolean(getString(R.string.settings_last_page_key), false)) {
            LastKeptFactory lastKeptFactory = LastKeptFactory.getInstance();
            // Loads the stored data first, since hasPageKept and getKeptPage read what this load
            // brings.
            lastKeptFactory.loadPageData();
            if (lastKeptFactory.hasPageKept()) {
                LastLessonData keptPage = lastKeptFactory.getKeptPage();
                MashechtotRow masehet = keptPage.getMasechetRow();
                if (masehet != null) {
                    // Amud B becomes page part 1, matching pageIdBy.
                    return pageIdBy(masehet, keptPage.getPage(), keptPage.isPageOnAmudBeit() ? 1 : 0);
                }
            }
        }
        return UNKNOWN_PAGE_ID;
    }

    private void keepCurrentPageIfNeeded() {
        boolean shouldKeep = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_last_page_key), false);
        // Nothing is kept for pages opened for another screen, or before a valid page was shown.
        if (shouldKeep && !isShownForInitiator && isValidPageId(currentPageId)) {
            MasehetPageData pageData = currentPageData();
            // The page data only gives the masehet name, so the row is found by name; an unknown
            // name keeps nothing.
            MashechtotRow masehet = masehetRowByName(pageData.masehetHebName);
            if (masehet != null) {
                LastLessonData keptPage = LastKeptFactory.getInstance().getKeptPage();
                keptPage.setMasechet(masehet);
                // Converts the two based daf to zero based, so daf ב becomes 0, and the second
                // argument is true for amud B.
                keptPage.setPage(pageData.pageNumTwoBased - 2, !pageData.isAmudA);
                keptPage.saveData();
                keptPage.markValid();
            }
        }
    }

    /**
     * Global one based page id of a page in a masehet: its first page index, two sides per page.
     */
    private int pageIdBy(MashechtotRow masehet, int zeroBasedPage, int pagePart) {
        try {
            // The first page index is a string and is parsed each time. For example, a first index
            // of 5, zero based page 2 and part 1 give 5 + 4 + 1 = 10.
            return Integer.parseInt(masehet.firstPageIndex) + zeroBasedPage * 2 + pagePart;
        } catch (Exception e) {
            // Any parse failure, including a null index, yields UNKNOWN_PAGE_ID, which the callers
            // then treat as invalid.
            Log.e(TAG, "Could not figure out page id for " + masehet + " due to " + e);
            return UNKNOWN_PAGE_ID;
        }
    }

    private boolean isValidPageId(int pageId) {
        // Valid ids run from 1 to totalPages inclusive.
        return pageId >= FIRST_PAGE_ID && pageId <= masechtotPageMapping.totalPages;
    }

    // Pages are laid out in reverse order by the adapters: position 0 holds the last page id
    private int pageIdByPosition(int position) {
        // With totalPages 100, position 0 is id 100 and position 99 is id 1.
        return masechtotPageMapping.totalPages - position;
    }

    private int positionByPageId(int pageId) {
        // Inverse of pageIdByPosition: id 1 with 100 pages lands on position 99.
        return masechtotPageMapping.totalPages - pageId;
    }

    private MasehetPageData currentPageData() {
        return MasehetPageData.buildPageDataByGlobalOneBasedPageId(masechtotPageMapping, currentPageId);
    }

    private MashechtotRow masehetRowByName(String masehetHebName) {
        // Linear scan that skips null rows and returns the first row whose name equals the given
        // one.
        for (MashechtotRow row : masechtotPageMapping.mappingById) {
            if (row != null && row.name.equals(masehetHebName)) {
                return row;
            }
        }
        return null;
    }

    private void setPagerAdapterByType(int pageId) {
        FragmentManager fm = getSupportFragmentManager();
        PagerAdapter adapter;
        // Four types have their own adapter, and every other type goes to the text adapter with a
        // text kind mapped from the type.
        if (shasPageType == ShasPageTypes.TYPE_VAGSHAL) {
            adapter = new VagshalShasPageAdapter(this, fm);
        } else if (shasPageType == ShasPageTypes.TYPE_HAVRUTA) {
            adapter = new HavrutaShasPageAdapter(this, fm);
        } else if (shasPageType == ShasPageTypes.TYPE_SHTAINZALTZ) {
            adapter = new ShtainzaltzShasPageAdapter(this, fm);
        } else if (shasPageType == ShasPageTypes.TYPE_ENGLISH_TEXT) {
            adapter = new SefariaEnglishShasPageAdapter(this, fm);
        } else {
            adapter = new TextShasPageAdapter(this, fm, TextShasPageAdapter.textTypeByShasDisplayType(shasPageType));
        }

        // A new adapter replaces the old one whenever the type changes, so the page is set again
        // right after.
        pager.setAdapter(adapter);
        // Jumps without scrolling, so no pages in between are loaded.
        pager.setCurrentItem(positionByPageId(pageId), false);
        onPageShown(pageId);
    }

    private void showPage(int pageId) {
        // Out of range ids are only logged and the pager stays put; for a valid id, the page
        // change listener then updates the screen.
        if (isValidPageId(pageId)) {
            pager.setCurrentItem(positionByPageId(pageId), false);
        } else {
            Log.w(TAG, "Asked to show invalid page id " + pageId);
        }
    }

    private void onPageShown(int pageId) {
        // Order matters: the title, the note button and the menu all read currentPageId.
        currentPageId = pageId;

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar can be absent, in which case the title is skipped.
            actionBar.setTitle(currentPageTitle());
        }

        // Shows whether the new page has a note.
        noteView.update(pageId);
        // Mark, save, delete and share state depend on the page, so the menu is rebuilt.
        invalidateOptionsMenu();
    }

    private String currentPageTitle() {
        MasehetPageData pageData = currentPageData();
        // Masehet name, the page word, the Hebrew letter of the daf, then "." for amud A or ":"
        // for amud B.
        return String.format("%s %s %s%s", pageData.masehetHebName, getString(R.string.page),
                GmaraUtils.getLetterFromNumber(pageData.pageNumTwoBased), pageData.isAmudA ? "." : ":");
    }

    private void showPickPageDialog() {
        MasehetPageData pageData = currentPageData();
        // An unknown masehet name falls back to masehet id 1 in the dialog.
        MashechtotRow masehet = masehetRowByName(pageData.masehetHebName);
        // the dialog takes a one based masehet and the page as amud count
        PickPageDialog dialog = PickPageDialog.newInstance(this,
                masehet != null ? masehet._id : 1,
                (pageData.pageNumTwoBased - 2) * 2,
                pageData.isAmudA ? 0 : 1,
                ShasPageTypes.STORED_OFFLINE_SUPPORTED_TYPES.contains(shasPageType));
        dialog.show(getSupportFragmentManager(), PICK_PAGE_DIALOG_TAG);
    }

    /**
     * From PickPageDialog: zero based masehet index, page as amud count (page * 2), page part
     */
    @Override
    public void pageSelected(int masehetIndex, int pageAsAmudCount, int pagePart, boolean isAmud) {
        // DYApp.get takes a zero based index; a negative index or an unknown masehet leaves the
        // page unchanged.
        MashechtotRow masehet = masehetIndex >= 0 ? DYApp.get(masehetIndex) : null;
        if (masehet != null) {
            // Halves the amud count back to a zero based page; for example, 6 becomes page 3,
            // which with part 1 adds 7 to the masehet's first index.
            showPage(pageIdBy(masehet, pageAsAmudCount / 2, pagePart));
        }
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Page picking canceled");
    }

    private void showPageTypeDialog() {
        new AlertDialog.Builder(this, R.style.MyCustomAlertDialog)
                .setTitle(R.string.shas_menu_page_type)
                .setSingleChoiceItems(R.array.shas_type, shasPageType, (dialog, which) -> {
                    dialog.dismiss();
                    // Choosing the same type does nothing; another type rebuilds the pager on the
                    // same page.
                    if (which != shasPageType) {
                        shasPageType = which;
                        setPagerAdapterByType(currentPageId);
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    //************************** Note *****************************//

    private void showNoteOfCurrentPage() {
        MasehetPageData pageData = currentPageData();
        String page = String.format("%s %s", pageData.masehetHebName,
                GmaraUtils.getLetterFromNumber(pageData.pageNumTwoBased));
        // The amud is passed to the note screen as the Hebrew letter alef or bet.
        String pagePart = pageData.isAmudA ? "א" : "ב";

        // Shown before the note fragment is added, and hidden again by the back stack listener
        // once the note closes.
        noteContainer.setVisibility(View.VISIBLE);
        // Added to the back stack, so back closes the note and fires the listener set in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.shas_screen_note_container, ShasNoteFragment.newInstance(currentPageId, page, pagePart))
                .addToBackStack(null)
                .commit();
    }

    //************************** Mark, save, delete, share *****************************//

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_shas, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem markItem = menu.findItem(R.id.menu_shas_mark_page);
        // The items are left as inflated until a valid page has been shown.
        if (markItem != null && isValidPageId(currentPageId)) {
            boolean isStorable = ShasPageTypes.STORED_OFFLINE_SUPPORTED_TYPES.contains(shasPageType);
            // Saved state is asked only for types that can be stored offline.
            boolean isSaved = isStorable && isCurrentPageSaved();
            boolean isMarked = ((DYApp) getApplication()).getExtraAppDBHelper().isShasPageMarked(currentPageId);

            markItem.setTitle(isMarked ? R.string.shas_menu_unmark_page : R.string.shas_menu_mark_page);
            // Save shows only for a storable page that is not saved, and delete only for a saved
            // one, so at most one of them is visible.
            menu.findItem(R.id.menu_shas_save_page).setVisible(isStorable && !isSaved);
            menu.findItem(R.id.menu_shas_delete_page).setVisible(isSaved);
            menu.findItem(R.id.menu_shas_share_page).setVisible(isStorable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_shas_pick_page) {
            showPickPageDialog();
            return true;
        } else if (itemId == R.id.menu_shas_page_type) {
            showPageTypeDialog();
            return true;
        } else if (itemId == R.id.menu_shas_mark_page) {
            toggleCurrentPageMark();
            return true;
        } else if (itemId == R.id.menu_shas_save_page) {
            Toast.makeText(this, R.string.shas_page_saving, Toast.LENGTH_SHORT).show();
            // The toast shows at once, while the outcome arrives later as one of the broadcasts
            // handled in onCreate.
            currentTypeContentManager().storeFetchedContentByShasPage(currentShasPageData());
            return true;
        } else if (itemId == R.id.menu_shas_delete_page) {
            // Deleting also reports back through the broadcast receiver, which refreshes the menu.
            currentTypeContentManager().deleteStoredContentByShasPage(currentShasPageData());
            return true;
        } else if (itemId == R.id.menu_shas_share_page) {
            showShareChoiceDialog();
            return true;
        } else if (itemId == R.id.menu_shas_saved_pages) {
            Intent intent = new Intent(this, SavedListActivity.class);
            intent.putExtra(SavedListActivity.EXTRA_TYPE_KEY, SavedListActivity.EXTRA_TYPE_PAGES);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void toggleCurrentPageMark() {
        ExtraAppDBHelper extraAppDBHelper = ((DYApp) getApplication()).getExtraAppDBHelper();
        // Toggles by asking the DB, so the menu title and this action follow the same state.
        if (extraAppDBHelper.isShasPageMarked(currentPageId)) {
            extraAppDBHelper.unmarkShasPage(currentPageId);
        } else {
            MasehetPageData pageData = currentPageData();
            MashechtotRow masehet = masehetRowByName(pageData.masehetHebName);
            // The mark needs the masehet row, so an unknown masehet name marks nothing.
            if (masehet != null) {
                extraAppDBHelper.markShasPage(currentPageId, masehet, pageData.pageNumTwoBased, pageData.isAmudA);
            }
        }
        invalidateOptionsMenu();
    }

    private boolean isCurrentPageSaved() {
        ISavedShasPagesDBManager savedPagesDBManager = SavedShasPagesDBManager.getInstance();
        // Only non-pending saves count, so a page still being downloaded shows the save item
        // again.
        return savedPagesDBManager.getNonPendingSavedPageByPageId(shasPageType, currentPageId) != null;
    }

    private IShasPageContentManager currentTypeContentManager() {
        // The manager is a single shared instance, so the current type and context are set on each
        // use before it is called.
        IShasPageContentManager contentManager = ShasPageContentManager.getInstance();
        contentManager.setShasPageType(shasPageType);
        contentManager.setAppContext(getApplicationContext());
        return contentManager;
    }

    private ShasPageData currentShasPageData() {
        MasehetPageData pageData = currentPageData();
        ShasPageData shasPageData = new ShasPageData();
        shasPageData.globalPageId = currentPageId;
        shasPageData.masechetId = pageData.masehetId;
        // Saved pages keep the two based daf, for example 2 for daf ב.
        shasPageData.innerPageNum = pageData.pageNumTwoBased;
        // saved pages keep amud A as 1 and amud B as 2
        shasPageData.pageAmudAorB = pageData.isAmudA ? 1 : 2;
        return shasPageData;
    }

    private void showShareChoiceDialog() {
        new AlertDialog.Builder(this, R.style.MyCustomAlertDialog)
                .setItems(new CharSequence[]{getText(R.string.share_link), getText(R.string.share_file)}, (dialog, which) -> {
                    // which follows the order of the two items: 0 shares a link, 1 shares a file.
                    if (which == 0) {
                        shareCurrentPageAsLink();
                    } else if (which == 1) {
                        shareCurrentPageAsFile();
                    }
                })
                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setTitle(R.string.choose_how_to_share).show();
    }

    private void shareCurrentPageAsLink() {
        // A null link, when the manager cannot build one, ends in an error toast.
        String pageUrl = currentTypeContentManager().contentAsUrl(currentShasPageData());
        if (pageUrl != null) {
            ShareUtils.shareContentByUrl(this, currentPageTitle(), pageUrl);
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareCurrentPageAsFile() {
        IShasPageContentManager contentManager = currentTypeContentManager();
        File pageFile = contentManager.contentAsFileToShare(currentShasPageData());
        if (pageFile != null) {
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared for the app.
            Uri pageUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", pageFile);
            // The MIME type comes from the same manager that made the file, so it matches the
            // current page type.
            ShareUtils.shareContentByUri(this, currentPageTitle(), pageUri, contentManager.contentMimeType());
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    //************************** Lesson player *****************************//

    /**
     * Show the player of the lesson the player service holds; the service may still be binding,
     * so try once more a second later.
     */
    private void showCurrentAudioLesson() {
        LessonPlayerService service = getService();
        // Needs a bound service that already holds both a lesson and its masehet.
        if (service != null && service.currLesson != null && service.currMasecht != null) {
            LessonPlayerFragment playerFragment = LessonPlayerFragment.newInstance(service.currMasecht,
                    service.currLesson, service.currPage, true, 0, false, this);
            // Allowing state loss because the delayed retry can run after state was saved, when a
            // plain commit would throw.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shas_screen_player_container, playerFragment, PLAYER_FRAG_TAG)
                    .commitAllowingStateLoss();
        } else if (!isLessonPlayerRetried) {
            // The flag is set before posting, so the retried run reaches the log branch instead of
            // posting again.
            isLessonPlayerRetried = true;
            // One retry 1000 ms later, giving the service time to bind.
            mainHandler.postDelayed(this::showCurrentAudioLesson, 1000);
        } else {
            Log.w(TAG, "No current lesson to show player for");
        }
    }

    private void showVideoLesson(Lesson lesson, int zeroBasedPage, long playerPos) {
        // Lesson masehet ids are one based, while DYApp.get is zero based.
        MashechtotRow masehet = DYApp.get(lesson.masechtId - 1);
        // An unknown masehet gives an empty name, not a null one.
        videoLessonDetails = new VideoLessonDetails(lesson, masehet != null ? masehet.name : "", zeroBasedPage);
        videoLessonDetails.playSpeed = new PlaySpeed();
        videoLessonDetails.playerPos = playerPos;
        // Auto play defaults to on when the setting was never changed.
        videoLessonDetails.shouldAutoPlay = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_auto_play_lesson_key), true);
        videoLessonDetails.videoUrl = videoUrlFor(videoLessonDetails);

        // A null url means no video could be found, so a toast is shown instead of a player.
        if (videoLessonDetails.videoUrl != null) {
            videoFragment = VideoFragment.newInstance(videoLessonDetails, true);
            videoFragment.setListener(this);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.shas_screen_player_container, videoFragment, PLAYER_FRAG_TAG)
                    .commit();
        } else {
            Toast.makeText(this, R.string.cannot_show_chosen_video_lesson, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The saved copy of the video if there is one, else its link
     */
    private String videoUrlFor(VideoLessonDetails details) {
        DYApp app = (DYApp) getApplication();
        SavedLesson savedLesson = app.getExtraAppDBHelper().getSavedLesson(details);
        // A pending save or a missing path falls through to the online link.
        if (savedLesson != null && !savedLesson.isPending && savedLesson.filePath != null) {
            File savedFile = savedLesson.fullFilePath(this);
            // The DB row may outlive its file, so the file is checked before its path is used.
            if (savedFile.exists()) {
                return Uri.fromFile(savedFile).toString();
            }
        }
        // Online link built from the lesson's magid, masehet and page.
        return app.getLessonMP4Link(details.magidId, details.masechetId, details.zeroBasedPageNum);
    }

    private void removePlayer() {
        FragmentManager fm = getSupportFragmentManager();
        // The shared tag finds either player, so one removal serves both close callbacks.
        Fragment player = fm.findFragmentByTag(PLAYER_FRAG_TAG);
        if (player != null) {
            fm.beginTransaction().remove(player).commitAllowingStateLoss();
        }
        // Cleared so later video callbacks do nothing.
        videoFragment = null;
    }

    @Override
    public void dismissWaitingIndicator() {
        hideFragmentLoader();
    }

    // PlayerListener

    @Override
    public void onCurrentPlaybackEnded() {
        Log.d(TAG, "Lesson playback ended");
    }

    @Override
    public void onAudioPlayerExpended() {
        // player shown over the page, nothing to rearrange
    }

    @Override
    public void onAudioPlayerShrank() {
        // player shown over the page, nothing to rearrange
    }

    @Override
    public void onShasButtonClicked() {
        LessonPlayerService service = getService();
        if (service != null && service.currMasecht != null) {
            // Jumps to amud A of the page the player service is on.
            showPage(pageIdBy(service.currMasecht, service.currPage, 0));
        }
    }

    @Override
    public void playerShouldGetClosed() {
        removePlayer();
    }

    @Override
    public void onShareAudioLessonClicked(String audioUrl) {
        if (audioUrl != null) {
            shareAudioLessonAsLink(audioUrl);
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    // VideoFragment.IVideoFragmentListener

    @Override
    public void onVideoViewExpended() {
        // video shown over the page, nothing to rearrange
    }

    @Override
    public void onVideoViewShrank() {
        // video shown over the page, nothing to rearrange
    }

    @Override
    public void onFragmentViewShown() {
        // Once the video view exists, its save button is set from the saved lesson state.
        updateSaveDeleteIcon();
    }

    @Override
    public void onFragmentViewDestroyed() {
        Log.d(TAG, "Video view destroyed");
    }

    @Override
    public void onShareVideoClicked() {
        if (videoFragment != null) {
            // Shares the web link even when the video plays from a saved file.
            shareAudioLessonAsLink(videoFragment.getWebUrl());
        }
    }

    @Override
    public void onSaveLessonRequested() {
        // Only a remote http url is downloaded; a video already playing from a saved file is not
        // saved again.
        if (videoFragment != null && videoLessonDetails.videoUrl.startsWith("http")) {
            Toast.makeText(this, R.string.saving_video_lesson, Toast.LENGTH_SHORT).show();
            LessonsLocalDBService.downloadLesson(this, videoLessonDetails.videoUrl, videoLessonDetails);
            // The button shows saving at once, and updateSaveDeleteIcon later reflects the stored
            // result.
            videoFragment.setVideoIsBeingSavedState();
        }
    }

    @Override
    public void updateSaveDeleteIcon() {
        if (videoFragment != null) {
            // Three states: no row means not saved, a pending row means saving, any other row
            // means saved.
            SavedLesson savedLesson = getSavedLesson(videoLessonDetails.magidId,
                    videoLessonDetails.masechetId, videoLessonDetails.zeroBasedPageNum);
            if (savedLesson == null) {
                videoFragment.setVideoNotSavedState();
            } else if (savedLesson.isPending) {
                videoFragment.setVideoIsBeingSavedState();
            } else {
                videoFragment.setVideoSavedState();
            }
        }
    }

    @Override
    public void onDeleteLessonClicked() {
        if (videoFragment != null) {
            deleteLesson(videoLessonDetails.magidId, videoLessonDetails.masechetId, videoLessonDetails.zeroBasedPageNum);
            // The button is set to not saved right after the delete call, without reading the DB
            // again.
            videoFragment.setVideoNotSavedState();
        }
    }

    @Override
    public void onClosePlayerClicked() {
        removePlayer();
    }

    @Override
    public void onPlayerShasBtnClicked(int masechetId, int zeroBasedPageNum) {
        // The player gives a one based masehet id, converted to a zero based index here.
        MashechtotRow masehet = DYApp.get(masechetId - 1);
        if (masehet != null) {
            // Shows amud A of the lesson's page.
            showPage(pageIdBy(masehet, zeroBasedPageNum, 0));
        }
    }

    @Override
    public void onVideoError() {
        Toast.makeText(this, R.string.cannot_show_chosen_video_lesson, Toast.LENGTH_SHORT).show();
    }
}
