/*
 * Copies a list of input streams to output streams one after another on a background
 * HandlerThread, while a modal dialog on the main thread shows each copy's message and percentage.
 * Work passes back and forth between the threads: start and setNextCopyCycle post a copy to the
 * copy thread, and that thread posts progress and a done step back to the main thread. The done
 * step closes the streams, shows 100%, advances the shared index, and posts either the next cycle
 * or the final reset. streamIndexToHandle is the shared cursor into the synchronized item list and
 * changes only on the main thread, between copies. After the last item the list is cleared, so the
 * dialog can be filled and started again.
 */
package com.quatatra.dafyomi.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quatatra.dafyomi.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dialog that displays progress of stream copy actions to help user stay informed on progress
 * (since some may take a while) and are allowed to be added as items to list of stream copy items to
 * perform consecutively
 */
public class ByteStreamCopyProgressDialog {

    /**
     * One copy job. The dialog takes over both streams and closes them when the job finishes.
     * inputLengthInBytes only drives the percentage, so it must match the real input length for
     * the bar to read correctly.
     */
    public static final class StreamCopyDataItem {
        public InputStream input;
        public long inputLengthInBytes;
        public OutputStream output;
        public String copyMsg;
    }

    public interface Listener {
        void onAllStreamCopyDone();
    }

    private static final String TAG = ByteStreamCopyProgressDialog.class.getSimpleName();

    /**
     * 102400 bytes: the read buffer size, and so the step size of the progress updates.
     */
    private final int ONE_HUNDRED_KB = 100 * 1024;

    private AlertDialog alertDialog;
    private ProgressBar progressBar;
    private TextView msgTextView;
    private TextView percentageTextView;

    private WeakReference<Listener> listenerWeakRef;

    private List<StreamCopyDataItem> dataItemsSyncList;
    private Handler copyHandler;
    private Handler mainThreadHandler;

    /**
     * Index of the item being copied. Both threads read it, but only handleCurrentStreamCopyDone
     * advances it.
     */
    private int streamIndexToHandle;

    public ByteStreamCopyProgressDialog(Context ctx) {

        LayoutInflater inflater = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View dialogLayout = inflater.inflate(R.layout.dialog_ongoing_progress, null);

        msgTextView = dialogLayout.findViewById(R.id.dialog_ongoing_progress_short_msg);
        msgTextView.setText("");

        progressBar = dialogLayout.findViewById(R.id.dialog_ongoing_progress_bar);
        progressBar.setMax(100);

        percentageTextView = dialogLayout.findViewById(R.id.dialog_ongoing_progress_percentages);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setView(dialogLayout);
        this.alertDialog = builder.create();
        // Not cancelable, so the user cannot close the dialog mid-copy; only reset dismisses it.
        this.alertDialog.setCancelable(false);

        // Synchronized because the copy thread reads items while the main thread may add or read
        // them.
        dataItemsSyncList = Collections.synchronizedList(new ArrayList<StreamCopyDataItem>());
        // The thread is started once here and reused for every item, so copies run one at a time
        // in the order they are posted.
        HandlerThread t = new HandlerThread(TAG + " Thread", Process.THREAD_PRIORITY_BACKGROUND);
        t.start();
        copyHandler = new Handler(t.getLooper());
        mainThreadHandler = new Handler(Looper.getMainLooper());

        streamIndexToHandle = 0;
    }

    public void addStreamCopyItem(StreamCopyDataItem item)
    {
        dataItemsSyncList.add(item);
    }

    public void setListener(Listener l)
    {
        this.listenerWeakRef = new WeakReference<>(l);
    }

