/*
 * Tests video lessons played with ExoPlayer. openVideo waits for the lesson catalog, binds the
 * services, builds VideoLessonDetails for a chosen lesson and page with a default PlaySpeed and
 * the app's MP4 link, and starts SimpleVideoActivity with those details in its extras. The other
 * two tests reach a video through the lessons screen with LessonsTests helpers: a masechet in the
 * right list, a daf in the center one, then a lesson row in the left one. Waits on the player use
 * idleClockUntil, and endProcess runs after each test.
 */
package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsSaveTest.app;
import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.data.VideoLessonDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A video lesson full screen, ExoPlayer fetching it from the media host. */
@RunWith(RobolectricTestRunner.class)
public class SimpleVideoActivityTest {

    @After
    public void endProcess() {
        // Ends the app state the lesson helpers set up, so the next test starts fresh.
        LessonsTests.endProcess();
    }

    @Test
    public void playsTheVideoLessonFromTheMediaHost() {
        SimpleVideoActivity screen = openVideo(5); // Berachot daf 7
        Player player = ((PlayerView) screen.findViewById(R.id.simple_video_screen_player)).getPlayer();
        assertEquals("https://media.studyportal.example/lessons/video/25/1/007.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The wait also ends on a player error, so a failed fetch stops waiting and the next
        // assert reports the state.
        idleClockUntil(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertEquals(1925_000, player.getDuration(), 1000); // 1500 + (131 + 7 * 17 + 25 * 7) % 1500 s
        // Once the player is ready the loading indicator is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.simple_video_screen_indicator).getVisibility());
    }

    @Test
    public void aVideoTheMediaHostLacksCannotBeShown() {
        LessonsFragment screen = openLessons().get();
        tap(right(screen), 0); // Berachot
        tap(center(screen), 1); // daf 3
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        // The lesson row is picked by its address text, not its position, so row order does not
        // matter.
        tap(left(screen), rowWith(left(screen), R.id.addressText, "עברית וידאו"));
        // The failed fetch is reported through an alert dialog, which appears only after time
        // passes on the clock.
        idleClockUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The chosen video lesson cannot be shown",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void playsAVideoLessonChosenInTheLessonsScreen() {
        LessonsFragment screen = openLessons().get();
        tap(right(screen), 1); // Shabbat
        tap(center(screen), 5); // daf 7
        Loopers.idleUntil(() -> count(left(screen)) > 0);
        tap(left(screen), rowWith(left(screen), R.id.titleText, "דן שפירא"));
        // Here the player appears inside the lessons screen rather than in a new activity.
        Loopers.idleUntil(() -> screen.findViewById(R.id.frag_video_player_view) != null);
        Player player = ((PlayerView) screen.findViewById(R.id.frag_video_player_view)).getPlayer();
        assertEquals("https://media.studyportal.example/lessons/video/52/2/007.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        idleClockUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(2245_000, player.getDuration(), 1000); // 1500 + (2 * 131 + 7 * 17 + 52 * 7) % 1500 s
    }

    /**
     * page sets both the details' page and the page of the MP4 link, so the two always agree.
     */
    static SimpleVideoActivity openVideo(int page) {
        awaitCatalog();
        bindServices();
        Lesson lesson = DYApp.getFullLessonForMagid(25, 1).get(0);
        VideoLessonDetails details = new VideoLessonDetails(lesson, "ברכות", page);
        details.playSpeed = new PlaySpeed();
        details.videoUrl = ((DYApp) app()).getLessonMP4Link(25, 1, page);
        Bundle extras = new Bundle();
        // The details are marshalled into a Bundle, which becomes the extras the activity reads.
        details.marshall(extras);
        return Robolectric.buildActivity(SimpleVideoActivity.class,
                new Intent(app(), SimpleVideoActivity.class).putExtras(extras)).setup().visible().get();
    }
}
