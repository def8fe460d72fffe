/*
 * Builds lookup tables over the tractate rows and steps between pages within and across tractates.
 * build walks the rows in order, storing a copy of each by its one-based position and a Masecht
 * under its Hebrew name, and sums the single sides of all tractates into totalPages. The stepping
 * methods read numberOfPages from mappingById, so they need a mapping made by build. Pages are
 * two-based, running from 2 to numberOfPages + 1.
 */
package com.quatatra.dafyomi.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class MasechtotPageMapping {
    private static final String TAG = MasechtotPageMapping.class.getSimpleName();

    /**
     * Sum of single sides over all rows, for example 20 + 19 for a 10-page tractate ending on both
     * sides plus a 10-page one ending on aleph.
     */
    public int totalPages;
    public HashMap<String, Masecht> mappingByName;
    public MashechtotRow[] mappingById;

    public Masecht get(String masehetName) {
        return mappingByName.get(masehetName);
    }

    /**
     * Pages up to numberOfPages advance by one; past the last page, numberOfPages + 1, it moves to
     * page 2 of the next id, but at MAX_MASEHET_ID it stays put. With 63 pages, 63 gives 64 and 64
     * gives page 2 of the next tractate. A parse failure or missing row is logged and returns the
     * input position.
     */
    public TwoSidedPageInMasehet nextTwoSidedPage(int masehetId, int page) {
        TwoSidedPageInMasehet masehetPage = new TwoSidedPageInMasehet();
        masehetPage.masehetId = masehetId;
        masehetPage.page = page;

        try {
            final int totalMasehtPages =
                    Integer.parseInt(mappingById[masehetPage.masehetId].numberOfPages);
            if (masehetPage.page <= totalMasehtPages) {
                masehetPage.page += 1;
            } else {
                if (masehetPage.masehetId < MashechtotRow.MAX_MASEHET_ID) {
                    masehetPage.masehetId += 1;
                    masehetPage.page = 2;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not figure out next two sided page due to " + e);
        }

        return masehetPage;
    }

    public TwoSidedPageInMasehet previousTwoSidedPage(int masehetId, int page) {
        TwoSidedPageInMasehet masehetPage = new TwoSidedPageInMasehet();
        masehetPage.masehetId = masehetId;
        masehetPage.page = page;

        try {
            // From page 2 it steps back to the last page of the previous id, numberOfPages + 1; id
            // 1 page 2 is returned unchanged.
            if (masehetPage.page == 2) {
                if (masehetPage.masehetId > 1) {
                    masehetPage.masehetId -= 1;
                    final int totalMasehtPages =
                            Integer.parseInt(mappingById[masehetPage.masehetId].numberOfPages);
                    masehetPage.page = totalMasehtPages + 1;
                }
            } else {
                masehetPage.page -= 1;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not figure out previous two sided page due to " + e);
        }

        return masehetPage;
    }

    /**
     * Returns the given position unchanged; no stepping is done.
     */
    public OneSidedPageInMasehet nextOneSidedPage(int masehetId, int page) {
        OneSidedPageInMasehet newPageInM = new OneSidedPageInMasehet();
        newPageInM.masehetId = masehetId;
        newPageInM.page = page;
        return newPageInM;
    }

    public OneSidedPageInMasehet previousOneSidedPage(int masehetId, int page) {
        OneSidedPageInMasehet newPageInM = new OneSidedPageInMasehet();
        newPageInM.masehetId = masehetId;
        newPageInM.page = page;
        return newPageInM;
    }

    public static class TwoSidedPageInMasehet {
        public int masehetId;
        public int page;

        public TwoSidedPageInMasehet() {
        }
    }

    public static class OneSidedPageInMasehet {
        public int masehetId;
        public int page;

        public OneSidedPageInMasehet() {
        }
    }

    public static MasechtotPageMapping build(ArrayList<MashechtotRow> rows) {
        MasechtotPageMapping mapping = new MasechtotPageMapping();
        mapping.totalPages = 0;
        mapping.mappingByName = new HashMap<>();
        // Slot 0 stays null so index i matches the one-based position of row i - 1.
        mapping.mappingById = new MashechtotRow[MashechtotRow.MAX_MASEHET_ID + 1];

        mapping.mappingById[0] = null;

        for (int i = 1; i < rows.size() + 1; i++) {
            MashechtotRow row = rows.get(i - 1);
            mapping.mappingById[i] = new MashechtotRow(row);

            mapping.mappingByName.put(row.name,
                    new Masecht().buildBy(row));

            // Same side count as Masecht.buildBy, but a non-numeric numberOfPages here throws out
            // of build instead of being logged.
            int masehetTotalPages = Integer.parseInt(row.numberOfPages) * 2;
            //not all masehtot end with two sides, some end with only an Aleph
            if (row.lastPageSide.equals("א"))
                masehetTotalPages -= 1;

            mapping.totalPages += masehetTotalPages;
        }

        return mapping;
    }
}
