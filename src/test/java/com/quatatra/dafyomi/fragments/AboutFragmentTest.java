/*
 * Drives the About screen under Robolectric the way a user reaches it: the home activity's About
 * menu item starts an intent, and that intent is used to build the About activity. The tests check
 * three things. The three tabs load their pages into one WebView and keep only the clicked tab
 * selected. The recommend, rate and contact buttons start a share chooser, a market link and a web
 * page. The share button starts nothing until the package manager reports a handler. Each click is
 * followed by one getNextStartedActivity read, which takes the intents in the order they were
 * started.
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
import android.webkit.WebView;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The About screen's tabs and buttons. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    /**
     * Each tab's page address is this prefix plus a page id; the tests append 261, 271 and 272 for
     * the three tabs.
     */
    private static final String PAGES = "https://app.learning-portal.example/mobile/content.aspx?id=";

    /**
     * Building the About activity from the intent that home actually started passes on whatever
     * extras home sets; setup() runs create, start and resume before the views are read.
     */
    private AboutFragment open() {
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        home.onMenuItemClicked(FragType.About);
        return Robolectric.buildActivity(AboutFragment.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void tabsShowTheAboutMessagesAndTermsPages() {
        AboutFragment about = open();
        WebView webView = about.findViewById(R.id.webView);
        // The first tab is loaded and selected on start, without any click.
        assertEquals(PAGES + "261", shadowOf(webView).getLastLoadedUrl());
        assertTrue(about.findViewById(R.id.odotTab).isSelected());

        about.findViewById(R.id.odaotTab).performClick();
        assertEquals(PAGES + "271", shadowOf(webView).getLastLoadedUrl());
        assertTrue(about.findViewById(R.id.odaotTab).isSelected());
        assertFalse(about.findViewById(R.id.odotTab).isSelected());

        about.findViewById(R.id.takanonTab).performClick();
        assertEquals(PAGES + "272", shadowOf(webView).getLastLoadedUrl());
        assertTrue(about.findViewById(R.id.takanonTab).isSelected());

        // Going back to the first tab reloads page 261 and clears the third tab's selection, so
        // selecting one tab clears the others rather than adding to them.
        about.findViewById(R.id.odotTab).performClick();
        assertEquals(PAGES + "261", shadowOf(webView).getLastLoadedUrl());
        assertFalse(about.findViewById(R.id.takanonTab).isSelected());
    }

    @Test
    public void buttonsRecommendRateAndOpenContactUs() {
        AboutFragment about = open();
        about.findViewById(R.id.recommendBtn).performClick();
        // Recommend starts a chooser, so the send intent that carries the share text is read from
        // the chooser's EXTRA_INTENT.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(about.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        about.findViewById(R.id.rateBtn).performClick();
        assertEquals("market://details?id=com.quatatra.dafyomi", shadowOf(about).getNextStartedActivity().getDataString());

        // Contact starts an activity whose intent is used to build a BaseWebViewActivity, and the
        // page address is read back from that activity.
        about.findViewById(R.id.contactBtn).performClick();
        BaseWebViewActivity page = Robolectric.buildActivity(BaseWebViewActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        assertEquals("https://app.learning-portal.example/ContactUs.aspx", HomeFragmentTest.loadedUrl(page));
    }

    /** Share goes straight to the last mail app found, and does nothing without one. */
    @Test
    public void shareSendsToAMailAppOnly() {
        AboutFragment about = open();
        about.findViewById(R.id.shareBtn).performClick();
        // No ACTION_SEND handler is registered yet, so the click starts nothing and the read
        // returns null.
        assertNull(shadowOf(about).getNextStartedActivity());

        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // The notes handler is registered before the mail handler, so the assertion below shows
        // that the notes app is passed over.
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(send, handler("com.example.notes", "com.example.notes.Notes"));
        shadowOf(about.getPackageManager()).addResolveInfoForIntent(send, handler("com.example.mail", "com.example.mail.ComposeMail"));
        about.findViewById(R.id.shareBtn).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals("com.example.mail.ComposeMail", mail.getComponent().getClassName());
        assertEquals("DUDE!! this app is brilliant.", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Sets only the package and class names, which is enough for the shadow package manager to
     * return this entry as a match and for the started intent's component to name it.
     */
    private static ResolveInfo handler(String packageName, String className) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        return info;
    }
}
