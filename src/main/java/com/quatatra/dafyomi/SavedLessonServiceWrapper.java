/*
 * Keeps one process-wide bridge between screens and LessonsLocalDBService: save and delete hand
 * work to that service's static helpers, and the changes it reports by local broadcast are relayed
 * to registered StateListener objects. A register made while no service is connected binds to it
 * and starts listening for those broadcasts. When an unregister leaves the listener list empty,
 * the wrapper unbinds and stops listening. Listeners are held weakly, so registration does not
 * keep them alive, and unregister is the only way to release the binding.
 */
package com.quatatra.dafyomi;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.LessonDetails;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SavedLessonServiceWrapper {
    private static final SavedLessonServiceWrapper SAVED_LESSON_SERVICE_WRAPPER_INST = new SavedLessonServiceWrapper();
    private static final String TAG = SavedLessonServiceWrapper.class.getSimpleName();
    private final SavedLessonServiceConnection savedLessonServiceConnection = new
            SavedLessonServiceConnection();
    /**
     * Weak references, so a registered screen can still be garbage collected. Entries whose
     * referent is gone are skipped when notifying and never matched by unregister, yet they still
     * count toward the size that decides when to unbind.
     */
    private final ArrayList<WeakReference<StateListener>> listenersWeakRef = new
            ArrayList<>();
    /**
     * Set only in onServiceConnected and cleared on disconnect or on the final unregister;
     * register uses its null state to decide whether to bind.
     */
    private LessonsLocalDBService savedLessonDBService;
    /**
     * Lets unregister unbind and drop the receiver only after a register has actually bound.
     */
    private boolean bindServiceCalled = false;
    private final BroadcastReceiver lessonsDBEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Got saved lessons DB event");
            // Missing extras default to -1, so an updated action carrying a reason other than 0 or
            // 1 notifies nobody.
            int reason = intent.getIntExtra("com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_REASON", -1);
            int magidId = intent.getIntExtra("com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_MAGID_ID", -1);
            int masechetId = intent.getIntExtra("com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_MASECHET_ID", -1);
            int currentPage = intent.getIntExtra("com.quatatra.dafyomi.LessonsLocalDBService.EXTRA_CURRENT_PAGE", -1);
            LessonDetails lessonDetails = new LessonDetails(magidId, masechetId, currentPage);
            // The failure action is checked before reason, so a failed download always reports
            // onSavingCanceledOrFailed, whatever reason it carries.
            if ("com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_DOWNLOAD_FAILED".equals(intent.getAction()))
                notifyLessonNotBeingSaved(lessonDetails);
            else if (reason == 0) //lesson added
                notifyLessonSaved(lessonDetails);
            else if (1 == reason) //lesson removed
                notifyLessonDeleted(lessonDetails);
        }
    };

    public static SavedLessonServiceWrapper getInstance() {
        return SAVED_LESSON_SERVICE_WRAPPER_INST;
    }

    private SavedLessonServiceWrapper() {
        //singleton, use getInstance()
    }

    /**
     * The notify methods run on the thread that delivers the local broadcast, which for
     * LocalBroadcastManager is the main thread.
     */
    private void notifyLessonNotBeingSaved(LessonDetails lessonDetails) {
        for (WeakReference<StateListener> aSavedLessonStateListenerWeakRef : listenersWeakRef) {
            StateListener aCast = aSavedLessonStateListenerWeakRef.get();
            if (aCast != null) {
                aCast.onSavingCanceledOrFailed(lessonDetails);
            }
        }
    }

    private void notifyLessonSaved(LessonDetails lessonDetails) {
        for (WeakReference<StateListener> aSavedLessonStateListenerWeakRef : listenersWeakRef) {
            StateListener aCast = aSavedLessonStateListenerWeakRef.get();
            if (aCast != null) {
                aCast.onLessonSaved(lessonDetails);
            }
        }
    }

    private void notifyLessonDeleted(LessonDetails lessonDetails) {
        for (WeakReference<StateListener> aSavedLessonStateListenerWeakRef : listenersWeakRef) {
            StateListener aCast = aSavedLessonStateListenerWeakRef.get();
            if (aCast != null) {
                aCast.onLessonDeleted(lessonDetails);
            }
        }
    }

    public void register(Context context, StateListener stateListener) {
        synchronized (listenersWeakRef) {
            listenersWeakRef.add(new WeakReference<>(stateListener));
        }
        //not connected yet so connect to the service now
        if (null == savedLessonDBService) {
            // Binding completes asynchronously: savedLessonDBService stays null until
            // onServiceConnected runs, so this branch runs again for any register made before
            // then.
            context.bindService(new Intent(context, LessonsLocalDBService.class),
                    savedLessonServiceConnection, Context.BIND_AUTO_CREATE);
            bindServiceCalled = true;

            //register saved lesson broadcast receiver
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            IntentFilter lastVisitedLessonsIntentFilter = new IntentFilter("com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_UPDATED");
            lastVisitedLessonsIntentFilter.addAction("com.quatatra.dafyomi.LessonsLocalDBService.ACTION_SAVED_LESSONS_DOWNLOAD_FAILED");
            localBroadcastManager.registerReceiver(lessonsDBEventsReceiver, lastVisitedLessonsIntentFilter);
        }
    }

    public void unregister(Context context, StateListener stateListener) {
        synchronized (listenersWeakRef) {
            WeakReference<StateListener> toRemove = null;
            // Stops at the first entry whose live referent equals the listener; if none matches,
            // toRemove stays null and the remove below changes nothing.
            for (int i = 0; i < listenersWeakRef.size() && toRemove == null; i++) {
                toRemove = listenersWeakRef.get(i);
                StateListener registered = toRemove.get();
                if (registered == null || !registered.equals(stateListener)) {
                    toRemove = null;
                }
            }
            listenersWeakRef.remove(toRemove);
            if (bindServiceCalled && 0 == listenersWeakRef.size()) {
                //that was last client so no point if hold the service anymore
                Log.d(TAG, "no need of current service connection, should unbind from it");
                try {
                    context.unbindService(savedLessonServiceConnection);
                } catch (Exception e) {//do not crash due to service leak!
                    Log.e(TAG, "Failed to unbind lessons service due to: " + e);
                }
                bindServiceCalled = false;
                // Cleared so the next register binds again and re-registers the receiver.
                savedLessonDBService = null;

                //also unregister the broadcast receiver
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                try {
                    localBroadcastManager.unregisterReceiver(lessonsDBEventsReceiver);
                } catch (Exception e) {//do not crash due to service leak!
                    Log.e(TAG, "Failed to unregister lessons DB events receiver due to: " + e);
                }
            }
        }
    }

    public void save(Context context, String dailyLessonURL, LessonDetails aLessonDetails) {
        // Builds a Lesson that carries only masechet id, magid, magid id and type, with -1 and
        // nulls in the other fields, and passes the zero-based page separately. The outcome
        // reaches listeners later through the broadcast handled above.
        LessonsLocalDBService.downloadLesson(context, dailyLessonURL,
                new Lesson(-1, aLessonDetails.masechetId,
                        aLessonDetails.magid, null, null, null,
                        aLessonDetails.magidId, null, aLessonDetails.getType()),
                aLessonDetails.zeroBasedPageNum);
    }

    public void delete(Context context, LessonDetails aLessonDetails) {
        LessonsLocalDBService.deleteLesson(context, aLessonDetails);
    }

    public interface StateListener {
        void onSavingCanceledOrFailed(LessonDetails lessonDetails);

        void onLessonSaved(LessonDetails lessonDetails);

        void onLessonDeleted(LessonDetails lessonDetails);
    }

    private class SavedLessonServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName nameService, IBinder binderService) {
            Log.d(TAG, "Saved lessons DB service is connected");
            // The cast requires the bound service to hand back its LocalBinder type, which gives
            // direct access to the service object.
            LessonsLocalDBService.LocalBinder localBinder = (LessonsLocalDBService.LocalBinder)
                    binderService;
            savedLessonDBService = localBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName nameService) {
            Log.d(TAG, "Got disconnectet from saved lesson DB service");
            savedLessonDBService = null;
        }
    }
}
