package com.quatatra.dafyomi.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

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
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.SavedLessonServiceWrapper;
import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.LessonDetails;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.data.VideoLessonDetails;
import com.quatatra.dafyomi.dialogs.PositiveNegativeDialog;
import com.quatatra.dafyomi.utils.CustomProgressDialog;
import com.quatatra.dafyomi.utils.ShareUtils;
import com.quatatra.dafyomi.views.VideoControllerViewsHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Plays a video lesson (streamed or from a local file), with support for
 * saving a downloaded copy and for sharing it.
 */
public class SimpleVideoActivity extends AppCompatActivity implements
        Player.Listener, VideoControllerViewsHolder.Listener, SavedLessonServiceWrapper.StateListener {

    static private final String TAG = SimpleVideoActivity.class.getSimpleName();

    /**
     * Static values
     */
    private static final long TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC = 3000;

    /**
     * UI related
     */
    private PlayerView playerView;
    private ProgressBar waitIndicator;
    private Handler mainHandler;
    private VideoControllerViewsHolder videoControllerViewsHolder;
    private CustomProgressDialog customProgressDialog;

    /**
     * Video playing related
     */
    private ExoPlayer player;
    private int currentWindow;
    private int seekAmountByUserSeconds;

    /**
     * State to hold
     */
    private VideoLessonDetails videoLessonDetails;
    private Runnable keepLastPosCyclicRunnable;
    private Call downloadToCacheLessonFileCall;
    private AtomicBoolean isDownloadAndCacheInProgress;


    /*
     * Life cycle related
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_video_screen);
        this.isDownloadAndCacheInProgress = new AtomicBoolean(false);

        this.playerView = findViewById(R.id.simple_video_screen_player);

        this.videoControllerViewsHolder = new VideoControllerViewsHolder();
        videoControllerViewsHolder.init(this.playerView);

        this.waitIndicator = findViewById(R.id.simple_video_screen_indicator);
        this.waitIndicator.setVisibility(View.GONE);

        this.currentWindow = 0;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // Self-rescheduling task. Each run re-posts itself every
        // TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC (3 s), until clearPlayerRelated removes it
        // from mainHandler.
        this.keepLastPosCyclicRunnable = () -> {
            // The stored bookmark's position is overwritten only when the loaded params are valid.
            // Otherwise nothing is written, but the loop keeps going.
            BookmarkedLessonParams lessonParams = BookmarkedLessonParams.loadAndBuildFromSharedPref(SimpleVideoActivity.this);
            if (lessonParams.isValid()) {
                // Update saved bookmark lesson (given valid one)
                lessonParams.mediaPosition = SimpleVideoActivity.this.player.getContentPosition();
                lessonParams.storeInSharedPref(SimpleVideoActivity.this);
            }
            // Continue looping with this handler action
            SimpleVideoActivity.this.mainHandler.postDelayed(
                    SimpleVideoActivity.this.keepLastPosCyclicRunnable, TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC);
        };

        // Parse inner extras and grab parts that are needed by this activity
        if (savedInstanceState != null) {
            // Promote from saved state
            this.videoLessonDetails = new VideoLessonDetails(savedInstanceState);
        } else {
            // Initial stage - extras passed in the intent
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.videoLessonDetails = new VideoLessonDetails(extras);
            } else {
                this.videoLessonDetails = new VideoLessonDetails();
            }

            // Make sure to honor user preference to auto play or not
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            String autoPlayKey = getString(R.string.settings_auto_play_lesson_key);
            // Only a fresh start reads the auto-play preference. On recreation, shouldAutoPlay
            // comes from the saved state, which releasePlayer filled with the player's actual play
            // state.
            this.videoLessonDetails.shouldAutoPlay = sharedPreferences.getBoolean(autoPlayKey, true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Update video controller related to lesson saved/deleted events
        SavedLessonServiceWrapper.getInstance().register(this, this);

        // Start with player setup constructed already
        if (Build.VERSION.SDK_INT > 23) {
            initPlayerRelated();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Make sure to honor user preference of screen never sleeping from user pref
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                getBoolean(getString(R.string.settings_screen_on_key), true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // When API new enough initialize setup only at starting, at earlier enable it here
        if (Build.VERSION.SDK_INT <= 23 || this.player == null) {
            initPlayerRelated();
        }
    }

    private void initPlayerRelated() {
        // Get from user preferences the skip amount he/she wants
        queryUserPreferredSkipAmount();

        initializePlayer();

        // Update our state according to saved user preference if we need to keep last position
        String lastPosKey = getString(R.string.settings_last_pos_key);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(lastPosKey, false)) {
            // Start cyclic repeat of saving last position
            this.mainHandler.post(this.keepLastPosCyclicRunnable);
        }

        // Prepare for video streaming upon resume
        prepareByVideoDetails();

        if (this.playerView != null) {
            this.playerView.onResume();
        }
    }

    private void queryUserPreferredSkipAmount() {
        // The default of 30 seconds stays in effect if the stored preference cannot be parsed as
        // an integer.
        this.seekAmountByUserSeconds = Integer.parseInt("30");
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String skipAmountStr = sharedPreferences.
                getString(getString(R.string.settings_video_lesson_custom_skip_value_key), "30");
        try {
            this.seekAmountByUserSeconds = Integer.parseInt(skipAmountStr);
            Log.d(TAG, "Seek amount by user pref set to: " + this.seekAmountByUserSeconds);
        } catch (Exception e) {
            Log.e(TAG, "Could not parse user preferred value for video skip amount due to: " +
                    e + ", go by default");
        }
    }

    private void initializePlayer() {
        // An existing player is reused as is. The data source type chosen below is fixed when the
        // player is created, so a changed URL scheme needs a release first.
        if (this.player == null) {
            // Construct data by (local/remote) uri source
            DataSource.Factory dataSrcFactory;
            // URLs starting with "file" are read through FileDataSource. Anything else, including
            // a null URL, uses the HTTP source.
            if (this.videoLessonDetails.videoUrl != null && this.videoLessonDetails.videoUrl.startsWith("file")) {
                Log.d(TAG, "Initialize player for local file item");
                dataSrcFactory = new FileDataSource.Factory();
            } else {
                Log.d(TAG, "Initialze player for network item");
                dataSrcFactory = new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true);
            }

            // Create simple player given network/file source
            this.player = new ExoPlayer.Builder(this)
                    .setSeekForwardIncrementMs(this.seekAmountByUserSeconds*1_000L)
                    .setSeekBackIncrementMs(this.seekAmountByUserSeconds*1_000L)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSrcFactory))
                    .build();
        }

        // Link player and its view
        this.playerView.setPlayer(this.player);

    }

    // Ready the player for playing the lesson video by its URL
    void prepareByVideoDetails() {
        // Make sure we have needed information
        if (this.videoLessonDetails != null && this.videoLessonDetails.videoUrl != null) {
            Log.d(TAG, "preparing video player for streaming by url: " + this.videoLessonDetails.videoUrl);

            // Let our view holder use in case of need
            this.videoControllerViewsHolder.bind(this.videoLessonDetails, this.seekAmountByUserSeconds,
                false, this);
            this.videoControllerViewsHolder.resetByRelevantState();

            // Then make appropriate start setup for player
            this.waitIndicator.setVisibility(View.VISIBLE);
            // The listener is added on every prepare. releasePlayer removes it together with the
            // player it was added to.
            this.player.addListener(this);

            // Use URL to construct the given media
            MediaItem mediaItem = MediaItem.fromUri(this.videoLessonDetails.videoUrl);
            this.player.setMediaItem(mediaItem);

            // Set initial play state according to the lesson details
            this.player.setPlayWhenReady(this.videoLessonDetails.shouldAutoPlay);

            // Change location by stored position and prepare (async to really start playing later)
            this.player.seekTo(this.currentWindow, this.videoLessonDetails.playerPos);
            // Preparation is asynchronous. Readiness arrives through onPlaybackStateChanged, which
            // hides the wait indicator and applies the speed.
            this.player.prepare();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Specifically needed when API too old
        if (Build.VERSION.SDK_INT <= 23) {
            // Release player resources upon going to background or sleep
            clearPlayerRelated();

            // Terminate any previous lesson cache download & share related work given any
            if (SimpleVideoActivity.this.downloadToCacheLessonFileCall != null) {
                SimpleVideoActivity.this.downloadToCacheLessonFileCall.cancel();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Update video controller related to lesson saved/deleted events
        SavedLessonServiceWrapper.getInstance().unregister(this, this);

        if (Build.VERSION.SDK_INT > 23) {
            // Release player resources upon going to background or sleep
            clearPlayerRelated();

            // Terminate any previous lesson cache download & share related work given any
            if (SimpleVideoActivity.this.downloadToCacheLessonFileCall != null) {
                SimpleVideoActivity.this.downloadToCacheLessonFileCall.cancel();
            }
        }
    }

    /**
     * Order matters here: the periodic saver is stopped before releasePlayer nulls the player it
     * reads.
     */
    private void clearPlayerRelated() {
        // Release player resources upon going to background or sleep
        if (this.playerView != null) {
            this.playerView.onPause();
        }

        // Stop repeating saving last position in background
        this.mainHandler.removeCallbacks(this.keepLastPosCyclicRunnable);
        videoControllerViewsHolder.unbind();
        releasePlayer();
    }

    private void releasePlayer() {
        if (this.player != null) {
            // In case left in mid waiting mode we need to abandon this
            if (SimpleVideoActivity.this.waitIndicator.getVisibility() == View.VISIBLE) {
                SimpleVideoActivity.this.waitIndicator.setVisibility(View.GONE);
            }

            this.player.removeListener(this);
            // Window and position are captured before release(), because the player cannot be
            // queried afterwards.
            this.currentWindow = this.player.getCurrentWindowIndex();

            // Remember timing of last handled video lesson
            if (this.videoLessonDetails != null) {
                // Clamped to 0 so that seekTo in prepareByVideoDetails never gets a negative start
                // position.
                this.videoLessonDetails.playerPos = Math.max(0, this.player.getCurrentPosition());
                // Go with actual auto play state of the player
                this.videoLessonDetails.shouldAutoPlay = this.player.getPlayWhenReady();
            }

            // Release resources
            this.player.release();
            this.player = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the VideoLessonDetails(Bundle) constructor used in onCreate when a saved
        // state exists.
        this.videoLessonDetails.marshall(outState);
    }

    /*
     * Methods from Listener
     */

    /**
     * Update the wait indication (and speed once ready) by the new playback state
     *
     * @param playbackState new playback state.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        if (playbackState == Player.STATE_READY) {
            // Make sure to honor whatever speed we have to
            float speedFactor = this.videoLessonDetails.playSpeed.getSpeedFactor();
            this.player.setPlaybackParameters(new PlaybackParameters(speedFactor));
            this.waitIndicator.setVisibility(View.GONE);
        } else if (playbackState == Player.STATE_ENDED) {
            this.waitIndicator.setVisibility(View.GONE);
        } else if (playbackState == Player.STATE_BUFFERING) {
            this.waitIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.e(TAG, "Got player error of " + error + "");
        this.waitIndicator.setVisibility(View.GONE);

        // Dialog with yes/no option for retrying to play the video
        showErrorWithMediaDialog();
    }

    private void showErrorWithMediaDialog() {
        // Showing a dialog fragment on a finishing activity is skipped, since there is no screen
        // left to attach it to.
        if (!isFinishing()) {
            String title = getString(R.string.error);
            String msg = getString(R.string.cannot_show_chosen_video_lesson);
            String btnPosText = getString(R.string.try_again);
            String btnNegText = getString(R.string.cancel);
            PositiveNegativeDialog mediaErrDialog = new PositiveNegativeDialog();
            mediaErrDialog.setText(title, msg, btnPosText, btnNegText);
            // Not cancelable, so the user must pick retry or cancel. Cancel closes the activity.
            mediaErrDialog.setCancelable(false);
            mediaErrDialog.setCallback(new PositiveNegativeDialog.Callback() {
                @Override
                public void onPosBtnClicked() {
                    Log.d(TAG, "User asks to try again loading video");

                    // In case of positive answer from user - recreate the player
                    if (!isFinishing()) {
                        clearPlayerRelated();
                        initPlayerRelated();
                    }
                }

                @Override
                public void onNegBtnClicked(boolean dontAskAgain) {
                    // Close with given response
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
            mediaErrDialog.show(getFragmentManager(), "");
        }
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "Playback speed factor got changed to " + playbackParameters.speed);
        // When speed changes (or configured initially) remember it
        this.videoLessonDetails.playSpeed.updateBySpeed(playbackParameters.speed);
        // And update by it displays/views related to the speed selection
        this.videoControllerViewsHolder.updatePlayerSpeedRelated();
    }

    @Override
    public void onSpeedFactorSelected(int selectedIndex) {
        if (this.videoLessonDetails != null) {
            // Only an actually different index changes the player's speed, so reselecting the
            // current speed does nothing.
            if (this.videoLessonDetails.playSpeed.isNewSpeedFactor(selectedIndex)) {
                // Update local state by new index
                this.videoLessonDetails.playSpeed.updateByIndex(selectedIndex);
                // Update current player state by this new speed
                float newSpeedFactor = this.videoLessonDetails.playSpeed.getSpeedFactor();
                Log.d(TAG, "Updating current playback by new speed factor " + newSpeedFactor);
                this.player.setPlaybackParameters(new PlaybackParameters(newSpeedFactor));
            }
        } else {
            Log.w(TAG, "No video lesson data, ignore speed selection");
        }
    }

    @Override
    public void onShareButtonClicked() {
        new AlertDialog.Builder(this, R.style.MyCustomAlertDialog)
                .setItems(new CharSequence[]{getText(R.string.share_link), getText(R.string.share_file)}, (dialog, which) -> {
                    // Indices follow the order of the items array: 0 is the link, 1 is the file.
                    if (which == 0) {
                        // Link
                        shareVideoLessonByLink();
                    } else if (which == 1) {
                        // File
                        shareVideoLessonByFile();
                    }
                })
                .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss())
                .setTitle(R.string.choose_how_to_share).show();
    }

    private void shareVideoLessonByLink() {
        String urlToShare = this.videoLessonDetails.getWebLinkToShare();
        if (urlToShare != null) {
            ShareUtils.shareContentByUrl(this, getString(R.string.share_lesson_subject), urlToShare);
        } else {
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void shareVideoLessonByFile() {
        // Given valid video details of the lesson
        if (this.videoLessonDetails != null) {
            // Query the saved lessons DB off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Share immediately in case we have this as pre saved lesson
                    SavedLesson savedVideo = ((DYApp) getApplicationContext()).getExtraAppDBHelper().
                            getSavedLesson(SimpleVideoActivity.this.videoLessonDetails.magidId,
                                    SimpleVideoActivity.this.videoLessonDetails.masechetId,
                                    SimpleVideoActivity.this.videoLessonDetails.zeroBasedPageNum);
                    // Check if found an already fully saved video lesson
                    if (savedVideo != null && !savedVideo.isPending && savedVideo.contentUriStr != null) {
                        // Once having valid instance, offer sharing it by URI to client
                        SimpleVideoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Saved lesson given as content URI
                                if (savedVideo.contentUriStr.startsWith("content")) {
                                    Uri savedVideoContentUri = Uri.parse(savedVideo.contentUriStr);
                                    String subject = getString(R.string.share_lesson_subject);
                                    ShareUtils.shareContentByUri(SimpleVideoActivity.this, subject, savedVideoContentUri, "video/mp4");
                                } else {
                                    // Saved lesson given as a file
                                    File savedFile = savedVideo.fullFilePath(SimpleVideoActivity.this);
                                    if (savedFile.exists()) {
                                        // The authority must match the provider declared for this
                                        // package as "<package>.provider", or getUriForFile
                                        // throws.
                                        Uri uri = FileProvider.getUriForFile(SimpleVideoActivity.this,
                                                getPackageName() + ".provider", savedFile);
                                        String subject = getString(R.string.share_lesson_subject);
                                        ShareUtils.shareContentByUri(SimpleVideoActivity.this, subject, uri, "video/mp4");
                                    } else {
                                        Log.e(TAG, "No file to share by saved");
                                        Toast.makeText(SimpleVideoActivity.this, R.string.error_occured,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    } else if (SimpleVideoActivity.this.videoLessonDetails.videoUrl != null &&
                            SimpleVideoActivity.this.videoLessonDetails.videoUrl.startsWith("http")) {
                        // Do it on the UI thread as shows/hides indicator
                        SimpleVideoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String linkToVideoMP4 = SimpleVideoActivity.this.videoLessonDetails.videoUrl;
                                SimpleVideoActivity.this.waitIndicator.setVisibility(View.VISIBLE);
                                // Download (unless already cached) and then share
                                downloadToCacheAndShareLesson(linkToVideoMP4);
                            }
                        });
                    } else {
                        SimpleVideoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(SimpleVideoActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        } else {
            Toast.makeText(SimpleVideoActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void downloadToCacheAndShareLesson(String urlToVideoMP4) {
        // Build name of cached file and find if we already have it
        String lessonFileName = String.format(Locale.ENGLISH,
                "%s-%s-%d.mp4",
                videoLessonDetails.magid,
                videoLessonDetails.masechet,
                videoLessonDetails.zeroBasedPageNum + 2);

        // In case we already have the file fully cached, share it directly rather than downloading again
        File cachedFile = new File(getExternalCacheDir(), lessonFileName);
        final String FILE_PATH = cachedFile.getAbsolutePath();
        // A cached file exists only once its download completed, since downloads are written to a
        // separate partial file first and renamed when done.
        if (cachedFile.exists()) {
            Log.d(TAG, "we already have the cached lesson file so notify");
            // Share in-place!
            shareLessonByFilePathOnUIThread(FILE_PATH);
            return;
        }

        // Create request to download into the needed file
        Request request = new Request.Builder().url(urlToVideoMP4).build();
        this.downloadToCacheLessonFileCall = ((DYApp) getApplicationContext()).getOkHttpClient().newCall(request);
        // The flag is set before enqueueing. The copy loop keeps going only while it stays true,
        // and cancelling the progress dialog or a failure clears it.
        this.isDownloadAndCacheInProgress.set(true);
        this.downloadToCacheLessonFileCall.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Make sure to remove the most recent call instance
                SimpleVideoActivity.this.downloadToCacheLessonFileCall = null;
                SimpleVideoActivity.this.isDownloadAndCacheInProgress.set(false);
                Log.e(TAG, "Could not download temp lesson file due to: " + e.getMessage());
                // No error UI is posted once the activity is finishing.
                if (!isFinishing()) {
                    updateUIByDownloadAndCacheError();
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull final Response response) throws IOException {
                // Make sure to remove the most recent call instance
                SimpleVideoActivity.this.downloadToCacheLessonFileCall = null;

                // Write the response body to the cache file, or fail on unsuccessful response
                if (!response.isSuccessful()) {
                    // The UI is reset before throwing, because OkHttp only logs exceptions thrown
                    // from onResponse.
                    updateUIByDownloadAndCacheError();
                    throw new IOException("Unexpected code " + response);
                }

                handleLessonDownloadToCacheSuccess(response.body(), FILE_PATH);
            }
        });
    }

    private void updateUIByDownloadAndCacheError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleVideoActivity.this.waitIndicator.setVisibility(View.GONE);
                Toast.makeText(SimpleVideoActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void handleLessonDownloadToCacheSuccess(ResponseBody lessonBody, String fullFilePath) {
        // Write to the file and then flush the file to store in disk
        try {
            // Progress in percents is shown only when the content length is known
            if (lessonBody != null) {
                long contentLength = lessonBody.contentLength();
                // OkHttp reports -1 when the length is unknown. In that case no progress dialog or
                // orientation lock is used, and only the wait indicator shows.
                boolean isContentLengthKnown = ((contentLength != -1));
                if (isContentLengthKnown) {
                    Log.d(TAG, String.format(Locale.ENGLISH, "going to write %d bytes to temp lesson file", contentLength));
                    // Prohibit screen rotation while saving a file to storage
                    // During the process, we display a progress dialog to indicate the operation
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SimpleVideoActivity.this.customProgressDialog = new CustomProgressDialog(
                                    SimpleVideoActivity.this, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    SimpleVideoActivity.this.isDownloadAndCacheInProgress.set(false);
                                }
                            });
                            SimpleVideoActivity.this.customProgressDialog.resetProgress();
                            SimpleVideoActivity.this.customProgressDialog.setShortMsg(R.string.generating_lesson_file_to_share);
                            SimpleVideoActivity.this.customProgressDialog.show();
                        }
                    });
                }

                BufferedInputStream inputStream = new BufferedInputStream(lessonBody.byteStream());
                FileOutputStream outputStream = new FileOutputStream(fullFilePath + ".part");
                // Copies in 1 MiB chunks. totalSoFarMB actually counts bytes, despite its name.
                byte[] tmpBuffer = new byte[1024 * 1024];
                long totalSoFarMB = 0;

                // Download the file to cache, stopping early if canceled by user
                int readBytesNum;
                // The read happens before the cancel check, so after a cancel one more chunk may
                // be read and dropped.
                while ((readBytesNum = inputStream.read(tmpBuffer)) != -1 && this.isDownloadAndCacheInProgress.get()) {
                    totalSoFarMB += readBytesNum;
                    outputStream.write(tmpBuffer, 0, readBytesNum);
                    if (isContentLengthKnown) {
                        // Computed in double to avoid integer division. For example, 5 MiB written
                        // of 20 MiB gives 25. Only values under 100 are posted here; 100 is sent
                        // once the copy completes.
                        final int progressPercentage = (int) ((double) totalSoFarMB / (double) contentLength * 100);

                        // Update current presentation of UI progress dialog (if relevant for it)
                        if (progressPercentage < 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SimpleVideoActivity.this.customProgressDialog.setProgressPercentages(progressPercentage);
                                }
                            });
                        }
                    }
                }

                // Flush the output file
                outputStream.flush();
                Log.d(TAG, String.format(Locale.ENGLISH, "Done writing %d bytes to cached lesson file", totalSoFarMB));

                // Close the streams
                outputStream.close();
                inputStream.close();

                // Was cancelled by user
                if (!this.isDownloadAndCacheInProgress.get()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SimpleVideoActivity.this.waitIndicator.setVisibility(View.GONE);
                        }
                    });

                    // Dismiss the dialog and enable orientation from now
                    if (isContentLengthKnown) {
                        // Unlocking and dismissing apply only when the dialog was shown, meaning
                        // the length was known.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SimpleVideoActivity.this.customProgressDialog.dismiss();
                                SimpleVideoActivity.this.customProgressDialog = null;
                            }
                        });
                    }

                    Log.w(TAG, "Since canceled, delete file");
                    try {
                        File partialTempFile = new File(fullFilePath + ".part");
                        if (!partialTempFile.delete()) {
                            Log.e(TAG, "Failed deleting partial temp lesson file");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed deleting partial temp lesson file due to " + e + ":" + e.getMessage());
                    }
                    return;
                }

                if (!new File(fullFilePath + ".part").renameTo(new File(fullFilePath))) {
                    throw new IOException("Could not rename completed lesson file");
                }

                // Enable orientation from now
                if (isContentLengthKnown) {
                    // Restores sensor-driven rotation now that the file is fully written.
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    // Signal completion to the progress dialog
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Setting 100% signals completion to the dialog. The activity then
                            // drops its reference to it.
                            SimpleVideoActivity.this.customProgressDialog.setProgressPercentages(100);
                            SimpleVideoActivity.this.customProgressDialog = null;
                        }
                    });
                }

                // Complete state with finished file storing/caching so actually share the lesson
                shareLessonByFilePathOnUIThread(fullFilePath);
            } else {
                Log.d(TAG, "Got nothing in download and cache lesson response body");
                updateUIByDownloadAndCacheError();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not cache downloaded lesson as file due to " + e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the dialog and enable orientation, given the dialog was shown
                    if (SimpleVideoActivity.this.customProgressDialog != null) {
                        SimpleVideoActivity.this.customProgressDialog.dismiss();
                        SimpleVideoActivity.this.customProgressDialog = null;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            });
            updateUIByDownloadAndCacheError();
        }
    }

    /**
     * Safe to call from any thread, since all work is posted to the UI thread. A null path only
     * shows a general error.
     */
    private void shareLessonByFilePathOnUIThread(final String relevantFilePath) {
        // Perform UI related operations upon using the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleVideoActivity.this.waitIndicator.setVisibility(View.GONE);
                if (relevantFilePath != null) {
                    File tmpVideoFile = new File(relevantFilePath);
                    Uri contentUri = FileProvider.getUriForFile(SimpleVideoActivity.this,
                            getPackageName() + ".provider", tmpVideoFile);
                    String subject = getString(R.string.share_lesson_subject);
                    ShareUtils.shareContentByUri(SimpleVideoActivity.this, subject, contentUri, "video/mp4");
                } else {
                    Toast.makeText(SimpleVideoActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onStopClicked() {
    }

    @Override
    public void onGoToShasClicked() {
        // Only given lesson details
        if (this.videoLessonDetails != null) {
            // Go to the Shas screen for the lesson's page
            MashechtotRow tractate = DYApp.get(this.videoLessonDetails.masechetId - 1);
            Intent intent = new Intent(this, ShasFragment.class);
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_MASEHET", tractate);
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE", this.videoLessonDetails.zeroBasedPageNum);
            // Use 0-based here as well
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.PREDEFINED_PAGE_PART", 0);
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.SHOW_FOR_CURRENT_LESS", true);
            // Pass the current lesson and the position to resume with so we do not start from the beginning
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_LESSON", this.videoLessonDetails.asLesson());
            // The current position is passed so the Shas screen resumes the lesson from here
            // instead of from the start.
            intent.putExtra("com.quatatra.dafyomi.fragments.ShasFragment.EXTRA_PREDEFINED_VIDEO_PLAY_POS", this.player.getCurrentPosition());
            startActivity(intent);

            // Finish since no need for this activity anymore - will show the shas screen
            finish();
        } else {
            Log.w(TAG, "No video lesson data to use for showing Shas page");
        }
    }

    @Override
    public void onDeleteClicked()
    {
        SavedLessonServiceWrapper.getInstance().delete(getApplicationContext(), this.videoLessonDetails);
    }

    @Override
    public void onSaveClicked() {
        if (this.videoLessonDetails != null) {
            Toast.makeText(this, R.string.saving_video_lesson, Toast.LENGTH_SHORT).show();
            // The download runs in LessonsLocalDBService. The saved state reaches the controller
            // later through onLessonSaved or onSavingCanceledOrFailed.
            LessonsLocalDBService.downloadLesson(this, this.videoLessonDetails.videoUrl,
                    this.videoLessonDetails);
        } else {
            Log.e(TAG, "No video lesson details provided to save by");
        }
    }

    @Override
    public void onLessonSaved(LessonDetails savedLesson) {
        // Relevant only in case of the exact same lesson
        if (savedLesson.equals(this.videoLessonDetails)) {
            Log.d(TAG, "Got relevant lesson saved event");
            this.videoControllerViewsHolder.setLessonSavedState();
        }
    }

    @Override
    public void onLessonDeleted(LessonDetails deletedLesson) {
        // Relevant only in case of the exact same lesson
        if (deletedLesson.equals(this.videoLessonDetails)) {
            Log.d(TAG, "Got relevant lesson deleted event");
            this.videoControllerViewsHolder.setLessonNotYetSavedState();
        }
    }

    @Override
    public void onSavingCanceledOrFailed(LessonDetails details) {
        // Relevant only in case of the exact same lesson
        if (details.equals(this.videoLessonDetails)) {
            Log.d(TAG, "Got relevant lesson saving canceled/failed event");
            this.videoControllerViewsHolder.setLessonNotYetSavedState();
        }
    }
}
