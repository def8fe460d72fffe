/*
 * Keeps the app's ad and forced-update decisions in one shared instance, filled from remote config
 * items and read by the rest of the app. update() scans the items, keeps only dynamic-ad keys, and
 * writes the link and option fields of one shared DynamicAdData plus two version thresholds. It
 * then decides whether the dynamic ad is shown, using the show flag, the other options and the
 * stored user agreement. shouldShowStaticAd and shouldForceUpdate compare the installed version
 * code with stored or configured values. Until update() runs, the dynamic ad is off, its URL is
 * null and both thresholds are 0.
 */
package com.quatatra.dafyomi.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.quatatra.dafyomi.data.AppConfigItem;
import com.quatatra.dafyomi.data.DynamicAdData;
import com.quatatra.dafyomi.fragments.DynamicAdFragment;
import com.quatatra.dafyomi.fragments.StaticAdFragment;

public class AdShowStrategy {
    private static final String TAG = AdShowStrategy.class.getSimpleName();

    /**
     * Created eagerly, so every caller of getInstance() reads and writes the same flags and the
     * same DynamicAdData object.
     */
    private static final AdShowStrategy AD_SHOW_STRATEGY_INST = new AdShowStrategy();

    private boolean shouldShowDynamicAd;
    private final DynamicAdData dynamicAdData;
    private int minSupportedAppVersion;
    private int minAPILevelToCheckForSupport;

    private AdShowStrategy() {
        shouldShowDynamicAd = false;
        dynamicAdData = new DynamicAdData();
        // A null source URL means there is no usable ad; update() replaces it when an
        // "ad_page_link" item arrives.
        dynamicAdData.adSrcUrl = null;  // mark it unavailable
        minSupportedAppVersion = 0;
        minAPILevelToCheckForSupport = 0;
    }

    public static AdShowStrategy getInstance() {
        return AD_SHOW_STRATEGY_INST;
    }

    /**
     * Local flags collect what this batch of items says, so the final decision depends only on the
     * current call. The ad is shown only when "show_ad_page" is "1" and at least one other option
     * was seen: a link containing "http", "show_do_not_show_again" or "show_link_as_external".
     */
    public void update(Context context, AppConfigItem[] configItems) {
        boolean showDynamicAd = false;
        boolean dynamicAdCfgOptionEncountered = false;
        boolean isNewAdLinkFromRemoteConfig = false;

        String configKey;
        // Items are handled in array order, so when a key repeats, the last occurrence wins.
        for (AppConfigItem item : configItems) {
            configKey = item.getName();

            if (! AppConfigItem.DYNAMIC_AD_KEYS.contains(configKey)) {
                continue;
            }

            Log.d(TAG,"We got key for dynamic ad config data");

            switch (configKey) {
                case "show_ad_page":
                    Log.d(TAG, "Update show dynamic ad data");
                    // Only the exact string "1" enables the ad, so values such as "true" or " 1"
                    // disable it and also clear the user's stored agreement.
                    showDynamicAd = item.getValue().equals("1");
                    if (! showDynamicAd) {
                        Log.d(TAG,"Got not show dynamic ad - reset user pref");
                        DynamicAdFragment.resetAgreeToShowAd(context);
                    }
                    break;
                case "ad_page_link":
                    Log.d(TAG, "Update ad link data state");

                    // The field is overwritten even when parsing returns null, which clears any
                    // previous link; a null link does not count as an encountered option.
                    this.dynamicAdData.adSrcUrl = parseLinkValueFromConfigItem(item);
                    if (this.dynamicAdData.adSrcUrl != null && this.dynamicAdData.adSrcUrl.contains("http")) {
                        // A link that DynamicAdFragment reports as new later forces the ad on and
                        // resets the user's earlier choice.
                        isNewAdLinkFromRemoteConfig = DynamicAdFragment.isNewAdLink(context, this.dynamicAdData.adSrcUrl);
                        dynamicAdCfgOptionEncountered = true;
                    }
                    break;
                case "ad_click_link":
                    Log.d(TAG, "Update ad's click action link state");

                    this.dynamicAdData.adClickDestUrl = parseLinkValueFromConfigItem(item);

                    break;
                case "show_do_not_show_again":
                    Log.d(TAG, "Update show 'do not show again' option state");

                    boolean val = item.getValue().equals("1");
                    this.dynamicAdData.shouldShowDoNoShowAgain = val;
                    dynamicAdCfgOptionEncountered = true;

                    break;
                case "show_link_as_external":
                    Log.d(TAG, "Update open click destination as external state");

                    this.dynamicAdData.shouldShowClickDestAsExternal = item.getValue().equals("1");
                    dynamicAdCfgOptionEncountered = true;

                    break;
                case "min_supported_ver":
                    // If parsing fails, the previous threshold stays in place.
                    try {
                        minSupportedAppVersion = Integer.parseInt(item.getValue());

                        Log.d(TAG, "Update min supported version as " + minSupportedAppVersion);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not update min supported version due to: " + e);
                    }

                    break;
                case "min_os_ver_to_check_supported":
                    try {
                        minAPILevelToCheckForSupport = Integer.parseInt(item.getValue());

                        Log.d(TAG, "Only OS API level " + minAPILevelToCheckForSupport + " and above will be tested for support");
                    } catch (Exception e) {
                        Log.e(TAG, "Could not update min Android OS level for support check due to: " + e);
                    }

                    break;
            }
        }



        if (showDynamicAd && dynamicAdCfgOptionEncountered) { // if both exist
            if (isNewAdLinkFromRemoteConfig) {
                Log.d(TAG,"Got a new dynamic ad - reset user pref");

                DynamicAdFragment.resetAgreeToShowAd(context);
                this.shouldShowDynamicAd = true;
            } else {
                Log.d(TAG, "Check user pref to decide id should show");
                this.shouldShowDynamicAd = DynamicAdFragment.isAgreedToShowByUser(context);
            }
        } else {
            this.shouldShowDynamicAd = false;
        }
    }

