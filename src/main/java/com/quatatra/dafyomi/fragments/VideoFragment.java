/*
 * Plays one lesson's video in an ExoPlayer inside a fragment. The player is built on start and
 * released on stop, and the position and play-when-ready flag are written back into the lesson
 * details so the next start resumes from there. Clicks from VideoControllerViewsHolder are passed
 * on to an IVideoFragmentListener. Player state changes show or hide the loading indicator and
 * reapply the lesson's speed. When the user preference is on, a main-thread runnable rewrites the
 * bookmarked lesson's position into shared preferences every three seconds. An optional button
 * slides the whole view down and back, and its tag records which state it is in.
 */
package com.quatatra.dafyomi.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.VideoLessonDetails;
import com.quatatra.dafyomi.views.VideoControllerViewsHolder;

public class VideoFragment extends Fragment implements Player.Listener, VideoControllerViewsHolder.Listener {
    private static final String TAG = VideoFragment.class.getSimpleName();

    /**
     * Callbacks to the hosting screen. Every call site checks for a null listener first, so when
     * no listener is set the events are only logged.
     */
    public interface IVideoFragmentListener {
        public void onVideoViewExpended();
        public void onVideoViewShrank();
        public void onFragmentViewShown();
        public void onFragmentViewDestroyed();
        public void onShareVideoClicked();
        public void onSaveLessonRequested();
        public void updateSaveDeleteIcon();
        public void onDeleteLessonClicked();
        public void onClosePlayerClicked();
        public void onPlayerShasBtnClicked(int masechetId, int zeroBasedPageNum);
        public void onVideoError();
    }

    /**
     * Interval between the runs of keepLastPosCyclicRunnable, which each save the playback
     * position.
     */
    private static final long TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC = 3000L;

    private IVideoFragmentListener listener = null;
    /**
     * Non-null only between initializePlayer and releasePlayer. Methods that dereference it
     * directly, such as getCurrentPosition, rely on being called inside that window.
     */
    private ExoPlayer player;

    /**
     * Set only through newInstance. A fragment built by the no-arg constructor has no details, so
     * it reports a player error when it starts. releasePlayer writes playerPos and shouldAutoPlay
     * back here, and this carries playback across a stop/start cycle.
     */
    private VideoLessonDetails videoLessonDetails;

    private PlayerView exoPlayerView;
    private VideoControllerViewsHolder videoControllerViewsHolder;

    private ProgressBar waitIndicator;
    private TextView waitLabel;

    /**
     * Read in onCreateView by initShrinkExpendVideo, so it must be set before the view is created,
     * which newInstance does.
     */
    private boolean useShowHideButton = false;
    private ImageView showAndHideButton;

    /**
     * Whole seconds. Multiplied by 1000 for both the forward and the back seek increments of the
     * player.
     */
    private int seekAmountByUserSeconds;

    private Handler mainHandlerForKeepPosTask;

    /**
     * Reposts itself after each run, so it keeps going until clearPlayerRelated removes it from
     * the handler.
     */
    private Runnable keepLastPosCyclicRunnable;

    public VideoFragment() {
    }

    public static VideoFragment newInstance(VideoLessonDetails videoLessonDetails, final boolean useShowHideButton) {

        VideoFragment videoFragment = new VideoFragment();
        videoFragment.videoLessonDetails = videoLessonDetails;
        videoFragment.useShowHideButton = useShowHideButton;
        return videoFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.frag_video, container, false);

        waitIndicator = result.findViewById(R.id.frag_video_wait_indicator);
        waitLabel = result.findViewById(R.id.frag_video_wait_text);

        initPlayerUI(result);
        initShrinkExpendVideo(result);

        mainHandlerForKeepPosTask = new Handler(Looper.getMainLooper());

