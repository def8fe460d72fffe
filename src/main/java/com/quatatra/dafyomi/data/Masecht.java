/*
 * Turns one MashechtotRow of string columns into numeric page data for a tractate: its id, names,
 * count of single sides, a label per two-sided page and its zero-based span in a global side
 * index. buildBy fills the public fields in place and returns the same object, so it chains after
 * the constructor. A field it cannot parse gets its undefined marker instead.
 */
package com.quatatra.dafyomi.data;

import android.util.Log;

import com.quatatra.dafyomi.utils.GmaraUtils;

public class Masecht {
    private static final String TAG = Masecht.class.getSimpleName();
    public static final int UNKNOWN_ID = -1;
    public static final String NAME_UNDEFINED = "nu";
    public static final int PAGE_COUNT_UNDEFINED = 0;
    public static final int INDEX_UNDEFINED = -1;

    public int oneSidePageCount = PAGE_COUNT_UNDEFINED;
    public int globalStartingIndexZeroBased = INDEX_UNDEFINED;
    public int globalEndingIndexZeroBased = -1;
    public String hebrewName = NAME_UNDEFINED;
    public String englishName = NAME_UNDEFINED;
    public boolean endsWithAleph;
    public String[] innerPageLetters = new String[0];
    public int id = UNKNOWN_ID;

    public Masecht buildBy(MashechtotRow row) {
        final int FROM_INDEX_OF_BAVA = 37, END_INDEX_OF_BAVA = 40;

        // Row ids from 37 upward all become 40; lower ids pass through unchanged.
        if (row._id >= FROM_INDEX_OF_BAVA)
            this.id = END_INDEX_OF_BAVA;
        else this.id = row._id;

        this.endsWithAleph = row.lastPageSide.equals("א");
        this.hebrewName = row.name;
        this.englishName = row.EnglishName;

        try {
            //get page count
            int pageCount = Integer.parseInt(row.numberOfPages);
            // Each page has two sides, so numberOfPages "10" gives 20 sides, or 19 when the last
            // page has only its aleph side.
            this.oneSidePageCount = pageCount * 2;
            if (endsWithAleph)
                this.oneSidePageCount -= 1;

            innerPageLetters = new String[pageCount];
            // Pages are numbered from 2, so slot i holds the label for page i + 2.
            int pageNum = 2;
            for (int i = 0; i < innerPageLetters.length; ++i) {
                this.innerPageLetters[i] = GmaraUtils.getLetterFromNumber(pageNum);
                pageNum++;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed parsing page count value due to " + e);
            this.oneSidePageCount = PAGE_COUNT_UNDEFINED;
            this.innerPageLetters = new String[0];
        }

        try {
            this.globalStartingIndexZeroBased = Integer.parseInt(row.firstPageIndex) - 1;
            // With firstPageIndex "5" and 19 sides, start is 4 and end is 23, and a global
            // one-based id g falls in this tractate when 4 < g <= 23; a failed page count leaves
            // end equal to start.
            this.globalEndingIndexZeroBased = this.globalStartingIndexZeroBased + this.oneSidePageCount;
        } catch (Exception e) {
            Log.e(TAG, "Failed converting masehet row start index value due to " + e);
            this.globalStartingIndexZeroBased = this.globalEndingIndexZeroBased = INDEX_UNDEFINED;
        }

        return this;
    }
}