    /**
     * Must run on the main thread, since it shows the dialog and sets views. With an empty list it
     * does nothing, and the listener is never called.
     */
    public void start()
    {
        if (dataItemsSyncList.size() > 0)
        {
            Log.d(TAG, "Show progress dialog to reflect each stream copy item handled");
            alertDialog.show();
            resetProgress();
            // streamIndexToHandle is 0 on a fresh or reset dialog, so this shows the first item's
            // message.
            msgTextView.setText(dataItemsSyncList.get(streamIndexToHandle).copyMsg);
            copyHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleNextStreamCopyItem();
                }
            });
        } else {
            Log.d(TAG, "No copy items to handle so nothing to do");
        }
    }

    private void resetProgress() {
        Log.d(TAG, "resetting progress views");
        progressBar.setProgress(0);
        percentageTextView.setText("0%");
    }

    /**
     * Runs on the copy thread. Each chunk posts a progress update delayed by 1 s, and the done
     * step follows 1.5 s after the last read, so it runs after all progress updates. When an
     * exception occurs, the done step is still posted, so the streams are closed and the
     * sequence goes on.
     */
    private void handleNextStreamCopyItem() {

        StreamCopyDataItem currCopyDataItem = dataItemsSyncList.get(streamIndexToHandle);
        Log.d(TAG, "Handling current stream copy item with shown message " + currCopyDataItem.copyMsg);

        // One buffer per item. A read may fill less than the full 102400 bytes, so only the bytes
        // actually read are written.
        byte[] buffer = new byte[ONE_HUNDRED_KB];
        int read;
        long bytesWritten = 0;
        try {
            while ((read = currCopyDataItem.input.read(buffer)) != -1) {
                bytesWritten += read;
                currCopyDataItem.output.write(buffer, 0, read);
                // Copied into a final local so each posted runnable keeps the count for its own
                // chunk, not the later total.
                final long currentBytesWritten = bytesWritten;
                mainThreadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleCurrentCopyProgress(currentBytesWritten);
                    }
                }, 1000);
            }

            final long totalBytesWritten = bytesWritten;
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleCurrentStreamCopyDone(totalBytesWritten);
                }
            }, 1500);
        } catch (Exception e) {
            Log.e(TAG, "Got error while trying to copy current stream due to: " + e);
            // The partial count only feeds the done step's log line; that step still shows 100%
            // for a failed item.
            final long bytesWrittenBeforeError = bytesWritten;
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleCurrentStreamCopyDone(bytesWrittenBeforeError);
                }
            }, 1500);
        }
    }

    private void handleCurrentCopyProgress(long currentBytesWritten) {
        StreamCopyDataItem currCopyDataItem = dataItemsSyncList.get(streamIndexToHandle);
        // Example: a 256000-byte input read in 102400-byte chunks gives 40%, then 80%; the final
        // 256000 gives 100, which is skipped here and shown by the done step. A length of 0 gives
        // an infinite ratio that casts to Integer.MAX_VALUE, so no step is shown.
        int newProgressPercentages = (int) (((double) currentBytesWritten / (double) currCopyDataItem.inputLengthInBytes) * 100);
        //Avoid updating state to done so we can handle transition to 'done' state later on
        if (newProgressPercentages < 100)
            setProgressPercentages(newProgressPercentages);
    }

    private void setProgressPercentages(int newProgressPercentages) {
        Log.d(TAG, "update progress state to " + newProgressPercentages + " %");
        this.progressBar.setProgress(newProgressPercentages);
        // A fixed English locale keeps the percentage in Western digits whatever the device
        // language.
        this.percentageTextView.setText(String.format(Locale.ENGLISH, "%d%%", newProgressPercentages));
    }

    private void handleCurrentStreamCopyDone(long totalBytesWritten) {
        StreamCopyDataItem currCopyDataItem = dataItemsSyncList.get(streamIndexToHandle);

        try {
            // Flushing before close sends buffered bytes to the destination. Any failure here is
            // only logged, and the sequence still moves on.
            currCopyDataItem.output.flush();
            Log.d(TAG, String.format(
                    Locale.ENGLISH,
                    "Done writing %d bytes to cached lesson file",
                    totalBytesWritten));
            currCopyDataItem.output.close();
            currCopyDataItem.input.close();

        } catch (Exception e) {
            Log.e(TAG, "Could not close current copy resources properly due to " + e);
        }

        setProgressPercentages(100);

        //Move to next stream to handle in this method under postDelayed runnable so progress bar
        // will be visible as 100% before new stream handling starts
        streamIndexToHandle++;
        // The index is advanced on the main thread before the next copy is posted, so the copy
        // thread picks up the new item.
        if (streamIndexToHandle < dataItemsSyncList.size()) {
            // The 1.5 s pause keeps 100% visible before the bar resets for the next item.
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setNextCopyCycle();
                }
            }, 1500);
        } else {
            //Since no more streams to handle we are done overall
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleAllStreamCopiesDone();
                }
            }, 1500);
        }
    }

    /**
     * Repeats start's steps for each later item: reset the bar, show the item's message, then copy
     * off the main thread.
     */
    private void setNextCopyCycle() {
        resetProgress();
        msgTextView.setText(dataItemsSyncList.get(streamIndexToHandle).copyMsg);
        copyHandler.post(new Runnable() {
            @Override
            public void run() {
                handleNextStreamCopyItem();
            }
        });
    }

    /**
     * setListener must have been called before start, because listenerWeakRef is dereferenced here
     * without a null check.
     */
    private void handleAllStreamCopiesDone() {
        Log.d(TAG, "done all streams copy");
        reset();
        // reset runs first, so onAllStreamCopyDone may add new items and call start again on a
        // clean list.
        Listener l = this.listenerWeakRef.get();
        if (l != null)
        {
            Log.d(TAG, "Notifying done event via listener");
            l.onAllStreamCopyDone();
        }
    }

    private void reset()
    {
        //Remove items list and reset streamIndexToHandle - should give us a clean slate
        dataItemsSyncList.clear();
        streamIndexToHandle = 0;

        if (alertDialog.isShowing())
            alertDialog.dismiss();
    }
}
