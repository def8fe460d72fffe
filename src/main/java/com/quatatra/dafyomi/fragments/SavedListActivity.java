/*
 * Shows the user's saved lessons or saved Shas pages in a list, chosen by an int extra in the
 * starting intent, and lets the user sort, open, delete or copy the checked items to a folder they
 * pick. Lessons come from the app's extra DB helper and need the bound LessonsLocalDBService to be
 * connected, while pages come from the SavedShasPagesDBManager singleton. Both kinds are sorted
 * here and handed to the BaseSavedItemsAdapter on the RecyclerView. The service is bound in
 * onStart and unbound in onStop, and each connection calls refresh, which reloads the list and
 * shows either the options menu group or the empty message. Copies are queued on a
 * ByteStreamCopyProgressDialog after the folder picker returns, and back presses are blocked until
 * that dialog reports all copies done.
 */
package com.quatatra.dafyomi.fragments;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.BaseSavedItemsAdapter;
import com.quatatra.dafyomi.adapters.SavedLessonsAdapter;
import com.quatatra.dafyomi.adapters.SavedPagesAdapter;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedDafYomiData;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.dialogs.ByteStreamCopyProgressDialog;
import com.quatatra.dafyomi.managers.ISavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.IShasPageContentManager;
import com.quatatra.dafyomi.managers.SavedShasPagesDBManager;
import com.quatatra.dafyomi.managers.ShasPageContentManager;
import com.quatatra.dafyomi.utils.TextItemsListDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Acts as the adapter callback for item clicks, as the sort dialog's listener through onItemChosen
 * and onCancel, and as the copy dialog's listener through onAllStreamCopyDone.
 */
