/*
 * Hosts a MediaPlayer inside a FrameLayout and draws video onto a SurfaceView. The SurfaceView is
 * inflated on the first global layout pass and sized to the frame height minus the control bar.
 * setVideoURI sets the source and speed, starts asynchronous preparation and posts a 20-second
 * check that releases the player and reports an error if preparation never finishes. The
 * SurfaceHolder callbacks attach the display or rebuild a released player, and release it when the
 * surface goes away. Control calls from the media controller go to the player, while user actions
 * and player events go out through the listener.
 */
package com.quatatra.dafyomi.views;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fennolio.amilib.utils.DisplayUtils;
import com.quatatra.dafyomi.R;

/**
 * The actual video player
 */
public class CustomVideoView extends FrameLayout implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, CustomMediaControllerView.CustomMediaPlayerControl, MediaPlayer.OnSeekCompleteListener {
    public static final String TAG = "CustomVideoView";

    /**
     * Delay in milliseconds between reposts of the background update message once start() has sent
     * the first one.
     */
    private static final long TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC = 3000;

    /**
     * Every call site checks for a null listener first, so running with no listener set is
     * allowed.
     */
    public interface CustomVideoViewListener {
        void onMediaPrepared();

        boolean onError(int what, int extra);

        void onVideoClose();

        void onDownloadRequested();

        void onDeleteRequested();

        void onMediaSynced();

        void onShareCurrentVideo(Uri uri);

        void onUserStarted();

        void onUserPaused();
    }

    private MediaPlayer _mediaPlayer;
    private CustomVideoViewListener _listener;

    private SurfaceView _videoSurfaceView;

    private Uri _videoUri;
    /**
     * Set true only by onPrepared and cleared by release; the timeout task reads it to decide
     * whether preparation failed.
     */
    private boolean _isPrepared;
    private Runnable _timeoutCheckTask;

    /**
     * Created and started once in init; release() quits it, and nothing in this class starts it
     * again.
     */
    private volatile HandlerThread bgHandlerThread;
    private volatile Handler bgHandeler;
    private final Object bgHandlerLock = new Object();
    private static final int UPDATE_SAVED_LESSON_DATA_MSG_ID = 708;
    /**
     * Stored by setVideoURI only on API 23 and above, and updated by onSpeedFactorSelected after
     * the player accepts the new rate.
     */
    private float speedFactor;

