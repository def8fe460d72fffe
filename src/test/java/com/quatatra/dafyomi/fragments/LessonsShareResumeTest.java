/*
 * Covers three actions of the lesson player: sharing the lesson, resuming a saved bookmark, and
 * moving to the Shas page while playback goes on. It borrows chooseWithoutAutoPlay and app from
 * LessonsSaveTest, playBerachot7By86 and the mp3 URL from LessonPlayerTest, and the list helpers
 * from LessonsTests. Started intents are read from the Lessons activity's shadow.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonPlayerTest.BERACHOT_7_BY_86;
import static com.quatatra.dafyomi.fragments.LessonPlayerTest.playBerachot7By86;
import static com.quatatra.dafyomi.fragments.LessonsSaveTest.app;
import static com.quatatra.dafyomi.fragments.LessonsSaveTest.chooseWithoutAutoPlay;
import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** Share, resume at the bookmark, open the lesson's page while it plays. */
@RunWith(RobolectricTestRunner.class)
public class LessonsShareResumeTest {

    @After
    public void endProcess() {
        LessonsTests.endProcess();
    }

    @Test
    public void sharesTheLessonAsALinkAndAsAFile() {
        // Berachot daf 7 by magid 86 is chosen without playback starting.
        LessonsFragment screen = chooseWithoutAutoPlay(5, "בנימין לוי");
        screen.findViewById(R.id.frag_player_share).performClick();
        // Item 0 of the share dialog shares the link, and item 1 shares the mp3 file.
        chooseShareItem(0);
        Intent send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BERACHOT_7_BY_86, send.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.frag_player_share).performClick();
        chooseShareItem(1);
        // The file is prepared in the background, so the looper is idled until a started activity
        // is queued.
        Loopers.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Preparing the lesson file to share… 100%"
        send = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/mpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The mp3 is shared as a content URI under the app's own provider authority, not as a file
        // path.
        assertEquals("com.quatatra.dafyomi.provider", stream.getAuthority());
        // The cached name is masechet, magid, then daf, and its length shows the whole file was
        // written.
        File cached = new File(app().getExternalCacheDir(), "Berachot-86-7.mp3");
        assertEquals(2352_000, cached.length());
    }

    @Test
    public void resumesTheBookmarkedLessonAtItsPosition() {
        // Resuming at the last position is on only when this preference is true.
        LessonsFragmentTest.prefs().edit().putBoolean("settings_last_pos_key", true).commit();
        // the bookmark as the player kept it 10 minutes into Berachot daf 7 by magid 86
        BookmarkedLessonParams bookmark = new BookmarkedLessonParams();
        bookmark.magidId = 86;
        bookmark.masehetId = 1;
        // Page 5 is the index in the daf list, which is daf 7. The masechet id is 1 even though
        // Berachot sits at index 0 in the right list.
        bookmark.page = 5;
        bookmark.mediaPosition = 600_000;
        // The bookmark is saved before the screen opens, so the screen finds it when it starts and
        // plays it.
        bookmark.storeInSharedPref(app());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BERACHOT_7_BY_86),
                new ShadowMediaPlayer.MediaInfo(2352_000, 10));
        LessonsFragment screen = openLessons().get();
        idleClockUntil(() -> player.getMediaPlayer() != null && player.isPrepared);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Loopers.idleUntil(player::isPlaying);
        // The daf list comes back with the bookmarked index 5 checked.
        assertEquals(5, center(screen).getCheckedItemPosition());
        // At least the saved 600,000 ms, since playback has already moved past the seek.
        assertTrue(player.getMediaPlayer().getCurrentPosition() >= 600_000);
    }

    @Test
    public void opensTheLessonsPageInTheShasScreenWhileItPlays() {
        // The Gmara button passes index 5 as PREDEFINED_PAGE to ShasFragment and finishes the
        // Lessons screen. Playback keeps going after that.
        LessonsFragment screen = playBerachot7By86(2352_000);
        screen.findViewById(R.id.frag_player_gmara_btn).performClick();
        Intent shas = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShasFragment.class.getName(), shas.getComponent().getClassName());
        assertEquals(5, shas.getIntExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE", -1));
        assertTrue(screen.isFinishing());
        assertTrue(player.isPlaying());
    }

    /**
     * Clicks item which in the list of the latest dialog, the share dialog, and then lets the
     * looper run the handler.
     */
    static void chooseShareItem(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
        Loopers.idleUntil(() -> true);
    }
}
