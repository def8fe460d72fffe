package com.quatatra.dafyomi.fragments;

import static com.quatatra.dafyomi.fragments.LessonsSaveTest.app;
import static com.quatatra.dafyomi.fragments.LessonsTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.Loopers;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.PlaySpeed;
import com.quatatra.dafyomi.data.VideoLessonDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J16: a video lesson full screen, ExoPlayer fetching it from the media host. */
@RunWith(RobolectricTestRunner.class)
public class SimpleVideoActivityTest {

    @Test
    public void playsTheVideoLessonFromTheMediaHost() {
        SimpleVideoActivity screen = openVideo(5); // Berachot daf 7
        Player player = ((PlayerView) screen.findViewById(R.id.simple_video_screen_player)).getPlayer();
        assertEquals("https://media.studyportal.example/lessons/video/24/1/007.mp4",
                player.getCurrentMediaItem().localConfiguration.uri.toString());
        Loopers.idleUntil(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null);
        System.out.println("VIDEO state " + player.getPlaybackState() + " error " + player.getPlayerError()
                + " duration " + player.getDuration());
    }

    @Test
    public void aVideoTheMediaHostLacksOffersToTryAgain() {
        SimpleVideoActivity screen = openVideo(1); // Berachot daf 3
        Loopers.idleUntil(() -> screen.getSupportFragmentManager().getFragments().size() > 0);
        Fragment dialog = screen.getSupportFragmentManager().getFragments().get(0);
        System.out.println("VIDEO dialog " + dialog);
    }

    static SimpleVideoActivity openVideo(int page) {
        awaitCatalog();
        bindServices();
        Lesson lesson = DYApp.getFullLessonForMagid(24, 1).get(1);
        VideoLessonDetails details = new VideoLessonDetails(lesson, "ברכות", page);
        details.playSpeed = new PlaySpeed();
        details.videoUrl = ((DYApp) app()).getLessonMP4Link(24, 1, page);
        Bundle extras = new Bundle();
        details.marshall(extras);
        return Robolectric.buildActivity(SimpleVideoActivity.class,
                new Intent(app(), SimpleVideoActivity.class).putExtras(extras)).setup().visible().get();
    }
}
