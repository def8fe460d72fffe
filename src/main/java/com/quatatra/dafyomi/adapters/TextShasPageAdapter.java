/*
 * Supplies a ViewPager with one PageTextFragment per global page, in reverse order, showing the
 * Talmud text beside two commentaries whose titles depend on the tractate and the page. The
 * adapter reads the page count and the bounds of three tractates from the app's
 * MasechtotPageMapping. In getItem it picks the commentary title resources and passes them, with
 * the text type and the text size manager, to each fragment through its arguments. Each fragment
 * shows texts cached in DYApp, or a loading message; it starts a ShasPageTextTask on resume when
 * texts are missing and repopulates when the task reports back. The font size buttons change the
 * size manager and call notifyDataSetChanged on the adapter, which is held by weak reference, so
 * getItemPosition re-applies the size to every fragment the pager still holds.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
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
import androidx.viewpager.widget.PagerAdapter;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Masecht;
import com.quatatra.dafyomi.data.MasechtotPageMapping;
import com.quatatra.dafyomi.data.ShasPageTexts;
import com.quatatra.dafyomi.data.ShasPageTypes;
import com.quatatra.dafyomi.dataTasks.ShasPageTextTask;
import com.quatatra.dafyomi.fragments.SearchShasActivity;
import com.quatatra.dafyomi.utils.DynamicPagerTextSizeManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * FragmentStatePagerAdapter can rebuild dropped pages from saved state without calling getItem,
 * which is why instantiateItem also sets the fragment's back reference.
 */
