package com.quatatra.dafyomi.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.quatatra.dafyomi.BaseActivity;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.LessonsLocalDBService;
import com.quatatra.dafyomi.R;
import com.quatatra.dafyomi.data.Lesson;
import com.quatatra.dafyomi.data.SavedLesson;
import com.quatatra.dafyomi.utils.CustomProgressDialog;
import com.quatatra.dafyomi.utils.LoadingDialogFragment;
import com.quatatra.dafyomi.utils.ShareUtils;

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
 * Abstract activity that takes care for connecting to saved lessons DB and starts
 * lesson downloading in {@link com.quatatra.dafyomi.LessonsLocalDBService}
 * and allowing external classes to perform queries on the DB.
 * Make sure that any fragment this activity shows can use this class before
 * you make any calls.
 *
 */
public abstract class BasePlayerCustomerActivity extends BaseActivity implements PlayerListener {

    private static final String TAG =
            BasePlayerCustomerActivity.class.getSimpleName();
    private static final String DOWNLOAD_AND_SAVE_LESSON_DIALOG_TAG =
            "BasePlayerCustomerActivity.DOWNLOAD_AND_SAVE_LESSON_DIALOG_TAG";
    /**
     * Set when the saving dialog was asked for while paused, so onResumeFragments shows it once
     * the activity is back.
     */
    private boolean isDownlodAndSaveDialogAskedOnPauesd;
    //connection to our saved lessons DB service.
    protected LessonsLocalDBService savedLessonDBService;
    //handler of the state of connection to the background saved lessons
    //handling service
    protected SavedLessonServiceConnection savedLessonServiceConnection;
    protected boolean isActivityAndFragmentsPaused;
    //in case tha user requested a download of a lesson to make it saved.
    private LoadingDialogFragment downloadingToSaveDialogFragment;
    //state check if the file downloading bg tast is still active yet
    private AtomicBoolean isDownloadAncCacheInProgress;
    //the call to download lesson file to cache that we need make sure we canceled
    //once we are transitioning to background to make sure user does not experience
    //unexpected behavior
    private Call downloadLessonFileToCacheCall;
    private static final int ONE_MB_AS_BYTES = 1024 * 1024;
    private CustomProgressDialog customProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityAndFragmentsPaused = false;
        isDownlodAndSaveDialogAskedOnPauesd = false;
        isDownloadAncCacheInProgress = new AtomicBoolean(false);
        downloadLessonFileToCacheCall = null;
        customProgressDialog = null;
        savedLessonServiceConnection = new SavedLessonServiceConnection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        //start the saved lessons DB service binding
        Log.d(TAG, "Calling bind to LessonsLocalDBService");
        bindService(new Intent(this, LessonsLocalDBService.class), savedLessonServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        isActivityAndFragmentsPaused = false;
        if (isDownlodAndSaveDialogAskedOnPauesd) {
            isDownlodAndSaveDialogAskedOnPauesd = false;
            // The cancel listener passed with the original request is not kept, so the deferred
            // dialog is shown without one.
            showDownloadingToSave(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Set after super.onPause so that later dialog requests are deferred instead of committing
        // a fragment transaction after the state is saved.
        isActivityAndFragmentsPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        //make sure we mark that there is no active download and cache
        //operation going on in case we actually still waiting for one
        isDownloadAncCacheInProgress.set(false);
        //make sure we do not leave any service bindings or leakages
        Log.d(TAG, "Calling unbind from LessonsLocalDBService");
        // This pairs with the bindService in onStart; each start/stop cycle binds exactly once.
        unbindService(savedLessonServiceConnection);
        savedLessonDBService = null;
        //make sure we cancel any active download of audio file of lesson so it
        //will not continue and keep things happening in the app
        if (downloadLessonFileToCacheCall != null) {
            downloadLessonFileToCacheCall.cancel();
            //update the not in progress UI
            updateUIByDownloadAndCacheCanceled();
        }
    }

    /**
     * Override in subclasses to takecare of UI when down/cache bg task is canceled
     */
    protected void updateUIByDownloadAndCacheCanceled() {
        //do nothing in base class as this is not a default case
    }

    /**
     * Local util method to show page-loading loom
     *
     * @param cancelListener Listener of canceling the showing of the loading indicator
     */
    public void showDownloadingToSave(LoadingDialogFragment.CancelListener cancelListener) {
        //Show large loading indicator to lock current page but only of activity and fragments are
        // not already paused so no exception would occur trying to show it
        if (isActivityAndFragmentsPaused) {
            Log.d(TAG, "Was asked to show dialog after state saved, so show on return from bg");
            //pop the wanted loading dialog once back in foreground
            isDownlodAndSaveDialogAskedOnPauesd = true;
        } else { //go show the dialog withough waiting to be back in foreground
            // Any dialog already shown is dismissed first, and the field is cleared, so the null
            // check below always creates a new dialog.
            Log.d(TAG, "show downloading and saving dialog called");
            dismissSavingIndicatorIfNeeded();
            if (downloadingToSaveDialogFragment == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                //show the saving loading indication.
                downloadingToSaveDialogFragment = LoadingDialogFragment.getInstance(
                        getString(R.string.saving_audio_lesson),
                        -1.0F);
                downloadingToSaveDialogFragment.setCancelListener(cancelListener);
                downloadingToSaveDialogFragment.show(ft, DOWNLOAD_AND_SAVE_LESSON_DIALOG_TAG);
            }
        }
    }

    /**
     * utility method to dismiss dialog of downloading and saving lesson if such exists
     */
    public void dismissSavingIndicatorIfNeeded() {
        if (downloadingToSaveDialogFragment != null) {
            // Uses state-loss dismissal so this can be called after onSaveInstanceState without
            // throwing.
            downloadingToSaveDialogFragment.dismissAllowingStateLoss();
            downloadingToSaveDialogFragment = null;
        }
    }

    /**
     * Get a saved lesson info from our storage DB for a certain location in reference list.
     *
     * @param listTypeId       Id of type of the list
     * @param seferNumber      The index of the sefer in the specific list according to list
     *                         type id.
     * @param orderNumberInSfr The index if the specific location/order-number in that sefer.
     * @return the {@link SavedLesson} or null if no such saved lesson
     */
    public SavedLesson getSavedLesson(int listTypeId, int seferNumber,
                                      int orderNumberInSfr) {
        //get the saved lesson info if any
        return ((DYApp) getApplicationContext()).getExtraAppDBHelper().
                getSavedLesson(listTypeId, seferNumber, orderNumberInSfr);
    }

    /**
     * Try to get the saved lesson in local storage uri
     *
     * @param listId        the list id
     * @param seferNumber   the sefer number
     * @param indexInSefer the index in sefer
     * @return the uri or null if no such saved lesson
     */
    public Uri getLessonSourceUri(int listId, int seferNumber, int indexInSefer) {
        Uri lessonUri = null;
        // Returns null while the service is unbound, that is before connection or after onStop,
        // even if the lesson is saved.
        if (savedLessonDBService != null) {
            //try to get the uri of saved lesson from service
            lessonUri = savedLessonDBService.uriForLesson(listId, seferNumber, indexInSefer);
        }
        return lessonUri;
    }

    /**
     * Share the lesson file matching the given references, downloading it to the external
     * cache directory first if it is not already cached there, and notify the UI about
     * the result (success, error, cancel).
     *
     * @param urlToDownload the Internet url to download and cache the lesson from
     * @param seferNameToUse The first part of the cached file name
     * @param categoryNameToUse The second part of the cached file name
     * @param orderNumInSferStartingScratch0 the order in the sefer, the file name uses it plus 2
     * @param isVideo indicate weather this lesson ready to be fetched is a video and not just audio
     */
    protected void askForLessonAsCachedFile(String urlToDownload, String seferNameToUse,
                                            String categoryNameToUse, int orderNumInSferStartingScratch0,
                                            boolean isVideo) {
        //check if the file already exists
        String audioFileName;
        String ext;
        if (isVideo) {
            ext = ".mp4";
        } else {
            ext = ".mp3";
        }
        // The name is built from sefer, category, the order number plus 2, and an extension
        // matching the type. For sefer "A", category "B", order 0 and audio, this gives
        // "A-B-2.mp3".
        audioFileName = String.format(Locale.ENGLISH, "%s-%s-%d%s",
                seferNameToUse, categoryNameToUse,
                orderNumInSferStartingScratch0 + 2, ext);
        //check if we have already the file in our cache directory for use
        File cachedLessonFile = new File(getExternalCacheDir(), audioFileName);
        final String filePath = cachedLessonFile.getAbsolutePath();
        // A cached file counts as usable only above 5 MB, 5242880 bytes. A smaller or partial file
        // is downloaded again and overwritten.
        if (cachedLessonFile.exists() && cachedLessonFile.length() > (5 * ONE_MB_AS_BYTES)) {
            Log.d(TAG,
                    "we already have the cached lesson file so notify");
            updateUIByDownloadAndCacheBGSuccess();
            //we have the file so just share it
            shareLessonFile(cachedLessonFile);
        } else {
            //we need to download and cache the audio file using OKHTTP client
            // building a request for the desired audio
            Request audioRequest = new Request.Builder().url(urlToDownload).build();
            // The call is kept so onStop can cancel it.
            downloadLessonFileToCacheCall = getOkHttpClient().newCall(audioRequest);
            isDownloadAncCacheInProgress.set(true);
            downloadLessonFileToCacheCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // OkHttp runs these callbacks on a background thread, so any UI work in the
                    // subclass hooks must switch threads itself.
                    downloadLessonFileToCacheCall = null;
                    isDownloadAncCacheInProgress.set(false);
                    Log.e(BasePlayerCustomerActivity.TAG, "Could not download temp lesson file due to: " + e.getMessage());
                    if (!BasePlayerCustomerActivity.this.isFinishing()) {
                        updateUIByDownloadAndCacheBGError();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    downloadLessonFileToCacheCall = null;
                    // An unsuccessful status reports an error and then throws inside the callback,
                    // and no file is written.
                    if (!response.isSuccessful()) {
                        updateUIByDownloadAndCacheBGError();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        handleLessonDownloadToCacheSuccess(response.body(), filePath);
                    }
                }
            });
        }
    }

