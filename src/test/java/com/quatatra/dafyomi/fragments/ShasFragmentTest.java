/*
 * Robolectric tests drive the Shas screen, which is an activity despite its name, through the page
 * formats, the page picker, text size, notes, marks, offline saving and deletion, sharing, and
 * reopening at the last page. Each test commits preferences first, then builds the screen, so it
 * opens with those settings. It then waits with idleUntil until the ViewPager's current page
 * fragment shows the expected text or a one-page PDF. After that it acts through menu items,
 * dialogs and buttons. It checks the views, DYApp's note and mark stores, SavedShasPagesDBManager,
 * cache files and the intents the screen starts.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.Loopers.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.SavedPage;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.managers.SavedShasPagesDBManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The Shas screen as the Shas menu item, Search Shas and the saved pages list start it,
 * against the stand-in server's pages (Berakhot 2a-3a = page ids 1-3, Shabbat 2a = 126).
 */
@RunWith(RobolectricTestRunner.class)
public class ShasFragmentTest {

    /**
     * The Robolectric application, used for strings, preferences and the cache dir;
     * marksAndUnmarksThePage casts it to DYApp, so the test application must be that class.
     */
    private Context app;
    /** Held: the screen's binder keeps it weakly. */
    private LessonsLocalDBService lessonsService;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test; the returned service is kept in a field so it stays reachable
        // for the whole test.
        lessonsService = ShasTestProcess.start(app);
    }

    // ---- helpers

    private ShasFragment openShas(int defaultType) {
        // The type is stored as its decimal string. commit() writes synchronously, so the value is
        // in place before the screen reads it during setup.
        prefs().putString(app.getString(R.string.settings_shas_default_type_key), String.valueOf(defaultType)).commit();
        return open(new Intent(app, ShasFragment.class));
    }

    private ShasFragment open(Intent intent) {
        // Takes the activity through create, start and resume and makes it visible, so its views
        // can be found and clicked.
        return Robolectric.buildActivity(ShasFragment.class, intent).setup().visible().get();
    }

    private android.content.SharedPreferences.Editor prefs() {
        // Each call returns a new editor, so every prefs() chain must end in its own commit().
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    private static Fragment currentPage(ShasFragment shas) {
        ViewPager pager = shas.findViewById(R.id.shas_screen_pager);
        // Asks the adapter for the item at the current position. The cast only holds because this
        // pager's items are fragments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static TextView pageText(ShasFragment shas, int id) {
        // The result is only valid once the page fragment has a view; callers reach it through
        // waitForText or waitForPdf first, because getView() is null until then.
        return currentPage(shas).getView().findViewById(id);
    }

    /** Waits until the shown page's text view with this id holds the text. */
    private static TextView waitForText(ShasFragment shas, int id, String text) {
        // The null check comes first so the condition does not throw while the page is still being
        // created. contains is used because each view holds a whole text block.
        idleUntil(() -> currentPage(shas).getView() != null
                && pageText(shas, id).getText().toString().contains(text));
        return pageText(shas, id);
    }

    private static void chooseType(ShasFragment shas, int type) {
        // The dialog's row index is used as the type number, so the ShasPageTypes constants must
        // match their row order in the dialog.
        shadowOf(shas).clickMenuItem(R.id.menu_shas_page_type);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(type, null, list), type, type);
        // Runs the work the click posted to the main looper, so the new format starts loading
        // before the caller waits on it.
        shadowOf(shas.getMainLooper()).idle();
    }

    private static PDFView waitForPdf(ShasFragment shas) {
        // A PDF view reporting exactly one page means the single-page file finished loading. The
        // null check keeps the condition from throwing before the view exists.
        idleUntil(() -> currentPage(shas).getView() != null
                && ((PDFView) currentPage(shas).getView().findViewById(R.id.pdf_container_viewer)).getPageCount() == 1);
        return currentPage(shas).getView().findViewById(R.id.pdf_container_viewer);
    }

    /**
     * The talmud text of the page the screen opens at when nothing else is chosen; several tests
     * wait for it.
     */
    private static final String TALMUD = "מאימתי מדליקין את אור הנר";

    // ---- Read a page in every format, change the format

    @Test
    public void readsThePageInEachFormatChosenFromTheMenu() {
        // Plain text fills three separate views, talmud, Rashi and Tosfot, each checked for its
        // own text.
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        assertTrue(waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, TALMUD).getText().toString()
                .startsWith("מתני׳"));
        assertTrue(pageText(shas, R.id.shas_page_rashi_tosfot_text_rashi_tv).getText().toString()
                .contains("מזמן שהחמה שוקעת"));
        assertTrue(pageText(shas, R.id.shas_page_rashi_tosfot_text_tosfot_tv).getText().toString()
                .contains("תימה"));

        chooseType(shas, ShasPageTypes.TYPE_DOTTED_TEXT);
        waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, "מֵאֵימָתַי מַדְלִיקִין");
        chooseType(shas, ShasPageTypes.TYPE_DEFICIENT_TEXT);
        waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, "מאמתי מדליקין");

        chooseType(shas, ShasPageTypes.TYPE_VAGSHAL);
        assertEquals(1, waitForPdf(shas).getPageCount());
        // Showing a PDF leaves a cached copy named SavedPage_ followed by the page id, here 1. The
        // Havruta format uses the HavrutaSavedPage_ prefix instead.
        assertTrue(new File(app.getExternalCacheDir(), "SavedPage_1").exists());
        chooseType(shas, ShasPageTypes.TYPE_HAVRUTA);
        waitForPdf(shas);
        assertTrue(new File(app.getExternalCacheDir(), "HavrutaSavedPage_1").exists());

        chooseType(shas, ShasPageTypes.TYPE_SHTAINZALTZ);
        waitForText(shas, R.id.sefaria_shas_page_text, "משעה שהכהנים נכנסים");
        chooseType(shas, ShasPageTypes.TYPE_ENGLISH_TEXT);
        // Cast to Spanned because the English text carries link spans. Only the first URLSpan's
        // target is checked.
        Spanned english = (Spanned) waitForText(shas, R.id.sefaria_shas_page_text, "From when does one recite Shema").getText();
        assertEquals("https://www.sefaria.org/Berakhot.3a",
                english.getSpans(0, english.length(), android.text.style.URLSpan.class)[0].getURL());
    }

    @Test
    public void pagesTheServerLacksShowTheError() {
        // Berakhot 3b (page id 4) is not on the stand-in server in any format
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        ViewPager pager = shas.findViewById(R.id.shas_screen_pager);
        // Pager positions run opposite to page ids: position = count - id. The screen opens at
        // count - 1 (id 1), so three positions lower is count - 4, page id 4.
        pager.setCurrentItem(pager.getCurrentItem() - 3, false);
        waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, "שגיאה");

        chooseType(shas, ShasPageTypes.TYPE_VAGSHAL);
        // For PDF formats the error goes to the container's message view, not to a text view of
        // the page.
        waitForText(shas, R.id.pdf_container_text_msg, app.getString(R.string.general_error));
        chooseType(shas, ShasPageTypes.TYPE_SHTAINZALTZ);
        waitForText(shas, R.id.sefaria_shas_page_text, "לא נמצא פירוש שטיינזלץ על הדף");
    }

    @Test
    public void shekalimSteinsaltzComesByTheDafYomiMapOfItsIndex() {
        // The screen is pointed at a masechet by extras rather than by the default page. The test
        // name ties DYApp.get(4) to Shekalim; page 0 and part 0 pick its first amud.
        Intent intent = new Intent(app, ShasFragment.class)
                .putExtra(ShasFragment.PREDEFINED_MASEHET, DYApp.get(4))
                .putExtra(ShasFragment.PREDEFINED_PAGE, 0)
                .putExtra(ShasFragment.PREDEFINED_PAGE_PART, 0);
        // open() writes no preferences, unlike openShas, so the default type is committed here
        // before the screen is built.
        prefs().putString(app.getString(R.string.settings_shas_default_type_key),
                String.valueOf(ShasPageTypes.TYPE_SHTAINZALTZ)).commit();
        ShasFragment shas = open(intent);
        waitForText(shas, R.id.sefaria_shas_page_text, "באחד באדר משמיעין על השקלים");
        assertTrue(pageText(shas, R.id.sefaria_shas_page_text).getText().toString().contains("שיעקרו אותם"));
    }

    @Test
    public void opensInTheOrientationOfTheSettings() {
        // The orientation preference holds the st_landscape string itself, not an ActivityInfo
        // constant.
        prefs().putString(app.getString(R.string.settings_shas_default_orientation_key),
                app.getString(R.string.st_landscape)).commit();
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, shas.getRequestedOrientation());
    }

    // ---- Pick a page, text size

    @Test
    public void picksMasechetDafAndAmud() {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        DialogFragment picker = openPicker(shas);
        View view = picker.getDialog().findViewById(R.id.dialog_masechtList);
        // Each list is clicked in turn: masechet, then daf, then amud. Each later list is looked
        // up again after the previous click.
        click((ListView) view, 1);                                         // שבת
        click(picker.getDialog().findViewById(R.id.dialog_pageList), 0);   // ב
        click(picker.getDialog().findViewById(R.id.dialog_pageSideList), 0); // א
        // button1 is the picker's confirm button; only after it and the idle does the screen move
        // to the chosen page.
        picker.getDialog().findViewById(R.id.button1).performClick();
        shadowOf(shas.getMainLooper()).idle();

        // The title is built from the masechet name, the page word and the daf letter followed by
        // a period.
        assertEquals("שבת " + app.getString(R.string.page) + " ב.", shas.getSupportActionBar().getTitle());
        waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, "יציאות השבת");
    }

    /** The page picker of the menu, once it shows the current page. */
    private static DialogFragment openPicker(ShasFragment shas) {
        shadowOf(shas).clickMenuItem(R.id.menu_shas_pick_page);
        // Found by the tag string, so a change to the screen's dialog tag breaks this wait.
        idleUntil(() -> shas.getSupportFragmentManager().findFragmentByTag("ShasFragment.PICK_PAGE_DIALOG_TAG") != null);
        // Advances the clock one second so the picker's delayed work runs, and it shows the
        // current page before the caller reads its lists.
        shadowOf(shas.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return (DialogFragment) shas.getSupportFragmentManager().findFragmentByTag("ShasFragment.PICK_PAGE_DIALOG_TAG");
    }

    private static void click(ListView list, int position) {
        // Passes the position as the row id as well as the index, matching what listeners that
        // read either one expect.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void textSizeGoesUpAndDown() {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        TextView talmud = waitForText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv, TALMUD);
        float size = talmud.getTextSize();
        // The buttons change size in dp, so the expected pixel change is 10 * density. At density
        // 1.5 a 30 px size should become 45 px, within 0.5 px.
        float density = app.getResources().getDisplayMetrics().density;

        currentPage(shas).getView().findViewById(R.id.shas_page_rashi_tosfot_text_inc_text_btn).performClick();
        shadowOf(shas.getMainLooper()).idle();
        assertEquals(size + 10 * density, pageText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv).getTextSize(), 0.5);
        // Rashi grows together with the talmud text, so one press resizes every column.
        assertEquals(size + 10 * density, pageText(shas, R.id.shas_page_rashi_tosfot_text_rashi_tv).getTextSize(), 0.5);

        currentPage(shas).getView().findViewById(R.id.shas_page_rashi_tosfot_text_dec_text_btn).performClick();
        shadowOf(shas.getMainLooper()).idle();
        // One decrease undoes one increase, bringing the size back to where it started.
        assertEquals(size, pageText(shas, R.id.shas_page_rashi_tosfot_text_talmud_tv).getTextSize(), 0.5);
    }

    // ---- Notes

    private static void writeNote(ShasFragment shas, String text, int button) {
        shas.findViewById(R.id.shas_screen_note_view).performClick();
        shadowOf(shas.getMainLooper()).idle();
        View editor = shas.findViewById(R.id.shas_screen_note_container);
        // The editor must open on a click of the note view and close again after the button, so
        // every call starts and ends with it hidden.
        assertEquals(View.VISIBLE, editor.getVisibility());
        EditText input = editor.findViewById(R.id.shas_note_frag_input);
        input.setText(text);
        editor.findViewById(button).performClick();
        shadowOf(shas.getMainLooper()).idle();
        assertEquals(View.GONE, editor.getVisibility());
    }

    @Test
    public void writesChangesAndDeletesThePageNote() {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        writeNote(shas, "לחזור על רש\"י", R.id.shas_note_frag_save_btn);
        // Notes are stored by page id; id 1 is the page the screen opens at.
        assertEquals("לחזור על רש\"י", DYApp.getShasNote(1));

        shas.findViewById(R.id.shas_screen_note_view).performClick();
        shadowOf(shas.getMainLooper()).idle();
        TextView title = shas.findViewById(R.id.shas_note_frag_title);
        // The editor's title ends with the masechet, daf and amud of the page, here page id 1.
        assertTrue(title.getText().toString().endsWith("ברכות ב א"));
        assertEquals("לחזור על רש\"י", ((EditText) shas.findViewById(R.id.shas_note_frag_input)).getText().toString());
        // Back closes the editor without saving, so the next writeNote again finds it closed and
        // can open it.
        shas.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(shas.getMainLooper()).idle();

        writeNote(shas, "וגם תוספות", R.id.shas_note_frag_save_btn);
        assertEquals("וגם תוספות", DYApp.getShasNote(1));
        writeNote(shas, "", R.id.shas_note_frag_save_btn);
        // Saving an empty text removes the note rather than storing an empty string.
        assertNull(DYApp.getShasNote(1));

        writeNote(shas, "עוד", R.id.shas_note_frag_save_btn);
        // Delete removes the note even while the input still holds text.
        writeNote(shas, "עוד", R.id.shas_note_frag_delete_btn);
        assertNull(DYApp.getShasNote(1));
    }

    @Test
    public void noNoteButtonWhenTheSettingIsOff() {
        prefs().putBoolean(app.getString(R.string.settings_shas_page_note_key), false).commit();
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        // With the setting off the note view is GONE from the start, not merely disabled.
        assertEquals(View.GONE, shas.findViewById(R.id.shas_screen_note_view).getVisibility());
    }

    // ---- Marks

    @Test
    public void marksAndUnmarksThePage() {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_PLAIN_TEXT);
        // The same menu item toggles the mark, and the store changes without any idle.
        shadowOf(shas).clickMenuItem(R.id.menu_shas_mark_page);
        assertTrue(((DYApp) app).getExtraAppDBHelper().isShasPageMarked(1));
        shadowOf(shas).clickMenuItem(R.id.menu_shas_mark_page);
        assertFalse(((DYApp) app).getExtraAppDBHelper().isShasPageMarked(1));
    }

    // ---- Save offline, delete, open from the saved pages list

    /** Plays DownloadManager: writes the asked file and tells the app the download is complete. */
    private void completeDownload() throws Exception {
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        // Waits until the screen has enqueued a request. Only the first row of the query is used,
        // so the screen must enqueue just one download.
        idleUntil(() -> shadow.getRequestCount() > 0);
        android.database.Cursor enqueued = downloads.query(new DownloadManager.Query());
        assertTrue(enqueued.moveToNext());
        long id = enqueued.getLong(enqueued.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadow.getRequest(id);
        Uri destination = shadowOf(request).getDestination();
        try (FileOutputStream out = new FileOutputStream(destination.getPath())) {
            // The bytes come from the request's own URI over the network and are written to the
            // request's destination, which is where the app looks for the finished file.
            out.write(new java.net.URL(shadowOf(request).getUri().toString()).openStream().readAllBytes());
        }
        // The broadcast carries the download id, which lets the app match it to its pending
        // record.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    private static SavedPage saved(int type, int pageId) {
        // Pending saves are excluded, so this returns null until the download completes.
        return SavedShasPagesDBManager.getInstance().getNonPendingSavedPageByPageId(type, pageId);
    }

    @Test
    public void savesAPdfPageOfflineOpensItFromTheSavedListAndDeletesIt() throws Exception {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_VAGSHAL);
        waitForPdf(shas);
        shadowOf(shas).clickMenuItem(R.id.menu_shas_save_page);
        idleUntil(() -> SavedShasPagesDBManager.getInstance().getAllSavePendingPages(ShasPageTypes.TYPE_VAGSHAL).size() == 1);
        // While the download is pending the page is only in the pending list, not among the saved
        // pages.
        assertNull(saved(ShasPageTypes.TYPE_VAGSHAL, 1)); // not saved while its download is pending
        completeDownload();
        idleUntil(() -> saved(ShasPageTypes.TYPE_VAGSHAL, 1) != null);
        File file = saved(ShasPageTypes.TYPE_VAGSHAL, 1).fullFilePath(app);
        // Vagshal pages are saved under a folder named PagesVagshal.
        assertEquals("PagesVagshal", file.getParentFile().getName());
        // ISO-8859-1 turns each byte into one char, so a text marker can be searched inside the
        // binary PDF.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("(Page 1)"));
        // the picker shows the masechet of a saved page in blue
        ListView masechtot = openPicker(shas).getDialog().findViewById(R.id.dialog_masechtList);
        // Position 0 is the masechet of page id 1, which now has a saved page and is shown in
        // blue; position 1 has none and stays white.
        assertEquals(Color.BLUE, ((TextView) masechtot.getAdapter().getView(0, null, masechtot)
                .findViewById(android.R.id.text1)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) masechtot.getAdapter().getView(1, null, masechtot)
                .findViewById(android.R.id.text1)).getCurrentTextColor());

        Activity list = Robolectric.buildActivity(SavedListActivity.class, new Intent(app, SavedListActivity.class)
                .putExtra(SavedListActivity.EXTRA_TYPE_KEY, SavedListActivity.EXTRA_TYPE_PAGES)).setup().visible().get();
        RecyclerView items = (RecyclerView) findFirst(list.getWindow().getDecorView(), RecyclerView.class);
        // A RecyclerView makes no item views until it is measured and laid out, so getChildAt(0)
        // needs these two calls.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 2000);
        assertEquals(1, items.getAdapter().getItemCount());
        items.getChildAt(0).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Tapping a saved page starts the Shas screen. Its intent is kept and used below to open
        // that screen.
        assertEquals(ShasFragment.class.getName(), opened.getComponent().getClassName());

        // Removing the cached copy first shows that the reopened screen reads the saved file,
        // since the cache file is not made again.
        new File(app.getExternalCacheDir(), "SavedPage_1").delete();
        ShasFragment savedShas = open(opened);
        waitForPdf(savedShas);
        assertFalse(new File(app.getExternalCacheDir(), "SavedPage_1").exists());

        // Deleting from the screen opened from the saved list removes both the saved record and
        // its file.
        shadowOf(savedShas).clickMenuItem(R.id.menu_shas_delete_page);
        // the record and then the file are deleted on a worker thread
        idleUntil(() -> saved(ShasPageTypes.TYPE_VAGSHAL, 1) == null && !file.exists());
    }

    private static View findFirst(View view, Class<?> type) {
        // Depth-first, parent before children. It returns the first match in child order, or null
        // when the tree has none.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findFirst(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void savesASteinsaltzPageAsItsTextAndDeletesIt() throws Exception {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_SHTAINZALTZ);
        waitForText(shas, R.id.sefaria_shas_page_text, "משעה שהכהנים");
        shadowOf(shas).clickMenuItem(R.id.menu_shas_save_page);
        // Steinsaltz pages are saved without DownloadManager, so the record appears without
        // completeDownload.
        idleUntil(() -> saved(ShasPageTypes.TYPE_SHTAINZALTZ, 1) != null);
        File file = saved(ShasPageTypes.TYPE_SHTAINZALTZ, 1).fullFilePath(app);
        // The saved Steinsaltz file is the page's UTF-8 text.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains("משעה שהכהנים"));

        shadowOf(shas).clickMenuItem(R.id.menu_shas_delete_page);
        // the record and then the file are deleted on a worker thread
        idleUntil(() -> saved(ShasPageTypes.TYPE_SHTAINZALTZ, 1) == null && !file.exists());
    }

    // ---- Share

    private static Intent share(ShasFragment shas, int choice) {
        shadowOf(shas).clickMenuItem(R.id.menu_shas_share_page);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        click(list, choice);
        shadowOf(shas.getMainLooper()).idle();
        // Each share goes through a chooser; the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(shas).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Rows in the share dialog: 0 shares a link, 1 shares a file.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesThePageAsAFileAndAsALink() {
        ShasFragment shas = openShas(ShasPageTypes.TYPE_VAGSHAL);
        waitForPdf(shas);
        Intent file = share(shas, 1);
        assertEquals("application/pdf", file.getType());
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI of the app's provider authority, pointing at the
        // cached SavedPage_1 copy with a .pdf name.
        assertEquals("com.quatatra.dafyomi.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("SavedPage_1.pdf"));

        Intent link = share(shas, 0);
        assertEquals("http://app.talmudpages.example/Data/UploadedFiles/DY_Page/1.pdf",
                link.getStringExtra(Intent.EXTRA_TEXT));

        chooseType(shas, ShasPageTypes.TYPE_SHTAINZALTZ);
        waitForText(shas, R.id.sefaria_shas_page_text, "משעה שהכהנים");
        // For Steinsaltz the link points to the Sefaria page in Hebrew, and the file share is sent
        // as text/html.
        assertEquals("https://www.sefaria.org.il/Steinsaltz_on_Berakhot.2a?lang=he",
                share(shas, 0).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/html", share(shas, 1).getType());
    }

    // ---- Last page

    @Test
    public void reopensAtTheLastPageWhenTheSettingIsOn() {
        prefs().putBoolean(app.getString(R.string.settings_last_page_key), true).commit();
        prefs().putString(app.getString(R.string.settings_shas_default_type_key),
                String.valueOf(ShasPageTypes.TYPE_PLAIN_TEXT)).commit();
        ActivityController<ShasFragment> first = Robolectric.buildActivity(ShasFragment.class,
                new Intent(app, ShasFragment.class)).setup();
        ViewPager pager = first.get().findViewById(R.id.shas_screen_pager);
        // By position = count - id, this is page id 126.
        pager.setCurrentItem(pager.getAdapter().getCount() - 126, false);
        // Takes the first screen through its closing callbacks, during which it can record the
        // page it was on, before a second screen is opened.
        first.pause().stop().destroy();

        ShasFragment again = open(new Intent(app, ShasFragment.class));
        // With the setting on, the new screen opens at page id 126 instead of the default page.
        waitForText(again, R.id.shas_page_rashi_tosfot_text_talmud_tv, "יציאות השבת");

        prefs().putBoolean(app.getString(R.string.settings_last_page_key), false).commit();
        ShasFragment fresh = open(new Intent(app, ShasFragment.class));
        // With the setting off, the screen goes back to the page it opens at by default.
        waitForText(fresh, R.id.shas_page_rashi_tosfot_text_talmud_tv, TALMUD);
    }
}
