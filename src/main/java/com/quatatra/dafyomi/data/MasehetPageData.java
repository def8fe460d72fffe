/*
 * Maps a one-based global side id to its tractate, page and side by searching the spans that each
 * Masecht holds in a MasechtotPageMapping; the fields are also ORMLite columns with page_id as
 * key.
 */
package com.quatatra.dafyomi.data;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

public class MasehetPageData {
    private static final String TAG = MasehetPageData.class.getSimpleName();

    @DatabaseField(columnName = "page_id", id = true)
    public int globalPageIdOneBased;

    @DatabaseField(columnName = "masehet_name_hebrew")
    public String masehetHebName;

    @DatabaseField(columnName = "masehet_id")
    public int masehetId;

    @DatabaseField(columnName = "page_in_masehet")
    public int pageNumTwoBased;

    @DatabaseField(columnName = "is_amud_a")
    public boolean isAmudA;

    public static MasehetPageData buildPageDataByGlobalOneBasedPageId(MasechtotPageMapping mapping, int globalPageIdOneBased) {
        MasehetPageData pageData = new MasehetPageData();

        for (String masehetName : mapping.mappingByName.keySet()) {
            Masecht masehet = mapping.get(masehetName);

            // A tractate matches when start < id <= end. HashMap order is not fixed, so the first
            // match wins, and no match returns a default object with zero ids and a null name.
            if (globalPageIdOneBased <= masehet.globalStartingIndexZeroBased ||
                    globalPageIdOneBased > masehet.globalEndingIndexZeroBased)
                continue;

            Log.d(TAG, "We got the right masehet now build data");
            pageData.globalPageIdOneBased = globalPageIdOneBased;
            pageData.masehetHebName = masehetName;
            pageData.masehetId = masehet.id;
            // Offset = id - 1 - start: with start 4, id 5 gives offset 0, page 2, isAmudA true; id
            // 8 gives offset 3, page 3, isAmudA false.
            pageData.pageNumTwoBased = (globalPageIdOneBased - 1 - masehet.globalStartingIndexZeroBased) / 2 + 2;
            pageData.isAmudA =
                    ((globalPageIdOneBased - 1 - masehet.globalStartingIndexZeroBased) % 2) == 0;

            break;
        }

        return pageData;
    }
}
