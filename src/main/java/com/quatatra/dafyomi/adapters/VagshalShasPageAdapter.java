/*
 * Supplies a ViewPager with one VagshalPDFFragment per global page, in reverse order, each showing
 * its page as a PDF. A fragment asks the shared ShasPageContentManager for its page's content,
 * then waits for a local broadcast that names its page id and the vagshal type. On that broadcast
 * it loads the delivered file into a PDFView or shows an error message. The receiver is registered
 * once the view exists and unregistered in onDestroyView, so the view fields it touches are set
 * whenever it can fire.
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
import androidx.viewpager.widget.PagerAdapter;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.managers.IShasPageContentManager;
import com.quatatra.dafyomi.managers.ShasPageContentManager;

import java.io.File;
import java.util.Locale;

/**
 * The page count comes from the app's MasechtotPageMapping.
 */
public class VagshalShasPageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = VagshalShasPageAdapter.class.getSimpleName();

    private MasechtotPageMapping masechtotPageMapping;

    public VagshalShasPageAdapter(Context context,
                                  FragmentManager fragmentManager) {
        super(fragmentManager);

        masechtotPageMapping = ((DYApp) context.getApplicationContext()).getMasechtotPageMapping();
    }

    /**
     * Positions run backward as in the text adapter: with 100 pages, position 0 is page 100 and
     * position 99 is page 1.
     */
    @Override
    public Fragment getItem(int i) {
        // Pages are laid out in reverse order, so the first position holds the
        // highest page id (the count) and each following position goes one page back
        int pageId = this.getCount() - i;

        Log.d(TAG,
              String.format(Locale.ENGLISH,
                            "Position is %d so building view for page id %d",
                            i, pageId));

        return VagshalPDFFragment.newInstance(pageId);
    }

    @Override
    public int getCount() {
        return masechtotPageMapping.totalPages;
    }

    /**
     * Returning POSITION_NONE makes every notifyDataSetChanged drop the current fragments and
     * build new ones through getItem.
     */
    @Override
    public int getItemPosition(Object object) {

        // Always have the pages rebuilt on data set change
        return PagerAdapter.POSITION_NONE;
    }

    public static final class VagshalPDFFragment extends Fragment {

        private static final String ARG_PAGE_ID =
                "VagshalPDFFragment.ARG_PAGE_ID";

        /**
         * -1 when the argument is missing; onViewCreated then shows an error instead of fetching.
         */
        private int pageId;

        private PDFView pdfViewer;
        private ProgressBar waitIndicator;
        private TextView textMsg;

        /**
         * Built in onCreate and registered with LocalBroadcastManager in onViewCreated, only for a
         * valid page id.
         */
        private BroadcastReceiver pdfEventReceiver;

        public VagshalPDFFragment() {
            // Required empty public constructor
        }

        public static VagshalPDFFragment newInstance(int pageId) {
            VagshalPDFFragment fragment = new VagshalPDFFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_ID, pageId);

            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            pageId = getArguments().getInt(ARG_PAGE_ID, -1);

            pdfEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The default of -2 differs from pageId's default of -1, so an intent without
                    // a page id never matches, not even a fragment that has no page id.
                    int eventPageId =
                            intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, -2);
                    int eventType =
                            intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, -1);

                    String action = intent.getAction();

                    // Ignores events meant for other pages or other page types, since every
                    // fragment receives every broadcast.
                    if(ShasPageTypes.TYPE_VAGSHAL == eventType &&
                       eventPageId == pageId) {

                        // The wait indicator is hidden for any matching event, success or error.
                        waitIndicator.setVisibility(View.GONE);

                        if(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED.equals(action)) {

                            Log.d(TAG, "temp PDF download success event received for our page id: " + pageId);

                            // A fetched event whose file extra is missing is treated as an error.
                            File pdfFile = (File) intent.getSerializableExtra(IShasPageContentManager.EVENT_EXTRA_PDF_FILE);

                            if(pdfFile == null) {
                                Log.d(TAG, "Could not retrieve the file");
                                displayError();
                            } else {
                                display(pdfFile);
                            }
                        } else if(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR.equals(action)) {
                            Log.w(TAG, "Got temp PDF download error event for our page id " + pageId);
                            displayError();
                        } else {
                            Log.w(TAG, "Unknown PDF event received of " + action);
                        }
                    }
                }
            };
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.pdf_container,
                                    container,
                                    false);
        }

        @Override
        public void onViewCreated(@NonNull View view,
                                  @Nullable Bundle savedInstanceState) {

            pdfViewer = view.findViewById(R.id.pdf_container_viewer);
            waitIndicator = view.findViewById(R.id.pdf_container_indicator);
            textMsg = view.findViewById(R.id.pdf_container_text_msg);
            textMsg.setVisibility(View.GONE);

            // Page ids from getItem start at 1, so a -1 here means the argument was missing.
            if(pageId > -1) {

                LocalBroadcastManager localBroadcastManager =
                        LocalBroadcastManager.getInstance(getContext());

                IntentFilter intentFilter =
                        new IntentFilter(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED);
                intentFilter.addAction(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR);

                // The receiver is registered before the fetch is requested, so an event sent in
                // response to the request can reach it.
                localBroadcastManager.registerReceiver(pdfEventReceiver,
                                                       intentFilter);


                // Now that we have the page id, request its content
                ShasPageData shasPageData = new ShasPageData();
                // Only the global page id is set on the request object.
                shasPageData.globalPageId = pageId;

                IShasPageContentManager pageContentManager =
                        ShasPageContentManager.getInstance();
                // The content manager is a shared instance, so its type and context are set just
                // before this fetch.
                pageContentManager.setShasPageType(ShasPageTypes.TYPE_VAGSHAL);
                pageContentManager.setAppContext(getContext().getApplicationContext());
                pageContentManager.fetchContentByShasPage(shasPageData);
            } else {
                Log.e(TAG, "Got invalid page id");
                // No fetch or receiver is set up for an invalid page id; the indicator is hidden
                // and the error message shown at once.
                waitIndicator.setVisibility(View.GONE);
                displayError();
            }
        }

        /**
         * Loads the file with vertical swipe and antialiasing. Errors on single pages are only
         * logged, while a failure to load the document shows the error message.
         */
        private void display(@NonNull File file) {
            textMsg.setVisibility(View.GONE);

            pdfViewer
                    .fromFile(file)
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
                    .onRender(new OnRenderListener() {
                        @Override
                        public void onInitiallyRendered(int nbPages) {
                            // Fits page 0 to the view's width after the first render.
                            pdfViewer.fitToWidth(0);
                        }
                    })
                    .enableAntialiasing(true)
                    .load();
        }

        /**
         * Shows the general error text in the message view; the PDF view's visibility is left
         * unchanged.
         */
        private void displayError() {
            textMsg.setVisibility(View.VISIBLE);
            textMsg.setText(R.string.general_error);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Matches the registration made in onViewCreated, so no broadcast reaches this
            // fragment after its views are gone.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pdfEventReceiver);
        }
    }
}
