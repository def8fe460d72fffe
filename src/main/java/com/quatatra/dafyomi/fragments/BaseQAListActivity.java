/*
 * Shows one sheet of the Q&A file as a RecyclerView of expandable question cards and lets the user
 * copy or share an answer. onCreate sets the subclass's title image, attaches a QAExpListAdapter,
 * shows the loader overlay and starts a loader whose id is QAItemsTask.BASE_LOADER_ID plus
 * getType(). onLoadFinished hides the overlay and hands the items to the adapter. The copy and
 * share callbacks both read the card text from the adapter by position, so they act on whatever
 * data the last load delivered.
 */
package com.quatatra.dafyomi.fragments;

import android.app.LoaderManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.ContentExposure;
import com.quatatra.dafyomi.adapters.QAExpListAdapter;
import com.quatatra.dafyomi.data.QAItem;
import com.quatatra.dafyomi.dataTasks.QAItemsTask;

import java.util.ArrayList;

/**
 * Base of the Q&A list screens: the questions of one sheet of the Q&A file as expandable cards,
 * whose answers can be copied or shared.
 */
public abstract class BaseQAListActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<ArrayList<QAItem>>, ContentExposure {

    private QAExpListAdapter adapter;

    /**
     * The list to show: the sheet index in the Q&A file.
     */
    protected abstract int getType();

    /**
     * The title image of the list.
     */
    protected abstract int getTitleRes();

    @Override
    protected int getLayoutToInflate() {
        return R.layout.base_qa_list_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((ImageView) findViewById(R.id.base_qa_list_title)).setImageResource(getTitleRes());

        RecyclerView list = findViewById(R.id.base_qa_list_recycler);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QAExpListAdapter(this);
        list.setAdapter(adapter);

        showFragmentLoader();
        // The loader id picks the sheet to read
        getLoaderManager().initLoader(QAItemsTask.BASE_LOADER_ID + getType(), null, this);
    }

    @Override
    public Loader<ArrayList<QAItem>> onCreateLoader(int id, Bundle args) {
        // Every id gets a new QAItemsTask built from the context alone; neither id nor args is
        // passed to it here.
        return new QAItemsTask(this);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<QAItem>> loader, ArrayList<QAItem> data) {
        // The overlay shown in onCreate is hidden here, before the adapter update. The loader
        // manager can call this again with retained data when the screen is recreated.
        hideFragmentLoader();
        adapter.update(data);
    }

    /**
     * Nothing is released here; the adapter keeps the last list it was given.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<QAItem>> loader) {
    }

    @Override
    public void copyContentInPos(int pos) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is fixed. The copied text is the adapter's text for the card at pos.
        clipboard.setPrimaryClip(ClipData.newPlainText("simple text", adapter.getTextForPosition(pos)));
    }

    @Override
    public void shareContentInPos(int pos) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, adapter.getTextForPosition(pos));
        intent.setType("text/plain");
        // The chooser makes the user pick the target app on each share, instead of using a default
        // app.
        startActivity(Intent.createChooser(intent, getString(R.string.share_via_plural)));
    }
}
