/*
 * Shows one lesson's title and lecturer and drives playback through a media player owned by a
 * LessonPlayerService, which it gets from the hosting BaseActivity. onCreateView restores state,
 * builds the controls and attaches to the service, retrying once after a second if the service is
 * not there yet. startPlayback chooses a file on disk or a remote link and asks the service to
 * prepare it, and the service reports back through the client callbacks. The elapsed time is
 * estimated by a runnable that ticks on the main thread, and it is resynced from the real player
 * position on a background thread whenever playback starts or a seek completes. Saving first
 * checks the remote file's size with a HEAD request and then hands the download to the listener.
 */
package com.quatatra.dafyomi.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonPlayerService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.utils.GmaraUtils;
import com.quatatra.dafyomi.utils.LoadingDialogFragment;
import com.quatatra.dafyomi.views.SpeedFactorSpinner;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Serves as the service's client, the loading dialog's cancel listener and the speed selector's
 * callback, so all three report to this one instance.
 */
public class LessonPlayerFragment extends Fragment implements LessonPlayerService.IMediaPlayerServiceClient, LoadingDialogFragment.CancelListener, SpeedFactorSpinner.Callback
{
	private TextView masechtName, magidName, currTime, totalTime;
	private ImageView playBtn, saveToDiskBtn, showGmaraButton, shareLessonBtn;
	private SeekBar playerProgress;
	private ImageButton showAndHideButton;
	private FrameLayout skipForwardByBtn, returnBackwardByBtn;
	private SpeedFactorSpinner playerSpeedSelector;

	// not saved in configuration

	private Drawable playDrawable, pauseDrawable;
	/**
	 * uiHandler posts to the main thread, and bgHandler runs on a HandlerThread that onCreate
	 * starts and onDestroy quits. onDestroy also sets both to null, which is why every post checks
	 * them first.
	 */
	private Handler uiHandler, bgHandler;
	/**
	 * Cleared in onDestroy so that a background position reset still in flight does not post UI
	 * work to a destroyed fragment.
	 */
	private AtomicBoolean shouldSetUI;

	private MashechtotRow currMasecht;
	private Lesson currLesson;
	/**
	 * Zero-based page index; the page shown to the user is this value plus 2, so 0 is shown as
	 * page 2.
	 */
	private int currPageZeroBased;
	private boolean talmudPageShown;
	private PlayerListener mListener;
	/**
	 * Decides whether the save button deletes (true) or downloads (false); its icon is switched to
	 * match.
	 */
	public boolean lessonIsSavedOnDisk = false;
	/**
	 * Start position passed to the service when a new source is prepared; autoPlayNewLesson resets
	 * it to 0.
	 */
	private int predefinedPlayerPos;

	private SimpleDateFormat timeFormat;
	/**
	 * Total length in whole seconds, taken from the player in onPrepared; it is also the seek
	 * bar's maximum, so the bar counts seconds.
	 */
	private int playbackTotalDurationSec;
	/**
	 * Estimated elapsed time in milliseconds. The tick task advances it locally, and
	 * onPlayerStarted and onSeekComplete replace it with the player's real position.
	 */
	private long currentPlaybackDurationMSec;

	private static final String TAG = LessonPlayerFragment.class.getSimpleName();
	private static final String KEY_SAVED_LESSON = "lesson";
	private static final String KEY_SAVED_MASEHET = "current_masehet";
	private static final String KEY_SAVED_PAGE = "current_page";
	private static final String KEY_SAVED_IS_TALMUD_SHOWN = "is_talmud_shown";
	private static final String KEY_SAVED_SHOULD_CHECK_AUTO_PLAY = "should_check_auto_play_asked";

	/**
	 * 1024 * 1024; a remote file must report more than this many bytes to count as a real lesson.
	 */
	private static final int ONE_MB_AS_BYTES = 1048576;

	/**
	 * Remote link cached after it is first built; onCompletion clears it so the next lesson builds
	 * its own.
	 */
	private String mp3url;

	/**
	 * All three are created in onCreate because they capture the fragment's fields and handlers.
	 */
	private Runnable connectToMediaServiceTask, updatePlayerTimeTask, resetPlayerCurrentTimeAndSetUITask;

	private LessonPlayerService mService;
	/**
	 * Sets fields directly rather than through an arguments bundle. After recreation only the
	 * values written in onSaveInstanceState come back; the listener and the start position do not.
	 */
	public static LessonPlayerFragment newInstance(MashechtotRow masecht, Lesson lesson, int page, boolean talmudPageShown, int predefinedPlayerPos, boolean shouldAutoPlay, PlayerListener listener)
	{
		LessonPlayerFragment playerFrag = new LessonPlayerFragment();
		playerFrag.talmudPageShown = talmudPageShown;
		playerFrag.predefinedPlayerPos = predefinedPlayerPos;
		Log.d(TAG, "predefined pos was set as " + predefinedPlayerPos);
		playerFrag.shouldCheckAutoPlayAsked = shouldAutoPlay;
		playerFrag.setLesson(masecht, lesson, page);
		playerFrag.mListener = listener;
		return playerFrag;
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		// stash data about the current state
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreateView, which then overrides whatever newInstance set.
		outState.putParcelable(KEY_SAVED_LESSON, currLesson);
		outState.putParcelable(KEY_SAVED_MASEHET, currMasecht);
		outState.putInt(KEY_SAVED_PAGE, currPageZeroBased);
		outState.putBoolean(KEY_SAVED_IS_TALMUD_SHOWN, talmudPageShown);
		outState.putBoolean(KEY_SAVED_SHOULD_CHECK_AUTO_PLAY, shouldCheckAutoPlayAsked);
	}