    private String parseLinkValueFromConfigItem(AppConfigItem item) {
        String cfgUrlVal = item.getValue();

        if (cfgUrlVal.contains("http")) {
            if (Build.VERSION.SDK_INT >= 24) {
                if (! cfgUrlVal.contains("https:")) {
                    Log.w(TAG, "We should take care to use only SSL");
                    cfgUrlVal = cfgUrlVal.replace("http:", "https:");
                }
            } else {
                cfgUrlVal = cfgUrlVal.replace("https:", "http:");
            }
        } else {
            Log.w(TAG, "The given url for dynamic ad is invalid");
            cfgUrlVal = null;
        }

        return cfgUrlVal;
    }

    /**
     * Shows the static ad while the stored counter is at most 2, so a counter of 3 hides it. When
     * a newer app version is detected, the counter is reset to 0 first, which makes the ad
     * reappear.
     */
    public boolean shouldShowStaticAd(Context context) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        int isShowMeCounter = appPrefs.getInt("ad_show_me_key",0);

        if (shouldResetStaticAdShowCounterByAppVersion(context, appPrefs)) {
            Log.d(TAG, "resting not show again state due to new version");
            appPrefs.edit().putInt("ad_show_me_key", 0).apply();

            isShowMeCounter = 0;
        }

        return isShowMeCounter <= 2;
    }

    /**
     * Compares the installed version code with the stored one, defaulting to
     * StaticAdFragment.BASE_APP_VER_CODE_TO_RESHOW when nothing is stored. Any failure yields
     * false, so the counter is left as is.
     */
    private boolean shouldResetStaticAdShowCounterByAppVersion(Context context, SharedPreferences appPrefs) {
        try {
            PackageInfo currPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int lastVerCodeShownVal = appPrefs.getInt(
                                        "stat_ad_app_ver_shown_key",
                                        StaticAdFragment.BASE_APP_VER_CODE_TO_RESHOW);

            return currPackageInfo.versionCode > lastVerCodeShownVal;
        } catch (Exception e) {
            Log.e(TAG, "Could not check current version code for static ad");
        }

        return false;
    }

    public boolean shouldShowDynamicAd() {
        return this.shouldShowDynamicAd;
    }

    public DynamicAdData dynamicAdData() {
        return this.dynamicAdData;
    }

    /**
     * Devices below the configured API level are never forced. Otherwise a forced update is needed
     * only when the configured minimum exceeds the installed version code. With the initial
     * minimum of 0, any positive version code gives false.
     */
    public boolean shouldForceUpdate(Context context) {
        try {
            if (Build.VERSION.SDK_INT < minAPILevelToCheckForSupport) {
                return false;
            }

            PackageInfo currPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            Log.d(TAG, "Force update decision base on current version: "
                        + currPackageInfo.packageName
                        + " vs. min supported: " + minSupportedAppVersion);

            return minSupportedAppVersion > currPackageInfo.versionCode;
        } catch (Exception e) {
            Log.e(TAG, "Could not check current version code for static ad");
        }

        return false;
    }
}
