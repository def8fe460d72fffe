/*
 * Supplies summary data for a masechet and page. It serves from PageInBriefDataCenter when the
 * data is cached and no reset is needed, and otherwise fetches it with Volley and inserts the
 * result into that cache. The callback gets only the masechet and page, so the receiver reads the
 * data from the cache. isOnGoing allows one fetch at a time, and cancel clears both the flag and
 * the callback.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.Context;
import android.util.Log;

import com.fennolio.amilib.json.GsonRequest;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quatatra.dafyomi.DYApp;
import com.quatatra.dafyomi.data.PageInBriefDataCenter;
import com.quatatra.dafyomi.data.PageInBriefModel;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PageInBriefTask {

  private static final String TAG = PageInBriefTask.class.getSimpleName();
  private static final String URL_SKELETON = "http://app.lessons-service.example/mobile/jsonservice.ashx?summary=1&massechet=%d&dafid=%d";
  /**
   * Added to the one-based masechet, so 1 becomes 283 in the URL.
   */
  private static final int SERVER_MASECHTOT_OFFSET_FROM_ONE = 282;

  /**
   * Starts empty, so calls made before setCallback just skip notifying.
   */
  private WeakReference<Callback> callbackWeakRef = new WeakReference<>(null);
  /**
   * Remembers the last fetched pair, which is used to build the request tag, and stays -1 until
   * the first fetch.
   */
  private int masehetOneBasedBeingFetched = -1;
  private int pageBeingFetched = -1;
  private boolean isOnGoing = false;

  public void setCallback(Callback callback) {
    callbackWeakRef = new WeakReference<>(callback);
  }

  public void execute(Context context, int masehetOneBased, int page) {

    // A reset forces a network fetch even when the pair is already cached.
    if (PageInBriefDataCenter.getInstance().resetNeeded()) {
      Log.w(TAG, "Reset needed in data so fetch");
      fetchFromNet(context, masehetOneBased, page);

    } else if (PageInBriefDataCenter.getInstance().getFor(masehetOneBased, page) != null) {
      Log.d(TAG, "Got requested data in cache, notify back");
      Callback strongRefToCallback = callbackWeakRef.get();
      if (strongRefToCallback != null) {
        strongRefToCallback.onPageDataReceived(masehetOneBased, page);
      } else {
        Log.w(TAG, "No callback to notify data in cache");
      }

    } else {
      fetchFromNet(context, masehetOneBased, page);
    }
  }

  private void fetchFromNet(Context context, final int masehetOneBased, final int page) {
    // A fetch asked for while another runs is dropped with only a log, and its caller gets no
    // callback.
    if (isOnGoing) {
      Log.e(TAG, "Already executing for masehet " + masehetOneBased + " and page " + page);
      return;
    }

    isOnGoing = true;
    masehetOneBasedBeingFetched = masehetOneBased;
    pageBeingFetched = page;

    RequestQueue volleyReqQueue = ((DYApp) context.getApplicationContext()).getVolleyReqQueue();

    // Masechet 1 and page 5 give massechet=283 and dafid=5.
    String url = String.format(Locale.ENGLISH, URL_SKELETON, masehetOneBased + SERVER_MASECHTOT_OFFSET_FROM_ONE, page);
    GsonRequest<PageInBriefModel.PageInBriefItem> req = new GsonRequest<>(url, PageInBriefModel.PageInBriefItem.class,
      new Response.Listener<PageInBriefModel.PageInBriefItem>() {

        @Override
        public void onResponse(PageInBriefModel.PageInBriefItem response) {
          Log.d(TAG, String.format("Received data for masehet %d and page %d", masehetOneBased, page));

          PageInBriefModel model = new PageInBriefModel(masehetOneBased, page);
          model.setDataItem(response);
          // The data is inserted into the cache even after cancel; only the notification depends
          // on isOnGoing.
          PageInBriefDataCenter.getInstance().insert(model);
          Log.d(TAG, "Data item was added to DB");

          // isOnGoing is false after cancel, so a late response neither notifies nor changes the
          // flag.
          if (isOnGoing) {
            Callback callbackStrongRef = callbackWeakRef.get();
            if (callbackStrongRef != null) {
              callbackStrongRef.onPageDataReceived(masehetOneBased, page);
            } else {
              Log.w(TAG, "No callback to notify data received");
            }

            isOnGoing = false;
          }
        }
      }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("Request for masehet %d and page %d received error: %s", masehetOneBased,
          page, error));
        if (isOnGoing) {
          Callback callbackStrongRef = callbackWeakRef.get();
          if (callbackStrongRef != null) {
            callbackStrongRef.onErrorEncountered(error.getMessage(), masehetOneBased, page);
          } else {
            Log.w(TAG, "No callback to notify error");
          }

          isOnGoing = false;
        }
      }
    });

    req.setTag(tag());
    // Uses 6000 ms with up to 2 retries. The default multiplier of 1 doubles the timeout to 12000
    // ms and then 24000 ms.
    req.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(6000,
      2,
      com.android.volley.DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    volleyReqQueue.add(req);
  }

  public void cancel(Context context) {
    // The callback stays cleared until setCallback is called again, so a later execute notifies no
    // one.
    callbackWeakRef.clear();
    isOnGoing = false;
    ((DYApp)context.getApplicationContext()).getVolleyReqQueue().cancelAll(tag());
  }

  private String tag() {
    // Masechet 12 and page 5 give "PageInBriefTask125". cancel therefore only matches the most
    // recently started fetch.
    return String.format(Locale.ENGLISH, "%s%d%d", TAG, masehetOneBasedBeingFetched, pageBeingFetched);
  }

  public interface Callback {
    void onPageDataReceived(int masechetOneBased, int page);
    void onErrorEncountered(String error, int masechetOneBased, int page);
  }

}