	/**
	 * When true and the auto-play preference is on (it defaults to true), serviceConnected starts
	 * playback right away instead of showing the paused state.
	 */
	private boolean shouldCheckAutoPlayAsked = false;



	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		shouldSetUI = new AtomicBoolean(true);
		uiHandler = new Handler(Looper.getMainLooper());

		// A dedicated looper thread so that position queries and seeks on the MediaPlayer stay off
		// the main thread.
		HandlerThread bgThread = new HandlerThread(TAG);
		bgThread.start();
		bgHandler = new Handler(bgThread.getLooper());

		// Retry path used when onCreateView found no service. If the service is still missing
		// here, nothing schedules another attempt.
		connectToMediaServiceTask = () -> {
			BaseActivity currActivity = (BaseActivity) getActivity();

			if(currActivity != null)
			{
				mService = currActivity.getService();

				if(mService != null)
				{
					serviceConnected();
				}
			}
		};

		// One tick: 3725000 ms gives 3725 s, shown as 01:02:05, and the seek bar moves to 3725.
		// The estimate then grows by 1000 ms but never past the total, and the next tick is
		// delayed 1000/speed ms, for example about 666 ms at speed 1.5, so one shown second
		// follows one second of audio. An exception ends the loop because nothing reschedules it.
		updatePlayerTimeTask = () -> {
			try
			{
				int totalSeconds = (int) (currentPlaybackDurationMSec / 1000);
				int hours = totalSeconds / 3600;
				int minutes = (totalSeconds % 3600) / 60;
				int seconds = totalSeconds % 60;

				currTime.setText(String.format(Locale.ENGLISH,"%02d:%02d:%02d", hours, minutes, seconds));
				playerProgress.setProgress(totalSeconds);
				currentPlaybackDurationMSec = Math.min(currentPlaybackDurationMSec + 1000, 1000L * playbackTotalDurationSec);

				float currSpeed = playerSpeedSelector.getCurrentSpeedFactor();

				if(uiHandler!=null)
					uiHandler.postDelayed(updatePlayerTimeTask, (long)((float)1000/currSpeed));
			}
			catch (Exception e)
			{
				Log.e(TAG, "Got exception will scheduling player timer update of " + e);
			}
		};

		// Runs on bgHandler. It reads the real player position and then, unless the fragment has
		// been destroyed, moves to the main thread to switch the UI to playing and restart the
		// ticks. A missing player goes down the error path instead.
		resetPlayerCurrentTimeAndSetUITask = () -> {

			MediaPlayer player = mService.getMediaPlayer();
			if(player!=null)
			{
				currentPlaybackDurationMSec = player.getCurrentPosition();
				if(shouldSetUI.get() && uiHandler!=null)
					uiHandler.post(this::setUIByPlayerSet);
			}
			else
			{
				onError();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// On recreation these restored values replace the ones newInstance set on the previous
		// instance.
		if(savedInstanceState != null)
		{
			currLesson = savedInstanceState.getParcelable(KEY_SAVED_LESSON);
			currMasecht = savedInstanceState.getParcelable(KEY_SAVED_MASEHET);
			currPageZeroBased = savedInstanceState.getInt(KEY_SAVED_PAGE, 0);
			talmudPageShown = savedInstanceState.getBoolean(KEY_SAVED_IS_TALMUD_SHOWN);
			shouldCheckAutoPlayAsked = savedInstanceState.getBoolean(KEY_SAVED_SHOULD_CHECK_AUTO_PLAY);
		}

		View view = inflater.inflate(R.layout.frag_player, container, false);

		initViews(view);
		showPlayerData();

		// Uses the context's theme when one is attached, otherwise resolves the drawables without
		// a theme.
		playDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_play, getContext() != null ? getContext().getTheme() : null);
		pauseDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_pause, getContext() != null ? getContext().getTheme() : null);

		Activity currActivity = getActivity();

		// If the activity already knows this lesson as saved, the save button reflects it: a
		// pending download hides the button, and a finished one turns it into delete.
		if(currLesson!=null && (currActivity instanceof BasePlayerCustomerActivity))
		{
			BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) currActivity;

			SavedLesson maybeLesson = customerActivity.getSavedLesson(currLesson.magidShiorId, currLesson.masechtId, currPageZeroBased);

