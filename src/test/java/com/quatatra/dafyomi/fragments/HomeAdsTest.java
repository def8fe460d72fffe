/*
 * Checks how the home screen picks its launch ad and when it blocks the app with a forced update.
 * The decision depends on the installed packages, the saved preferences and the settings given
 * through AppStarts.settings. Each test sets these up, starts the screen with AppStarts.startHome,
 * and then reads the fragment in the ad container, the URL loaded in the ad's WebView, and the ad
 * counters in the preferences. The helpers ad, close and tapAd drain the main looper, and
 * adPageUrl calls ad, so fragment changes and posted clicks have landed before anything is read.
 * Preferences written by one start are read by the next start in the same test.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.quatatra.dafyomi.AppStarts;
import com.quatatra.dafyomi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** Launch promotions and the forced update, as the settings of the stand-in server say. */
@RunWith(RobolectricTestRunner.class)
public class HomeAdsTest {

    private static final String AD_PAGE = "https://app.studyportal.example/mobile/content.aspx?id=410";
    private static final String AD_CLICK = "https://app.studyportal.example/mobile/content.aspx?id=411";

    /**
     * Default shared preferences of the test application. The assertions read the app's ad keys
     * here, ad_show_me_key and stat_ad_app_ver_shown_key, directly.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void resetSettings() {
        // Runs after every test so the settings a test gave through AppStarts.settings do not
        // reach the next test.
        AppStarts.resetSettings();
    }

    /**
     * With the store package installed and no ad setting, the fixed static ad loads and hides the
     * toolbar. One close stores a counter of 1 and the current version code. A later close with
     * the do-not-show box checked stores 3, and after that no ad opens.
     */
    @Test
    public void staticAdShowsWhenTheStoreIsThereUntilClosedThreeTimesOrRefused() {
        install("com.android.vending");
        HomeFragment home = AppStarts.startHome();
        // This fixed address is the static ad's page; AD_PAGE belongs to the dynamic ad that the
        // show_ad_page setting turns on.
        assertEquals("https://app.daf-yomi.com/mobile/content.aspx?id=325", adPageUrl(home));
        assertEquals(View.GONE, home.findViewById(R.id.base_activity_toolbar).getVisibility());

        close(home);
        assertNull(ad(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.base_activity_toolbar).getVisibility());
        assertEquals(1, prefs.getInt("ad_show_me_key", 0));
        // The version is kept with the counter so a newer app version can reset it; see the next
        // test.
        assertEquals(versionCode(), prefs.getInt("stat_ad_app_ver_shown_key", 0));

        home = AppStarts.startHome();
        assertTrue(ad(home) instanceof StaticAdFragment);
        ((CheckBox) ad(home).requireView().findViewById(R.id.web_ad_do_not_show_check)).setChecked(true);
        close(home);
        // Starting from 1, a close with the box checked stores 3 rather than 2, and the start on
        // the next line then shows no ad.
        assertEquals(3, prefs.getInt("ad_show_me_key", 0));
        assertNull(ad(AppStarts.startHome()));
    }

    /**
     * A counter of 3 saved for an older version code (the installed one minus 1) is put back to 0
     * on start, and the static ad shows again.
     */
    @Test
    public void aRefusedStaticAdShowsAgainInANewerVersionOfTheApp() {
        install("com.android.vending");
        prefs.edit().putInt("ad_show_me_key", 3).putInt("stat_ad_app_ver_shown_key", versionCode() - 1).commit();
        HomeFragment home = AppStarts.startHome();
        assertTrue(ad(home) instanceof StaticAdFragment);
        assertEquals(0, prefs.getInt("ad_show_me_key", -1));
    }

    /**
     * show_ad_page of 1 opens the dynamic ad on AD_PAGE with the do-not-show box visible. Refusing
     * it keeps it away on later starts. A new ad_page_link brings it back even after the refusal,
     * and show_do_not_show_again of 0 hides the box. show_ad_page of 0 turns it off.
     */
    @Test
    public void dynamicAdShowsAsTheSettingsSayUntilRefusedOrANewAdComes() throws Exception {
        AppStarts.settings("show_ad_page", "1");
        HomeFragment home = AppStarts.startHome();
        assertTrue(ad(home) instanceof DynamicAdFragment);
        assertEquals(AD_PAGE, adPageUrl(home));
        CheckBox doNotShow = ad(home).requireView().findViewById(R.id.web_ad_do_not_show_check);
        assertEquals(View.VISIBLE, doNotShow.getVisibility());
        doNotShow.setChecked(true);
        close(home);
        assertNull(ad(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.base_activity_toolbar).getVisibility());

        // The refusal holds across a fresh start while the settings stay the same.
        assertNull(ad(AppStarts.startHome()));

        AppStarts.settings("show_ad_page", "1", "ad_page_link", "http://app.studyportal.example/mobile/content.aspx?id=412",
                "show_do_not_show_again", "0");
        home = AppStarts.startHome();
        // The link was set with http, yet the page loads with https.
        assertEquals("https://app.studyportal.example/mobile/content.aspx?id=412", adPageUrl(home));
        assertEquals(View.GONE, ad(home).requireView().findViewById(R.id.web_ad_do_not_show_check).getVisibility());

        AppStarts.settings("show_ad_page", "0");
        assertNull(ad(AppStarts.startHome()));
    }

