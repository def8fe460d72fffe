/*
 * Keeps the custom controls inside an ExoPlayer PlayerView in step with the current lesson. init
 * must run first: it looks up the views, redraws the share icon and fills the speed spinner. bind
 * then runs on the main thread only; it stores the lesson, wires the buttons to a weakly held
 * Listener, and refreshes the speed, the seek labels and the title. The save/delete button moves
 * between three states: not saved, being saved (animated, with no click handler) and saved.
 * resetByRelevantState picks the state from the saved-lesson database row and an in-memory
 * download flag.
 */
package com.quatatra.dafyomi.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.MashechtotRow;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.data.VideoLessonDetails;
import com.quatatra.dafyomi.utils.GmaraUtils;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class VideoControllerViewsHolder {
    private static final String TAG = VideoControllerViewsHolder.class.getSimpleName();
    private Spinner playerSpeedSelector;
    private TextView lessonDetailedTitle;
    private ImageView shareBtn;
    private ImageView goToShasBtn;
    private ImageView stopBtn;
    private TextView forwardAmountTV;
    private TextView backwardAmountTV;
    private ImageView saveDeleteBtn;

    /**
     * Held weakly so the view click handlers do not keep the listener alive. Every handler checks
     * both the reference and its referent, so events that arrive after the listener is gone are
     * dropped.
     */
    private WeakReference<Listener> listenerWeakRef;
    private VideoLessonDetails videoLessonDetails;

    /**
     * Set when a save click is handled and cleared by the saved and not-saved states. It lets
     * resetByRelevantState keep the download animation while no pending database row exists yet.
     */
    private boolean isLessonDownloadBeingRequested;

    public void init(PlayerView playerView){
        saveDeleteBtn = playerView.findViewById(R.id.custom_video_player_controller_save_or_delete_btn);
        lessonDetailedTitle = playerView.findViewById(R.id.custom_video_player_controller_lesson_title);
        shareBtn = playerView.findViewById(R.id.custom_video_player_controller_share_btn);
        goToShasBtn = playerView.findViewById(R.id.custom_video_player_controller_go_shas_button);
        forwardAmountTV = playerView.findViewById(R.id.custom_video_player_controller_forward_amount);
        backwardAmountTV = playerView.findViewById(R.id.custom_video_player_controller_backward_amount);
        stopBtn = playerView.findViewById(R.id.custom_video_player_controller_stop);
        isLessonDownloadBeingRequested = false;
        // Uses shareBtn, so it must come after that view is looked up.
        whitenShareButtonImage();
        initPlayerSpeedSelector(playerView);
    }

    private void whitenShareButtonImage(){
        Bitmap bm = BitmapFactory.decodeResource(shareBtn.getResources(), android.R.drawable.ic_menu_share);
        // A decoded resource bitmap can be immutable, and a Canvas can only draw into a mutable
        // one, so a mutable copy is made first.
        Bitmap mutableBitmap = bm.copy(bm.getConfig(), true);
        int color = Color.WHITE;
        Paint paint = new Paint();
        // The multiply colour is white and the add colour is 0. The copy is then drawn onto itself
        // through this filter before being set on the button.
        ColorFilter filter = new LightingColorFilter(color, 0);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(mutableBitmap, 0, 0, paint);
        shareBtn.setImageBitmap(mutableBitmap);
    }
    
    private void initPlayerSpeedSelector(PlayerView playerView) {
        playerSpeedSelector = playerView.findViewById(R.id.custom_video_player_controller_speed_selector);
        // The selected position goes straight to onSpeedFactorSelected, and the selection is
        // restored from getSpeedFactorIndex. The order of player_speed_list must therefore match
        // those indices.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                playerSpeedSelector.getContext(),
                R.array.player_speed_list,
                R.layout.spinner_centrelized_text_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playerSpeedSelector.setAdapter(adapter);
    }

    public void bind(VideoLessonDetails videoLessonDetails, int seekAmount, boolean isStopButtonVisible, Listener listener) {
        if (isStopButtonVisible){
            stopBtn.setVisibility(View.VISIBLE);
        } else {
            stopBtn.setVisibility(View.GONE);
        }

        // myLooper() is null on a thread without a looper, hence the null check. On any other
        // thread only the stop visibility above is applied, and the lesson, listener and views
        // keep their old state.
        Looper looper = Looper.myLooper();
        if (looper != null && looper.equals(Looper.getMainLooper())){
            this.videoLessonDetails = videoLessonDetails;
            // The listener is wired before the spinner selection is set, so a selection change
            // caused by updatePlayerSpeedRelated can reach the new listener through
            // onItemSelected.
            setListener(listener);
            updatePlayerSpeedRelated();
            updateSeekRelated(seekAmount);
            updateLessonTitleState();
        } else {
            Log.e(TAG, "can update ui only on main thread");
        }
    }

    private void setListener(Listener listener){
        // Each bind replaces the previous reference and handlers, so an earlier listener stops
        // receiving events.
        this.listenerWeakRef = new WeakReference<>(listener);
        playerSpeedSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (listenerWeakRef != null){
                    Listener weakListener = listenerWeakRef.get();
                    if (weakListener != null){
                        Log.d(TAG, "Notify speed factor selection event to listener");
                        weakListener.onSpeedFactorSelected(position);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.d(TAG, "User canceled the speed factor selection");
            }
        });
        shareBtn.setOnClickListener(currentView -> {
            if (listenerWeakRef != null){
                Listener weakListener = listenerWeakRef.get();
                if (weakListener != null){
                    Log.d(TAG, "Notify share event to listener");
                    weakListener.onShareButtonClicked();
                }
            }
        });

        goToShasBtn.setOnClickListener(currentView -> {
            if (listenerWeakRef != null){
                Listener weakListener = listenerWeakRef.get();
                if (weakListener != null){
                    Log.d(TAG, "Notify go to shas clicked event to listener");
                    weakListener.onGoToShasClicked();
                }
            }
        });

        stopBtn.setOnClickListener(currentView -> {
            if (listenerWeakRef != null){
                Listener weakListener = listenerWeakRef.get();
                if (weakListener != null){
                    Log.d(TAG, "Notify stop clicked event to listener");
                    weakListener.onStopClicked();
                }
            }
        });
    }

    private void updateLessonTitleState(){
        if (lessonDetailedTitle == null){
            return;
        }

        // "iw" and "ji" are the older Hebrew and Yiddish codes. Comparing against new
        // Locale(...).getLanguage() matches the form Locale normalises them to, and either
        // language picks the Hebrew name.
        boolean isHebrew = Locale.getDefault().getLanguage().equals(new Locale("iw").getLanguage()) ||
                Locale.getDefault().getLanguage().equals(new Locale("ji").getLanguage());
        String fullName = isHebrew ? getFixedMasehetHebName() : getFixedMasehetEnName();
        Context context = lessonDetailedTitle.getContext();

        // The title has two lines: tractate and page on the first, magid on the second. The page
        // is zeroBasedPageNum + 2, so zeroBasedPageNum 0 is shown as
        // GmaraUtils.getLetterFromNumber(2).
        String lessonTitle = String.format("%s %s %s %s\n%s",
                context.getString(R.string.masehet),
                fullName,
                context.getString(R.string.page),
                GmaraUtils.getLetterFromNumber(videoLessonDetails.zeroBasedPageNum + 2),
                videoLessonDetails.magid);
        lessonDetailedTitle.setText(lessonTitle);
    }

    /** Meilah's pages also hold Kinim, Tamid and Midot, hence its full name differs according to page. */
    private String getFixedMasehetHebName(){
        if (videoLessonDetails == null){
            return "";
        }
         String name = videoLessonDetails.masechet;
         // The ranges use the page number as shown. For zeroBasedPageNum 22 the page is 24, which
         // gives Kinim. For 31 the page is 33, which gives Tamid. For 36 the page is 38, which
         // matches no branch and keeps the plain name, as do pages below 23.
         if (name.equals("מעילה")){
             int masechetHebPageNumber = (videoLessonDetails.zeroBasedPageNum + 2);
             if (masechetHebPageNumber < 23){
                 // do nothing
             } else if (masechetHebPageNumber < 26) {
                 name = "מעילה (קינים)";
             } else if (masechetHebPageNumber < 34){
                 name = "מעילה (תמיד)";
             } else if (masechetHebPageNumber < 38){
                 name = "מעילה (מידות)";
             }
         }
        return name;
    }

    /** Meilah's pages also hold Kinim, Tamid and Midot, hence its full name differs according to page. */
    private String getFixedMasehetEnName(){
        if (videoLessonDetails == null){
            return "";
        }

        // masechetId is one-based and DYApp.get takes a zero-based index, so id 5 reads row 4. Id
        // 40 is redirected to row 36 instead of 39.
        int masechetNumber = videoLessonDetails.masechetId - 1; // Start counting from zero
         if (masechetNumber == 39){
             Log.d(TAG, "Fix for Nidah");
             masechetNumber = 36;
         }
         MashechtotRow row = DYApp.get(masechetNumber);
         // A missing row gives an empty name, not null, so the title formatting still succeeds.
         String name = row != null ? row.EnglishName : "";
         // The Hebrew tractate name decides, even though the English name came from the table. The
         // page ranges are the same as in the Hebrew variant.
         if (videoLessonDetails.masechet.equals("מעילה")){
             int masechetHebPageNumber = (videoLessonDetails.zeroBasedPageNum + 2);
             if (masechetHebPageNumber < 23){
                 // Do nothing
             } else if (masechetHebPageNumber < 26) {
                 name = "Meilah (Kinim)";
             } else if (masechetHebPageNumber < 34){
                 name = "Meilah (Tamid)";
             } else if (masechetHebPageNumber < 38){
                 name = "Meilah (Midot)";
             }
         }
        return name;
    }

    public void updatePlayerSpeedRelated(){
        // Needs init for the spinner and a prior bind for videoLessonDetails.
        playerSpeedSelector.setSelection(videoLessonDetails.playSpeed.getSpeedFactorIndex());
    }

    public void updateSeekRelated(int seekAmount){
        // Both labels show the same amount; a seekAmount of 10 shows "10" on each.
        forwardAmountTV.setText(String.valueOf(seekAmount));
        backwardAmountTV.setText(String.valueOf(seekAmount));
    }

    public void unbind(){
        removeListener();
    }

    private void removeListener() {
        this.listenerWeakRef = null;
        // The stop and save/delete handlers stay attached, but they read listenerWeakRef, which is
        // now null, so their clicks notify no one.
        playerSpeedSelector.setOnItemSelectedListener(null);
        shareBtn.setOnClickListener(null);
        goToShasBtn.setOnClickListener(null);
    }

    public void setLessonSavedState(){
        isLessonDownloadBeingRequested = false;
        saveDeleteBtn.setImageResource(R.drawable.ic_delete_white);
        // The button keeps the delete icon after the click until one of the state methods runs
        // again.
        saveDeleteBtn.setOnClickListener(view -> {
            if (listenerWeakRef != null){
                Listener weakListener = listenerWeakRef.get();
                if (weakListener != null){
                    Log.d(TAG, "Notify delete lesson event to listener");
                    weakListener.onDeleteClicked();
                }
            }
        });
    }

    public void setLessonNotYetSavedState(){
        isLessonDownloadBeingRequested = false;
        saveDeleteBtn.setImageResource(R.drawable.ic_save_white);
        saveDeleteBtn.setOnClickListener(view -> {
            if (listenerWeakRef != null){
                Listener weakListener = listenerWeakRef.get();
                if (weakListener != null){
                    // The state switches before the listener is notified. That removes the click
                    // handler, so a second tap cannot send another save while the first is in
                    // progress. If the listener is already gone, the button stays unchanged.
                    setLessonCurrentlyBeingSavedState();
                    Log.d(TAG, "Notify save lesson event to listener");
                    weakListener.onSaveClicked();
                }
            }
        });
    }

    private void setLessonCurrentlyBeingSavedState(){
        isLessonDownloadBeingRequested = true;
        saveDeleteBtn.setOnClickListener(null);
        saveDeleteBtn.setImageResource(R.drawable.ic_action_download_animated);
        // The cast relies on ic_action_download_animated being an animation-list drawable; start()
        // begins playing its frames.
        AnimationDrawable animation = (AnimationDrawable) saveDeleteBtn.getDrawable();
        animation.start();
    }

    public void resetByRelevantState(){
        // Guards calls made before init has looked up the button.
        if (saveDeleteBtn == null) {
            return;
        }

        DYApp app = (DYApp) saveDeleteBtn.getContext().getApplicationContext();
        // The saved-lesson lookup runs on every call, on the calling thread.
        SavedLesson lesson = app.getExtraAppDBHelper().getSavedLesson(videoLessonDetails);

        // A finished row wins over the flag. A pending row or a set flag gives the animated state,
        // for example a row with isPending true while the flag is false. Otherwise the lesson is
        // shown as not saved.
        boolean isSaved = lesson != null && !lesson.isPending;
        boolean isBeingSaved = isLessonDownloadBeingRequested || (lesson != null && lesson.isPending);

        if (isSaved){
            setLessonSavedState();
        } else if (isBeingSaved){
            setLessonCurrentlyBeingSavedState();
        } else {
            setLessonNotYetSavedState();
        }
    }

    /**
     * Each callback is invoked from a view handler on the UI thread. selectedSpeedIdx is the
     * spinner position in player_speed_list.
     */
    public interface Listener {
        void onSpeedFactorSelected(int selectedSpeedIdx);
        void onDeleteClicked();
        void onSaveClicked();
        void onShareButtonClicked();
        void onGoToShasClicked();
        void onStopClicked();
    }
}
