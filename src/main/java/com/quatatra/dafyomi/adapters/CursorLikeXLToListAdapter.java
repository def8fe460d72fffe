/*
 * Presents the first sheet of an Excel workbook as a two-line list, one entry per data row, with
 * the first column as a bold title and the following columns as the subtitle. The constructor
 * builds relevantRows, the sheet row indices currently shown, and getCount, getItem and getView
 * all read through it, so filtering only swaps that array. A search runs as an AsyncTask that
 * copies the array on the UI thread, filters the copy in the background and copies the result back
 * before notifying the list. Text sizes are adapter state that the size methods change and getView
 * applies when it inflates a row view.
 */
package com.quatatra.dafyomi.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicIntegerArray;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 * Use {@link Sheet} object to extract data and present it in a {@link android.widget.ListView}
 */
public class CursorLikeXLToListAdapter extends BaseAdapter {

    private static final String TAG = CursorLikeXLToListAdapter.class.getSimpleName();
    private static final float MAX_TITLE_TEXT_SIZE = 48f;
    private static final float TITLE_DEFAULT_TEXT_SIZE = 18f;

    private static final float MAX_SUBTEXT_TEXT_SIZE = 44f;
    private static final float SUBTEXT_DEFAULT_TEXT_SIZE = 14f;

    private static final float TEXT_SIZE_CHANGE_FACTOR = 3f;

    private Context context;
    private Sheet dataSheet;
    /**
     * Sheet row indices in display order: list position i shows sheet row relevantRows.get(i).
     * Each search result replaces the whole array rather than resizing it.
     */
    private AtomicIntegerArray relevantRows;
    /**
     * Last column index, inclusive, that is joined into the plain-text subtitle; HTML mode does
     * not read it.
     */
    private int numOfColForTranslateContent;
    private boolean shouldUseHtmlStyleForTranslate;
    /**
     * Length of the previous search query. It starts at -1 so that no first query, even an empty
     * one, counts as shorter, and the first query filters the full list directly.
     */
    private int lastQuerySize;
    private float titleTextSize;
    private float subtextTextSize;

