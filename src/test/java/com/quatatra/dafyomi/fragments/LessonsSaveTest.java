/*
 * Tests saving a lesson from the audio player for offline use, playing the saved copy, deleting
 * it, and the cases where the download fails or the media host lacks the lesson. Nothing outside
 * the app runs in these tests, so the helpers play the system's part: deliverStartedService hands
 * the intents the app started to the LessonsLocalDBService instance savedLessons, and
 * playDownloadManager copies the requested URL to disk and sends the completion broadcast. The
 * usual order is chooseWithoutAutoPlay, click the download button, deliverDownloadRequest to get
 * the pending SavedLesson, then playDownloadManager. Results are read from the ExtraAppDBHelper of
 * the app.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.utils.ExtraAppDBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Save a lesson for offline use from the audio player, play the saved copy, delete it. */
@RunWith(RobolectricTestRunner.class)
public class LessonsSaveTest {

    /**
     * Runs LessonsTests.endProcess after each test.
     */
    @After
    public void endProcess() {
        LessonsTests.endProcess();
    }

    @Test
    public void savesPlaysTheSavedCopyAndDeletesIt() throws Exception {
        // The daf list starts at daf 2, so index 5 is daf 7.
        LessonsFragment screen = chooseWithoutAutoPlay(5, "בנימין לוי"); // Berachot daf 7
        screen.findViewById(R.id.downloadBtn).performClick();
        SavedLesson pending = deliverDownloadRequest();
        File saved = pending.fullFilePath(app());
        // The file name joins the masechet, the magid's name with underscores and the daf number,
        // ending in .mp3.
        assertEquals("Berachot_הרב_בנימין_לוי_7.mp3", saved.getName());

        playDownloadManager(pending, true);
        // The pending record becomes a saved one once the completion broadcast is handled; the
        // file is 2,352,000 bytes, as the media host served it.
        Loopers.idleUntil(() -> db().getAllNonPendingSavedLessons().size() == 1);
        assertEquals(2352_000, saved.length());
        LessonPlayerFragment playerFragment = (LessonPlayerFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.lessons_screen_player_container);
        // lessonIsSavedOnDisk being true is what turns the download button into a delete button.
        Loopers.idleUntil(() -> playerFragment.lessonIsSavedOnDisk); // the save button became delete

        Uri savedUri = Uri.parse(pending.contentUriStr); // the saved file, as the app keeps it
        // Robolectric's MediaPlayer needs media info for a data source before it can prepare it;
        // the arguments are the duration and the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), savedUri), new ShadowMediaPlayer.MediaInfo(2352_000, 10));
        screen.findViewById(R.id.playBtn).performClick();
        // Playing now reads the saved content URI, not the stream on the host.
        assertEquals(DataSource.toDataSource(app(), savedUri), shadowOf(player.getMediaPlayer()).getDataSource());

        // The same button now deletes; the service run by the delivered intent removes the file
        // and the record.
        screen.findViewById(R.id.downloadBtn).performClick(); // now the delete button
        deliverStartedService();
        Loopers.idleUntil(() -> !saved.exists());
        assertTrue(db().getAllNonPendingSavedLessons().isEmpty());
    }

    @Test
    public void aFailedDownloadLeavesNothingSaved() throws Exception {
        LessonsFragment screen = chooseWithoutAutoPlay(5, "בנימין לוי");
        screen.findViewById(R.id.downloadBtn).performClick();
        SavedLesson pending = deliverDownloadRequest();
        // While the download is pending the button is hidden, so the same lesson cannot be
        // requested twice.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.downloadBtn).getVisibility()); // while saving
        // false sends the completion broadcast without writing any file, as a failed download
        // would.
        playDownloadManager(pending, false);
        Loopers.idleUntil(() -> db().getAllSavePendingLessons().isEmpty());
        assertTrue(db().getAllNonPendingSavedLessons().isEmpty());
        assertFalse(pending.fullFilePath(app()).exists());
        // The button comes back so the user can try again.
        Loopers.idleUntil(() -> screen.findViewById(R.id.downloadBtn).getVisibility() == View.VISIBLE); // to try again
    }

