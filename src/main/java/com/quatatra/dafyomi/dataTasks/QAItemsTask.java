/*
 * Loads question-and-answer items from a spreadsheet in the app assets, choosing the sheet by the
 * loader id. loadInBackground reads each row after the header, skips rows whose title cell is
 * empty, and pairs the title with the second column in a QAItem. deliverResult keeps the list in a
 * field, so onStartLoading hands back the cached list instead of reading the file again. Any
 * failure while reading is logged and the list built up to that point, possibly empty, is
 * returned.
 */
package com.quatatra.dafyomi.dataTasks;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quatatra.dafyomi.data.QAItem;

import java.io.InputStream;
import java.util.ArrayList;

import jxl.Sheet;
import jxl.Workbook;

public class QAItemsTask extends AsyncTaskLoader<ArrayList<QAItem>> {

    /**
     * E.g. a loader created with id 203 reads sheet index 1, the second sheet.
     */
    public static final int BASE_LOADER_ID = 202; // Sheet index is the loader id minus this base

    private static final String TAG = QAItemsTask.class.getSimpleName();

    private static final int TITLE_COL_INDEX = 0;
    private static final int CONTENT_SHOW_COL_INDEX = 1;

    /**
     * Cache of the last delivered list; loadInBackground fills its own local list, not this field.
     */
    private ArrayList<QAItem> qaItems = null;

    public QAItemsTask(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        if (qaItems != null) {
            deliverResult(qaItems);
        }
        else {
            forceLoad();
        }
    }

    @Override
    public ArrayList<QAItem> loadInBackground() {
        ArrayList<QAItem> qaItems = new ArrayList<>();

        InputStream inputStream = null;
        try {
            inputStream = getContext().getAssets().open("shut.xls");

            // Create a workbook object from InputStream
            Workbook workbook = Workbook.getWorkbook(inputStream);

            // getId is the id this loader was registered with, so each loader instance reads a
            // different sheet.
            int sheetIndex = getId() - BASE_LOADER_ID;
            Sheet sheet = workbook.getSheet(sheetIndex); // start counting from 0
            if (sheet != null) {

                // Start from row 1 (index 1) where index 0 holds column titles.
                int lastRowIndex = sheet.getRows() - 1;
                // With only a header row getRows is 1, lastRowIndex is 0 and no items are added.
                for (int i = 1; i <= lastRowIndex; i++) {

                    String title = sheet.getCell(TITLE_COL_INDEX, i).getContents();
                    if (TextUtils.isEmpty(title)) {
                        // Rows with no title are skipped.
                        Log.d(TAG, "Skipping empty title cell at " + i);
                        continue;
                    }
                    String linkToShow = sheet.getCell(CONTENT_SHOW_COL_INDEX, i).getContents();
                    qaItems.add(new QAItem(title, linkToShow));
                }

                try {
                    // The stream is closed on each path: after reading, when the sheet is missing,
                    // and in the catch below.
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.w(TAG, "Error while trying to close content input stream");
                }
            }
            else {
                Log.e(TAG, "Cannot open shut sheet for id: " + sheetIndex);
                try {
                    inputStream.close();
                }
                catch (Exception e) {
                    Log.w(TAG, "Error while trying to close content input stream");
                }
            }
        }
        catch (Exception e) {
            Log.w(TAG, "Cannot use shut data file");
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e2) {
                    Log.w(TAG, "Error while trying to close content input stream");
                }
            }
        }

        return qaItems;
    }

    @Override
    public void deliverResult(ArrayList<QAItem> data) {
        // Stored even when not started, so the next onStartLoading can deliver it without
        // reloading.
        qaItems = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }
}
