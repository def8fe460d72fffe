/*
 * Pages through havruta PDF pages, with one fragment per page of the page mapping and positions
 * running in reverse page order. Each HavrutaPDFFragment keeps only a global page id. On resume it
 * registers a local broadcast receiver for the fetched and fetch-error events, then asks the
 * shared ShasPageContentManager, set to the havruta type, to fetch that page. The receiver acts
 * only on events whose type and page id match: it hides the spinner and then either loads the
 * delivered PDF file or shows a general error text. The receiver is unregistered in onPause, so
 * each resume registers it again and starts a new fetch.
 */
package com.quatatra.dafyomi.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.managers.IShasPageContentManager;
import com.quatatra.dafyomi.managers.ShasPageContentManager;

import java.io.File;
import java.io.Serializable;
import java.util.Locale;

public class HavrutaShasPageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = HavrutaShasPageAdapter.class.getSimpleName();

    /**
     * Read from the DYApp application object; its totalPages gives the page count and so the range
     * of page ids.
     */
    private MasechtotPageMapping masechtotPageMapping;

    public HavrutaShasPageAdapter(Context context, FragmentManager fm) {
        super(fm);
        // The cast needs the application to be a DYApp; any other application class throws
        // ClassCastException here.
        DYApp app = (DYApp) context.getApplicationContext();
        masechtotPageMapping = app.getMasechtotPageMapping();
    }

    @Override
    public Fragment getItem(int i) {
        // With totalPages of 100, position 0 builds page 100 and position 99 builds page 1, so
        // page ids run from 1 to the count.
        int page = getCount() - i; // pages run in reverse order of positions
        Log.d(TAG, String.format(Locale.ENGLISH, "Position is %d so building view for page id %d", i, page));
        return HavrutaPDFFragment.newInstance(page);
    }

    @Override
    public int getCount() {
        return masechtotPageMapping.totalPages;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the pager drop and rebuild every fragment whenever
        // notifyDataSetChanged is called, instead of keeping the existing pages.
        return POSITION_NONE;
    }

    public static final class HavrutaPDFFragment extends Fragment {

        private static final String TAG = HavrutaPDFFragment.class.getSimpleName();

        private static final String ARG_PAGE_ID = "HavrutaPDFFragment.ARG_PAGE_ID";

        private BroadcastReceiver pageReadyEventReceiver;
        private PDFView pdfViewer;
        private ProgressBar waitIndicator;
        private TextView textMsg;

        /**
         * -1 when no argument was set; onResume treats any negative id as invalid.
         */
        private int pageId;

        public static HavrutaPDFFragment newInstance(int pageId) {
            HavrutaPDFFragment fragment = new HavrutaPDFFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_ID, pageId);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageId = getArguments().getInt(ARG_PAGE_ID, -1);
            pageReadyEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A missing page id defaults to -2, which matches neither a valid id nor the
                    // -1 of a fragment without an id.
                    int pageId = intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, -2);
                    int pageTypeTarget = intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, -1);
                    String action = intent.getAction();

                    // Each fragment the pager keeps alive has its own receiver for the same
                    // actions, so events for other pages or page types are ignored here.
                    if (ShasPageTypes.TYPE_HAVRUTA == pageTypeTarget && pageId == HavrutaPDFFragment.this.pageId) {
                        // The spinner goes away on any result for this page, whether success or
                        // error.
                        waitIndicator.setVisibility(View.GONE);
                        if (IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED.equals(action)) {
                            Log.d(TAG, "temp PDF download success event received for our page id: " + HavrutaPDFFragment.this.pageId);
                            // The file arrives as a Serializable extra; if it is absent, the error
                            // text is shown instead.
                            Serializable fileSerializable = intent.getSerializableExtra(IShasPageContentManager.EVENT_EXTRA_PDF_FILE);
                            File pdfFile = null;
                            if (fileSerializable == null) {
                                Log.d(TAG, "Could not retrieve the file");
                                displayError();
                            } else {
                                pdfFile = (File) fileSerializable;
                                display(pdfFile);
                            }
                        } else if (IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR.equals(action)) {
                            Log.w(TAG, "Got temp PDF download error event for our page id " + HavrutaPDFFragment.this.pageId);
                            displayError();
                        } else {
                            Log.w(TAG, "Unknown PDF event received of " + action);
                        }
                    }
                }
            };
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.pdf_container, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            pdfViewer = view.findViewById(R.id.pdf_container_viewer);
            waitIndicator = view.findViewById(R.id.pdf_container_indicator);
            textMsg = view.findViewById(R.id.pdf_container_text_msg);
            // The message view starts hidden and only displayError shows it.
            textMsg.setVisibility(View.GONE);
        }

        @Override
        public void onResume() {
            super.onResume();

            // The receiver is registered before the fetch starts, so it is already in place when a
            // result broadcast for this page arrives.
            if (pageId > -1) {
                IntentFilter intentFilter = new IntentFilter(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED);
                intentFilter.addAction(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR);
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(pageReadyEventReceiver, intentFilter);
                ShasPageData shasPageData = new ShasPageData();
                shasPageData.globalPageId = pageId;
                IShasPageContentManager contentManager = ShasPageContentManager.getInstance();
                // The manager is a shared instance, so the page type and application context are
                // set right before each fetch.
                contentManager.setShasPageType(ShasPageTypes.TYPE_HAVRUTA);
                contentManager.setAppContext(getContext().getApplicationContext());
                contentManager.fetchContentByShasPage(shasPageData); // this call will start the fetching process. Notifications will arrive according to the broadcast registered above
            } else {
                // Without a valid page id nothing is fetched, and the spinner is hidden without
                // any error text.
                waitIndicator.setVisibility(View.GONE);
                Log.e(TAG, "Got invalid page id");
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Events sent while paused are not received; the next onResume fetches the page again.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pageReadyEventReceiver);
        }

        /**
         * Scrolls vertically between PDF pages. An error on a single page is only logged, while a
         * failure of the whole document shows the error text.
         */
        private void display(File pdfFile) {
            textMsg.setVisibility(View.GONE);
            pdfViewer.fromFile(pdfFile)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .onPageError(new OnPageErrorListener() {
                        @Override
                        public void onPageError(int page, Throwable t) {
                            Log.e(TAG, "Got error with page: " + page);
                            t.printStackTrace();
                        }
                    })
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e(TAG, "Got error showing pdf due to: " + t.getMessage());
                            displayError();
                        }
                    })
                    .load();
        }

        private void displayError() {
            textMsg.setVisibility(View.VISIBLE);
            textMsg.setText(R.string.general_error);
        }
    }
}
