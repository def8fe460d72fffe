/*
 * Tests SavedListActivity, the list of saved lessons, and opening a saved lesson in the lessons
 * screen. Lessons are put in place by store, which writes a file and a completed record the way a
 * finished download leaves them. The list is then read row by row through row, which lays the
 * RecyclerView out at a fixed 1080 by 1920 size so that its holders exist. The first test checks
 * the order, sorting, opening and deleting all; the second checks that a saved lesson opens with
 * its saved copy.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsSaveTest.app;
import static com.quatatra.dafyomi.fragments.LessonsSaveTest.db;
import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.SavedLesson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

/** The saved lessons list (started by intent: nothing in the app starts it). */
@RunWith(RobolectricTestRunner.class)
public class SavedListActivityTest {

    @After
    public void endProcess() {
        LessonsTests.endProcess();
    }

    @Test
    public void listsSortsOpensAndDeletesSavedLessons() throws Exception {
        // The catalog and services must be ready before the screen resolves the stored ids to
        // names.
        awaitCatalog();
        bindServices();
        // Download ids 11, 12 and 13 give the store order; the list shows the newest first, so the
        // video stored last is row 0 and the eruvin lesson stored first is row 2.
        SavedLesson eruvin = store(24, 3, 10, "audio", 11);
        store(37, 1, 0, "audio", 12);
        SavedLesson video = store(24, 1, 5, "video", 13);

        // The activity is started with an intent carrying EXTRA_TYPE_KEY, since nothing in the app
        // starts it.
        SavedListActivity screen = Robolectric.buildActivity(SavedListActivity.class,
                new Intent(app(), SavedListActivity.class).putExtra(SavedListActivity.EXTRA_TYPE_KEY, 100))
                .setup().visible().get();
        RecyclerView list = screen.findViewById(R.id.saved_list_activity_list);
        // newest download first
        assertEquals("Masechet Berachot|Daf 7|הרב אהרן כהן|Video", row(list, 0));
        assertEquals("Masechet Berachot|Daf 2|Rabbi David Stern|Audio", row(list, 1));
        assertEquals("Masechet Eruvin|Daf 12|הרב אהרן כהן|Audio", row(list, 2));

        shadowOf(screen).clickMenuItem(R.id.menu_saved_items_sort);
        // The sort dialog is the first fragment added to the screen, so the test waits for it to
        // be added.
        Loopers.idleUntil(() -> !screen.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment sortDialog = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        View sortView = sortDialog.getDialog().getWindow().getDecorView();
        RecyclerView sorts = sortView.findViewById(R.id.text_items_dialog_list);
        // The dialog's list is laid out so the holder at position 1, the sort by magid, exists.
        layout(sorts);
        sorts.findViewHolderForAdapterPosition(1).itemView.performClick(); // by magid
        sortView.findViewById(R.id.text_items_dialog_ok_button).performClick();
        Loopers.idleUntil(() -> true);
        // After sorting by magid the row with the other magid comes first.
        assertEquals("Masechet Berachot|Daf 2|Rabbi David Stern|Audio", row(list, 0));

        layout(list);
        // Clicking a row opens the lessons screen, which is started as an activity.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(LessonsFragment.class.getName(), opened.getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.menu_saved_items_del_all);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the records and then the files are deleted on the service's worker thread
        Loopers.idleUntil(() -> db().getAllNonPendingSavedLessons().isEmpty()
                && !eruvin.fullFilePath(app()).exists() && !video.fullFilePath(app()).exists());
        // With no lessons left the screen shows its empty message.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.saved_list_activity_no_item_msg).getVisibility());
    }

    @Test
    public void aSavedLessonOpensInTheLessonsScreenWithItsSavedCopy() throws Exception {
        // Auto-play is off so opening the saved lesson does not start playing.
        LessonsFragmentTest.prefs().edit().putBoolean("settings_auto_play_lesson_key", false).commit();
        awaitCatalog();
        bindServices();
        // Magid 86, masechet 2, page 3, saved with download id 21.
        SavedLesson saved = store(86, 2, 3, "audio", 21); // Shabbat daf 5
        // The saved lesson is handed to the lessons screen as Gson JSON in
        // EXTRA_SAVED_LESSON_JSON.
        LessonsFragment lessons = open(new Intent(app(), LessonsFragment.class)
                .putExtra(LessonsFragment.EXTRA_SAVED_LESSON_JSON, new Gson().toJson(saved))).get();
        Loopers.idleUntil(() -> lessons.findViewById(R.id.magidName) != null);
        assertEquals("הרב בנימין לוי", ((TextView) lessons.findViewById(R.id.magidName)).getText().toString());
        // The daf list starts at daf 2, so page 3 is checked at position 3, daf 5.
        assertEquals(3, center(lessons).getCheckedItemPosition()); // daf 5
        LessonPlayerFragment player = (LessonPlayerFragment) lessons.getSupportFragmentManager()
                .findFragmentById(R.id.lessons_screen_player_container);
        // The player knows the lesson is on disk, so it offers delete instead of download.
        assertTrue(player.lessonIsSavedOnDisk);
    }

    /** A lesson as the app keeps it once its download completed. */
    static SavedLesson store(int magid, int masechet, int page, String type, long downloadId) throws Exception {
        // Sets the default file name, then writes 2048 zero bytes to the lesson's full path, so
        // the file exists without a real download.
        SavedLesson lesson = new SavedLesson(magid, masechet, page, type);
        lesson.setDefaultFileName(app());
        lesson.downloadId = downloadId;
        Files.write(lesson.fullFilePath(app()).toPath(), new byte[2048]);
        // Inserted as pending and then marked saved by downloadId, so each call in a test passes
        // its own id.
        db().insertNewPendingSavedLesson(lesson);
        db().updatePendingSavedLessonAsSaved(downloadId);
        return lesson;
    }

    static void layout(View view) {
        // Measures exactly 1080 by 1920 and lays out at that size, so a RecyclerView binds holders
        // for its visible rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /**
     * Lays the list out first, then joins the masechet, page, magid and type texts of the row with
     * "|" for a single assertion.
     */
    static String row(RecyclerView list, int position) {
        layout(list);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return text(item, R.id.saved_lesson_list_item_masehet) + "|" + text(item, R.id.saved_lesson_list_item_page)
                + "|" + text(item, R.id.saved_lesson_list_item_magid) + "|" + text(item, R.id.saved_lesson_list_item_type);
    }

    static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }
}
