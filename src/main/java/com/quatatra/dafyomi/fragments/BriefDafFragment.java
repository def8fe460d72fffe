/*
 * Lets the user choose a masechet and daf in PickPageDialog and shows that daf's summary, fetched
 * by one PageInBriefTask that the screen owns. A pick, or a location restored from LastKeptFactory
 * when the setting asks for it, sets chosenMasechet and chosenPage. A pick is also saved back when
 * keeping is on. showChosenPage then labels the button and starts a request. The task answers
 * through onPageDataReceived, which reads the summary from PageInBriefDataCenter only if it
 * belongs to the page still chosen, or through onErrorEncountered. onDestroy cancels the task
 * before the activity goes away.
 */
package com.quatatra.dafyomi.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.LastKeptFactory;
import com.quatatra.dafyomi.data.LastLessonData;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.PageInBriefDataCenter;
import com.quatatra.dafyomi.data.PageInBriefModel;
import com.quatatra.dafyomi.dataTasks.PageInBriefTask;
import com.quatatra.dafyomi.dialogs.PickPageDialog;
import com.quatatra.dafyomi.listeners.ShasPageSelectionListener;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.util.Locale;

/**
 * Page in short screen: the user picks a masechet and daf and gets its summary. The chosen page
 * is kept when the user asked for it in the settings.
 */
public class BriefDafFragment extends BaseActivity implements ShasPageSelectionListener, PageInBriefTask.Callback {

    private static final String TAG = BriefDafFragment.class.getSimpleName();
    private static final String PICK_PAGE_DIALOG_TAG = "BriefDafFragment.pick_page_dtag";

    /**
     * One task instance serves every request. showChosenPage cancels it before reusing it, and
     * because the field is final, onDestroy cancels that same instance.
     */
    private final PageInBriefTask pageInBriefTask = new PageInBriefTask();
    private Button pickPageBtn;
    private TextView summaryTV;
    /**
     * Null until a page is picked or restored. showChosenPage dereferences it, so it is called
     * only after this is set; onPageDataReceived checks it for null.
     */
    private MashechtotRow chosenMasechet;
    /**
     * The page as PickPageDialog reports it: (daf - 2) * 2.
     */
    private int chosenPage;

    @Override
    protected int getLayoutToInflate() {
        return R.layout.brief_daf_screen;
    }

