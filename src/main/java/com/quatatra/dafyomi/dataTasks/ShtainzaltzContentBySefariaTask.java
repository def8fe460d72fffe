package com.quatatra.dafyomi.dataTasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task to fetch Steinzaltz content for a specific url by Sefaria API
 */
public class ShtainzaltzContentBySefariaTask {

    private static final String TAG = ShtainzaltzContentBySefariaTask.class.getSimpleName();

    // class data
    public int pageId;
    public boolean isHebrewNotEnglish;
    public String url;
    public RequestQueue volleyReqQueue;

    // private data
    private WeakReference<SteinsaltzDataOnShasTask.Listener> listenerWeakRef;
    /**
     * Atomic because it is read from the Volley callback and the worker thread while cancel() may
     * be called from another thread.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);

    public synchronized void setListener(SteinsaltzDataOnShasTask.Listener listener) {
        listenerWeakRef = new WeakReference(listener);
    }

    public synchronized void cancel() {
        // Clearing the reference stops any later success or error callback from reaching the
        // listener.
        listenerWeakRef.clear();
        canceled.set(true);
    }

    public void execute() {
        Log.d(TAG, String.format("Fetching for page id %d by url %s", pageId, url));

        StringRequest dataRequest = new StringRequest(
                url,
                (String response) -> {
                    Log.d(TAG, "Got valid response from Sefaria");
                    if (!canceled.get())
                        parseTextFromSefariaJson(response);
                }, (VolleyError error) -> {
            Log.e(TAG, "Sefaria request caused an error: " + error.getMessage());
            notifyError();
        }
        );

        int socketTimeout = 7000;
        // 7000 ms timeout, 2 retries, backoff multiplier 1.0.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 2, 1.0f);
        dataRequest.setRetryPolicy(policy);

        volleyReqQueue.add(dataRequest);
    }

    /**
     * Any Gson failure or a null model ends in notifyError, so the listener always gets one
     * callback unless cancelled.
     */
    protected void parseTextFromSefariaJson(String response) {
        try {
            // Sefaria format:
            //  "he": [["Hebrew text for line i", "text for line i + 1"], ...]
            //  "text": [["English text for line i", "text for line i + 1"], ...]
            Gson gson = new Gson();
            SefariaSteinsaltzTextModel textModel = gson.fromJson(response, SefariaSteinsaltzTextModel.class);
            if (textModel != null) {
                // build the text on a secondary thread, then post the result back to the main thread
                Thread thread = new Thread(() -> {
                    String constructedText = isHebrewNotEnglish ?
                            textModel.getFullTextForHebrew() : textModel.getFullTextForEnglish();
                    // post to UI thread
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> {
                        // A cancel between parsing and posting yields notifyError, which reaches
                        // no one because cancel() cleared the listener.
                        if (!canceled.get())
                            notifySuccess(constructedText);
                        else
                            notifyError();
                    });

                });
                thread.start();
            } else {
                notifyError();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Could not parse text from Sefaria due to: " + ex);
            notifyError();
        }
    }

    private synchronized void notifyError() {
        SteinsaltzDataOnShasTask.Listener listener = listenerWeakRef.get();
        if (listener != null)
            listener.onShtainzaltzTextError(pageId);
    }

    private synchronized void notifySuccess(String constructedText) {
        // only notify error if there is no text at all
        if (constructedText == null || constructedText.length() <= 0) {
            Log.e(TAG, "Text is empty for page id: " + pageId);
            notifyError();
        } else {
            SteinsaltzDataOnShasTask.Listener listener = listenerWeakRef.get();
            if (listener != null)
                listener.onSteinsaltzTextReady(pageId, constructedText);
        }
    }

    /**
     * Gson maps the "he" and "text" fields into raw lists of Strings and nested lists.
     */
    protected static class SefariaSteinsaltzTextModel {
        @SerializedName("he")
        ArrayList textArraysTree;
        @SerializedName("text")
        ArrayList englishTextArraysTree;

        String getFullTextForHebrew() {
            return buildFullTextFromTextTree(textArraysTree);
        }

        String getFullTextForEnglish() {
            return buildFullTextFromTextTree(englishTextArraysTree);
        }

        /**
         * Sefaria retrieves texts in an arrays tree structure:
         * - each array is composed of strings and/or arrays
         * - if String entries all viewed as separate lines,
         *   - else each "node" - each String or a tree of nodes (when in a form of array) - is viewed as a separate line
         * @return the full text as recursively appending each line with a line break
         */
        String buildFullTextFromTextTree(ArrayList textTreeListNode) {
            if (textTreeListNode == null || textTreeListNode.size() == 0)
                return "";

            // go down to each leaf and append all of its strings.
            StringBuilder builder = new StringBuilder();

            // A lone string is returned as is, with no line break.
            if (textTreeListNode.size() == 1 && textTreeListNode.get(0) instanceof String) {
                // single string - return it
                String returnedNode = (String)textTreeListNode.get(0);
                builder.append(returnedNode);
            } else {
                // handle as multiple lines
                if (textTreeListNode.size() > 1 && textTreeListNode.get(0) instanceof String) {
                    // multiple lines made by texts
                    for(int textIndex = 0; textIndex < textTreeListNode.size() - 1; ++textIndex) {
                        builder.append(textTreeListNode.get(textIndex));
                        builder.append("<br><br>");
                    }
                    builder.append(textTreeListNode.get(textTreeListNode.size() - 1));
                } else if (textTreeListNode.size() >= 1 && textTreeListNode.get(0) instanceof ArrayList) {
                    // it should be a list of lines where each line is composed of a list of texts
                    for (ArrayList<String> lineTextList : (ArrayList<ArrayList>) textTreeListNode) {
                        builder.append(buildFullTextFromTextTree(lineTextList));
                        builder.append("<br><br>");
                    }
                }
            }

            return builder.toString();
        }
    }
}
