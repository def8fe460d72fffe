/*
 * Pages through the English text of every Shas page, one fragment per page, with page ids running
 * in reverse of pager positions. Each EnglishTextPageFragment registers a local broadcast receiver
 * and asks ShasPageContentManager for its page's English text. When an event with its own page id
 * and type arrives, it renders the HTML, or an error. All pages built by one adapter receive the
 * same DynamicPagerTextSizeManager. Pressing a size button changes that manager and calls
 * notifyDataSetChanged, which makes the pager run getItemPosition over the live fragments and
 * re-apply the size to each one.
 */
package com.quatatra.dafyomi.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.ShasPageData;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.managers.IShasPageContentManager;
import com.quatatra.dafyomi.managers.ShasPageContentManager;
import com.quatatra.dafyomi.utils.DynamicPagerTextSizeManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import static com.quatatra.dafyomi.data.ShasPageTypes.TYPE_ENGLISH_TEXT;
import static com.quatatra.dafyomi.managers.IShasPageContentManager.EVENT_EXTRA_CONTEXT_TEXT;
import static com.quatatra.dafyomi.managers.IShasPageContentManager.EVENT_EXTRA_PAGE_ID;
import static com.quatatra.dafyomi.managers.IShasPageContentManager.EVENT_EXTRA_TYPE;
import static com.quatatra.dafyomi.managers.IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED;
import static com.quatatra.dafyomi.managers.IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR;

