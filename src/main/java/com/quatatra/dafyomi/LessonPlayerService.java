/*
 * Plays one lesson's audio at a time in a bound service that also runs in the foreground. A client
 * binds through MediaPlayerBinder, registers callbacks with setClient and calls initializePlayer,
 * which builds a new MediaPlayer and prepares it asynchronously; onPrepared then notifies the
 * client and starts playback five seconds later. startMediaPlayer, pauseMediaPlayer and
 * stopMediaPlayer each update audio focus, playerState and the ongoing notification. The
 * notification's buttons broadcast the resume, pause and stop actions back to receivers registered
 * in onCreate. nextPlayerPositionMiliSec is the shared resume point: seekTo, pausing and seek
 * completion write it, and every start seeks to it. While playing with the last-position setting
 * on, a background thread rewrites the saved bookmark position every three seconds.
 */
package com.quatatra.dafyomi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.quatatra.dafyomi.data.BookmarkedLessonParams;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.fragments.HomeFragment;
import com.quatatra.dafyomi.fragments.LessonsFragment;
import com.quatatra.dafyomi.utils.GmaraUtils;

/**
 * The service itself is set as every listener on each new MediaPlayer in initializePlayer, and as
 * the audio focus listener in startMediaPlayer, so all player and focus events arrive in the
 * methods below.
 */
public class LessonPlayerService extends Service implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener {

    private static final String TAG = "LessonPlayerService";
    /**
     * The playing and paused notifications share this ID, so each startForeground call replaces
     * the shown notification instead of adding a second one.
     */
    private static final int SERVICE_NOTIFICATION_ID = 77;

    /**
     * Each action string is used both as the broadcast action of a notification button's
     * PendingIntent and as the IntentFilter of the matching receiver, paired here with its own
     * request code.
     */
    private static final String RESUME_PLAYER = "com.quatatra.dafyomi.RESUME_PLAYER";
    private static final int RESUME_ACTION_REQ_CODE = 124;
    private static final String PAUSE_PLAYER = "com.quatatra.dafyomi.PAUSE_PLAYER";
    private static final int PAUSE_ACTION_REQ_CODE = 123;
    private static final String STOP_PLAYER = "com.quatatra.dafyomi.STOP_PLAYER";
    private static final int STOP_ACTION_REQ_CODE = 125;

    /**
     * Only two states exist, so STATE_PAUSED stands for any non-playing state: stopMediaPlayer and
     * onCompletion also set it.
     */
    private final static int STATE_PLAYING = 0;
    private final static int STATE_PAUSED = 1;

    /**
     * Period of the position-saving loop; each run reposts itself with this delay, so the saved
     * position trails the real one by up to about three seconds.
     */
    private final static long TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC = 3000L;

    //Class related objects
    public MashechtotRow currMasecht;
    /**
     * Set by initializePlayer; currPage plus 2 is passed to GmaraUtils when the notification title
     * is built.
     */
    public Lesson currLesson;
    public int currPage;
    /**
     * Replaced by initializePlayer and set to null by onError, stopMediaPlayer and onDestroy,
     * which is why nearly every use checks for null first.
     */
    private MediaPlayer mMediaPlayer;
    private IMediaPlayerServiceClient mClient;
    private Binder mBinder;

    private AudioManager amanager;
    private AudioFocusRequest currentAudioFocusReq;

    /**
     * Holds the Java default 0, which equals STATE_PLAYING, until one of the playback methods
     * assigns it.
     */
    private int playerState;

    //Flag if we need state preparation
    public boolean isPrepared;

    // Flag to bypass audio focus when we adjust playback speed
    private boolean shouldIgnoreAudioFocusLossDueToSpeedChange;

    //Handler to use for running relevant BG events
    private Handler serviceBGHandler;
    //The cyclic runnable to keep updating the last saved position
    private Runnable keepLastPosCyclicRunnable;

    private BroadcastReceiver resumeReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;

    //Define a lock for synchronization for (un)registering these receivers
    private final Object broadcastReceiverLock = new Object();

