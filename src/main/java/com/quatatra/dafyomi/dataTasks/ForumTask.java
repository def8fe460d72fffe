/*
 * Pages forum root messages from a JSON web service into an AndroidX Loader, appending each newly
 * fetched page to the array already held. Starting or force-loading the loader calls loadNewPage,
 * which cancels any pending request under one tag, raises the running item target by a page of 20,
 * builds the page URL and queues a Gson request on the Volley queue given to setVolleyReqQueue;
 * that queue must be set before the loader starts. Responses are merged with the messages field
 * and passed through deliverResult, which stores them and hands them on only while started.
 * resetData and the order setters change what the next load asks for.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.Loader;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.data.ForumMessage;
import com.quatatra.dafyomi.utils.CompatUtils;

import java.util.Locale;

public class ForumTask extends Loader<ForumMessage[]> {

    private static final String TAG = ForumTask.class.getSimpleName();

    /**
     * Placeholders are filled in order with the page number, the page size and orderType.
     */
    private static final String DATA_URL_TO_FORMAT = "https://app.daf-yomi.com/mobile/jsonservice.ashx?forumrootmessages=1&forumid=1&page=%d&pagesize=%d&chofshi=&order=%d";
    private static final String DATA_REQ_TAG = "forum_data_req";

    private RequestQueue volleyReqQueue;
    /**
     * Running total of items wanted so far; each load adds one page, so it stays a multiple of 20
     * and divides into the page number to request.
     */
    private int itemsAmountToReach;
    /**
     * Every message received since the last reset, in arrival order; each response is appended to
     * it.
     */
    private ForumMessage[] messages;
    private int orderType;

    private static final int ORDER_BY_MSG_TIME = 0;
    private static final int ORDER_BY_LAST_COMMENT_TIME = 1;
    private static final int DATA_PAGE_ITEMS_COUNT = 20;

    public ForumTask(Context context) {
        super(context);
        // Starts empty so the first load asks for page 1, then defaults to ordering by last
        // comment time.
        resetData();
        setOrderByLastCommentTime();
    }

    /**
     * Clears the target and the stored messages so the next load starts again from page 1; it does
     * not cancel a request already in flight.
     */
    public void resetData() {
        itemsAmountToReach = 0;
        messages = new ForumMessage[0];
    }

    /**
     * Takes effect on the next URL built; pages already held keep their old order unless resetData
     * is called too.
     */
    public void setOrderByLastCommentTime() {
        orderType = ORDER_BY_LAST_COMMENT_TIME;
    }

    public void setOrderByMsgTime() {
        orderType = ORDER_BY_MSG_TIME;
    }

    public void setVolleyReqQueue(RequestQueue volleyReqQueue) {
        this.volleyReqQueue = volleyReqQueue;
    }

    @Override
    protected void onStartLoading() {
        // Each start fetches another page rather than redelivering the stored messages, so
        // restarting the loader grows the list.
        loadNewPage();
    }

    @Override
    public void onForceLoad() {
        loadNewPage();
    }

    private void loadNewPage() {
        // first we need to cancel all currently loading requests
        volleyReqQueue.cancelAll(DATA_REQ_TAG);

        itemsAmountToReach += DATA_PAGE_ITEMS_COUNT; // adding 20 to our last number for the next req

        // Example: the first load raises the target from 0 to 20, giving page 1; the second raises
        // it to 40, giving page 2.
        int pageNum = itemsAmountToReach / DATA_PAGE_ITEMS_COUNT; // so we can calculate the right url
        final String DATA_URL = CompatUtils.urlFormatByPlatform(String.format(
                Locale.ENGLISH, DATA_URL_TO_FORMAT, pageNum, DATA_PAGE_ITEMS_COUNT, orderType
        ));

        Log.d(TAG, "Want to load till max of " + itemsAmountToReach + " messages");
        Log.d(TAG, "loading forum data by url: " + DATA_URL);

        GsonRequest<ForumMessage[]> req = new GsonRequest<>(DATA_URL, ForumMessage[].class, new Response.Listener<ForumMessage[]>() {
            @Override
            public void onResponse(ForumMessage[] msgs) {
                Log.d(TAG, "Got " + msgs.length + " new forum messages");

                Log.d(TAG, "Now add new messages to old ones");
                // A fresh array sized for old plus new is built, so with 20 stored and 20 received
                // it holds 40.
                ForumMessage[] newMessages = new ForumMessage[messages.length + msgs.length];

                int currentMsgIndex = 0; // to be used while moving old&new msgs into new table

                // first move old messages to new table
                for (ForumMessage oldMsg : messages) {
                    newMessages[currentMsgIndex] = oldMsg;
                    currentMsgIndex++;
                }

                // now move new messages
                for (ForumMessage newMsg : msgs) {
                    newMessages[currentMsgIndex] =  newMsg;
                    currentMsgIndex++;
                }

                Log.d(TAG, "We now have totally " + newMessages.length + " forum messages to show");

                deliverResult(newMessages);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Could not fetch forum data due to error: " + error.getMessage());

                // The next load then asks for page 1 again, and delivering an empty array also
                // replaces the stored messages through deliverResult.
                itemsAmountToReach = 0; // reseting and delivering a new & empty object
                deliverResult(new ForumMessage[0]);
            }
        });

        // Tagging lets loadNewPage and onReset cancel a pending page fetch.
        req.setTag(DATA_REQ_TAG);
        // set more lenient retry policy
        req.setRetryPolicy(new DefaultRetryPolicy(7000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyReqQueue.add(req);
    }

    @Override
    protected void onReset() {
        // Only the pending fetch is cancelled; stored messages and the target stay until resetData
        // is called.
        volleyReqQueue.cancelAll(DATA_REQ_TAG);
    }

    @Override
    public void deliverResult(ForumMessage[] data) {
        // Only a started loader delivers the data; a result arriving after stop is still kept in
        // messages, so the next load appends to it.
        if (data != null) {
            messages = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }
}