public class SavedListActivity
        extends BaseActivity
        implements BaseSavedItemsAdapter.Callback, TextItemsListDialog.Listener, ByteStreamCopyProgressDialog.Listener {

    /**
     * Intent extra key read in onCreate; its int value picks which kind of saved item this screen
     * lists.
     */
    public static final String EXTRA_TYPE_KEY = "com.quatatra.dafyomi.fragments.SavedListActivity.etk";
    /**
     * Default when the extra is missing: no init runs, refresh does nothing and hasItems reports
     * false, so only the empty message can show.
     */
    public static final int EXTRA_TYPE_NA = -1;
    /**
     * Evaluates to 100, and PAGES below evaluates to 200, so all three type values differ.
     */
    public static final int EXTRA_TYPE_LESSONS = EXTRA_TYPE_NA + 101;
    public static final int EXTRA_TYPE_PAGES = EXTRA_TYPE_LESSONS + 100;

    private static final String TAG = SavedListActivity.class.getSimpleName();
    /**
     * Id of the import menu item that onPrepareOptionsMenu adds at runtime in group 0, so it is
     * shown and hidden together with the rest of that group.
     */
    private static final int MENU_ITEM_IMPORT_ID = 44;

    private int itemsType;
    /**
     * String resource ids of the sort choices for the current item type; they serve as the switch
     * keys in getSortedItemsByCurrentSort and as the labels in the sort dialog.
     */
    private int[] sortIdsOptions;
    /**
     * Index into sortIdsOptions; reset to 0 (by date) on init and later set from the index chosen
     * in the sort dialog.
     */
    private int currentSortIndex;

    private RecyclerView recyclerViewList;
    private TextView noItemsMsg;
    /**
     * Kept from onPrepareOptionsMenu so group 0 visibility can be changed later; it is null until
     * the menu is first prepared, which is why the UI update checks it.
     */
    private Menu optionsMenu;

    /**
     * Refreshes the list once after a stored page is deleted and then unregisters itself;
     * deleteChecked registers it before each page deletion.
     */
    private BroadcastReceiver localPageDeletedEventBroadcastReceiver;

    private ActivityResultLauncher<Intent> externalFolderChosenResultLauncher;

    /**
     * Takes input and output stream pairs and copies them with progress, reporting back through
     * onAllStreamCopyDone.
     */
    private ByteStreamCopyProgressDialog streamCopyProgressDialog;
    /**
     * True while an export copy runs, so onBackPressed ignores the back key until the dialog
     * reports completion.
     */
    private boolean preventBackPress;

    /**
     * Set when the bind completes and cleared on disconnect. populateDataByCurrentSort treats null
     * as not ready for both item types, and hasItems does so for lessons.
     */
    protected LessonsLocalDBService savedLessonDBService;
    protected SavedLessonServiceConnection savedLessonServiceConnection;
    /**
     * Receives the LessonsLocalDBService local binder; the connection arrives asynchronously, so
     * the list is loaded from here once the service exists.
     */
    protected class SavedLessonServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.d(TAG, "Saved lessons DB service is connected");
            LessonsLocalDBService.LocalBinder b = (LessonsLocalDBService.LocalBinder) binder;
            savedLessonDBService = b.getService();
            // Reloads now that the service is set, because the refresh made right after
            // bindService in onStart may have run before the connection and could not fill the
            // list.
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Got disconnected from saved lesson DB service");
            // With the service gone, later populate calls only log an error and keep the list
            // already shown.
            savedLessonDBService = null;
        }
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.saved_list_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recyclerViewList = findViewById(R.id.saved_list_activity_list);
        recyclerViewList.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this,
                                                                                LinearLayoutManager.VERTICAL);
        // The divider is added only if the drawable resolves; otherwise the list has no dividers
        // at all.
        Drawable defaultCut = ContextCompat.getDrawable(this, R.drawable.red_list_item_divider);
        if (defaultCut != null) {
            dividerItemDecoration.setDrawable(defaultCut);
            recyclerViewList.addItemDecoration(dividerItemDecoration);
        }

        /*
           In case the downloads view is empty we show a message to the user so they know that all
           of the downloaded audios and/or files will be listed here.
         */
        noItemsMsg = findViewById(R.id.saved_list_activity_no_item_msg);

        // A missing extra yields EXTRA_TYPE_NA, so neither init method runs and no adapter is set.
        itemsType = getIntent().getIntExtra(EXTRA_TYPE_KEY, EXTRA_TYPE_NA);
        if (itemsType == EXTRA_TYPE_LESSONS) {
            initForLessons();
        } else if (itemsType == EXTRA_TYPE_PAGES) {
            initForPages();
        }

        // Created here but bound only in onStart, with each bind matched by the unbind in onStop.
        savedLessonServiceConnection = new SavedLessonServiceConnection();

        localPageDeletedEventBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Got page deleted event so should refresh");
                // Repopulates and updates the empty message and menu after the deletion is
                // reported, rather than at the moment deletion was requested.
                populateDataByCurrentSort();
                setUIStateByCurrentData();
                // Unregisters after the first event, so later deletion events are ignored until
                // deleteChecked registers the receiver again.
                LocalBroadcastManager.getInstance(SavedListActivity.this).unregisterReceiver(this);
            }
        };

        // Registered in onCreate because the Activity Result API requires registration before the
        // activity is started; a successful result carries the tree URI the user picked.
        externalFolderChosenResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
         result -> {
            // Any result other than RESULT_OK, including the user backing out of the picker, shows
            // the general error toast and copies nothing.
            if (result.getResultCode() == RESULT_OK) {
                if (itemsType == EXTRA_TYPE_LESSONS) {
                    importSavedLessonsToExternalFolderByIntent(result.getData());
                } else if (itemsType == EXTRA_TYPE_PAGES) {
                    importSavedPageToExternalFolderByIntent(result.getData());
                }
            } else {
                Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
            }
        });

        // One dialog instance serves every export: items are added to it and then start is called.
        streamCopyProgressDialog = new ByteStreamCopyProgressDialog(this);
        streamCopyProgressDialog.setListener(this);

        preventBackPress = false;
    }

    /**
     * Lessons offer four sorts, including by magid; the first one, by date, is selected.
     */
    private void initForLessons() {
        recyclerViewList.setAdapter(new SavedLessonsAdapter());
        sortIdsOptions = new int[4];
        sortIdsOptions[0] = R.string.saved_items_sort_by_date;
        sortIdsOptions[1] = R.string.saved_items_sort_by_magid_abc;
        sortIdsOptions[2] = R.string.saved_items_sort_by_masehet_abc;
        sortIdsOptions[3] = R.string.saved_items_sort_by_masehet_order;
        currentSortIndex = 0;
        ((TextView) findViewById(R.id.saved_list_activity_title))
                .setText(R.string.saved_items_title_lessons);
    }

    /**
     * Pages offer three sorts without the magid option, so a given index from the sort dialog maps
     * to a different id here than for lessons.
     */
    private void initForPages() {
        recyclerViewList.setAdapter(new SavedPagesAdapter());
        sortIdsOptions = new int[3];
        sortIdsOptions[0] = R.string.saved_items_sort_by_date;
        sortIdsOptions[1] = R.string.saved_items_sort_by_masehet_abc;
        sortIdsOptions[2] = R.string.saved_items_sort_by_masehet_order;
        currentSortIndex = 0;
        ((TextView) findViewById(R.id.saved_list_activity_title))
                .setText(R.string.saved_items_title_pages);
    }

    /**
     * Does nothing for EXTRA_TYPE_NA. For pages it first refreshes the saved pages manager so the
     * sort methods read current data.
     */
    private void refresh() {
        if (itemsType != EXTRA_TYPE_NA) {
            if (itemsType == EXTRA_TYPE_PAGES) {
                ISavedShasPagesDBManager instance = SavedShasPagesDBManager.getInstance();
                instance.setAppContext(getApplicationContext());
                instance.refresh();
            }
            populateDataByCurrentSort();
            setUIStateByCurrentData();
            // The adapter callback is reattached on every refresh because onStop clears it.
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            if (adapter != null) {
                adapter.setCallback(this);
            }
        }
    }

    /**
     * Needs the lessons service connected for both item types; while the service is null the
     * adapter keeps its old data and only an error is logged.
     */
    private void populateDataByCurrentSort() {
        if (savedLessonDBService != null) {
            ArrayList<Object> sortedData = getSortedItemsByCurrentSort();
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            adapter.setNewData(sortedData);
        } else {
            Log.e(TAG, "Cannot populate data while saved lessons DB service is disconnected");
        }
    }

    /**
     * Maps the sort resource id at the current index to a sorter for the current item type. A
     * combination with no sorter, such as magid for pages, gives an empty list.
     */
    private ArrayList<Object> getSortedItemsByCurrentSort() {
        ArrayList<Object> sorted = new ArrayList<>();
        switch (sortIdsOptions[currentSortIndex]) {
            case R.string.saved_items_sort_by_date:
                if (itemsType == EXTRA_TYPE_LESSONS) {
                    sorted.addAll(sortedLessonsByDate());
                } else if (itemsType == EXTRA_TYPE_PAGES) {
                    sorted.addAll(sortedPagesByDate());
                }
                break;
            case R.string.saved_items_sort_by_magid_abc:
                if (itemsType == EXTRA_TYPE_LESSONS) {
                    sorted.addAll(sortedLessonsByMagid());
                }
                break;
            case R.string.saved_items_sort_by_masehet_abc:
                if (itemsType == EXTRA_TYPE_LESSONS) {
                    sorted.addAll(sortedLessonsByMasehetAlphabetic());
                } else if (itemsType == EXTRA_TYPE_PAGES) {
                    sorted.addAll(sortedPagesByMasehetAlphabetic());
                }
                break;
            case R.string.saved_items_sort_by_masehet_order:
                if (itemsType == EXTRA_TYPE_LESSONS) {
                    sorted.addAll(sortedLessonsByMasehetOrder());
                } else if (itemsType == EXTRA_TYPE_PAGES) {
                    sorted.addAll(soredPagesByMasehetOrder());
                }
                break;
            default:
                Log.e(TAG, "Got invalid sort id");
                break;
        }
        return sorted;
    }

    /**
     * Copies the helper's list before sorting, so the helper's own list keeps its order. Each
     * comparison runs two DownloadManager queries through compareByDate.
     */
    private ArrayList<SavedLesson> sortedLessonsByDate() {
        DYApp app = (DYApp) getApplicationContext();
        ArrayList<SavedLesson> itemsList = new ArrayList<>(app.getExtraAppDBHelper().getAllNonPendingSavedLessons());
        Collections.sort(itemsList, new Comparator<SavedLesson>() {
            @Override
            public int compare(SavedLesson l, SavedLesson r) {
                Log.d(TAG, String.format(Locale.ENGLISH,
                                         "Comparing time of lesson %d and lesson %d",
                                         l.downloadId, r.downloadId));
                return compareByDate(l, r);
            }
        });
        return itemsList;
    }

    /**
     * Orders newest first: the right timestamp is compared against the left, so the larger (later)
     * time sorts earlier. If both times are unknown (0), it falls back to the download ids in
     * descending order. An item with a known time sorts before one with an unknown time.
     */
    private int compareByDate(SavedDafYomiData l, SavedDafYomiData r) {
        long timeStampLeft = timeStampByDownalodId(l.downloadId);
        long timeStampRight = timeStampByDownalodId(r.downloadId);
        if (timeStampLeft != 0 && timeStampRight != 0) {
            // Example: a left time of 5000 and a right time of 3000 give Long.compare(3000, 5000)
            // = -1, so the newer left item comes first.
            return Long.compare(timeStampRight, timeStampLeft);
        } else if (timeStampLeft == 0 && timeStampRight == 0) {
            // Example: ids 4 and 9 with no known times give Long.compare(9, 4) = 1, so id 9 sorts
            // first.
            return Long.compare(r.downloadId, l.downloadId);
        }
        return timeStampLeft != 0 ? -1 : 1;
    }

    /**
     * Looks up the download record by id and returns its last modified time in milliseconds. It
     * returns 0 when no record matches or any exception occurs, and callers read 0 as an unknown
     * time.
     */
    private long timeStampByDownalodId(long downloadId) {
        try {
            DownloadManager downloadManager = (DownloadManager)this.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            try (Cursor c = downloadManager.query(q)) {
                // An empty cursor, such as for an id the DownloadManager no longer holds, falls
                // through to the 0 result.
                if (c.moveToFirst()) {
                    int colIndex = c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP);
                    long timestamp = c.getLong(colIndex);
                    Log.d(TAG, String.format(Locale.ENGLISH,
                                             "The record time for saved item %s is %d",
                                             downloadId,
                                             timestamp));
                    return timestamp;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot get item saving time due to: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sorts the list returned by the manager in place, using the comparator that also handles
     * items whose id holds a negated time.
     */
    private ArrayList<SavedPage> sortedPagesByDate() {
        ISavedShasPagesDBManager distinctDBManager = SavedShasPagesDBManager.getInstance();
        distinctDBManager.setAppContext(getApplicationContext());
        ArrayList<SavedPage> itemsList = distinctDBManager.getAllNonPendingSavedPages();
        Collections.sort(itemsList, new Comparator<SavedPage>() {
            @Override
            public int compare(SavedPage l, SavedPage r) {
                Log.d(TAG, String.format(Locale.ENGLISH,
                                         "Comparing time of page %d and page %d",
                                         l.downloadId, r.downloadId));
                return compareByDateWithNegativeIdItems(l, r);
            }
        });
        return itemsList;
    }

    // A negative download id holds the negated saving time stamp of the item
    private int compareByDateWithNegativeIdItems(SavedDafYomiData l, SavedDafYomiData r) {
        // Both are real download ids, so both times come from the DownloadManager.
        if (l.downloadId > 0 && r.downloadId > 0) {
            return compareByDate(l, r);
        } else if (l.downloadId < 0 && r.downloadId > 0) {
            // Example: a left id of -7000 gives time 7000; with a right time of 5000,
            // Long.compare(5000, 7000) = -1 puts the left item first.
            long leftTimeStamp = -l.downloadId;
            long rightTimeStamp = timeStampByDownalodId(r.downloadId);
            if (rightTimeStamp != 0) {
                return Long.compare(rightTimeStamp, leftTimeStamp);
            }
            return -1; // a known time sorts before an unknown one, as in compareByDate
        } else if (l.downloadId > 0 && r.downloadId < 0) {
            // Mirror of the case above; if the left lookup fails, 1 puts the right item, whose
            // time is known, first.
            long leftTimeStamp = timeStampByDownalodId(l.downloadId);
            long rightTimeStamp = -r.downloadId;
            if (leftTimeStamp != 0) {
                return Long.compare(rightTimeStamp, leftTimeStamp);
            }
            return 1;
        } else if (l.downloadId < 0 && r.downloadId < 0) {
            // Comparing the raw negative ids sorts newest first: ids -7000 and -5000 give -1, so
            // the item with time 7000 comes first.
            return Long.compare(l.downloadId, r.downloadId);
        }
        // Reached when either id is 0, and such a pair compares as equal.
        return 0;
    }

    /**
     * Orders lessons by the name of their masechet, looked up in DYApp's table at index masechtId
     * minus 1.
     */
    private ArrayList<SavedLesson> sortedLessonsByMasehetAlphabetic() {
        DYApp app = (DYApp) getApplicationContext();
        ArrayList<SavedLesson> itemsList = new ArrayList<>(app.getExtraAppDBHelper().getAllNonPendingSavedLessons());
        Collections.sort(itemsList, new Comparator<SavedLesson>() {
            @Override
            public int compare(SavedLesson left, SavedLesson right) {
                try {
                    int leftIndex = left.masechtId - 1; //we start at 1 while data on 0
                    // An index of 39 is looked up as 36, so both ids compare by the same row's
                    // name.
                    if (leftIndex == 39) {
                        Log.d(TAG, "Fix for Nidah");
                        leftIndex = 36;
                    }
                    int rightIndex = right.masechtId - 1; //we start at 1 while data on 0
                    if (rightIndex == 39) {
                        Log.d(TAG, "Fix for Nidah");
                        rightIndex = 36;
                    }

                    MashechtotRow leftMaseget = DYApp.get(leftIndex);
                    MashechtotRow rightMaseget = DYApp.get(rightIndex);
                    return leftMaseget.name.compareTo(rightMaseget.name);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot get maseget data to compare due to: " + e.getMessage());
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return itemsList;
    }

    /**
     * Uses the same name ordering as for lessons, but ties on the name are broken by page number
     * and then page part, so pages of one masechet appear in page order.
     */
    private ArrayList<SavedPage> sortedPagesByMasehetAlphabetic() {
        ISavedShasPagesDBManager distinctDBManager = SavedShasPagesDBManager.getInstance();
        distinctDBManager.setAppContext(getApplicationContext());
        ArrayList<SavedPage> itemsList = distinctDBManager.getAllNonPendingSavedPages();
        Collections.sort(itemsList, new Comparator<SavedPage>() {
            @Override
            public int compare(SavedPage left, SavedPage right) {
                // Starts at 0 so that a failed lookup makes the pair compare equal.
                int ct = 0;
                try {
                    int leftIndex = left.masechtId - 1; //we start at 1 while data on 0
                    if (leftIndex == 39) {
                        Log.d(TAG, "Fix for Nidah");
                        leftIndex = 36;
                    }
                    int rightIndex = right.masechtId - 1; //we start at 1 while data on 0
                    if (rightIndex == 39) {
                        Log.d(TAG, "Fix for Nidah");
                        rightIndex = 36;
                    }

                    MashechtotRow leftMaseget = DYApp.get(leftIndex);
                    MashechtotRow rightMaseget = DYApp.get(rightIndex);
                    ct = leftMaseget.name.compareTo(rightMaseget.name);

                    if (ct == 0) {
                        // Example: same masechet with pages 5 and 3 gives 2, so page 3 comes
                        // first; equal page numbers then compare pagePart.
                        ct = left.pageNum - right.pageNum;
                        if (ct == 0) {
                            ct = left.pagePart - right.pagePart;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Cannot get maseget data to compare due to: " + e.getMessage());
                    e.printStackTrace();
                }
                return ct;
            }
        });
        return itemsList;
    }

    /**
     * Orders by masechet id ascending: ids 1 and 3 give -2, so id 1 comes first. Lessons with the
     * same id keep their relative order, since Collections.sort is stable.
     */
    private ArrayList<SavedLesson> sortedLessonsByMasehetOrder() {
        DYApp app = (DYApp) getApplicationContext();
        ArrayList<SavedLesson> itemsList = new ArrayList<>(app.getExtraAppDBHelper().getAllNonPendingSavedLessons());
        Collections.sort(itemsList, new Comparator<SavedLesson>() {
            @Override
            public int compare(SavedLesson left, SavedLesson right) {
                return left.masechtId - right.masechtId;
            }
        });
        return itemsList;
    }

    /**
     * Orders pages by masechet id, then page number, then page part, all ascending.
     */
    private ArrayList<SavedPage> soredPagesByMasehetOrder() {
        ISavedShasPagesDBManager distinctDBManager = SavedShasPagesDBManager.getInstance();
        distinctDBManager.setAppContext(getApplicationContext());
        ArrayList<SavedPage> itemsList = distinctDBManager.getAllNonPendingSavedPages();
        Collections.sort(itemsList, new Comparator<SavedPage>() {
            @Override
            public int compare(SavedPage left, SavedPage right) {
                int ct = left.masechtId - right.masechtId;
                if (ct == 0) {
                    ct = left.pageNum - right.pageNum;
                    if (ct == 0) {
                        ct = left.pagePart - right.pagePart;
                    }
                }
                return ct;
            }
        });
        return itemsList;
    }

    /**
     * Orders lessons by the magidShior string of the first lesson DYApp returns for the lesson's
     * magid and masechet ids; a failed lookup or an empty result makes the pair compare equal.
     */
    private ArrayList<SavedLesson> sortedLessonsByMagid() {
        DYApp app = (DYApp) getApplicationContext();
        ArrayList<SavedLesson> itemsList = new ArrayList<>(app.getExtraAppDBHelper().getAllNonPendingSavedLessons());
        Collections.sort(itemsList, new Comparator<SavedLesson>() {
            @Override
            public int compare(SavedLesson left, SavedLesson right) {
                try {
                    Lesson leftLesson = DYApp.getFullLessonForMagid(left.magidId, left.masechtId).get(0);
                    Lesson rightLesson = DYApp.getFullLessonForMagid(right.magidId, right.masechtId).get(0);
                    return leftLesson.magidShior.compareTo(rightLesson.magidShior);
                } catch (Exception e) {
                    Log.e(TAG, "Cannot get magid data from lesson data to compare due to: " + e.getMessage());
                    e.printStackTrace();
                }
                return 0;
            }
        });
        return itemsList;
    }

    /**
     * Shows menu group 0 and hides the empty message when there are items, and does the reverse
     * otherwise; the menu step is skipped until optionsMenu is set.
     */
    private void setUIStateByCurrentData() {
        if (hasItems()) {
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(0, true);
            }
            noItemsMsg.setVisibility(View.GONE);
        } else {
            if (optionsMenu != null) {
                optionsMenu.setGroupVisible(0, false);
            }
            noItemsMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Queries the stored data afresh instead of the adapter. Lessons count only while the service
     * is connected; pages need no service.
     */
    private boolean hasItems() {
        DYApp app = (DYApp) getApplication();
        boolean hasLessons = itemsType == EXTRA_TYPE_LESSONS && savedLessonDBService != null &&
                            (app.getExtraAppDBHelper().getAllNonPendingSavedLessons().size() > 0);
        ISavedShasPagesDBManager distinctDBManager = SavedShasPagesDBManager.getInstance();
        distinctDBManager.setAppContext(app);
        // For lessons the type check short-circuits, so the pages query does not run.
        boolean hasPages = itemsType == EXTRA_TYPE_PAGES && (distinctDBManager.getAllNonPendingSavedPages().size() > 0);
        return hasLessons || hasPages;
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "Binding local DB service for lessons");
        // BIND_AUTO_CREATE creates the service if needed; the connection callback arrives later
        // and calls refresh.
        bindService(new Intent(this, LessonsLocalDBService.class),
                    savedLessonServiceConnection,
                    Context.BIND_AUTO_CREATE);
        // If savedLessonDBService is still null here, this call only updates the UI state and
        // callback while the list load logs an error; the connection callback fills the list.
        refresh();
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.d(TAG, "onStop called");

        // Detaches the adapter callback so clicks while stopped reach no activity; refresh
        // reattaches it.
        BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
        if (adapter != null) {
            adapter.setCallback(null);
        }

        Log.d(TAG, "Calling unbind on local DB service for lessons");
        // Paired with the bindService call in onStart.
        unbindService(savedLessonServiceConnection);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_saved_items, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called before the menu shows, so it checks the stored items again; the import item is
        // added to group 0 with the string resource as its title.
        if (hasItems()) {
            menu.setGroupVisible(0, true);
            // Remove before adding so the import item is never added twice
            menu.removeItem(MENU_ITEM_IMPORT_ID);
            menu.add(0, MENU_ITEM_IMPORT_ID, 0, R.string.import_checked_items);
        } else {
            menu.setGroupVisible(0, false);
        }
        optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Deleting checked items needs at least one item checked; otherwise a dialog tells the
        // user and nothing is deleted.
        if (item.getItemId() == R.id.menu_saved_items_del_cheked) {
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            if (adapter.hasCheckedItems()) {
                Log.d(TAG, "Ask user to make sure before delete of selected items");
                promptUserForDelete(false);
            } else {
                Log.d(TAG, "No item checked, alert the user");
                new AlertDialog.Builder(SavedListActivity.this)
                        .setMessage(R.string.saved_items_no_item_checked)
                        .setNeutralButton(R.string.close, null)
                        .show();
            }
            return true;
        } else if (item.getItemId() == R.id.menu_saved_items_del_all) {
            Log.d(TAG, "Ask user to make sure before delete of all items");
            promptUserForDelete(true);
            return true;
        } else if (item.getItemId() == R.id.menu_saved_items_sort) {
            promptUserForSortMethod();
            return true;
        } else if (item.getItemId() == MENU_ITEM_IMPORT_ID) {
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            if (adapter != null && adapter.hasCheckedItems()) {
                Log.d(TAG, "user asked to import checked items");
                openDownloadFolderToSetFolderForImport();
            } else {
                Log.d(TAG, "No item checked to import, alert the user");
                new AlertDialog.Builder(SavedListActivity.this)
                        .setMessage(R.string.saved_items_no_item_checked)
                        .setNeutralButton(R.string.close, null)
                        .show();
            }
        }

        // The import branch also falls through to super, while the other handled items return
        // true.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Deletion runs only if the user approves; cancel dismisses the dialog with no action.
     */
    private void promptUserForDelete(final boolean all) {
        new AlertDialog.Builder(SavedListActivity.this)
                .setMessage(getString(R.string.saved_items_aprove_deleting_items))
                .setPositiveButton(R.string.approve, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (all) {
                            deleteAll();
                        } else {
                            deleteChecked();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Builds the labels from the same resource ids in the same order, so the index the dialog
     * returns to onItemChosen lines up with sortIdsOptions.
     */
    private void promptUserForSortMethod() {
        ArrayList<String> sortNamesOptions = new ArrayList<>();
        for (int id:sortIdsOptions) {
            sortNamesOptions.add(getString(id));
        }
        TextItemsListDialog dialog = TextItemsListDialog.newInstance(currentSortIndex,
                                                                     getString(R.string.sort_by_dialog_title),
                                                                     sortNamesOptions,
                                                                     this);
        dialog.show(getSupportFragmentManager(), TAG);
    }

    /**
     * Removes all stored items of the current type, then clears the adapter and shows the empty
     * state directly instead of reloading.
     */
    private void deleteAll() {
        Log.d(TAG, "Deleting all items");
        BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();

        DYApp app = (DYApp) getApplicationContext();
        if (itemsType == EXTRA_TYPE_LESSONS) {
            // Iterates over a copy so the loop does not depend on the helper's list while lessons
            // are deleted; each deletion also stops a lesson that is still downloading.
            ArrayList<SavedLesson> copy = new ArrayList<>(app.getExtraAppDBHelper().getAllNonPendingSavedLessons());
            for (SavedLesson l : copy) {
                savedLessonDBService.deleteLessonAndStopIfDownloading(l);
            }
        } else {
            ISavedShasPagesDBManager dbManager = SavedShasPagesDBManager.getInstance();
            dbManager.setAppContext(getApplicationContext());
            ArrayList<SavedPage> copy = dbManager.getAllNonPendingSavedPages();
            int items = copy.size();
            // All ids are gathered before any deletion, so the deletions cannot change which ids
            // are visited.
            long[] downloadIdsArray = new long[items];
            for (int i=0; i<items; i++) {
                downloadIdsArray[i] = copy.get(i).downloadId;
            }
            for (int i=0; i<items; i++) {
                deleteAllByDownloadId(downloadIdsArray[i]);
            }
        }

        //In all cases, we still have checked items in the display so we should update it in the
        //UI: marking them as not checked and set it to be invisible.
        adapter.clear();

        //We clear all saved items and do not have any in the display.
        //We should change the indication in the UI that there are no items.
        //We should remove the menu item from the action bar.
        optionsMenu.setGroupVisible(0, false);
        noItemsMsg.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes the items checked in the adapter, then reloads the list from storage.
     */
    private void deleteChecked() {
        Log.d(TAG, "Deleting checked items");
        BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
        ArrayList<Object> checkedList = adapter.getCheckedSavedItems();

        DYApp app = (DYApp) getApplication();
        for (Object o : checkedList) {
            if (itemsType == EXTRA_TYPE_LESSONS) {
                SavedLesson l = (SavedLesson) o;
                // Lessons use deleteLesson here, while deleteAll uses
                // deleteLessonAndStopIfDownloading.
                savedLessonDBService.deleteLesson(l);
            } else {
                // The receiver is registered before each page deletion so the deletion event can
                // refresh the list and UI afterwards.
                IntentFilter filter = new IntentFilter(IShasPageContentManager.EVENT_STORED_PAGE_CONTENT_DELETED);
                LocalBroadcastManager.getInstance(this).registerReceiver(localPageDeletedEventBroadcastReceiver, filter);
                SavedPage p = (SavedPage) o;
                deleteAllByDownloadId(p.downloadId);
            }
        }

        // Reloads at once; for pages the receiver reloads again when the deletion is reported.
        populateDataByCurrentSort();
    }

    /**
     * Launches the system folder picker for the export target. From Android 8 the picker starts in
     * Downloads, using a file URI of the public folder before Android 10 and the MediaStore
     * downloads URI from Android 10 on.
     */
    private void openDownloadFolderToSetFolderForImport() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                uri = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
            } else {
                uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }

            Log.d(TAG, "about to open docs picker in downloads folder using uri: " + uri);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }
        externalFolderChosenResultLauncher.launch(intent);
    }

    /**
     * Passes the item as Gson JSON to the activity for its type, under the extra key that activity
     * reads.
     */
    @Override
    public void onItemClicked(Object item) {
        Gson gson = new Gson();
        if (itemsType == EXTRA_TYPE_LESSONS) {
            SavedLesson lesson = (SavedLesson) item;
            String eldaJson = gson.toJson(lesson);
            Intent intent = new Intent(SavedListActivity.this, LessonsFragment.class);
            intent.putExtra("com.quatatra.dafyomi.fragments.lessonsfragment.eldajson", eldaJson);
            Log.d(TAG, "Starting lessons activity with chosen lesson");
            startActivity(intent);
        } else if (itemsType == EXTRA_TYPE_PAGES) {
            SavedPage page = (SavedPage) item;
            String espdaJson = gson.toJson(page);
            Intent intent = new Intent(SavedListActivity.this, ShasFragment.class);
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.espdaj", espdaJson);
            // Finds the first offline-supported page type whose saved page class is the item's
            // class and passes it; if none matches, no type extra is sent.
            for (int type : ShasPageTypes.STORED_OFFLINE_SUPPORTED_TYPES) {
                if (SavedPage.savedPageTypeByShasType(type).equals(page.getClass())) {
                    intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.espdt", type);
                    break;
                }
            }
            Log.d(TAG, "Starting shas activity with chosen page");
            startActivity(intent);
        }
    }

    /**
     * Takes the chosen index as given and reloads; the dialog tag is not checked.
     */
    @Override
    public void onItemChosen(String dialogTag, int index) {
        Log.d(TAG, "New sort method chosen on index: " + index);
        currentSortIndex = index;
        populateDataByCurrentSort();
    }

    @Override
    public void onCancel(String dialogTag) {
        Log.d(TAG, "Sort method dialog got canceled");
    }

    /**
     * Creates one destination file per checked lesson in the chosen folder, queues the copies and
     * starts the dialog; back is blocked from here until onAllStreamCopyDone.
     */
    private void importSavedLessonsToExternalFolderByIntent(Intent resultData) {
        if (resultData != null) {
            Uri treeUri = resultData.getData();
            DocumentFile dir = DocumentFile.fromTreeUri(this, treeUri);
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            if (dir != null && adapter != null) {
                ArrayList<Object> items = adapter.getCheckedSavedItems();
                preventBackPress = true;
                // The unchecked cast relies on the adapter holding SavedLesson items when this
                // screen lists lessons.
                for (SavedLesson lesson : (ArrayList<SavedLesson>)(ArrayList<?>)items) {
                    addSavedLessonDataToStreamCopyProgress(lesson, dir);
                }
                streamCopyProgressDialog.start();
            }
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Names the new file after the lesson's filePath and picks video/mp4 or audio/mpeg by isVideo.
     * If the folder cannot create the file the lesson is skipped, and stream open failures are
     * logged with that lesson not queued.
     */
    private void addSavedLessonDataToStreamCopyProgress(SavedLesson lesson, DocumentFile dir) {
        Log.d(TAG, "About to import saved lesson with file name " + lesson.filePath);
        DocumentFile importedFile = dir.createFile((lesson.isVideo() ? "video/mp4" : "audio/mpeg"), lesson.filePath);
        if (importedFile != null) {
            OutputStream fos;
            try {
                fos = getContentResolver().openOutputStream(importedFile.getUri());
                File lessonFile = lesson.fullFilePath(this);
                FileInputStream fis = new FileInputStream(lessonFile);
                ByteStreamCopyProgressDialog.StreamCopyDataItem dataItem = new ByteStreamCopyProgressDialog.StreamCopyDataItem();
                dataItem.input = fis;
                dataItem.output = fos;
                dataItem.copyMsg = lesson.filePath;
                // The source length lets the dialog report progress for this item.
                dataItem.inputLengthInBytes = lessonFile.length();
                streamCopyProgressDialog.addStreamCopyItem(dataItem);
            } catch (Exception e) {
                Log.e(TAG, "Could not add saved lesson data with file name " + lesson.filePath + " to import due to " + e);
            }
        }
    }

    /**
     * Follows the same flow as the lesson export, for pages.
     */
    private void importSavedPageToExternalFolderByIntent(Intent resultData) {
        if (resultData != null) {
            Uri treeUri = resultData.getData();
            DocumentFile dir = DocumentFile.fromTreeUri(this, treeUri);
            BaseSavedItemsAdapter adapter = (BaseSavedItemsAdapter) recyclerViewList.getAdapter();
            if (dir != null && adapter != null) {
                ArrayList<Object> items = adapter.getCheckedSavedItems();
                preventBackPress = true;
                for (SavedPage page : (ArrayList<SavedPage>)(ArrayList<?>)items) {
                    addSavedPageDataToStreamCopyProgress(page, dir);
                }
                streamCopyProgressDialog.start();
            }
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the page's own MIME type and file name; otherwise it matches the lesson version.
     */
    private void addSavedPageDataToStreamCopyProgress(SavedPage page, DocumentFile dir) {
        Log.d(TAG, "About to import saved page with file name " + page.filePath);
        DocumentFile importedFile = dir.createFile(page.getFileMimeType(), page.filePath);
        if (importedFile != null) {
            OutputStream fos;
            try {
                fos = getContentResolver().openOutputStream(importedFile.getUri());
                File pageFile = page.fullFilePath(this);
                FileInputStream fis = new FileInputStream(pageFile);
                ByteStreamCopyProgressDialog.StreamCopyDataItem dataItem = new ByteStreamCopyProgressDialog.StreamCopyDataItem();
                dataItem.input = fis;
                dataItem.output = fos;
                dataItem.copyMsg = page.filePath;
                dataItem.inputLengthInBytes = pageFile.length();
                streamCopyProgressDialog.addStreamCopyItem(dataItem);
            } catch (Exception e) {
                Log.e(TAG, "Could not add saved page data with file name " + page.filePath + " to import due to " + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the launcher registered in onCreate.
        externalFolderChosenResultLauncher.unregister();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an export copy is in progress.
        if (!preventBackPress) {
            super.onBackPressed();
        } else {
            Log.d(TAG, "Back pressed not allowed currently");
        }
    }

    @Override
    public void onAllStreamCopyDone() {
        Log.d(TAG, "received all streams copy done");
        // Re-enables back once every queued copy has finished.
        preventBackPress = false;
    }

    /**
     * Deletes stored content with this download id for every offline-supported page type,
     * switching the shared manager's type before each delete, so a page stored under any of those
     * types is removed.
     */
    private void deleteAllByDownloadId(long id) {
        IShasPageContentManager contentManager = ShasPageContentManager.getInstance();
        contentManager.setAppContext(getApplicationContext());
        for (int type : ShasPageTypes.STORED_OFFLINE_SUPPORTED_TYPES) {
            contentManager.setShasPageType(type);
            contentManager.setAppContext(getApplicationContext());
            contentManager.deleteAllByDownloadId(id);
        }
    }
}
