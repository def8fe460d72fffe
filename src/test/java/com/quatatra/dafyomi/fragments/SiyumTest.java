/*
 * Tests the Siyum menu and the screens it opens. clickSiyumItem builds the menu activity, clicks
 * the row at the item's index in SIYUM_MENU_ITEMS and returns the recorded intent; openItem checks
 * that intent names the item's activity class and opens that class through AssistantTest.open. Web
 * items are checked by the URL their web view loaded, text items by the scrollable text view. The
 * Hadran screen opens a masechet picker on start: choosing one puts its name into the wording,
 * while cancelling shows a toast and leaves the brackets empty.
 */
package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.quatatra.dafyomi.BaseWebViewActivity;
import com.quatatra.dafyomi.FragType;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The Siyum menu: the siyum pages, the books page and the three siyum texts.
 */
@RunWith(RobolectricTestRunner.class)
public class SiyumTest {

    private static Intent clickSiyumItem(FragType item) {
        Activity menu = Robolectric.buildActivity(SiyumActivity.class).setup().get();
        ListView options = menu.findViewById(R.id.azarim_list_options);
        int pos = Arrays.asList(FragType.SIYUM_MENU_ITEMS).indexOf(item);
        // The real row view from getView is passed so the listener gets a view; the id argument is
        // the position again.
        options.performItemClick(options.getAdapter().getView(pos, null, options), pos, pos);
        return shadowOf(menu).getNextStartedActivity();
    }

    private static <T extends Activity> T openItem(FragType item) {
        Intent intent = clickSiyumItem(item);
        // Fails with a clear message if the menu routed the item to another screen.
        assertEquals(item.activityClass.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        T screen = (T) AssistantTest.open((Class<? extends Activity>) item.activityClass, intent);
        return screen;
    }

    private static String text(Activity screen) {
        return ((TextView) screen.findViewById(R.id.base_scrollable_text_tv)).getText().toString();
    }

    @Test
    public void siyumPagesAndBooksOpenTheirWebPages() {
        // Each entry holds the menu item and the URL its web page loads.
        Object[][] pages = {
                {FragType.SiyumPerMasechet, "https://app.daf-yomi.com/mobile/content.aspx?id=43"},
                {FragType.SiyumLaws, "https://app.daf-yomi.com/mobile/content.aspx?id=42"},
                {FragType.SiyumBooks, "https://app.daf-yomi.com/mobile/content.aspx?id=70"},
        };
        for (Object[] p : pages) {
            BaseWebViewActivity page = openItem((FragType) p[0]);
            WebView web = page.findViewById(R.id.base_web_view_activity_webview);
            assertEquals(p[1], shadowOf(web).getLastLoadedUrl());
        }
    }

    /** The masechet picker the Hadran screen opens on start. */
    private static DialogFragment picker(HadranWordingActivity hadran) {
        // The picker is added after setup, so this waits until the fragment manager holds a
        // fragment.
        Loopers.idleUntil(() -> !hadran.getSupportFragmentManager().getFragments().isEmpty());
        // The first fragment is taken to be the picker, as it is the one the screen adds on start.
        return (DialogFragment) hadran.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void hadranNamesTheChosenMasechet() {
        HadranWordingActivity hadran = openItem(FragType.SiyumHadran);
        assertEquals(hadran.getString(R.string.siyum_hadran_wording), hadran.getTitle().toString());
        DialogFragment picker = picker(hadran);
        ListView masechtot = picker.getDialog().findViewById(R.id.dialog_masechtList);
        // Picks the masechet at position 1; button1 then confirms it.
        masechtot.performItemClick(masechtot.getAdapter().getView(1, null, masechtot), 1, 1);
        picker.getDialog().findViewById(R.id.button1).performClick();
        String shown = text(hadran);
        assertTrue(shown, shown.startsWith("Hadran"));
        // With limit -1 split keeps trailing empty pieces, so pieces minus one counts every match;
        // e.g. "a X b X" gives 3 pieces, so 2 matches.
        assertEquals(4, shown.split("masechet שבת", -1).length - 1);

        TextView tv = hadran.findViewById(R.id.base_scrollable_text_tv);
        float size = tv.getTextSize();
        hadran.findViewById(R.id.base_scrollable_text_inc_text_btn).performClick();
        assertTrue(tv.getTextSize() > size);
        hadran.findViewById(R.id.base_scrollable_text_dec_text_btn).performClick();
        // One step up then one down must give back the starting size, within 0.01.
        assertEquals(size, tv.getTextSize(), 0.01);

        // Back finishes the screen and starts the Siyum menu again.
        hadran.onBackPressed();
        assertTrue(hadran.isFinishing());
        assertEquals(SiyumActivity.class.getName(),
                shadowOf(hadran).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hadranWithoutAMasechetFillsTheBrackets() {
        HadranWordingActivity hadran = openItem(FragType.SiyumHadran);
        // button2 dismisses the picker without choosing a masechet.
        picker(hadran).getDialog().findViewById(R.id.button2).performClick();
        assertEquals(hadran.getString(R.string.no_masehet_selected), ShadowToast.getTextOfLatestToast());
        // The parentheses are escaped because split takes a regex; the pattern matches the literal
        // "masechet ()".
        assertEquals(4, text(hadran).split("masechet \\(\\)", -1).length - 1);
    }

    @Test
    public void kaddishAndThePrayerShowTheirTexts() {
        Activity kaddish = openItem(FragType.SiyumKadishGadol);
        assertEquals(kaddish.getString(R.string.siyum_kadish), kaddish.getTitle().toString());
        // Each text starts with its own heading line.
        assertTrue(text(kaddish).startsWith("Kaddish for a Siyum\n"));
        Activity prayer = openItem(FragType.SiyumNechuniaPrayer);
        assertEquals(prayer.getString(R.string.siyum_prayer_of_r_nechunia), prayer.getTitle().toString());
        assertTrue(text(prayer).startsWith("Prayer of Rabbi Nechunia ben HaKanah\n"));
    }
}