    /**
     * Touching the ad's WebView replaces the dynamic ad with an AdContentFragment that loads
     * AD_CLICK inside the app. Closing that page leaves the container empty, with no ad under it.
     */
    @Test
    public void adLinkOpensInTheAppAndItsPageCloses() throws Exception {
        AppStarts.settings("show_ad_page", "1");
        HomeFragment home = AppStarts.startHome();
        tapAd(home);
        assertTrue(ad(home) instanceof AdContentFragment);
        assertEquals(AD_CLICK, adPageUrl(home));

        close(home);
        assertNull(ad(home));
    }

    /**
     * With show_link_as_external set to 1, a tap starts an ACTION_VIEW intent for AD_CLICK. The ad
     * stays in place until 500 ms of looper time pass, and then it is removed.
     */
    @Test
    public void adLinkOpensInTheBrowserAndTheAdCloses() throws Exception {
        AppStarts.settings("show_ad_page", "1", "show_link_as_external", "1");
        // The browser is installed and registered as a resolver for the exact ACTION_VIEW intent
        // of AD_CLICK, so a package-manager query for that intent finds an activity.
        install("com.example.browser");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        browser.activityInfo.applicationInfo = new ApplicationInfo();
        browser.activityInfo.applicationInfo.packageName = "com.example.browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(AD_CLICK)), browser);
        HomeFragment home = AppStarts.startHome();

        tapAd(home);
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(AD_CLICK, opened.getDataString());
        // Right after the tap the ad is still there; its removal is posted to run later.
        assertTrue(ad(home) instanceof DynamicAdFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(ad(home));
    }

    /**
     * A min_supported_ver of 1000 makes the start show a dialog that cannot be cancelled, and no
     * ad opens. Its neutral button starts the store's market URI for the app's package.
     */
    @Test
    public void forcedUpdateBlocksTheAppWithTheStoreAsItsOnlyWayOut() throws Exception {
        install("com.android.vending");
        AppStarts.settings("min_supported_ver", "1000");
        HomeFragment home = AppStarts.startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(ad(home));

        // Idling after the click lets the button's handler start the store activity before it is
        // read.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=com.quatatra.dafyomi", store.getDataString());
    }

    /**
     * The same minimum applies here, but min_os_ver_to_check_supported is 99. That is above any
     * SDK level Robolectric runs, so no alert dialog is ever created.
     */
    @Test
    public void noUpdateIsForcedBelowTheSystemVersionTheSettingsCheckFrom() throws Exception {
        AppStarts.settings("min_supported_ver", "1000", "min_os_ver_to_check_supported", "99");
        AppStarts.startHome();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Registers a minimal, enabled package with Robolectric's package manager so the app finds it
     * installed. HomeFragmentTest also uses this.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Reads the app's own versionCode. A lookup failure becomes an AssertionError, so the test
     * fails and callers need no throws clause.
     */
    private static int versionCode() {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager()
                    .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0).versionCode;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drains the main looper first so pending fragment transactions are committed. Returns null
     * when the container is empty, which the tests read as no ad.
     */
    private static Fragment ad(HomeFragment home) {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.home_ad_frag_container);
    }

    /**
     * Reads the last URL Robolectric recorded for the ad's WebView. An ad must be showing; a null
     * fragment throws NullPointerException.
     */
    private static String adPageUrl(HomeFragment home) {
        WebView webView = ad(home).requireView().findViewById(R.id.web_ad_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Clicks the ad's own close button, then idles so the removal and the counter writes are done
     * before the assertions read them.
     */
    private static void close(HomeFragment home) {
        ad(home).requireView().findViewById(R.id.web_ad_close_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only an ACTION_DOWN at (10, 10), with time 0 and no meta state, is sent, and no ACTION_UP
     * follows. The assertions after each tap show the app reacts to this down event alone.
     */
    private static void tapAd(HomeFragment home) {
        WebView webView = ad(home).requireView().findViewById(R.id.web_ad_webview);
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