    /**
     * Write the not null body we just got in success response for lesson file download call
     * to cache
     *
     * @param body     the body of the response
     * @param filePath the absolute path string to cache into
     */
    private void handleLessonDownloadToCacheSuccess(ResponseBody body, final String filePath) {
        try {
            if (body != null) {
                //find the size of the file if available since we prefer to show progress when possible
                long contentLength = body.contentLength();
                // OkHttp returns -1 when the length is unknown. In that case no progress dialog is
                // created, and every later use of customProgressDialog is guarded by this flag.
                final boolean knowContentSize = contentLength != -1;
                if (knowContentSize) {
                    Log.d(TAG,
                            String.format(Locale.ENGLISH,
                                    "going to write %d bytes to temp lesson file",
                                    contentLength));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            customProgressDialog = new CustomProgressDialog(
                                    BasePlayerCustomerActivity.this,
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Cancelling the dialog only clears the flag. The loop
                                            // notices it after its next read and the partial file
                                            // is deleted.
                                            isDownloadAncCacheInProgress.set(false);
                                        }
                                    });
                            customProgressDialog.resetProgress();
                            customProgressDialog.setShortMsg(R.string.
                                    generating_lesson_file_to_share);
                            customProgressDialog.show();
                        }
                    });
                }
                BufferedInputStream inStream = new BufferedInputStream(body.byteStream());
                FileOutputStream outStreamToFile = new FileOutputStream(filePath);
                // Each read fills at most 1 MB.
                byte[] buffer = new byte[ONE_MB_AS_BYTES]; //read to buffer 1MB at most
                int charactersRead;
                long fileSoFar = 0;
                // The read happens before the flag check, so after cancellation one more chunk may
                // be read, but it is not written.
                while (((charactersRead = inStream.read(buffer)) != -1) &&
                        isDownloadAncCacheInProgress.get()) {
                    fileSoFar += charactersRead;
                    outStreamToFile.write(buffer, 0, charactersRead);
                    if(knowContentSize) { //update progress
                        // Progress is the whole-number percent written so far: 2.5 MB of 10 MB
                        // gives 25. The value 100 is sent only after the loop finishes
                        // successfully.
                        final int progressPercentage = (int)((fileSoFar/(double)contentLength)*100);
                        if(progressPercentage < 100) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    customProgressDialog.setProgressPercentages(progressPercentage);
                                }
                            });
                        }
                    }
                }
                outStreamToFile.flush();
                Log.d(TAG,
                        String.format(Locale.ENGLISH,
                                "Done writing %d bytes to cached lesson file",
                                fileSoFar));
                outStreamToFile.close();
                inStream.close();
                // The flag is cleared by cancellation or onStop, so the file on disk may be
                // incomplete.
                if (!isDownloadAncCacheInProgress.get()) {
                    updateUIByDownloadAndCacheCanceled();
                    if(knowContentSize) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customProgressDialog.dismiss();
                                customProgressDialog = null;
                            }
                        });
                    }
                    //we have a not full file saved to memory so lets delete it
                    Log.w(TAG,
                            "Since canceled, delete file");
                    try {
                        // The partial file must be removed, or a later request could accept it as
                        // cached if it exceeds 5 MB.
                        if(!new File(filePath).delete()) {
                            Log.e(TAG, "Failed deleting partial temp lesson file");
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed deleting partial temp lesson file due to " +
                                e + ":" + e.getMessage());
                    }
                } else {
                    //file was download successfully so let the user know it and share this file
                    if(knowContentSize) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                customProgressDialog.setProgressPercentages(100);
                                customProgressDialog.dismiss();
                                customProgressDialog = null;
                            }
                        });
                    }
                    updateUIByDownloadAndCacheBGSuccess();
                    shareLessonFile(new File(filePath));
                }
            } else {
                Log.d(TAG,
                        "Got nothing in download and cache lesson response body");
                updateUIByDownloadAndCacheBGError();
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "Could not cache downloaded lesson as file due to " + e);
            if (!new File(filePath).delete()) {
                Log.e(TAG, "Failed deleting partial temp lesson file");
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (customProgressDialog != null) {
                        customProgressDialog.dismiss();
                        customProgressDialog = null;
                    }
                }
            });
            updateUIByDownloadAndCacheBGError();
        }
    }

    /**
     * Share the cached lesson file by its file reference
     *
     * @param cachedLessonFile the cached lesson file modeled as {@link File}
     */
    protected void shareLessonFile(File cachedLessonFile) {
        if (cachedLessonFile != null) {
            // The authority must match the FileProvider declared for this package with the
            // ".provider" suffix, and the external cache path must be shared by that provider.
            Uri uriOfFile = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider",
                    cachedLessonFile);
            // Files named ".mp4" by askForLessonAsCachedFile are shared as video; all others as
            // audio/mpeg.
            boolean isVideo = cachedLessonFile.getPath().endsWith("mp4");
            shareLessonUri(uriOfFile, isVideo);
        } else { //we failed to even get the file
            Toast.makeText(this, R.string.general_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Share lesson by uri of its local audio plain reference or of youtube link
     *
     * @param lessonUri the lesson uri
     * @param isVideo indicate if the shared lesson is a video and not just audio
     */
    protected void shareLessonUri(Uri lessonUri, boolean isVideo) {
        String mimeType;
        if(isVideo) {
            mimeType = "video/mp4";
        } else {
            mimeType = "audio/mpeg";
        }
        ShareUtils.shareContentByUri(this,
                getString(R.string.share_lesson_subject),
                lessonUri, mimeType);
    }

    /**
     * Share lesson audio by link/url
     *
     * @param lessonAudioUrl  the url to share
     */
    protected void shareAudioLessonAsLink(String lessonAudioUrl) {
        ShareUtils.shareContentByUrl(this, getString(R.string.share_lesson_subject), lessonAudioUrl);
    }

    /**
     * Subclasses may return a progress bar for them to show when saving starts; null means none is
     * shown.
     */
    public ProgressBar getDownloadProgressIndicator() {
        return null;
    }

    @Override
    public void playerShouldGetClosed() {
        //does nothing for now
    }

    /**
     * Indicate there are saved lessons to handle and not just a service but a usable UI
     */
    public void onLessonsDBConnected() {
        //do nothing, refresh to make overwrite in subclasses if needed
    }

    /**
     * Take care of updating UI or allow to make it in subclasses
     * if there was an error trying to generate a lesson file for
     * user to share it.
     * Base behavior - nothing to do here since does not hold any result
     * so gracefully do nothing in case.
     */
    protected void updateUIByDownloadAndCacheBGError() {
        //do nothing, override behavior if needed
    }

    /**
     * Base behavior of dismissing the loading indicator when we have successfully
     * received lesson file from cache or internet for user to play the lesson.
     * Override in subclasses if needed
     */
    protected void updateUIByDownloadAndCacheBGSuccess() {
        //does nothing, override to change current behavior
    }

    /**
     * Delete a saved lesson matching the given references
     *
     * @param reference      the first lesson reference
     * @param indexInSection the second lesson reference
     * @param sederSekNum    the third lesson reference
     */
    public void deleteLesson(int reference,
                             int indexInSection,
                             int sederSekNum) {
        LessonsLocalDBService.deleteLesson(getApplicationContext(), reference, indexInSection, sederSekNum);
    }

    /**
     * Called to start downloading lesson audio file form Internet to saved lessons directory
     *
     * @param lessonUrl         The url of the lesson to download
     * @param lessonFileToSave The lesson model it self
     * @param orderInSection    The order in section of the lesson so we could determine list name, seder name and perka name
     */
    @Override
    public void startAudioLessonDownload(final String lessonUrl, final Lesson lessonFileToSave, final int orderInSection) {
        //start downloading only when we have a url and the saved lessons service is connected
        if(!TextUtils.isEmpty(lessonUrl) && savedLessonDBService != null) {
            ProgressBar downloadProgressIndicator = getDownloadProgressIndicator();
            if(downloadProgressIndicator != null) {
                downloadProgressIndicator.setVisibility(View.VISIBLE); //show the progress indication
            }
            // Only the type value "video" selects the video message; any other type, including
            // null, is treated as audio.
            if("video".equals(lessonFileToSave.type)) {
                Toast.makeText(BasePlayerCustomerActivity.this,
                        R.string.saving_video_lesson,
                        Toast.LENGTH_LONG).show(); //let user know we are going to save the video
            } else { //audio
                Toast.makeText(BasePlayerCustomerActivity.this,
                        R.string.saving_audio_lesson,
                Toast.LENGTH_SHORT).show(); //let user know we are going to save the audio
            }
            LessonsLocalDBService.downloadLesson(BasePlayerCustomerActivity.this, lessonUrl, lessonFileToSave, orderInSection);
        }
    }

    /**
     * Needs to be implemented to take care of currently playing loading indictor
     * so method knows when to dismiss it
     */
    public abstract void dismissWaitingIndicator();

    /**
     * Base service connection the will handle the binding service with {@link LessonsLocalDBService}
     */
    protected class SavedLessonServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Saved lessons DB service is connected");
            LessonsLocalDBService.LocalBinder binder =
                    (LessonsLocalDBService.LocalBinder) service;
            // Cast to the LocalBinder type because this is a same-process service binding.
            savedLessonDBService = binder.getService();
            // The lesson state is refreshed before subclasses are notified, so
            // onLessonsDBConnected sees current data.
            savedLessonDBService.refreshExistingLessonsState();
            onLessonsDBConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Got disconnected from saved lesson DB service");
            // Called only when the service process dies, not on unbindService. onStop clears the
            // field itself.
            savedLessonDBService = null;
        }
    }
}
