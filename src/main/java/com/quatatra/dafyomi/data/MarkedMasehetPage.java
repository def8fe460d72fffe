/*
 * Marks one side of a tractate page as an ORMLite table row and derives a one-based global page id
 * from the tractate's starting index in a MasechtotPageMapping. The constructor fills the fields
 * and computes the id straight away. getGlobalPageIdFor runs the same formula without building a
 * row.
 */
package com.quatatra.dafyomi.data;

import android.util.Log;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MarkedMasehetPage extends MasehetPageData {
    private static final String TAG = MarkedMasehetPage.class.getSimpleName();
    /**
     * ORMLite needs this no-argument constructor to build the rows it reads back.
     */
    public MarkedMasehetPage() {
        super();
    }

    public MarkedMasehetPage(String masehetHebName,
                              int masehetId,
                              int pageNumTwoBased,
                              boolean isAmudA,
                              MasechtotPageMapping mapping) {
        this.masehetHebName = masehetHebName;
        this.masehetId = masehetId;
        this.pageNumTwoBased = pageNumTwoBased;
        this.isAmudA = isAmudA;
        setGlobalPageId(mapping);
    }

    private void setGlobalPageId(MasechtotPageMapping mapping) {
        Masecht masecht = mapping.mappingByName.get(masehetHebName);
        if (masecht != null) {
            // Pages count from 2 and each page has two sides. With a start of 10, page 3 side B
            // gives 10 + 2 + 1 + 1 = 14, and page 2 side A gives 11.
            globalPageIdOneBased = masecht.globalStartingIndexZeroBased + 2*(pageNumTwoBased - 2) +
                                                                    (isAmudA ? 0 : 1) + 1;
        }
        else {
            Log.w(TAG, "Could not get masehet mapping data for masehet " + masehetHebName);
            // An unknown tractate name gives -1 instead of an exception.
            globalPageIdOneBased = -1;
        }
    }

    public static int getGlobalPageIdFor(String masehetHebName, int pageNumTwoBased, boolean isAmudA,
                               MasechtotPageMapping mapping)
    {
        int globalPageIdOneBased;

        Masecht masecht = mapping.mappingByName.get(masehetHebName);
        if (masecht != null) {
            globalPageIdOneBased = masecht.globalStartingIndexZeroBased + 2*(pageNumTwoBased - 2) +
                    (isAmudA ? 0 : 1) + 1;
        }
        else {
            Log.w(TAG, "Could not get masehet mapping data for masehet " + masehetHebName);
            globalPageIdOneBased = -1;
        }

        return globalPageIdOneBased;
    }
}