    /**
     * Written by onBufferingUpdate and read once in onPrepared to decide whether to briefly start
     * and pause the player.
     */
    private boolean shouldResetOnPrepared;
    // Service state preservation
    private int nextPlayerPositionMiliSec;
    /**
     * Stored only on API 23 and above, where initializePlayer applies it; updateSpeed overwrites
     * it.
     */
    private float speedFactor;

    /**
     * Notification title and text, filled in by initializePlayer; until then the notification is
     * built with null for both.
     */
    private String mPlayedLessonName;
    private String magidName;

    /**
     * Posted on the main looper 500 ms after a speed change so that the ignore flag cannot stay
     * set when no focus loss arrives.
     */
    private Runnable resetIgnoreAudioFocusLossValue;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "Created");
        // Created so the field is not null before the first initializePlayer call, which releases
        // this instance and makes its own.
        mMediaPlayer = new MediaPlayer();

        shouldResetOnPrepared = false;
        isPrepared = false;
        shouldIgnoreAudioFocusLossDueToSpeedChange = false;

        resetIgnoreAudioFocusLossValue = () -> {
            Log.d(TAG, "Update ignore audio focus state value back to false");
            shouldIgnoreAudioFocusLossDueToSpeedChange = false;
        };

        amanager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // Define a new background handle for the service
        HandlerThread lessonPlayerServiceThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        // Bookmark writes run on this background thread instead of the main thread; onDestroy
        // quits its looper, which ends the loop.
        lessonPlayerServiceThread.start();
        serviceBGHandler = new Handler(lessonPlayerServiceThread.getLooper());

        // Loads the saved bookmark and writes back only the player's current position, and only
        // when the bookmark is valid and a player exists. It reposts itself every time, even after
        // a skip or an exception, so the loop runs until removeCallbacks in stopMediaPlayer or
        // onError, or until the looper quits.
        keepLastPosCyclicRunnable = () -> {
            BookmarkedLessonParams lastPlayedSavedParams = BookmarkedLessonParams.loadAndBuildFromSharedPref(LessonPlayerService.this);
            if (lastPlayedSavedParams.isValid() && mMediaPlayer != null) {
                try {
                    int currPlayerPosition = mMediaPlayer.getCurrentPosition();
                    lastPlayedSavedParams.mediaPosition = currPlayerPosition;
                    lastPlayedSavedParams.storeInSharedPref(LessonPlayerService.this);
                } catch (Exception e) {
                    Log.e(TAG, "Could not query current player position due to: " + e);
                }
            }
            serviceBGHandler.postDelayed(keepLastPosCyclicRunnable, TIME_WINDOW_TO_UPDATE_SAVED_LESSON_MILSEC);
        };

        // Registered at creation so the notification buttons work from the first notification on.
        registerNotificationReceiversIfNeeded();
    }

    /**
     * Each receiver is created and registered only while its field is null. The lock is shared
     * with onDestroy's unregistering, so a repeated call cannot register the same action twice.
     */
    private void registerNotificationReceiversIfNeeded() {
        //Register resume / pause / stop broadcast receivers
        synchronized (broadcastReceiverLock) {
            if (resumeReceiver == null) {
                resumeReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Resume goes through startMediaPlayer, so audio focus is requested and
                        // the stored position is sought before playback starts again.
                        startMediaPlayer();
                        if (mClient != null) {
                            mClient.onPlayerStarted();
                        }
                    }
                };
                registerReceiver(resumeReceiver, new IntentFilter(RESUME_PLAYER));
            }
            if (pauseReceiver == null) {
                pauseReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        // pauseMediaPlayer also saves the position and switches the notification
                        // to show the play button.
                        pauseMediaPlayer();
                        if (mClient != null) {
                            mClient.onPlayerPaused();
                        }
                    }
                };
                registerReceiver(pauseReceiver, new IntentFilter(PAUSE_PLAYER));
            }
            if (stopReceiver == null) {
                stopReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The position must be read before stopMediaPlayer releases and nulls the
                        // player; -1 is passed when no player exists.
                        int currPlayerPosition=-1;
                        if(mMediaPlayer!=null){
                            currPlayerPosition=mMediaPlayer.getCurrentPosition();
                        }
                        if(mClient!=null){
                            mClient.onPlayerStopped(currPlayerPosition);
                        }
                        stopMediaPlayer();

                    }
                };
                registerReceiver(stopReceiver, new IntentFilter(STOP_PLAYER));
            }
        }
    }

    /**
     * Each start command, including those sent by startMediaPlayer, rebuilds the playing
     * notification and calls startForeground. START_STICKY asks the system to recreate the service
     * if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "inside onStartCommand");
        //Show the notification for playing state:
        showNotificationForPlayingState();

        return START_STICKY;
    }

    /**
     * Builds the notification shown while audio plays, with pause and stop buttons. FLAG_IMMUTABLE
     * is added only from API 23, where the flag exists. The button intents carry only an action,
     * which matches the receivers' filters.
     */
    private void showNotificationForPlayingState() {

        NotificationCompat.Builder playingNotificationBuilder = generatePlayerNotificationBuilder();
        //Add the pause action button:
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        Intent pauseIntent = new Intent(PAUSE_PLAYER);
        PendingIntent pauseActionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), PAUSE_ACTION_REQ_CODE, pauseIntent, pendingIntentFlags);
        playingNotificationBuilder.addAction(R.drawable.ic_pause, getText(R.string.pause), pauseActionPendingIntent);

        //Add the stop action button:

        Intent stopIntent = new Intent(STOP_PLAYER);
        PendingIntent stopActionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), STOP_ACTION_REQ_CODE, stopIntent, pendingIntentFlags);
        playingNotificationBuilder.addAction(R.drawable.ic_stop, getText(R.string.stop), stopActionPendingIntent);

        //Update the current service notification (after we called startForeground)
        startForeground(SERVICE_NOTIFICATION_ID, playingNotificationBuilder.build());
    }

    /**
     * Builds the shared base of both notifications: channel, icon, title, text and the tap intent.
     * A channel is needed only from API 26, and NotificationCompat ignores the channel ID below
     * that.
     */
    private NotificationCompat.Builder generatePlayerNotificationBuilder() {
        String channelId = "";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(notificationManager);
        }

        NotificationCompat.Builder playerNotificationBuilder = new NotificationCompat.Builder(this, channelId);

        //Create the default activity to use
        Intent appLaunchIntent = new Intent(this, HomeFragment.class);
        appLaunchIntent.putExtra("extra_auto_launch_next", LessonsFragment.class);
        // Using a timestamp as the action makes each intent differ from earlier ones, so
        // PendingIntent.getActivity with request code 0 creates a new PendingIntent instead of
        // returning a matching existing one.
        appLaunchIntent.setAction("ID:" + System.currentTimeMillis());
        // CLEAR_TASK takes effect only together with NEW_TASK; tapping the notification starts the
        // target in a fresh task.
        appLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        //Create a new task
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, appLaunchIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

        CharSequence playerNotificationTicketText = getText(R.string.player_title);

        // Title and text come from mPlayedLessonName and magidName as initializePlayer last set
        // them.
        playerNotificationBuilder.setSmallIcon(R.drawable.logo)
                .setTicker(playerNotificationTicketText)
                .setContentTitle(mPlayedLessonName)
                .setContentText(magidName)
                .setContentIntent(activityPendingIntent);

        return playerNotificationBuilder;
    }

    /**
     * Returns a fixed channel ID on every call. Creating a channel that already exists does not
     * change its importance, so the settings here apply only when the channel is first created.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @NonNull
    private String createNotificationChannel(NotificationManager notificationManager) {
        String channelId;
        String channelName = "Daf Yomi Player Service Channel";
        channelId = "Daf_Yomi_Player_Channel_ID";
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        // Configure the notification channel.
        channel.setImportance(NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    /**
     * Creates the binder on the first bind and returns the same instance to every later bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "service is binding");
        if(mBinder == null) {
            mBinder = new MediaPlayerBinder();
        }
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //Remove any pending audio focus gain runnables because it has nothing to do now
        new Handler(getMainLooper()).removeCallbacks(resetIgnoreAudioFocusLossValue);

        //Stop keept posotion runnable
        serviceBGHandler.getLooper().quit();

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        //Free all the broadcast receivers
        synchronized (broadcastReceiverLock) {
            // Each receiver is unregistered in its own try block, so a failure for one does not
            // stop the others from being cleared; the field is set to null either way.
            try {
                if (resumeReceiver != null) {
                    unregisterReceiver(resumeReceiver);
                    resumeReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "resume receiver is already unregistered!");
                resumeReceiver = null;
            }
            try {
                if (pauseReceiver != null) {
                    unregisterReceiver(pauseReceiver);
                    pauseReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "pause receiver is already unregistered!");
                pauseReceiver = null;
            }

            try {
                if (stopReceiver != null) {
                    unregisterReceiver(stopReceiver);
                    stopReceiver = null;
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "stop receiver is already unregistered!");
                stopReceiver = null;
            }
        }

        Log.d(TAG, "Destroyed");
    }

    /**
     * Returns null after stopMediaPlayer, onError or onDestroy until initializePlayer creates a
     * new player.
     */
    public MediaPlayer getMediaPlayer(){
        return mMediaPlayer;
    }

    /**
     * Stores the lesson, the start position and the speed, builds and configures a new player,
     * then starts async preparation. A negative preserved position becomes 0; for example, 42000
     * starts the lesson 42 seconds in. If setting the data source fails, only a log is written and
     * prepareAsync is still called; the catch below then reports onError to the client when that
     * call throws.
     */
    public void initializePlayer(Uri mLessonUri, MashechtotRow currMasecht, Lesson currLesson, int currPage,
                                 int currPlayerPreservedPosition,float currentPlaybackSpeedFactor) {

        Log.d(TAG, "Inside initializePlayer");

        // stopMediaPlayer also calls stopSelf and sends onPlayerStopped before the new lesson's
        // state is set.
        if (isPrepared && isPlaying()) {
            stopMediaPlayer();
        }

        this.currMasecht = currMasecht;
        this.currLesson = currLesson;
        this.currPage = currPage;
        if (currPlayerPreservedPosition >= 0) {
            nextPlayerPositionMiliSec = currPlayerPreservedPosition;
        } else {
            nextPlayerPositionMiliSec = 0;
        }

        // Bluetooth SCO and in-call mode are turned on for each lesson; stopMediaPlayer sets them
        // back to off and MODE_NORMAL.
        amanager.setBluetoothScoOn(true);
        amanager.setMode(AudioManager.MODE_IN_CALL);

        // Cleared so a flag left over from the previous lesson's buffering cannot affect this
        // lesson's onPrepared.
        shouldResetOnPrepared = false;

        // The MediaPlayer made in onCreate, or a prepared one that was not playing, is released
        // and replaced here.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        //We catch the media player events by implementing the MediaPlayer class methods:
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnSeekCompleteListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.reset();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {

            // contains matches both http and https. A URI with no scheme returns null here, and
            // the resulting exception is caught below.
            String mUriString = mLessonUri.getScheme();
            if (mUriString.contains("http")) {
                //In case of web scheme:
                Log.d(TAG, "lesson data set using web link: " + mLessonUri.toString());
                mMediaPlayer.setDataSource(mLessonUri.toString());
            } else {
                //In case of local files (resource id, url or other)
                Log.d(TAG, "lesson data set using file or alike");
                mMediaPlayer.setDataSource(this, mLessonUri);
            }

            // Speed is applied only from API 23, where PlaybackParams exists; below that, the
            // value passed in is not stored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.d(TAG, "set playback speed factor to: " + currentPlaybackSpeedFactor);
                speedFactor = currentPlaybackSpeedFactor;
                PlaybackParams playbackParams = mMediaPlayer.getPlaybackParams();
                playbackParams.setSpeed(speedFactor);
                mMediaPlayer.setPlaybackParams(playbackParams);
            }
            // Joins four parts with spaces; for example, currPage 0 passes 2 to
            // getLetterFromNumber.
            mPlayedLessonName = String.format("%s %s %s %s", getString(R.string.masehet), this.currMasecht.name, getString(R.string.page), GmaraUtils.getLetterFromNumber(this.currPage + 2));
            magidName = currLesson.magidShior;

        } catch (Exception e) {
            Log.e(TAG, "error setting data source");
        }

        try {
            /*  Prepare the media player
             *  It's an asynchronize operation, and after it preparing done the onPrepared will be called
             *  Need prepare the media player first before call start()
             * */
            mMediaPlayer.prepareAsync();

            // The client hears onPreparing only if prepareAsync did not throw; otherwise it gets
            // onError instead.
            if (mClient != null) {
                mClient.onPreparing();
            }
        } catch (Exception e) {
            Log.e(TAG, "Got error while preparing, probably media state issue");
            if (mClient != null) {
                mClient.onError();
            }
        }


    }


    /**
     * Sets the flag only when the reported percentage is exactly 100 before preparation finishes,
     * and any other update clears it, so only the latest report counts. For example, 60 gives
     * false, 100 before onPrepared gives true, and 100 after onPrepared gives false.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
        //Implement logic to get the buffering state please
        Log.d(TAG, "Inside onBufferingUpdate with percent: " + i);
        if (!isPrepared && i == 100) {
            shouldResetOnPrepared = true;
        } else {
            shouldResetOnPrepared = false;
        }
    }

    /**
     * Releases and nulls the player and stops the bookmark loop. Returning true marks the error as
     * handled, so MediaPlayer does not also call onCompletion. The next startMediaPlayer finds no
     * player until initializePlayer runs again.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        Log.d(TAG,"Inside onError");
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        serviceBGHandler.removeCallbacks(keepLastPosCyclicRunnable);

        if (mClient != null) {
            mClient.onError();
        }
        return true;
    }

    /**
     * Marks the player as prepared, which updateSpeed and stopMediaPlayer check. It then schedules
     * the client's onPrepared and the actual start five seconds later, so playback never begins at
     * the moment preparation ends.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Start the media player
        Log.d(TAG, "Start onPrepared");
        isPrepared = true;

        if (shouldResetOnPrepared) {

            if(mMediaPlayer!=null) {

                // The whole media was buffered before preparation completed,
                // so briefly start the player and pause it again after a second
                mMediaPlayer.start();
                // The no-argument Handler uses the looper of the thread running onPrepared; the
                // null check covers a player released during the one-second wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaPlayer != null) {
                            mMediaPlayer.pause();
                        }
                    }
                }, 1000);
            }
        }

        //Inform the client that remote call for prepare is complete
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Inform the client that remote call for prepare is complete
                if (mClient != null) {
                    mClient.onPrepared();
                }
                //and start the player
                startMediaPlayer();
            }
        }, 5000L);

    }

    //Handle pause of the player
    public void pauseMediaPlayer() {
        Log.v(TAG, "inside pauseMediaPlayer");
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            //Save the last paused position for later:
            nextPlayerPositionMiliSec = mMediaPlayer.getCurrentPosition();
        }
        abandonAudioFocusBySDKLevel();
        playerState = STATE_PAUSED;
        if (mClient != null) {
            mClient.onPlayerPaused();
        }

        //Show the notification for paused state
        showNotificationForPausedState();

    }

    /**
     * Below API 26, focus is abandoned by listener. From API 26, the same AudioFocusRequest object
     * used when requesting is needed; it stays null if focus was never requested, and then nothing
     * is abandoned.
     */
    private void abandonAudioFocusBySDKLevel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //code for Android version 7 and below
            amanager.abandonAudioFocus(this);
        } else {
            //code for Android version 8 (Oreo) and above
            if (currentAudioFocusReq != null) {
                amanager.abandonAudioFocusRequest(currentAudioFocusReq);
            }
        }
    }

    /**
     * Same structure as the playing notification, but with a play button that sends RESUME_PLAYER;
     * it uses the same notification ID, so it replaces the playing one.
     */
    private void showNotificationForPausedState() {

        NotificationCompat.Builder pausedNotificationBuilder = generatePlayerNotificationBuilder();

        //Add the resume button option:
        int pendingIntentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        }
        Intent resumeIntent = new Intent(RESUME_PLAYER);
        PendingIntent resumeActionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), RESUME_ACTION_REQ_CODE, resumeIntent, pendingIntentFlags);
        pausedNotificationBuilder.addAction(R.drawable.ic_play, getText(R.string.play), resumeActionPendingIntent);

        //Add the stop action button:

        Intent stopIntent = new Intent(STOP_PLAYER);
        PendingIntent stopActionPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), STOP_ACTION_REQ_CODE, stopIntent, pendingIntentFlags);
        pausedNotificationBuilder.addAction(R.drawable.ic_stop, getText(R.string.stop), stopActionPendingIntent);

        //Update the current service notification (after we called startForeground)
        startForeground(SERVICE_NOTIFICATION_ID, pausedNotificationBuilder.build());
    }

    /**
     * Holds a single client, and a new call replaces the previous one; null is accepted because
     * every callback site checks for it.
     */
    public void setClient(IMediaPlayerServiceClient mClient) {
        this.mClient = mClient;
    }


    /**
     * Requests audio focus first; if focus is refused, an error dialog is shown and nothing
     * starts. After that it optionally starts the bookmark loop, seeks to the stored position,
     * starts playback, and then starts this service so that onStartCommand shows the playing
     * notification. setWillPauseWhenDucked(true) means the system sends a transient can-duck loss
     * instead of lowering the volume, and onAudioFocusChange pauses on it.
     */
    public void startMediaPlayer() {

        //Based on SDK level request audio focus:
        Log.v(TAG, "inside startMediaPlayer");

        int audioFocusRequestState;

        AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //code for Android version 7 and below
            audioFocusRequestState = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } else {
            //code for Android version 8 (Oreo) and above
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            currentAudioFocusReq = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioFocusRequestState = audioManager.requestAudioFocus(currentAudioFocusReq);
        }
        if (audioFocusRequestState != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Cant start the player:
            DYApp.showErrorDialog(getString(R.string.cant_play_atm), this, null);
            return;
        }

        if (mMediaPlayer != null) {
            String lastPosKey = getString(R.string.settings_last_pos_key);
            SharedPreferences dySharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Defaults to false when the setting has never been stored, so positions are saved
            // only after the user turns the setting on.
            boolean shouldKeepPos = dySharedPrefs.getBoolean(lastPosKey, false);

            if (shouldKeepPos) {
                //Update with the current position
                serviceBGHandler.post(keepLastPosCyclicRunnable);
            }

            Log.d(TAG, "Starting player with position " + nextPlayerPositionMiliSec);
            // The seek always comes before start; for example, after a pause at 61234 ms, playback
            // resumes at 61234. The seek is asynchronous, and onSeekComplete later overwrites the
            // field with the position actually reached.
            mMediaPlayer.seekTo(nextPlayerPositionMiliSec);
            mMediaPlayer.start();

            playerState = STATE_PLAYING;
            if (mClient != null) {
                mClient.onPlayerStarted();
            }

            // Run the foreground service in a different way based on the android version:
            Intent foregroundServiceIntent = new Intent(this, LessonPlayerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startForegroundService(foregroundServiceIntent);
                } catch (Exception e) {
                    Log.e(TAG, "Could not start lesson player service due to: " + e);
                    // If starting the foreground service throws on API 31 or above, an exact alarm
                    // is tried instead to start it two seconds later; this works only when exact
                    // alarms are permitted, and otherwise only a log is written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = getSystemService(AlarmManager.class);
                        // Need to check whether this app have permission to use exact alarm
                        if (alarmManager.canScheduleExactAlarms()) {
                            Log.d(TAG, "Trying start player service from BG using exact alarm");
                            PendingIntent pendingIntent = PendingIntent.getForegroundService(getApplicationContext(), 0, foregroundServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                    System.currentTimeMillis() + 2_000L, pendingIntent);
                        } else {
                            Log.e(TAG, "Could not use alarm manager to solve foreground service execution");
                        }
                    }
                }
            } else {
                startService(foregroundServiceIntent);
            }

        } else {
            Log.e(TAG, "Cannot start playing media, media player is null");
        }

    }


    /**
     * Any exception from querying the player becomes false, so callers never have to handle an
     * illegal player state.
     */
    public boolean isPlaying(){
        boolean result= false;
        try {
            result = mMediaPlayer != null && mMediaPlayer.isPlaying();
        }catch(Exception e){
            Log.e(TAG,"Media player is checked on illegal state");
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Tears the player down only when it is prepared or playing, but always stops the foreground
     * state, calls stopSelf and informs the client. The client receives the last position, or -1
     * when no teardown happened.
     */
    public void stopMediaPlayer() {
        Log.v(TAG,"inside stopMediaPlayer");
        new Handler(getMainLooper()).removeCallbacks(resetIgnoreAudioFocusLossValue);
        int pos=-1;
        // Stop the player
        if (isPrepared || isPlaying()) {
            Log.v(TAG,"The player is in play or prepare state so stop it");
            isPrepared = false;
            if (mMediaPlayer != null) {
                pos=mMediaPlayer.getCurrentPosition();

                mMediaPlayer.stop();
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
                // The resume point is reset, so the next start begins at 0 unless initializePlayer
                // passes a preserved position.
                nextPlayerPositionMiliSec = 0;
                playerState = STATE_PAUSED;

                amanager.setMode(AudioManager.MODE_NORMAL);
                amanager.setBluetoothScoOn(false);
                this.abandonAudioFocusBySDKLevel();
            }
        // Removes every pending run of the save loop, so the bookmark keeps the last position
        // written before the stop.
        serviceBGHandler.removeCallbacks(keepLastPosCyclicRunnable);
        }

         Log.d(TAG, "Now that player stopped it is good time to stop all");
        //Stop the foreground service
        stopForeground(true);
        stopSelf();

        //Inform the activity that player was stoped:
        if (mClient != null) {
            mClient.onPlayerStopped(pos);
        }

    }


    /**
     * Speed changes are applied only after onPrepared has set isPrepared. Any exception, for
     * example a speed the player rejects, is reported to the client as onError.
     */
    public void updateSpeed(float newSpeedFactor) {
        Log.d(TAG, "Asked to update speed to: " + newSpeedFactor);
        try {
            if (isPrepared) {
                updatePlayerSpeedWhileMediaIsPlaying(newSpeedFactor);
            } else {
                Log.w(TAG, "cannot change speed when media is not in prepared state");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while trying to adjust player speed");
            if (mClient != null) {
                mClient.onError();
            }
        }

    }

    /**
     * Pauses, sets the focus-loss ignore flag, applies the new speed, and schedules the flag's
     * reset in 500 ms. It then restores the earlier play state: a non-zero speed set on a paused
     * player starts it, so the else branch pauses it again.
     */
    private void updatePlayerSpeedWhileMediaIsPlaying(float newSpeedFactor) {

        Log.d(TAG, "About to set new speed factor");
        boolean wasPlaying = mMediaPlayer.isPlaying();
        mMediaPlayer.pause();

        //When we drop audio focus because of playback speed change, avoid calling stop on audio focus loss state
        shouldIgnoreAudioFocusLossDueToSpeedChange = true;

        //Update state with new speed factor and updating playback params
        speedFactor = newSpeedFactor;
        mMediaPlayer.setPlaybackParams(mMediaPlayer.getPlaybackParams().setSpeed(speedFactor));

        //Reset the audio focus ignore flag after a while in case no audio focus loss arrives
        new Handler(getMainLooper()).postDelayed(resetIgnoreAudioFocusLossValue, 500L);
        if (wasPlaying) {
            mMediaPlayer.start();
        } else {
            mMediaPlayer.pause();
        }

    }


    /* The user can unbind and destroy the service, or just unbind it to allow use again for other sources
    * in this case the audio focus should be abondoned */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"unbound from service");
        abandonAudioFocusBySDKLevel();
        return super.onUnbind(intent);
    }

    /**
     * A transient loss pauses the player but leaves playerState at STATE_PLAYING, so a later
     * AUDIOFOCUS_GAIN resumes playback; a user pause sets STATE_PAUSED, so regaining focus does
     * not restart it. A permanent loss stops the player, unless it arrives during a speed change.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "Inside onAudioFocusChange with change: " + focusChange);
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mMediaPlayer != null
                        && playerState == STATE_PLAYING) {
                    /* Using the MediaPlayer instance
                     * Resume your media player here
                     * */
                    //Set the state variable:
                    try{
                        // setVolume can throw when the player is not in a valid state; the start
                        // below is still attempted.
                        mMediaPlayer.setVolume(1.0f, 1.0f);
                    }catch(Exception e){
                        Log.e(TAG,"Error: cannot change volume - illegal state of player");
                    }

                    mMediaPlayer.start();

                    playerState = STATE_PLAYING;

                    if (mClient != null) {
                        mClient.onPlayerStarted();
                    }

                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // The ignore flag is used once: it is cleared, and its pending reset is removed,
                // so a second permanent loss stops the player.
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    //In case of this special signal need to stop the player (i.e., audio focus loss)
                    if (!shouldIgnoreAudioFocusLossDueToSpeedChange) {
                        Log.d(TAG, "got audio focus loss state and not during speed factor change, so stop");
                       stopMediaPlayer();
                    } else {
                        Log.d(TAG,"Should ignore audio focus loss state during speed factor change");
                        //Reset the flag:
                        shouldIgnoreAudioFocusLossDueToSpeedChange = false;
                        new Handler(getMainLooper()).removeCallbacks(resetIgnoreAudioFocusLossValue);
                    }

                } else {
                    if (mClient != null) {
                        mClient.onPlayerPaused();
                    }
                    /*
                     * In case of other transient state just pause
                     * */
                    if (isPlaying()) mMediaPlayer.pause();
                }
                break;
        }
    }



    /**
     * Resetting the position makes the next start play from the beginning, and STATE_PAUSED keeps
     * a later focus gain from restarting the finished lesson.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        //Inform client about media completion of playback and set state
        playerState = STATE_PAUSED;
        nextPlayerPositionMiliSec = 0;
        if (mClient != null) {
            mClient.onCompletion();
        }
    }


    /**
     * Runs after the seekTo in startMediaPlayer and stores the position actually reached, which
     * can differ from the one requested; the client receives it widened to long.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        //Save the current position and inform the client
        int currPlayerPosition=mMediaPlayer.getCurrentPosition();
        nextPlayerPositionMiliSec = currPlayerPosition;
        if (mClient != null) {
            mClient.onSeekComplete(currPlayerPosition);
        }
    }



    /**
     * Returning false marks info events as unhandled; none are acted on.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }


    /**
     * Stores only the target and does not seek. The seek happens at the next startMediaPlayer, and
     * a pauseMediaPlayer in between overwrites the target with the current position, so call this
     * after pausing and before starting.
     */
    public void seekTo(int whereTo){
        nextPlayerPositionMiliSec = whereTo;
    }

    /**
     * Gives a client in the same process direct access to this service instance after binding.
     */
    public class MediaPlayerBinder extends Binder {
        public LessonPlayerService getService() {
            return LessonPlayerService.this;
        }
    }

    /**
     * Callbacks the service sends to its one registered client; onPlayerStopped receives -1 when
     * no position could be read.
     */
    public interface IMediaPlayerServiceClient {
        void onPlayerStarted();
        void onPlayerPaused();
        void onPlayerStopped(int currPos);
        void onPrepared();
        void onPreparing();
        void onCompletion();
        void onSeekComplete(long position);
        void onError();

    }


}