public class SefariaEnglishShasPageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = SefariaEnglishShasPageAdapter.class.getSimpleName();
    /**
     * Starting text size in dp, used when no size manager is passed in.
     */
    private static final float DEFAULT_TEXT_DP_SIZE = 18f;


    private MasechtotPageMapping masechtotPageMapping;
    private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;

    public SefariaEnglishShasPageAdapter(Context context, FragmentManager fm) {
        this(context, fm, new DynamicPagerTextSizeManager(DEFAULT_TEXT_DP_SIZE));
    }

    public SefariaEnglishShasPageAdapter(Context context, FragmentManager fm, DynamicPagerTextSizeManager dynamicPagerTextSizeManager) {
        super(fm);
        // Get data
        masechtotPageMapping = ((DYApp)(context.getApplicationContext())).getMasechtotPageMapping();
        this.dynamicPagerTextSizeManager = dynamicPagerTextSizeManager;

    }

    /**
     * Returns a new manager made by the copy constructor from the adapter's manager, so the caller
     * gets a separate instance rather than the one the pages share.
     */
    public DynamicPagerTextSizeManager getClonedDynamicTextSizeManager() {
        return new DynamicPagerTextSizeManager(dynamicPagerTextSizeManager);
    }

    @Override
    public int getCount() {
        return masechtotPageMapping.totalPages;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions run backwards: with N total pages, position 0 shows page id N and position N-1
        // shows page id 1.
        int pageId = getCount() - position;
        // create new page
        Log.d(TAG, String.format(Locale.ENGLISH, "Position is %d so building view for page id %d", position, pageId));
        EnglishTextPageFragment fragment = EnglishTextPageFragment.newInstance(pageId, dynamicPagerTextSizeManager);
        // Gives the fragment a way to trigger notifyDataSetChanged after it changes the font size.
        fragment.setPagerAdapter(this);
        return fragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // This runs for each live fragment after notifyDataSetChanged, so a size change made on
        // one page reaches the others. Returning the super result leaves the fragments in place
        // instead of rebuilding them.
        if (object instanceof EnglishTextPageFragment) {
            // force size
            ((EnglishTextPageFragment)object).updateDisplaySize();
        }
        return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // A fragment the adapter already holds, such as one restored from saved state, comes back
        // here without passing through getItem, so the adapter link is set again on every
        // instantiation.
        Object item = super.instantiateItem(container, position);
        ((EnglishTextPageFragment) item).setPagerAdapter(this);
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ((EnglishTextPageFragment)object).setPagerAdapter(null);
        super.destroyItem(container, position, object);
    }

    public static final class EnglishTextPageFragment extends Fragment {
        private static final String TAG = EnglishTextPageFragment.class.getSimpleName();
        private static final String ARG_PAGE_ID = "EnglishTextPageFragment.arg_page_id";
        private static final String ARG_TEXT_SIZE_MANAGER = "EnglishTextPageFragment.arg_text_size_manager";
        /**
         * HTML shown in place of the page text when a fetch fails or returns no text.
         */
        private static final String ERROR_TEXT = "<br><br><strong>No English Text Available</strong>";

        private int pageId;
        private TextView textView;
        private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;
        /**
         * Set by the adapter; the reference is weak so a fragment does not keep the adapter alive.
         */
        private WeakReference<PagerAdapter> pagerAdapterWeakRef;
        private BroadcastReceiver textFetchedEventReceiver;

        public static EnglishTextPageFragment newInstance(int pageId, DynamicPagerTextSizeManager textSizeHandler) {
            EnglishTextPageFragment fragment = new EnglishTextPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_ID, pageId);
            args.putSerializable(ARG_TEXT_SIZE_MANAGER, textSizeHandler);
            fragment.setArguments(args);
            return fragment;
        }

        void setPagerAdapter(PagerAdapter pagerAdapter) {
            this.pagerAdapterWeakRef = new WeakReference<PagerAdapter>(pagerAdapter);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            pageId = getArguments().getInt(ARG_PAGE_ID, -1);
            // The size manager travels in the arguments bundle, so it has to be Serializable.
            dynamicPagerTextSizeManager = (DynamicPagerTextSizeManager) getArguments().getSerializable(ARG_TEXT_SIZE_MANAGER);

            // The receiver is only built here; it is registered in onViewCreated and unregistered
            // in onDestroyView, so it follows the view's lifetime.
            initTextFetchedEventReceiver();
        }

        private void initTextFetchedEventReceiver() {
            textFetchedEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int pageId = intent.getIntExtra(EVENT_EXTRA_PAGE_ID, -1);
                    int type = intent.getIntExtra(EVENT_EXTRA_TYPE, -1);
                    // Every page fragment receives the same broadcasts, so only events for English
                    // text with this fragment's page id are handled and the rest are ignored.
                    if ((TYPE_ENGLISH_TEXT == type) && (pageId == EnglishTextPageFragment.this.pageId)) {
                        String action = intent.getAction();
                        if (EVENT_PAGE_CONTENT_FETCHED.equals(action)) {
                            Log.d(TAG, "Got text fetched event relevant to our page id: " + EnglishTextPageFragment.this.pageId);
                            String text = intent.getStringExtra(EVENT_EXTRA_CONTEXT_TEXT);
                            // A success event that carries no text is treated like a fetch error.
                            if (text != null) {
                                populateText(text);
                            } else {
                                showError();
                            }
                        } else if (EVENT_PAGE_CONTENT_FETCHING_ERROR.equals(action)) {
                            Log.d(TAG, "Got fetch error event relevant to our page id: " + EnglishTextPageFragment.this.pageId);
                            showError();
                        }
                    }
                }
            };
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.sefaria_shas_page, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

            textView = view.findViewById(R.id.sefaria_shas_page_text);
            // Selectable text and the link movement method also make the view keep its text as a
            // Spannable, and fixURLsOnTextView depends on that when it casts the text.
            textView.setTextIsSelectable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance()); // make links clickable
            if (dynamicPagerTextSizeManager != null) {
                Log.d(TAG, "make sure to set text size as needed");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dynamicPagerTextSizeManager.getCurrentSize());
                Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int) textView.getTextSize()));
            }

            // Credit text
            TextView creditTV = view.findViewById(R.id.sefaria_shas_page_credit_text);
            String creditTxt = getString(R.string.sefaria_credit);
            // If the small-part marker is not found, start is -1 and setSpan throws; the catch
            // then shows the credit as plain text.
            int start = creditTxt.indexOf(getString(R.string.sefaria_credit_small_part_start));
            SpannableString ss = new SpannableString(creditTxt);
            try {

                // make small part
                ss.setSpan(new StyleSpan(Typeface.BOLD),
                        0,
                        start,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new RelativeSizeSpan(0.7f),
                        start,
                        creditTxt.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                creditTV.setText(ss);
            } catch (Exception e) {
                Log.e(TAG, "Could not make credit as needed");
                creditTV.setText(creditTxt);
            }

            // Font size
            ImageView incFontSizeBtn = view.findViewById(R.id.sefaria_shas_page_inc_text_btn);
            incFontSizeBtn.setImageResource(R.drawable.ic_inc_text_en_96_selector);
            ImageView decFontSizeBtn = view.findViewById(R.id.sefaria_shas_page_dec_text_btn);
            decFontSizeBtn.setImageResource(R.drawable.ic_dec_text_en_96_selector);

            // Click Listeners
            incFontSizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed increase font size");
                    changeFontSize(true);
                }
            });
            decFontSizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed decrease font size");
                    changeFontSize(false);
                }
            });

            // fetch content
            showLoading();
            // Register to broadcast events from manager
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(EVENT_PAGE_CONTENT_FETCHED);
            intentFilter.addAction(EVENT_PAGE_CONTENT_FETCHING_ERROR);
            // The receiver is registered before the fetch starts, so a result sent for this page
            // finds it already listening.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(textFetchedEventReceiver, intentFilter);

            IShasPageContentManager shasPageContentManager = ShasPageContentManager.getInstance();
            // The type is set on the manager from getInstance before each fetch, so the request is
            // made for English text.
            shasPageContentManager.setShasPageType(TYPE_ENGLISH_TEXT);
            shasPageContentManager.setAppContext(getContext().getApplicationContext());
            ShasPageData shasPageData = new ShasPageData();
            shasPageData.globalPageId = pageId;
            shasPageContentManager.fetchContentByShasPage(shasPageData);
        }

        private void changeFontSize(boolean inc) {
            // Without a size manager nothing changes, and a fragment with no adapter link yet is
            // left unchanged too.
            if ((dynamicPagerTextSizeManager == null) || (pagerAdapterWeakRef == null)) {
                Log.e(TAG, "Cannot change text size - no size handler");
                return;
            }
            dynamicPagerTextSizeManager.incOrDecCurrentSize(inc);
            float curSize = dynamicPagerTextSizeManager.getCurrentSize();
            Log.d(TAG, "Set new text size: " + curSize);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, curSize);
            Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int) textView.getTextSize()));

            PagerAdapter pagerAdapter = this.pagerAdapterWeakRef.get();
            if (pagerAdapter != null) {
                // Makes the adapter call getItemPosition for each live page, which re-applies the
                // new size there.
                pagerAdapter.notifyDataSetChanged();
            }
        }

        private void updateDisplaySize() {
            if (dynamicPagerTextSizeManager != null) {
                Log.d(TAG, "make sure text size is updated");
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, dynamicPagerTextSizeManager.getCurrentSize());
                Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int) textView.getTextSize()));
            }
        }

        private void showLoading() {
            textView.setText("\n\n" + "Loading...");
        }

        private void populateText(String text) {
            // Android N and later take a mode flag; older versions only have the single-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(text));
            }
            // Link targets are rewritten only after the text is set, because the URL spans exist
            // only once the HTML has been parsed.
            fixURLsOnTextView(textView);
        }

        private void showError() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(ERROR_TEXT, Html.FROM_HTML_MODE_LEGACY));
            } else {
                textView.setText(Html.fromHtml(ERROR_TEXT));
            }
        }

        private void fixURLsOnTextView(TextView textView) {
            Spannable spannable = (Spannable)textView.getText();
            URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);

            for (URLSpan span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                // Spans without a valid range are left as they are.
                if ((start >= 0) && (end > start)) {
                    spannable.removeSpan(span);
                    // The replacement keeps the same range but points at the site prefix joined to
                    // the original URL.
                    spannable.setSpan(new DefensiveURLSpan(span.getURL()), start, end, 0);
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // getContext can be null once the fragment is detached, and unregistering is skipped
            // in that case.
            if (getContext() != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(textFetchedEventReceiver);
            }
        }

        private static class DefensiveURLSpan extends URLSpan {

            DefensiveURLSpan(String url) {
                // Prefixes each link with the site address, so a relative path in the fetched HTML
                // becomes a full web address.
                super("https://www.sefaria.org" + url);
            }
        }

    }
}