    @Test
    public void deletingASavedLessonKeepsAnotherLessonsDownload() throws Exception {
        LessonsFragment screen = chooseWithoutAutoPlay(5, "בנימין לוי"); // Berachot daf 7
        // A lesson saved earlier for daf 5: page 3 of the same masechet, with download id 1000,
        // unlike the pending one's id.
        SavedLesson daf5 = SavedListActivityTest.store(86, 1, 3, "audio", 1000); // saved before
        screen.findViewById(R.id.downloadBtn).performClick();
        SavedLesson pending = deliverDownloadRequest();

        // Daf index 3 is daf 5, the stored lesson, whose player shows it as saved, so the download
        // button deletes it.
        tap(center(screen), 3);
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        tap(left(screen), rowWith(left(screen), R.id.titleText, "בנימין לוי"));
        Loopers.idleUntil(() -> ((LessonPlayerFragment) screen.getSupportFragmentManager()
                .findFragmentById(R.id.lessons_screen_player_container)).lessonIsSavedOnDisk);
        screen.findViewById(R.id.downloadBtn).performClick(); // delete daf 5
        deliverStartedService();
        Loopers.idleUntil(() -> !daf5.fullFilePath(app()).exists());
        // Unbinds the service while the other download is still pending.
        savedLessons.onUnbind(null); // the user leaves the screen

        // The pending daf 7 download still completes after the delete and the unbind, and becomes
        // the only saved lesson.
        playDownloadManager(pending, true);
        Loopers.idleUntil(() -> db().getAllNonPendingSavedLessons().size() == 1);
    }

    @Test
    public void aLessonTheMediaHostLacksIsNotSaved() {
        // Index 0 is daf 2, for a magid whose lesson the media host does not have.
        LessonsFragment screen = chooseWithoutAutoPlay(0, "David Stern"); // Berachot daf 2
        screen.findViewById(R.id.downloadBtn).performClick();
        Loopers.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The lesson was not found", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refusal comes before any saving command is started for LessonsLocalDBService.
        assertNull(nextSavedLessonsCommand());
    }

    static LessonsFragment chooseWithoutAutoPlay(int dafIndex, String magid) {
        // Auto-play is turned off so that choosing a lesson does not start the player; the tests
        // press play themselves.
        LessonsFragmentTest.prefs().edit().putBoolean("settings_auto_play_lesson_key", false).commit();
        LessonsFragment screen = openLessons().get();
        // Taps the first row of the right list, then the daf row of the center list, then waits
        // for the left list to fill before choosing the magid.
        tap(right(screen), 0);
        tap(center(screen), dafIndex);
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        tap(left(screen), rowWith(left(screen), R.id.titleText, magid));
        // The download button exists only once the player for the chosen lesson is in place.
        Loopers.idleUntil(() -> screen.findViewById(R.id.downloadBtn) != null);
        return screen;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ExtraAppDBHelper db() {
        return ((DYApp) app()).getExtraAppDBHelper();
    }

    /** The system starts the service the app asked for. */
    static void deliverStartedService() {
        // Waits until a start of LessonsLocalDBService is queued, then takes it off the queue and
        // runs onStartCommand on the test's service instance with flags 0 and start id 1.
        Loopers.idleUntil(() -> nextSavedLessonsCommand() != null);
        savedLessons.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
    }

    /** The next start asked of LessonsLocalDBService (starts of the player service are skipped). */
    static Intent nextSavedLessonsCommand() {
        // Drops the queued starts that have no action or are for another service, and leaves the
        // first matching one in the queue for the caller. A null action is tested first, so
        // getComponent is never read for those.
        Intent next;
        while ((next = shadowOf(app()).peekNextStartedService()) != null
                && (next.getAction() == null
                || !next.getComponent().getClassName().equals(LessonsLocalDBService.class.getName()))) {
            shadowOf(app()).getNextStartedService();
        }
        return next;
    }

    /** After the size check with the media host, the service enqueues the download and records it. */
    static SavedLesson deliverDownloadRequest() {
        // The first command asks the service to save; it checks the size with the media host,
        // enqueues the download and records a pending SavedLesson, so the test waits for exactly
        // one.
        deliverStartedService();
        Loopers.idleUntil(() -> db().getAllSavePendingLessons().size() == 1);
        return db().getAllSavePendingLessons().get(0);
    }

    /** DownloadManager's part: fetch the requested URL into the app's external files dir (or not), then tell. */
    static void playDownloadManager(SavedLesson pending, boolean succeed) throws Exception {
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Reads the URL the app asked DownloadManager for, using the pending lesson's download id.
        Uri uri = shadowOf(shadowOf(dm).getRequest(pending.downloadId)).getUri();
        if (succeed) {
            // On success the host's stream is copied to filePath under the app's external files
            // dir, replacing any file already there.
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Files.copy(in, new File(app().getExternalFilesDir(null), pending.filePath).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The completion broadcast is sent in both cases; only the file on disk tells success from
        // failure.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, pending.downloadId));
    }
}
