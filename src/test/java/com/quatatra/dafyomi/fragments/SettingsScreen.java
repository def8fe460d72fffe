/*
 * Helpers that drive the personal settings screen as its user does. open builds
 * PersonalSettingsActivity and runs its queued work; the settings fragment is found under the tag
 * "SettingsFragment" in the platform fragment manager, while the item dialogs are found in the
 * support fragment manager. tap clicks a preference's row by key; pickInList, answerTextItems and
 * answerMultiSelect then answer the dialog the tap opened. Each action ends by idling the main
 * looper, so preference writes and follow-up dialogs are done before the caller reads prefs.
 */
package com.quatatra.dafyomi.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen as its user drives it: open it, tap a preference row, answer its dialog. */
public final class SettingsScreen {

    private SettingsScreen() {
    }

    public static PersonalSettingsActivity open() {
        Context context = RuntimeEnvironment.getApplication();
        PersonalSettingsActivity screen = Robolectric.buildActivity(PersonalSettingsActivity.class,
                new Intent(context, PersonalSettingsActivity.class)).setup().get();
        // Runs the screen's posted work so the preference list exists before a test taps it.
        idle();
        return screen;
    }

    /**
     * The default shared preferences are where the tests read the values the settings write.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String key(int keyRes) {
        return RuntimeEnvironment.getApplication().getString(keyRes);
    }

    public static SettingsFragment fragment(PersonalSettingsActivity screen) {
        // The settings fragment lives in the platform fragment manager, not the support one that
        // holds the dialogs.
        return (SettingsFragment) screen.getFragmentManager().findFragmentByTag("SettingsFragment");
    }

    public static Preference pref(PersonalSettingsActivity screen, String key) {
        return fragment(screen).findPreference(key);
    }

    /** Taps the row of the preference in the settings list. */
    public static void tap(PersonalSettingsActivity screen, String key) {
        // The list of the platform preference fragment has the id android.R.id.list.
        ListView list = fragment(screen).getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Adapter items that are not a Preference, or whose key is null, are skipped;
            // key.equals keeps a null key from throwing.
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only if no row has the key, so the test fails naming the key it wanted.
        throw new AssertionError("no preference row " + key);
    }

    /** Picks an entry in the list dialog a ListPreference opened. */
    public static void pickInList(int index) {
        // Assumes the most recent dialog is the list preference's AlertDialog; clickOnItem picks
        // the entry at index.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(index);
        idle();
    }

    /** Taps row index of the TextItemsListDialog shown under tag, then OK (or Cancel when index < 0). */
    public static void answerTextItems(PersonalSettingsActivity screen, String tag, int index) {
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        if (index >= 0) {
            RecyclerView rows = dialog.findViewById(R.id.text_items_dialog_list);
            // The rows are measured and laid out exactly at 480 by 10000 so their holders exist;
            // index must fall within the rows that fit.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 10000);
            rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        }
        // A negative index skips the row click and presses Cancel instead of OK.
        dialog.findViewById(index >= 0 ? R.id.text_items_dialog_ok_button : R.id.text_items_dialog_cancel_button)
                .performClick();
        idle();
    }

    /** Ticks the rows of the MultiSelectDialog shown under tag, then Set (or Cancel when none given). */
    public static void answerMultiSelect(PersonalSettingsActivity screen, String tag, int... rows) {
        Dialog dialog = ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView list = dialog.findViewById(R.id.multi_select_dialog_layout_list);
        for (int row : rows) {
            // Each row view is built fresh by getView and clicked, so the tick relies on the row's
            // own click listener rather than the list's item click.
            list.getAdapter().getView(row, null, list).performClick();
        }
        // Called with no rows, the dialog is cancelled instead of set.
        dialog.findViewById(rows.length > 0 ? R.id.multi_select_dialog_layout_set_btn
                : R.id.multi_select_dialog_layout_cancel_btn).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