			if(maybeLesson!=null)
			{
				if(maybeLesson.isPending)
					setLessonShownCurrentlyBeingSaved();
				else
					setLessonShownBeenSavedState();
			}
		}

		// The service may not be available yet, so a single retry is scheduled one second later.
		mService = ((BaseActivity) getActivity()).getService();

		if(mService!=null)
		{
			serviceConnected();
		}
		else if (uiHandler!=null)
		{
			uiHandler.postDelayed(connectToMediaServiceTask, 1000);
		}

		return view;
	}

	/**
	 * Hidden, not removed, so the layout keeps its place while a download is pending.
	 */
	private void setLessonShownCurrentlyBeingSaved()
	{
		saveToDiskBtn.setVisibility(View.INVISIBLE);
	}

	private void setLessonShownBeenSavedState()
	{
		saveToDiskBtn.setVisibility(View.VISIBLE);
		saveToDiskBtn.setImageResource(R.drawable.ic_delete);
		lessonIsSavedOnDisk = true;
	}

	/**
	 * Registers this fragment as the service's client first so that later callbacks reach it. If
	 * the service is already prepared with this same lesson, the speed and duration are synced and
	 * the button reflects whether it is playing. Otherwise the auto-play flag and preference
	 * choose between starting playback and showing the play button.
	 */
	private void serviceConnected()
	{
		mService.setClient(this);
		if(mService.isPrepared && isServiceInitializedToCurrMasecht())
		{
			updateSpeedUIByCurrentSpeed();
			onPrepared();
			
			if(mService.isPlaying())
				onPlayerStarted();
			else
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				String key = getString(R.string.settings_auto_play_lesson_key);
				if(shouldCheckAutoPlayAsked && prefs.getBoolean(key, true))
				{
					// pretend it started ...
					handlePlayerPlaying();
					playClickListener.onClick(playBtn);
				}
				else
					handlePlayerNotPlaying();
			}
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			String key = getString(R.string.settings_auto_play_lesson_key);
			if(shouldCheckAutoPlayAsked && prefs.getBoolean(key, true))
			{
				// pretend it started ...
				handlePlayerPlaying();
				playClickListener.onClick(playBtn);
			}
			else
				// pretend it was paused ...
				handlePlayerNotPlaying();
		}
	}

	/**
	 * Counts as the same lesson only when the masecht name, the magidShiorId and the page all
	 * match; any null on the service side means no match.
	 */
	private boolean isServiceInitializedToCurrMasecht()
	{
		return mService.currMasecht!=null && mService.currLesson != null && currMasecht!=null && mService.currMasecht.name.equals(currMasecht.name) && mService.currLesson.magidShiorId == currLesson.magidShiorId && mService.currPage == currPageZeroBased;
	}

	/**
	 * PlaybackParams requires API 23 (M). The speed is read on a new thread and the selector is
	 * updated on the UI thread only if an activity is still attached.
	 */
	private void updateSpeedUIByCurrentSpeed()
	{
		new Thread(() -> {

			MediaPlayer player = mService.getMediaPlayer();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && player!=null)
			{
				float currSpeed = player.getPlaybackParams().getSpeed();
				Activity parentActivity = getActivity();

				if(parentActivity!=null)
					parentActivity.runOnUiThread(() -> playerSpeedSelector.updateByNewSpeed(currSpeed));
				else
					Log.e(TAG, "No parent activity available to use for update player speed UI");
			}

		}).start();
	}

	private void initViews(View view) {

		masechtName = view.findViewById(R.id.masechtName);
		magidName = view.findViewById(R.id.magidName);

		playBtn = view.findViewById(R.id.playBtn);

		ImageView closeBtn = view.findViewById(R.id.closeBtn);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeBtnClicked();
			}
		});

		saveToDiskBtn = view.findViewById(R.id.downloadBtn);
		saveToDiskBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				saveToDiskBtnClicked();

			}
		});

		playerProgress = view.findViewById(R.id.playerProgress);
		// Stays disabled until handlePlayerPlaying enables it, so it cannot be dragged before a
		// source is prepared.
		playerProgress.setEnabled(false);
		playerProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				Log.d(TAG, "Playback progress changed to " + progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "Playback manual change started");
				// Pauses the tick loop while the user drags, so it cannot move the thumb back
				// under their finger.
				stopPlayerTimerUpdates();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				Log.d(TAG, "Playback manual change stopped");

				// Seek bar units are seconds, so progress 90 seeks to 90000 ms. The seek runs on
				// the background thread, and ticking resumes when the service reports
				// onSeekComplete.
				if(bgHandler!=null)
				{
					bgHandler.post(() -> {
						Log.d(TAG, "Handle seek on background");
						MediaPlayer player = mService.getMediaPlayer();
						if(player!=null)
							player.seekTo(seekBar.getProgress() * 1000);
						else
						{
							Log.e(TAG, "No media player to set new position by new progress");
							if(uiHandler!=null)
								uiHandler.post(() -> cleanupPlayerProgressRelated());
						}
					});
				}

			}
		});

		// The preference stores the skip amount as a string with "30" as its default. If it cannot
		// be parsed, both the number and the label fall back to 30.
		final String skipForwardDefaultAmount = "30";
		int defSkipAmountSeconds = Integer.parseInt(skipForwardDefaultAmount);
		String usrAmount = PreferenceManager.getDefaultSharedPreferences(getContext()).
				getString(getString(R.string.settings_audio_lesson_custom_skip_value_key), skipForwardDefaultAmount);

		try
		{
			defSkipAmountSeconds = Integer.parseInt(usrAmount);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not parse user preferred value for audio skip amount due to: " + e + ", go by default");
			usrAmount = skipForwardDefaultAmount;
		}

		TextView forwardAmountBtn = view.findViewById(R.id.forwardAmountTV);
		forwardAmountBtn.setText(usrAmount);

		// A final copy so both lambdas can capture the amount; the same amount is used forward and
		// backward.
		final int finalDefSkipAmountSeconds = defSkipAmountSeconds;
		skipForwardByBtn = view.findViewById(R.id.forwardBtn);
		skipForwardByBtn.setOnClickListener(view1 -> skipForwardBy(finalDefSkipAmountSeconds));

		TextView backwardAmountBtn = view.findViewById(R.id.backwardAmountTV);
		backwardAmountBtn.setText(usrAmount);


		returnBackwardByBtn = view.findViewById(R.id.backwardBtn);
		returnBackwardByBtn.setOnClickListener(view1 -> returnBackwardBy(finalDefSkipAmountSeconds));

		currTime = view.findViewById(R.id.currTime);
		totalTime = view.findViewById(R.id.totalTime);

		playerSpeedSelector = view.findViewById(R.id.frag_player_speed_selector);

		// hide speed selector on unsupported APIs
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			playerSpeedSelector.setVisibility(View.INVISIBLE);

		showAndHideButton = view.findViewById(R.id.playerShowHideButton);

		// The tag stores the button's current drawable id and acts as its state: hide_player means
		// the player is expanded.
		if(!talmudPageShown) {
			showAndHideButton.setVisibility(View.GONE);
		}
		else
		{
			showAndHideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showHideBtnClicked();
				}
			});

			showAndHideButton.setTag(R.drawable.hide_player);
		}

		showGmaraButton = view.findViewById(R.id.frag_player_gmara_btn);
		// Hidden until playback starts; handlePlayerPlaying shows it.
		showGmaraButton.setVisibility(View.GONE);
		showGmaraButton.setOnClickListener(view1 -> {

			if(mListener!=null)
				mListener.onShasButtonClicked();
			else
				Log.w(TAG, "No listener to notify about Gmara button clicked");
		});

		shareLessonBtn = view.findViewById(R.id.frag_player_share);
		shareLessonBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				if(mListener!=null && getActivity() != null)
				{
					// Builds the share link from the same ids used to build the playback URL.
					String link = ((DYApp) getActivity().getApplication()).getLessonMP3Link(currLesson.magidShiorId, currMasecht._id, currPageZeroBased);
					mListener.onShareAudioLessonClicked(link);
				}
			}
		});

		// Skip and speed controls start hidden and appear only once playback is running.
		hidePlaybackRelatedBtns();
	}

	private void stopPlayerTimerUpdates()
	{
		Log.d(TAG, "Was asked to stop time update");
		if(uiHandler!=null)
			uiHandler.removeCallbacks(updatePlayerTimeTask);
		else
			Log.e(TAG, "Cannot stop with invalid main handler");
	}

	/**
	 * Removing before posting keeps only one tick loop alive; two loops would advance the time
	 * twice as fast.
	 */
	private void restartPlayerTimeUpdates()
	{
		Log.d(TAG, "Was asked to reset time update");
		if(uiHandler!= null)
		{
			uiHandler.removeCallbacks(updatePlayerTimeTask);
			uiHandler.post(updatePlayerTimeTask);
		}
		else
			Log.e(TAG, "Cannot restart with invalid main handler");
	}

	/**
	 * Resets the estimate, the label and the bar to zero. The next tick rewrites the label in the
	 * HH:MM:SS form.
	 */
	private void cleanupPlayerProgressRelated()
	{
		currentPlaybackDurationMSec = 0L;
		currTime.setText("00:00");
		playerProgress.setProgress(0);
	}

	private void showPlaybackRelatedBtns()
	{
		skipForwardByBtn.setVisibility(View.VISIBLE);
		returnBackwardByBtn.setVisibility(View.VISIBLE);

		// Same API 23 limit that keeps the speed selector hidden at setup.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			playerSpeedSelector.setVisibility(View.VISIBLE);
	}

	private void hidePlaybackRelatedBtns()
	{
		skipForwardByBtn.setVisibility(View.INVISIBLE);
		returnBackwardByBtn.setVisibility(View.INVISIBLE);
		playerSpeedSelector.setVisibility(View.INVISIBLE);
	}

	/**
	 * Runs on the background thread and seeks only if the target fits inside the track. For
	 * example, at 100 s in a 110 s track a 30 s skip would reach 130 s, so nothing happens.
	 */
	private void skipForwardBy(int seconds)
	{
		if(mService!=null)
		{
			MediaPlayer player = mService.getMediaPlayer();
			if(player!=null)
			{
				bgHandler.post(() -> {
					Log.d(TAG, "Querying player current time in background to update time forward");
					int currTime = player.getCurrentPosition();
					Log.d(TAG, "About to seek forward by calculation");
					if(currTime + seconds * 1000 <= player.getDuration()) {
						player.seekTo(currTime + seconds * 1000);
					}
				});
			}
		}
	}

	/**
	 * Clamps to the start: at 20 s a 30 s step back seeks to 0, while at 50 s it seeks to 20 s.
	 */
	private void returnBackwardBy(int seconds)
	{
		if(mService!=null)
		{
			MediaPlayer player = mService.getMediaPlayer();
			if(player!=null)
			{
				bgHandler.post(() -> {
					Log.d(TAG, "Querying player current time in background to update time backward");
					int currTime = player.getCurrentPosition();
					Log.d(TAG, "About to seek backward by calculation");
					if(currTime <= seconds * 1000)
						player.seekTo(0);
					else
						player.seekTo(currTime - seconds * 1000);
				});
			}
		}
	}

	private void showPlayerData() {

		if(currMasecht!=null && currLesson!=null && getContext()!=null)
		{
			// Compares against the legacy Hebrew ("iw") and Yiddish ("ji") codes as Locale itself
			// reports them.
			boolean isHebLang = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) || Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());

			// Hebrew users see the page as a letter from GmaraUtils, and others see it as a
			// number, both for page index + 2.
			String displayMasecht = isHebLang ?
					String.format("%s %s %s %s", getString(R.string.masehet), getFixedMasehetHebName(), getString(R.string.page), GmaraUtils.getLetterFromNumber(currPageZeroBased + 2)) :
					String.format("%s %s %s %d", getString(R.string.masehet), getFixedMasehetEnName(), getString(R.string.page), currPageZeroBased + 2);

			masechtName.setText(displayMasecht);
			magidName.setText(currLesson.magidShior);
		}
	}

	/**
	 * shouldFix holds only for _id 36 when the shown page is 23 or more. That range is split into
	 * labels: pages 23–24, page 25, pages 26–33 and pages 34–37, with an empty name from page 38
	 * on. For example, index 21 is page 23 and gets the first label.
	 */
	private String getFixedMasehetHebName()
	{
		if(currMasecht!=null)
		{
			int fixedPage = currPageZeroBased + 2;

			boolean shouldFix = currMasecht._id >= 36 && !(currMasecht._id == 36 && fixedPage < 23) && currMasecht._id < 37;

			if(shouldFix)
			{
				if(fixedPage < 25)
					return "מעילה (קינים)";
				else if(fixedPage == 25)
					return "מעילה (קינים-תמיד)";
				else if(fixedPage < 34)
					return "מעילה (תמיד)";
				else if(fixedPage < 38)
					return "מעילה (מידות)";
				else
					return "";
			}

			return currMasecht.name;
		}

		return "";
	}

	/**
	 * Applies the same _id and page rules as the Hebrew variant, with English labels for the same
	 * page ranges.
	 */
	private String getFixedMasehetEnName()
	{
		if(currMasecht!=null)
		{
			int fixedPage = currPageZeroBased + 2;

			boolean shouldFix = currMasecht._id >= 36 && !(currMasecht._id == 36 && fixedPage < 23) && currMasecht._id < 37;

			if(shouldFix)
			{
				if(fixedPage < 25)
					return "Meilah (Kinim)";
				else if(fixedPage == 25)
					return "Meilah (Kinim-Tamid)";
				else if(fixedPage < 34)
					return "Meilah (Tamid)";
				else if(fixedPage < 38)
					return "Meilah (Midot)";
				else
					return "";
			}

			return currMasecht.EnglishName;
		}
		return "";
	}

	/**
	 * Playback is stopped in the service before the listener is asked to close the player.
	 */
	private void closeBtnClicked()
	{
		if(mService!=null)
			mService.stopMediaPlayer();

		if(mListener!=null) {
			mListener.playerShouldGetClosed();
		}
	}

	/**
	 * Slides the whole fragment view down by the collapsed-height dimension, or back to 0, over
	 * 700 ms. The button's icon and tag switch only when the animation ends, so the next click
	 * reads the new state.
	 */
	private void showHideBtnClicked() {

		if(showAndHideButton.getTag().equals(R.drawable.hide_player)) {
			// hide
			float shiftPixels = getResources().getDimension(R.dimen.audioPlayerWithoutTabHeight);
			ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), View.TRANSLATION_Y, shiftPixels);
			animator.setDuration(700).addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {

					showAndHideButton.setImageResource(R.drawable.show_player);
					showAndHideButton.setTag(R.drawable.show_player);

					if(mListener!=null)
						mListener.onAudioPlayerShrank();
				}
			});
			animator.start();
		}
		else {
			// show
			ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), View.TRANSLATION_Y, 0);
			animator.setDuration(700).addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {

					showAndHideButton.setImageResource(R.drawable.hide_player);
					showAndHideButton.setTag(R.drawable.hide_player);

					if(mListener!=null)
						mListener.onAudioPlayerExpended();

				}
			});
			animator.start();
		}
	}

	/**
	 * Collapses only when visible and expanded, and unlike the button path it does not notify the
	 * listener.
	 */
	public void shrinkIfShownNoCallback() {

		if(isVisible() && showAndHideButton.getTag().equals(R.drawable.hide_player)) {
			// hide
			float shiftPixels = getResources().getDimension(R.dimen.audioPlayerWithoutTabHeight);
			ObjectAnimator animator = ObjectAnimator.ofFloat(getView(), View.TRANSLATION_Y, shiftPixels);
			animator.setDuration(700).addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {

					showAndHideButton.setImageResource(R.drawable.show_player);
					showAndHideButton.setTag(R.drawable.show_player);
				}
			});
			animator.start();
		}
	}

	/**
	 * Deleting resets the button to the save icon at once; saving goes through the size check
	 * first.
	 */
	private void saveToDiskBtnClicked()
	{
		if(lessonIsSavedOnDisk)
		{
			if(getActivity() instanceof BasePlayerCustomerActivity)
			{
				deleteLesson();
				saveToDiskBtn.setImageResource(R.drawable.ic_save);
				lessonIsSavedOnDisk = false;
			}
			else
				Log.d(TAG, "No activity to handle lesson delete");
		}
		else
			handleSavingShownLessonRequested();

	}

	/**
	 * Shows the activity's progress indicator, then reuses the cached link or builds one from the
	 * app. Any failure to get a valid link ends in handleError.
	 */
	private void handleSavingShownLessonRequested()
	{
		if(getActivity() instanceof BasePlayerCustomerActivity)
		{
			BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) getActivity();

			if(customerActivity.getDownloadProgressIndicator()!=null)
				customerActivity.getDownloadProgressIndicator().setVisibility(View.VISIBLE);

			if(isCurrentMP3LinkValid())
				checkCurrentLinkHoldsContent();
			else if(getActivity() != null && getActivity().getApplication() instanceof DYApp)
			{
				if(currLesson != null && currMasecht!=null)
				{
					mp3url = ((DYApp) getActivity().getApplication()).getLessonMP3Link(currLesson.magidShiorId, currMasecht._id, currPageZeroBased);

					if(isCurrentMP3LinkValid())
						checkCurrentLinkHoldsContent();
					else
						handleError();
				}
				else
					handleError();
			}
			else
				handleError();
		}
		else
		{
			Log.d(TAG, "No activity to handle lesson saving");
			handleError();
		}
	}

	private void checkCurrentLinkHoldsContent()
	{
		// Links containing this substring skip the HEAD size check and count as valid right away.
		if(mp3url.contains("lakewoodafyomi"))
			onLessonLinkHoldsContentBGCallback();
		else if(getActivity() instanceof BasePlayerCustomerActivity)
		{
			OkHttpClient client = ((BasePlayerCustomerActivity) getActivity()).getOkHttpClient();
			if(client != null)
			{
				Log.d(TAG, "Querying lesson url header to know if truly has content");
				// A HEAD request fetches only the headers, which is enough to read Content-Length
				// without downloading the file.
				Request request = new Request.Builder().url(mp3url).head().build();
				Call call = client.newCall(request);

				try {
					call.enqueue(new Callback() {
						@Override
						public void onFailure(Call call, IOException e) {
							Log.w(TAG, "lesson url failed with exception " + e);
							onLessonLinkHasNoValidContentBGCallback();
						}

						@Override
						public void onResponse(Call call, Response response) throws IOException {
							if (response.isSuccessful())
							{
								String lengthheader = response.header("Content-Length");

								try
								{
									// A missing header passes null here, which throws
									// NumberFormatException and is treated as invalid content.
									int lengthInNumber = Integer.parseInt(lengthheader);

									if(lengthInNumber > ONE_MB_AS_BYTES)
										onLessonLinkHoldsContentBGCallback();
									else
									{
										Log.w(TAG, "content length not satisfying, got: " + lengthheader);
										onLessonLinkHasNoValidContentBGCallback();
									}
								}
								catch (Exception e)
								{
									Log.w(TAG, "Could not get numeric data out of content length");
									onLessonLinkHasNoValidContentBGCallback();
								}
							}
							else
							{
								Log.w(TAG, "lesson url failed with code " + response.code());
								onLessonLinkHasNoValidContentBGCallback();
							}
						}
					});
				}
				catch (Exception e)
				{
					Log.d(TAG, "Got exception while heading lesson url of " + e);
					onLessonLinkHasNoValidContentBGCallback();
				}
			}
		}
	}

	/**
	 * OkHttp calls back on its own thread, so the UI work is posted to the main looper and skipped
	 * if the activity is gone or finishing.
	 */
	private void onLessonLinkHasNoValidContentBGCallback()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				Activity currAct = getActivity();
				if(currAct instanceof BasePlayerCustomerActivity && !currAct.isFinishing())
				{
					BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) currAct;

					if(customerActivity.getDownloadProgressIndicator()!=null)
						customerActivity.getDownloadProgressIndicator().setVisibility(View.GONE);

					handleError();
				}
			}
		});
	}

	private void onLessonLinkHoldsContentBGCallback()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {

				Activity currAct = getActivity();
				if(currAct instanceof BasePlayerCustomerActivity && !currAct.isFinishing())
				{
					BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) currAct;

					if(customerActivity.getDownloadProgressIndicator()!=null)
						customerActivity.getDownloadProgressIndicator().setVisibility(View.GONE);

					downloadLesson();
				}
			}
		});
	}

	/**
	 * Hides the save button while the listener performs the actual download;
	 * setSavedStateForLesson later shows it as delete.
	 */
	private void downloadLesson()
	{
		Log.d(TAG, "Download confirmed on current net - use listener to handle download");

		if(mListener!=null)
		{
			setLessonShownCurrentlyBeingSaved();
			mListener.startAudioLessonDownload(mp3url, currLesson, currPageZeroBased);
		}
	}

	/**
	 * Clears the progress display and stops the player if it is playing before the activity
	 * removes the stored file.
	 */
	private void deleteLesson()
	{
		cleanupPlayerProgressRelated();
		if(mService.isPrepared && mService.isPlaying())
			mService.stopMediaPlayer();

		((BasePlayerCustomerActivity) getActivity()).deleteLesson(currLesson.magidShiorId, currLesson.masechtId, currPageZeroBased);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The selector reports speed choices only between onStart and onStop.
		playerSpeedSelector.setCallback(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		playerSpeedSelector.setCallback(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Blocks the background reset task from posting UI work before the handlers are torn down.
		shouldSetUI.set(false);

		uiHandler.removeCallbacks(updatePlayerTimeTask);
		uiHandler = null;

		// Drops queued seeks and position reads, then ends the background thread.
		bgHandler.removeCallbacksAndMessages(null);
		bgHandler.getLooper().quit();
		bgHandler = null;
	}

	/**
	 * Acts only when the finished download matches the lesson this fragment is showing.
	 */
	public void setSavedStateForLesson(int magidShiorId, int masechtId, int page)
	{
		if(currLesson.magidShiorId == magidShiorId && currLesson.masechtId == masechtId && currPageZeroBased == page)
			setLessonShownBeenSavedState();
	}

	/**
	 * Changes only the fields; the views are not refreshed here.
	 */
	public void setLesson(MashechtotRow masecht, Lesson lesson, int page)
	{
		currMasecht = masecht;
		currLesson = lesson;
		currPageZeroBased = page;
	}

	/**
	 * Starts a following lesson from the beginning: it resets progress, redraws the title and
	 * begins playback.
	 */
	public void autoPlayNewLesson(MashechtotRow row, Lesson lesson, int page)
	{
		predefinedPlayerPos = 0; // because this is autoplay!
		currMasecht = row;
		currLesson = lesson;
		currPageZeroBased = page;

		cleanupPlayerProgressRelated();
		showPlayerData();
		startPlayback();
	}

	/**
	 * Resumes the service if it is already prepared with this lesson. Otherwise a masechtId of 0
	 * is filled from the masecht, a file stored on disk is preferred, and only then is a remote
	 * link used or built.
	 */
	private void startPlayback()
	{
		if(mService.isPrepared && isServiceInitializedToCurrMasecht())
		{
			mService.startMediaPlayer();
		}
		else if(currLesson!=null)
		{
			if(currLesson.masechtId == 0)
				currLesson.masechtId = currMasecht._id;

			Log.d(TAG, "try and get the file from disk first!");

			if(getActivity() instanceof BasePlayerCustomerActivity) // file may be on disk
			{
				BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) getActivity();

				Uri uri = customerActivity.getLessonSourceUri(currLesson.magidShiorId, currLesson.masechtId, currPageZeroBased);
				if(uri!=null)
				{
					setPlayerSourceAndPrepare(uri);
					return;
				}
			}

			// no file on disk - get it over the net
			Activity currActivity = getActivity();

			if(currActivity instanceof LessonsFragment) // tell user to wait
			{
				((LessonsFragment) currActivity).showWaitingIndicator();
			}

			// no saved sheur - play over url
			// validate we have a link
			if(isCurrentMP3LinkValid())
			{
				setPlayerSourceAndPrepare(Uri.parse(mp3url));
			}
			else if(currActivity != null && currActivity.getApplication() instanceof DYApp && currMasecht!=null)
			{
				mp3url = ((DYApp) currActivity.getApplication()).getLessonMP3Link(currLesson.magidShiorId, currMasecht._id, currPageZeroBased);
				if(isCurrentMP3LinkValid())
				{
					setPlayerSourceAndPrepare(Uri.parse(mp3url));
				}
				else
					handleError();
			}
			else
				handleError();
		}
	}

	/**
	 * Accepts a link only if, ignoring case, it contains both "mp3" and "http".
	 */
	private boolean isCurrentMP3LinkValid()
	{
		return mp3url!=null && mp3url.toLowerCase().contains("mp3") && mp3url.toLowerCase().contains("http");
	}

	/**
	 * Hides both waiting indicators and shows an error dialog whose button closes the player and
	 * stops playback.
	 */
	private void handleError() {

		hideProgressLoadingDialog();

		if(getActivity() != null)
		{
			if(getActivity() instanceof BasePlayerCustomerActivity)
			{
				BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) getActivity();

				if(customerActivity.getDownloadProgressIndicator()!=null)
					customerActivity.getDownloadProgressIndicator().setVisibility(View.GONE);
			}

			String msg = getActivity().getString(R.string.error_lesson_not_found);

			DYApp.showErrorDialog(msg, getActivity(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					closeBtnClicked();
				}
			});

		}
		else
		{
			Log.e(TAG, "Got error while player fragment is detached");
		}
	}

	/**
	 * The service receives the start position and the selector's current speed so playback begins
	 * where and how the UI expects.
	 */
	private void setPlayerSourceAndPrepare(Uri uri)
	{
		if(uri != null)
		{
			mService.setClient(this);

			Log.d(TAG, "About to init service player with pos " + predefinedPlayerPos);
			mService.initializePlayer(uri, currMasecht, currLesson, currPageZeroBased, predefinedPlayerPos, playerSpeedSelector.getCurrentSpeedFactor());
		}
		else
		{
			handleError();
		}
	}

	private void hideProgressLoadingDialog()
	{
		Activity currActivity = getActivity();

		if(currActivity instanceof BasePlayerCustomerActivity)
		{
			BasePlayerCustomerActivity customerActivity = (BasePlayerCustomerActivity) currActivity;

			customerActivity.dismissWaitingIndicator();
		}
	}

	@Override
	public void onCompletion() {

		Log.d(TAG, "Current lesson playback ended, notify back");

		// Reuses the stop handling to reset the controls before the listener may move on to
		// another lesson.
		onPlayerStopped(-1);
		mp3url = null;

		if(mListener!=null)
			mListener.onCurrentPlaybackEnded();
		else
			Log.w(TAG, "No listener to notify to");
	}

	// -------------------------------------------------- wait for loading dialog response
	@Override
	public void onLoadingCanceled() {
	}

	private View.OnClickListener pauseClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Pauses only when the service is playing this fragment's lesson, so a tap cannot
			// pause a different lesson.
			if(mService.isPlaying() && isServiceInitializedToCurrMasecht())
			{
				mService.pauseMediaPlayer();
				stopTimer();
			}
		}

	};

	private View.OnClickListener playClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startPlayback();
		}
	};

	public boolean isSessionOn()
	{
		// True while the service is playing or holds a prepared source, even a paused one.
		return mService!=null && (mService.isPlaying() || mService.isPrepared);
	}

	private void stopTimer()
	{
		// Switches the button back to play and halts the tick loop; used by both pause paths.
		handlePlayerNotPlaying();
		stopPlayerTimerUpdates();
	}

	@Override
	public void onSeekComplete(long lastSeekPoint) {
		// compensate time display
		currentPlaybackDurationMSec = lastSeekPoint;
		restartPlayerTimeUpdates();
	}

	private void handlePlayerPlaying()
	{
		playBtn.setImageDrawable(pauseDrawable);
		// The same button toggles by swapping its listener between play and pause.
		playBtn.setOnClickListener(pauseClickListener);

		playerProgress.setEnabled(true);
		showPlaybackRelatedBtns();

		showGmaraButton.setVisibility(View.VISIBLE);
	}

	private void handlePlayerNotPlaying() {

		playBtn.setImageDrawable(playDrawable);
		playBtn.setOnClickListener(playClickListener);

		hidePlaybackRelatedBtns();

		showGmaraButton.setVisibility(View.GONE);
	}

	// MARK: service callbacks
	@Override
	public void onPlayerStarted() {

		Log.d(TAG, "Inside onPlayerStarted");
		// Stops any old tick loop, then reads the true position on the background thread before
		// the UI is switched to playing.
		stopPlayerTimerUpdates();

		if(bgHandler!=null)
			bgHandler.post(resetPlayerCurrentTimeAndSetUITask);
	}

	/**
	 * Runs on the main thread after the position has been resynced; its last step starts the
	 * single tick loop.
	 */
	private void setUIByPlayerSet()
	{
		hideProgressLoadingDialog();
		updateSpeedUIByCurrentSpeed();
		showPlaybackRelatedBtns();
		handlePlayerPlaying();

		restartPlayerTimeUpdates();
	}

	@Override
	public void onError() {

		// The error dialog is shown after a 500 ms delay. Once the fragment is destroyed and
		// uiHandler is null, a toast is shown instead.
		if(uiHandler!=null)
			uiHandler.postDelayed(this::handleError, 500);
		else
		{
			Context context = getContext();
			if(context!=null)
				Toast.makeText(context, R.string.general_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPlayerPaused() {

		stopTimer();

	}

	@Override
	public void onPlayerStopped(int pos) {
		// The position argument is not used; the seek bar is disabled until playback starts again.
		hidePlaybackRelatedBtns();
		stopTimer();
		playerProgress.setEnabled(false);
	}

	@Override
	public void onPrepared() {

		Log.d(TAG, "Inside onPrepared");

		hideProgressLoadingDialog();

		playerSpeedSelector.prepare();

		MediaPlayer player = mService.getMediaPlayer();

		if(player!=null)
		{
			try
			{
				// Whole seconds: a 3725400 ms track gives 3725, which becomes the seek bar
				// maximum.
				playbackTotalDurationSec = player.getDuration() / 1000;
				playerProgress.setMax(playbackTotalDurationSec);
				cleanupPlayerProgressRelated();

				Log.d(TAG, "Duration(sec.): " + playbackTotalDurationSec);

				// The calendar is set to a zero time, the duration is added and only the time
				// fields are formatted, so 3725 s shows as 01:02:05; KK counts hours from 0 to 11.
				timeFormat = new SimpleDateFormat("KK:mm:ss", Locale.US);
				Calendar cal = Calendar.getInstance();
				cal.set(0, 0, 0, 0, 0, 0);
				cal.add(Calendar.SECOND, playbackTotalDurationSec);
				totalTime.setText(timeFormat.format(cal.getTime()));

				if(playerProgress.getProgress() > 0)
				{
					Log.d(TAG, "Started with non-zero progress so forward");
					player.seekTo(playerProgress.getProgress() * 1000);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Could not set player's time related views due to " + e);
			}
		}
	}

	@Override
	public void onPreparing() {
		Log.d(TAG, "Inside onPreparing");

		Activity currActivity = getActivity();
		// Shows the waiting indicator while the service is preparing the source.
		if(currActivity instanceof  LessonsFragment)
			((LessonsFragment) currActivity).showWaitingIndicator();
	}

	@Override
	public void onSpeedFactorSelected(float speedFactor) {

		Log.d(TAG, "Use wants to change player speed into: " + speedFactor);

		// The new speed is forwarded only when the service and its player both exist; otherwise it
		// is just logged.
		if(mService!=null)
		{
			if(mService.getMediaPlayer()!=null)
			{
				mService.updateSpeed(speedFactor);
			}
			else
				Log.e(TAG, "No media player to work with");
		}
		else
			Log.e(TAG, "Current media sevice is off");
	}
}
