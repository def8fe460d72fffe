/*
 * Parses a search results HTML page off the main thread into SearchMasehetTask.ResultItem objects
 * plus paging numbers, using Jsoup. doInBackground takes the HTML as its first parameter, reads
 * the result rows of a known table, then reads the paging select options, storing current and
 * total page in fields; onPostExecute passes the list and those fields to the callback given to
 * setCallback. Cancellation is checked between steps and rows. A failure outside the paging block
 * ends parsing and yields the results collected before it.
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

public class HTMLParseSearchShasTask extends AsyncTask<String, Void, ArrayList<SearchMasehetTask.ResultItem>> {

    private static final String TAG = HTMLParseSearchShasTask.class.getSimpleName();

    public interface ParseCallback {
        void onResults(ArrayList<SearchMasehetTask.ResultItem> results, int currentPage, int totalPages);
    }

    private String searchPhrase;
    /**
     * Null until setCallback is called; onPostExecute checks for that and for a collected
     * callback.
     */
    private WeakReference<ParseCallback> callbackWR;
    /**
     * Both default to 1, are written on the background thread, and are read in onPostExecute after
     * doInBackground returns.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    public HTMLParseSearchShasTask(String searchPhrase) {
        this.searchPhrase = searchPhrase;
    }

    public void setCallback(ParseCallback callback) {
        this.callbackWR = new WeakReference<>(callback);
    }

    @Override
    protected ArrayList<SearchMasehetTask.ResultItem> doInBackground(String... params) {
        ArrayList<SearchMasehetTask.ResultItem> results = new ArrayList<>();

        try {
            // Only params[0] is used; a missing parameter throws and is caught below, giving an
            // empty list.
            Document doc = Jsoup.parse(params[0]);

            if (doc != null) {
                // first parse the results
                Log.d(TAG, "Got parsed HTML data now look for inner element");
                Element resultsTbl = doc.getElementById("ContentPlaceHolderMain_lsvData_tblData");

                if (resultsTbl != null && !isCancelled()) {
                    Elements resultRows = resultsTbl.getElementsByTag("tr");

                    if (resultRows != null && !isCancelled()) {
                        // rows following the first one
                        for (Element row : resultRows.next()) {
                            if (isCancelled()) {
                                break;
                            }

                            // for each of the result rows
                            Element dateElem = row.getElementsByClass("largeCell").first();
                            Element bodyElem = row.getElementsByClass("noBorder").first();
                            Element sourceElem = row.getElementsByAttributeValueContaining("id", "tdSource").first();

                            if (dateElem != null && bodyElem != null) {
                                String date = dateElem.ownText();
                                String sourceText = sourceElem != null ? sourceElem.ownText() : null;

                                Element bodyUrlElem = bodyElem.select("a").first();

                                // Stays -1 when the body has no link.
                                int resultId = -1;

                                if (bodyUrlElem != null) {
                                    String url = bodyUrlElem.attr("href");
                                    // Example: for an href ending in ?id=123&p=2, the text after
                                    // id= is 123&p=2 and the part before & gives 123. A
                                    // non-numeric id throws, and the outer handler ends parsing
                                    // with the rows read so far and no paging data.
                                    String idStart = "id=";
                                    // the id starts after id=
                                    String[] splitAfterIndex = url
                                            .substring(url
                                                    .indexOf(idStart) + idStart.length())
                                            .split("&");
                                    resultId = Integer.valueOf(splitAfterIndex[0]);
                                }

                                String bodyText = bodyElem.text();

                                // now we have all data we need
                                results.add(new SearchMasehetTask.ResultItem(bodyText, searchPhrase, date,
                                        sourceText, resultId));
                            }
                        }
                    }

                    // after parsing all results, parsing the paging element
                    Element pagingElem = doc.getElementById("ContentPlaceHolderMain_divPaging");

                    if (pagingElem != null && !isCancelled()) {
                        try {
                            Elements pagingSelectList = pagingElem.getElementsByTag("option");

                            // Total pages is the largest option value seen and current page is the
                            // one marked selected; options 1, 2, 3 with 2 selected give page 2 of
                            // 3.
                            for (Element e : pagingSelectList) {
                                if (isCancelled()) {
                                    // Returns the rows read so far; the paging fields keep
                                    // whatever was parsed before the cancel.
                                    return results;
                                }

                                // This local shadows the field, which is why the selected value is
                                // stored through this.currentPage.
                                int currentPage = Integer.parseInt(e.attr("value"));

                                if (currentPage > totalPages) {
                                    totalPages = currentPage;
                                }

                                if (e.hasAttr("selected")) {
                                    this.currentPage = currentPage;
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Could not parse paging data due to: " + e.getMessage());
                            // Here both names refer to the fields, so a bad option value resets
                            // paging to page 1 of 1 while the rows are kept.
                            currentPage = 1;
                            totalPages = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, not only an interruption, lands here and returns the partial list.
            Log.d(TAG, "Got interrupted while parsing");
        }

        return results;
    }

    @Override
    protected void onPostExecute(ArrayList<SearchMasehetTask.ResultItem> results) {
        Log.d(TAG, String.format("Got %d new results for page %d of total %d pages", results.size(), currentPage, totalPages));
        if (callbackWR != null && callbackWR.get() != null) {
            callbackWR.get().onResults(results, currentPage, totalPages);
        }
    }

    @Override
    protected void onCancelled() {
        Log.d(TAG, "The parse task got cancelled");
        // After a cancel AsyncTask runs this instead of onPostExecute, so the callback never
        // receives the parsed rows.
        super.onCancelled();
        // clear weak ref
        this.callbackWR = null;
    }
}
