/*
 * Home screen: shows today's Hebrew date and daf yomi, an optional countdown to the end of Shas, a
 * menu grid, and share, contact and rank buttons. On a fresh launch it either starts an activity
 * class passed in the intent, or runs an ad chain in one container. A static ad runs only when the
 * Play Store app is installed and enabled, then a dynamic ad, and an ad-content page if the user
 * asks for it. Each ad's close callback moves on to the next step, and the chain ends by launching
 * the user's saved entry screen, if one is set. onDestroy clears app data and the external cache
 * folder.
 */
package com.quatatra.dafyomi.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.adapters.HomeMenuGridAdapter;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.utils.AdShowStrategy;
import com.quatatra.dafyomi.utils.CompatUtils;
import com.quatatra.dafyomi.utils.DateUtils;
import com.quatatra.dafyomi.utils.GeneralUtils;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.kosherjava.zmanim.hebrewcalendar.YomiCalculator;

public class HomeFragment extends BaseActivity implements StaticAdFragment.Callback, DynamicAdFragment.Callback,
        AdContentFragment.Callback {

    private static final String TAG = HomeFragment.class.getSimpleName();

    /**
     * Intent extra holding an Activity class. On first creation it is launched directly, skipping
     * the ads and the saved entry screen.
     */
    public static final String EXTRA_AUTO_LAUNCH_NEXT = "extra_auto_launch_next";

    /**
     * Starting count for the Shas countdown, before the pages of earlier tractates are subtracted.
     */
    private static final int SHAS_TOTAL_PAGES = 2711;

    private GridView _menuButtonsGridView;
    private TextView _currMasechtTV;
    private TextView _hebrewDateTV;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // Runs the launch step only on first creation, not after recreation. It is skipped when a
        // forced update is required, since onResume then shows the blocking update dialog instead.
        if (savedInstanceState == null && !AdShowStrategy.getInstance().shouldForceUpdate(this)) {
            decideAndPerformNextStep();
        }
    }

    private void showForceUpdateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.should_update_to_new_version_msg).setTitle(R.string.unsupported_app_version)
                .setNeutralButton(R.string.action_update, (dialog, which) -> {
                    GeneralUtils.openAppPageOnPlayStore(this);
                    dialog.dismiss();
                });
        final AlertDialog dialog = builder.create();
        // Not cancellable, so the update button is the only way out. Because onResume calls this
        // method, the dialog returns every time the screen resumes while the update is still
        // required.
        dialog.setCancelable(false);
        dialog.show();
    }

    @SuppressWarnings("unchecked")
    private void decideAndPerformNextStep() {
        // Extras may exist without the auto-launch key. In that case the ad chain runs just as it
        // does with no extras.
        if (getIntent().getExtras() != null) {
            final Class<? extends Activity> nextStep =
                    (Class<? extends Activity>) getIntent().getExtras().get(EXTRA_AUTO_LAUNCH_NEXT);
            if (nextStep != null) {
                // This screen is not finished here; the chosen activity is simply started on top
                // of it.
                startActivity(new Intent(this, nextStep));
            } else {
                manageAdPopups();
            }
        } else {
            manageAdPopups();
        }
    }

    /**
     * {@link com.quatatra.dafyomi.fragments.StaticAdFragment}
     *      |
     *      |
     * {@link com.quatatra.dafyomi.fragments.DynamicAdFragment}
     *      |
     *      |
     * {@link com.quatatra.dafyomi.fragments.HomeFragment}
     */
    private void manageAdPopups() {
        // Stays false if the Play Store package lookup throws, which rules out the static ad.
        boolean isGooglePlayExists = false;
        final boolean shouldShowStaticAd;
        final boolean shouldShowDynamicAd;
        try {
            PackageManager pm  = getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent. Only if it
            // is present is its enabled flag read.
            pm.getPackageInfo("com.android.vending", 0);
            isGooglePlayExists = pm.getApplicationInfo("com.android.vending", 0).enabled;
        } catch (PackageManager.NameNotFoundException nnfe) {
            Log.e(TAG, "Could not query if play store package presents");
        }
        shouldShowStaticAd = isGooglePlayExists && AdShowStrategy.getInstance().shouldShowStaticAd(this);
        final String adSrcUrl = AdShowStrategy.getInstance().dynamicAdData().adSrcUrl;
        // A dynamic ad also needs a source URL that contains "http". A null URL or any other value
        // skips it.
        shouldShowDynamicAd = AdShowStrategy.getInstance().shouldShowDynamicAd() && adSrcUrl != null
                && adSrcUrl.contains("http");
        // Exactly one path is taken. The static ad wins, and the dynamic ad can still follow it
        // through onStaticAdShouldGetClosed.
        if(shouldShowStaticAd) {
            showAdFragment(StaticAdFragment.class);
        } else if (shouldShowDynamicAd) {
            showAdFragment(DynamicAdFragment.class);
        } else {
            launchUserPreferredEntryIfSet();
        }
    }

    @SuppressLint("ResourceType")
    private void showAdFragment(Class<? extends Fragment> fragmentClass) {
        // The toolbar is hidden while an ad covers the screen. dismissAdFragment makes it visible
        // again.
        appToolbar.setVisibility(View.GONE);
        // The first ad is added to the container. Later steps replace whatever fragment sits
        // there.
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(R.anim.expend_and_fade_in, R.anim.shrink_and_fade_out)
                .add(R.id.home_ad_frag_container, fragmentClass, null).commit();
    }

    @SuppressWarnings("unchecked")
    private void launchUserPreferredEntryIfSet() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value is a name resolved through FragType.homeOptionByName. No value, or a
        // name that resolves to null, launches nothing and leaves the home screen showing.
        final String homeEntrySet = pref.getString(getString(R.string.home_page_chosen_key), null);
        if (homeEntrySet != null) {
            Class<? extends BaseActivity> entryClass = (Class<? extends BaseActivity>) FragType.homeOptionByName(this, homeEntrySet);
            if (entryClass != null) {
                startActivity(new Intent(this, entryClass));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        setTitle(R.string.portalTitle);
        hideKeyboard(_hebrewDateTV);
        // Recomputed on each resume, so the daf line follows the date even if the app stayed open
        // across days.
        setDafYomiStatusTitle();
        if (AdShowStrategy.getInstance().shouldForceUpdate(this)) {
            showForceUpdateDialog();
        }
    }

    private void setDafYomiStatusTitle() {
        _currMasechtTV = findViewById(R.id.currMasecht);
        // Today's daf comes from the device's current date converted to the Jewish calendar.
        final Daf dafYomiToday = YomiCalculator.getDafYomiBavli(new JewishCalendar(Calendar.getInstance()));
        final String masehetWord = getString(R.string.masehet), pageWord = getString(R.string.page);
        final int gematriaNumber = dafYomiToday.getDaf();
        String str;
        // Hebrew or Yiddish, under their legacy codes "iw" and "ji", selects the Hebrew tractate
        // name and a letter page number. Any other language gets the transliterated name, a digit
        // and smaller 12sp text.
        boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        if (isHebrew) {
            str = String.format("%s %s %s %s", masehetWord, dafYomiToday.getMasechta(), pageWord,
                    GmaraUtils.getLetterFromNumber(gematriaNumber));
        } else {
            str = String.format("%s %s %s %d", masehetWord, dafYomiToday.getMasechtaTransliterated(), pageWord,
                    gematriaNumber);
            _currMasechtTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        String siyumMsg = null;
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.settings_siyum_counter_key), false)) {
            // Capped so the loop below reads at most 36 rows from DYApp.getAll().
            final int masechtaNumber = dafYomiToday.getMasechtaNumber() > 35 ? 36 : dafYomiToday.getMasechtaNumber();
            // remove the pages of all masechtot before the current one from Shas total number of pages
            int totalPages = SHAS_TOTAL_PAGES;
            ArrayList<MashechtotRow> masehtotRowsList = DYApp.getAll();
            // Subtracts the pages of rows 0 to masechtaNumber-1, leaving the pages from the
            // current tractate onward. For example, with masechtaNumber 2 and rows of 63 and 104
            // pages, totalPages becomes 2711 - 63 - 104 = 2544.
            for (int i = 0; i < masechtaNumber; ++i) {
                totalPages -= (int) Integer.valueOf(masehtotRowsList.get(i).numberOfPages);
            }
            // Pages before today's daf are removed, and each remaining page counts as one day.
            // With totalPages 2544 and today's daf 10, pagesLeft = 2544 - 9 = 2535 days.
            int pagesLeft = totalPages - (gematriaNumber - 1);
            // Zero or below means the siyum is today. One and two days get their own wording, and
            // any larger count is shown as a number followed by the days string.
            if (pagesLeft <= 0) {
                siyumMsg = getString(R.string.today_siyum_shas);
            } else {
                if (pagesLeft == 2) {
                    siyumMsg = getString(R.string.two_days_till_siyum_shas);
                } else if (pagesLeft == 1) {
                    siyumMsg = getString(R.string.tomorrow_siyum_shas);
                } else {
                    String daysStr = getString(R.string.days_till_siyum_shas);
                    siyumMsg = String.format("%d %s", pagesLeft, daysStr);
                }
            }
        }
        // setText replaces the previous resume's text, and any countdown is appended after " - ".
        _currMasechtTV.setText(str);
        if (siyumMsg != null) {
            _currMasechtTV.append(" - ");
            _currMasechtTV.append(siyumMsg);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy called");
        super.onDestroy();
        // App data is cleared before the cache files are removed.
        AppDataManager.clearAll(this);
        // clear all files in cached folder
        final File cacheDir = getExternalCacheDir();
        if (cacheDir != null) {
            // Only the direct entries of the cache folder are deleted. File.delete fails on a
            // non-empty directory, and that failure is just logged.
            File[] filesFound = cacheDir.listFiles();
            // listFiles returns null on an I/O error, which is logged the same way as an empty
            // folder.
            if (filesFound != null) {
                for (File f : filesFound) {
                    try {
                        if (!f.delete()) {
                            Log.e(TAG, "Got error while trying to delete cached file");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Got error while trying to delete cached file due to " + ex + ": " + ex.getMessage());
                    }
                }
            } else {
                Log.d(TAG, "no cached file presents");
            }
        } else {
            Log.e(TAG, "app cache section in shared storage is not available currently");
        }
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.frag_home;
    }

    /**
     * Runs once from onCreate. The daf status line is filled later, in onResume.
     */
    private void initViews() {
        setCurrentDate();
        setHomeMenuButtons();
        initBottomMenuBar();
        showSettingsIcon();
    }

    private void setCurrentDate() {
        _hebrewDateTV = findViewById(R.id.hebrewDate);
        final JewishDate jewishDate = new JewishDate();
        final HebrewDateFormatter fmt = new HebrewDateFormatter();
        fmt.setHebrewFormat(true);
        String dateToShow = fmt.format(jewishDate);
        dateToShow = DateUtils.fixHebrewYear(dateToShow);
        // Replaces the formatter's double-vav month spellings with single-vav forms.
        if (dateToShow.contains("סיוון")) {
            dateToShow = dateToShow.replace("סיוון", "סיון");
        }
        if (dateToShow.contains("חשוון")) {
            dateToShow = dateToShow.replace("חשוון", "חשון");
        }
        _hebrewDateTV.setText(dateToShow);
    }

    private void setHomeMenuButtons() {
        _menuButtonsGridView = findViewById(R.id.homeButtonsGrid);
        HomeMenuGridAdapter adapter = new HomeMenuGridAdapter(this, -1, FragType.homeButtonsByLocale());
        _menuButtonsGridView.setAdapter(adapter);
        _menuButtonsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Recomputes the same locale-based array the adapter was built with, so position
                // indexes the clicked button.
                FragType ft = FragType.homeButtonsByLocale()[position];
                onMenuItemClicked(ft);
            }
        });
    }

    private void initBottomMenuBar() {
        initShareBtn();
        initContactBtn();
        initRankBtn();
    }

    private void initShareBtn() {
        ((TextView) findViewById(R.id.frag_home_bottom_share_title)).setText(R.string.share);
        View shareButton = findViewById(R.id.homeBottomShareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
                sendIntent.setType("text/plain");
                // Shares fixed text as plain text through the system chooser.
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            }
        });
    }

    private void initContactBtn() {
        ((TextView) findViewById(R.id.frag_home_bottom_contact_us_title)).setText(R.string.contact);
        View contactBtn = findViewById(R.id.homeBottomContactBtn);
        contactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The contact page URL is adapted per platform and opened in the in-app web
                // screen.
                final String targetUrl = CompatUtils.urlFormatByPlatform("https://app.shas-portal.example/ContactUs.aspx");
                showExternalWebFragment(targetUrl, getString(R.string.contact));
            }
        });
    }

    private void initRankBtn() {
        ((TextView) findViewById(R.id.frag_home_bottom_rank_title)).setText(R.string.rank_us);
        View RankBtn = findViewById(R.id.homeBottomRankBtn);
        RankBtn.setOnClickListener(v -> {
            GeneralUtils.openAppPageOnPlayStore(HomeFragment.this);
        });
    }

    @Override
    public void onStaticAdShouldGetClosed() {
        // Same dynamic-ad test as in manageAdPopups. If it passes, the dynamic ad replaces the
        // static one and the toolbar stays hidden; otherwise the chain ends.
        final String adSrcUrl = AdShowStrategy.getInstance().dynamicAdData().adSrcUrl;
        final boolean shouldShowDynamicAd =
                AdShowStrategy.getInstance().shouldShowDynamicAd() && adSrcUrl != null && adSrcUrl.contains("http");
        if(shouldShowDynamicAd) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .setCustomAnimations(R.anim.expend_and_fade_in, R.anim.shrink_and_fade_out)
                    .replace(R.id.home_ad_frag_container, DynamicAdFragment.class, null).commit();
        } else {
            dismissAdFragment();
            launchUserPreferredEntryIfSet();
        }
    }

    private void dismissAdFragment() {
        // Removes whatever fragment holds the container. commitAllowingStateLoss avoids an
        // exception if state was already saved.
        final Fragment adFragment = getSupportFragmentManager().findFragmentById(R.id.home_ad_frag_container);
        if (adFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .setCustomAnimations(com.quatatra.dafyomi.R.anim.expend_and_fade_in,
                            com.quatatra.dafyomi.R.anim.shrink_and_fade_out).remove(adFragment)
                    .commitAllowingStateLoss();
        }
        // Runs even when no fragment was found, so the toolbar always comes back.
        appToolbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDynamicAdShouldGetClosed() {
        dismissAdFragment();
        launchUserPreferredEntryIfSet();
    }

    @Override
    public void onAskedShowAdClickContentInternally() {
        // The removal and then the replacement are queued in that order. The ad content is shown
        // with the toolbar visible again, since dismissAdFragment restores it.
        dismissAdFragment();
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(R.anim.expend_and_fade_in, R.anim.shrink_and_fade_out)
                .replace(R.id.home_ad_frag_container, AdContentFragment.class, null).commit();
    }

    @Override
    public void onAdContentShouldGetClosed() {
        // Closing the ad content ends the chain the same way closing an ad does.
        dismissAdFragment();
        launchUserPreferredEntryIfSet();
    }
}