    /**
     * CTOR
     *
     * @param context {@link Context}
     */
    public CursorLikeXLToListAdapter(Context context, InputStream xlInputStream,
                                     int numOfColForTranslateContent, boolean useHtmlStyleForTranslate) {
        try {
            this.context = context;
            // Stays empty until the scan below finishes, so if loading throws, getCount reports
            // zero rows and getView is never reached.
            relevantRows = new AtomicIntegerArray(0);
            dataSheet = Workbook.getWorkbook(xlInputStream).getSheet(0);
            this.numOfColForTranslateContent = numOfColForTranslateContent;
            shouldUseHtmlStyleForTranslate = useHtmlStyleForTranslate;
            lastQuerySize = -1;
            titleTextSize = TITLE_DEFAULT_TEXT_SIZE;
            subtextTextSize = SUBTEXT_DEFAULT_TEXT_SIZE;

            int numOfRows = dataSheet.getRows();
            // Row 0 is skipped as a header. The scan starts at row 1 and stops at the first row
            // that has no cells or an empty first cell, or at the end of the sheet.
            int lastRowIndex = 1;

            while (lastRowIndex < numOfRows && dataSheet.getRow(lastRowIndex).length > 0 && !dataSheet.getRow(lastRowIndex)[0].getContents().isEmpty()) {
                lastRowIndex++;
            }

            // After the loop, lastRowIndex is one past the last data row, so this leaves the count
            // of data rows. Example: rows 1 to 5 filled and row 6 empty stop the loop at 6, which
            // gives 5 entries holding rows 1 through 5.
            lastRowIndex--;

            relevantRows = new AtomicIntegerArray(lastRowIndex);
            for (int i = 0; i < lastRowIndex; i++) {
                relevantRows.set(i, i + 1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return relevantRows.length();
    }

    @Override
    public Object getItem(int position) {
        return dataSheet.getRow(relevantRows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return relevantRows.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A view is inflated only when none is recycled. The holder caches both text views, and
        // all styling, including the current text sizes, is set here.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.title = view.findViewById(android.R.id.text1);
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);

            holder.subTitle = view.findViewById(android.R.id.text2);

            // Links in the HTML subtitle respond to taps only when this movement method is set.
            if (shouldUseHtmlStyleForTranslate) {
                holder.subTitle.setMovementMethod(LinkMovementMethod.getInstance());
            }

            holder.subTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, subtextTextSize);

            view.setTag(holder);
        }

        Cell[] row = (Cell[]) getItem(position);
        // At least two cells are needed because the subtitle always reads column 1; rows with
        // fewer cells are not bound.
        if (row != null && row.length > 1) {
            ViewHolder holder = (ViewHolder) view.getTag();
            holder.title.setText(getSubjectContent(row));
            holder.subTitle.setText(getTranslateContent(row));
        }

        return view;
    }

    private CharSequence getSubjectContent(Cell[] row) {
        return row[0].getContents();
    }

    private CharSequence getTranslateContent(Cell[] row) {
        // Column 1 always starts the subtitle, in both modes.
        StringBuilder sb = new StringBuilder(row[1].getContents());
        if (shouldUseHtmlStyleForTranslate) {

            // TODO: Try to avoid this hack by add the br tag into the raw row itself
            String lastFiveChars = sb.substring(Math.max(0, sb.length() - 5));
            // Adds a line break unless the last five characters already contain "br", so text
            // ending in "<br>" or "<br/>" gets no extra break. The whole string is then parsed as
            // HTML and returned as styled text.
            if (!lastFiveChars.contains("br")) {
                sb.append("<br>");
            }

            return Html.fromHtml(sb.toString());
        } else {
            // This reads columns 2 through numOfColForTranslateContent, skipping columns past the
            // end of a shorter row. With a value of 3, columns 1, 2 and 3
            // are joined by newlines.
            for (int i = 2; i < numOfColForTranslateContent + 1 && i < row.length; i++) {
                sb.append('\n').append(row[i].getContents());
            }

            // TODO: Avoid this hack
            if (numOfColForTranslateContent < row.length
                    && !TextUtils.isEmpty(row[numOfColForTranslateContent].getContents())) {
                sb.append('\n');
            }

            return sb.toString();
        }
    }

    /**
     * Builds the title, a blank line, then the subtitle; in HTML mode the string concatenation
     * flattens the styled subtitle to plain text. There is no length check here, so the row must
     * have at least two cells.
     */
    public String getTextForPosition(int pos) {
        Cell[] row = (Cell[]) getItem(pos);
        return getSubjectContent(row) + "\n\n" + getTranslateContent(row);
    }

    /**
     * The title size alone decides whether a step is allowed; both sizes then grow by 3 and are
     * clamped. Starting from the defaults, ten steps take the title from 18 to 48 and the subtext
     * from 14 to 44, so both reach their caps on the same call and the eleventh call returns
     * false.
     */
    public boolean tryIncreaseTextSize() {
        if (titleTextSize < MAX_TITLE_TEXT_SIZE) {
            titleTextSize += TEXT_SIZE_CHANGE_FACTOR;
            if (titleTextSize > MAX_TITLE_TEXT_SIZE) {
                titleTextSize = MAX_TITLE_TEXT_SIZE;
            }

            subtextTextSize += TEXT_SIZE_CHANGE_FACTOR;
            if (subtextTextSize > MAX_SUBTEXT_TEXT_SIZE) {
                subtextTextSize = MAX_SUBTEXT_TEXT_SIZE;
            }

            return true;
        } else {
            Log.d(TAG, "Text already in maximum size");
            return false;
        }
    }

    /**
     * Mirrors tryIncreaseTextSize: while the title is above its default, both sizes step down by
     * 3, and each is clamped at its own default.
     */
    public boolean tryDecreaseTextSize() {
        if (titleTextSize > TITLE_DEFAULT_TEXT_SIZE) {
            titleTextSize -= TEXT_SIZE_CHANGE_FACTOR;
            if (titleTextSize < TITLE_DEFAULT_TEXT_SIZE) {
                titleTextSize = TITLE_DEFAULT_TEXT_SIZE;
            }

            subtextTextSize -= TEXT_SIZE_CHANGE_FACTOR;
            if (subtextTextSize < SUBTEXT_DEFAULT_TEXT_SIZE) {
                subtextTextSize = SUBTEXT_DEFAULT_TEXT_SIZE;
            }

            return true;
        } else {
            Log.d(TAG, "Text already in minimal size");
            return false;
        }
    }

    /**
     * Filtering runs off the UI thread, so results appear only after the task's onPostExecute
     * replaces relevantRows and notifies the list.
     */
    public void updateByQuery(String query) {
        new SearchQueryOnBackgroundTask().execute(query);
    }

    /**
     * Holder object for our list's view
     */
    private class ViewHolder {
        private TextView title;
        private TextView subTitle;
    }

    private class SearchQueryOnBackgroundTask extends AsyncTask<String, Void, Void> {

        /**
         * Working copy of the shown rows, filled on the UI thread and then narrowed in the
         * background, so the list keeps reading the unchanged relevantRows while the filter runs.
         */
        private AtomicIntegerArray bakedRelevantRows;

        @Override
        protected void onPreExecute() {
            bakedRelevantRows = new AtomicIntegerArray(relevantRows.length());
            for (int i = 0; i < relevantRows.length(); i++) {
                bakedRelevantRows.set(i, relevantRows.get(i));
            }
        }

        @Override
        protected Void doInBackground(String... queries) {
            String query = queries[0];

            // A query shorter than the last one restarts from every data row, while an equal or
            // longer query narrows only the rows shown now. Example: after "abc", the query "ab"
            // rebuilds the full list and filters it, while "abcd" filters only the rows that
            // matched "abc".
            boolean shouldResetArray = query.length() < lastQuerySize;

            lastQuerySize = query.length();

            if (shouldResetArray) {
                resetBakedRelevantRowsArray();
                // An empty query that follows a non-empty one leaves the full rebuilt list
                // unfiltered.
                if (lastQuerySize > 0) {
                    filterByQuery(query);
                }
            } else {
                filterByQuery(query);
            }

            return null;
        }

        /**
         * Repeats the constructor's row scan so the full list matches it: rows 1 up to the first
         * row whose first cell is empty.
         */
        private void resetBakedRelevantRowsArray() {
            int numOfRows = dataSheet.getRows();
            int lastRowIndex = 1;

            while (lastRowIndex < numOfRows && dataSheet.getRow(lastRowIndex).length > 0 && !dataSheet.getRow(lastRowIndex)[0].getContents().isEmpty()) {
                lastRowIndex++;
            }

            lastRowIndex--;

            bakedRelevantRows = new AtomicIntegerArray(lastRowIndex);
            for (int i = 0; i < lastRowIndex; i++) {
                bakedRelevantRows.set(i, i + 1);
            }
        }

        /**
         * Keeps, in their current order, the rows whose first column contains the query as a
         * case-sensitive substring; an empty query keeps every row.
         */
        private void filterByQuery(String query) {
            ArrayList<Integer> bakedRelevantRowsList = new ArrayList<>();

            for (int i = 0; i < bakedRelevantRows.length(); i++) {
                if (dataSheet.getRow(bakedRelevantRows.get(i))[0].getContents().contains(query)) {
                    bakedRelevantRowsList.add(bakedRelevantRows.get(i));
                }
            }

            bakedRelevantRows = new AtomicIntegerArray(bakedRelevantRowsList.size());

            for (int i = 0; i < bakedRelevantRows.length(); i++) {
                bakedRelevantRows.set(i, bakedRelevantRowsList.get(i));
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread, so relevantRows is replaced only on the thread where getView
            // and getCount read it, and the change notification follows.
            relevantRows = new AtomicIntegerArray(bakedRelevantRows.length());

            for (int i = 0; i < bakedRelevantRows.length(); i++) {
                relevantRows.set(i, bakedRelevantRows.get(i));
            }

            notifyDataSetChanged();
        }
    }

}
