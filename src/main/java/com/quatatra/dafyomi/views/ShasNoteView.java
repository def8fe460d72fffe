package com.quatatra.dafyomi.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.R;

/**
 * User movable and clickable note image view. When user click on it, considered as note click.
 * On other way, user may move this view inside the same parent container by long pressing and drag
 * the note around, on the end of dragging it, not considered as note click
 */
public class ShasNoteView extends FrameLayout {

    private static final String TAG = ShasNoteView.class.getSimpleName();
    private ImageView noteImage;
    private Handler mainHandler;
    private boolean onDragMode;
    private Runnable longPressDetectionTask;
    private float lastXDown;
    private float lastYDown;

    public ShasNoteView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context) {
        setBackgroundResource(R.drawable.ic_reg_circle_bg_96_selector);
        noteImage = new ImageView(context);
        noteImage.setImageResource(R.drawable.ic_add_shas_note);
        ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        noteImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        noteImage.setLayoutParams(imageParams);
        addView(noteImage);
        longPressDetectionTask = () -> {
            // Long pressing, turn the drag flag on, after the move,
            // if this flag was dropped by normal DOWN/UP, than the user pressed the circle
            Log.d(TAG, "long press detected so set drag started");
            // This flag is cleared on ACTION_UP or ACTION_CANCEL, which also clear the blue
            // tint and cancel any pending timer.
            onDragMode = true;
            getBackground().setColorFilter(Color.BLUE, PorterDuff.Mode.LIGHTEN);
        };
        mainHandler = new Handler(Looper.getMainLooper());
        lastXDown = -1;
        lastYDown = -1;
    }

    public void update(int shasPage) {
        Context ctx = getContext();
        if (ctx != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            String showNoteKey = ctx.getString(R.string.settings_shas_page_note_key);
            boolean show = prefs.getBoolean(showNoteKey, true);
            if (show) {
                setVisibility(View.VISIBLE);
                String note = DYApp.getShasNote(shasPage);
                if (note != null) {
                    noteImage.setImageResource(R.drawable.ic_edit_shas_note);
                } else {
                    noteImage.setImageResource(R.drawable.ic_add_shas_note);
                }
            } else {
                // Hidden until the setting is turned back on and this method is called again.
                setVisibility(View.GONE);
            }
        } else {
            Log.e(TAG, "No context to update by");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG, "Got ACTION_DOWN");
                mainHandler.postDelayed(longPressDetectionTask, ViewConfiguration.getLongPressTimeout());
                lastXDown = event.getX();
                lastYDown = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d(TAG, "Got ACTION_MOVE");
                if (onDragMode) {
                    Log.d(TAG, "We're in the middle of drag op");
                    // -1 is the marker for "no DOWN seen yet" set in init.
                    if (lastXDown != -1 && lastYDown != -1) {
                        // getX() is relative to this view, which moves along with the finger, so
                        // the offset from the DOWN point gives the step each time. For example,
                        // DOWN at 10 and the event at 15 moves the view 5 px, which puts the
                        // finger back at 10 in view coordinates.
                        float moveX = event.getX() - lastXDown;
                        float moveY = event.getY() - lastYDown;
                        setX(getX() + moveX);
                        setY(getY() + moveY);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "Got ACTION_UP");
                mainHandler.removeCallbacks(longPressDetectionTask);
                if (onDragMode) {
                    Log.d(TAG, "We're on the end of a drag");
                    getBackground().clearColorFilter();
                    onDragMode = false;
                } else {
                    // Execute normal action
                    Log.d(TAG, "User click detected");
                    // super is called so the logging override below is skipped on this path.
                    super.performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                Log.d(TAG, "Got ACTION_CANCEL");
                mainHandler.removeCallbacks(longPressDetectionTask);
                if (onDragMode) {
                    getBackground().clearColorFilter();
                    onDragMode = false;
                }
                break;
        }
        // Always consumes the event, so the later MOVE and UP events keep coming to this view.
        return true;
    }

    /**
     * Executes the click action by calling super.
     */
    @Override
    public boolean performClick() {
        Log.d(TAG, "execute click action by calling super");
        return super.performClick();
    }
}
