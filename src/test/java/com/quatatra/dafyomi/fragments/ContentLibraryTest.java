/*
 * Drives ArticlesFragment: it picks a page with Screens.pickPage and clicks a category row. It
 * expects a ContentListFragment intent, builds that activity, and reads its list. Clicking list
 * items checks how each link is opened. Some open in BaseWebViewActivity through a "url" extra. A
 * PDF opens through ACTION_VIEW when a viewer resolves and shows an error toast otherwise.
 * Presentations with no app show an error dialog. The constants are list positions: masechet rows
 * in the pick dialog, daf positions counted from daf 2, and category rows.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * Content → pick a page → a category → its items for that page (ContentListFragment), each
 * opened as its link type says.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLibraryTest {

    private static final int BERACHOT = 0;
    private static final int NIDAH = 36;
    private static final int DAF_2 = 0;
    /**
     * Daf positions start at daf 2, so daf 5 is position 3.
     */
    private static final int DAF_5 = 3;
    private static final int LESSONS = 0;
    private static final int ARTICLES = 1;
    private static final int SUMMARIES = 2;
    private static final int CHARTS = 3;
    private static final int BOOKS = 5;
    private static final int PRESENTATIONS = 6;
    private static final int MISCELLANEOUS = 7;

    /** Opens the content screen on Berachot daf 2 and the category's list of items. */
    private ListView openCategory(int category) {
        return openCategory(BERACHOT, DAF_2, "Berachot Daf 2", category);
    }

    /** Opens the content screen on the page picked and the category's list of items. */
    private ListView openCategory(int masechet, int daf, String page, int category) {
        // Each call opens a new content screen, so one test can open several categories in turn.
        ArticlesFragment screen = Screens.open(ArticlesFragment.class);
        Screens.pickPage(screen, masechet, daf);
        // The button text shows the pick took effect before a category is clicked.
        assertEquals(page, ((Button) screen.findViewById(R.id.articles_pick_page_btn)).getText().toString());
        Screens.clickRow(screen.findViewById(R.id.articles_categories_list), category);
        Intent listIntent = Screens.nextStarted(screen);
        assertEquals(ContentListFragment.class.getName(), listIntent.getComponent().getClassName());
        // The category's items are read from the android.R.id.list ListView of the started list
        // activity.
        return Screens.start(ContentListFragment.class, listIntent).findViewById(android.R.id.list);
    }

    /**
     * Returns null when the click started nothing.
     */
    private static Intent clickItem(ListView items, int position) {
        Screens.clickRow(items, position);
        return shadowOf(Screens.activityOf(items)).getNextStartedActivity();
    }

    @Test
    public void pageItemsOfTheCategoryOpenInTheAppsWebView() {
        ListView items = openCategory(ARTICLES);

        assertEquals(Arrays.asList("From when is the evening Shema read | Yeshivat Nachalat Shas",
                "Shema times through the year | Beit Midrash Ohel Daf"), Screens.rowTexts(items));
        // The first item opens the app's web view with an item page address that carries its item
        // id, 3; the second opens its own page address.
        Intent itemPage = clickItem(items, 0);
        assertEquals(BaseWebViewActivity.class.getName(), itemPage.getComponent().getClassName());
        assertEquals("https://app.daf-yomi.com/mobile/DYItem.aspx?itemId=3", itemPage.getStringExtra("url"));
        assertEquals("https://app.study-portal.example/Articles/shema-times.htm",
                clickItem(items, 1).getStringExtra("url"));
    }

    @Test
    public void lessonsLeaveOutTheLessonsLibraryAndAnEmptyCategoryShowsNothing() {
        // The lessons category shows a single row for this page.
        assertEquals(Collections.singletonList("Evening Shema: lesson on Berachot 2 | Beit Midrash Ohel Daf"),
                Screens.rowTexts(openCategory(LESSONS)));
        // An empty category shows no rows at all, not a placeholder row.
        assertEquals(0, openCategory(SUMMARIES).getAdapter().getCount());
    }

    @Test
    public void aNidahPagesCategoryShowsItsItems() {
        assertEquals(Collections.singletonList("Summary of Nidah daf 5 | Kollel Ner Layla"),
                Screens.rowTexts(openCategory(NIDAH, DAF_5, "Nidah Daf 5", SUMMARIES)));
    }

    @Test
    public void uploadedFilesGoToAViewerOrTheWebView() {
        ListView charts = openCategory(CHARTS);
        String pdf = "https://app.daf-yomi.com/Data/UploadedFiles/berachot2-times-chart.pdf";
        // No PDF viewer is registered yet, so nothing starts and the error_occured toast is shown
        // instead.
        assertNull(clickItem(charts, 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_occured),
                ShadowToast.getTextOfLatestToast());

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(pdf), "application/pdf");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.pdfviewer";
        viewer.activityInfo.name = "com.example.pdfviewer.Viewer";
        // The viewer is registered for this exact action, data and type, so the next click
        // resolves it and starts the view intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
        Intent opened = clickItem(charts, 0);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(pdf, opened.getDataString());
        assertEquals("application/pdf", opened.getType());

        // An uploaded page file in the books category goes to the web view instead of a viewer.
        assertEquals("https://app.daf-yomi.com/Data/UploadedFiles/berachot2-sources.htm",
                clickItem(openCategory(BOOKS), 0).getStringExtra("url"));
    }

    @Test
    public void slidesNeedAnAppAndSitePagesOpenInTheirMobileForm() {
        ListView slides = openCategory(PRESENTATIONS);
        // With no presentation app nothing starts, and an error dialog shows the
        // make_sure_ppt_app_present text.
        assertNull(clickItem(slides, 0));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.make_sure_ppt_app_present),
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());

        // A site page in the miscellaneous category opens in the web view at its mobile page
        // address.
        assertEquals("https://app.study-portal.example/mobile/questionary.aspx?id=12",
                clickItem(openCategory(MISCELLANEOUS), 0).getStringExtra("url"));
    }
}
