package com.quatatra.dafyomi.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.dialogs.PickPageDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What the user does on the content, summary and map screens: open a screen as the menu opens it,
 * pick a page in the page dialog, choose a row of a list dialog, tap a list row, read the rows.
 */
final class Screens {

    private Screens() {
    }

    /** Opens a screen as the home grid and the slide menu open it. */
    static <T extends Activity> T open(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // The activity is created, started, resumed and made visible, then the main looper runs
        // what it posted before the caller reads views.
        T activity = Robolectric.buildActivity(screen, intent).setup().visible().get();
        Loopers.idleUntil(() -> true);
        return activity;
    }

    /** Picks masechet and daf (positions in the dialog's lists) in the page dialog and taps OK. */
    static void pickPage(FragmentActivity activity, int masechetPosition, int dafPosition) {
        // Returns null when no PickPageDialog is shown, and the clicks below then throw.
        Dialog dialog = dialog(activity, PickPageDialog.class);
        clickRow(dialog.findViewById(R.id.dialog_masechtList), masechetPosition);
        clickRow(dialog.findViewById(R.id.dialog_pageList), dafPosition);
        // button1 is the dialog's confirm button. The chosen page applies only once it is pressed.
        dialog.findViewById(R.id.button1).performClick();
        Loopers.idleUntil(() -> true);
    }

    /** Taps the row at index in the list dialog shown under tag, then OK. */
    static void choose(FragmentActivity activity, String tag, int index) {
        // The dialog fragment is added asynchronously, so this waits for its tag before reading
        // it.
        Loopers.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog();
        RecyclerView list = dialog.findViewById(R.id.text_items_dialog_list);
        // A row far down has no holder until the list scrolls to it. The wait below lets that
        // layout happen.
        list.scrollToPosition(index);
        Loopers.idleUntil(() -> list.findViewHolderForAdapterPosition(index) != null);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        dialog.findViewById(R.id.text_items_dialog_ok_button).performClick();
        Loopers.idleUntil(() -> true);
    }

    /**
     * Returns the dialog of the first fragment of this type, or null when none is added.
     */
    static Dialog dialog(FragmentActivity activity, Class<? extends DialogFragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    static void clickRow(ListView list, int position) {
        // The row view comes straight from the adapter, so the click works even when the ListView
        // was never laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        Loopers.idleUntil(() -> true);
    }

    /** The text of each row of the list, its text views joined by " | ". */
    static List<String> rowTexts(ListView list) {
        List<String> rows = new ArrayList<>();
        // Rows are read from the adapter, not the screen, so rows outside the visible area are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getAdapter().getView(i, null, list), texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static void collectTexts(View view, List<String> texts) {
        // Empty text views are skipped, so a row's joined text has no blank fields between the
        // separators.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    static Activity activityOf(View view) {
        Context context = view.getContext();
        // Walks down the ContextWrapper chain to the Activity. A chain with no Activity ends in a
        // ClassCastException.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** The next screen the activity starts, waiting for the server's answer that starts it. */
    static Intent nextStarted(Activity activity) {
        // A one-element array, because the lambda cannot assign a local. getNextStartedActivity
        // removes the intent it returns, so the value of the call that returns non-null must be
        // kept.
        Intent[] next = new Intent[1];
        Loopers.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
