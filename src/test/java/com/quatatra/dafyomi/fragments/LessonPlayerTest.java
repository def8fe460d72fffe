/*
 * Plays an audio lesson from start to finish. playBerachot7By86 registers the mp3's duration with
 * ShadowMediaPlayer, picks masechet, daf and magid in the three lists, and advances the looper
 * until the player field from LessonsTests is prepared and playing. The test then uses the
 * screen's buttons and the pause and stop broadcasts. LessonsShareResumeTest reuses both the URL
 * and the helper, and endProcess runs after every test.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** An audio lesson chosen in the Lessons screen plays through LessonPlayerService. */
@RunWith(RobolectricTestRunner.class)
public class LessonPlayerTest {

    @After
    public void endProcess() {
        LessonsTests.endProcess();
    }

    /**
     * ShadowMediaPlayer data is keyed on this exact string, so it must match the URL the app
     * builds for Berachot daf 7 by magid 86.
     */
    static final String BERACHOT_7_BY_86 = "https://media.studyportal.example/lessons/audio/86/1/007.mp3";

    @Test
    public void playsPausesSkipsAndObeysTheNotification() {
        // A duration of 2,044,000 ms, that is 34 min 4 s, leaves room for the forward skip below.
        LessonsFragment screen = playBerachot7By86(2044_000);
        MediaPlayer media = player.getMediaPlayer();
        assertEquals(DataSource.toDataSource(BERACHOT_7_BY_86), shadowOf(media).getDataSource());
        assertTrue(player.isPlaying());

        screen.findViewById(R.id.forwardBtn).performClick();
        // The test only needs the position to reach 30,000 ms after the forward button is pressed.
        Loopers.idleUntil(() -> media.getCurrentPosition() >= 30_000);

        screen.findViewById(R.id.playBtn).performClick(); // pause
        assertFalse(player.isPlaying());

        Application app = RuntimeEnvironment.getApplication();
        // The resume and stop actions are sent as app broadcasts. The main looper must be idled
        // before the receivers run and the player changes state.
        app.sendBroadcast(new Intent("com.quatatra.dafyomi.RESUME_PLAYER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        app.sendBroadcast(new Intent("com.quatatra.dafyomi.STOP_PLAYER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
    }

    /** Opens the Lessons screen and chooses Berachot, daf 7, magid 86; the host prepares the mp3. */
    static LessonsFragment playBerachot7By86(int durationMs) {
        // The duration and a 10 ms preparation delay must be registered for the URL before the app
        // sets it as the data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BERACHOT_7_BY_86),
                new ShadowMediaPlayer.MediaInfo(durationMs, 10));
        LessonsFragment screen = openLessons().get();
        // The first masechet in the right list, then index 5 in the center, which is daf 7.
        tap(right(screen), 0);
        tap(center(screen), 5);
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        // The magid's row is found by its title, so the test does not depend on the order of the
        // rows.
        tap(left(screen), rowWith(left(screen), R.id.titleText, "בנימין לוי"));
        // prepared, then the service starts playing 5 s later
        idleClockUntil(() -> player.getMediaPlayer() != null && player.isPrepared);
        // Six seconds of looper time cover the 5 s wait before playback starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Loopers.idleUntil(player::isPlaying);
        return screen;
    }
}
