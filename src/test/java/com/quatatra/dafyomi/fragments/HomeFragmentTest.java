/*
 * Checks the home screen once AppStarts has started it. It covers the date and daf headline in
 * English and Hebrew, the siyum counter, the button grid and slide menu, and which screen opens
 * after start. It also covers the bottom share, rate and contact bar and the cleanup when the
 * activity is destroyed. Expected texts are rebuilt on their own from the zmanim library and
 * DYApp's masechet table, so they follow the real current date. Launches are read one by one from
 * the activity's Robolectric shadow with getNextStartedActivity.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.kosherjava.zmanim.hebrewcalendar.Daf;
import com.kosherjava.zmanim.hebrewcalendar.HebrewDateFormatter;
import com.kosherjava.zmanim.hebrewcalendar.JewishCalendar;
import com.kosherjava.zmanim.hebrewcalendar.JewishDate;
import com.kosherjava.zmanim.hebrewcalendar.YomiCalculator;
import com.quatatra.dafyomi.AppDataManager;
import com.quatatra.dafyomi.AppStarts;
import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/** The home screen, the slide menu, share/rate/contact, and the cleanup when it closes. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    /**
     * Today's Bavli daf from the zmanim library, computed once from the device clock when the
     * class loads. Every expected headline is built from it.
     */
    private static final Daf TODAY = YomiCalculator.getDafYomiBavli(new JewishCalendar(Calendar.getInstance()));

    @Test
    public void showsTodaysHebrewDateDafAndButtonsInEnglish() {
        HomeFragment home = AppStarts.startHome();
        JewishDate today = new JewishDate();
        HebrewDateFormatter hebrew = new HebrewDateFormatter();
        hebrew.setHebrewFormat(true);
        // The Hebrew-lettered day of the month followed by the month name. Only the start of the
        // view's text is compared, so whatever follows the month is not checked.
        String dayAndMonth = hebrew.formatHebrewNumber(today.getJewishDayOfMonth()) + " " + hebrew.formatMonth(today);
        assertTrue(text(home, R.id.hebrewDate).startsWith(dayAndMonth));
        assertEquals("Masechet " + TODAY.getMasechtaTransliterated() + " Daf " + TODAY.getDaf(),
                text(home, R.id.currMasecht));
        // In an English locale the grid must follow FragType's left-to-right order.
        assertButtons(home, FragType.HOME_BUTTONS_MENU_ITEMS_LTR);
    }

    @Test
    @Config(qualifiers = "iw")
    public void showsTodaysDafInHebrewLettersAndTheButtonsFromTheRight() {
        HomeFragment home = AppStarts.startHome();
        HebrewDateFormatter letters = new HebrewDateFormatter();
        letters.setUseGershGershayim(false);
        assertEquals(home.getString(R.string.masehet) + " " + TODAY.getMasechta() + " "
                        + home.getString(R.string.page) + " " + letters.formatHebrewNumber(TODAY.getDaf()),
                text(home, R.id.currMasecht));
        assertButtons(home, FragType.HOME_BUTTONS_MENU_ITEMS_RTL);
    }

    /** Days left: the Shas's 2711 pages less the masechtot before today's and the dapim before today's. */
    @Test
    public void countsTheDaysToTheSiyumWhenTheSettingIsOn() {
        // The siyum counter appears in the headline only when this preference is true.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_siyum_counter_key", true).commit();
        HomeFragment home = AppStarts.startHome();
        // For example, on Berachot daf 7 the masechta number is 0, so the loop adds nothing and
        // left = 2711 - 6 = 2705. The loop runs min(masechta number, 36) times over DYApp's table.
        int left = 2711 - (TODAY.getDaf() - 1);
        ArrayList<MashechtotRow> masechtot = DYApp.getAll();
        for (int i = 0; i < Math.min(TODAY.getMasechtaNumber(), 36); i++) {
            left -= Integer.parseInt(masechtot.get(i).numberOfPages);
        }
        assertTrue(left > 2);
        assertEquals("Masechet " + TODAY.getMasechtaTransliterated() + " Daf " + TODAY.getDaf() + " - " + left
                + " days until the Siyum HaShas", text(home, R.id.currMasecht));
    }

    /**
     * Grid position 12 starts PollActivity. Each slide-menu item is matched to
     * FragType.HOME_SLIDE_MENU_ITEMS by title, starts that item's activity class and hides the
     * menu. Only the Home item's intent carries FLAG_ACTIVITY_CLEAR_TOP.
     */
    @Test
    public void homeButtonsAndSlideMenuOpenTheirScreens() {
        HomeFragment home = AppStarts.startHome();
        GridView grid = home.findViewById(R.id.homeButtonsGrid);
        grid.performItemClick(null, 12, 12);
        assertEquals(PollActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        ListView menu = home.findViewById(R.id.base_activity_slide_menu);
        for (int i = 0; i < FragType.HOME_SLIDE_MENU_ITEMS.length; i++) {
            // The menu hides after every pick, so each round opens it again through the home menu
            // item.
            home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertEquals(View.VISIBLE, menu.getVisibility());
            FragType item = FragType.HOME_SLIDE_MENU_ITEMS[i];
            assertEquals(home.getString(item.title), menu.getAdapter().getItem(i));
            menu.performItemClick(null, i, i);
            assertEquals(View.GONE, menu.getVisibility());
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(item.activityClass.getName(), opened.getComponent().getClassName());
            assertEquals(item == FragType.Home, (opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        }
    }

    /** After the ads the screen chosen in the settings opens; a launch asked by the player skips both. */
    @Test
    public void opensThePreferredScreenOrTheOneAskedToLaunch() {
        // With home_page_chosen_key set to Forum, the start goes on to ForumLoginActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("home_page_chosen_key", "Forum").commit();
        HomeFragment home = AppStarts.startHome();
        assertEquals(ForumLoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The store package makes the static ad show on a normal start (see HomeAdsTest). The
        // empty ad container checked below therefore shows that the player's launch request skips
        // the ad.
        HomeAdsTest.install("com.android.vending");
        // EXTRA_AUTO_LAUNCH_NEXT carries the class of the screen to open at once.
        Intent fromPlayer = new Intent(RuntimeEnvironment.getApplication(), HomeFragment.class)
                .putExtra(HomeFragment.EXTRA_AUTO_LAUNCH_NEXT, LessonsFragment.class);
        ActivityController<HomeFragment> launching = Robolectric.buildActivity(HomeFragment.class, fromPlayer).setup();
        home = launching.get();
        assertEquals(LessonsFragment.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity was started, so the preferred Forum screen is skipped as well.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertNull(home.getSupportFragmentManager().findFragmentById(R.id.home_ad_frag_container));
        assertNull(shadowOf(launching.recreate().get()).getNextStartedActivity()); // turned, it does not launch again
    }

    /**
     * Share opens a chooser that wraps an ACTION_SEND of R.string.share_text. Rate starts the
     * market URI. Contact starts an intent that, once built into a BaseWebViewActivity, loads the
     * contact page with the title Contact Us.
     */
    @Test
    public void bottomBarSharesRatesAndOpensContactUs() {
        HomeFragment home = AppStarts.startHome();
        home.findViewById(R.id.homeBottomShareBtn).performClick();
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(home.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        home.findViewById(R.id.homeBottomRankBtn).performClick();
        assertEquals("market://details?id=com.quatatra.dafyomi", shadowOf(home).getNextStartedActivity().getDataString());

        home.findViewById(R.id.homeBottomContactBtn).performClick();
        Intent contact = shadowOf(home).getNextStartedActivity();
        // Robolectric only records the started intent, so the test builds the web activity from it
        // by hand to see what it loads.
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class, contact).setup().get();
        assertEquals("https://app.shas-portal.example/ContactUs.aspx", loadedUrl(page));
        assertEquals("Contact Us", page.getTitle().toString());
    }

    /**
     * No store app is installed, and only a browser resolves the https store page. With
     * checkActivities on, starting an intent that nothing resolves throws instead of being
     * recorded, so the market URI fails and the app must fall back to the web page.
     */
    @Test
    public void rateFallsBackToTheStorePageInTheBrowserWithoutTheStoreApp() {
        HomeFragment home = AppStarts.startHome();
        String storePage = "https://play.google.com/store/apps/details?id=com.quatatra.dafyomi";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(storePage)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        home.findViewById(R.id.homeBottomRankBtn).performClick();
        assertEquals(storePage, shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingTheHomeScreenEmptiesTheCacheFolderAndTheCatalogVersion() throws Exception {
        // Built from the splash intent with a controller, rather than through startHome, so the
        // test can drive pause, stop and destroy itself.
        ActivityController<HomeFragment> controller =
                Robolectric.buildActivity(HomeFragment.class, AppStarts.runSplash()).setup();
        File cached = new File(controller.get().getExternalCacheDir(), "page.pdf");
        // A file in the external cache dir that the destroy step must delete.
        assertTrue(cached.createNewFile());
        // Any non-null version works here; the check is only that destroy clears it.
        AppDataManager.setLatestVersion(controller.get(), "2024.3");

        controller.pause().stop().destroy();
        assertFalse(cached.exists());
        assertNull(AppDataManager.getLatestVersion(controller.get()));
    }

    /**
     * The cell count must equal the length of the order. Each cell comes straight from the
     * adapter's getView, so it need not be on screen, and its title must match the FragType title
     * in place i.
     */
    private static void assertButtons(HomeFragment home, FragType[] order) {
        GridView grid = home.findViewById(R.id.homeButtonsGrid);
        assertEquals(order.length, grid.getAdapter().getCount());
        for (int i = 0; i < order.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            // The cell puts "הדף היומי" of a Hebrew title on a line of its own
            assertEquals(home.getString(order[i].title),
                    ((TextView) cell.findViewById(R.id.home_menu_button_cell_title)).getText().toString().replace("\n", ""));
        }
    }

    /**
     * The id must name a TextView, or the cast fails.
     */
    private static String text(HomeFragment home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Idles first so the activity's WebView load has run, then returns the last URL Robolectric
     * recorded.
     */
    static String loadedUrl(BaseWebViewActivity page) {
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = page.findViewById(R.id.base_web_view_activity_webview);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
