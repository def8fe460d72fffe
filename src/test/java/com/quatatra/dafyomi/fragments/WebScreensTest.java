package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The web screens of the Assistant, Siyum and Mifal menus load their pages; shared ones share them. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    @Test
    public void mifalPagesLoadAndShare() {
        String[] urls = {
                "https://app.daf-yomi.com/mobile/content.aspx?id=30",
                "https://app.daf-yomi.com/mobile/content.aspx?id=140",
                "https://app.daf-yomi.com/mobile/content.aspx?id=69",
                "https://app.content-portal.example/mobile/content.aspx?id=36",
                "https://app.lessons-portal.example/mobile/content.aspx?id=229",
                "https://app.talmud-portal.example/mobile/content.aspx?id=335",
                "https://app.content-portal.example/mobile/content.aspx?id=247"};
        BaseActivity menu = Robolectric.buildActivity(MifalDafYomiFragment.class).setup().get();
        // The urls follow MIFAL_MENU_ITEMS order, since each position's title is checked against
        // that array.
        for (int i = 0; i < urls.length; i++) {
            BaseWebViewActivity page = openItem(menu, i);
            assertEquals(urls[i], HomeFragmentTest.loadedUrl(page));
            assertEquals(page.getString(FragType.MIFAL_MENU_ITEMS[i].title), page.getTitle().toString());
            assertShares(page, urls[i]);
        }
    }

    @Test
    public void siyumPagesLoadAndTheLawsAndPerMasechetShare() {
        BaseActivity menu = Robolectric.buildActivity(SiyumActivity.class).setup().get();
        BaseWebViewActivity perMasechet = openItem(menu, 0);
        assertEquals("https://app.daf-yomi.com/mobile/content.aspx?id=43", HomeFragmentTest.loadedUrl(perMasechet));
        assertShares(perMasechet, "https://app.daf-yomi.com/mobile/content.aspx?id=43");
        BaseWebViewActivity laws = openItem(menu, 1);
        assertEquals("https://app.daf-yomi.com/mobile/content.aspx?id=42", HomeFragmentTest.loadedUrl(laws));
        assertShares(laws, "https://app.daf-yomi.com/mobile/content.aspx?id=42");

        BaseWebViewActivity books = openItem(menu, 2);
        assertEquals("https://app.daf-yomi.com/mobile/content.aspx?id=70", HomeFragmentTest.loadedUrl(books));
        // The books page has no share item with id 1.
        assertNull(shadowOf(books).getOptionsMenu().findItem(1));
    }

    @Test
    public void measurementsPageLoadsFromTheAssistantMenu() {
        BaseActivity menu = Robolectric.buildActivity(AssitantsActivity.class).setup().get();
        // Position 3 of the Assistant menu is the measurements page.
        BaseWebViewActivity page = openItem(menu, 3);
        assertEquals("https://app.shas-portal.example/mobile/content.aspx?id=377", HomeFragmentTest.loadedUrl(page));
        assertEquals(page.getString(R.string.measurements), page.getTitle().toString());
    }

    private static BaseWebViewActivity openItem(Activity menu, int position) {
        ListView list = menu.findViewById(R.id.azarim_list_options);
        // A null row view is passed, so the list's click handler must not read the view.
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends BaseWebViewActivity> screen = (Class<? extends BaseWebViewActivity>)
                FragType.valueOf(FragType.class, nameOf(intent)).activityClass;
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String nameOf(Intent intent) {
        for (FragType item : FragType.values()) {
            // Items with no screen are skipped; if several items share a class, the first in
            // declaration order is taken.
            if (item.activityClass != null && item.activityClass.getName().equals(intent.getComponent().getClassName())) {
                return item.name();
            }
        }
        throw new AssertionError("no menu item opens " + intent.getComponent());
    }

    private static void assertShares(BaseWebViewActivity page, String url) {
        ShadowActivity shadow = shadowOf(page);
        // The share item must be visible, not just present in the menu.
        assertTrue(shadow.getOptionsMenu().findItem(1).isVisible());
        page.onOptionsItemSelected(new RoboMenuItem(1));
        // The share is sent wrapped as EXTRA_INTENT of the started intent; its text is the title,
        // a newline, then the url.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(page.getTitle() + "\n" + url, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