public class TextShasPageAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = TextShasPageAdapter.class.getSimpleName();

    /**
     * These are the text variants a page can be shown in. The constructor replaces any other value
     * with TYPE_NORMAL, and the chosen value goes to every page fragment and to its loading task.
     */
    public static final int TYPE_NORMAL = 2;
    public static final int TYPE_DOTTED = 3;
    public static final int TYPE_DEFICIENT = 4;


    // Shkalim uses korban haeda and ribeban instead of rashi and tosfot
    private static final String SPECIAL_MASEHET_SHKALIM = "שקלים";

    // Masechtot where the rashi commentary is replaced by another one from a certain page on
    private static final String SPECIAL_MASEHET_MAKOT = "מכות";
    private static final String SPECIAL_MASEHET_BABA_BATRA = "בבא בתרא";
    /**
     * Page numbers here count from 1 within the tractate, as computed by relativePage in getItem.
     * Page 36 gets the combined rashi and riban title, 37 to 44 the riban title, 45 the combined
     * riban and rabenu gershom title, and 46 onward the rabenu gershom title.
     */
    private static final int MAKOT_RASHI_AND_RIBAN_PAGE = 36;
    private static final int MAKOT_RIBAN_START_PAGE = MAKOT_RASHI_AND_RIBAN_PAGE + 1;
    private static final int MAKOT_RIBAN_END_PAGE = 44;
    private static final int MAKOT_RIBAN_AND_RABENU_GERSHOM_PAGE = MAKOT_RIBAN_END_PAGE + 1;
    private static final int MAKOT_RABENU_GERSHON_START_PAGE = MAKOT_RIBAN_AND_RABENU_GERSHOM_PAGE + 1;


    /**
     * Relative page 55 of baba batra gets the combined rashi and rashbam title, and every later
     * page gets the rashbam title.
     */
    private static final int BABA_BATRA_RASHI_AND_RASHBAM_PAGE = 55;
    private static final int BABA_BATRA_RASHBAM_START_PAGE = BABA_BATRA_RASHI_AND_RASHBAM_PAGE + 1;

    /**
     * This is the starting size in dp for the manager built by the short constructor.
     */
    private static final float DEFAULT_TEXT_DP_SIZE = 14;

    /**
     * Always one of the three TYPE_ values after construction.
     */
    private int textType;
    /**
     * Gives totalPages for getCount and the global bounds of the special tractates.
     */
    private MasechtotPageMapping masechtotPageMapping;

    /**
     * The same instance is put into every fragment's arguments by getItem.
     */
    private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;

    /**
     * Global page bounds of each special tractate, set by the constructor. When a tractate is not
     * in the mapping both bounds are -1, and no page id from getItem (1 to getCount) can fall in
     * that range.
     */
    private int shkalimStartPage;
    private int shkalimEndPage;

    private int babaBatraStartPage;
    private int babaBatraEndPage;

    private int makotStartPage;
    private int makotEndPage;

    public TextShasPageAdapter(Context context,
                               FragmentManager fragmentManager,
                               int shasPageTextType) {
        // Uses a fresh size manager that starts at DEFAULT_TEXT_DP_SIZE.
        this(context,
             fragmentManager,
             shasPageTextType,
             new DynamicPagerTextSizeManager(DEFAULT_TEXT_DP_SIZE));
    }

    public TextShasPageAdapter(Context context,
                               FragmentManager fragmentManager,
                               int shasPageTextType,
                               DynamicPagerTextSizeManager dynamicPagerTextSizeManager) {

        super(fragmentManager);

        // The Context must belong to an app whose application object is DYApp, or this cast
        // throws.
        masechtotPageMapping = ((DYApp) context.getApplicationContext()).getMasechtotPageMapping();
        this.dynamicPagerTextSizeManager = dynamicPagerTextSizeManager;

        Masecht shkalim = masechtotPageMapping.get(SPECIAL_MASEHET_SHKALIM);
        Masecht bbBatra = masechtotPageMapping.get(SPECIAL_MASEHET_BABA_BATRA);
        Masecht makot = masechtotPageMapping.get(SPECIAL_MASEHET_MAKOT);

        if(shkalim != null) {
            // The start is shifted from zero-based to the one-based page ids that getItem
            // produces, while the end is used as stored.
            shkalimStartPage = shkalim.globalStartingIndexZeroBased + 1;
            shkalimEndPage = shkalim.globalEndingIndexZeroBased;
        } else {
            shkalimStartPage = -1;
            shkalimEndPage = -1;
        }

        if(bbBatra != null) {
            babaBatraStartPage = bbBatra.globalStartingIndexZeroBased + 1;
            babaBatraEndPage = bbBatra.globalEndingIndexZeroBased;
        } else {
            babaBatraStartPage = -1;
            babaBatraEndPage = -1;
        }

        if(makot != null) {
            makotStartPage = makot.globalStartingIndexZeroBased + 1;
            makotEndPage = makot.globalEndingIndexZeroBased;
        } else {
            makotStartPage = -1;
            makotEndPage = -1;
        }

        // Any unknown type falls back to normal text instead of being passed to the fragments.
        if(shasPageTextType != TYPE_NORMAL &&
           shasPageTextType != TYPE_DOTTED &&
           shasPageTextType != TYPE_DEFICIENT) {
            shasPageTextType = TYPE_NORMAL;
        }

        textType = shasPageTextType;
    }

    /**
     * Maps a ShasPageTypes display type to one of this adapter's text types; every other display
     * type gives TYPE_NORMAL.
     */
    public static int textTypeByShasDisplayType(int shasDisplayType) {

        if(shasDisplayType == ShasPageTypes.TYPE_DOTTED_TEXT) {
            return TYPE_DOTTED;
        }

        if(shasDisplayType == ShasPageTypes.TYPE_DEFICIENT_TEXT) {
            return TYPE_DEFICIENT;
        }

        // Default
        return TYPE_NORMAL;
    }

    /**
     * Passes the adapter's manager to the DynamicPagerTextSizeManager constructor and returns the
     * new instance.
     */
    public DynamicPagerTextSizeManager getClonedDynamicTextSizeManager() {
        return new DynamicPagerTextSizeManager(dynamicPagerTextSizeManager);
    }

    @Override
    public Fragment getItem(int i) {

        // Pages are laid out in reverse order, so the first position holds the
        // highest page id (the count) and each following position goes one page back
        int pageId = this.getCount() - i;

        // For example, with 100 pages position 0 builds page 100 and position 99 builds page 1.
        Log.d(TAG,
                 String.format(Locale.ENGLISH,
                               "Position is %d so building view for page id %d",
                               i, pageId));

        boolean isInShkalim = pageId >= shkalimStartPage && pageId <= shkalimEndPage;
        boolean isInBabaBatra = pageId >= babaBatraStartPage && pageId <= babaBatraEndPage;
        boolean isInMakot = pageId >= makotStartPage && pageId <= makotEndPage;

        // Build the start rashi and tosfot
        int rashiTitleRes = R.string.source_rashi;
        int tosfotTitleRes = R.string.source_tosfot;

        // The else-if chain lets at most one tractate rule apply, checking shkalim first. Only
        // shkalim changes the tosfot title; the other two replace just the rashi title.
        if(isInShkalim) {
            rashiTitleRes = R.string.source_korban_haeda;
            tosfotTitleRes = R.string.source_ribeban;
        } else if(isInBabaBatra) {

            // The tractate's first page gives 1. For example, if babaBatraStartPage is 1000, page
            // id 1054 gives 55 and takes the combined title.
            int relativePage = pageId - babaBatraStartPage + 1;

            if(relativePage == BABA_BATRA_RASHI_AND_RASHBAM_PAGE) {
                rashiTitleRes = R.string.source_rashi_and_rashbam;
            } else if(relativePage >= BABA_BATRA_RASHBAM_START_PAGE) {
                rashiTitleRes = R.string.source_rashbam;
            }
        } else if(isInMakot) {

            // For example, if makotStartPage is 500, page id 536 gives 37, which falls in 37 to 44
            // and takes the riban title.
            int relativePage = pageId - makotStartPage + 1;

            if(relativePage == MAKOT_RASHI_AND_RIBAN_PAGE) {
                rashiTitleRes = R.string.source_rashi_and_riban;
            } else if(relativePage >= MAKOT_RIBAN_START_PAGE && relativePage <= MAKOT_RIBAN_END_PAGE) {
                rashiTitleRes = R.string.source_riban;
            } else if(relativePage == MAKOT_RIBAN_AND_RABENU_GERSHOM_PAGE) {
                rashiTitleRes = R.string.source_riban_and_rabenu_gershom;
            } else if(relativePage >= MAKOT_RABENU_GERSHON_START_PAGE) {
                rashiTitleRes = R.string.source_rabenu_gershom;
            }
        }

        // Each fragment receives the adapter's own size manager and text type along with its page
        // id and titles.
        Fragment shasPageFragment =
                PageTextFragment.newInstance(pageId,
                                             rashiTitleRes,
                                             tosfotTitleRes,
                                             textType,
                                             dynamicPagerTextSizeManager);
        ((PageTextFragment) shasPageFragment).setPagerAdapter(this);

        return shasPageFragment;
    }

    @Override
    public int getCount() {
        return masechtotPageMapping.totalPages;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {

        // Try to set text size by current size manager settings
        if(object instanceof PageTextFragment) {
            ((PageTextFragment) object).updateTextSizeByCurrent();
        }

        // The default PagerAdapter answer is POSITION_UNCHANGED, so fragments are kept and only
        // resized, not rebuilt.
        return super.getItemPosition(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Fragments restored from saved state do not pass through getItem, so the back
        // reference is set here as well.
        if(item instanceof PageTextFragment) {
            ((PageTextFragment) item).setPagerAdapter(this);
        }
        return item;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container,
                            int position,
                            @NonNull Object object) {
        // The fragment keeps a weak reference that now holds null. changeFontSize still resizes
        // its own views but skips notifying any adapter.
        if(object instanceof PageTextFragment) {
            ((PageTextFragment) object).setPagerAdapter(null);
        }

        super.destroyItem(container, position, object);
    }

    public static final class PageTextFragment extends Fragment
            implements ShasPageTextTask.Listener {

        // Consts
        private static final String TAG = PageTextFragment.class.getSimpleName();

        /**
         * Argument keys for the values newInstance stores and onCreate reads back.
         */
        private static final String ARG_PAGE_ID =
                "PageTextFragment.arg_page_id";

        private static final String ARG_TEXT_SIZE_MANAGER =
                "PageTextFragment.arg_text_size_manager";

        private static final String ARG_RASHI_TITLE_RES =
                "PageTextFragment.arg_rashi_title_res";

        private static final String ARG_TOSFOT_TITLE_RES =
                "PageTextFragment.arg_tosfot_title_res";

        private static final String ARG_TEXT_TYPE =
                "PageTextFragment.arg_text_type";

        // Fields
        private DYApp dyApp;

        /**
         * These come from the arguments in onCreate. pageId is -1 when the argument is absent, and
         * the titles and type default to rashi, tosfot and normal.
         */
        private int pageId;
        private int rashiTitleRes, tosfotTitleRes, textType;

        private DynamicPagerTextSizeManager dynamicPagerTextSizeManager;

        /**
         * Bound in onViewCreated. The size and text methods use them, so those methods need the
         * view to exist.
         */
        private TextView talmudTV, rashiTV, tosfotTV;

        /**
         * Built once in onCreate for this single page. onResume runs it when texts are missing and
         * onPause cancels it.
         */
        private ShasPageTextTask shasPageTextTask;

        /**
         * A weak reference, so the fragment does not keep the adapter alive. It is null until
         * setPagerAdapter is called and holds null after destroyItem.
         */
        private WeakReference<PagerAdapter> pagerAdapterWeakRef;

        public PageTextFragment() {
            // Required empty public constructor
        }

        public static PageTextFragment newInstance(int pageId,
                                                   int rashiTitleRes,
                                                   int tosfotTitleRes,
                                                   int textType,
                                                   DynamicPagerTextSizeManager dynamicPagerTextSizeManager) {
            PageTextFragment fragment = new PageTextFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_PAGE_ID, pageId);
            // The size manager goes in as a Serializable, so DynamicPagerTextSizeManager must stay
            // Serializable for the arguments to work.
            args.putSerializable(ARG_TEXT_SIZE_MANAGER, dynamicPagerTextSizeManager);
            args.putInt(ARG_RASHI_TITLE_RES, rashiTitleRes);
            args.putInt(ARG_TOSFOT_TITLE_RES, tosfotTitleRes);
            args.putInt(ARG_TEXT_TYPE, textType);

            fragment.setArguments(args);

            return fragment;
        }

        void setPagerAdapter(PagerAdapter pagerAdapter) {
            this.pagerAdapterWeakRef = new WeakReference<>(pagerAdapter);
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // getArguments is dereferenced directly, so the fragment must be created through
            // newInstance, or any other path that sets arguments.
            pageId = getArguments().getInt(ARG_PAGE_ID, -1);

            dynamicPagerTextSizeManager =
                    (DynamicPagerTextSizeManager)
                            getArguments().getSerializable(ARG_TEXT_SIZE_MANAGER);

            rashiTitleRes = getArguments().getInt(ARG_RASHI_TITLE_RES, R.string.source_rashi);
            tosfotTitleRes = getArguments().getInt(ARG_TOSFOT_TITLE_RES, R.string.source_tosfot);

            // getContext is valid here because onCreate runs after the fragment is attached.
            dyApp = (DYApp) getContext().getApplicationContext();

            textType = getArguments().getInt(ARG_TEXT_TYPE, TYPE_NORMAL);

            // The fragment passes itself as listener, so onAllTextsReady is called when this
            // page's texts are loaded.
            shasPageTextTask = new ShasPageTextTask(dyApp, new int[] { pageId }, textType, this);
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater,
                                 @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            return inflater.inflate(R.layout.shas_page_rashi_tosfot_text,
                                    container,
                                    false);
        }

        @Override
        public void onViewCreated(@NonNull View view,
                                  @Nullable Bundle savedInstanceState) {

            // Binds the three text views before anything sets their size or text, since
            // updateTextSizeByCurrent and populateTextByPageId both write to them.
            talmudTV = view.findViewById(R.id.shas_page_rashi_tosfot_text_talmud_tv);

            rashiTV = view.findViewById(R.id.shas_page_rashi_tosfot_text_rashi_tv);
            tosfotTV = view.findViewById(R.id.shas_page_rashi_tosfot_text_tosfot_tv);

            ImageView incTextBtn = view.findViewById(R.id.shas_page_rashi_tosfot_text_inc_text_btn);
            incTextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed increase font size");
                    changeFontSize(true);
                }
            });

            ImageView decTextBtn = view.findViewById(R.id.shas_page_rashi_tosfot_text_dec_text_btn);
            decTextBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "User pressed decrease font size");
                    changeFontSize(false);
                }
            });

            // Applies the manager's current size when the view is created, so a rebuilt page
            // matches the size chosen on other pages.
            updateTextSizeByCurrent();

            // Init the texts too
            TextView rashiTitleTV = view.findViewById(R.id.shas_page_rashi_tosfot_text_rashi_title);
            rashiTitleTV.setText(rashiTitleRes);
            TextView tosfotTitleTV = view.findViewById(R.id.shas_page_rashi_tosfot_text_tosfot_title);
            tosfotTitleTV.setText(tosfotTitleRes);

            // Populate the text to view
            populateTextByPageId();
        }

        /**
         * Called from onViewCreated and, through getItemPosition, whenever the adapter is
         * notified. Nothing changes when the manager is null.
         */
        private void updateTextSizeByCurrent() {
            // Update the current text size
            if(dynamicPagerTextSizeManager != null) {
                float newSize = dynamicPagerTextSizeManager.getCurrentSize();

                Log.d(TAG, "Set text size by current: " + newSize);

                talmudTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
                rashiTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
                tosfotTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
            }
        }

        /**
         * Shows the texts DYApp has cached for this page and type, highlighting the current search
         * phrase. If nothing is cached yet it shows the loading string; onAllTextsReady calls this
         * again once the task finishes.
         */
        private void populateTextByPageId() {
            ShasPageTexts texts =
                    dyApp.getTextsForShasPage(pageId, textType);

            if(texts != null) {
                // DYApp's search object for this page decides which of the three texts get
                // highlighted.
                SearchShasActivity.SearchObject searchObject =
                        dyApp.getSearchObjectForShasPage(pageId);

                SpannableString talmudSpannable =
                        new SpannableString(texts.getTalmudText());
                SpannableString rashiSpannable =
                        new SpannableString(texts.getRashiText());
                SpannableString tosfotSpannable =
                        new SpannableString(texts.getTosfotText());

                // Make this page search matched text highlight-able too
                if(searchObject != null && !TextUtils.isEmpty(searchObject.searchPhrase)) {

                    String searchPhrase = searchObject.searchPhrase;

                    // Trims only when the phrase both starts and ends with a space. So " abc "
                    // becomes "abc", " abc" stays unchanged, and a phrase of only spaces becomes
                    // empty.
                    if(searchPhrase.startsWith(" ") &&
                       searchPhrase.endsWith(" ")) {
                        searchPhrase = searchPhrase.trim();
                    }

                    // The emptiness check skips highlighting when trimming left nothing to match.
                    if(searchObject.isTalmudSearch && !searchPhrase.isEmpty()) {
                        String talmudText = talmudSpannable.toString();
                        int foundIndexOf = talmudText.indexOf(searchPhrase);

                        // Look for this search phrase in the text and mark it
                        while(foundIndexOf >= 0) {
                            // ARGB 255, 255, 255, 0 is opaque yellow, covering exactly the matched
                            // characters.
                            talmudSpannable.setSpan(new BackgroundColorSpan(
                                                            Color.argb(
                                                                    255,
                                                                    255,
                                                                    255,
                                                                    0
                                                            )
                                                    ),
                                                    foundIndexOf,
                                                    foundIndexOf + searchPhrase.length(),
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // The search continues one character past the last match start, so
                            // overlapping matches also get spans. For example, "aa" in "aaa" is
                            // marked at 0 and at 1.
                            foundIndexOf =
                                    talmudText.indexOf(searchPhrase, ++foundIndexOf);
                        }
                    }

                    // Same highlighting as the Talmud text, applied to the rashi text when the
                    // search covers it.
                    if(searchObject.isRashiSearch && !searchPhrase.isEmpty()) {
                        String rashiText = rashiSpannable.toString();
                        int foundIndexOf = rashiText.indexOf(searchPhrase);

                        // Look for this search phrase in the text and mark it
                        while(foundIndexOf >= 0) {
                            rashiSpannable.setSpan(new BackgroundColorSpan(
                                                           Color.argb(
                                                                   255,
                                                                   255,
                                                                   255,
                                                                   0
                                                           )
                                                   ),
                                                   foundIndexOf,
                                                   foundIndexOf + searchPhrase.length(),
                                                   Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            foundIndexOf =
                                    rashiText.indexOf(searchPhrase, ++foundIndexOf);
                        }
                    }

                    // Same highlighting again, applied to the tosfot text when the search covers
                    // it.
                    if(searchObject.isTosfotSearch && !searchPhrase.isEmpty()) {
                        String tosfotText = tosfotSpannable.toString();
                        int foundIndexOf = tosfotText.indexOf(searchPhrase);

                        // Look for this search phrase in the text and mark it
                        while(foundIndexOf >= 0) {
                            tosfotSpannable.setSpan(new BackgroundColorSpan(
                                                            Color.argb(
                                                                    255,
                                                                    255,
                                                                    255,
                                                                    0
                                                            )
                                                    ),
                                                    foundIndexOf,
                                                    foundIndexOf + searchPhrase.length(),
                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            foundIndexOf =
                                    tosfotText.indexOf(searchPhrase, ++foundIndexOf);
                        }
                    }
                }

                // Shows the spannables, which carry any highlight spans added above.
                talmudTV.setText(talmudSpannable);
                rashiTV.setText(rashiSpannable);
                tosfotTV.setText(tosfotSpannable);

            } else {
                // All three views show the loading text until the task delivers and
                // onAllTextsReady repopulates them.
                talmudTV.setText(R.string.loading);
                rashiTV.setText(R.string.loading);
                tosfotTV.setText(R.string.loading);
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Try to fetch the text data for the current page id
            if(dyApp != null) {
                // Checks the cache again so the task only runs when this page's texts are still
                // missing.
                ShasPageTexts texts = dyApp.getTextsForShasPage(pageId, textType);

                if(texts == null) {
                    // Start loading them
                    shasPageTextTask.execute();
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();

            // Cancels any load in progress while the page is not in the foreground; onResume
            // checks the cache again later.
            shasPageTextTask.cancel();
        }

        /**
         * True makes the text bigger and false makes it smaller. Only this fragment's views are
         * resized directly; the other pages follow through notifyDataSetChanged, which makes the
         * pager call getItemPosition on each fragment it holds, and that re-applies the manager's
         * current size.
         */
        private void changeFontSize(boolean incOrDec) {

            // Nothing changes until both the size manager and a back reference have been set.
            if(dynamicPagerTextSizeManager != null &&
               pagerAdapterWeakRef != null) {

                dynamicPagerTextSizeManager.incOrDecCurrentSize(incOrDec);

                float newSize = dynamicPagerTextSizeManager.getCurrentSize();

                Log.d(TAG, "Set new text size as: " + newSize);

                talmudTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
                rashiTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);
                tosfotTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, newSize);

                PagerAdapter pagerAdapter = pagerAdapterWeakRef.get();

                // The adapter may be gone, since only a weak reference is held, or cleared by
                // destroyItem; in both cases the other pages are left as they are.
                if(pagerAdapter != null) {
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Called by ShasPageTextTask once the texts are loaded, to redraw from the now-filled
         * cache.
         */
        @Override
        public void onAllTextsReady() {
            Log.d(TAG, "Got all texts ready for page id: " + pageId);
            populateTextByPageId();
        }
    }
}