    @Override
    protected int getPageTitle() {
        return R.string.pageInShort;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        summaryTV = (TextView) findViewById(R.id.brief_daf_summary);
        pickPageBtn = (Button) findViewById(R.id.brief_daf_pick_page_btn);
        pickPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPickPageDialog();
            }
        });

        // The kept location is restored before the dialog check, so a kept page skips the picker
        // and loads its summary at once.
        restoreKeptLocation();
        if (chosenMasechet != null) {
            showChosenPage();
        } else if (savedInstanceState == null) { // a recreated screen gets its picker back
            showPickPageDialog();
        }
    }

    @Override
    protected void onDestroy() {
        pageInBriefTask.cancel(this);
        super.onDestroy();
    }

    private boolean isKeepLocationOn() {
        // The setting defaults to false, so nothing is restored or saved until the user turns it
        // on.
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_last_brief_page_key), false);
    }

    private void restoreKeptLocation() {
        if (!isKeepLocationOn()) {
            return;
        }
        LastKeptFactory.getInstance().loadBriefPageLocationData();
        // A kept entry is used only when LastKeptFactory reports one; otherwise both fields keep
        // their defaults, null and 0.
        if (LastKeptFactory.getInstance().hasBriefPageMasehetKept()) {
            LastLessonData kept = LastKeptFactory.getInstance().getKeptBriefPageLocation();
            chosenMasechet = kept.getMasechetRow();
            chosenPage = kept.getPage();
        }
    }

    private void keepLocation() {
        if (!isKeepLocationOn()) {
            return;
        }
        LastLessonData kept = LastKeptFactory.getInstance().getKeptBriefPageLocation();
        kept.setMasechet(chosenMasechet);
        kept.setPage(chosenPage);
        kept.saveData();
        kept.markValid();
    }

    private void showPickPageDialog() {
        // The dialog takes a one-based masechet position, 0 for none.
        int masechet = chosenMasechet == null ? 0 : DYApp.getAll().indexOf(chosenMasechet) + 1;
        // chosenPage is handed back in the dialog's own (daf - 2) * 2 form. A masechet missing
        // from DYApp.getAll() gets indexOf -1, plus 1, which is 0, the same as no choice.
        PickPageDialog.newInstance(this, masechet, chosenPage, 0, false)
                .show(getSupportFragmentManager(), PICK_PAGE_DIALOG_TAG);
    }

    private int chosenDaf() {
        // Inverts the dialog's page form: page 0 gives daf 2, page 2 gives daf 3, and page 7 gives
        // 7 / 2 + 2 = 5 by integer division.
        return chosenPage / 2 + 2;
    }

    /**
     * Shows the page name and asks for its summary (from the cache or the server).
     */
    private void showChosenPage() {
        boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage())
                || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        pickPageBtn.setText(String.format(Locale.getDefault(), "%s %s %s",
                isHebrew ? chosenMasechet.name : chosenMasechet.EnglishName, getString(R.string.page),
                isHebrew ? GmaraUtils.getLetterFromNumber(chosenDaf()) : String.valueOf(chosenDaf())));
        // The loading text stays until onPageDataReceived or onErrorEncountered replaces it.
        summaryTV.setText(R.string.loading);

        // The task runs one request at a time: drop the one under way for an earlier page.
        pageInBriefTask.cancel(this);
        pageInBriefTask.setCallback(this);
        // The request is sent with the masechet's _id, and onPageDataReceived compares the reply
        // against that same _id.
        pageInBriefTask.execute(this, chosenMasechet._id, chosenDaf());
    }

    /**
     * PickPageDialog passes the masechet position in DYApp.getAll() and the page as position * 2.
     */
    @Override
    public void pageSelected(int masechetPosition, int page, int pagePart, boolean isAmud) {
        // A negative position means the dialog closed without a page; the current choice and the
        // kept location stay as they were.
        if (masechetPosition < 0) {
            Log.d(TAG, "No page was picked");
            return;
        }
        chosenMasechet = DYApp.getAll().get(masechetPosition);
        chosenPage = page;
        keepLocation();
        showChosenPage();
    }

    @Override
    public void cancel() {
        Log.d(TAG, "Page picking cancelled");
    }

    @Override
    public void onPageDataReceived(int masechetOneBased, int page) {
        // Replies for an earlier pick are dropped. For example, after choosing daf 5 and then daf
        // 6, a late reply for 5 fails page != chosenDaf(), and the view keeps waiting for 6.
        if (chosenMasechet == null || masechetOneBased != chosenMasechet._id || page != chosenDaf()) {
            return;
        }
        PageInBriefModel.PageInBriefItem item =
                PageInBriefDataCenter.getInstance().getFor(masechetOneBased, page).getPageInBriefItem();
        // Rich text is preferred over simple text. An item with neither text, or a null item,
        // shows the no-results message.
        if (item != null && !TextUtils.isEmpty(item.getRichText())) {
            summaryTV.setText(Html.fromHtml(item.getRichText()));
        } else if (item != null && !TextUtils.isEmpty(item.getSimpleText())) {
            summaryTV.setText(item.getSimpleText());
        } else {
            summaryTV.setText(R.string.no_results_found);
        }
    }

    @Override
    public void onErrorEncountered(String error, int masechetOneBased, int page) {
        // The error detail goes only to the log; the user sees the generic connection message.
        Log.e(TAG, "Failed fetching page in brief: " + error);
        summaryTV.setText(R.string.connection_error);
    }
}