        // Built once per created view. It reads getCurrentPosition, which dereferences player, so
        // clearPlayerRelated removes it from the handler before releasePlayer nulls the player.
        keepLastPosCyclicRunnable = () -> {
            // Save the bookmark updated position in shared preference
            BookmarkedLessonParams bookmarkedLesson = BookmarkedLessonParams.loadAndBuildFromSharedPref(getContext());
            // Only updates a bookmark that already exists and is valid. It never creates one.
            if (bookmarkedLesson.isValid()) {
                // The position is in milliseconds and is truncated to an int by
                // getCurrentPosition.
                bookmarkedLesson.mediaPosition = getCurrentPosition();
                bookmarkedLesson.storeInSharedPref(getContext());
            }

            // Schedule next save operation update
            mainHandlerForKeepPosTask.postDelayed(keepLastPosCyclicRunnable, TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC);
        };

        return result;
    }

    private void showLoadIndicator() {
        waitIndicator.setVisibility(View.VISIBLE);
        waitLabel.setVisibility(View.VISIBLE);
    }

    private void removeLoadIndicator() {
        waitIndicator.setVisibility(View.GONE);
        waitLabel.setVisibility(View.GONE);
    }

    private void initPlayerUI(View rootView) {
        exoPlayerView = rootView.findViewById(R.id.frag_video_player_view);
        videoControllerViewsHolder = new VideoControllerViewsHolder();
        videoControllerViewsHolder.init(exoPlayerView);
    }

    private void initShrinkExpendVideo(View fragContainerView) {

        showAndHideButton = fragContainerView.findViewById(R.id.frag_video_show_hide_btn);

        // The button's tag holds a drawable id and serves as the expanded/shrunk state. Starting
        // with hide_player means the view begins fully shown.
        if (!useShowHideButton) {
            // Set the button to be not visible
            showAndHideButton.setVisibility(View.GONE);

        } else {
            // Init logic of button
            showAndHideButton.setOnClickListener((v) -> showHideBtnClicked());

            // Apply current state onto button
            showAndHideButton.setTag(R.drawable.hide_player);
        }
    }

    private void showHideBtnClicked() {

        // The tag is a boxed Integer, so equals compares resource ids. Any tag other than
        // hide_player means the view is shrunk and gets slid back to a translation of 0. The icon
        // and tag change only when the animation ends, so a second click during the 700 ms still
        // sees the old state.
        if (!showAndHideButton.getTag().equals(R.drawable.hide_player)) {

            ObjectAnimator animation = ObjectAnimator.ofFloat(getView(), "translationY", 0f);
            animation.setDuration(700).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showAndHideButton.setImageResource(R.drawable.hide_player);
                    showAndHideButton.setTag(R.drawable.hide_player);
                    exoPlayerView.showController();

                    if (listener != null) {
                        listener.onVideoViewExpended();
                    }
                }
            });

            animation.start();

        } else {

            // getDimension returns pixels. The view moves down by this amount, which leaves only
            // part of it on screen.
            float yMoveAmount = getResources().getDimension(R.dimen.videoPlayerWithoutTabHeight);
            ObjectAnimator animation = ObjectAnimator.ofFloat(getView(), "translationY", yMoveAmount);

            animation.setDuration(700).addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showAndHideButton.setImageResource(R.drawable.show_player);
                    showAndHideButton.setTag(R.drawable.show_player);

                    if (listener != null) {
                        listener.onVideoViewShrank();
                    }
                }
            });

            animation.start();
        }
    }

    /**
     * These state setters do nothing before onCreateView has created the controller holder.
     */
    public void setVideoSavedState() {
        if (videoControllerViewsHolder != null) {
            videoControllerViewsHolder.setLessonSavedState();
        }
    }

    public void setVideoNotSavedState() {
        if (videoControllerViewsHolder != null) {
            videoControllerViewsHolder.setLessonNotYetSavedState();
        }
    }

    public void setVideoIsBeingSavedState() {
        if (videoControllerViewsHolder != null) {
            videoControllerViewsHolder.resetByRelevantState();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Notifies the host once the activity exists, so the host can react to the fragment being
        // shown.
        if (listener != null) {
            listener.onFragmentViewShown();
        }
    }

    @Override
    public void onDestroyView() {

        // The host is told before super.onDestroyView tears the views down.
        if (listener != null) {
            listener.onFragmentViewDestroyed();
        }

        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player is built here on every start and released in onStop, so it only lives while
        // the fragment is visible.
        setPlayerRelatedIfLessonDetailsAvailable();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skipped when onStart already built the player. Running the setup again would post the
        // position runnable a second time.
        if (player == null) {
            setPlayerRelatedIfLessonDetailsAvailable();
        }
    }

    /**
     * The order matters. The skip amount is read before the player is built because the builder
     * fixes the seek increments. The player must exist before the position runnable is posted,
     * since the runnable reads its position. Prepare comes last.
     */
    private void setPlayerRelatedIfLessonDetailsAvailable() {
        if (videoLessonDetails != null) {
            queryUserPreferredSkipAmount();
            initializePlayer();
            startPosRecordIfNeededByUserPref();
            prepareByVideoDetails();

            if(exoPlayerView != null) {
                exoPlayerView.onResume();
            }

        } else {
            Log.e(TAG, "No video lesson details available to show video");
            // With no details, the normal error path is used. A PlaybackException with code -1
            // goes to onPlayerError, which calls the listener's onVideoError.
            onPlayerError(new PlaybackException("No lesson details", null, -1));
        }
    }

    private void queryUserPreferredSkipAmount() {

        // Default skip amount, kept if the user preference can't be parsed
        seekAmountByUserSeconds = Integer.parseInt("30");

        // The preference is stored as a string. For example, "15" gives 15 seconds, while "abc"
        // fails to parse and keeps the default of 30.
        String seekAmountStr = PreferenceManager.getDefaultSharedPreferences(getContext()).getString( getString(R.string.settings_video_lesson_custom_skip_value_key), "30");
        try {
            seekAmountByUserSeconds = Integer.parseInt(seekAmountStr);
            Log.d(TAG, "Seek amount by user pref set to: " + seekAmountByUserSeconds);
        }
        catch (Exception e) {
            Log.e(TAG, "Could not parse user preferred value for video skip amount due to: " + e + ", go by default");
        }
    }

    private void initializePlayer() {
        // An existing player is reused, but the view is always re-attached to it below.
        if (player == null) {

            DataSource.Factory dataSourceFactory;

            // A "file" prefix picks a local file source. Any other URL goes through HTTP, with
            // redirects allowed to switch between http and https.
            if (videoLessonDetails.videoUrl.startsWith("file")) {
                Log.d(TAG, "Initialize player for local file item");
                dataSourceFactory = new FileDataSource.Factory();
            }
            else {
                Log.d(TAG, "Initialze player for network item");
                dataSourceFactory = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
            }

            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

            // With the default of 30 seconds, both increments are 30000 ms.
            player = new ExoPlayer.Builder(getContext())
                            .setSeekForwardIncrementMs(seekAmountByUserSeconds*1000L)
                            .setSeekBackIncrementMs(seekAmountByUserSeconds*1000L)
                            .setMediaSourceFactory(mediaSourceFactory)
                            .build();
        }

        exoPlayerView.setPlayer(player);
    }

    private void startPosRecordIfNeededByUserPref() {
        String keepPosKey = getString(R.string.settings_last_pos_key);
        boolean shouldRecordPos = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(keepPosKey, false);

        if (shouldRecordPos) {
            // The first save runs on the next main-loop pass, and each run schedules the next one.
            mainHandlerForKeepPosTask.post(keepLastPosCyclicRunnable);
        }
    }

    void prepareByVideoDetails() {

        if (videoLessonDetails != null && videoLessonDetails.videoUrl != null) {
            Log.d(TAG, "preparing video player for streaming by url: " + videoLessonDetails.videoUrl);
            videoControllerViewsHolder.bind(videoLessonDetails, seekAmountByUserSeconds, true, this);
            videoControllerViewsHolder.resetByRelevantState();
            showLoadIndicator();

            // The listener is added on each prepare and removed in releasePlayer, so it is
            // registered only once per player.
            player.addListener(this);
            MediaItem mediaItem = MediaItem.fromUri(videoLessonDetails.videoUrl);
            player.setMediaItem(mediaItem);
            player.setPlayWhenReady(videoLessonDetails.shouldAutoPlay);
            // Seeks within item 0 to the position saved by the last release, or to the lesson's
            // starting position. Speed is applied later, once the player reports READY.
            player.seekTo(0, videoLessonDetails.playerPos);
            player.prepare();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        clearPlayerRelated();
    }

    private void clearPlayerRelated() {
        if(exoPlayerView != null) {
            exoPlayerView.onPause();
        }

        // The cyclic save must stop before releasePlayer nulls the player, or its next run would
        // read a released player.
        mainHandlerForKeepPosTask.removeCallbacks(keepLastPosCyclicRunnable);
        videoControllerViewsHolder.unbind();
        releasePlayer();
    }

    private void releasePlayer() {

        if (player != null) {
            removeLoadIndicator();
            player.removeListener(this);
            if (videoLessonDetails != null) {
                // Negative positions are clamped to 0 so the next seekTo gets a valid start.
                videoLessonDetails.playerPos = Math.max(0L, player.getCurrentPosition());
                videoLessonDetails.shouldAutoPlay = player.getPlayWhenReady();
            }
            player.release();
            player = null;
        }
    }

    public int getCurrentPosition() {
        // The cast to int truncates the millisecond position. This requires a live player.
        return (int) player.getCurrentPosition();
    }

    public float getPlayingSpeedFactor() { return videoLessonDetails.playSpeed.getSpeedFactor(); }

    public void setListener(IVideoFragmentListener listener) {
        this.listener = listener;
    }

    public String getWebUrl() { return videoLessonDetails.getWebLinkToShare(); }

    @Override
    public void onSpeedFactorSelected(int index) {

        if (videoLessonDetails != null) {

            // The player is only touched when the selected index differs from the current speed.
            if (videoLessonDetails.playSpeed.isNewSpeedFactor(index)) {
                videoLessonDetails.playSpeed.updateByIndex(index);

                float newSpeedFactor = videoLessonDetails.playSpeed.getSpeedFactor();
                Log.d(TAG, "Updating current playback by new speed factor " + newSpeedFactor);

                // Applied at once. onPlaybackStateChanged also reapplies the same factor whenever
                // the player becomes ready.
                player.setPlaybackParameters(new PlaybackParameters(newSpeedFactor));
            }

        } else {
            Log.w(TAG, "No video lesson details, ignore speed selection");
        }
    }

    @Override
    public void onShareButtonClicked() {

        if (listener != null) {
            listener.onShareVideoClicked();

        } else {
            Log.d(TAG, "No video events listener to notify share click event");
        }
    }

    @Override
    public void onGoToShasClicked() {

        // The page jump needs both the listener and the lesson's masechet and page numbers.
        if (listener != null && videoLessonDetails !=null) {
            listener.onPlayerShasBtnClicked(videoLessonDetails.masechetId, videoLessonDetails.zeroBasedPageNum);

        } else {
            Log.d(TAG, "No video details or no video events listener to notify Shas button clicked");
        }
    }

    @Override
    public void onDeleteClicked() {

        if (listener != null) {
            listener.onDeleteLessonClicked();

        } else {
            Log.d(TAG, "No video events listener to notify delete click event");
        }
    }

    @Override
    public void onSaveClicked() {

        if (listener != null) {
            listener.onSaveLessonRequested();

        } else {
            Log.d(TAG, "No video events listener to notify save click event");
        }
    }

    @Override
    public void onStopClicked() {

        if (listener != null) {
            listener.onClosePlayerClicked();

        } else {
            Log.d(TAG, "No video events listener to notify stop video click event");
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {

        // Runs on every transition to READY, including after buffering, so the lesson's speed is
        // reapplied each time.
        if (state == Player.STATE_READY) {
            float speed = videoLessonDetails.playSpeed.getSpeedFactor();
            player.setPlaybackParameters(new PlaybackParameters(speed));

            removeLoadIndicator();
        }
        else if(state == Player.STATE_ENDED) {
            removeLoadIndicator();
        }
        else if (state == Player.STATE_BUFFERING) {
            showLoadIndicator();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Also called directly when no lesson details are available, not only by the player.
        Log.e(TAG, "Got player error of " + error);

        if (listener != null) {
            listener.onVideoError();

        } else {
            Log.d(TAG, "No video events listener to notify player error event");
        }
    }
}
