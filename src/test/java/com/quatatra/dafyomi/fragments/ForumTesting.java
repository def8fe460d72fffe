package com.quatatra.dafyomi.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the forum and havruta tests share: opening screens as the app opens them, typing, the
 * screen started next, the dialog shown, the texts of a list, the forum session stored.
 */
final class ForumTesting {

    /** The error texts the stand-in forum answers (stubs/server/.../ForumEndpoints). */
    static final String WRONG_PASSWORD = "שם המשתמש או הסיסמה שגויים";
    static final String USERNAME_TAKEN = "שם המשתמש כבר קיים במערכת, אנא בחרו שם אחר";
    static final String UNKNOWN_TOKEN = "המשתמש אינו מזוהה, אנא התחברו מחדש";
    static final String NO_SUCH_USER = "לא נמצא משתמש עם הפרטים שנמסרו";

    private ForumTesting() {
    }

    static DYApp app() {
        return (DYApp) RuntimeEnvironment.getApplication();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app(), screen));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // visible() attaches the window, so views are laid out and clicks reach them.
        return Robolectric.buildActivity(screen, intent).setup().visible().get();
    }

    /** Opens the screen the given one started, as the system would. */
    static <T extends Activity> T openNext(Activity from, Class<T> screen) {
        Intent next = waitForNext(from);
        // Fails here, before a screen of the wrong class is built from the intent.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    /** Waits for the next screen started (by any screen: the record is the app's) and takes it. */
    static Intent waitForNext(Activity from) {
        // peek leaves the intent in place; getNextStartedActivity then takes it, so a later call
        // sees the one after.
        Loopers.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a dialog to show and returns its message. */
    static String dialogMessage() {
        // The latest dialog may be one already dismissed, hence the isShowing check.
        Loopers.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen's options menu, as its toolbar holds it. */
    static Menu menu(Activity screen) {
        Loopers.idleUntil(() -> true);
        Menu menu = ((Toolbar) screen.findViewById(R.id.base_activity_toolbar)).getMenu();
        // Prepared again so titles and visibility reflect the screen's current state, such as the
        // sort order.
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity screen, int itemId) {
        screen.onOptionsItemSelected(menu(screen).findItem(itemId));
    }

    /** Selects the menu item that shows the given text. */
    static void selectTitled(Activity screen, int titleId) {
        Menu menu = menu(screen);
        for (int i = 0; i < menu.size(); i++) {
            // String.valueOf turns a null title into "null", which never matches a resource string
            // here.
            if (screen.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(screen.getString(titleId) + " not in the menu");
    }

    /** The text of one view of every row of the list, binding each row as the list would. */
    static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i).itemView, textId));
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // A fresh holder is bound for each position, so rows off screen can be read as well;
        // nothing is reused between calls.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /** Logs in through the login screen, as a user does; the session is then stored. */
    static void logIn(String username, String password) {
        ForumLoginActivity login = open(ForumLoginActivity.class);
        type(login, R.id.forum_login_activity_username, username);
        type(login, R.id.forum_login_activity_password, password);
        login.findViewById(R.id.forum_login_activity_act_btn).performClick();
        waitForNext(login);
        // The stored user name shows the login succeeded, not just that a screen was started.
        assertEquals(username, app().getForumUserName());
    }

    static void saveSession(String username, String token, long savedAt) {
        // The keys are the ones the app reads; commit writes at once, so a screen opened next sees
        // the session.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("forumuname", username)
                .putLong("forumunametime", savedAt).putString("forumuextrato", token).commit();
    }
}
