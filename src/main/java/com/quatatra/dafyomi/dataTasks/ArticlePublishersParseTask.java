/*
 * Parses the publishers HTML on an AsyncTask worker thread into one PublisherItem per option
 * element. It then hands the list to a weakly held ParseCallback on the main thread in
 * onPostExecute. setCallback must be called before execute, or the result is silently dropped.
 */
package com.quatatra.dafyomi.dataTasks;

import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ArticlePublishersParseTask extends AsyncTask<String, Void, ArrayList<ArticlePublishersFetchTask.PublisherItem>>{

    private static final String TAG = ArticlePublishersParseTask.class.getSimpleName();
    private WeakReference<ParseCallback> parseCallbackWeakRef;

    public ArticlePublishersParseTask(){

    }

    public void setCallback(ParseCallback parseCallback){
        parseCallbackWeakRef = new WeakReference<>(parseCallback);
    }

    @Override
    protected ArrayList<ArticlePublishersFetchTask.PublisherItem> doInBackground(String... params) {
        // Only the first argument is parsed and any extra ones are ignored.
        String input = params[0];
        ArrayList<ArticlePublishersFetchTask.PublisherItem> array = new ArrayList<>();

        Document htmlDoc = Jsoup.parse(input);
        Elements items = htmlDoc.getElementsByTag("option");
        for (Element element: items){
            ArticlePublishersFetchTask.PublisherItem item = new ArticlePublishersFetchTask.PublisherItem();
            // ownText skips the text of nested elements, so <option value="7">Name</option> gives
            // name "Name" and id 7.
            item.name = element.ownText();
            try {
                item.id = Integer.valueOf(element.attr("value"));
            } catch (Exception e){
                Log.w(TAG, "Could not parse publisher id from server data");
                // The item is still added, so an option with value "" or "abc" appears with id -1
                // rather than being dropped.
                item.id = -1;
            }

            array.add(item);
        }

        Log.d(TAG, "Got data parsed");
        return array;
    }

    @Override
    protected void onPostExecute(ArrayList<ArticlePublishersFetchTask.PublisherItem> result) {
        Log.d(TAG, "Got publishers result of size "+result.size());
        if (parseCallbackWeakRef != null && parseCallbackWeakRef.get()!=null){
            parseCallbackWeakRef.get().onResults(result);
        }
    }



    public interface ParseCallback{
        void onResults(ArrayList<ArticlePublishersFetchTask.PublisherItem> publishers);
    }
}
