package com.quatatra.dafyomi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.ContentItem;
import com.quatatra.dafyomi.data.LastKeptFactory;
import com.quatatra.dafyomi.data.LastLessonData;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.dataTasks.ContentTask;
import com.quatatra.dafyomi.dialogs.PickPageDialog;
import com.quatatra.dafyomi.listeners.ContentListener;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.Locale;

/**
 * Content screen: the user picks a masechet and daf, then a category; the content items of that
 * page are fetched and shown by ContentListFragment. The chosen page is kept when the user asked
 * for it in the settings.
 */
public class ArticlesFragment extends BaseActivity implements ShasPageSelectionListener, ContentListener {

    private static final String TAG = ArticlesFragment.class.getSimpleName();
    private static final String PICK_PAGE_DIALOG_TAG = "ArticlesFragment.pick_page_dtag";
    /**
     * Masechet is sent as its one-based id + 282, daf as the daf number (2 and up), as
     * PageInBriefTask asks for a page summary; Nidah as 322, as ContentSearchTask sends it here.
     */
    private static final String CONTENT_URL_SKELETON = "https://app.daf-yomi.com/mobile/jsonservice.ashx?content=1&massechet=%d&dafid=%d";
    /**
     * Added to the one-based masechet id: _id 1 goes to the server as 283.
     */
    private static final int SERVER_MASECHTOT_OFFSET_FROM_ONE = 282;
    private static final int SERVER_NIDAH_ID = 322;

    private Button pickPageBtn;
    private String[] categories;
    /**
     * Null until a page is picked or restored. The category list and showChosenPage both need it.
     */
    private MashechtotRow chosenMasechet;
    /**
     * The page as PickPageDialog reports it: (daf - 2) * 2.
     */
    private int chosenPage;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.articles_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.content;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categories = getResources().getStringArray(R.array.categories);

        pickPageBtn = (Button) findViewById(R.id.articles_pick_page_btn);
        pickPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickPageDialog();
            }
        });

        ListView categoriesList = (ListView) findViewById(R.id.articles_categories_list);
        categoriesList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categories));
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // No URL can be built without a masechet, so the tap opens the picker instead.
                if (chosenMasechet == null) {
                    showPickPageDialog();
                    return;
                }
                // ContentTask reports no errors, so nothing waits on it: the list opens when the
                // items arrive.
                Toast.makeText(ArticlesFragment.this, R.string.loading, Toast.LENGTH_SHORT).show();
                // Locale.ENGLISH keeps ASCII digits in the URL on any device locale. Example: _id
                // 5 is sent as 287, and chosenPage 10 as daf 7 (10 / 2 + 2). The MAX_MASEHET_ID
                // row is sent as 322 instead of by the offset.
                String url = String.format(Locale.ENGLISH, CONTENT_URL_SKELETON,
                        chosenMasechet._id == MashechtotRow.MAX_MASEHET_ID ? SERVER_NIDAH_ID
                                : chosenMasechet._id + SERVER_MASECHTOT_OFFSET_FROM_ONE, chosenPage / 2 + 2);
                // The list position goes along so onContentReceived can tell which category the
                // items belong to.
                new ContentTask(CompatUtils.urlFormatByPlatform(url), position, ArticlesFragment.this)
                        .execute(ArticlesFragment.this);
            }
        });

        findViewById(R.id.articles_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ArticlesFragment.this, ContentSearchActivity.class);
                intent.putExtra(ContentSearchActivity.EXTRA_CATEGORY_NAMES_ARRAY, categories);
                startActivity(intent);
            }
        });

        // Restored first, so that a kept page is shown at once and the picker is skipped.
        restoreKeptLocation();
        if (chosenMasechet != null) {
            showChosenPage();
        } else if (savedInstanceState == null) { // a recreated screen gets its picker back
            showPickPageDialog();
        }
    }

    /**
     * Read on every call, so a changed setting applies without reopening the screen.
     */
    private boolean isKeepLocationOn() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_last_content_page_key), false);
    }

    /**
     * Only fills the fields; the caller shows them. Nothing changes when the setting is off or no
     * masechet was kept.
     */
    private void restoreKeptLocation() {
        if (!isKeepLocationOn()) {
            return;
        }
        LastKeptFactory.getInstance().loadContentLocationData();
        if (LastKeptFactory.getInstance().hasContentMasehetKept()) {
            LastLessonData kept = LastKeptFactory.getInstance().getKeptContentLocation();
            chosenMasechet = kept.getMasechetRow();
            chosenPage = kept.getPage();
        }
    }

    private void keepLocation() {
        // With the setting off nothing is written, so the last kept page stays as it was.
        if (!isKeepLocationOn()) {
            return;
        }
        LastLessonData kept = LastKeptFactory.getInstance().getKeptContentLocation();
        kept.setMasechet(chosenMasechet);
        kept.setPage(chosenPage);
        kept.saveData();
        kept.markValid();
    }

    private void showPickPageDialog() {
        // The dialog takes a one-based masechet position, 0 for none.
        int masechet = chosenMasechet == null ? 0 : DYApp.getAll().indexOf(chosenMasechet) + 1;
        // indexOf gives -1 for a row not in the list, which turns into 0, none.
        PickPageDialog.newInstance(this, masechet, chosenPage, 0, false)
                .show(getSupportFragmentManager(), PICK_PAGE_DIALOG_TAG);
    }

    private void showChosenPage() {
        // Hebrew and Yiddish show the Hebrew name and the daf in letters. Other languages show the
        // English name and digits.
        boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        // chosenPage 0 is daf 2, and 3 is daf 3 (3 / 2 + 2).
        int daf = chosenPage / 2 + 2;
        pickPageBtn.setText(String.format(Locale.getDefault(), "%s %s %s",
                isHebrew ? chosenMasechet.name : chosenMasechet.EnglishName, getString(R.string.page),
                isHebrew ? GmaraUtils.getLetterFromNumber(daf) : String.valueOf(daf)));
    }

    /**
     * PickPageDialog passes the masechet position in DYApp.getAll() and the page as position * 2.
     */
    @Override
    public void pageSelected(int masechetPosition, int page, int pagePart, boolean isAmud) {
        // A negative position means nothing was picked, so the current choice stays.
        if (masechetPosition < 0) {
            Log.d(TAG, "No page was picked");
            return;
        }
        chosenMasechet = DYApp.getAll().get(masechetPosition);
        chosenPage = page;
        // Kept before the button is updated, so the stored page and the shown page agree.
        keepLocation();
        showChosenPage();
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Page picking cancelled");
    }

    /**
     * The position is the category list position given to ContentTask; categories are numbered
     * from 1 on the server, as in ContentSearchActivity.
     */
    @Override
    public void onContentReceived(ContentItem[] contents, int position) {
        // Items can arrive after the screen is closed, and the list is not opened then.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, ContentListFragment.class);
        // The array travels in the Intent, so ContentItem has to be Parcelable or Serializable.
        intent.putExtra("data", contents);
        // Category at list position 0 is type 1, position 1 is type 2.
        intent.putExtra("itemType", position + 1);
        intent.putExtra("title", categories[position]);
        startActivity(intent);
    }

    @Override
    public void onContentChosen(String category, String contentID, boolean selected) {
        // ContentTask only reports arrivals; items are chosen in ContentListFragment.
    }
}
