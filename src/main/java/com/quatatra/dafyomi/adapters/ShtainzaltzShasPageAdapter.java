/*
 * Supplies a pager with one fragment per page of the app's page mapping. Each fragment asks a
 * shared content manager for its commentary text and waits for a local broadcast that carries the
 * result. Positions run backwards: the adapter turns a position into a page id and passes it, with
 * the text size manager, in the fragment's arguments. Each fragment keeps a weak back-reference to
 * the adapter. A size-button tap resizes the fragment's own text and calls notifyDataSetChanged,
 * which makes the pager ask getItemPosition about every live page, and that hook re-applies the
 * size on each one. A page's receiver is registered when its view is built and removed when the
 * view is torn down.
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

public class ShtainzaltzShasPageAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = ShtainzaltzShasPageAdapter.class.getSimpleName();
    /**
     * Starting text size in dp, used when no size manager is passed to the constructor.
     */
    private static final float DEFAULT_TEXT_DP_SIZE = 18;
    private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;
    private MasechtotPageMapping masechtotPageMapping;

    public ShtainzaltzShasPageAdapter(Context context, FragmentManager fm) {
        this(context, fm, new DynamicPagerTextSizeManager(DEFAULT_TEXT_DP_SIZE));
    }

    public ShtainzaltzShasPageAdapter(Context context, FragmentManager fm, DynamicPagerTextSizeManager sizeManager) {
        super(fm);
        // The page count comes from the application-wide mapping, so the application context must
        // be a DYApp or this cast throws.
        masechtotPageMapping = ((DYApp)(context.getApplicationContext())).getMasechtotPageMapping();
        this.dynamicPagerTextSizeManager = sizeManager;
    }

    /**
     * Returns a new manager built from the adapter's current one, so the caller gets its own
     * object rather than the adapter's.
     */
    public DynamicPagerTextSizeManager getClonedDynamicTextSizeManager() {
        return new DynamicPagerTextSizeManager(this.dynamicPagerTextSizeManager);
    }

    @Override
    public Fragment getItem(int position) {
        // Pages are numbered from the end: with 100 pages, position 0 gives page id 100 and
        // position 99 gives page id 1, so ids run from 1 to getCount().
        int pageId = getCount() - position;
        Log.d(TAG, String.format(Locale.ENGLISH, "Position is %d so building view for page id %d",
                                        position, pageId));
        ShtainzaltzPageFragment shtainzaltzPageFragment =
                ShtainzaltzPageFragment.newInstance(pageId, dynamicPagerTextSizeManager);
        // The fragment needs this back-reference to trigger a pager refresh after a font change.
        shtainzaltzPageFragment.setPagerAdapter(this);
        return shtainzaltzPageFragment;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Fragments restored from saved state do not pass through getItem, so the back
        // reference is set here as well.
        if (item instanceof ShtainzaltzPageFragment) {
            ((ShtainzaltzPageFragment)item).setPagerAdapter(this);
        }
        return item;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        Log.d(TAG, "getItemPosition called");
        // The pager calls this for each live item after notifyDataSetChanged; the fragment
        // re-applies the current text size, and the inherited result leaves the item where it is.
        if (object instanceof ShtainzaltzPageFragment) {
            ((ShtainzaltzPageFragment)object).updateDisplaySize();
        }
        return super.getItemPosition(object);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Dropping the back-reference stops a destroyed page from asking the adapter to refresh.
        if (object instanceof ShtainzaltzPageFragment) {
            ((ShtainzaltzPageFragment)object).setPagerAdapter(null);
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        // The mapping's page total is the number of pager positions, so a total of zero yields an
        // empty pager.
        return this.masechtotPageMapping.totalPages;
    }

    public static final class ShtainzaltzPageFragment extends Fragment {
        private static final String TAG = ShtainzaltzPageFragment.class.getSimpleName();
        /**
         * Fixed HTML message shown when the fetch fails or returns no text.
         */
        private static final String ERROR_TEXT = "<br><br><strong>לא נמצא פירוש שטיינזלץ על הדף</strong>";
        private static final String ARG_PAGE_ID = "ShtainzaltzPageFragment.arg_page_id";
        private static final String ARG_TEXT_SIZE_MANAGER = "ShtainzaltzPageFragment.arg_text_size_manager";
        private int pageId;
        private TextView textView;
        private BroadcastReceiver textFetchedEventReceiver;
        private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;
        /**
         * Held weakly so a fragment does not keep the adapter alive; the adapter sets it and
         * clears it in destroyItem.
         */
        private WeakReference<PagerAdapter> pagerAdapterWeakRef;

        /**
         * The page id and size manager travel in the argument bundle, so they are available again
         * after the system recreates the fragment; the manager must therefore be Serializable.
         */
        public static ShtainzaltzPageFragment newInstance(int pageId,
                                                          DynamicPagerTextSizeManager sizeManager) {
            ShtainzaltzPageFragment fragment = new ShtainzaltzPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_ID, pageId);
            args.putSerializable(ARG_TEXT_SIZE_MANAGER, sizeManager);
            fragment.setArguments(args);
            return fragment;
        }

        void setPagerAdapter(PagerAdapter pagerAdapter) {
            this.pagerAdapterWeakRef = new WeakReference<>(pagerAdapter);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments are read here, before the view exists, so the receiver and the fetch in
            // onViewCreated see them; -1 is the fallback when no page id was stored.
            this.pageId = getArguments().getInt(ARG_PAGE_ID, -1);
            this.dynamicPagerTextSizeManager = (DynamicPagerTextSizeManager)getArguments()
                    .getSerializable(ARG_TEXT_SIZE_MANAGER);
            // The receiver is created once per fragment instance, then registered and removed
            // along with each view.
            initTextFetchedEventReceiver();
        }

        private void initTextFetchedEventReceiver() {
            this.textFetchedEventReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int pageId = intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_PAGE_ID, -1);
                    int type = intent.getIntExtra(IShasPageContentManager.EVENT_EXTRA_TYPE, -1);
                    // Broadcasts from the content manager reach every live page, so each page
                    // ignores events for other content types or other page ids.
                    if (ShasPageTypes.TYPE_SHTAINZALTZ == type &&
                            pageId == ShtainzaltzPageFragment.this.pageId) {
                        String action = intent.getAction();
                        if (IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED.equals(action)) {
                            Log.d(TAG, "Got text fetched event relevant to our page id: " +
                                    ShtainzaltzPageFragment.this.pageId);
                            String html = intent.getStringExtra(IShasPageContentManager.EVENT_EXTRA_CONTEXT_TEXT);
                            // A success event that carries no text is treated the same as a fetch
                            // error.
                            if (null != html) {
                                ShtainzaltzPageFragment.this.populateText(html);
                            } else {
                                ShtainzaltzPageFragment.this.showError();
                            }
                        } else if (IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR.equals(action)) {
                            Log.d(TAG, "Got fetch error event relevant to our page id: " +
                                    ShtainzaltzPageFragment.this.pageId);
                            ShtainzaltzPageFragment.this.showError();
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
            this.textView = view.findViewById(R.id.sefaria_shas_page_text);
            // Selectable text together with LinkMovementMethod lets users copy the commentary and
            // follow the rewritten links.
            this.textView.setTextIsSelectable(true);
            this.textView.setMovementMethod(LinkMovementMethod.getInstance());
            if (null != this.dynamicPagerTextSizeManager) {
                Log.d(TAG, "make sure text size is by current set");
                // Applies the size the manager holds now, which can differ from the default after
                // earlier size changes.
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.dynamicPagerTextSizeManager.getCurrentSize());
                Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int) this.textView.getTextSize()));
            }
            TextView creditTextView = view.findViewById(R.id.sefaria_shas_page_credit_text);
            String credit = getString(R.string.sefaria_hebrew_credit);
            // Splits the credit where its small part begins. For example, a 30-character credit
            // whose small part starts at index 20 gets bold on 0–20 and 70% size on 20–30. Both
            // strings come from resources, so the marker must occur in the credit.
            int smallTextStart = credit.indexOf(getString(R.string.sefaria_hebrew_credit_small_part_start));
            SpannableString creditStr = new SpannableString(credit);
            creditStr.setSpan(new StyleSpan(Typeface.BOLD), 0, smallTextStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            creditStr.setSpan(new RelativeSizeSpan(0.7f), smallTextStart, credit.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            creditTextView.setText(creditStr);
            ImageView incTextSizeBtn = view.findViewById(R.id.sefaria_shas_page_inc_text_btn);
            ImageView decTextSizeBtn = view.findViewById(R.id.sefaria_shas_page_dec_text_btn);
            incTextSizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed increase font size");
                    ShtainzaltzPageFragment.this.changeFontSize(true);
                }
            });
            decTextSizeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed decrease font size");
                    ShtainzaltzPageFragment.this.changeFontSize(false);
                }
            });
            // The placeholder is shown first so the page is not blank while the fetch runs.
            showLoading();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHED);
            intentFilter.addAction(IShasPageContentManager.EVENT_PAGE_CONTENT_FETCHING_ERROR);
            // The receiver is registered before the fetch starts so that a quick result broadcast
            // is not missed.
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(this.textFetchedEventReceiver, intentFilter);
            // The content manager is a single shared instance, so its type and context are set
            // right before each fetch; the request itself carries only the global page id.
            IShasPageContentManager pageContentManager = ShasPageContentManager.getInstance();
            pageContentManager.setShasPageType(ShasPageTypes.TYPE_SHTAINZALTZ);
            pageContentManager.setAppContext(getContext().getApplicationContext());
            ShasPageData pageData = new ShasPageData();
            pageData.globalPageId = pageId;
            pageContentManager.fetchContentByShasPage(pageData);
        }

        private void changeFontSize(boolean increase) {
            // Needs both the size manager and an adapter back-reference; without them it only logs
            // an error and the size stays unchanged.
            if (null != dynamicPagerTextSizeManager && null != pagerAdapterWeakRef) {
                this.dynamicPagerTextSizeManager.incOrDecCurrentSize(increase);
                float size = this.dynamicPagerTextSizeManager.getCurrentSize();
                Log.d(TAG, "Set new text size: " + size);
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
                Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int)this.textView.getTextSize()));
                // If the adapter has already been collected, only this page is resized. Otherwise
                // notifyDataSetChanged leads the pager to call getItemPosition on each live page,
                // which calls updateDisplaySize.
                PagerAdapter pagerAdapter = pagerAdapterWeakRef.get();
                if (null != pagerAdapter) {
                    pagerAdapter.notifyDataSetChanged();
                }
            } else {
                Log.e(TAG, "Cannot change text size - no size handler");
            }
        }

        /**
         * Copies the size manager's current size into this page's TextView; called from the
         * adapter's getItemPosition.
         */
        private void updateDisplaySize() {
            if (null != this.dynamicPagerTextSizeManager) {
                Log.d(TAG, "make sure text size is updated");
                this.textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.dynamicPagerTextSizeManager.getCurrentSize());
                Log.d(TAG, "Now text size is " + DisplayUtils.pxToDp((int)this.textView.getTextSize()));
            }
        }

        private void showLoading() {
            // Two line breaks push the loading text down from the top of the page.
            this.textView.setText("\n\n");
            this.textView.append(getText(R.string.loading));
        }

        private void populateText(String htmlText) {
            // Html.fromHtml with a flags argument exists only from API 24 (N); older devices use
            // the one-argument form, which matches legacy mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.textView.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                this.textView.setText(Html.fromHtml(htmlText));
            }
            // Links can only be rewritten after setText, since the spans exist only in the text
            // the view now holds.
            fixURLsOnTextView(this.textView);
        }

        private void showError() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.textView.setText(Html.fromHtml(ERROR_TEXT, Html.FROM_HTML_MODE_LEGACY));
            } else {
                this.textView.setText(Html.fromHtml(ERROR_TEXT));
            }
        }

        // Replaces the relative links in the text with links to sefaria.org
        private void fixURLsOnTextView(TextView textView) {
            // The cast relies on the TextView storing its text as a Spannable, which it does
            // because a movement method was attached in onViewCreated.
            Spannable spans = (Spannable) textView.getText();
            // The array is taken before any span changes, so the loop never revisits the
            // replacement spans.
            URLSpan[] urlSpans = spans.getSpans(0, spans.length(), URLSpan.class);
            for (URLSpan urlSpan : urlSpans) {
                int spanStart = spans.getSpanStart(urlSpan);
                int spanEnd = spans.getSpanEnd(urlSpan);
                // Spans with a negative or empty range are left as they are.
                if ((spanStart >= 0) && (spanEnd > spanStart)) {
                    spans.removeSpan(urlSpan);
                    // The replacement covers the same text range but prefixes the relative URL
                    // with a fixed site origin, so a link of /page/2a becomes that origin followed
                    // by /page/2a.
                    spans.setSpan(new DefensiveURLSpan(urlSpan.getURL()), spanStart, spanEnd, 0);
                }
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (null != getContext()) {
                // Pairs with the registration in onViewCreated, so each new view registers the
                // receiver afresh.
                LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(this.textFetchedEventReceiver);
            }
        }

        /**
         * Holds an absolute URL made by putting the site origin in front of the relative path it
         * is given.
         */
        private static class DefensiveURLSpan extends URLSpan {
            DefensiveURLSpan(String url) {
                super("https://www.sefaria.org" + url);
            }
        }
    }
}