    public CustomVideoView(Context context) {
        super(context);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Log.d(TAG, "Inside CustomVideoView init");
        _isPrepared = false;
        // Posted by setVideoURI with a 20-second delay. If onPrepared has not run by then, the
        // player is released and the listener gets what=1, extra=0, the same code used when
        // opening the content throws.
        _timeoutCheckTask = new Runnable() {
            @Override
            public void run() {
                if (!_isPrepared) {
                    Log.e(TAG, "Video timed out");
                    release();
                    if (_listener != null) {
                        _listener.onError(1, 0);
                    }
                }
            }
        };

        bgHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        bgHandlerThread.start();
        synchronized (bgHandlerLock) {
            // Each UPDATE_SAVED_LESSON_DATA_MSG_ID message schedules the next one 3000 ms later,
            // so after start() the message repeats on the background thread until its looper
            // quits. Other message ids return false and fall through to default handling.
            bgHandeler = new Handler(bgHandlerThread.getLooper(), new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == UPDATE_SAVED_LESSON_DATA_MSG_ID) {
                        bgHandeler.sendEmptyMessageDelayed(UPDATE_SAVED_LESSON_DATA_MSG_ID,
                                TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC);
                        return true;
                    }
                    return false;
                }
            });
        }

        // A player exists from construction, so surfaceCreated can attach its display before any
        // URI is set.
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnSeekCompleteListener(this);
        _mediaPlayer.setOnErrorListener(this);

        // The surface is inflated here rather than directly in init because getHeight() is only
        // meaningful after layout. Removing the listener at the end keeps later layout passes from
        // adding another surface.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.v(TAG, "inside onGlobalLayout");

                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.video_player_screen, CustomVideoView.this, false);

                // need to account for the controller height here;
                int adjustedSurfaceHeight = getHeight() - getResources().getDimensionPixelSize(R.dimen.videoPlayerControlHeight);
                Log.v(TAG, "Making video screen with height of: " + adjustedSurfaceHeight + " pixels");
                // For example, a 1000-pixel-tall frame with a 150-pixel control height gives a
                // full-width surface area 850 pixels tall.
                LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adjustedSurfaceHeight);
                addView(view, params);

                _videoSurfaceView = (SurfaceView) view.findViewById(R.id.videoSurface);
                _videoSurfaceView.getHolder().addCallback(CustomVideoView.this);

                getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Scales a video of the given size to fit the available area while keeping its aspect ratio,
     * then centers the surface. Zero or negative sizes leave the layout unchanged. It uses
     * _videoSurfaceView, so it must run after the layout listener has created it.
     */
    public void setVideoSize(int width, int height) {
        int fullAvailWidth = getWidth();
        int fullAvailHeight = getHeight();

        int availWidth = fullAvailWidth;
        int availHeight = fullAvailHeight;

        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the status bar height and the control bar height are taken off the
        // available height. The status bar height comes from the platform dimen, or falls back to
        // 25 dp.
        if (isLandscape) {

            int barHeight = DisplayUtils.dpToPx(25);
            int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (statusBarId > 0) {
                barHeight = getResources().getDimensionPixelSize(statusBarId);
            }

            availHeight = fullAvailHeight - barHeight;
            availHeight -= getResources().getDimensionPixelSize(R.dimen.videoPlayerControlHeight);
        }

        if (width > 0 && height > 0) {
            Log.v(TAG, "make sure aspect ratio reserved");
            double multRatioWidth = availWidth / (float) width;
            double multRatioHeight = availHeight / (float) height;

            // The smaller ratio makes the video fit in both directions. A 1280x720 video in a
            // 1080x1500 area gives ratios 0.84375 and about 2.08, so it becomes 1080x607.
            double multiplier = Math.min(multRatioWidth, multRatioHeight);

            width = (int) (width * multiplier);
            height = (int) (height * multiplier);

            Log.i(TAG, "Making video surface size: " + width + "x" + height);
            LayoutParams params = new LayoutParams(width, height);
            params.gravity = Gravity.CENTER;
            _videoSurfaceView.setLayoutParams(params);
        }
    }

    /**
     * Loads a new source at the given speed; a null uri is ignored. Any exception during setup
     * releases the player and reports what=1, extra=0 to the listener.
     */
    public void setVideoURI(Uri uri, float speedFactor) {
        if (uri == null) {
            return;
        }

        try {
            _videoUri = uri;

            // Rebuilds a player released by an earlier error, timeout or close. The display is
            // attached here only when the surface is already valid; otherwise surfaceCreated
            // attaches it.
            if (_mediaPlayer == null) {
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnSeekCompleteListener(this);
                _mediaPlayer.setOnErrorListener(this);
                if (_videoSurfaceView != null && _videoSurfaceView.getHolder().getSurface().isValid()) {
                    _mediaPlayer.setDisplay(_videoSurfaceView.getHolder());
                    _mediaPlayer.setScreenOnWhilePlaying(true);
                }
            }

            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(uri.toString());

            // PlaybackParams needs API 23; on older devices the speed argument is ignored and the
            // field keeps its previous value.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.speedFactor = speedFactor;
                Log.d(TAG, "set playback speed factor to: " + speedFactor);
                PlaybackParams params = _mediaPlayer.getPlaybackParams();
                params.setSpeed(speedFactor);
                _mediaPlayer.setPlaybackParams(params);
            }

            _mediaPlayer.prepareAsync();
            _mediaPlayer.setOnPreparedListener(this);

            // Arms the preparation timeout; surfaceDestroyed and close remove it again.
            postDelayed(_timeoutCheckTask, 20 * 1000);

        } catch (Exception ex) {
            release();
            Log.w(TAG, "Unable to open content: " + _videoUri);
            ex.printStackTrace();
            if (_listener != null) {
                _listener.onError(1, 0);
            }
        }
    }

    /**
     * Frees the player and marks it unprepared. Methods that use _mediaPlayer without a null
     * check, such as start, pause and seekTo, need setVideoURI or surfaceCreated to build a new
     * player first.
     */
    private void release() {
        Log.d(TAG, "Inside release");
        if (_mediaPlayer != null) {
            _mediaPlayer.reset();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        _isPrepared = false;
        // Quitting the looper stops the repeating update message.
        bgHandlerThread.quit();
    }

    public void setListener(CustomVideoViewListener listener) {
        _listener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        _isPrepared = true;
        if (_listener != null) {
            _listener.onMediaPrepared();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (_mediaPlayer != null) {
            // Covers a player created before the surface existed, such as the one built in init.
            _mediaPlayer.setDisplay(holder);
            _mediaPlayer.setScreenOnWhilePlaying(true);
        } else {
            // The player was released earlier, so a new player is built for this surface.
            _mediaPlayer = new MediaPlayer();
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setDisplay(holder);
            _mediaPlayer.setScreenOnWhilePlaying(true);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The timeout is removed first so it cannot fire later against a released player.
        removeCallbacks(_timeoutCheckTask);
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.v(TAG, "Error: " + what + "," + extra);
        // The listener's return value only controls logging. The player is released either way,
        // and returning true tells MediaPlayer the error was handled, so no completion callback
        // follows.
        if (_listener != null && !_listener.onError(what, extra)) {
            Log.w(TAG, "No error handling");
        }

        release();
        return true;
    }

    @Override
    public void start() {
        _mediaPlayer.start();
        // Starting playback also starts the background message that repeats every 3000 ms.
        bgHandeler.sendEmptyMessage(UPDATE_SAVED_LESSON_DATA_MSG_ID);
    }

    @Override
    public void onUserStarted() {
        if (_listener != null) {
            _listener.onUserStarted();
        }
    }

    @Override
    public void pause() {
        _mediaPlayer.pause();
    }

    @Override
    public void onUserPaused() {
        if (_listener != null) {
            _listener.onUserPaused();
        }
    }

    @Override
    public int getDuration() {
        return _mediaPlayer == null ? 0 : _mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return _mediaPlayer == null ? 0 : _mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        _mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        try {
            // Returns false both when no player exists and when the query throws, as it can when
            // the player is in a state where isPlaying is not allowed.
            isPlaying = _mediaPlayer != null && _mediaPlayer.isPlaying();
        } catch (Exception ex) {
            Log.e(TAG, "Could not query if player is playing, probably not initialized");
        }
        return isPlaying;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public void close() {
        // stop() and release run only when a player exists, but the listener hears about the close
        // either way.
        removeCallbacks(_timeoutCheckTask);
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            release();
        }

        if (_listener != null) {
            _listener.onVideoClose();
        }
    }

    @Override
    public void download() {
        if (_listener != null) {
            _listener.onDownloadRequested();
        }
    }

    @Override
    public void delete() {
        if (_listener != null) {
            _listener.onDeleteRequested();
        }
    }

    @Override
    public boolean isValid() {
        // True whenever a player object exists, even before preparation completes.
        return _mediaPlayer != null;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Log.d(TAG, "Media player seek completed");
        if (_listener != null) {
            _listener.onMediaSynced();
        }
    }

    @Override
    public void shareCurrentMedia() {
        Log.d(TAG, "Gor share video media event");
        if (_listener != null) {
            _listener.onShareCurrentVideo(_videoUri);
        }
    }

    @Override
    public void onSpeedFactorSelected(float newSpeedFactor) {
        Log.d(TAG, "User has selected new speed factor of " + newSpeedFactor);
        // The new speed is stored in speedFactor only after setPlaybackParams returns; with no
        // player the request is dropped.
        if (_mediaPlayer != null) {
            PlaybackParams playbackParams = _mediaPlayer.getPlaybackParams();
            playbackParams.setSpeed(newSpeedFactor);
            _mediaPlayer.setPlaybackParams(playbackParams);
            speedFactor = newSpeedFactor;
        } else {
            Log.w(TAG, "Cannot update speed factor while media player is unavailable");
        }
    }
}
